package com.ixnotec.dragon.toolkit.oem.api;

/**
 * Facts about the device and the application the cloud configuration reports.
 */
public interface DeviceInfo {

    public String getCarrierName();

    public String getNetworkType();

    public String getAppName();

    public String getUid();

    public String getPlatform();

    /**
     * The package name of the application as UTF-8 bytes.
     */
    public byte[] getPackageName();
}
