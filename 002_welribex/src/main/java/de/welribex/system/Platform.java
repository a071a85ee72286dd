/*
 * Lists the operating system families that callers pass in to pick platform-specific code paths.
 */
package de.welribex.system;

public enum Platform { MACOS, WINDOWS, LINUX, UNDEFINED }
