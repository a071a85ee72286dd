/*
 * Edits a list of file and folder paths for an action. A JList backed by a DefaultListModel shows
 * the entries. The add button opens a popup that offers a chooser for files, a chooser for
 * folders, or a dialog for typing paths, and the remove button deletes the selected rows. Every
 * change to the model, whether it comes from the UI or from setConfiguration, is followed by
 * rebuildWrappers, which recreates one variable text pane per entry. getConfiguration turns the
 * model back into path strings under the "files" key.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.ui.renderer.FileListCellRenderer;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SpecifyFilesActionConfigurator
        extends AbstractLocalizedActionConfigurator {

    /**
     * Shows fileListModel. Its selection decides which rows the remove button deletes and whether
     * that button is enabled.
     */
    private JList<File> fileList;
    /**
     * Holds the entries as File objects, each added only if File.equals finds no match. Insertion
     * order here becomes the order of the "files" list.
     */
    private DefaultListModel<File> fileListModel;
    /**
     * Kept to one wrapper per model entry, in the same order. rebuildWrappers disposes and
     * replaces all of them after each change.
     */
    private List<VariableTextPaneWrapper> variableTextPaneWrappers = new ArrayList<VariableTextPaneWrapper>();
    private JButton addFilesButton;
    private JButton removeFilesButton;
    /**
     * Opened below the add button. Its three items are the only UI paths that add entries.
     */
    private JPopupMenu popupMenu;
    private JMenuItem addFilesMenuItem;
    private JMenuItem addFoldersMenuItem;
    private JMenuItem addPathMenuItem;

    public SpecifyFilesActionConfigurator(
            ConfiguratorContext context) {
        super(context);
        initUI(context);
    }

    /**
     * Builds the list panel, the buttons and the popup, then wires the listeners. validateButtons
     * runs last, so the remove button starts disabled while no row is selected.
     */
    private void initUI(ConfiguratorContext context) {
        getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

        fileListModel = new DefaultListModel<File>();
        fileList = new JList<File>(fileListModel);
        fileList.setCellRenderer(new FileListCellRenderer(context));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.getViewport().add(fileList);

        JPanel wrapperPanel = new JPanel(new BorderLayout());
        wrapperPanel.setOpaque(true);
        wrapperPanel.setBackground(Color.WHITE);
        wrapperPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        // The base size of 400 by 200 is scaled by the DPI multiplier and truncated to int. For
        // example, a multiplier of 1.5 gives a preferred size of 600 by 300.
        wrapperPanel.setPreferredSize(
                new Dimension(
                        (int) (400 * context.getUIToolbox().getDPIMultiplier()),
                        (int) (200 * context.getUIToolbox().getDPIMultiplier())));

        wrapperPanel.add(scrollPane, BorderLayout.CENTER);

        addFilesButton = new JButton();
        addFilesButton.setIcon(context.getUIToolbox().getImageFromResource(this.getClass(), "/resources/images/buttons/small_action_add.png"));
        addFilesButton.setPressedIcon(context.getUIToolbox().getImageFromResource(this.getClass(), "/resources/images/buttons/small_action_add_pressed.png"));

        removeFilesButton = new JButton();
        removeFilesButton.setIcon(context.getUIToolbox().getImageFromResource(this.getClass(), "/resources/images/buttons/small_action_remove.png"));
        removeFilesButton.setPressedIcon(context.getUIToolbox().getImageFromResource(this.getClass(), "/resources/images/buttons/small_action_remove_pressed.png"));
        removeFilesButton.setDisabledIcon(context.getUIToolbox().getImageFromResource(this.getClass(), "/resources/images/buttons/small_action_remove_disabled.png"));

        wrapperPanel.add(createMiniToolbar(addFilesButton, removeFilesButton), BorderLayout.SOUTH);

        getContentPane().add(wrapperPanel);

        popupMenu = new JPopupMenu();
        popupMenu.add(addFilesMenuItem =
                new JMenuItem(getLocalizedString("configurator.SpecifyFilesActionConfigurator.popupmenu.addFiles")));
        popupMenu.add(addFoldersMenuItem =
                new JMenuItem(getLocalizedString("configurator.SpecifyFilesActionConfigurator.popupmenu.addFolders")));
        popupMenu.addSeparator();
        popupMenu.add(addPathMenuItem =
                new JMenuItem(getLocalizedString("configurator.SpecifyFilesActionConfigurator.popupmenu.addPath")));

        addActionListeners(context);

        validateButtons();
    }

    /**
     * The anonymous listeners capture the context, because they need it later for dialogs and for
     * rebuildWrappers.
     */
    private void addActionListeners(final ConfiguratorContext context) {
        addFilesMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                File[] selectedFiles =
                        context.getUIToolbox().showOpenDialog(
                                getLocalizedString("configurator.SpecifyFilesActionConfigurator.label.chooseFiles"),
                                JFileChooser.FILES_ONLY, true);

                if (selectedFiles != null) {
                    for (File selectedFile : selectedFiles) {
                        // Skips files already listed, so picking the same file twice, even in
                        // separate dialogs, adds it once.
                        if (!fileListModel.contains(selectedFile)) {
                            fileListModel.addElement(selectedFile);
                        }
                    }
                    // Runs whenever the chooser returned an array, even if every file was a
                    // duplicate. A null result skips both the adding and the rebuild.
                    rebuildWrappers(context);
                }
            }

        });

        addFoldersMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                File[] selectedFiles =
                        context.getUIToolbox().showOpenDialog(
                                getLocalizedString("configurator.SpecifyFilesActionConfigurator.label.chooseFolders"),
                                JFileChooser.DIRECTORIES_ONLY, true);

                if (selectedFiles != null) {
                    for (File selectedFile : selectedFiles) {
                        if (!fileListModel.contains(selectedFile)) {
                            fileListModel.addElement(selectedFile);
                        }
                    }
                    rebuildWrappers(context);
                }
            }

        });

        addPathMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                VariableTextPaneWrapper variableTextPane = context.getUIToolbox().newVariableTextPane(true);
                String completeDescription = getLocalizedString(
                        "configurator.SpecifyFilesActionConfigurator.label.specifyPathDescription");
                // The localized description may span several lines. Each line becomes its own
                // JLabel, splitting on both \n and \r\n endings.
                String[] descriptionLines = completeDescription.split("\\r?\\n");
                List<JComponent> components = new ArrayList<JComponent>();
                for (String descriptionLine : descriptionLines) {
                    components.add(new JLabel(descriptionLine));
                }
                components.add(variableTextPane.getComponent());
                // Passing an array as the message makes JOptionPane stack the labels and the text
                // pane vertically.
                int result =
                        JOptionPane.showConfirmDialog(getContentPane(),
                                components.toArray(), getLocalizedString(
                                        "configurator.SpecifyFilesActionConfigurator.label.specifyPath"),
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

                // YES_OPTION and OK_OPTION share the value 0, so this matches the OK button of the
                // OK_CANCEL dialog.
                if (result == JOptionPane.YES_OPTION) {
                    // Each entered line becomes one path. An empty text splits into one empty
                    // string, which adds a File with an empty path unless one is already listed.
                    String[] parts = variableTextPane.getText().split("\\r?\\n");
                    for (String part : parts) {
                        File file = new File(part);
                        if (!fileListModel.contains(file)) {
                            fileListModel.addElement(file);
                        }
                    }
                    rebuildWrappers(context);
                }

                // Disposed after both OK and cancel; any entered text has already been copied into
                // File objects by then.
                variableTextPane.dispose();
            }

        });

        addFilesButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JButton sourceButton = (JButton) e.getSource();

                // Placing the popup at x 0 and y equal to the button's height makes it open just
                // below the button.
                popupMenu.show(sourceButton, 0, sourceButton.getHeight());
            }

        });

        removeFilesButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // getSelectedIndices returns the indices in ascending order, which the backward
                // loop depends on.
                int[] selectedIndices = fileList.getSelectedIndices();
                // make sure we're removing by going backwards
                // so that the indices don't get re-calculated
                for (int i = selectedIndices.length - 1; i >= 0; i--) {
                    // With selected indices 1 and 3, removing 3 and then 1 deletes the right rows.
                    // Going forward, the old row 3 would already have shifted to index 2.
                    fileListModel.remove(selectedIndices[i]);
                }
                rebuildWrappers(context);
            }

        });

        fileList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Keeps the remove button enabled only while at least one row is selected.
                validateButtons();
            }

        });

    }

    /**
     * Disposes every old wrapper and empties the list, then creates one wrapper per model entry
     * from its path. Afterwards both lists have the same size and order.
     */
    private void rebuildWrappers(ConfiguratorContext context) {
        for (VariableTextPaneWrapper variableTextPaneWrapper : variableTextPaneWrappers) {
            variableTextPaneWrapper.dispose();
        }
        variableTextPaneWrappers.clear();

        for (int i = 0, count = fileListModel.size(); i < count; i++) {
            variableTextPaneWrappers.add(context.getUIToolbox().newVariableTextPane(
                    fileListModel.getElementAt(i).getPath(), false, false));
        }
    }

    private void validateButtons() {
        removeFilesButton.setEnabled(fileList.getSelectedIndices().length > 0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setConfiguration(Map<String, Object> configuration) {
        // Without a "files" key the current list is kept. With the key, the list is cleared and
        // fully replaced.
        if (configuration.containsKey("files")) {
            fileListModel.clear();
            // Expects a List of path strings, the form getConfiguration writes. Repeated paths
            // keep only their first occurrence.
            for (String fileName : (List<String>) configuration.get("files")) {
                File file = new File(fileName);
                if (!fileListModel.contains(file)) {
                    fileListModel.addElement(file);
                }
            }
            // No context parameter is available here, so the one from the base class is used.
            rebuildWrappers(getConfiguratorContext());
        }
    }

    @Override
    public Map<String, Object> getConfiguration() {
        Map<String, Object> configuration = new HashMap<String, Object>();
        // Paths are taken with File.getPath, in list order. An empty list still produces a "files"
        // entry holding an empty list.
        List<String> fileNames = new ArrayList<String>(fileListModel.size());
        for (int i = 0, size = fileListModel.size(); i < size; i++) {
            fileNames.add(fileListModel.getElementAt(i).getPath());
        }
        configuration.put("files", fileNames);
        return configuration;
    }

    @Override
    public List<String> getValidationErrors() {
        return null;
    }
}
