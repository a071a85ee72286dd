/*
 * Keeps an AWT popup menu's section of group submenus, each listing its group's tasks, in step
 * with a task repository and a task group manager. `populateGroupMenus` builds one submenu per
 * group, starting at `groupSectionIndex` and followed by a separator, and only then registers the
 * two event listeners; `clearGroupMenus` unregisters them and removes that section again. Each
 * group submenu is named by its group key and each task item by its task id, so all lookups match
 * on `getName()` rather than on the visible label. Repository and group events defer their menu
 * edits to the AWT event dispatch thread. Clicks are passed on to registered
 * `TaskPopupMenuEventListener`s as a task id or a group key.
 */
package de.welribex.ttd.ui.popupMenu;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.listener.TaskGroupEventListener;
import de.welribex.ttd.listener.TaskRepositoryEventListener;
import de.welribex.ttd.manager.TaskGroupManager;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.ui.popupMenu.listener.TaskPopupMenuEventListener;

import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

public class TaskPopupMenu extends PopupMenu {

	private transient TaskRepository taskRepository;
	private transient TaskGroupManager taskGroupManager;
	private transient EventListenerList listeners;
	private boolean showTasks;
	private boolean showDisabledTasks;

	/**
	 * Item position in the popup where the first group submenu is placed; the separator follows
	 * the last group.
	 */
	private int groupSectionIndex;

