/*
 * Renders task group names in a list, replacing two fixed group names with localized text and
 * giving one of them an icon. It returns the same panel for every row and rewrites the label's
 * text, icon and colours on each call. The icon image is loaded once, when the renderer is built.
 */
package de.welribex.ttd.ui.renderer;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.imaging.ImageBuilder;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * List cell renderer for the task group list. It replaces the default task group names with
 * translations to the user's language.
 */
public class GroupListCellRenderer extends JPanel implements ListCellRenderer<String> {

    private final JLabel groupLabel = new JLabel();

    private final ImageIcon allTasksImage = ImageBuilder.buildFor("/resources/group_icon_alltasks.png");

    private ApplicationContext<?> applicationContext;

    public GroupListCellRenderer(ApplicationContext<?> applicationContext) {
        this.applicationContext = applicationContext;
        setLayout(new BorderLayout());

        this.groupLabel.setOpaque(false);
        // Horizontal padding is getPixelsForDots(10) and vertical padding is getPixelsForDots(3).
        this.groupLabel.setBorder(BorderFactory.createEmptyBorder(applicationContext.getUIManager().getPixelsForDots(3), applicationContext.getUIManager().getPixelsForDots(10), applicationContext.getUIManager().getPixelsForDots(3), applicationContext.getUIManager().getPixelsForDots(10)));
        this.add(groupLabel, BorderLayout.WEST);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
        // The row starts as the raw value with no icon, so the all-tasks icon never leaks onto
        // later rows. The value must not be null, since equals is called on it.
        groupLabel.setText(value);
        groupLabel.setIcon(null);
        // Matching is exact and case-sensitive, and "Last import" gets localized text but no icon.
        if (value.equals("All tasks")) {
            groupLabel.setText(applicationContext.getLocalizationProvider().getLocalizedString("application.defaultTaskGroup"));
            groupLabel.setIcon(allTasksImage);
        } else if (value.equals("Last import")) {
            groupLabel.setText(applicationContext.getLocalizationProvider().getLocalizedString("application.importTaskGroup"));
        }
        setRowColorsAndStyles(list, index, isSelected);
        return this;
    }

    private void setRowColorsAndStyles(JList<? extends String> list, int index, boolean isSelected) {
        // Normal colours come first so every row starts clean, then selected rows take the list's
        // selection colours.
        setBackground(list.getBackground());
        groupLabel.setForeground(list.getForeground());
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            groupLabel.setForeground(list.getSelectionForeground());
        }
    }
}
