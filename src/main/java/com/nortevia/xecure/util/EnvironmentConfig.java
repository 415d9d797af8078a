package com.nortevia.xecure.util;

/**
 * Settings of the certificate SDK, read when the SDK runs; an app may change them before use.
 */
public class EnvironmentConfig {
    /** XSLog level the SDK sets on initialize */
    public static int mLogLevel = XSLog.LEVEL_ERROR;

    /** address of the certificate-sharing relay */
    public static String mCertShareAddr = "http://certshare.example";

    /** the core config file (set by XUtil.checkResourcesUpdate); CertMgr reads its media paths */
    public static String mConfigPath = null;
}