	/**
	 * Reacts only to task changes and metadata changes; schedule, add and remove events are
	 * ignored here because group membership changes arrive through the group listener.
	 */
	private transient TaskRepositoryEventListener repositoryEventListener = new TaskRepositoryEventListener() {
		// Relabels every item showing the task, then, while disabled tasks are hidden, either
		// removes the task from all groups or rebuilds each group that contains it.
		private void updateTaskMenuItems(final Task task) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {

					// Update task name
					List<MenuItem> taskMenuItems = findTaskMenuItemsForTask(task.getId());
					for (MenuItem taskItem : taskMenuItems) {
						if (!taskItem.getLabel().equals(task.getName()))
							taskItem.setLabel(task.getName());
					}

					if (!showDisabledTasks) {
						// Check if the task was enabled/disabled and remove/add
						// it to/from the menu if necessary
						TaskMetadata taskMetadata = taskRepository.getTaskMetadata(task.getId());
						// A task without metadata keeps its current menu items untouched.
						if (taskMetadata != null) {
							if (!taskMetadata.isTaskEnabled()) {
								for (String group : taskGroupManager.listGroups()) {
									removeTask(group, task.getId());
								}
							} else {
								for (String group : taskGroupManager.listGroups()) {
									List<String> groupTaskList = taskGroupManager.listTasksOfGroup(group);
									if (groupTaskList != null && groupTaskList.contains(task.getId())) {
										TaskPopupMenu.this.updateTaskMenuItems(group);
									}
								}
							}
						}
					}
				}
			});
		}

		@Override
		public void taskUpdated(Task task) {
			updateTaskMenuItems(task);
		}

		// When disabled tasks are shown, enabling or disabling changes nothing in the menu, so the
		// update is skipped.
		@Override
		public void taskMetadataUpdated(Task task, TaskMetadata newMetadata) {
			if (!showDisabledTasks) {
				updateTaskMenuItems(task);
			}
		}

		@Override
		public void scheduleMetadataUpdated(Task task, ScheduleMetadata newMetadata) {
		}

		@Override
		public void taskAdded(Task task) {
		}

		@Override
		public void taskRemoved(Task task) {
		}

	};
	/**
	 * Mirrors group and membership changes; task add and move events simply rebuild the affected
	 * group's submenu.
	 */
	private transient TaskGroupEventListener taskGroupEventListener = new TaskGroupEventListener() {

		// `index` is a position among group submenus, not among popup items: below the group count
		// the new menu takes the item slot of the group currently there, pushing it down; equal to
		// the count, it goes right after the last group; larger, nothing is inserted.
		private void addGroup(String group, int index) {
			String groupName = group;
			if (group.equals("All tasks")) {
				groupName = localizationProvider.getLocalizedString("application.defaultTaskGroup");
			}

			Menu groupMenu = new Menu(getAdjustedName(groupName));
			groupMenu.setName(group);
			groupMenu.addActionListener(groupSelectionActionListener);

			List<Menu> groupMenus = findGroupMenus();
			if (index <= groupMenus.size()) {
				int adjustedIndex;
				if (index < groupMenus.size()) {
					adjustedIndex = indexOfGroupMenu(groupMenus.get(index).getName());
				} else {
					adjustedIndex = indexOfGroupMenu(groupMenus.get(groupMenus.size() - 1).getName()) + 1;
				}
				// -1 means the reference group menu was not found among the popup items, so the
				// group is not added.
				if (adjustedIndex != -1) {
					insert(groupMenu, adjustedIndex);
					// A new group starts with the placeholder item
					groupMenu.add(createEmptyMenuItem());
				}
			}
		}

		// Only the submenu is removed; its task items go with it.
		private void removeGroup(String group) {
			Menu groupMenu = findGroupMenuForGroup(group);
			if (groupMenu != null) {
				remove(groupMenu);
			}
		}

		@Override
		public void taskAdded(final String group, final String taskId, final int index) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					updateTaskMenuItems(group);
				}
			});
		}

		@Override
		public void taskMoved(final String group, final String task, int indexOfOrigin, final int indexOfDestination) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					updateTaskMenuItems(group);
				}
			});
		}

		@Override
		public void taskRemoved(final String group, final String taskId, final int index) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					removeTask(group, taskId);
				}
			});
		}

		@Override
		public void groupAdded(final String group, final int index) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					addGroup(group, index);
				}
			});
		}

		// Implemented as remove plus re-add, because `addGroup` alone would leave just the
		// placeholder item, which is why the placeholder is removed and the tasks are rebuilt
		// afterwards.
		@Override
		public void groupMoved(final String group, final int indexOfOrigin, final int indexOfDestination) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					// With a single group there is no other position to move to.
					if (taskGroupManager.listGroups().size() > 1) {
						int adjustedIndex = indexOfDestination;
						if (adjustedIndex > indexOfGroupMenu(group)) {
							adjustedIndex--;
						}

						// As in this case only the position of the menu
						// shall be changed, it is actually a nice approach to
						// simply remove it and add a new one on that position
						removeGroup(group);
						addGroup(group, adjustedIndex);

						// Remove the empty menu item again...
						removeEmptyMenuItem(findGroupMenuForGroup(group));
						// .. and instead add its content again
						updateTaskMenuItems(group);
					}
				}
			});
		}

		@Override
		public void groupRemoved(final String group, final int startIndex) {
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					removeGroup(group);
				}
			});
		}

	};
	/**
	 * Item names are task ids, so the fired value is the id, not the displayed (possibly
	 * shortened) label.
	 */
	private transient ActionListener taskSelectionActionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() instanceof MenuItem) {
				MenuItem taskItem = (MenuItem) evt.getSource();
				if (taskItem.getName() != null) {
					fireTaskSelected(taskItem.getName());
				}
			}
		}
	};
	/**
	 * Fires the group key stored as the menu name, not the localized label.
	 */
	private transient ActionListener groupSelectionActionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() instanceof Menu) {
				Menu groupMenu = (Menu) evt.getSource();
				fireGroupSelected(groupMenu.getName());
			}
		}
	};
	private transient LocalizationProvider localizationProvider;

	/**
	 * Listeners are registered only through `populateGroupMenus`, so a menu created with
	 * `showTasks` false does not follow repository changes until `setShowTasks(true)`.
	 */
	public TaskPopupMenu(TaskRepository taskRepository, TaskGroupManager taskGroupManager,
			LocalizationProvider localizationProvider, int groupSectionIndex, boolean showTasks,
			boolean showDisabledTasks) {
		this.taskRepository = taskRepository;
		this.taskGroupManager = taskGroupManager;
		this.localizationProvider = localizationProvider;
		listeners = new EventListenerList();
		this.groupSectionIndex = groupSectionIndex;
		this.showTasks = showTasks;
		this.showDisabledTasks = showDisabledTasks;
		if (showTasks) {
			populateGroupMenus();
		}
	}

	/**
	 * Only a real change rebuilds or clears, so repeated calls with the same value do not add a
	 * second group section.
	 */
	public void setShowTasks(boolean showTasks) {
		if (this.showTasks != showTasks) {
			this.showTasks = showTasks;
			if (!this.showTasks)
				clearGroupMenus();
			else
				populateGroupMenus();
		}
	}

	/**
	 * Every group is reconciled again, since `updateTaskMenuItems` filters disabled tasks only
	 * when they are hidden.
	 */
	public void setShowDisabledTasks(boolean showDisabledTasks) {
		if (this.showDisabledTasks != showDisabledTasks) {
			this.showDisabledTasks = showDisabledTasks;
			// Update each group to show/hide the disabled tasks
			for (String group : taskGroupManager.listGroups()) {
				updateTaskMenuItems(group);
			}
		}
	}

	/**
	 * Unregisters both listeners so the repository and group manager stop updating this menu.
	 */
	public void dispose() {
		taskGroupManager.removeTaskGroupEventListener(taskGroupEventListener);
		taskRepository.removeTaskRepositoryEventListener(repositoryEventListener);
	}

	public void addTaskPopupMenuActionListener(TaskPopupMenuEventListener listener) {
		listeners.add(TaskPopupMenuEventListener.class, listener);
	}

	public void removeTaskPopupMenuActionListener(TaskPopupMenuEventListener listener) {
		listeners.remove(TaskPopupMenuEventListener.class, listener);
	}

	private void fireGroupSelected(String name) {
		TaskPopupMenuEventListener[] listenerArr = listeners.getListeners(TaskPopupMenuEventListener.class);
		for (TaskPopupMenuEventListener listener : listenerArr) {
			listener.groupSelected(name);
		}
	}

	private void fireTaskSelected(String id) {
		TaskPopupMenuEventListener[] listenerArr = listeners.getListeners(TaskPopupMenuEventListener.class);
		for (TaskPopupMenuEventListener listener : listenerArr) {
			listener.taskSelected(id);
		}
	}

	/**
	 * Group submenus are removed first, which moves the separator down to `groupSectionIndex`,
	 * where the final check expects it; AWT treats an item labelled "-" as a separator.
	 */
	private void clearGroupMenus() {
		taskRepository.removeTaskRepositoryEventListener(repositoryEventListener);
		taskGroupManager.removeTaskGroupEventListener(taskGroupEventListener);

		List<String> groupNames = taskGroupManager.listGroups();
		for (String groupName : groupNames) {
			Menu groupMenu = findGroupMenuForGroup(groupName);
			if (groupMenu != null) {
				remove(groupMenu);
			}
		}
		if (groupSectionIndex < getItemCount() && getItem(groupSectionIndex).getLabel().equals("-"))
			remove(groupSectionIndex);
	}

	/**
	 * Example: `groupSectionIndex` 2, three groups, four existing items: the groups go to
	 * positions 2, 3 and 4 and the separator to 5.
	 */
	private void populateGroupMenus() {
		List<String> groupNames = taskGroupManager.listGroups();

		int index = 0;
		for (int n = groupNames.size(); index < n; ++index) {
			String groupName = groupNames.get(index);
			String groupLabel = groupName;
			if (groupName.equals("All tasks"))
				groupLabel = localizationProvider.getLocalizedString("application.defaultTaskGroup");

			Menu groupMenu = new Menu(getAdjustedName(groupLabel));
			groupMenu.setName(groupName);

			// When the start index lies past the end of the popup, groups are appended instead of
			// inserted.
			if (groupSectionIndex + index > getItemCount()) {
				add(groupMenu);
			} else {
				insert(groupMenu, groupSectionIndex + index);
			}
			groupMenu.addActionListener(groupSelectionActionListener);

			// The new submenu is still empty here, so this fills it with tasks or adds the
			// placeholder.
			updateTaskMenuItems(groupName);
		}

		if (groupSectionIndex + index > getItemCount()) {
			addSeparator();
		} else {
			insert("-", groupSectionIndex + index);
		}

		// Registration comes last so no event can touch a partly built section.
		taskRepository.addTaskRepositoryEventListener(repositoryEventListener);
		taskGroupManager.addTaskGroupEventListener(taskGroupEventListener);
	}

	/**
	 * Reconciles the group submenu with the group's current task list by position, reusing items
	 * whose name already equals the task id.
	 */
	private void updateTaskMenuItems(String group) {
		Menu groupMenu = findGroupMenuForGroup(group);
		if (groupMenu != null) {
			List<String> groupTaskList = taskGroupManager.listTasksOfGroup(group);
			// The count is taken before disabled tasks are filtered out; if all tasks get
			// filtered, the loop adds nothing, the trim empties the menu and the placeholder is
			// added.
			int tasksCount = groupTaskList != null ? groupTaskList.size() : 0;

			if (!showDisabledTasks && groupTaskList != null) {
				// Check which tasks are disabled in this group and remove them
				Iterator<String> iter = groupTaskList.iterator();
				while (iter.hasNext()) {
					String taskId = iter.next();
					TaskMetadata metadata = taskRepository.getTaskMetadata(taskId);
					if (metadata != null && !metadata.isTaskEnabled()) {
						iter.remove();
					}
				}
			}

			if (groupTaskList != null && tasksCount > 0) {
				removeEmptyMenuItem(groupMenu);

				int groupMenuItemCount = groupMenu.getItemCount();
				int index = 0;
				// Example: items [a, b, c] and tasks [a, c]: index 0 matches, at index 1 c is
				// inserted before b and b removed, giving [a, c, c], and the trim below leaves [a,
				// c].
				for (index = 0; index < groupTaskList.size(); ++index) {
					String taskId = groupTaskList.get(index);
					Task task = taskRepository.getTask(taskId);
					if (task != null) {
						if (index < groupMenuItemCount) {
							MenuItem taskItem = groupMenu.getItem(index);
							// The new item is inserted before the old one, so the old item is now
							// at index + 1.
							if (!task.getId().equals(taskItem.getName())) {
								// remove old one and replace
								MenuItem item = new MenuItem(getAdjustedName(task.getName()));
								item.setName(task.getId());
								groupMenu.insert(item, index);

								item.addActionListener(taskSelectionActionListener);
								groupMenu.remove(index + 1);
							}
						} else {
							// add
							MenuItem item = new MenuItem(getAdjustedName(task.getName()));
							item.setName(task.getId());
							groupMenu.insert(item, index);

							item.addActionListener(taskSelectionActionListener);
						}
					}
				}

				// Drops items left over from a longer previous list.
				while (groupMenu.getItemCount() > groupTaskList.size()) {
					groupMenu.remove(groupMenu.getItemCount() - 1);
				}
			}
			if (groupMenu.getItemCount() == 0) {
				groupMenu.add(createEmptyMenuItem());
			}
		}
	}

	/**
	 * The placeholder is disabled and named "#", which is the pair `removeEmptyMenuItem` looks
	 * for, so a task item is never taken for it.
	 */
	private MenuItem createEmptyMenuItem() {
		MenuItem menuItem = new MenuItem(
				localizationProvider.getLocalizedString("popupmenu.TaskPopupMenu.noTasksAvailable"));
		menuItem.setEnabled(false);
		menuItem.setName("#");
		return menuItem;
	}

	/**
	 * Matches are collected first and removed afterwards, so removing does not shift the indexes
	 * still being scanned.
	 */
	private void removeEmptyMenuItem(Menu groupMenu) {
		List<MenuItem> menuItemToBeRemovedList = new ArrayList<MenuItem>();
		int groupMenuItemCount = groupMenu.getItemCount();
		for (int i = 0; i < groupMenuItemCount; ++i) {
			if (!groupMenu.getItem(i).isEnabled() && "#".equals(groupMenu.getItem(i).getName())) {
				menuItemToBeRemovedList.add(groupMenu.getItem(i));
			}
		}
		for (MenuItem tmpItem : menuItemToBeRemovedList) {
			groupMenu.remove(tmpItem);
		}
	}

	/**
	 * Result follows the group manager's order and leaves out groups without a submenu.
	 */
	private List<Menu> findGroupMenus() {
		List<Menu> groupMenuList = new ArrayList<Menu>();

		List<String> groupNames = taskGroupManager.listGroups();
		for (String groupName : groupNames) {
			Menu groupMenu = findGroupMenuForGroup(groupName);
			if (groupMenu != null) {
				groupMenuList.add(groupMenu);
			}
		}
		return groupMenuList;
	}

	/**
	 * Only `Menu` items qualify, so a plain item whose name equals a group key is skipped.
	 */
	private Menu findGroupMenuForGroup(String groupName) {
		for (int i = 0, n = getItemCount(); i < n; ++i) {
			MenuItem item = getItem(i);
			if (item instanceof Menu) {
				if (groupName.equals(item.getName())) {
					return (Menu) item;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike `findGroupMenuForGroup`, any item whose name matches counts, and the result is a
	 * popup item position.
	 */
	private int indexOfGroupMenu(String groupName) {
		for (int i = 0, n = getItemCount(); i < n; ++i) {
			MenuItem item = getItem(i);
			if (groupName.equals(item.getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Collects at most one item per group, so a task listed in several groups yields several
	 * items.
	 */
	private List<MenuItem> findTaskMenuItemsForTask(String id) {
		List<MenuItem> taskMenuItemList = new ArrayList<MenuItem>();
		for (Menu groupMenu : findGroupMenus()) {
			MenuItem taskMenuItem = findTaskMenuItemForTask(groupMenu.getName(), id);
			if (taskMenuItem != null) {
				taskMenuItemList.add(taskMenuItem);
			}
		}
		return taskMenuItemList;
	}

	private MenuItem findTaskMenuItemForTask(String groupName, String taskName) {
		Menu groupMenu = findGroupMenuForGroup(groupName);
		if (groupName != null) {
			for (int i = 0, n = groupMenu.getItemCount(); i < n; ++i) {
				MenuItem item = groupMenu.getItem(i);
				if (taskName.equals(item.getName())) {
					return groupMenu.getItem(i);
				}
			}
		}
		return null;
	}

	/**
	 * An emptied group gets the placeholder back so it never shows as an empty submenu.
	 */
	private void removeTask(String groupName, String taskId) {
		Menu groupMenu = findGroupMenuForGroup(groupName);
		if (groupMenu != null) {
			MenuItem taskItem = findTaskMenuItemForTask(groupName, taskId);
			if (taskItem != null)
				groupMenu.remove(taskItem);

			if (groupMenu.getItemCount() == 0) {
				groupMenu.add(createEmptyMenuItem());
			}
		}
	}

	/**
	 * Example: a 75-character name becomes its first 60 characters plus "...", 63 in all; a name
	 * of just "-" becomes a minus sign so AWT does not draw it as a separator.
	 */
	private String getAdjustedName(String name) {
		if (name.length() > 60)
			name = name.substring(0, 60) + "...";
		else if (name.equals("-"))
			name = "\u2212";

		return name;
	}
}
