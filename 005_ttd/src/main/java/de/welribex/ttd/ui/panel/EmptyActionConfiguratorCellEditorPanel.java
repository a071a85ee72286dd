/*
 * Builds a cell-editor row for an empty action slot: a strip drawn from left, background and right
 * image pieces, holding a title label and a small remove button. It reuses the inherited
 * mainPanel. setContent changes the title's text and icon, and the remove button forwards its
 * clicks to the listener given at construction.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.panel.JImagePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EmptyActionConfiguratorCellEditorPanel extends AbstractActionConfiguratorCellEditorPanel {

    private JLabel titleLabel;
    /**
     * Used for localized tooltip text and for the DPI check in getPixelsForDots.
     */
    private ApplicationContext<?> applicationContext;

    /**
     * Creates a new EmptyActionConfiguratorCellEditorPanel.
     *
     * @param applicationContext The currently active ApplicationContext to utilize for screen
     * scaling as well as localization.
     */
    public EmptyActionConfiguratorCellEditorPanel(ApplicationContext<?> applicationContext, ActionListener actionListener) {
        // initUI and getPixelsForDots read this field, so it must be assigned before initUI runs.
        this.applicationContext = applicationContext;
        initUI(actionListener);
    }

    private void initUI(ActionListener actionListener) {
        final ImageIcon borderImageLeft = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/empty_action_configurator_panel_left.png");
        final ImageIcon borderImageBackground = ImageBuilder
                .buildFor("/resources/images/actionConfiguratorCellEditorPanel/empty_action_configurator_panel_background.png");
        final ImageIcon borderImageRight = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/empty_action_configurator_panel_right.png");

        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.setOpaque(false);
        labelPanel.setBorder(BorderFactory.createEmptyBorder(0, getPixelsForDots(5), 0, getPixelsForDots(5)));

        // The strip is a JImagePanel built with the background image, with the end-cap images as
        // fixed labels on its west and east sides.
        JImagePanel labelCenterPanel = new JImagePanel(new BorderLayout(), borderImageBackground, true);
        labelCenterPanel.setBorder(null);
        // Width 1 leaves the width to the layout. The height is 30 dots, which becomes 60 pixels
        // at a 2.0 DPI multiplier.
        labelCenterPanel.setPreferredSize(new Dimension(1, getPixelsForDots(30)));
        labelCenterPanel.add(new JLabel(borderImageLeft), BorderLayout.WEST);
        labelCenterPanel.add(labelPanel, BorderLayout.CENTER);
        labelCenterPanel.add(new JLabel(borderImageRight), BorderLayout.EAST);

        // The strip fills the center of the inherited mainPanel.
        mainPanel.add(labelCenterPanel, BorderLayout.CENTER);

        titleLabel = new JLabel();
        labelPanel.add(titleLabel, BorderLayout.CENTER);

        JButton removeActionButton = new JButton();
        removeActionButton = new JButton();
        removeActionButton.setFocusPainted(false);
        removeActionButton.setBorderPainted(false);
        removeActionButton.setContentAreaFilled(false);
        removeActionButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove.png"));
        removeActionButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_pressed.png"));
        removeActionButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_disabled.png"));
        removeActionButton.setToolTipText(applicationContext.getLocalizationProvider()
                .getLocalizedString("panel.ActionConfiguratorCellEditorPanel.button.removeAction"));

        // The button sits at the east edge of the label area, and the title takes the rest of the
        // width.
        labelPanel.add(removeActionButton, BorderLayout.EAST);

        // With a null listener the button is still shown but its clicks do nothing.
        if (actionListener != null) {
            removeActionButton.addActionListener(actionListener);
        }
    }

    /**
     * Method responsible for configuring the EmptyActionConfiguratorCellEditorPanel for display/editing.
     *
     * @param icon The icon to display within the EmptyActionConfiguratorCellEditorPanel.
     * @param title The title to display within the EmptyActionConfiguratorCellEditorPanel.
     */
    public void setContent(ImageIcon icon, String title) {
        // Both values replace whatever a previous call set, so the same panel can be reconfigured
        // for each cell.
        this.titleLabel.setText(title);
        this.titleLabel.setIcon(icon);
    }

    /**
     * Doubles the value only when the DPI multiplier is exactly 2.0, so 5 becomes 10. Any other
     * multiplier, such as 1.5, returns dots unchanged.
     */
    private int getPixelsForDots(int dots) {
        if (applicationContext.getUIManager().getDPIMultiplier() == 2.0f) {
            return dots * 2;
        }
        return dots;
    }
}
