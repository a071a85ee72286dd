/*
 * Builds and keeps current the dynamic part of an AWT popup menu: either a flat list of the tasks
 * in the "All tasks" group, or one submenu per task group, each listing its tasks. Entries are
 * placed from dynamicSectionIndex onward and are followed by a single separator of this class's
 * own type. Populating the menu registers listeners on the task repository and the group manager,
 * and clearing it removes them. Their callbacks queue rebuilds on the AWT event queue, which
 * reconcile existing items with the current data. Clicking a task item or a group submenu notifies
 * registered TaskPopupMenuEventListeners with the task id or the internal group name.
 */
package de.welribex.ttd.ui.popupMenu;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.group.TaskGroupManager;
import de.welribex.ttd.group.listener.TaskGroupEventListener;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.metadata.TaskMetadata;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;
import de.welribex.ttd.ui.popupMenu.listener.TaskPopupMenuEventListener;

import java.awt.EventQueue;
import java.awt.HeadlessException;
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

    /**
     * Transient because AWT components are Serializable; after deserialization these collaborators
     * and the listener fields would be null.
     */
    private transient TaskRepository taskRepository;

    private transient TaskGroupManager taskGroupManager;

    private transient LocalizationProvider localizationProvider;

    private transient EventListenerList listeners;

    /**
     * When false, no dynamic entries are shown and neither event listener is registered.
     */
    private boolean showTasks;

    /**
     * Chooses the layout: group submenus when true, a flat task list when false.
     */
    private boolean showGroups;

    /**
     * When false, tasks whose metadata reports them as not enabled are left out; tasks with no
     * metadata are still shown.
     */
    private boolean showDisabledTasks;

    /**
     * Position in this popup menu where the first task item or group submenu is inserted.
     */
    private int dynamicSectionIndex;

    /**
     * Only task updates and metadata updates are handled here; additions and removals reach the
     * menu through the group manager's events.
     */
    private transient TaskRepositoryEventListener repositoryEventListener = new TaskRepositoryEventListener() {

        // Defers to the event queue. In group mode it rebuilds every group that lists the task, or
        // removes the task from every group menu if it is now disabled and disabled tasks are
        // hidden. Nothing happens when the repository has no metadata for the task. Flat mode
        // rebuilds the whole list.
        private void updateTaskMenuItems(final Task task) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (showGroups) {
                        TaskMetadata taskMetadata = taskRepository.getTaskMetadata(task.getId());

                        if (taskMetadata != null) {
                            if (taskMetadata.isTaskEnabled() || showDisabledTasks) {
                                // update the groups containing the task
                                for (String groupName : taskGroupManager.listGroups()) {
                                    List<String> tasksOfGroup = taskGroupManager.listTasksOfGroup(groupName);

                                    // A group can report no task list; it is skipped instead of
                                    // throwing.
                                    if (tasksOfGroup != null && tasksOfGroup.contains(task.getId()))
                                        updateTasksInGroupMenuItems(groupName);
                                }
                            } else {
                                // remove disabled tasks
                                for (String groupName : taskGroupManager.listGroups()) {
                                    // removeTask puts the placeholder item back if this leaves a
                                    // group menu empty.
                                    removeTask(groupName, task.getId());
                                }
                            }
                        }
                    } else updateTasksMenuItems();
                }
            });
        }

        @Override
        public void taskUpdated(Task task) {
            updateTaskMenuItems(task);
        }

        @Override
        public void taskAdded(Task task) {
        }

        @Override
        public void taskRemoved(Task task) {
        }

        @Override
        public void taskMetadataUpdated(Task task, TaskMetadata taskMetadata) {
            updateTaskMenuItems(task);
        }

        @Override
        public void scheduleMetadataUpdated(Task task, ScheduleMetadata scheduleMetadata) {
        }
    };

    private transient TaskGroupEventListener taskGroupEventListener = new TaskGroupEventListener() {

        // index counts group submenus, not items of this menu, so it is translated through the
        // existing submenus. Example: submenus at menu positions 3, 4 and 5 with index 1 gives
        // menuIndex 4; index 3, equal to the count, gives 5 + 1 = 6. An index above the count
        // inserts nothing.
        private void addGroup(String groupName, int index) {
            String menuName = groupName;

            // The two built-in groups get localized labels, while setGroupName keeps the internal
            // name so later lookups still match.
            if (groupName.equals("All tasks"))
                menuName = localizationProvider.getLocalizedString("application.defaultTaskGroup");

            else if (groupName.equals("Last import"))
                menuName = localizationProvider.getLocalizedString("application.importTaskGroup");

            GroupMenu menu = new GroupMenu(getAdjustedName(menuName));
            menu.setGroupName(groupName);
            menu.addActionListener(groupSelectionActionListener);

            // Groups that do not yet have a submenu, including the one being added, are not
            // counted.
            List<GroupMenu> groupMenus = findGroupMenus();

            if (index <= groupMenus.size()) {
                int menuIndex;

                if (index < groupMenus.size()) menuIndex = indexOfGroupMenu(groupMenus.get(index).getGroupName());
                else menuIndex = indexOfGroupMenu(groupMenus.get(groupMenus.size() - 1).getGroupName()) + 1;

                if (menuIndex != -1) {
                    insert(menu, menuIndex);
                    // A new submenu starts with the placeholder; later task events replace it with
                    // real items.
                    menu.add(createEmptyMenuItem());
                }
            }
        }

        private void removeGroup(String groupName) {
            GroupMenu groupMenu = findGroupMenuForGroup(groupName);

            if (groupMenu != null) remove(groupMenu);
        }

        /**
         * a task has been added to a group
         */
        @Override
        public void taskAdded(final String group, String taskId, int index) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // Group mode rebuilds only the affected submenu; flat mode rebuilds the whole
                    // list, which mirrors the "All tasks" group.
                    if (showGroups) updateTasksInGroupMenuItems(group); // update this particular group
                    else updateTasksMenuItems();
                }
            });
        }

        /**
         * a task has been moved within a group
         */
        @Override
        public void taskMoved(final String group, String taskId, int fromIndex, int toIndex) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (showGroups) updateTasksInGroupMenuItems(group);
                    else updateTasksMenuItems();
                }
            });
        }

        /**
         * a task has been removed from a group
         */
        @Override
        public void taskRemoved(final String group, String taskId, int oldIndex) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // Group mode removes the single item; the flat list is rebuilt because its
                    // contents come from "All tasks".
                    if (showGroups) removeTask(group, taskId);
                    else updateTasksMenuItems();
                }
            });
        }

        @Override
        public void groupAdded(final String group, final int index) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // In flat mode group changes are ignored, since the flat list is not organised
                    // by group.
                    if (showGroups) addGroup(group, index);
                }
            });
        }

        @Override
        public void groupMoved(final String group, final int fromIndex, final int toIndex) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The move is done by removing the submenu and inserting it again, then
                    // refilling it, because addGroup leaves only a placeholder in the new submenu.
                    if (showGroups && taskGroupManager.listGroups().size() > 1) {
                        int adjustedToIndex = toIndex;

                        // toIndex is treated as counted before the group is taken out; removing it
                        // shifts later groups down by one. Example: moving from 0 to 3 inserts at
                        // 2.
                        if (adjustedToIndex > fromIndex) adjustedToIndex--;

                        removeGroup(group);
                        addGroup(group, adjustedToIndex);

                        GroupMenu groupMenu = findGroupMenuForGroup(group);

                        removeEmptyMenuItem(groupMenu);

                        updateTasksInGroupMenuItems(group);
                    }
                }
            });
        }

        @Override
        public void groupRemoved(final String group, int index) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (showGroups) removeGroup(group);
                }
            });
        }
    };

    /**
     * One listener is shared by all task items; it reports the stored task id, not the label,
     * which may be truncated or localized.
     */
    private transient ActionListener taskSelectionActionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source instanceof TaskMenuItem) {
                TaskMenuItem taskMenuItem = (TaskMenuItem) source;
                fireTaskSelected(taskMenuItem.getTaskId());
            }
        }
    };

    /**
     * Reports the internal group name, which stays the same when the displayed label is localized
     * or shortened.
     */
    private transient ActionListener groupSelectionActionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source instanceof GroupMenu) {
                GroupMenu groupMenu = (GroupMenu) source;
                fireGroupSelected(groupMenu.getGroupName());
            }
        }
    };

    /**
     * When showTasks is true the menu is filled here, which also registers both event listeners,
     * so dispose is needed to unregister them.
     */
    public TaskPopupMenu(TaskRepository taskRepository, TaskGroupManager taskGroupManager,
                         LocalizationProvider localizationProvider, int dynamicSectionIndex, boolean showTasks,
                         boolean showGroups, boolean showDisabledTasks) {
        super();
        this.taskRepository = taskRepository;
        this.taskGroupManager = taskGroupManager;
        this.localizationProvider = localizationProvider;

        this.listeners = new EventListenerList();

        this.dynamicSectionIndex = dynamicSectionIndex;
        this.showTasks = showTasks;
        this.showGroups = showGroups;
        this.showDisabledTasks = showDisabledTasks;

        if (showTasks) {
            if (showGroups) populateGroupMenus();
            else populateTasksMenu();
        }
    }

    /**
     * Switching layout clears the old entries, which unregisters the listeners, then fills the new
     * layout, which registers them again. With showTasks false only the flag changes.
     */
    public void setShowGroups(boolean showGroups) {
        if (this.showGroups != showGroups) {
            this.showGroups = showGroups;

            if (showTasks) {
                if (showGroups) {
                    clearTasksMenu();
                    populateGroupMenus();
                } else {
                    clearGroupMenus();
                    populateTasksMenu();
                }
            }
        }
    }

    /**
     * Turning tasks off clears whichever layout is active; turning them on fills it, and the
     * listeners follow the same pattern.
     */
    public void setShowTasks(boolean showTasks) {
        if (this.showTasks != showTasks) {
            this.showTasks = showTasks;

            if (!this.showTasks) {
                if (showGroups) clearGroupMenus();
                else clearTasksMenu();
            } else {
                if (showGroups) populateGroupMenus();
                else populateTasksMenu();
            }
        }
    }

    /**
     * Re-filters the existing entries in place through the update methods; listener registration
     * is not touched.
     */
    public void setShowDisabledTasks(boolean showDisabledTasks) {
        if (this.showDisabledTasks != showDisabledTasks) {
            this.showDisabledTasks = showDisabledTasks;

            if (showTasks) {
                if (showGroups) {
                    for (String group : taskGroupManager.listGroups())
                        updateTasksInGroupMenuItems(group);
                } else updateTasksMenuItems();
            }
        }
    }

    /**
     * Only unregisters the two listeners; the menu's items stay in place.
     */
    public void dispose() {
        taskGroupManager.removeTaskGroupEventListener(taskGroupEventListener);
        taskRepository.removeTaskRepositoryEventListener(repositoryEventListener);
    }

    public void addTaskPopupMenuActionListener(TaskPopupMenuEventListener eventListener) {
        listeners.add(TaskPopupMenuEventListener.class, eventListener);
    }

    public void removeTaskPopupMenuActionListener(TaskPopupMenuEventListener eventListener) {
        listeners.remove(TaskPopupMenuEventListener.class, eventListener);
    }

    /**
     * getListeners returns a new array, so a listener that removes itself during notification does
     * not disturb the loop.
     */
    private void fireGroupSelected(String group) {
        TaskPopupMenuEventListener[] eventListeners = listeners.getListeners(TaskPopupMenuEventListener.class);

        for (TaskPopupMenuEventListener eventListener : eventListeners)
            eventListener.groupSelected(group);
    }

    private void fireTaskSelected(String taskId) {
        TaskPopupMenuEventListener[] eventListeners = listeners.getListeners(TaskPopupMenuEventListener.class);

        for (TaskPopupMenuEventListener eventListener : eventListeners)
            eventListener.taskSelected(taskId);
    }

    /**
     * Listeners are removed first so that no further events are delivered to the menu while its
     * group submenus are taken out.
     */
    private void clearGroupMenus() {
        // remove listeners
        taskRepository.removeTaskRepositoryEventListener(repositoryEventListener);
        taskGroupManager.removeTaskGroupEventListener(taskGroupEventListener);

        // remove all GroupMenu instances
        for (String group : taskGroupManager.listGroups()) {
            // Only groups the manager currently lists are looked up by their internal name.
            GroupMenu groupMenu = findGroupMenuForGroup(group);

            if (groupMenu != null) remove(groupMenu);
        }

        removeMenuSeparator();
    }

    private void clearTasksMenu() {
        // remove listeners
        taskRepository.removeTaskRepositoryEventListener(repositoryEventListener);
        taskGroupManager.removeTaskGroupEventListener(taskGroupEventListener);

        // remove all TaskMenuItem instances
        for (int i = getItemCount() - 1; i >= dynamicSectionIndex; i--) {
            MenuItem menuItem = getItem(i);

            if (menuItem instanceof TaskMenuItem) remove(menuItem);
        }

        removeEmptyMenuItem(this);
        removeMenuSeparator();
    }

    /**
     * Removes every MenuSeparator in the whole menu; separators not created by this class are of
     * another type and are kept.
     */
    private void removeMenuSeparator() {
        int itemCount = getItemCount();

        for (int i = itemCount - 1; i >= 0; i--)
            if (getItem(i) instanceof MenuSeparator) remove(i);
    }

    private void populateTasksMenu() {
        // The items are built before the listeners are registered, so events only arrive once the
        // menu has been filled.
        updateTasksMenuItems();

        // add listeners
        taskRepository.addTaskRepositoryEventListener(repositoryEventListener);
        taskGroupManager.addTaskGroupEventListener(taskGroupEventListener);
    }

    /**
     * Reconciles the flat list with the "All tasks" group. For each position i, the item at
     * dynamicSectionIndex + i is kept if its id and adjusted label match, replaced if it is a
     * different task item, or has the new item inserted before it otherwise. Example: items A, B,
     * C and the separator with tasks A, C: A is kept, C replaces B, and the old C, now after the
     * separator position, is removed by the final loop.
     */
    private void updateTasksMenuItems() {
        List<String> tasksOfGroup = taskGroupManager.listTasksOfGroup("All tasks");

        // we don't display disabled tasks
        if (!showDisabledTasks && tasksOfGroup != null) {
            // Disabled tasks are removed in place from the list the group manager returned, using
            // the iterator.
            Iterator<String> iterator = tasksOfGroup.iterator();

            while (iterator.hasNext()) {
                TaskMetadata taskMetadata = taskRepository.getTaskMetadata(iterator.next());

                if (taskMetadata != null && !taskMetadata.isTaskEnabled()) iterator.remove();
            }
        }

        // The size is checked after filtering, so a group whose tasks are all disabled shows the
        // placeholder.
        if (tasksOfGroup != null && tasksOfGroup.size() > 0) {
            // remove 'no tasks available' item
            removeEmptyMenuItem(this);

            int menuItemCount = getItemCount();
            int i;

            // populate the task menu: update

            for (i = 0; i < tasksOfGroup.size(); i++) {
                String taskId = tasksOfGroup.get(i);
                Task task = taskRepository.getTask(taskId);

                if (task != null) {
                    if (dynamicSectionIndex + i < menuItemCount) {
                        MenuItem menuItem = getItem(dynamicSectionIndex + i);

                        if (menuItem instanceof TaskMenuItem) {
                            // task menu item differs in id or label, replace with new one
                            if (!task.getId().equals(((TaskMenuItem) menuItem).getTaskId())
                                    || !getAdjustedName(task.getName()).equals(menuItem.getLabel())) {
                                TaskMenuItem taskMenuItem = new TaskMenuItem(getAdjustedName(task.getName()));
                                taskMenuItem.setTaskId(task.getId());
                                insert(taskMenuItem, dynamicSectionIndex + i);
                                taskMenuItem.addActionListener(taskSelectionActionListener);

                                // Only an item that is a task item is removed after the insert; a
                                // separator or another item at that position is pushed down
                                // instead.
                                if (getItem(dynamicSectionIndex + i + 1) instanceof TaskMenuItem)
                                    remove(dynamicSectionIndex + i + 1);
                            }
                        } else {
                            TaskMenuItem taskMenuItem = new TaskMenuItem(getAdjustedName(task.getName()));
                            taskMenuItem.setTaskId(task.getId());
                            insert(taskMenuItem, dynamicSectionIndex + i);
                            taskMenuItem.addActionListener(taskSelectionActionListener);
                        }
                    } else {
                        // task menu item with the same index does not exist, add a new one
                        TaskMenuItem taskMenuItem = new TaskMenuItem(getAdjustedName(task.getName()));
                        taskMenuItem.setTaskId(task.getId());
                        insert(taskMenuItem, dynamicSectionIndex + i);
                        taskMenuItem.addActionListener(taskSelectionActionListener);
                    }
                }
            }

            // task separator
            addSeparator(dynamicSectionIndex + i);

            // remove TaskMenuItem instances which are not needed
            for (int j = getItemCount() - 1; j >= dynamicSectionIndex + i; j--) {
                MenuItem menuItem = getItem(j);

                if (menuItem instanceof TaskMenuItem) remove(menuItem);
            }
        } else if (!hasEmptyMenuItem(this)) {
            for (int j = getItemCount() - 1; j >= dynamicSectionIndex; j--) {
                MenuItem menuItem = getItem(j);

                if (menuItem instanceof TaskMenuItem) remove(menuItem);
            }

            insert(createEmptyMenuItem(), dynamicSectionIndex);
            addSeparator(dynamicSectionIndex + 1);
        }
    }

    /**
     * Keeps at most one MenuSeparator in the menu; an index at or past the end appends it.
     */
    private void addSeparator(int index) {
        int itemCount = getItemCount();
        boolean hasSeparator = false;

        for (int j = 0; j < itemCount; j++) {
            if (getItem(j) instanceof MenuSeparator) {
                hasSeparator = true;
                break;
            }
        }

        // add a separator
        if (!hasSeparator) {
            if (index < itemCount) insert(new MenuSeparator(), index);
            else if (index >= itemCount) insert(new MenuSeparator(), itemCount);
        }
    }

    /**
     * Adds one submenu per group in the manager's order at dynamicSectionIndex + i, appending when
     * that position is past the end, fills each submenu, then adds the separator and registers the
     * listeners.
     */
    private void populateGroupMenus() {
        List<String> groupList = taskGroupManager.listGroups();
        int groupListSize = groupList.size();
        int i;

        // populate the group menu: update

        for (i = 0; i < groupListSize; i++) {
            String group = groupList.get(i);
            String groupMenuName = group;

            // Same localized labels for the built-in groups as in addGroup; the internal name is
            // stored separately.
            if (group.equals("All tasks"))
                groupMenuName = localizationProvider.getLocalizedString("application.defaultTaskGroup");

            else if (group.equals("Last import"))
                groupMenuName = localizationProvider.getLocalizedString("application.importTaskGroup");

            GroupMenu groupMenuItem = new GroupMenu(getAdjustedName(groupMenuName));
            groupMenuItem.setGroupName(group);

            if (dynamicSectionIndex + i > getItemCount()) add(groupMenuItem);
            else insert(groupMenuItem, dynamicSectionIndex + i);
            groupMenuItem.addActionListener(groupSelectionActionListener);

            // update tasks
            updateTasksInGroupMenuItems(group);
        }

        // group separator
        addSeparator(dynamicSectionIndex + i);

        // add listeners
        taskRepository.addTaskRepositoryEventListener(repositoryEventListener);
        taskGroupManager.addTaskGroupEventListener(taskGroupEventListener);
    }

    /**
     * Same reconciliation as the flat list but inside one submenu, with positions starting at 0.
     * Nothing happens if the group has no submenu.
     */
    private void updateTasksInGroupMenuItems(String group) {
        GroupMenu groupMenu = findGroupMenuForGroup(group);

        if (groupMenu != null) {
            List<String> tasksOfGroup = taskGroupManager.listTasksOfGroup(group);

            // The size is taken before disabled tasks are filtered out. Example: two tasks, both
            // disabled: the branch is still entered with an empty list, the loop does nothing, the
            // trimming loop empties the submenu, and the placeholder is added.
            int tasksOfGroupListSize = tasksOfGroup != null ? tasksOfGroup.size() : 0;

            // we don't display disabled tasks
            if (!showDisabledTasks && tasksOfGroup != null) {
                Iterator<String> iterator = tasksOfGroup.iterator();

                while (iterator.hasNext()) {
                    TaskMetadata taskMetadata = taskRepository.getTaskMetadata(iterator.next());

                    if (taskMetadata != null && !taskMetadata.isTaskEnabled()) iterator.remove();
                }
            }

            if (tasksOfGroup != null && tasksOfGroupListSize > 0) {
                // remove 'no tasks available' item if available
                removeEmptyMenuItem(groupMenu);

                int menuItemCount = groupMenu.getItemCount();

                for (int i = 0; i < tasksOfGroup.size(); i++) {
                    String taskId = tasksOfGroup.get(i);
                    Task task = taskRepository.getTask(taskId);

                    if (task != null) {
                        if (i < menuItemCount) {
                            MenuItem menuItem = groupMenu.getItem(i);

                            if (menuItem instanceof TaskMenuItem) {
                                // task menu item differs in id or label, replace with new one
                                if (!task.getId().equals(((TaskMenuItem) menuItem).getTaskId())
                                        || !getAdjustedName(task.getName()).equals(menuItem.getLabel())) {
                                    TaskMenuItem taskMenuItem = new TaskMenuItem(getAdjustedName(task.getName()));
                                    taskMenuItem.setTaskId(task.getId());
                                    groupMenu.insert(taskMenuItem, i);
                                    taskMenuItem.addActionListener(taskSelectionActionListener);
                                    // Here the displaced item is removed without a type check;
                                    // after the placeholder has been removed the submenu only
                                    // contains task items.
                                    groupMenu.remove(i + 1);
                                }
                            } else {
                                TaskMenuItem taskMenuItem = new TaskMenuItem(getAdjustedName(task.getName()));
                                taskMenuItem.setTaskId(task.getId());
                                groupMenu.insert(taskMenuItem, i);
                                taskMenuItem.addActionListener(taskSelectionActionListener);
                            }
                        } else {
                            // group menu item with the same index does not exist, add a new one
                            TaskMenuItem taskMenuItem = new TaskMenuItem(getAdjustedName(task.getName()));
                            taskMenuItem.setTaskId(task.getId());
                            groupMenu.insert(taskMenuItem, i);
                            taskMenuItem.addActionListener(taskSelectionActionListener);
                        }
                    }
                }

                // group menu removes unused menu items
                while (groupMenu.getItemCount() > tasksOfGroup.size())
                    groupMenu.remove(groupMenu.getItemCount() - 1);
            }

            // Applies to groups with no task list, with no tasks, or left empty by filtering.
            if (groupMenu.getItemCount() == 0) groupMenu.add(createEmptyMenuItem());
        }
    }

    /**
     * A disabled item named "#" is the placeholder; hasEmptyMenuItem and removeEmptyMenuItem look
     * for both of these properties together.
     */
    private MenuItem createEmptyMenuItem() {
        MenuItem emptyTaskMenuItem = new MenuItem(localizationProvider.getLocalizedString("popupMenu.TaskPopupMenu.noTasksAvailable"));
        emptyTaskMenuItem.setEnabled(false);
        emptyTaskMenuItem.setName("#");
        return emptyTaskMenuItem;
    }

    private boolean hasEmptyMenuItem(Menu menu) {
        int menuItemCount = menu.getItemCount();

        for (int i = 0; i < menuItemCount; i++) {
            if (!menu.getItem(i).isEnabled() && "#".equals(menu.getItem(i).getName())) return true;
        }

        return false;
    }

    /**
     * Matches are collected first and removed afterwards so that removing items does not shift the
     * indexes during the scan.
     */
    private void removeEmptyMenuItem(Menu menu) {
        List<MenuItem> menuItems = new ArrayList<>();
        int menuItemCount = menu.getItemCount();

        // remove 'no tasks available' item
        for (int i = 0; i < menuItemCount; i++) {
            if (!menu.getItem(i).isEnabled() && "#".equals(menu.getItem(i).getName()))
                menuItems.add(menu.getItem(i));
        }

        for (MenuItem menuItem : menuItems)
            menu.remove(menuItem);
    }

    /**
     * Submenus are returned in the group manager's order; groups without a submenu are left out.
     */
    private List<GroupMenu> findGroupMenus() {
        List<GroupMenu> groupMenus = new ArrayList<>();

        for (String group : taskGroupManager.listGroups()) {
            GroupMenu groupMenu = findGroupMenuForGroup(group);

            if (groupMenu != null) groupMenus.add(groupMenu);
        }

        return groupMenus;
    }

    /**
     * Scans only the top-level items and returns the first submenu whose internal name matches, or
     * null.
     */
    private GroupMenu findGroupMenuForGroup(String group) {
        GroupMenu groupMenu = null;
        int menuItemCount = getItemCount();

        for (int i = 0; i < menuItemCount; i++) {
            MenuItem menuItem = getItem(i);

            if (menuItem instanceof GroupMenu) {
                if (group.equals(((GroupMenu) menuItem).getGroupName())) {
                    groupMenu = (GroupMenu) menuItem;
                    break;
                }
            }
        }

        return groupMenu;
    }

    /**
     * Returns the position among all items of this menu, including those before
     * dynamicSectionIndex, or -1 if not found.
     */
    private int indexOfGroupMenu(String group) {
        int menuItemCount = getItemCount();

        for (int i = 0; i < menuItemCount; i++) {
            MenuItem menuItem = getItem(i);

            if (menuItem instanceof GroupMenu) {
                if (group.equals(((GroupMenu) menuItem).getGroupName()))
                    return i;
            }
        }

        return -1;
    }

    /**
     * Collects at most one item per group submenu, the first one whose id matches.
     */
    private List<TaskMenuItem> findTaskMenuItemsForTask(String taskId) {
        List<TaskMenuItem> taskMenuItems = new ArrayList<>();

        for (GroupMenu groupMenu : findGroupMenus()) {
            TaskMenuItem taskMenuItem = findTaskMenuItemForTask(groupMenu.getGroupName(), taskId);

            if (taskMenuItem != null) taskMenuItems.add(taskMenuItem);
        }

        return taskMenuItems;
    }

    /**
     * Returns null when the group has no submenu or the submenu has no item for the task.
     */
    private TaskMenuItem findTaskMenuItemForTask(String group, String taskId) {
        TaskMenuItem taskMenuItem = null;
        GroupMenu groupMenu = findGroupMenuForGroup(group);

        if (groupMenu != null) {
            int menuItemCount = groupMenu.getItemCount();

            for (int i = 0; i < menuItemCount; i++) {
                MenuItem menuItem = groupMenu.getItem(i);

                if (menuItem instanceof TaskMenuItem) {
                    if (taskId.equals(((TaskMenuItem) menuItem).getTaskId())) {
                        taskMenuItem = (TaskMenuItem) menuItem;
                        break;
                    }
                }
            }
        }

        return taskMenuItem;
    }

    /**
     * Once the submenu is empty, the placeholder is put back so the submenu is not shown empty.
     */
    private void removeTask(String group, String taskId) {
        GroupMenu groupMenu = findGroupMenuForGroup(group);

        if (groupMenu != null) {
            TaskMenuItem menuItem = findTaskMenuItemForTask(group, taskId);

            if (menuItem != null) groupMenu.remove(menuItem);

            if (groupMenu.getItemCount() == 0) groupMenu.add(createEmptyMenuItem());
        }
    }

    /**
     * Names longer than 60 characters are cut to 60 and followed by "...": a 75-character name
     * becomes 63 characters. A label of exactly "-" is how AWT marks a separator, so it is
     * replaced by the Unicode minus sign so that the task or group still shows as a normal item.
     */
    private String getAdjustedName(String name) {
        if (name.length() > 60) name = name.substring(0, 60) + "...";
        else if (name.equals("-")) name = "\u2212";
        return name;
    }

    /**
     * Its own type lets removeMenuSeparator and addSeparator recognise only the separators this
     * class inserts; the "-" label makes AWT draw it as a separator.
     */
    private static class MenuSeparator extends MenuItem {

        public MenuSeparator() {
            super("-");
        }
    }

    /**
     * Stores the internal group name apart from the label, which may be localized or truncated.
     */
    private static class GroupMenu extends Menu {

        private String groupName;

        public GroupMenu(String label) throws HeadlessException {
            super(label);
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupName() {
            return groupName;
        }
    }

    /**
     * Stores the task id that is reported on selection; the label is only for display.
     */
    private static class TaskMenuItem extends MenuItem {

        private String taskId;

        public TaskMenuItem(String label) throws HeadlessException {
            super(label);
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }
    }
}
