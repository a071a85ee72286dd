/*
 * Shows a Swing or platform open dialog and returns the chosen files or folders as a mutable list.
 * The configuration supplies a title with text variables replaced, whether folders are wanted and
 * whether several items may be picked. The dialog runs on the AWT event thread through
 * invokeAndWait, which blocks the calling thread until the dialog closes, and it writes its
 * selection into a FileWrapper that run reads afterwards. No selection, or a failure inside the
 * dialog code, ends in an action-canceled exception.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Example Author", version = 1.1f,
configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.AskForFilesActionConfigurator", properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.AskForFilesAction", icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_ask_for_files.png", categories = { "filesAndFolders","interactions" })
public class AskForFilesAction extends AbstractLocalizedSingleInputAction<Void, List<File>> {
    // Configuration keys; only a MODE value equal to DIRECTORIES turns on folder selection, and
    // any other or missing value means files.
    public static final String TITLE       = "title";
    public static final String MODE        = "mode";
    public static final String FILES       = "files";
    public static final String DIRECTORIES = "directories";
    public static final String MULTISELECT = "multiselect";

    @Override
    public Action.ActionResult<List<File>> run(final ActionContext context, final Map<String, Object> configuration,
            final Void input) throws InterruptedException, ActionExecutionException {

        String title;

        if (configuration.get("title") != null) {
            title = context.getActionToolbox()
                    .replaceTextVariables((String) configuration.get(TITLE));
        } else {
            title = "";
        }

        boolean folderSelection = DIRECTORIES.equals(configuration.get(MODE));
        // Only the exact string "true" enables multiselection; a Boolean true or "TRUE" leaves it
        // off.
        boolean multiselect = "true".equals(configuration.get(MULTISELECT));

        final FileWrapper fileWrapper = new FileWrapper();

        try {
        	EventQueue.invokeAndWait(new Runnable() {
        		
        		@Override
				public void run() {
		            JFrame parentFrame;
					
					// Swing's chooser is used only for folders outside macOS; folders on macOS and
					// every file selection go through the platform FileDialog.
					if (folderSelection && context.getPlatform() != Platform.MACOS) {
		                JFileChooser chooser = new JFileChooser();
		
		                chooser.setMultiSelectionEnabled(multiselect);
		                chooser.setFileSelectionMode(folderSelection ? JFileChooser.DIRECTORIES_ONLY :
		                    JFileChooser.FILES_ONLY);
		                chooser.setFileHidingEnabled(true);
		                chooser.setDialogTitle(title);
		
		                int result = chooser.showOpenDialog(null);
		
		                if (result == JFileChooser.APPROVE_OPTION) {
		                    // With multiselection off, getSelectedFiles returns an empty array, so
		                    // the single selected file is taken instead.
		                    fileWrapper.files = chooser.getSelectedFiles();
		
		                    if (fileWrapper.files.length == 0) {
		                        fileWrapper.files = new File[] { chooser.getSelectedFile() };
		                    }
		                }
		            } else {
		                // An invisible frame serves as owner of the dialog and is disposed once
		                // the dialog has closed.
		                parentFrame = new JFrame();
		                parentFrame.setVisible(false);
		
		                FileDialog dialog = new FileDialog(parentFrame);
		                
		                dialog.setMode(FileDialog.LOAD);
		
		                dialog.setMultipleMode(multiselect);
		                dialog.setTitle(title);
		
		                if (context.getPlatform() == Platform.WINDOWS) {
		                    List<Image> windowIcons = new ArrayList<Image>();
		                    windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass()
		                            .getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_128x128.png")));
		                    windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass()
		                        .getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_64x64.png")));
		                    windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass()
		                        .getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_32x32.png")));
		                    windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass()
		                        .getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_16x16.png")));
		
		                    dialog.setIconImages(windowIcons);
		                }
		
		                // The macOS folder-mode property is process-wide, so it is set just before
		                // the modal setVisible call, which blocks until the dialog closes, and
		                // reset to false right after.
		                if (folderSelection) {
		                    // used for Mac OS
		                    System.setProperty("apple.awt.fileDialogForDirectories", "true");
		                }
		
		                dialog.setVisible(true);
		                System.setProperty("apple.awt.fileDialogForDirectories", "false");
		                // getFiles gives an empty array when the user cancels, which the check
		                // below treats as canceled.
		                fileWrapper.files = dialog.getFiles();
		
		                parentFrame.dispose();
		            }
				}
			});
        } catch (InvocationTargetException e) {
        } 

        // A null array means no selection was stored, including when the dialog code threw and the
        // InvocationTargetException was swallowed.
        if ((fileWrapper.files == null) || (fileWrapper.files.length == 0)) {
            throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
        } else {
            // Copied into an ArrayList so the result can be modified, unlike the fixed-size list
            // from Arrays.asList.
            return new Action.ActionResult<List<File>>(new ArrayList<File>(Arrays.asList(fileWrapper.files)));
        }
    }

    // Holder written on the event thread and read after invokeAndWait returns, because the
    // anonymous Runnable cannot assign a local variable of run.
    private static class FileWrapper {
        private File[] files = null;
    }
}
