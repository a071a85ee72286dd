/*
 * Builds the application's AWT popup menus when constructed. On macOS outside agent mode it builds
 * a dock menu that always shows tasks, groups and disabled tasks. Where the system tray is
 * supported, and the platform and preferences allow it, it builds a tray menu whose sections
 * follow preferences. Both menus share one listener that runs a chosen task through the scheduler
 * or opens a window, and both get the same fixed items from populatePopupMenu. updateTrayIcon adds
 * a single tray icon, or swaps the image of the existing one. A preference listener later
 * re-applies changed settings to the tray menu on the AWT event thread.
 */
package de.welribex.ttd.tray;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.event.JExtendedMouseAdapter;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.listener.MacOSAdapter;
import de.welribex.system.Platform;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.group.TaskGroupManager;
import de.welribex.ttd.repository.TaskRepository;
import de.welribex.ttd.scheduler.TaskScheduler;
import de.welribex.ttd.scheduler.listener.TaskSchedulerEventListener;
import de.welribex.ttd.ui.popupMenu.TaskPopupMenu;
import de.welribex.ttd.ui.popupMenu.listener.TaskPopupMenuEventListener;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Holds the services that the menu actions call into. It keeps no menu references in fields, so
 * the menus live on only through the dock, the tray icon and the listeners.
 */
public class TrayManager {

    private final Logger logger = Logger.getLogger(TrayManager.class.getName());

    private TaskTillDawnApplication application;
    private UIManager uiManager;
    private LocalizationProvider localizationProvider;
    private TaskScheduler scheduler;
    private TaskGroupManager taskGroupManager;
    private TaskRepository taskRepository;

    /**
     * Every field must be assigned before initTray runs, because initTray and its listeners read
     * them.
     */
    public TrayManager(ApplicationContext<TaskTillDawnApplication> applicationContext) {
        this.application = applicationContext.getApplication();
        this.uiManager = applicationContext.getUIManager();
        this.localizationProvider = applicationContext.getLocalizationProvider();
        this.scheduler = application.getTaskScheduler();
        this.taskGroupManager = application.getTaskGroupManager();
        this.taskRepository = application.getTaskRepository();

        initTray();
    }

    private void initTray() {
        // A single listener instance serves both menus, so task and group choices behave the same
        // in the dock and in the tray.
        TaskPopupMenuEventListener popupMenuActionListener = new TaskPopupMenuEventListener() {
            @Override
            public void taskSelected(String taskId) {
                scheduler.executeTask(taskId);
            }
            @Override
            public void groupSelected(String groupName) {
                // The literal name "All tasks" opens the full task list window instead of a group
                // window. Any other name is passed on as a group name.
                if (groupName.equals("All tasks")) {
                    application.handleOpenTaskListWindow();
                } else {
                    application.handleOpenGroupWindow(groupName);
                }
            }
        };


        // These preferences are read once as starting values. Later changes reach the tray menu
        // through the preference listener registered below.
        boolean showTasksInMenu = application.getPreferences().getBoolean("showTasksInMenu", true);
        boolean hideDisabledTasksInMenu = application.getPreferences().getBoolean("hideDisabledTasksInMenu", true);
        boolean showGroupsInMenu = application.getPreferences().getBoolean("showGroupsInMenu", true);

        /** Create dock menu on mac unless the app runs in agent mode */
        if (application.getPlatform() == Platform.MACOS && !application.isAgent()) {
            // The dock menu passes true for all three flags, so it ignores the menu preferences
            // and gets no preference listener.
            TaskPopupMenu macOSDockMenu = new TaskPopupMenu(
                    taskRepository,
                    taskGroupManager,
                    localizationProvider,
                    2,
                    true,
                    true,
                    true
            );

            macOSDockMenu.addTaskPopupMenuActionListener(popupMenuActionListener);
            // false means the dock menu gets no quit item.
            populatePopupMenu(macOSDockMenu, false);

            MacOSAdapter.setDockMenu(macOSDockMenu);
        }

        /**
         * If system tray is supported and the platform is not mac, the mac app is in agent mode or
         * 'show menu item in system tray' is enabled create tray menu
         */
        if (SystemTray.isSupported()
                && (application.getPlatform() != Platform.MACOS
                || application.isAgent()
                || application.getPreferences().getBoolean("menuItemEnabled", true))) {

            // The third flag is the negated hide preference, which matches the negation applied
            // when that preference changes.
            TaskPopupMenu trayMenu = new TaskPopupMenu(
                    taskRepository,
                    taskGroupManager,
                    localizationProvider,
                    2,
                    showTasksInMenu,
                    showGroupsInMenu,
                    !hideDisabledTasksInMenu
            );

            trayMenu.addTaskPopupMenuActionListener(popupMenuActionListener);
            // The quit item is added only when no dock menu exists, that is off macOS or in agent
            // mode.
            populatePopupMenu(trayMenu, application.getPlatform() != Platform.MACOS || application.isAgent());

            // When the DPI multiplier is above 1 and the menu has no font set, the menu uses the
            // default Swing label font.
            if (uiManager.getDPIMultiplier() > 1 && trayMenu.getFont() == null) {
                trayMenu.setFont(new JLabel().getFont());
            }

            // The popup menu is attached only when the icon is first created. Later calls without
            // a menu change only the image.
            TrayIcon trayIcon = updateTrayIcon(trayMenu);

            // The double-click handler is added only on platforms other than macOS.
            if (application.getPlatform() != Platform.MACOS) {
                trayIcon.addMouseListener(new JExtendedMouseAdapter(application.getPlatform()) {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Only the left button with an even click count opens the list window. A
                        // count of 2 or 4 opens it, while 1 or 3 does nothing.
                        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 0 && e.getClickCount() % 2 == 0) {
                            application.handleOpenTaskListWindow();
                        }
                    }
                });
            }

