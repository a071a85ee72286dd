/*
 * Static helpers for three things: opening the feedback window, checking for updates in the
 * background, and reading a classpath resource as text. An update check disables the help menu's
 * update item on the EDT and then runs on a daemon thread. There a shared lock admits one check at
 * a time, the server version is compared with the running one, and the update window or a dialog
 * is queued back to the EDT. The menu item is re-enabled on the success, up-to-date and failure
 * paths, and the optional callback runs on the worker thread.
 */
package de.welribex.base.util;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.application.ApplicationContext;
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
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

public class ApplicationUtilities {
	
	/**
	 * Shared by every call. tryLock makes a second, overlapping check return at once instead of
	 * waiting.
	 */
	private static final Lock updateCheckLock = new ReentrantLock();
	
	public static void sendFeedback(final ApplicationContext<?> applicationContext,
							   final int returnValue,
							   final boolean sendFeedback) {
		
		final UIManager uiManager = applicationContext.getUIManager();
		// An already registered frame is shown again, and in that case returnValue and
		// sendFeedback are ignored.
		FeedbackFrame<?> feedbackFrame = uiManager.getLastRegisteredApplicationWindow(FeedbackFrame.class);
		if(feedbackFrame != null) {
			 uiManager.showWindow(feedbackFrame);
		} else {
			feedbackFrame = new FeedbackFrame<>(applicationContext,
													returnValue,
													sendFeedback);
			uiManager.registerApplicationWindow(feedbackFrame);
			uiManager.showWindow(feedbackFrame);
		}
	}
	
	public static void checkForUpdates(final ApplicationContext<?> applicationContext, final boolean showLatestVersionMessage, final Runnable callback) {
		checkForUpdates(applicationContext, null, showLatestVersionMessage, callback);
	}
	
	public static void checkForUpdates(final ApplicationContext<?> applicationContext, final boolean showLatestVersionMessage) {
		checkForUpdates(applicationContext, null, showLatestVersionMessage, null);
	}
	
	public static void checkForUpdates(final ApplicationContext<?> applicationContext, final JFrame owner, final boolean showLatestVersionMessage) {
		checkForUpdates(applicationContext, owner, showLatestVersionMessage, null);
	}
	
