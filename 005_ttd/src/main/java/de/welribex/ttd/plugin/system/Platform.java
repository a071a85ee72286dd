package de.welribex.ttd.plugin.system;

/**
 * Denotes the OS platform the plugin is running on.
 */
public enum Platform {
	/**
	 * Plugin is running on macOS.
	 */
	MACOS,

	/**
	 * Plugin is running on Windows.
	 */
	WINDOWS,

	/**
	 * Plugin is running on Linux
	 */
	LINUX,

	/**
	 * Plugin is running on any other platform.
	 */
	ANY,
}
