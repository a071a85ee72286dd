/*
 * Shows an open-file dialog and returns the chosen files, choosing on each call between the native
 * AWT FileDialog and a Swing JFileChooser. Every public overload funnels into the five-argument
 * showOpenDialog, with null or false in place of missing arguments. The single-file variants run
 * with multi-selection off and take the first element. The native dialog is used only when there
 * is no accessory, the owner resolves to a Frame or Dialog, and the mode is files-only or
 * directories-only on macOS; everything else goes to JFileChooser. The result is also stored in
 * the files field, which is reset to null at the start of each call.
 */
package de.welribex.base.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.imaging.ImageBuilder;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * JExtendedOpenDialog class<br>
 * <br>
 * LookAndFeel independent dialog representation for file selection
 * <br>
 */
public class JExtendedOpenDialog {

	private File[] files = null;
	private String title = null;
	/**
	 * Holds one of JFileChooser's mode constants. The AWT path is taken only for FILES_ONLY, and
	 * for DIRECTORIES_ONLY on macOS.
	 */
	private int fileSelectionMode = JFileChooser.FILES_ONLY;

	private boolean isSheetEnabled = true;

	public JExtendedOpenDialog(String title) {
		this.title = title;
	}

	public boolean isSheetEnabled() {
		return isSheetEnabled;
	}

	public void setSheetEnabled(boolean isSheetEnabled) {
		this.isSheetEnabled = isSheetEnabled;
	}

	/**
	 * 
	 * @param fileSelectionMode
	 *            use the modes supported by the {@link JFileChooser}
	 */
	public void setFileSelectionMode(int fileSelectionMode) {
		this.fileSelectionMode = fileSelectionMode;
	}

	public File[] showOpenDialog(Component activeComponent, boolean multiSelection) {
		return showOpenDialog(activeComponent, null, multiSelection);
	}

	public File showOpenDialog(Component activeComponent) {
		return showOpenDialog(activeComponent, null);
	}

	public File[] showOpenDialog(String currentDirectory, boolean multiSelection) {
		return showOpenDialog(null, currentDirectory, multiSelection);
	}

	public File showOpenDialog(String currentDirectory) {
		return showOpenDialog(null, currentDirectory);
	}

	public File[] showOpenDialog(Component activeComponent, String currentDirectory, boolean multiSelection) {
		return showOpenDialog(activeComponent, null, currentDirectory, multiSelection);
	}

	public File showOpenDialog(Component activeComponent, String currentDirectory) {
		return showOpenDialog(activeComponent, null, currentDirectory);
	}

	public File showOpenDialog(Component activeComponent, JComponent accessory, String currentDirectory) {
		File[] files = showOpenDialog(activeComponent, accessory, currentDirectory, false);

		// Returns null when the dialog is cancelled or nothing is selected.
		if (files != null && files.length > 0) {
			return files[0];
		} else {
			return null;
		}
	}

	public File[] showOpenDialog(Component activeComponent, JComponent accessory, String currentDirectory, boolean multiSelection) {
		return showOpenDialog(activeComponent, accessory, currentDirectory, null, multiSelection);
	}

