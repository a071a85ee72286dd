package de.welribex.ttd.manager;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import de.welribex.base.Starter;
import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.listener.MacOSAdapter;
import de.welribex.system.Platform;
import de.welribex.ttd.plugin.bridge.task.PluginTaskWrapper;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.TaskScheduler;
import de.welribex.ttd.scheduler.listener.TaskEventAdapter;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.scheduler.task.trigger.ApplicationStartedTrigger;
import de.welribex.ttd.scheduler.task.trigger.GraphicsDevicesAddedTrigger;
import de.welribex.ttd.scheduler.task.trigger.GraphicsDevicesChangedTrigger;
import de.welribex.ttd.scheduler.task.trigger.GraphicsDevicesRemovedTrigger;
import de.welribex.ttd.scheduler.task.trigger.ScreenAboutToSleepTrigger;
import de.welribex.ttd.scheduler.task.trigger.ScreenAwokeTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemAboutToSleepTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemAwokeTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemLockedTrigger;
import de.welribex.ttd.scheduler.task.trigger.SystemUnlockedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionCanceledTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionStartedTrigger;
import de.welribex.ttd.scheduler.task.trigger.TaskExecutionStoppedTrigger;
import de.welribex.ttd.scheduler.task.trigger.Trigger;
import de.welribex.ttd.scheduler.task.trigger.UserSessionActivatedTrigger;
import de.welribex.ttd.scheduler.task.trigger.UserSessionDeactivatedTrigger;
import de.welribex.ttd.scheduler.task.trigger.VolumesMountedTrigger;
import de.welribex.ttd.scheduler.task.trigger.VolumesUnmountedTrigger;
import de.welribex.ttd.util.TaskResultUtil;
import de.welribex.util.FileSystemUtils;

import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles events from the OS and passes them on to the task scheduler.
 */
public final class TriggerEventManager {

	private static final Logger logger = Logger.getLogger(TriggerEventManager.class.getName());

	private Platform platform;
	private LocalizationProvider localizationProvider;
	private TaskScheduler scheduler;
	private TaskRepository repository;
	/**
	 * Both caches are seeded in the constructor before any monitor thread starts, and afterwards
	 * only that monitor's thread writes them.
	 */
	private final List<File> volumeListCache;
	private final Map<GraphicsDevice, Rectangle> deviceCache;

	public TriggerEventManager(Platform platform,
	                           LocalizationProvider localizationProvider,
	                           TaskScheduler scheduler,
	                           TaskRepository repository) {
		this.platform = platform;
		this.localizationProvider = localizationProvider;
		this.scheduler = scheduler;
		this.repository = repository;

		// Startup snapshot of volumes; without it the first poll would report every existing
		// volume as newly mounted.
		volumeListCache = FileSystemUtils.getAvailableVolumes(platform, true);
		deviceCache = new HashMap<>();
		// Must run before initializeListeners so the graphics monitor's first poll compares
		// against the real screen layout instead of an empty map.
		refreshDeviceCache(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()));

		initializeListeners(platform, scheduler);

