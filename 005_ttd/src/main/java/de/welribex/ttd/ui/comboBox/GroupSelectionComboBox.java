package de.welribex.ttd.ui.comboBox;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.group.TaskGroupManager;
import de.welribex.ttd.group.listener.TaskGroupEventListener;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * JComboBox Wrapper used to display the list of groups a {@link TaskGroupManager} holds.
 */
public class GroupSelectionComboBox extends JPanel implements TaskGroupEventListener {
	
	private JComboBox<String> comboBox;
	private TaskGroupManager taskGroupManager;
	private LocalizationProvider localizationProvider;
	private JLabel noGroupsAvailableLabel;

	/**
	 * Create a new group selection ComboBox.
	 *
	 * @param localizationProvider A LocalizationProvider providing the current localization.
	 * @param taskGroupManager     The {@link TaskGroupManager} used to display the groups and informed about new groups.
	 */
	public GroupSelectionComboBox(LocalizationProvider localizationProvider, TaskGroupManager taskGroupManager) {
		setOpaque(false);
		setBorder(null);
		setLayout(new BorderLayout());

		this.taskGroupManager = taskGroupManager;
		this.localizationProvider = localizationProvider;
		comboBox = new JComboBox<>();

		noGroupsAvailableLabel = new JLabel(localizationProvider.getLocalizedString("comboBox.GroupSelectionComboBox.label.noGroupsAvailable"));
		refreshGroupsComboBoxRunnable.run();
	}

	/**
	 * Get the selected group.
	 * If none is selected <code>null</code> will be returned.
	 *
	 * @return The selected task group.
	 */
	public String getSelectedGroup() {
		// As in the label box, the placeholder at index 0 gives null.
		String selected = comboBox.getSelectedItem() == null || comboBox.getSelectedIndex() <= 0 ? null : (String) comboBox.getSelectedItem();
		// The box shows localized names for the two built-in groups. These are mapped back to the
		// names "All tasks" and "Last import" that the TaskGroupManager uses. Any selected entry
		// equal to a localized name is mapped the same way.
		if (selected != null && selected.equals(localizationProvider.getLocalizedString("application.defaultTaskGroup"))) {
			return "All tasks";
		}
		if (selected != null && selected.equals(localizationProvider.getLocalizedString("application.importTaskGroup"))) {
			return "Last import";
		}
		return selected;
	}

	/**
	 * Set the currently selected group.
	 *
	 * @param group The group.
	 */
	public void setSelectedGroup(String group) {
		// The group must be given as it is shown in the box. For the built-in groups, that is the
		// localized name.
		comboBox.setSelectedItem(group);
	}

	@Override
	public void setEnabled(boolean enabled) {
		comboBox.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return comboBox.isEnabled();
	}

	private Runnable refreshGroupsComboBoxRunnable = new Runnable() {
		@Override
		public void run() {
			String previouslySelectedValue = (String) comboBox.getSelectedItem();
			comboBox.removeAllItems();
			comboBox.addItem(localizationProvider.getLocalizedString("comboBox.GroupSelectionComboBox.label.noGroupSelected"));
			boolean found = false;
			for (String group : taskGroupManager.listGroups()) {
				if (group.equals("All tasks")) { //the default group is shown with its localized name
					comboBox.addItem(localizationProvider.getLocalizedString("application.defaultTaskGroup"));
				} else if (group.equals("Last import")) { //the import group is shown with its localized name
					comboBox.addItem(localizationProvider.getLocalizedString("application.importTaskGroup"));
				} else {
					comboBox.addItem(group);
				}
				// This compares the entry just added, after localization, so a previous selection
				// that was a displayed name still matches.
				if (comboBox.getItemAt(comboBox.getItemCount() - 1).equals(previouslySelectedValue)) {
					comboBox.setSelectedItem(previouslySelectedValue);
					found = true;
				}
			}
			removeAll();
			// Only the placeholder is present, so there are no groups to offer.
			if (comboBox.getItemCount() == 1) {
				add(noGroupsAvailableLabel, BorderLayout.WEST);
			} else {
				add(comboBox, BorderLayout.WEST);
			}
			if (!found) {
				comboBox.setSelectedIndex(0);
			}
		}

	};

	/**
	 * Only group changes refresh the list. Task events below are ignored because the box shows
	 * groups only.
	 */
	@Override
	public void groupRemoved(String groupName, int previousIndex) {
		EventQueue.invokeLater(refreshGroupsComboBoxRunnable);
	}

	@Override
	public void groupMoved(String groupName, int previousIndex, int index) {
		EventQueue.invokeLater(refreshGroupsComboBoxRunnable);
	}

	@Override
	public void groupAdded(String groupName, int index) {
		EventQueue.invokeLater(refreshGroupsComboBoxRunnable);
	}

	@Override
	public void taskRemoved(String groupName, String taskId, int previousIndex) {

	}

	@Override
	public void taskMoved(String groupName, String taskId, int previousIndex, int index) {

	}

	@Override
	public void taskAdded(String groupName, String taskId, int index) {

	}
}
