/*
 * Builds a horizontal bar for a table cell editor out of a left end image, a background image that
 * holds the content, and a right end image. The content area shows an icon label and a component
 * that the caller passes to setContent, with a remove button on its right that fires the listener
 * given to the constructor. The finished bar sits in the mainPanel inherited from the superclass,
 * which getPanel returns. Every size in dots passes through getPixelsForDots, which doubles it on
 * high-DPI screens.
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
    private JPanel componentPanel;
    private ApplicationContext<?> applicationContext;

    public LabelConfiguratorCellEditorPanel(ApplicationContext<?> applicationContext, ActionListener actionListener) {
        this.applicationContext = applicationContext;
        initUI(actionListener);
    }

    /**
     * Nests componentPanel inside barContentPanel, and that inside actionBar between the two end
     * images; setContent later fills componentPanel, so it must exist before any call to
     * setContent.
     */
    private void initUI(ActionListener actionListener) {
        ImageIcon barLeftImageIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/label_action_configurator_panel_left.png");
        ImageIcon barContentImageIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/label_action_configurator_panel_background.png");
        ImageIcon barRightImageIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/label_action_configurator_panel_right.png");

        JPanel barContentPanel = new JPanel(new BorderLayout());
        barContentPanel.setOpaque(false);
        // Keeps 5 dots of horizontal padding on each side so the content does not touch the end
        // images; this is 10 pixels when the DPI multiplier is above 1.5.
        barContentPanel.setBorder(BorderFactory.createEmptyBorder(0, getPixelsForDots(5), 0, getPixelsForDots(5)));

        componentPanel = new JPanel(new BorderLayout());
        componentPanel.setBorder(null);
        componentPanel.setOpaque(false);
        barContentPanel.add(componentPanel, BorderLayout.CENTER);

        JImagePanel actionBar = new JImagePanel(new BorderLayout(), barContentImageIcon, true);
        actionBar.setOpaque(true);
        actionBar.setBackground(TaskTillDawnConstants.BRIGHT_AND_SHINY);
        actionBar.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));
        // The height is 30 dots, which becomes 60 pixels when the DPI multiplier is above 1.5.
        actionBar.setPreferredSize(new Dimension(1, getPixelsForDots(30)));
        actionBar.add(new JLabel(barLeftImageIcon), BorderLayout.WEST);
        actionBar.add(barContentPanel, BorderLayout.CENTER);
        actionBar.add(new JLabel(barRightImageIcon), BorderLayout.EAST);

        mainPanel.add(actionBar, BorderLayout.CENTER);

        titleLabel = new JLabel();
        JButton removeButton = new JButton();
        removeButton = new JButton();
        removeButton.setFocusPainted(false);
        removeButton.setBorderPainted(false);
        removeButton.setContentAreaFilled(false);
        removeButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove.png"));
        removeButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_pressed.png"));
        removeButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_disabled.png"));
        removeButton.setToolTipText(applicationContext.getLocalizationProvider().getLocalizedString("panel.LabelConfiguratorCellEditorPanel.button.removeLabel"));
        barContentPanel.add(removeButton, BorderLayout.EAST);

        // With a null listener the button still appears but clicking it does nothing.
        if(actionListener != null) {
            removeButton.addActionListener(actionListener);
        }
    }

    /**
     * Clears componentPanel first, so each call replaces the earlier icon and component instead of
     * adding to them; the same titleLabel instance is reused with the new icon.
     */
    public void setContent(ImageIcon imageIcon, Component component) {
        componentPanel.removeAll();
        titleLabel.setIcon(imageIcon);

        componentPanel.add(titleLabel, BorderLayout.WEST);
        componentPanel.add(component, BorderLayout.CENTER);
    }

    @Override
    public JPanel getPanel() {
        return mainPanel;
    }

    /**
     * Uses a single threshold rather than scaling: a multiplier of 2.0 turns 5 dots into 10
     * pixels, while exactly 1.5 leaves them at 5.
     */
    private int getPixelsForDots(int dots) {
        if(applicationContext.getUIManager().getDPIMultiplier() > 1.5f) {
            return 2 * dots;
        }
        return dots;
    }
}
