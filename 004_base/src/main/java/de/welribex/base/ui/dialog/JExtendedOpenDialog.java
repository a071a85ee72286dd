package de.welribex.base.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.system.Platform;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * <code>JExtendedOpenDialog</code> is based on the {@link JFileChooser} dialog and the {@link FileDialog} dialog to provide
 * file selection on multiple operating systems.
 */
public class JExtendedOpenDialog {

    /**
     * Result of the latest call; it is reset on every call, so a cancel never returns an earlier
     * selection.
     */
    private File[] files = null;
    private String title = null;
    private int fileSelectionMode = JFileChooser.FILES_ONLY;
    private boolean isSheetEnabled = true;

    /**
     * The default constructor of the class.
     *
     * @param title The title of the dialog
     */
    public JExtendedOpenDialog(String title) {
        super();
        this.title = title;
    }

    /**
     * Call this method to check wether a dialog will be shown as a sheet dialog or not.
     *
     * @return true, if sheet is enabled, false otherwise
     */
    public boolean isSheetEnabled() {
        return isSheetEnabled;
    }

    /**
     * Call this method to enable or disable the use of sheet dialogs.
     *
     * @param isSheetEnabled Boolean value determing whether sheets shall be used or not.
     */
    public void setSheetEnabled(boolean isSheetEnabled) {
        this.isSheetEnabled = isSheetEnabled;
    }

