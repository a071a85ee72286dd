package de.welribex.ttd.ui.panel;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.panel.JImagePanel;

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

/**
 * Framed editor cell: corner images in the top and bottom strips, edge images on the left and
 * right, and a content panel in the middle. The title and the remove button sit in the top strip.
 */
public class ActionConfiguratorCellEditorPanel extends AbstractActionConfiguratorCellEditorPanel {

    /**
     * The title label.
     */
    private JLabel titleLabel;

    /**
     * The content panel.
     */
    private JPanel contentPanel;

    /**
     * The application context.
     */
    private ApplicationContext<?> applicationContext;

    /**
     * Creates a new action configurator cell editor panel.
     *
     * @param applicationContext The application context.
     * @param listener           An optional action listener that will be notified
     *                           if the remove action button is clicked.
     */
    public ActionConfiguratorCellEditorPanel(ApplicationContext<?> applicationContext, ActionListener listener) {
        // Must be assigned before initUI, which reads the localization provider and the DPI
        // multiplier through this field. Swapping the two lines throws a NullPointerException.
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
        ImageIcon topIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_top.png");
        ImageIcon leftIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_left.png");
        ImageIcon bottomIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_bottom.png");
        ImageIcon rightIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_right.png");
        ImageIcon topLeftIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_tl.png");
        ImageIcon bottomLeftIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_bl.png");
        ImageIcon topRightIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_tr.png");
        ImageIcon bottomRightIcon = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_br.png");

        /* Main panel. */
        JPanel outerPanel = new JPanel(new BorderLayout());
        outerPanel.setOpaque(false);
        outerPanel.setBorder(null);
        // mainPanel is inherited. The whole frame fills its center.
        mainPanel.add(outerPanel, BorderLayout.CENTER);

        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setOpaque(false);
        // The insets are 3 dots at the top and 5 on each side, with none at the bottom. At a DPI
        // multiplier above 1.5 that becomes 6 and 10 pixels.
        headerPanel.setBorder(BorderFactory.createEmptyBorder(getPixelsForDots(3), getPixelsForDots(5), 0,
                getPixelsForDots(5)));
        JImagePanel topPanel = new JImagePanel(new BorderLayout(), topIcon, true);
        topPanel.setBorder(null);
        // The width of 1 is ignored because BorderLayout stretches NORTH across the full width.
        // Only the height counts: 29 dots, or 58 pixels on high-DPI screens.
        topPanel.setPreferredSize(new Dimension(1, getPixelsForDots(29)));
        topPanel.add(new JLabel(topLeftIcon), BorderLayout.WEST);
        topPanel.add(headerPanel, BorderLayout.CENTER);
        topPanel.add(new JLabel(topRightIcon), BorderLayout.EAST);
        outerPanel.add(topPanel, BorderLayout.NORTH);

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setOpaque(false);
        outerPanel.add(contentPanel, BorderLayout.CENTER);

        JImagePanel leftPanel = new JImagePanel(leftIcon, true);
        leftPanel.setBorder(null);
        // The height of 1 is ignored because BorderLayout stretches WEST between the top and
        // bottom strips. The width of 27 dots sets the left edge; the right edge uses 26.
        leftPanel.setPreferredSize(new Dimension(getPixelsForDots(27), 1));
        outerPanel.add(leftPanel, BorderLayout.WEST);

        JImagePanel rightPanel = new JImagePanel(rightIcon, true);
        rightPanel.setBorder(null);
        rightPanel.setPreferredSize(new Dimension(getPixelsForDots(26), 1));
        outerPanel.add(rightPanel, BorderLayout.EAST);

        JImagePanel bottomPanel = new JImagePanel(new BorderLayout(), bottomIcon, true);
        bottomPanel.setBorder(null);
        // The bottom strip is 16 dots high and holds only the two corner images.
        bottomPanel.setPreferredSize(new Dimension(1, getPixelsForDots(16)));
        bottomPanel.add(new JLabel(bottomLeftIcon), BorderLayout.WEST);
        bottomPanel.add(new JLabel(bottomRightIcon), BorderLayout.EAST);
        outerPanel.add(bottomPanel, BorderLayout.SOUTH);

        /* Title label. */
        titleLabel = new JLabel();
        headerPanel.add(titleLabel, BorderLayout.CENTER);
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

        headerPanel.add(removeActionButton, BorderLayout.EAST);

        /* Add action listener to button. */
        if (listener != null) {
            removeActionButton.addActionListener(listener);
        }
    }

    /**
     * Sets the color for the content panel's border line.
     *
     * @param color The color.
     */
    public void setLineColor(Color color) {
        // This replaces any earlier border on each call. The 1-pixel width is not scaled by the
        // DPI multiplier.
        contentPanel.setBorder(BorderFactory.createLineBorder(color, 1));
    }

    /**
     * Sets the text shown by the panel's label and the optional icon for it.
     *
     * @param icon      The icon.
     * @param title     The text.
     * @param component The component to show in the content part.
     */
    public void setContent(ImageIcon icon, String title, Component component) {
        titleLabel.setText(title);
        titleLabel.setIcon(icon);
        // Clearing first ensures the content panel only ever holds the latest component.
        contentPanel.removeAll();
        contentPanel.add(component, BorderLayout.CENTER);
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
