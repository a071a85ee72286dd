/*
 * Shows a save dialog and returns one chosen file, or null on cancel. It uses the native AWT
 * FileDialog when no accessory is given and the owner resolves to a Frame or Dialog, and a
 * JFileChooser otherwise. All overloads end in the five-argument showSaveDialog, passing null for
 * a missing accessory, suggested file name, directory or extension. An extension becomes a name
 * filter, or a wildcard preset on Windows, and a suggested file name is preset in whichever dialog
 * is shown. The result is also kept in the file field, cleared at the start of each call.
 */
package de.welribex.base.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.system.Platform;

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
 * JExtendedSaveDialog class<br>
 * <br>
 * LookAndFeel independent dialog representation for file selection
 * <br>
 */
public class JExtendedSaveDialog {

	private File file = null;
	private String title = null;

	private boolean isSheetEnabled = true;

	public JExtendedSaveDialog(String title) {
		this.title = title;
	}

	public boolean isSheetEnabled() {
		return isSheetEnabled;
	}

	public void setSheetEnabled(boolean isSheetEnabled) {
		this.isSheetEnabled = isSheetEnabled;
	}

	public File showSaveDialog(Component activeComponent) {
		return showSaveDialog(activeComponent, null);
	}

	public File showSaveDialog(Component activeComponent, String currentDirectory) {
		return showSaveDialog(activeComponent, null, currentDirectory);
	}

	public File showSaveDialog(Component activeComponent, JComponent accessory, String currentDirectory) {
		return showSaveDialog(activeComponent, accessory, currentDirectory, null);
	}

	public File showSaveDialog(Component activeComponent, JComponent accessory, String currentDirectory, final String fileExtension) {
		return showSaveDialog(activeComponent, accessory, null, currentDirectory, fileExtension);
	}

	public File showSaveDialog(Component activeComponent, JComponent accessory, String fileName, String currentDirectory, final String fileExtension) {
		file = null;

		// FileDialog needs a Frame or Dialog owner, so a plain component is swapped for its
		// enclosing window; a null ancestor sends the call to JFileChooser.
		if (activeComponent != null && !(activeComponent instanceof Frame) && !(activeComponent instanceof Dialog)) {
			activeComponent = SwingUtilities.getWindowAncestor(activeComponent);
		}

		if ((accessory == null) && activeComponent != null && (activeComponent instanceof Frame || activeComponent instanceof Dialog)) { // use awt file dialog
			FileDialog fileDialog = null;

			if (activeComponent instanceof Frame) {
				fileDialog = new FileDialog((Frame) activeComponent);
			} else {
				fileDialog = new FileDialog((Dialog) activeComponent);
			}

			fileDialog.setMode(FileDialog.SAVE);

			fileDialog.setDirectory(currentDirectory);

			fileDialog.setTitle(title);

			setDefaultDialogIcon(fileDialog);

			if (fileExtension != null) {
				if (Starter.getApplication().getPlatform() == Platform.WINDOWS) {
					// on Windows the file name pattern acts as filter
					fileDialog.setFile("*" + fileExtension);
				} else {
					fileDialog.setFilenameFilter(new FilenameFilter() {
						@Override
						public boolean accept(File directory, String name) {
							// Outside Windows, only names ending literally with the extension are
							// listed.
							return name != null && name.endsWith(fileExtension);
						}
					});
				}
			}

			// This runs after the Windows wildcard, so a suggested name replaces the "*" plus
			// extension pattern in the file field.
			if (fileName != null) {
				fileDialog.setFile(fileName);
			}

			fileDialog.setVisible(true);

			// Takes only the first entry; an empty array on cancel leaves the result null.
			if (fileDialog.getFiles() != null && fileDialog.getFiles().length > 0) {

				file = fileDialog.getFiles()[0];
			}
		} else { // use jfilechooser
			JFileChooser fileChooser = new JFileChooser(currentDirectory);

			fileChooser.setDialogTitle(title);
			fileChooser.setFileHidingEnabled(true);

			if (fileExtension != null) {
				fileChooser.setFileFilter(new FileFilter() {
					
					@Override
					public String getDescription() {
						return null;
					}
					
					@Override
					public boolean accept(File file) {
						// Only names ending with the extension pass, so a directory is listed only
						// when its own name has that suffix.
						return file != null && file.getName().endsWith(fileExtension);
					}
				});
			}
			
			if (accessory != null) {
				fileChooser.setAccessory(accessory);
			}

			if (fileName != null) {
				// The suggested name is resolved against the chooser's current directory, which is
				// the one passed to the constructor, or the chooser's default when that was null.
				fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), fileName));
			}

			if (fileChooser.showSaveDialog(activeComponent) == JFileChooser.APPROVE_OPTION) {
				// The selection is returned as the chooser reports it, which can be a name the
				// user typed that does not exist yet; the extension is not added.
				file = fileChooser.getSelectedFile();
			}
		}
		return file;
	}

	
	/**
	 * Platform PNG first, then default_window_icon; the native dialog keeps its own icon when
	 * neither resource resolves.
	 */
	private void setDefaultDialogIcon(FileDialog fileDialog) {
		String fileName = null;
		
		Platform platform = Starter.getApplication().getPlatform();
		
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
