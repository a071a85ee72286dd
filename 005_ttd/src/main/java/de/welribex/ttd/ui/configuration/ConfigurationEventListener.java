package de.welribex.ttd.ui.configuration;

import java.util.EventListener;

/**
 * Listener interface to receive new or updated configurations.
 * 
 */
public interface ConfigurationEventListener extends EventListener {
	/**
	 * Indicator method that the configured labels have been updated.
	 */
	public void labelsUpdated();
}
