package de.welribex.ttd.plugin.ui.textPane;

import java.awt.Color;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * Wraps a text pane that lets the user insert variables into some text.
 */
public interface VariableTextPaneWrapper {
	/**
	 * Gets the {@link JComponent} that can be used in a GUI.
	 *
	 * @return Returns the UI component of this wrapper.
	 */
	JComponent getComponent();

	/**
	 * Gets the text that is currently in this input.
	 *
	 * @return Returns the text that is currently in this input.
	 */
	String getText();

	/**
	 * Replaces the current content of this input with the text provided.
	 *
	 * @param text
	 */
	void setText(String text);

	/**
	 * Changes the enabled state of the text pane.
	 *
	 * @param enabled
	 */
	void setEnabled(boolean enabled);

	/**
	 * Add a {@link KeyListener} to react to keyboard events that occur in this input.
	 *
	 * @param listener
	 */
	void addKeyListener(KeyListener listener);

	/**
	 * Sets the foreground color of this text pane.
	 *
	 * @param color
	 */
	void setForeground(Color color);

	/**
	 * Gets the current foreground color of this text pane.
	 *
	 * @return Returns the current foreground color of this text pane.
	 */
	Color getForeground();

	/**
	 * Releases dependencies of this text pane.
	 */
	void dispose();
}
