package de.welribex.base.ui.dialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * <code>JExtendedDialog</code> is based on the {@link JOptionPane}
 */
public class JExtendedDialog {

    /**
     * These values equal the JOptionPane constants of the same names, so they can be passed to
     * JOptionPane directly.
     */
    public static final int INFORMATION_MESSAGE = 1;
    public static final int WARNING_MESSAGE = 2;
    public static final int QUESTION_MESSAGE = 3;
    public static final int ERROR_MESSAGE = 0;
    public static final int PLAIN_MESSAGE = -1;
    public static final int CANCEL_OPTION = 2;

    private String title;
    private JOptionPane pane;

    public JExtendedDialog(String title, Object message, int dialogType) {
        this.title = title;
        // dialogType becomes the pane's message type, which selects the default icon.
        this.pane = new JOptionPane(message, dialogType);
    }


    /**
     * Sets the dialog's message
     *
     * @param newMessage the dialog's message
     */
    public void setMessage(Object newMessage) {
        pane.setMessage(newMessage);
    }

    /**
     * Sets the options the user can chose from
     * @param options
     */
    public void setOptions(Object[] options) {
        pane.setOptions(options);
    }

    /**
     * Sets the options to display for typed feedback
     * @param selectionValues
     */
    public void setSelectionValues(Object[] selectionValues) {
        pane.setSelectionValues(selectionValues);
    }

    /**
     * Sets the initial value to be chosen from the option dialog when in typed feedback mode
     * @param selectedValue
     */
    public void setInitialValue(Object selectedValue) {
        pane.setInitialValue(selectedValue);
    }


    public void setInitialSelectionValue(Object newValue) {
        pane.setInitialSelectionValue(newValue);
    }


    public void setIcon(Icon newIcon) {
        pane.setIcon(newIcon);
    }


    public Object showDialog() {
        return showDialog(null);
    }


    /**
     * Uses the pane's message, type, icon and selection values but not its options; returns null
     * if the user cancels.
     */
    public Object showInputDialog(Component parentComponent) {
        return JOptionPane.showInputDialog(parentComponent,
                pane.getMessage(), // Message
                title, // Title
                pane.getMessageType(), // Message Type
                pane.getIcon(), // Icon
                pane.getSelectionValues(), // Selection values
                pane.getInitialSelectionValue() // Initial selection value
        );
    }


    public Object showDialog(Component parentComponent) {
        JDialog dialog = pane.createDialog(parentComponent, title);
        // The created dialog is modal, so this blocks until it closes, and getValue then holds the
        // user's choice.
        dialog.setVisible(true);

        return pane.getValue();
    }

}
