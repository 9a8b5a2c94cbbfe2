package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/// <p>The configuration of a CloudDataUploader.
public class NcsCloudDataUploaderConfig {

	public final Data.Dictionary commandSettings;
	public final int commandTimeoutMs;
	//Maximum number of items in one data block.
	public final int commandChunkSize;
	//Limit on the number of items sent in one transaction.
	public final int commandTotalSize;

	/// Creates a configuration with the default values.
	public NcsCloudDataUploaderConfig() {
		// Defaults: a 40 second timeout, 50 items per block and 200 items per transaction, with
		// null settings. Unlike CloudDataUploaderConfig, it has no command name.
		this(null, 40 * 1000, 50, 200);
	}

	/// Creates a configuration.
	/// @param commandSettings The command settings.
	/// @param commandTimeoutMs The command timeout in milliseconds.
	/// @param commandChunkSize The maximum number of items in one data block.
	/// @param commandTotalSize The limit on the number of items sent in one transaction.
	public NcsCloudDataUploaderConfig(Data.Dictionary commandSettings, int commandTimeoutMs, int commandChunkSize, int commandTotalSize) {
		// Settings may be null. The timeout, chunk size and total size must each be greater than
		// 0.
		Checker.checkArgForCondition("commandTimeoutMs", "stricly greater than 0", commandTimeoutMs > 0);
		Checker.checkArgForCondition("commandChunkSize", "stricly greater than 0", commandChunkSize > 0);
		Checker.checkArgForCondition("commandTotalSize", "stricly greater than 0", commandTotalSize > 0);
		this.commandSettings = commandSettings;
		this.commandTimeoutMs = commandTimeoutMs;
		this.commandChunkSize = commandChunkSize;
		this.commandTotalSize = commandTotalSize;
	}
}
