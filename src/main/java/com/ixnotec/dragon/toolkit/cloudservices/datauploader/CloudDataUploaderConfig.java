package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/// <p>The configuration of a CloudDataUploader.
public class CloudDataUploaderConfig {

	/**
	 * All sizes are counted in items (WordActions), not bytes.
	 */
	public final String commandName;
	public final Data.Dictionary commandSettings;
	public final int commandTimeoutMs;
	public final int commandChunkSize;
	/**
	 * Together with commandChunkSize, this caps the blocks per transaction. The defaults 50 and
	 * 200 allow at most 4 blocks, or 200 items.
	 */
	public final int commandTotalSize;

	/// Creates a configuration with the default values.
	public CloudDataUploaderConfig() {
		// Defaults: a 40 second timeout, 50 items per block and 200 items per transaction. The
		// command settings are null.
		this("NVC_DATA_UPLOAD_CMD", null, 40 * 1000, 50, 200);
	}

	/// Creates a configuration.
	/// @param commandName The name of the command.
	/// @param commandSettings The command settings.
	/// @param commandTimeoutMs The command timeout in milliseconds.
	/// @param commandChunkSize The maximum number of items in one data block.
	/// @param commandTotalSize The limit on the number of items sent in one transaction.
	public CloudDataUploaderConfig(String commandName, Data.Dictionary commandSettings, int commandTimeoutMs, int commandChunkSize, int commandTotalSize) {
		Checker.checkStringArgForNullOrEmpty("commandName", commandName);
		// Settings may be null. All three numbers must be positive, otherwise the check rejects
		// them.
		Checker.checkArgForCondition("commandTimeoutMs", "stricly greater than 0", commandTimeoutMs > 0);
		Checker.checkArgForCondition("commandChunkSize", "stricly greater than 0", commandChunkSize > 0);
		Checker.checkArgForCondition("commandTotalSize", "stricly greater than 0", commandTotalSize > 0);
		this.commandName = commandName;
		this.commandSettings = commandSettings;
		this.commandTimeoutMs = commandTimeoutMs;
		this.commandChunkSize = commandChunkSize;
		this.commandTotalSize = commandTotalSize;
	}

}
