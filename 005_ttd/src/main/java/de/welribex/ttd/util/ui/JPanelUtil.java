/*
 * Builds a non-opaque panel that flows the given components from the leading edge in argument
 * order, letting the parent's background show through; with no arguments the panel is empty.
 */
package de.welribex.ttd.util.ui;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class JPanelUtil {
    public static JPanel createWithComponents(Component... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel.setOpaque(false);

        for (Component component : components) {
            panel.add(component);
        }

        return panel;
    }
}
