package de.welribex.base.util;

import de.welribex.base.Starter;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.util.net.NetworkHandler;
import de.welribex.base.util.ui.dialog.FeedbackFrame;
import de.welribex.base.util.ui.dialog.UpdateInformationFrame;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JFrame;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Static helpers for feedback, background connection and update checks, and for reading classpath
 * resources as text.
 */
public class ApplicationUtilities
{
	/**
	 * One lock per kind of check. Check threads only try the lock, so a request made while the
	 * same kind of check is running is dropped, not queued.
	 */
	private static final Lock updateCheckLock = new ReentrantLock();
	private static final Lock connectionCheckLock = new ReentrantLock();

	/**
	 * Reuses the most recently registered feedback window if there is one, in which case the
	 * arguments are ignored.
	 */
	public static void sendFeedback(int sourceEventCategory, boolean causedByError)
	{
		UIManager uiManager = Starter.getApplication().getUIManager();
		FeedbackFrame frame = uiManager.getLastRegisteredApplicationWindow(FeedbackFrame.class);
		if (frame != null)
			uiManager.showWindow(frame);
		else
		{
			frame = new FeedbackFrame(sourceEventCategory, causedByError);
			uiManager.registerApplicationWindow(frame);
			uiManager.showWindow(frame);
		}
	}

	/**
	 * Runs a connection check in the background and optionally shows the result in a dialog
	 * 
	 * @param showSuccessMessage
	 *            Whether or not to show a message with the result of the connection check
	 */
	public static void checkConnection(boolean showSuccessMessage)
	{
		checkConnection(null, showSuccessMessage, null);
	}

	/**
	 * Runs a connection check in the background and optionally shows the result in a dialog
	 * 
	 * @param showSuccessMessage
	 *            Whether or not to show a message with the result of the connection check
	 * @param invokeAfter
	 *            Method to run after the method has finished
	 */
	public static void checkConnection(boolean showSuccessMessage, Runnable invokeAfter)
	{
		checkConnection(null, showSuccessMessage, invokeAfter);
	}

	/**
	 * Runs a connection check in the background and optionally shows the result in a dialog
	 * 
	 * @param owner
	 *            The parent window of the dialog.
	 * @param showSuccessMessage
	 *            Whether or not to show a message with the result of the connection check
	 */
	public static void checkConnection(final JFrame owner, final boolean showSuccessMessage)
	{
		checkConnection(owner, showSuccessMessage, null);
	}

