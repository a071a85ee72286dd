package de.welribex.ttd.plugin.ui.comboBox;

import javax.swing.JComponent;

/**
 * Wraps a {@link javax.swing.JComboBox} used for selecting a group.
 */
public interface GroupSelectionComboBoxWrapper {

	/**
	 * Gets the wrapped {@link javax.swing.JComboBox} as a {@link JComponent}.
	 *
	 * @return Returns the {@link JComponent} of the encapsulated {@link javax.swing.JComboBox}.
	 */
	JComponent getComponent();

	/**
	 * Gets the id of the group that is currently selected.
	 *
	 * @return Returns the id of the group that is currently selected.
	 */
	String getSelectedGroup();

	/**
	 * Sets the group that is currently selected.
	 *
	 * @param id
	 */
	void setSelectedGroup(String id);

	/**
	 * Changes the enabled state of the wrapped combo box. Pass false to disable it and true to
	 * enable it.
	 */
	void setEnabled(boolean enabled);
}