    /**
     * With this method, the selection mode will be set to either
     * {@link JFileChooser#FILES_AND_DIRECTORIES},
     * {@link JFileChooser#FILES_ONLY}
     * or {@link JFileChooser#DIRECTORIES_ONLY}.
     *
     * @param selectionMode The selection mode either {@link JFileChooser#FILES_AND_DIRECTORIES},
     *                      {@link JFileChooser#FILES_ONLY} or {@link JFileChooser#DIRECTORIES_ONLY}
     */
    public void setFileSelectionMode(int selectionMode) {
        this.fileSelectionMode = selectionMode;
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param parent                 The parent component
     * @param allowMultipleSelection Whether more than one file may be chosen
     * @return The user chosen files
     */
    public File[] showOpenDialog(Component parent, boolean allowMultipleSelection)
    {
        // The overloads pass null for accessory, start directory and filter, and null always means
        // not set.
        return showOpenDialog(parent, null, allowMultipleSelection);
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param parent             The parent component
     * @return The user chosen {@link File}
     */
    public File showOpenDialog(Component parent)
    {
        return showOpenDialog(parent, null);
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param startDirectory         The file on which file prompted will start
     * @param allowMultipleSelection Whether more than one file may be chosen
     * @return The user chosen files
     */
    public File[] showOpenDialog(String startDirectory, boolean allowMultipleSelection)
    {
        return showOpenDialog(null, startDirectory, allowMultipleSelection);
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param startDirectory     The file on which file prompted will start
     * @return The user chosen {@link File}
     */
    public File showOpenDialog(String startDirectory)
    {
        return showOpenDialog((Component) null, startDirectory);
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param parent                 The parent component
     * @param startDirectory         The file on which file prompted will start
     * @param allowMultipleSelection Whether more than one file may be chosen
     * @return The user chosen files
     */
    public File[] showOpenDialog(Component parent, String startDirectory, boolean allowMultipleSelection)
    {
        return showOpenDialog(parent, null, startDirectory, allowMultipleSelection);
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param parent             The parent component
     * @param startDirectory     The file on which file prompted will start
     * @return The user chosen {@link File}
     */
    public File showOpenDialog(Component parent, String startDirectory)
    {
        return showOpenDialog(parent, null, startDirectory);
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param parent             The parent component
     * @param accessory          The accessory to be used in the {@link JFileChooser} dialog.
     * @param startDirectory     The file on which file prompted will start
     * @return The user chosen {@link File}
     */
    public File showOpenDialog(Component parent, JComponent accessory, String startDirectory)
    {
        File[] files = showOpenDialog(parent, accessory, startDirectory, false);
        // First selected file, or null when the dialog was cancelled or nothing was chosen.
        return (files != null && files.length > 0) ? files[0] : null;
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param parent                 The parent component
     * @param accessory              The accessory to be used in the {@link JFileChooser} dialog.
     * @param startDirectory         The file on which file prompted will start
     * @param allowMultipleSelection Whether more than one file may be chosen
     * @return The user chosen files
     */
    public File[] showOpenDialog(Component parent, JComponent accessory, String startDirectory, boolean allowMultipleSelection)
    {
        return showOpenDialog(parent, accessory, startDirectory, null, allowMultipleSelection);
    }

    /**
     * This method will start the whole process of opening a {@link JFileChooser} or {@link FileDialog} dialog.
     *
     * @param parent                 The parent component
     * @param accessory              The accessory to be used in the {@link JFileChooser} dialog.
     * @param startDirectory         The file on which file prompted will start
     * @param fileEndingFilter       Determines which file endings will be allowed to chose or just null to allow all
     * @param allowMultipleSelection Whether more than one file may be chosen
     * @return The user chosen files
     */
    public File[] showOpenDialog(Component parent, JComponent accessory, String startDirectory, String fileEndingFilter, boolean allowMultipleSelection)
    {
        files = null;
        int returnValue;
        // FileDialog needs a Frame or Dialog owner, so other components are replaced by their
        // window. Without such a window the Swing chooser is used.
        if (parent != null && (!(parent instanceof Frame)) && (!(parent instanceof Dialog))) {
            parent = SwingUtilities.getWindowAncestor(parent);
        }
        // The native dialog is used only with no accessory, which it cannot host, with a Frame or
        // Dialog owner, and in files-only mode or in directories-only mode on macOS.
        // Files-and-directories mode always uses the Swing chooser.
        if((accessory == null) && (fileSelectionMode == JFileChooser.FILES_ONLY || (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY && Starter.getApplication().getPlatform() == Platform.MACOS)) && parent != null && ((parent instanceof Frame) || (parent instanceof Dialog))) {
            // Native file dialog
            FileDialog fileDialog = null;
            if(parent instanceof Frame) {
                fileDialog = new FileDialog((Frame)parent);
            } else {
                fileDialog = new FileDialog((Dialog)parent);
            }

            fileDialog.setMode(FileDialog.LOAD);
            // A null start directory keeps the platform default.
            fileDialog.setDirectory(startDirectory);
            fileDialog.setTitle(title);
            fileDialog.setMultipleMode(allowMultipleSelection);

            // Set default dialog icon for windows
            setDefaultDialogIcon(fileDialog);

            if(fileEndingFilter != null) {
                if(Starter.getApplication().getPlatform() != Platform.MACOS) {
                    // For ".txt" the file field starts as "*.txt". AWT does not apply filename
                    // filters on Windows, so this pattern is what narrows the list there. macOS
                    // skips it.
                    fileDialog.setFile("*" + fileEndingFilter);
                }
                // The suffix match is case-sensitive: ".txt" does not accept "A.TXT".
                fileDialog.setFilenameFilter((dir, name) -> name != null && name.endsWith(fileEndingFilter));
            }

            // To select directories the property "apple.awt.fileDialogForDirectories" must be set to true
            if(fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
                // This property is JVM-wide, so it is reset to "false" after the dialog closes to
                // keep later dialogs in file mode.
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
            }

            fileDialog.setVisible(true);
            // The dialog is modal. getFiles returns an empty array on cancel, whereas the Swing
            // path returns null, so callers must handle both.
            files = fileDialog.getFiles();
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
        } else {
            // Swing file chooser
            JFileChooser fc = new JFileChooser(startDirectory);
            fc.setDialogTitle(title);
            fc.setMultiSelectionEnabled(allowMultipleSelection);
            fc.setFileSelectionMode(fileSelectionMode);
            fc.setFileHidingEnabled(true);
            if(fileEndingFilter != null) {
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        // Directories always pass, so the user can still navigate into them.
                        return (f != null) && (f.isDirectory() || f.getName().endsWith(fileEndingFilter));
                    }

                    @Override
                    public String getDescription() {
                        return null;
                    }
                };
                fc.setFileFilter(fileFilter);
            }
            if(accessory != null) {
                fc.setAccessory(accessory);
            }

            returnValue = fc.showOpenDialog(parent);
            if(returnValue == JFileChooser.APPROVE_OPTION) {
                this.files = fc.getSelectedFiles();
                // In single-selection mode getSelectedFiles is empty, so the single selected file
                // is wrapped instead.
                if(this.files.length == 0) {
                    this.files = new File[] { fc.getSelectedFile() };
                }
            }
        }
        return this.files;
    }

    /**
     * This method sets the default icons for all dialogs.
     *
     * @param dialog The dialog in which the icons shall be displayed
     */
    private void setDefaultDialogIcon(FileDialog dialog) {
        // Windows only; uses the same icon set as the application dialogs.
        if(Starter.getApplication().getPlatform() == Platform.WINDOWS) {
            // Set default icon for windows
            List<Image> icons = new ArrayList<>();
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_128x128.png")));
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_64x64.png")));
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_32x32.png")));
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_16x16.png")));
            dialog.setIconImages(icons);
        }
    }
}
