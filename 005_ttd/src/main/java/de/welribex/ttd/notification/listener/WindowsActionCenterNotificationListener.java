/*
 * Reuses its parent's tray balloon display but becomes available only where os.version parses to
 * 10 or more, and it is enabled by default.
 */
package de.welribex.ttd.notification.listener;

import de.welribex.base.Starter;
import de.welribex.system.Platform;

import java.awt.SystemTray;

public class WindowsActionCenterNotificationListener extends SystemTrayNotificationListener
{
	/**
	 * This class's own flag: isAvailable below reads it rather than the parent's flag, so the
	 * parent's below-10 check has no effect here.
	 */
	private boolean available = false;

	public WindowsActionCenterNotificationListener()
	{
		if (SystemTray.isSupported() && Starter.getApplication().getPlatform() != Platform.MACOS && System.getProperty("os.version") != null)
		{
			try
			{
				float versionF = Float.parseFloat(System.getProperty("os.version"));

				if (versionF >= 10)
					available = true;
			}
			catch (NumberFormatException e)
			{

			}
		}
	}

	@Override
	public String getName()
	{
		return "WindowsActionCenterNotificationListener";
	}

	@Override
	public boolean isAvailable()
	{
		return available;
	}

	@Override
	public boolean isDefaultEnabled()
	{
		return true;
	}

	@Override
	public boolean isEditable()
	{
		return true;
	}
}
