package de.welribex.base.ui.frame;

/**
 * Marks an object the {@link de.welribex.base.ui.UIManager} keeps a menu bar and menu item states for:
 * an application window, or the UI manager itself for the application's default menu bar.
 */
public interface MenuContainer {
}
