package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * A wrapper for some {@code NcsCloudDataDownloader} configuration parameters, to help avoid class constructor
 * cluttering.
 */
public class NcsCloudDataDownloaderConfig {

    /** The command name used to communicate with the cloud for data download */
    public final String commandName;

    /** The optional command settings dictionary. Set to null, if not used. */
    public final Data.Dictionary commandSettings;

    /** The duration in milliseconds to allow for the command to complete. The default value is 40 seconds. */
    public final int commandTimeoutMs;

    /**
     * Creates a new {@code NcsCloudDataDownloaderConfig} instance with default values.
     */
    public NcsCloudDataDownloaderConfig() {
        // Example: the defaults are 40000 ms, which is 40 seconds, and no command settings.
        this("NCS_DOWNLOAD_DATA_CMD", null, 40000);
    }

    /**
     * Creates a new {@code NcsCloudDataDownloaderConfig} instance.
     * 
     * @param commandName
     *            The command name used to communicate with the cloud for data download.
     * @param commandSettings
     *            The optional command settings dictionary. Set to null, if not used.
     * @param commandTimeoutMs
     *            The duration in milliseconds to allow for the command to complete.
     */
    public NcsCloudDataDownloaderConfig(String commandName, Data.Dictionary commandSettings, int commandTimeoutMs) {
        // The command name must be non-empty, and the timeout must be positive. Both are checked
        // here, so every config in use is valid.
        Checker.checkStringArgForNullOrEmpty("commandName", commandName);
        Checker.checkArgForCondition("commandTimeoutMs", "stricly greater than 0", commandTimeoutMs > 0);

        this.commandName = commandName;
        // Null is allowed and means that no command settings are used.
        this.commandSettings = commandSettings;
        this.commandTimeoutMs = commandTimeoutMs;
    }
}
