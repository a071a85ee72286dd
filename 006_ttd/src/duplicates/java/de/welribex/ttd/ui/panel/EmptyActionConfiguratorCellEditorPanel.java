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

/**
 * Single-strip cell with a left and right end image around a tiled background. It holds a title
 * and a remove button but has no content area.
 */
public class EmptyActionConfiguratorCellEditorPanel extends AbstractActionConfiguratorCellEditorPanel {

    /**
     * The title label.
     */
    private JLabel titleLabel;

    /**
     * The application context.
     */
    private ApplicationContext<?> applicationContext;

    /**
     * Creates a new empty action configurator cell editor panel.
     *
     * @param applicationContext The application context.
     * @param listener           An optional action listener that will be notified
     *                           if the remove action button is clicked.
     */
    public EmptyActionConfiguratorCellEditorPanel(ApplicationContext<?> applicationContext,
                                                  ActionListener listener) {
        // Must be assigned before initUI, which reads the DPI multiplier and localization provider
        // through this field.
        this.applicationContext = applicationContext;

        initUI(listener);
    }

    /**
     * Initializes the panel's user interface.
     *
     * @param listener An optional action listener that will be notified
     *                 if the remove action button is clicked.
     */
    private void initUI(ActionListener listener) {
        /* Image icons. */
        ImageIcon emptyActionConfiguratorPanelLeftIcon = ImageBuilder.buildFor(
                "/resources/images/actionConfiguratorCellEditorPanel/empty_action_configurator_panel_left.png");
        ImageIcon emptyActionConfiguratorPanelBackgroundIcon = ImageBuilder.buildFor(
                "/resources/images/actionConfiguratorCellEditorPanel/empty_action_configurator_panel_background.png");
        ImageIcon emptyActionConfiguratorPanelRightIcon = ImageBuilder.buildFor(
                "/resources/images/actionConfiguratorCellEditorPanel/empty_action_configurator_panel_right.png");

        /* Main panel. */
        JPanel notDraggablePanel = new JPanel(new BorderLayout());
        notDraggablePanel.setOpaque(false);
        // Pads the title and button 5 dots from each end image, or 10 pixels at a DPI multiplier
        // above 1.5.
        notDraggablePanel.setBorder(BorderFactory.createEmptyBorder(0, getPixelsForDots(5), 0, getPixelsForDots(5)));
        JImagePanel emptyPanel = new JImagePanel(new BorderLayout(), emptyActionConfiguratorPanelBackgroundIcon, true);
        emptyPanel.setBorder(null);
        // The width of 1 is ignored because BorderLayout stretches CENTER. The height is 30 dots,
        // or 60 pixels on high-DPI screens.
        emptyPanel.setPreferredSize(new Dimension(1, getPixelsForDots(30)));
        emptyPanel.add(new JLabel(emptyActionConfiguratorPanelLeftIcon), BorderLayout.WEST);
        emptyPanel.add(notDraggablePanel, BorderLayout.CENTER);
        emptyPanel.add(new JLabel(emptyActionConfiguratorPanelRightIcon), BorderLayout.EAST);
        // mainPanel is inherited. The strip fills its center.
        mainPanel.add(emptyPanel, BorderLayout.CENTER);

        /* Title label. */
        titleLabel = new JLabel();
        notDraggablePanel.add(titleLabel, BorderLayout.CENTER);
        /* Remove button. */

        new JButton();
        JButton removeActionButton = new JButton();
        removeActionButton.setFocusPainted(false);
        removeActionButton.setBorderPainted(false);
        removeActionButton.setContentAreaFilled(false);
        removeActionButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove.png"));
        removeActionButton.setPressedIcon(ImageBuilder.buildFor(
                "/resources/images/buttons/small_action_remove_pressed.png"));
        removeActionButton.setDisabledIcon(ImageBuilder.buildFor(
                "/resources/images/buttons/small_action_remove_disabled.png"));
        removeActionButton.setToolTipText(applicationContext.getLocalizationProvider().getLocalizedString(
                "panel.ActionConfiguratorCellEditorPanel.button.removeAction"));

        notDraggablePanel.add(removeActionButton, BorderLayout.EAST);

        /* Add action listener to button. */
        if (listener != null) {
            removeActionButton.addActionListener(listener);
        }
    }

    /**
     * Sets the text shown by the panel's label and the optional icon for it.
     *
     * @param icon  The icon.
     * @param title The text.
     */
    public void setContent(ImageIcon icon, String title) {
        // Unlike the framed cell, this only updates the label because there is no content
        // component to replace.
        titleLabel.setText(title);
        titleLabel.setIcon(icon);
    }

    /**
     * Returns the dimension in pixels for the provided dimension in dots.
     *
     * @param dots The dimension in dots.
     * @return The dimension in pixels.
     */
    private Dimension getPixelsForDots(Dimension dots) {
        return new Dimension(getPixelsForDots(dots.width), getPixelsForDots(dots.height));
    }

    /**
     * Returns the size in pixels for the provided size in dots.
     *
     * @param dots The size in dots.
     * @return The size in pixels.
     */
    private int getPixelsForDots(int dots) {
        /* Use two pixels per dot on high-DPI screens. */
        if (applicationContext.getUIManager().getDPIMultiplier() > 1.5f) {
            return dots * 2;
        }
        return dots;
    }

}
