package de.welribex.ttd.plugin.ui.toolbox;

import de.welribex.ttd.plugin.ui.comboBox.GroupSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.comboBox.TaskSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.LayoutManager;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Provides utilities for creating UI components.
 */
public interface UIToolbox {
	/**
	 * Creates a combo box for selecting a task.
	 *
	 * @param allowEmpty If set to <code>true</code>, the user may also select no task.
	 * @return Returns a new {@link TaskSelectionComboBoxWrapper}.
	 */
	TaskSelectionComboBoxWrapper newTaskSelectionComboBox(boolean allowEmpty);

	/**
	 * Creates a combo box for selecting a group.
	 *
	 * @return Returns a new {@link GroupSelectionComboBoxWrapper}.
	 */
	GroupSelectionComboBoxWrapper newGroupSelectionComboBox();

	/**
	 * Creates a combo box for selecting a label.
	 *
	 * @return Returns a new {@link LabelSelectionComboBoxWrapper}.
	 */
	LabelSelectionComboBoxWrapper newLabelSelectionComboBox();

	/**
	 * @param multiline If set to <code>true</code>, the text pane can contain multiple lines of text.
	 * @return Returns a new {@link VariableTextPaneWrapper}.
	 */
	VariableTextPaneWrapper newVariableTextPane(boolean multiline);

	/**
	 * @see #newVariableTextPane(String, boolean, boolean, boolean)
	 */
	VariableTextPaneWrapper newVariableTextPane(String defaultText, boolean multiline);

	/**
	 * @see #newVariableTextPane(String, boolean, boolean, boolean)
	 */
	VariableTextPaneWrapper newVariableTextPane(String defaultText, boolean multiline, boolean editable);

	/**
	 * Creates a text pane that lets the user insert variables.
	 *
	 * Use {@link VariableTextPaneWrapper#getComponent()} to get the {@link javax.swing.JComponent} to add to your
	 * GUI.
	 *
	 * @param defaultText The text this input is initially filled with.
	 * @param multiline If set to <code>true</code>, the text pane can contain multiple lines of text.
	 * @param editable If set to <code>true</code>, the text pane is editable.
	 * @param enabled If <code>false</code> is provided, the text pane is disabled.
	 * @return Returns a new {@link VariableTextPaneWrapper}.
	 */
	VariableTextPaneWrapper newVariableTextPane(String defaultText, boolean multiline, boolean editable, boolean enabled);

	/**
	 * Creates a button that shows a popup menu.
	 *
	 * @param defaultText The default text to show in this button.
	 * @param popupMenu The popup menu to display when the button is pressed.
	 * @return Returns the newly created button.
	 */
	JButton newPopupButton(String defaultText, JPopupMenu popupMenu);

	/**
	 * Creates a panel containing the specified components.
	 *
	 * @param components The components to add to the panel.
	 * @return Returns a panel with the specified components.
	 */
	JPanel newJPanelWithComponents(JComponent... components);

	/**
	 * Creates a vertical flow layout.
	 *
	 * @return Returns a new vertical flow layout.
	 */
	LayoutManager newVerticalFlowLayout();

	/**
	 * Creates a vertical flow layout with the specified margin.
	 */
	LayoutManager newVerticalFlowLayout(int margin);

	/**
	 * Creates a vertical flow layout with the specified margin. If componentsWholeWidth is true,
	 * components take the whole width of the layout.
	 */
	LayoutManager newVerticalFlowLayout(int margin, boolean componentsWholeWidth);

	/**
	 * Creates a vertical flow layout. If componentsWholeWidth is true, components take the whole
	 * width of the layout.
	 */
	LayoutManager newVerticalFlowLayout(boolean componentsWholeWidth);

	/**
	 * Creates a linear layout.
	 *
	 * @return You can use the result as a {@link javax.swing.JComponent}'s {@link javax.swing.JComponent#setLayout(LayoutManager)}.
	 */
	LayoutManager newLinearLayout();

	/**
	 * Creates a linear layout with the specified DIP independent gaps.
	 *
	 * @return You can use the result as a {@link javax.swing.JComponent}'s {@link javax.swing.JComponent#setLayout(LayoutManager)}.
	 */
	LayoutManager newLinearLayout(int dipIndependentHorizontalGap, int dipIndependentVerticalGap);

	/**
	 * Opens a dialog to select files or directories.
	 *
	 * @param title The title the dialog will have.
	 * @param fileSelectionMode The mode for {@link javax.swing.JFileChooser#setFileSelectionMode(int)}.
	 * @param multiSelectionEnabled The value for {@link javax.swing.JFileChooser#setMultiSelectionEnabled(boolean)}.
	 * @return Returns the selected files.
	 */
	File[] showOpenDialog(String title, int fileSelectionMode, boolean multiSelectionEnabled);

	/**
	 * Shows a save dialog and returns the file that has been chosen.
	 *
	 * @param title The title the dialog window should have.
	 * @param fileSelectionMode The mode for {@link javax.swing.JFileChooser#setFileSelectionMode(int)}.
	 * @return Returns the file that has been chosen.
	 */
	File showSaveDialog(String title, int fileSelectionMode);

	/**
	 * Gets the DPI relative density. Sizes may have to be multiplied with this value.
	 *
	 * @return Returns the DPI relative density.
	 */
	float getDPIMultiplier();

	/**
	 * Gets an ImageIcon for the resource at the given path. The resource is looked up through
	 * associatedClass, so the same path can resolve differently for different classes.
	 */
	ImageIcon getImageFromResource(Class<?> associatedClass, String path);
}
