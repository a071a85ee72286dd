/*
 * Shows the task groups from TaskGroupManager in a combo box. Index 0 holds a localized "no group
 * selected" placeholder, and the combo is swapped for a label when no groups exist. The internal
 * "All tasks" group is displayed under a localized name and mapped back in getSelectedGroup. The
 * constructor builds the list at once, and group events queue the same rebuild on the event
 * dispatch thread.
 */
package de.welribex.ttd.ui.comboBox;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.listener.TaskGroupEventListener;
import de.welribex.ttd.manager.TaskGroupManager;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GroupSelectionComboBox extends JPanel implements TaskGroupEventListener {
	
	private JComboBox<String> comboBox;
	private TaskGroupManager taskGroupManager;
	private LocalizationProvider localizationProvider;
	private JLabel noGroupsAvailableLabel;
	
	/**
	 * Shared rebuild routine. The constructor runs it inline, and the group-event handlers run it
	 * via invokeLater.
	 */
	private Runnable refreshGroupsComboBoxRunnable = new Runnable() {
		
		@Override
		public void run() {
			// preserve the selected item
			String selectedItem = (String) comboBox.getSelectedItem();
			
			comboBox.removeAllItems();
			// The placeholder always sits at index 0. That is why getSelectedGroup treats index 0
			// as no selection and an item count of 1 means no groups.
			comboBox.addItem(localizationProvider.getLocalizedString("comboBox.GroupSelectionComboBox.label.noGroupSelected"));
			boolean selectedItemRestored = false;
			for(String group : taskGroupManager.listGroups()) {
				if(!group.equals("All tasks")) {
					comboBox.addItem(group);
				} else {
					comboBox.addItem(localizationProvider.getLocalizedString("application.defaultTaskGroup"));
				}
				// Compares the displayed text. For example, if "All tasks" was selected before,
				// its localized label matches again here.
				if(comboBox.getItemAt(comboBox.getItemCount() - 1).equals(selectedItem)) {
					comboBox.setSelectedItem(selectedItem);
					selectedItemRestored = true;
				}
			}
			
			// Swaps the child component: the label if only the placeholder exists, otherwise the
			// combo box.
			removeAll();
			if(comboBox.getItemCount() == 1) {
				add(noGroupsAvailableLabel, BorderLayout.WEST);
			} else {
				add(comboBox, BorderLayout.WEST);
			}
			if(!selectedItemRestored) {
				// The previous group no longer exists, so the selection falls back to the
				// placeholder.
				comboBox.setSelectedIndex(0);
			}
		}
		
	};
	
	public GroupSelectionComboBox(LocalizationProvider localizationProvider, TaskGroupManager taskGroupManager) {
		setOpaque(false);
		setBorder(null);
		setLayout(new BorderLayout());
		
		this.taskGroupManager = taskGroupManager;
		this.localizationProvider = localizationProvider;
		this.comboBox = new JComboBox<>();
		this.noGroupsAvailableLabel = new JLabel(localizationProvider.getLocalizedString("comboBox.GroupSelectionComboBox.label.noGroupsAvailable"));
		
		// load all groups
		refreshGroupsComboBoxRunnable.run();
	}
	
	public String getSelectedGroup() {
		// Returns null for the placeholder or an empty selection. The localized default label is
		// translated back, so choosing it returns "All tasks".
		if(comboBox.getSelectedItem() == null || comboBox.getSelectedIndex() <= 0) {
			return null;
		} else {
			String selected = (String) comboBox.getSelectedItem();
			if(selected.equals(localizationProvider.getLocalizedString("application.defaultTaskGroup"))) {
				return "All tasks";
			}
			return selected;
		}
	}
	
	/**
	 * Matches against the displayed items, so the default group has to be passed under its
	 * localized label.
	 */
	public void setSelectedGroup(String group) {
		comboBox.setSelectedItem(group);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the inner combo box is switched. The panel's own enabled state is untouched, and
		// isEnabled reads the combo.
		comboBox.setEnabled(enabled);
	}
	
	@Override
	public boolean isEnabled() {
		return comboBox.isEnabled();
	}
	
	@Override
	public void taskRemoved(String groupName, String taskId, int oldGroupIndex) {
		
	}
	
	@Override
	public void taskMoved(String groupName, String taskId, int oldTaskIndex, int newTaskIndex) {
		
	}
	
	@Override
	public void taskAdded(String groupName, String taskId, int newGroupIndex) {
		
	}
	
	@Override
	public void groupRemoved(String groupName, int oldGroupIndex) {
		// Queued rather than run inline, so the rebuild happens on the event dispatch thread.
		EventQueue.invokeLater(refreshGroupsComboBoxRunnable);
	}
	
	@Override
	public void groupMoved(String groupName, int oldGroupIndex, int newGroupIndex) {
		EventQueue.invokeLater(refreshGroupsComboBoxRunnable);
	}
	
	@Override
	public void groupAdded(String groupName, int newGroupIndex) {
		EventQueue.invokeLater(refreshGroupsComboBoxRunnable);
	}
	
}
