/*
 * Puts a text pane behind one interface: its Swing component, text, enabled state, foreground
 * colour and a dispose call.
 */
package de.welribex.ttd.plugin.ui.textPane;

import java.awt.Color;

import javax.swing.JComponent;

public interface VariableTextPaneWrapper {

    JComponent getComponent();

    String getText();

    void setText(String text);

    void setEnabled(boolean enabled);

    void setForeground(Color color);

    Color getForeground();

    void dispose();
}
