package de.welribex.ttd.application;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.ttd.logging.TaskLogger;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.TriggerEventManager;
import de.welribex.system.Platform;

/**
 * This is a wrapper around the application that exposes some of its
 * services.
 */
public class TaskTillDawnApplicationContext implements ApplicationContext<TaskTillDawnApplication> {
	/**
	 * Set only in the constructor; each getter below delegates on every call, so results follow
	 * the application's current state.
	 */
	private TaskTillDawnApplication application;
	
	/**
	 * Creates a new application context that wraps around the given application.
	 * 
	 * @param application the application that is wrapped
	 */
	public TaskTillDawnApplicationContext(TaskTillDawnApplication application) {
		this.application = application;
	}
	
	@Override
	public TaskTillDawnApplication getApplication() {
		return application;
	}
	
	@Override
	public LocalizationProvider getLocalizationProvider() {
		// The application itself serves as the localization provider.
		return application;
	}
	
	@Override
	public UIManager getUIManager() {
		return application.getUIManager();
	}
	
	@Override
	public Platform getPlatform() {
		return application.getPlatform();
	}
	
	/**
	 * Not part of ApplicationContext; callers need this concrete type to reach these three
	 * managers.
	 */
	public TriggerEventManager getTriggerEventManager() {
		return application.getTriggerEventManager();
	}
	
	public ActionPackPluginManager getActionPackPluginManager() {
		return application.getActionPackPluginManager();
	}
	
	public TaskLogger getTaskLogger() {
		return application.getTaskLogger();
	}
}
