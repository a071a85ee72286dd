/*
 * Collects the string ids that key trigger parameters, grouped by trigger: mounted and unmounted
 * volumes, added, changed and removed graphics devices, and the source task and description of
 * task events.
 */
package de.welribex.ttd.plugin.constant;

/**
 * Ids of trigger parameters.
 */
public class TriggerParameterConstants {
	public static final String VOLUMES_MOUNTED_TRIGGER_MOUNTED_VOLUMES = "MountedVolumes";
	public static final String VOLUMES_UNMOUNTED_TRIGGER_UNMOUNTED_VOLUMES = "UnmountedVolumes";
	public static final String GRAPHICS_DEVICE_TRIGGER_ADDED_DEVICES = "AddedDevices";
	public static final String GRAPHICS_DEVICE_TRIGGER_CHANGED_DEVICES = "ChangedDevices";
	public static final String GRAPHICS_DEVICE_TRIGGER_REMOVED_DEVICES = "RemovedDevices";
	public static final String TASK_EVENT_TRIGGER_SOURCE_TASK = "SourceTask";
	public static final String TASK_EVENT_TRIGGER_DESCRIPTION = "TaskCancellationDescription";

	/**
	 * Private, so the class is only used through its constants.
	 */
	private TriggerParameterConstants() {
		super();
	}
}
