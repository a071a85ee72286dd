/*
 * Wraps a JOptionPane built from a message and message type and lets callers set its options,
 * selection values, initial values and icon. It then shows the pane either as a modal dialog that
 * returns the pane's value, or as an input dialog built from the same settings. The constants
 * mirror JOptionPane's, so callers can pick a type without importing it.
 */
package de.welribex.base.ui.dialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * JExtendedDialog class<br>
 * <br>
 * LookAndFeel independent dialog representation for simple texts with buttons
 * <br>
 */
public class JExtendedDialog {

	public final static int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
	public final static int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
	public final static int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
	public final static int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
	public final static int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

	public final static int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;

	private String title;
	private JOptionPane pane;

	public JExtendedDialog(String title, String message, int type) {
		this.title = title;
		pane = new JOptionPane(message, type);
	}

	/**
	 * 
	 * @param options -
	 *            If options is null, the options will depend on the messageType
	 */
	public void setOptions(Object[] options) {
		pane.setOptions(options);
	}

	public void setSelectionValues(Object[] values) {
		pane.setSelectionValues(values);
	}

	public void setInitialValue(Object initval) {
		pane.setInitialValue(initval);
	}
	
	public void setInitialSelectionValue(Object initval) {
		pane.setInitialSelectionValue(initval);
	}

	public void setIcon(Icon icon) {
		pane.setIcon(icon);
	}

	public Object showDialog() {
		return showDialog(null);
	}
	
	public Object showInputDialog(Component parent) {
		// Opens a separate input dialog from the pane's message, type, icon, selection values and
		// initial selection value; anything set through setOptions or setInitialValue plays no
		// part here.
		return JOptionPane.showInputDialog(parent, pane.getMessage(), title, pane.getMessageType(), pane.getIcon(), pane.getSelectionValues(), pane.getInitialSelectionValue());
	}

	public Object showDialog(Component parent) {
		// setVisible blocks until the modal dialog closes, so getValue then returns the chosen
		// option, or null if the window was closed without a choice.
		pane.createDialog(parent, title).setVisible(true);
		return pane.getValue();
	}

}
