/*
 * Speaks the description of each notification aloud, using say on macOS and a PowerShell speech
 * synthesizer on Windows; it is unavailable on other platforms. Only one utterance plays at a
 * time, because a new notification kills the process that is still speaking the previous one.
 */
package de.welribex.ttd.notification.listener;

import de.welribex.base.Starter;
import de.welribex.system.Platform;
import de.welribex.ttd.notification.NotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextToSpeechNotificationListener extends AbstractNotificationListener
{
	private Process process;

	/**
	 * Set only on Windows, by the constructor's probe.
	 */
	private Boolean powerShellAvailable;

	public TextToSpeechNotificationListener()
	{
		if (Starter.getApplication().getPlatform() == Platform.WINDOWS)
		{
			try
			{
				// The probe counts PowerShell as present when the process starts; its exit code is
				// never read.
				ProcessBuilder pb = new ProcessBuilder("PowerShell", "-Command", "[Environment]::Exit(1);");
				pb.start();

				powerShellAvailable = true;
			}
			catch (Exception ex)
			{
				powerShellAvailable = false;
			}
		}
	}

	@Override
	public String getName()
	{
		return "TextToSpeechNotificationListener";
	}

	@Override
	public boolean isAvailable()
	{
		if (Starter.getApplication().getPlatform() == Platform.MACOS)
		{
			return true;
		}
		else if (Starter.getApplication().getPlatform() == Platform.WINDOWS)
		{
			return powerShellAvailable;
		}

		return false;
	}

	@Override
	public void notifyOf(String name, String title, String description, NotificationManager.NotificationType type)
	{
		// Stops the previous utterance so that speech does not overlap.
		if (process != null && process.isAlive())
		{
			process.destroy();
		}

		if (Starter.getApplication().getPlatform() == Platform.MACOS)
		{
			try
			{
				// env sets LANG=UTF-8 in the child's environment before say runs.
				process = Runtime.getRuntime().exec(new String[] { "env", "LANG=UTF-8", "say", description });
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (Starter.getApplication().getPlatform() == Platform.WINDOWS && powerShellAvailable)
		{
			// PowerShell also treats the typographic single quotes as string delimiters
			String text = description.replace('"', ' ').replace('\'', ' ').replace('\r', ' ').replace('\n', ' ')
					.replace('\u2018', ' ').replace('\u2019', ' ').replace('\u201A', ' ').replace('\u201B', ' ');

			// The text goes inside a single-quoted PowerShell literal, which is why quotes and
			// line breaks were turned into spaces; for example, It's done becomes It s done.
			List<String> command = new ArrayList<String>();
			command.add("PowerShell");
			command.add("-NonInteractive");
			command.add("-NoProfile");
			command.add("-Command");
			command.add(
					"Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('" + text + "'); [Environment]::Exit(1);");
			ProcessBuilder pb = new ProcessBuilder(command);

			try
			{
				process = pb.start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
