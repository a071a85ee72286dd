package de.welribex.base.ui.event;

import de.welribex.system.Platform;

import java.awt.event.MouseAdapter;

/**
 * A {@link MouseAdapter} that knows the platform the application runs on.
 */
public class JExtendedMouseAdapter extends MouseAdapter {

	protected final Platform platform;

	public JExtendedMouseAdapter(Platform platform) {
		this.platform = platform;
	}
}
