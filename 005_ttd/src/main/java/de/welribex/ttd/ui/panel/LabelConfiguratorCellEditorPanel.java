/*
 * Builds a cell-editor row for a label entry: a bordered strip made from left, background and
 * right image pieces, with a solid background color and light-gray lines at top and bottom. Inside
 * it, a component area sits next to a small remove button. setContent refills the component area
 * with the icon label and a component supplied by the caller. The remove button forwards its
 * clicks to the listener given at construction. getPanel returns the inherited mainPanel that
 * holds the strip.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.panel.JImagePanel;
import de.welribex.ttd.constant.TaskTillDawnConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabelConfiguratorCellEditorPanel extends AbstractActionConfiguratorCellEditorPanel {

    private JLabel titleLabel;
    /**
     * Receives titleLabel on the west and the caller's component in the center; it is emptied and
     * refilled on each setContent call.
     */
    private JPanel componentPanel;
    /**
     * Used for the localized tooltip text and for the DPI check in getPixelsForDots.
     */
    private ApplicationContext<?> applicationContext;

    /**
     * Creates a new LabelConfiguratorCellEditorPanel.
     *
     * @param applicationContext The currently active ApplicationContext to utilize for screen
     * scaling as well as localization.
     */
    public LabelConfiguratorCellEditorPanel(ApplicationContext<?> applicationContext, ActionListener actionListener) {
        // Must be assigned before initUI, which reads it through getPixelsForDots and the
        // localization provider.
        this.applicationContext = applicationContext;
        initUI(actionListener);
    }

    private void initUI(ActionListener actionListener) {
        final ImageIcon borderImageLeft = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/label_action_configurator_panel_left.png");
        final ImageIcon borderImageBackground = ImageBuilder
                .buildFor("/resources/images/actionConfiguratorCellEditorPanel/label_action_configurator_panel_background.png");
        final ImageIcon borderImageRight = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/label_action_configurator_panel_right.png");

        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.setOpaque(false);
        labelPanel.setBorder(BorderFactory.createEmptyBorder(0, getPixelsForDots(5), 0, getPixelsForDots(5)));

        // Transparent and borderless, so the strip's background image and color show through
        // behind the caller's component.
        componentPanel = new JPanel(new BorderLayout());
        componentPanel.setBorder(null);
        componentPanel.setOpaque(false);

        labelPanel.add(componentPanel, BorderLayout.CENTER);

        JImagePanel labelCenterPanel = new JImagePanel(new BorderLayout(), borderImageBackground, true);
        // The strip is opaque and filled with the constant BRIGHT_AND_SHINY color, and a 1-pixel
        // light-gray line marks its top and bottom edges.
        labelCenterPanel.setOpaque(true);
        labelCenterPanel.setBackground(TaskTillDawnConstants.BRIGHT_AND_SHINY);
        labelCenterPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));
        // Width 1 leaves the width to the layout, and the height is 30 dots, doubled to 60 at a
        // 2.0 DPI multiplier.
        labelCenterPanel.setPreferredSize(new Dimension(1, getPixelsForDots(30)));
        labelCenterPanel.add(new JLabel(borderImageLeft), BorderLayout.WEST);
        labelCenterPanel.add(labelPanel, BorderLayout.CENTER);
        labelCenterPanel.add(new JLabel(borderImageRight), BorderLayout.EAST);

        // The finished strip fills the center of the inherited mainPanel.
        mainPanel.add(labelCenterPanel, BorderLayout.CENTER);

        // The label is not added here; setContent places it into componentPanel on each call.
        titleLabel = new JLabel();

        JButton removeActionButton = new JButton();
        removeActionButton = new JButton();
        removeActionButton.setFocusPainted(false);
        removeActionButton.setBorderPainted(false);
        removeActionButton.setContentAreaFilled(false);
        removeActionButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove.png"));
        removeActionButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_pressed.png"));
        removeActionButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_disabled.png"));
        removeActionButton.setToolTipText(applicationContext.getLocalizationProvider()
                .getLocalizedString("panel.LabelConfiguratorCellEditorPanel.button.removeLabel"));

        // The button sits at the east edge, outside componentPanel, so setContent's removeAll
        // never removes it.
        labelPanel.add(removeActionButton, BorderLayout.EAST);

        // With a null listener the button is still shown but its clicks do nothing.
        if (actionListener != null) {
            removeActionButton.addActionListener(actionListener);
        }
    }

    /**
     * Method responsible for configuring the LabelConfiguratorCellEditorPanel for display/editing.
     *
     * @param icon The icon to display within the LabelConfiguratorCellEditorPanel.
     * @param component The Component to display within the LabelConfiguratorCellEditorPanel.
     */
    public void setContent(ImageIcon icon, Component component) {
        // Clearing first keeps repeated calls from stacking components. titleLabel is the same
        // instance each time and is added back below.
        componentPanel.removeAll();

        // Only the icon is set; titleLabel never receives text, so the caller's component provides
        // the visible content.
        this.titleLabel.setIcon(icon);
        componentPanel.add(this.titleLabel, BorderLayout.WEST);
        componentPanel.add(component, BorderLayout.CENTER);
    }

    @Override
    public JPanel getPanel() {
        // Returns the inherited mainPanel, which holds the image strip built in initUI.
        return mainPanel;
    }

    /**
     * Doubles the value only when the DPI multiplier is exactly 2.0, so 5 becomes 10. Any other
     * multiplier returns dots unchanged.
     */
    private int getPixelsForDots(int dots) {
        if (applicationContext.getUIManager().getDPIMultiplier() == 2.0f) {
            return dots * 2;
        }
        return dots;
    }
}