            /** Add preference-change-listeners */
            application.getPreferences().addPreferenceChangeListener(event -> {
                // Preference change events arrive on a notification thread. Each menu update is
                // therefore queued onto the AWT event thread with invokeLater.
                if ("showTasksInMenu".equals(event.getKey())) {
                    EventQueue.invokeLater(() -> {
                        trayMenu.setShowTasks(Boolean.parseBoolean(event.getNewValue()));
                    });
                } else if ("hideDisabledTasksInMenu".equals(event.getKey())) {
                    EventQueue.invokeLater(() -> {
                        // Negated because the menu takes a show flag, while the preference stores
                        // a hide flag.
                        trayMenu.setShowDisabledTasks(!Boolean.parseBoolean(event.getNewValue()));
                    });
                } else if ("showGroupsInMenu".equals(event.getKey())) {
                    EventQueue.invokeLater(() -> {
                        trayMenu.setShowGroups(Boolean.parseBoolean(event.getNewValue()));
                    });
                } else if ("useBlackAndWhiteMenuItemEnabled".equals(event.getKey())) {
                    EventQueue.invokeLater(() -> {
                        updateTrayIcon();
                    });
                }
            });
        }
    }

    /**
     * Only changes the image of an existing icon. If no icon exists yet, it creates one with no
     * popup menu.
     */
    private TrayIcon updateTrayIcon() {
        return updateTrayIcon(null);
    }

    /**
     * The black-and-white preference picks the image file. The tooltip is the application name
     * except on macOS, where it stays null.
     */
    private TrayIcon updateTrayIcon(PopupMenu popupMenu) {
        String trayIconName;
        if (application.getPreferences().getBoolean("useBlackAndWhiteMenuItemEnabled", false)) {
            trayIconName = "tray_icon.png";
        } else {
            trayIconName = "tray_icon_color.png";
        }

        String toolTip = null;
        if (application.getPlatform() != Platform.MACOS) {
            toolTip = application.getApplicationName();
        }

        /** Add tray icon to system tray if not yet there, otherwise update its image */
        TrayIcon trayIcon = null;
        SystemTray systemTray = SystemTray.getSystemTray();
        try {
            TrayIcon[] trayIcons = systemTray.getTrayIcons();

            ImageIcon icon = ImageBuilder.buildFor("/resources/"+trayIconName);
            // getTrayIcons returns only the icons this application added. The first one is
            // therefore treated as this application's icon and reused instead of adding a second.
            if (trayIcons.length == 0) {
                if (popupMenu != null) {
                    trayIcon = new TrayIcon(icon.getImage(), toolTip, popupMenu);
                } else {
                    trayIcon = new TrayIcon(icon.getImage(), toolTip);
                }
                trayIcon.setImageAutoSize(true);
                systemTray.add(trayIcon);
            } else {
                // A reused icon keeps its existing menu and tooltip, and only its image is
                // replaced.
                trayIcon = trayIcons[0];
                trayIcon.setImage(icon.getImage());
            }
        } catch (AWTException ex) {
            // When adding to the tray fails, the error is logged and the method returns null.
            logger.log(Level.INFO, "Could not set tray icon!", ex);
        }

        return trayIcon;
    }

    /**
     * Adds the fixed items to a menu that may already hold task and group entries. The open-list
     * item and a separator are inserted at positions 0 and 1, so they stay above the existing
     * entries. All other items are appended at the end.
     */
    private void populatePopupMenu(PopupMenu popupMenu, boolean isTrayMenu) {
        /** Open tasklist window */
        MenuItem openTaskListItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.showTaskList"));
        openTaskListItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                application.handleOpenTaskListWindow();
            }
        });
        /** Add open-task-list-entry and separator to the top of the menu */
        popupMenu.insert(openTaskListItem, 0);
        // A menu item labelled "-" is shown by AWT as a separator.
        popupMenu.insert("-", 1);


        /** New */
        MenuItem newTaskItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.newTask"));
        newTaskItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                application.handleNewTask();
            }
        });
        popupMenu.add(newTaskItem);
        popupMenu.addSeparator();

        /** Import */
        Menu importMenu = new Menu(localizationProvider.getLocalizedString("application.popupMenu.import"));
        MenuItem importTaskArchiveItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.import.archive"));
        importTaskArchiveItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                application.handleImportTaskArchive();
            }
        });
        importMenu.add(importTaskArchiveItem);
        popupMenu.add(importMenu);

        /** Export */
        Menu exportMenu = new Menu(localizationProvider.getLocalizedString("application.popupMenu.export"));
        MenuItem exportTaskArchiveItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.export.archive"));
        exportTaskArchiveItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                application.handleExportTaskArchive();
            }
        });
        exportMenu.add(exportTaskArchiveItem);
        popupMenu.add(exportMenu);
        popupMenu.addSeparator();

        /** Add about-item to the menu */
        MenuItem aboutItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.about")+" ...");
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                application.handleAbout();
            }
        });
        popupMenu.add(aboutItem);


        MenuItem feedbackItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.sendFeedback"));
        feedbackItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                application.handleFeedback();
            }
        });
        popupMenu.add(feedbackItem);
        MenuItem donateItem = new MenuItem(localizationProvider.getLocalizedString("menu.help.donate"));
        donateItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                application.handleDonation();
            }
        });
        popupMenu.add(donateItem);
        MenuItem checkForUpdatesItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.checkForUpdates")+" ...");
        checkForUpdatesItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                application.handleUpdateCheck();
            }
        });
        popupMenu.add(checkForUpdatesItem);
        MenuItem preferencesItem = new MenuItem(localizationProvider.getLocalizedString("application.popupMenu.preferences"));
        preferencesItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                application.handlePreferences();
            }
        });
        popupMenu.add(preferencesItem);
        {
            popupMenu.addSeparator();
            final CheckboxMenuItem pauseTaskManagerItem = new CheckboxMenuItem(localizationProvider.getLocalizedString("menu.file.pauseTaskManager"));
            // The initial check state comes from the stored pause preference.
            pauseTaskManagerItem.setState(application.getPreferences().getBoolean("pauseTaskManager", false));
            pauseTaskManagerItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Revert the click; the scheduler listener sets the actual state
                    pauseTaskManagerItem.setState(!pauseTaskManagerItem.getState());
                    application.handlePauseTaskManager();
                }
            });
            // Each populated menu registers its own scheduler listener, so the dock and tray
            // checkboxes both follow the pause state whatever triggered it. These listeners are
            // never removed.
            scheduler.addTaskSchedulerListener(new TaskSchedulerEventListener() {
                @Override
                public void schedulingPaused() {
                    pauseTaskManagerItem.setState(true);
                }
                @Override
                public void schedulingResumed() {
                    pauseTaskManagerItem.setState(false);
                }
            });
            popupMenu.add(pauseTaskManagerItem);
        }

        /** Quit menu item */
        if (isTrayMenu) {
            popupMenu.addSeparator();
            MenuItem quitItem = new MenuItem(localizationProvider.getLocalizedString("menu.application.quit"));
            quitItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    logger.fine("Application shutdown initiated by user using menuitem / dock-menu / tray-menu action.");
                    // The application exits only when handleQuit returns true, so handleQuit can
                    // cancel the quit.
                    if (application.handleQuit()) {
                        System.exit(0);
                    }
                }
            });
            popupMenu.add(quitItem);
        }
    }

}
