package de.welribex.base.ui.dialog;

import de.welribex.base.application.AbstractApplication;
import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.UIManager;
import de.welribex.system.Platform;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * <code>AbstractApplicationDialog</code> provides access to the application context and handles
 * basic functionality for all application dialogs.
 *
 * The application context can be accessed via {@link #getApplicationContext()}.
 *
 */
public class AbstractApplicationDialog<T extends ApplicationContext<?>> extends JDialog {

    /**
     * Allow escape keystroke to close dialog
     */
    private boolean allowEscape = false;

    /**
     * The application context
     */
    private T applicationContext;

    /**
     * Creates a new dialog on the specified owner with the given {@link ModalityType}.
     *
     * @param applicationContext            the application context
     * @param owner                         the owner of the dialog
     * @param modalityType                  the {@link ModalityType} of the dialog
     */
    public AbstractApplicationDialog(T applicationContext, Window owner, ModalityType modalityType) {
        super(owner, modalityType);
        // Assigned before the platform check below, which reads it through getApplication.
        this.applicationContext = applicationContext;
        if(getApplication().getPlatform() == Platform.WINDOWS) {
            // Set default icon for windows
            List<Image> icons = new ArrayList<>();
            // Several sizes, so the platform can choose the best match for each use.
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_128x128.png")));
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_64x64.png")));
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_32x32.png")));
            icons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/default_dialog_icon_win_16x16.png")));
            setIconImages(icons);
        }
    }


    /**
     * Disposes the dialog.
     */
    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Gets the application context of the dialog.
     *
     * @return the application context
     */
    public T getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * Gets the application.
     *
     * @return the application
     */
    public AbstractApplication<?> getApplication() {
        // Every accessor assumes a non-null context; a null context already fails with
        // NullPointerException in the constructor.
        return this.applicationContext.getApplication();
    }

    /**
     * Gets the UI manager.
     *
     * @return the UI manager
     */
    public UIManager getUIManager() {
        return this.applicationContext.getUIManager();
    }

    /**
     * Gets the currently used platform.
     *
     * @return the platform
     */
    public Platform getPlatform() {
        return this.applicationContext.getPlatform();
    }

    /**
     * Get a localized string by its identifier provided by the used localization provider stored in
     * the application context.
     * @param identifier                The identifier of the localized string
     * @return  The localized string
     */
    public String getLocalizedString(String identifier) {
        return applicationContext.getLocalizationProvider().getLocalizedString(identifier);
    }

    /**
     * Get a localized string by its identifier provided by the used localization provider stored in
     * the application context.
     * @param identifier                The identifier of the localized string
     * @param args                      Additional arguments to the string
     * @return  The localized string
     */
    public String getLocalizedString(String identifier, Object... args) {
        return applicationContext.getLocalizationProvider().getLocalizedString(identifier, args);
    }

    /**
     * Allows disposing the dialog by pressing the keystroke "ESCAPE"
     * @param allow     Allow escape
     */
    public void setAllowEscapeToCloseDialog(boolean allow) {
        setAllowEscapeToExecuteAction(allow, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Posts WINDOW_CLOSING instead of disposing, so the default close operation and
                // window listeners run as if the close button were pressed.
                AbstractApplicationDialog.this.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(AbstractApplicationDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    /**
     * Executes the given action on pressing the keystroke "ESCAPE"
     * @param allow                         Allow escape
     * @param actionAfterPressingEscape     Action to execute when pressing the escape key
     */
    public void setAllowEscapeToExecuteAction(boolean allow, Action actionAfterPressingEscape) {

        // allowEscape records whether the binding is installed. Enabling again while it is enabled
        // keeps the first action, so changing the action needs a disable call first.
        if(!allow) {
            // Remove any action linked to ESCAPE key
            if(allowEscape) {
                KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                // Mapping to null removes both the key binding and the action.
                rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, null);
                rootPane.getActionMap().put("escape", null);
            }
        } else if(!allowEscape){
            // Add action to ESCAPE key
            KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, "escape");
            rootPane.getActionMap().put("escape", actionAfterPressingEscape);
        }

        this.allowEscape = allow;
    }

    @Override
    public void setSize(int width, int height) {
        // Arguments are in dots and are converted to pixels by the UIManager, so callers must not
        // pass pixels.
        super.setSize(getApplication().getUIManager().getPixelsForDots(width), getApplication().getUIManager().getPixelsForDots(height));
    }

    @Override
    public void setPreferredSize(Dimension preferredSize) {
        // Also converted from dots, unlike setMinimumSize, which takes pixels unchanged and is
        // final so subclasses cannot alter that.
        super.setPreferredSize(getApplication().getUIManager().getPixelsForDots(preferredSize));
    }

    @Override
    public final void setMinimumSize(Dimension minimumSize) {
        super.setMinimumSize(minimumSize);
    }
}
