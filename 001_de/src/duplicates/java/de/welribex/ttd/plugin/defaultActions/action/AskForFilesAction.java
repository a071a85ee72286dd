/*
 * Shows a file or folder picker on the AWT event thread and returns the chosen files as the action
 * output. The configuration supplies the title (with text variables replaced), the mode and
 * multiselect. Folder mode outside macOS uses a Swing JFileChooser; every other case uses the
 * native AWT FileDialog, and macOS directory picking is switched on by a system property only
 * while that dialog is showing. The selection leaves the Runnable through FileWrapper. A null or
 * empty selection is treated as a cancel and raises an exception.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

@ActionMetadata(
	copyright = "(c) 2017 Example Author",
	version = 1.00f,
	configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.AskForFilesActionConfigurator",
	properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.AskForFilesAction",
	categories = {
			"filesAndFolders",
			"interactions"
	})
public class AskForFilesAction extends AbstractLocalizedAction<Void, List<File>> {
	
	public static final String TITLE = "title";
	public static final String MODE = "mode";
	public static final String FILES = "files";
	public static final String DIRECTORIES = "directories";
	public static final String MULTISELECT = "multiselect";
	
	
	@Override
	public ActionResult<List<File>> run(final ActionContext context, Map<String, Object> configuration, Void input) throws InterruptedException, ActionExecutionException {
		String title;
		// A missing title becomes an empty string, so setDialogTitle and setTitle never receive
		// null.
		if (configuration.get(TITLE) != null) {
			title = context.getActionToolbox().replaceTextVariables((String) configuration.get(TITLE));
		}
		else {
			title = "";
		}
		// Only the exact value "directories" selects folders; a missing or different mode means
		// files.
		final boolean folderSelection = DIRECTORIES.equals(configuration.get(MODE));
		// Multiselect is on only for the exact string "true", not for a Boolean or "TRUE".
		final boolean multiselect =  "true".equals(configuration.get(MULTISELECT));
		final FileWrapper fileWrapper = new FileWrapper();
		
		
		
		try {
			// invokeAndWait blocks this thread until the modal dialog closes, so fileWrapper is
			// already filled when the check after the try runs.
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					if ((folderSelection) && context.getPlatform() != Platform.MACOS)	{
						JFileChooser chooser = new JFileChooser();	
						
						if (multiselect) {
							chooser.setMultiSelectionEnabled(true);
						}
						
						// Konfigurationdes JfileChoosser
						chooser.setFileSelectionMode(folderSelection ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
						chooser.setFileHidingEnabled(true);
						chooser.setDialogTitle(title);
						
						// Dialog anzeigen
						int result = chooser.showOpenDialog(null);			
						// 0 is JFileChooser.APPROVE_OPTION; on cancel, files stays null and the
						// action reports a cancellation.
						if (result == 0) {
							fileWrapper.files = chooser.getSelectedFiles();
							// Falls getSelectedFiles leer ist, die einzelne Auswahl verwenden
							if (fileWrapper.files.length == 0) {
								fileWrapper.files = new File[] {chooser.getSelectedFile()};
							}
						}
					}
					else {
						JFrame parentFrame = new JFrame();
						parentFrame.setVisible(false);
						FileDialog dialog = new FileDialog(parentFrame);
						dialog.setMode(FileDialog.LOAD);
						dialog.setMultipleMode(multiselect);				
						dialog.setTitle(title);
						
						dialog.setIconImage(
								  new ImageIcon(getClass()
								                .getResource("/resources/default_window_icon_win.png"))
								  .getImage()
								);
						// The property is set right before the modal show and reset to false right
						// after it, so later dialogs open in file mode again.
						if (folderSelection) {	
							System.setProperty ("apple.awt.fileDialogForDirectories", "true");
						}
						dialog.setVisible(true);
						System.setProperty ("apple.awt.fileDialogForDirectories", "false");
						
						// FileDialog.getFiles returns an empty array when the user cancels, which
						// the check after the try also treats as a cancel.
						fileWrapper.files = dialog.getFiles();
						parentFrame.dispose();
						
					}
				}
			});
		}
		catch (InvocationTargetException error) {
		}
		
		// Both null (chooser cancelled) and empty (dialog cancelled) end in the same cancellation
		// exception.
		if ((fileWrapper.files == null) || (fileWrapper.files.length == 0)) {
			throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
		}
		else {		
			
			return new ActionResult<List<File>> (
					Arrays.asList(fileWrapper.files));
		}
	}
	
// Muss in extra Klasse weil Finaler Zugriff wegen Anonymer Klasse in Run()
	private static class FileWrapper {
		private File[] files = null;
	}


}