	public File[] showOpenDialog(Component activeComponent, JComponent accessory, String currentDirectory, final String fileExtension, boolean multiSelection) {
		files = null;

		// A plain component is replaced by its enclosing window because FileDialog needs a Frame
		// or Dialog owner. If getWindowAncestor returns null, the call goes down the JFileChooser
		// path.
		if (activeComponent != null && !(activeComponent instanceof Frame) && !(activeComponent instanceof Dialog)) {
			activeComponent = SwingUtilities.getWindowAncestor(activeComponent);
		}

		// For example, passing an accessory panel, using FILES_AND_DIRECTORIES mode, or using
		// DIRECTORIES_ONLY on Windows all lead to the JFileChooser branch.
		if ((accessory == null && (fileSelectionMode == JFileChooser.FILES_ONLY || (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY && Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS))) && activeComponent != null && (activeComponent instanceof Frame || activeComponent instanceof Dialog)) { // use awt file dialog
			FileDialog fileDialog = null;

			if (activeComponent instanceof Frame) {
				fileDialog = new FileDialog((Frame) activeComponent);
			} else {
				fileDialog = new FileDialog((Dialog) activeComponent);
			}

			fileDialog.setMode(FileDialog.LOAD);

			fileDialog.setDirectory(currentDirectory);

			fileDialog.setTitle(title);

			fileDialog.setMultipleMode(multiSelection);

			setDefaultDialogIcon(fileDialog);

			if (fileExtension != null) {
				// Elsewhere a FilenameFilter keeps only names that end with the extension. The
				// extension is matched literally as a suffix, so ".txt" and "txt" match different
				// sets of names.
				if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS) {
					// on Windows the file name pattern acts as filter
					fileDialog.setFile("*" + fileExtension);
				} else {
					fileDialog.setFilenameFilter(new FilenameFilter() {
						@Override
						public boolean accept(File file, String name) {
							return name != null && name.endsWith(fileExtension);
						}
					});
				}
			}

			if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
				// The macOS system property switches the native dialog to folder selection. It is
				// set just before showing and reset to "false" afterwards, so later native dialogs
				// in the same JVM go back to picking files.
				System.setProperty("apple.awt.fileDialogForDirectories", "true");
			}

			fileDialog.setVisible(true);

			// FileDialog.getFiles returns an empty array on cancel, so this path yields an empty
			// array where the Swing path yields null.
			files = fileDialog.getFiles();

			System.setProperty("apple.awt.fileDialogForDirectories", "false");

		} else { // use jfilechooser
			JFileChooser fileChooser = new JFileChooser(currentDirectory);

			fileChooser.setDialogTitle(title);
			fileChooser.setMultiSelectionEnabled(multiSelection);
			fileChooser.setFileSelectionMode(fileSelectionMode);
			fileChooser.setFileHidingEnabled(true);

			if (fileExtension != null) {
				fileChooser.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(File file) {
						// Directories always pass this filter, so the user can still navigate into
						// folders while only matching files are shown.
						return file != null && (file.isDirectory() || file.getName().endsWith(fileExtension));
					}

					@Override
					public String getDescription() {
						return null;
					}
				});
			}

			if (accessory != null) {
				fileChooser.setAccessory(accessory);
			}

			if (fileChooser.showOpenDialog(activeComponent) == JFileChooser.APPROVE_OPTION) {
				files = fileChooser.getSelectedFiles();
				// With multi-selection off, getSelectedFiles is empty, so the single selection is
				// wrapped into a one-element array to keep the return type uniform.
				if (files.length == 0) {
					files = new File[] { fileChooser.getSelectedFile() }; // this might be a directory
				}
			}
		}

		return files;
	}

	/**
	 * Platform PNG first, then default_window_icon; if neither is on the classpath, the native
	 * dialog's icon is left untouched.
	 */
	private void setDefaultDialogIcon(FileDialog fileDialog) {
		String fileName = null;
		
		AbstractApplication.Platform platform = Starter.getApplication().getPlatform();
		
		switch (platform) {
			case MACOS:
				fileName = "default_window_icon_mac.png";
				break;
			case WINDOWS:
				fileName = "default_window_icon_win.png";
				break;
			default:
				break;
		}
		
		URL iconURL = getClass().getResource("/resources/" + fileName);
		
		if (iconURL != null) {
			fileDialog.setIconImage(ImageBuilder.buildFor("/resources/" + fileName).getImage());
		} else {
			iconURL = getClass().getResource("/resources/default_window_icon");
			
			if (iconURL != null) {
				fileDialog.setIconImage(ImageBuilder.buildFor("/resources/default_window_icon").getImage());
			}
		}
	}
}