	/**
	 * Runs a connection check in the background and optionally shows the result in a dialog
	 * 
	 * @param owner
	 *            The parent window of the dialog.
	 * @param showSuccessMessage
	 *            Whether or not to show a message with the result of the connection check
	 * @param invokeAfter
	 *            Method to run after the method has finished
	 */
	public static void checkConnection(final JFrame owner, final boolean showSuccessMessage,
			final Runnable invokeAfter)
	{

		// Runs on a daemon worker thread. Dialogs are handed to the event queue, while invokeAfter
		// runs on the worker thread itself.
		Runnable checkRunnable = new Runnable()
		{
			@Override
			public void run()
			{

				try
				{
					// Leaves without checking, but the outer finally still runs invokeAfter.
					if (!connectionCheckLock.tryLock())
						/*
						 * Failed to acquire lock, leave to avoid stacking up of connection checks.
						 */
						return;
					try
					{
						NetworkHandler.Result result = null;

						// Pings three times with a 150 ms pause before each attempt. Only the last
						// result is kept. An interrupt just shortens the pause.
						for (int i = 0; i < 3; i++)
						{
							try
							{
								Thread.sleep(150);
							}
							catch (InterruptedException ex)
							{
								/*
								 * Ignore
								 */
							}

							result = NetworkHandler.pingServer();
						}

						// Effectively final copy so the event-queue runnable can capture it.
						final NetworkHandler.Result finalResult = result;
						if (showSuccessMessage)
							EventQueue.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									String messageString = Starter.getApplication().getLocalizedString(
											"dialog.ConnectionCheck.message.connectionCheckSucceeded");

									// A null result or any non-zero result code counts as failure.
									// A null result is shown with an empty description.
									if (finalResult == null || !(finalResult.getResultCode() == 0))
									{
										String resultCode = null;
										if (finalResult != null)
											resultCode = finalResult.getResultDescription();
										else
											resultCode = "";

										messageString = Starter.getApplication().getLocalizedString(
												"dialog.ConnectionCheck.message.connectionCheckFailed", resultCode);
									}

									JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication()
											.getLocalizedString("dialog.ConnectionCheck.title"), messageString,
											1);

									Object[] options = new Object[]
										{ Starter.getApplication().getLocalizedString("common.button.ok") };
									dialog.setOptions(options);
									dialog.setInitialValue(options[0]);
									dialog.showDialog(owner);
								}
							});
					}
					catch (ParserConfigurationException | IOException ex)
					{
						// The failure dialog appears only when showSuccessMessage is set;
						// otherwise the exception is dropped.
						EventQueue.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								if (showSuccessMessage)
								{
									JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication()
											.getLocalizedString("dialog.ConnectionCheck.title"), Starter
											.getApplication().getLocalizedString(
													"dialog.ConnectionCheck.message.connectionCheckFailed",
													ex.toString()), 0);

									Object[] options = new Object[]
										{ Starter.getApplication().getLocalizedString("common.button.ok") };
									dialog.setOptions(options);
									dialog.setInitialValue(options[0]);
									dialog.showDialog(owner);
								}
							}
						});
					}
					finally
					{
						// Reached only after a successful tryLock, because the early return comes
						// before this try.
						connectionCheckLock.unlock();
					}
				}
				finally
				{
					// Runs whether the check completed, threw, or was skipped because another
					// check held the lock.
					if (invokeAfter != null)
						invokeAfter.run();
				}
			}
		};

		final Thread thread = new Thread(checkRunnable);
		thread.setDaemon(true);
		thread.setName("ProxyCheckThread");
		thread.start();
	}

	/**
	 * Checks the server for an update
	 * 
	 * @param showFailedUpToDateMessageAsWell
	 *            Whether or not a message shall be shown if the application is up-to-date or the check failed
	 * @param invokeAfter
	 *            Method to run after the method has finished
	 */
	public static void checkForUpdates(boolean showFailedUpToDateMessageAsWell, Runnable invokeAfter)
	{
		checkForUpdates(null, showFailedUpToDateMessageAsWell, invokeAfter);
	}

	/**
	 * Checks the server for an update
	 * 
	 * @param showFailedUpToDateMessageAsWell
	 *            Whether or not a message shall be shown if the application is up-to-date or the check failed
	 */
	public static void checkForUpdates(boolean showFailedUpToDateMessageAsWell)
	{
		checkForUpdates(null, showFailedUpToDateMessageAsWell, null);
	}

	/**
	 * Checks the server for an update
	 * 
	 * @param owner
	 *            The parent frame of the dialog.
	 * @param showFailedUpToDateMessageAsWell
	 *            Whether or not a message shall be shown if the application is up-to-date or the check failed.
	 */
	public static void checkForUpdates(JFrame owner, boolean showFailedUpToDateMessageAsWell)
	{
		checkForUpdates(owner, showFailedUpToDateMessageAsWell, null);
	}

	/**
	 * Checks the server for an update
	 * 
	 * @param owner
	 *            The parent frame of the dialog.
	 * @param showFailedUpToDateMessageAsWell
	 *            Whether or not a message shall be shown if the application is up-to-date or the check failed.
	 * @param invokeAfter
	 *            Method to invoke after the method has taken its course (also works when exceptions occurred).
	 */
	public static void checkForUpdates(final JFrame owner, final boolean showFailedUpToDateMessageAsWell,
			final Runnable invokeAfter)
	{
		// The menu item is disabled before the worker starts. Re-enabling is always queued on the
		// event queue.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				Starter.getApplication().getUIManager().disableMenuItem("menu.help.updateCheck");
			}
		});

		Runnable checkRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (!updateCheckLock.tryLock())
						/*
						 * Failed to acquire lock, leave to avoid stacking up of update checks.
						 */
						return;
					try
					{
						try
						{
							final Double newestVersion = NetworkHandler.getLatestApplicationVersion();
							// A null version is turned into an IOException so it shares the
							// failure path. A version equal to or below the running one counts as
							// up to date, e.g. newest 1.4 against running 1.4 offers no update.
							if (newestVersion == null
									|| !(newestVersion > Starter.getApplication().getApplicationVersion()))
							{
								if (newestVersion == null)
									throw new IOException("Failed to retrieve newest version from server!");
								else if (showFailedUpToDateMessageAsWell)
									EventQueue.invokeLater(new Runnable()
									{
										@Override
										public void run()
										{
											JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication()
													.getLocalizedString("dialog.UpdateCheckDialog.title"),
													Starter.getApplication().getLocalizedString(
															"dialog.UpdateCheckDialog.message.noUpdatesFound",
															Starter.getApplication().getApplicationVersion() + ""),
													1);

											Object[] options = new Object[]
												{ Starter.getApplication().getLocalizedString("common.button.ok") };
											dialog.setOptions(options);
											dialog.setInitialValue(options[0]);
											dialog.showDialog(owner);
											Starter.getApplication().getUIManager()
													.enableMenuItem("menu.help.updateCheck");
										}
									});

								// Returns before the version history is fetched.
								return;
							}

							final String versionHistory = NetworkHandler.getLatestApplicationVersionHistory();

							EventQueue.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									UIManager uiManager = Starter.getApplication().getUIManager();
									// An already registered update window is shown as it is, so
									// the version and history fetched here are not used in that
									// case.
									UpdateInformationFrame frame = uiManager
											.getLastRegisteredApplicationWindow(UpdateInformationFrame.class);
									if (frame != null)
										uiManager.showWindow(frame);
									else
									{
										frame = new UpdateInformationFrame(newestVersion + "", versionHistory);
										uiManager.registerApplicationWindow(frame);
										uiManager.showWindow(frame);

									}

									Starter.getApplication().getUIManager().enableMenuItem("menu.help.updateCheck");
								}
							});

						}
						catch (ParserConfigurationException | IOException ex)
						{
							// With messages off, failures stay silent, but the menu item is
							// re-enabled either way.
							EventQueue.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									if (showFailedUpToDateMessageAsWell)
									{
										JExtendedDialog dialog = new JExtendedDialog(Starter.getApplication()
												.getLocalizedString("dialog.UpdateCheckDialog.title"), Starter
												.getApplication().getLocalizedString(
														"dialog.UpdateCheckDialog.message.failure"),
												0);

										Object[] options = new Object[]
											{ Starter.getApplication().getLocalizedString("common.button.ok") };
										dialog.setOptions(options);
										dialog.setInitialValue(options[0]);

										dialog.showDialog(owner);
									}

									Starter.getApplication().getUIManager().enableMenuItem("menu.help.updateCheck");
								}
							});
						}
					}
					finally
					{
						// In silent mode the up-to-date path queues no runnable, so the menu item
						// is re-enabled here. In message mode the runnables above do it.
						if (!showFailedUpToDateMessageAsWell)
							EventQueue.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									Starter.getApplication().getUIManager().enableMenuItem("menu.help.updateCheck");
								}
							});

						updateCheckLock.unlock();
					}
				}
				finally
				{
					// Runs on the worker thread after every outcome, including a skipped check.
					if (invokeAfter != null)
						invokeAfter.run();
				}
			}
		};

		Thread thread = new Thread(checkRunnable);
		thread.setDaemon(true);
		thread.setName("UpdateCheckThread");
		thread.start();
	}

	/**
	 * Returns the String contained within the given resource file
	 * 
	 * @param resourceLocation
	 *            Location within classpath of the resource file
	 * @return String contained inside of the passed file.
	 */
	public static String getResourceAsString(String resourceLocation)
	{
		// Lines are joined with CRLF between them and none after the last one. An empty resource
		// gives an empty string.
		StringBuilder sb = new StringBuilder();

		// Resolved through the application class, so a path without a leading slash is relative to
		// that class's package. Decoded as UTF-8.
		try (BufferedReader input = new BufferedReader(new InputStreamReader(Starter.getApplication().getClass()
				.getResourceAsStream(resourceLocation), "UTF-8")))
		{
			String line;
			while ((line = input.readLine()) != null)
				sb.append((sb.length() > 0 ? "\r\n" : "") + line);
		}
		catch (IOException ex)
		{
			// A read error is reported in the returned text rather than thrown.
			return "Failed to load resource: " + ex.toString();
		}

		return sb.toString();
	}
}
