/*
 * Factory and helper set for plugin UI. It builds task, group and label selection combo boxes,
 * variable text panes, panels, and vertical or linear layouts. It also shows open and save file
 * dialogs, reports display scaling and loads icons from class resources.
 */
package de.welribex.ttd.plugin.ui.toolbox;

import de.welribex.ttd.plugin.ui.comboBox.GroupSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.comboBox.TaskSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.LayoutManager;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public interface UIToolbox {

    /**
     * The flag says whether the combo box lets the user leave no task selected.
     */
    TaskSelectionComboBoxWrapper newTaskSelectionComboBox(boolean allowsNoTaskToBeSelected);

    GroupSelectionComboBoxWrapper newGroupSelectionComboBox();

    LabelSelectionComboBoxWrapper newLabelSelectionComboBox();

    VariableTextPaneWrapper newVariableTextPane(boolean singleLine);

    VariableTextPaneWrapper newVariableTextPane(String label, boolean singleLine);

    VariableTextPaneWrapper newVariableTextPane(String label, boolean isInline, boolean singleLine);

    JPanel newJPanelWithComponents(JComponent... components);

    LayoutManager newVerticalFlowLayout();

    LayoutManager newVerticalFlowLayout(int gap);

    LayoutManager newLinearLayout();

    File[] showOpenDialog(String title, int fileSelectionMode, boolean multiSelection);

    File showSaveDialog(String title, int fileSelectionMode);

    boolean isHiDPIDisplay();

    /**
     * AbstractActionConfigurator multiplies its 8-pixel border by this value, so it serves as a
     * scale factor for pixel sizes.
     */
    float getDPIMultiplier();

    ImageIcon getImageFromResource(Class<?> aClass, String path);
}
