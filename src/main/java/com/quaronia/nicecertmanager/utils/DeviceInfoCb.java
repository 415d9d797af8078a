/*
 * A one-method callback that hands its implementer a single boolean finished flag.
 */
package com.quaronia.nicecertmanager.utils;

/**
 * Told when NiceUsimManager has collected the device information (getDeviceInfo).
 */
public interface DeviceInfoCb {
    void deviceInfo(boolean finished);
}
