/*
 * Owns the core config file that CertMgr reads. checkResourcesUpdate records the file's path in
 * EnvironmentConfig and reports whether the first line is the current version line.
 * initializeXecureCoreConfig rewrites the file when it is stale or forced, always calling
 * checkResourcesUpdate first so the path is set.
 */
package com.nortevia.xecure.util;

import android.content.Context;

import com.nortevia.xecure.component.CertLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The certificate core's config: a file in the app's storage naming the resource version and the
 * directory of each certificate media.
 */
public class XUtil {
    public static final String RESOURCE_VERSION = "1.0";
    private static final String CONFIG_FILE = "xecure/xecure.conf";

    /**
     * Points EnvironmentConfig at this app's config file.
     *
     * @return true when the config is missing or of another resource version
     */
    public static boolean checkResourcesUpdate(Context context) {
        File config = new File(context.getFilesDir(), CONFIG_FILE);
        // The path is set before any read, so CertMgr can find the file even when this method goes
        // on to return true.
        EnvironmentConfig.mConfigPath = config.getPath();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(config));
            String first = reader.readLine();
            reader.close();
            // The first line must be exactly "version=1.0"; an empty file, a missing file or any
            // other text counts as needing an update.
            return !("version=" + RESOURCE_VERSION).equals(first);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Writes the config with a storage directory for the app-data media, when it is not current
     * or when force is set. Certificates already stored stay.
     */
    public static void initializeXecureCoreConfig(Context context, boolean force) {
        // checkResourcesUpdate is called even when force is true, because it sets the mConfigPath
        // used on the next line.
        if (!checkResourcesUpdate(context) && !force) {
            return;
        }
        File config = new File(EnvironmentConfig.mConfigPath);
        File media = new File(context.getFilesDir(), "xecure/NPKI/" + CertLocation.APPDATA);
        // Creating the media directory also creates the parent "xecure" directory, which the
        // config file needs before FileWriter can create it.
        media.mkdirs();
        try {
            FileWriter writer = new FileWriter(config);
            // The whole file is replaced, so it ends up with only the version line and the APPDATA
            // media line.
            writer.write("version=" + RESOURCE_VERSION + "\n" + CertLocation.APPDATA + "=" + media.getPath() + "\n");
            writer.close();
        } catch (IOException e) {
            XSLog.e("[XUtil][config write failed: " + e.getMessage() + "]");
        }
    }

    public static void setLogLevel(int logLevel) {
        XSLog.setLogLevel(logLevel);
    }
}