		// Fired last, so that application-start tasks run only after all event sources are set up.
		scheduler.trigger(ApplicationStartedTrigger.class, Collections.emptyMap());
	}

	/**
	 * Sets up listeners for all events and signals the scheduler.
	 */
	private void initializeListeners(Platform platform, TaskScheduler scheduler) {
		// Initialize event listeners
		if (platform == Platform.MACOS) {
			// Enable listeners supported by the OS
			setupMacEventListeners();
		} else {
			// Only this path gets a polling wake detector; on macOS the wake event comes from the
			// native listener instead.
			startSystemSleepMonitor();
			setupWindowsEventListeners();
		}
		startVolumeMonitor(platform);
		startGraphicsDeviceMonitor();

		// Register listener for task events
		scheduler.addTaskEventListener(new TaskEventAdapter() {

			/**
			 * Signals the start of a task's execution.
			 *
			 * Forwards an appropriate event to the scheduler.
			 */
			@Override
			public void executionStarted(String taskId, String executionId) {
				// Add source task as argument
				Map stringParams = new HashMap();
				// The string map carries the task id under "sourceTask"; the object map carries a
				// wrapper of the task under "SourceTask". The two keys differ only in case.
				stringParams.put("sourceTask", taskId);

				// Add more details as objects
				Map objectParams = new HashMap();
				objectParams.put("SourceTask", new PluginTaskWrapper(repository.getTask(taskId), repository));

				// Trigger event
				scheduler.trigger(TaskExecutionStartedTrigger.class, stringParams, objectParams);
			}

			/**
			 * Signals the intentional abort of a task's execution.
			 *
			 * Forwards an appropriate event to the scheduler.
			 */
			@Override
			public void executionCanceled(String taskId,
			                              String executionId,
			                              ScheduleMetadata.ResultType resultType,
			                              ScheduleMetadata.ResultReason resultReason,
			                              String detail) {
				// Add source task as argument
				Map stringParams = new HashMap();
				stringParams.put("sourceTask", taskId);

				// Add more details as objects
				Map objectParams = new HashMap();
				objectParams.put("SourceTask", new PluginTaskWrapper(repository.getTask(taskId), repository));
				// The cancellation text is localized here, so the object parameters already hold
				// the text in the user's language.
				objectParams.put("TaskCancellationDescription",
				                 TaskResultUtil.getLocalizedTextForResult(localizationProvider, resultReason, detail));

				// Trigger event
				scheduler.trigger(TaskExecutionCanceledTrigger.class, stringParams, objectParams);
			}

			/**
			 * Signals the end of a task's execution.
			 *
			 * Forwards an appropriate event to the scheduler.
			 */
			@Override
			public void executionEnded(String taskId, String executionId) {
				// Add source task as argument
				Map stringParams = new HashMap();
				stringParams.put("sourceTask", taskId);

				// Add more details as objects
				Map objectParams = new HashMap();
				objectParams.put("SourceTask", new PluginTaskWrapper(repository.getTask(taskId), repository));

				// Trigger event
				scheduler.trigger(TaskExecutionStoppedTrigger.class, stringParams, objectParams);
			}
		});
	}

	private void setupMacEventListeners() {

		// The handlers are looked up by name with getMethod, which finds only public methods.
		// Renaming a handler or making it non-public throws here, and every listener after the
		// failing one is then skipped.
		try {
			MacOSAdapter.setScreenAboutToSleepListener(this, getClass().getMethod("handleScreenAboutToSleep"));
			MacOSAdapter.setScreenAwokeListener(this, getClass().getMethod("handleScreenAwoke"));
			MacOSAdapter.setSystemAboutToSleepListener(this, getClass().getMethod("handleSystemAboutToSleep"));
			MacOSAdapter.setSystemAwokeListener(this, getClass().getMethod("handleSystemAwoke"));
			MacOSAdapter.setUserSessionActivatedListener(this, getClass().getMethod("handleUserSessionActivated"));
			MacOSAdapter.setUserSessionDeactivatedListener(this, getClass().getMethod("handleUserSessionDeactivated"));
		} catch (NoSuchMethodException | SecurityException e) {
			logger.log(Level.SEVERE, "Failed to create trigger event listeners!", e);
		}

	}

	/**
	 * Creates a thread to watch any state changes of the file system.
	 *
	 * @param platform The runtime platform.
	 */
	private void startVolumeMonitor(Platform platform) {

		Runnable runnable = () -> {
			// Hold back list of mounted/unmounted drives until a stable state is reached
			Set<File> mountedBuffer = new HashSet<>();
			Set<File> unmountedBuffer = new HashSet<>();

			Set<File> added = new HashSet<>();
			Set<File> removed = new HashSet<>();

			while (!Thread.interrupted()) {
				try {
					// Poll file system once per 3 seconds
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// Restoring the flag lets the current poll finish; Thread.interrupted() then
					// sees it and ends the loop.
					Thread.currentThread().interrupt();
				}

				List<File> volumes = FileSystemUtils.getAvailableVolumes(platform, true);

				// Determine any new volumes and add them to the buffer
				added.clear();
				for (File volume : volumes) {
					if (!volumeListCache.contains(volume)) {
						added.add(volume);
					}
				}
				// Debounce: a batch is reported only on the first poll that finds no further
				// additions. Example: a drive appears at the 3 s poll and nothing new appears at 6
				// s, so it is reported at 6 s. While new volumes keep appearing every poll,
				// nothing is reported.
				if (!mountedBuffer.isEmpty() && added.isEmpty()) {
					// There are batched changes and the next cycle was unchanged: Inform tasks
					handleVolumeMounted(mountedBuffer);

					// Buffer processed, reset
					mountedBuffer = new HashSet<>();
				} else {
					mountedBuffer.addAll(added);
				}

				// Determine any removed volumes and add them to the buffer
				removed.clear();
				for (File volume : volumeListCache) {
					if (!volumes.contains(volume)) {
						removed.add(volume);
					}
				}
				if (!unmountedBuffer.isEmpty() && removed.isEmpty()) {
					// There are batched changes and the next cycle was unchanged: Inform tasks
					handleVolumeUnmounted(unmountedBuffer);

					// Buffer processed, reset
					unmountedBuffer = new HashSet<>();
				} else {
					unmountedBuffer.addAll(removed);
				}

				// Save new state for next cycle
				volumeListCache.clear();
				// The cache is replaced only after both the added and removed diffs are built,
				// since both compare against the previous poll.
				volumeListCache.addAll(volumes);
			}
		};
		Thread t = new Thread(runnable);
		t.setName("VolumeAndDriveMonitor");
		// Daemon thread, so the monitor never keeps the JVM running on exit.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Creates a thread to watch graphics device changes.
	 */
	private void startGraphicsDeviceMonitor() {
		Runnable runnable = () -> {
			// Hold back list of added/removed/changed devices until a stable state is reached
			Set<GraphicsDevice> addedBuffer = new HashSet<>();
			Set<GraphicsDevice> removedBuffer = new HashSet<>();
			Set<GraphicsDevice> changedBuffer = new HashSet<>();

			Set<GraphicsDevice> added = new HashSet<>();
			Set<GraphicsDevice> removed = new HashSet<>();
			Set<GraphicsDevice> changed = new HashSet<>();

			while (!Thread.interrupted()) {
				try {
					// Poll devices every 4 seconds
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

				List<GraphicsDevice> devices = new ArrayList<>(
						Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()));

				// Determine any new devices and add them to the buffer
				added.clear();
				for (GraphicsDevice gd : devices) {
					if (!deviceCache.containsKey(gd)) {
						added.add(gd);
					}
				}
				if (!addedBuffer.isEmpty() && added.isEmpty()) {
					// There are batched changes and the next cycle was unchanged: Inform tasks
					handleGraphicsDevicesAdded(addedBuffer);

					// Buffer processed, reset
					addedBuffer = new HashSet<>();
				} else {
					addedBuffer.addAll(added);
				}

				// Determine any removed devices and add them to the buffer
				removed.clear();
				// Removed means present in the previous poll's snapshot but missing now, compared
				// with GraphicsDevice.equals.
				for (Map.Entry<GraphicsDevice, Rectangle> e : deviceCache.entrySet()) {
					if (!devices.contains(e.getKey())) {
						removed.add(e.getKey());
					}
				}
				if (!removedBuffer.isEmpty() && removed.isEmpty()) {
					// There are batched changes and the next cycle was unchanged: Inform tasks
					handleGraphicsDevicesRemoved(removedBuffer);

					// Buffer processed, reset
					removedBuffer = new HashSet<>();
				} else {
					removedBuffer.addAll(removed);
				}

				// Determine any changed devices and add them to the buffer
				changed.clear();
				// Changed means the current bounds differ from the bounds cached at the last poll.
				// Devices removed in this poll or still waiting in the removal buffer are skipped,
				// so one device is never reported as both removed and changed. This relies on
				// removed being computed before this loop.
				for (Map.Entry<GraphicsDevice, Rectangle> e : deviceCache.entrySet()) {
					// Report changes when
					// the device has another resolution and,
					if (!e.getKey().getDefaultConfiguration().getBounds().equals(e.getValue())
					    // ... this isn't a removed device.
					    && !removedBuffer.contains(e.getKey()) && !removed.contains(e.getKey())) {
						changed.add(e.getKey());
					}
				}
				if (!changedBuffer.isEmpty() && changed.isEmpty()) {
					// There are batched changes and the next cycle was unchanged: Inform tasks
					handleGraphicsDevicesChanged(changedBuffer);

					// Buffer processed, reset
					changedBuffer = new HashSet<>();
				} else {
					changedBuffer.addAll(changed);
				}

				// Save new state for next cycle
				refreshDeviceCache(devices);
			}
		};
		Thread t = new Thread(runnable);
		t.setName("GraphicsDeviceMonitor");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Stores each device's bounds at this moment; the next poll's changed check compares against
	 * these values.
	 */
	private void refreshDeviceCache(List<GraphicsDevice> devices) {
		deviceCache.clear();
		for (GraphicsDevice gd : devices) {
			deviceCache.put(gd, gd.getDefaultConfiguration().getBounds());
		}
	}

	/**
	 * Creates a thread to watch for system sleep.
	 */
	private void startSystemSleepMonitor() {

		Runnable runnable = () -> {
			while (!Thread.interrupted()) {
				// Point in time after which the pause counts as sleep
				Calendar futureDate = Calendar.getInstance();
				// The deadline is 3 s ahead while the thread sleeps only 1 s, so normal scheduling
				// jitter of up to about 2 s is tolerated.
				futureDate.add(Calendar.SECOND, 3);

				try {
					// Poll time approximately once per second
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Date currentDate = new Date();
				// Example: the deadline is 10:00:03 and the thread resumes at 10:05:00 after the
				// machine slept, so a wake is reported. Only wakes can be detected this way, never
				// an imminent sleep.
				if (futureDate.getTime().before(currentDate)) {
					// The time gap was more than 3 seconds: Sleep occured
					handleSystemAwoke();
				}
			}
		};
		Thread t = new Thread(runnable);
		t.setName("SystemSleepMonitor");
		t.setDaemon(true);
		t.start();
	}

	private void setupWindowsEventListeners() {

		// The constructor never returns while its message loop runs, so it gets its own thread.
		// Window messages are delivered to the thread that created the window.
		Runnable runnable = () -> new WindowsSessionEventsListener();
		Thread t = new Thread(runnable);
		t.setName("SessionEventsMonitor");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Determine whether the OS can fire the specified event.
	 *
	 * @return true if the trigger can be used on the current platform.
	 */
	public boolean canHandleEvent(Class<? extends Trigger> type) {
		// Lists the triggers with no event source on each platform. macOS has no lock or unlock
		// events; Windows has no screen sleep or wake events and no advance notice of system
		// sleep. Any other platform reports every trigger as usable.
		if (platform == Platform.MACOS) {
			return type != SystemLockedTrigger.class && type != SystemUnlockedTrigger.class;
		} else if (platform == Platform.WINDOWS) {
			return type != ScreenAboutToSleepTrigger.class && type != ScreenAwokeTrigger.class
			       && type != SystemAboutToSleepTrigger.class;
		}
		return true;
	}

	/**
	 * Forwards a screen sleep event to the scheduler.
	 */
	public void handleScreenAboutToSleep() {
		scheduler.trigger(ScreenAboutToSleepTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a screen wake event to the scheduler.
	 */
	public void handleScreenAwoke() {
		scheduler.trigger(ScreenAwokeTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a system locked event to the scheduler.
	 */
	public void handleSystemLocked() {
		scheduler.trigger(SystemLockedTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a system unlocked event to the scheduler.
	 */
	public void handleSystemUnlocked() {
		scheduler.trigger(SystemUnlockedTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a system sleep event to the scheduler.
	 */
	public void handleSystemAboutToSleep() {
		scheduler.trigger(SystemAboutToSleepTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a system wake event to the scheduler.
	 */
	public void handleSystemAwoke() {
		scheduler.trigger(SystemAwokeTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a user session activation event to the scheduler.
	 */
	public void handleUserSessionActivated() {
		scheduler.trigger(UserSessionActivatedTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a user session deactivation event to the scheduler.
	 */
	public void handleUserSessionDeactivated() {
		scheduler.trigger(UserSessionDeactivatedTrigger.class, Collections.emptyMap());
	}

	/**
	 * Forwards a volume mounted event to the scheduler.
	 */
	public void handleVolumeMounted(Set<File> volumes) {
		Map objectParams = new HashMap();
		// The list is a snapshot of the set passed in, so the scheduler's parameter does not
		// depend on what the caller does with that set afterwards.
		objectParams.put("MountedVolumes", new ArrayList<>(volumes));
		scheduler.trigger(VolumesMountedTrigger.class, Collections.emptyMap(), objectParams);
	}

	/**
	 * Forwards a volume unmounted event to the scheduler.
	 */
	public void handleVolumeUnmounted(Set<File> volumes) {
		Map objectParams = new HashMap();
		objectParams.put("UnmountedVolumes", new ArrayList<>(volumes));
		scheduler.trigger(VolumesUnmountedTrigger.class, Collections.emptyMap(), objectParams);
	}

	/**
	 * Forwards a graphics device added event to the scheduler.
	 */
	public void handleGraphicsDevicesAdded(Set<GraphicsDevice> devices) {
		Map objectParams = new HashMap();
		objectParams.put("AddedDevices", new ArrayList<>(devices));
		scheduler.trigger(GraphicsDevicesAddedTrigger.class, Collections.emptyMap(), objectParams);
	}

	/**
	 * Forwards a graphics device changed event to the scheduler.
	 */
	public void handleGraphicsDevicesChanged(Set<GraphicsDevice> devices) {
		Map objectParams = new HashMap();
		objectParams.put("ChangedDevices", new ArrayList<>(devices));
		scheduler.trigger(GraphicsDevicesChangedTrigger.class, Collections.emptyMap(), objectParams);
	}

	/**
	 * Forwards a graphics device removed event to the scheduler.
	 */
	public void handleGraphicsDevicesRemoved(Set<GraphicsDevice> devices) {
		Map objectParams = new HashMap();
		objectParams.put("RemovedDevices", new ArrayList<>(devices));
		scheduler.trigger(GraphicsDevicesRemovedTrigger.class, Collections.emptyMap(), objectParams);
	}

	/**
	 * Captures messages from Windows.
	 */
	private class WindowsSessionEventsListener implements WinUser.WindowProc {

		private final static int WM_ENDSESSION = 0x16;
		private final static int WM_QUERYENDSESSION = 0x11;
		private final static int WM_WTSSESSION_CHANGE = 0x2B1;

		/**
		 * This constructor creates a hidden window. The window procedure
		 * passes all session change messages to this.onSessionChange.
		 */
		public WindowsSessionEventsListener() {
			// Create a new hidden window to register a session change notifier
			// using a DispatchMessage message loop.

			WinDef.HMODULE hInst = Kernel32.INSTANCE.GetModuleHandle("");

			String classname = "Task Till Dawn hidden helper window";
			String windowname = "'Task Till Dawn hidden helper window";

			WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
			wClass.hInstance = hInst;
			wClass.lpfnWndProc = this;
			wClass.lpszClassName = classname;

			User32.INSTANCE.RegisterClassEx(wClass);
			getLastError();

			// Extended style 8 is WS_EX_TOPMOST
			WinDef.HWND hWnd = User32.INSTANCE.CreateWindowEx(8, classname, windowname, 0, 0, 0, 0, 0, null, null, hInst, null);
			getLastError();

			// Only session changes of the session this process runs in are delivered to the
			// window.
			Wtsapi32.INSTANCE.WTSRegisterSessionNotification(hWnd, Wtsapi32.NOTIFY_FOR_THIS_SESSION);
			WinUser.MSG msg = new WinUser.MSG();

			// GetMessage returns 0 only after PostQuitMessage, which is sent when the window is
			// destroyed. Cleanup below runs only after that.
			while (User32.INSTANCE.GetMessage(msg, hWnd, 0, 0) != 0) {
				User32.INSTANCE.TranslateMessage(msg);
				User32.INSTANCE.DispatchMessage(msg);
			}

			Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
			User32.INSTANCE.UnregisterClass(classname, hInst);
			User32.INSTANCE.DestroyWindow(hWnd);
		}

		/**
		 * Process all Windows messages.
		 */
		@Override
		public WinDef.LRESULT callback(WinDef.HWND hWnd,
		                               int uMsg,
		                               WinDef.WPARAM wParam,
		                               WinDef.LPARAM lParam) {

			// Process messages
			switch (uMsg) {
				case WM_WTSSESSION_CHANGE:
					onSessionChange(wParam, lParam);
					return new WinDef.LRESULT(0);
				case WinUser.WM_DESTROY:
					User32.INSTANCE.PostQuitMessage(0);
					return new WinDef.LRESULT(0);
				case WM_QUERYENDSESSION:
				case WM_ENDSESSION:
					// Quitting is handed to the AWT event thread, and the JVM exits only if the
					// application agrees to quit. Both end-session messages lead here, so the
					// handler can run twice.
					EventQueue.invokeLater(() -> {
						logger.fine("Application shutdown initiated by WM_QUERYENDSESSION event.");

						if (Starter.getApplication().handleQuit()) {
							System.exit(0);
						}
					});
					// break instead of return passes both end-session messages on to
					// DefWindowProc, which gives the default answer to Windows.
					break;
			}

			// Process by default
			return User32.INSTANCE.DefWindowProc(hWnd, uMsg, wParam, lParam);
		}

		/**
		 * Returns the last Windows error code.
		 *
		 * @return The windows error code.
		 */
		public int getLastError() {
			return Kernel32.INSTANCE.GetLastError();
		}

		/**
		 * Forwards session change notifications to the scheduler.
		 */
		protected void onSessionChange(WinDef.WPARAM wParam, WinDef.LPARAM sessionId) {
			// Only console connect/disconnect and lock/unlock are forwarded; all other session
			// change codes are ignored.
			switch (wParam.intValue()) {
				case Wtsapi32.WTS_CONSOLE_CONNECT:
					handleUserSessionActivated();
					break;
				case Wtsapi32.WTS_CONSOLE_DISCONNECT:
					handleUserSessionDeactivated();
					break;
				case Wtsapi32.WTS_SESSION_LOCK:
					handleSystemLocked();
					break;
				case Wtsapi32.WTS_SESSION_UNLOCK:
					handleSystemUnlocked();
					break;
			}
		}
	}
}