	/**
	 * The other overloads delegate here with a null owner or callback, or both.
	 */
	public static void checkForUpdates(final ApplicationContext<?> applicationContext, final JFrame owner, final boolean showLatestVersionMessage, final Runnable callback) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Queued to the EDT because the caller may be on another thread.
				applicationContext.getUIManager().disableMenuItem("menu.help.updateCheck");
			}
		});
		
		final Runnable checkForUpdates = new Runnable() {
			public void run() {
				try {
					// If another check holds the lock, this check ends here, but the outer finally
					// still runs the callback.
					if(!updateCheckLock.tryLock()) {
						return;
					}
					
					try {
						final Double newestVersion = NetworkHandler.getLatestApplicationVersion();
						
						// An update is offered when the server is newer, or when the versions are
						// equal and the running build is not FINAL. For example, a running 1.2
						// non-final build with 1.2 on the server leads to the update window, while
						// 1.2 FINAL with 1.2 on the server does not.
						if(newestVersion != null
								  && (newestVersion > applicationContext.getApplication().getApplicationVersion()
							      || (applicationContext.getApplication().getApplicationVersionType() != AbstractApplication.VersionType.FINAL && newestVersion == applicationContext.getApplication().getApplicationVersion()))) {
							// The history is fetched on the worker thread, before the EDT work is
							// queued.
							final String versionHistory = NetworkHandler.getLatestApplicationVersionHistory();
							
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									final UIManager uiManager = applicationContext.getUIManager();
									UpdateInformationFrame<?> updateInformationFrame = uiManager.getLastRegisteredApplicationWindow(UpdateInformationFrame.class);
									if(updateInformationFrame != null) {
										 uiManager.showWindow(updateInformationFrame);
									} else {
										updateInformationFrame = new UpdateInformationFrame<>(applicationContext,
												"" + newestVersion,
												versionHistory);
										uiManager.registerApplicationWindow(updateInformationFrame);
										uiManager.showWindow(updateInformationFrame);
									}
									
									applicationContext.getUIManager().enableMenuItem("menu.help.updateCheck");
								}
							});
							
						} else if(newestVersion != null) {
							// If the app is up to date and the check is silent, nothing is shown,
							// and the finally block re-enables the menu item.
							if(showLatestVersionMessage) {
								EventQueue.invokeLater(new Runnable() {
									public void run() {
										final JExtendedDialog jOptionPane = new JExtendedDialog(	applicationContext.getLocalizationProvider().getLocalizedString("dialog.UpdateCheckDialog.title"),
																							   	applicationContext.getLocalizationProvider().getLocalizedString("dialog.UpdateCheckDialog.message.noUpdatesFound", "" + applicationContext.getApplication().getApplicationVersion()),
																							   	JOptionPane.INFORMATION_MESSAGE);
										
										
										
										final Object[] options = new Object[]{applicationContext.getLocalizationProvider().getLocalizedString("common.button.ok")};
										
										jOptionPane.setOptions(options);
										jOptionPane.setInitialValue(options[0]);
										
										jOptionPane.showDialog(owner);
										
										applicationContext.getUIManager().enableMenuItem("menu.help.updateCheck");
									}
								});
							}
						} else {
							// A missing version follows the same path as network and parser
							// failures.
							throw new IOException("Failed to retrieve newest version from server!");
						}
					} catch (final ParserConfigurationException | IOException ioException) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								if(showLatestVersionMessage) {
									final JExtendedDialog jOptionPane = new JExtendedDialog(applicationContext.getLocalizationProvider().getLocalizedString("dialog.UpdateCheckDialog.title"),
																						   	applicationContext.getLocalizationProvider().getLocalizedString("dialog.UpdateCheckDialog.message.failure"),
																						   	JOptionPane.ERROR_MESSAGE);
									
									final Object[] options = new Object[]{applicationContext.getLocalizationProvider().getLocalizedString("common.button.ok")};
									
									jOptionPane.setOptions(options);
									jOptionPane.setInitialValue(options[0]);
									
									jOptionPane.showDialog(owner);
								}

								applicationContext.getUIManager().enableMenuItem("menu.help.updateCheck");
							}
						});
					}  finally {
						// Non-silent checks re-enable the item inside their own EDT tasks, so this
						// covers the silent case.
						if(!showLatestVersionMessage) {
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									applicationContext.getUIManager().enableMenuItem("menu.help.updateCheck");
								}
							});
						}
						// This is reached only after tryLock succeeded, because the early return
						// happens outside this inner try.
						updateCheckLock.unlock();
					}
				}
				
				finally {
					// This runs on the worker thread after the lock is released, possibly before
					// the queued EDT dialogs appear.
					if(callback != null) {
						callback.run();
					}
				}
			}
		};
		
		final Thread updateCheckThread = new Thread(checkForUpdates);
        // As a daemon, this thread does not keep the JVM alive.
        updateCheckThread.setDaemon(true);
        updateCheckThread.setName("UpdateCheckThread");
        updateCheckThread.start();
	}
	
	/**
	 * Reads the resource through this class as UTF-8 and joins its lines with the platform
	 * separator, without a trailing one: "a\nb\n" becomes "a" + separator + "b". An IOException
	 * yields an error message string instead of an exception.
	 */
	public static String getResourceAsString(final String filename) {
		final StringBuilder sb = new StringBuilder();
		
		try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ApplicationUtilities.class.getResourceAsStream(filename), "UTF-8"))) {
			String line;

			while ((line = bufferedReader.readLine()) != null) {
				// The separator goes before a line only once the builder already holds text.
				sb.append((sb.length() > 0) ? System.lineSeparator() : "").append(line);
			}
		} catch (IOException ioException) {
			return "Failed to load resource: " + ioException.toString();
		}

		return sb.toString();
	}
	
}
