/*
 * Renders list cells as a panel holding one left-aligned label whose text and icon subclasses
 * supply for each value. The same panel is returned for every cell, so each call overwrites the
 * label's text, icon and colours. Row colours follow the list's normal or selection colours,
 * depending on whether the row is selected.
 */
package de.welribex.ttd.ui.renderer;

import de.welribex.base.ui.UIManager;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Base cell renderer that provides a simple string representation and an icon from the subclass.
 */
public abstract class AbstractListCellRenderer<T> extends JPanel implements ListCellRenderer<T> {

    private final JLabel label = new JLabel();

    public AbstractListCellRenderer(UIManager uiManager, UIManager.FontSize fontFormat) {
        setLayout(new BorderLayout());
        label.setOpaque(false);
        // Pads the label by getPixelsForDots(3) on all four sides and uses the font for the given
        // size format.
        label.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(3), uiManager.getPixelsForDots(3), uiManager.getPixelsForDots(3), uiManager.getPixelsForDots(3)));
        label.setFont(uiManager.getFont(fontFormat));
        this.add(label, BorderLayout.WEST);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        // Text and icon are both set on every call, because the reused label would otherwise keep
        // the previous row's values.
        this.label.setText(getDisplayableString(value, index));
        this.label.setIcon(getIconForValue(value, index, isSelected));
        setRowColorsAndStyles(list, index, isSelected);
        return this;
    }

    /**
     * Returns the String that represents the given value.
     */
    protected abstract String getDisplayableString(T value, int index);

    /**
     * Returns the icon that represents the given value in the given state.
     */
    protected abstract ImageIcon getIconForValue(T value, int index, boolean isSelected);

    private void setRowColorsAndStyles(JList<? extends T> list, int index, boolean isSelected) {
        // Normal colours are set first so a previously selected row's colours never carry over,
        // and selected rows then override them.
        setBackground(list.getBackground());
        this.label.setForeground(list.getForeground());
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            this.label.setForeground(list.getSelectionForeground());
        }
    }

}
