/*
 * Wraps the base panel's center in an image-drawn frame. The frame has a top strip with corner
 * images and a title row, left and right edge strips, a bottom strip with corners, and a bordered
 * content area inside. The title row holds a label and a remove button whose clicks go to the
 * listener passed in. setContent fills the title and content, and setLineColor outlines the
 * content. Sizes are given in dots and doubled on displays reporting a DPI multiplier of 2.
 */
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

public class ActionConfiguratorCellEditorPanel extends AbstractActionConfiguratorCellEditorPanel {

	private JLabel titleLabel;
	private JPanel contentPanel;

	private ApplicationContext<?> applicationContext;

	public ActionConfiguratorCellEditorPanel(ApplicationContext<?> applicationContext, ActionListener listener) {
		// Must be set before initUI, since the dot-to-pixel conversion and the button tooltip both
		// read it.
		this.applicationContext = applicationContext;

		initUI(listener);
	}

	private void initUI(ActionListener listener) {
		ImageIcon top = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_top.png");
		ImageIcon left = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_left.png");
		ImageIcon bottom = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_bottom.png");
		ImageIcon right = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_right.png");
		ImageIcon topLeft = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_tl.png");
		ImageIcon bottomLeft = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_bl.png");
		ImageIcon topRight = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_tr.png");
		ImageIcon bottomRight = ImageBuilder.buildFor("/resources/images/actionConfiguratorCellEditorPanel/action_configurator_panel_br.png");

		JPanel framePanel = new JPanel(new BorderLayout());
		framePanel.setOpaque(false);
		framePanel.setBorder(null);
		// mainPanel already exists because the superclass constructor ran first. The frame takes
		// the center slot between the input and output slots.
		mainPanel.add(framePanel, BorderLayout.CENTER);

		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.setOpaque(false);
		titlePanel.setBorder(BorderFactory.createEmptyBorder(getPixelsForDots(3), getPixelsForDots(5), 0, getPixelsForDots(5)));

		JImagePanel topPanel = new JImagePanel(new BorderLayout(), top, true);
		topPanel.setBorder(null);
		// The width of 1 is a placeholder: the north slot stretches the strip across the full
		// width and only the preferred height counts, which is 29 dots, or 58 pixels at double
		// DPI.
		topPanel.setPreferredSize(new Dimension(1, getPixelsForDots(29)));
		topPanel.add(new JLabel(topLeft), BorderLayout.WEST);
		topPanel.add(titlePanel, BorderLayout.CENTER);
		topPanel.add(new JLabel(topRight), BorderLayout.EAST);
		framePanel.add(topPanel, BorderLayout.NORTH);

		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setOpaque(false);
		framePanel.add(contentPanel, BorderLayout.CENTER);

		JImagePanel leftPanel = new JImagePanel(left, true);
		leftPanel.setBorder(null);
		// The east and west slots use only the preferred width, so this height of 1 is stretched
		// to fill.
		leftPanel.setPreferredSize(new Dimension(getPixelsForDots(27), 1));
		framePanel.add(leftPanel, BorderLayout.WEST);

		JImagePanel rightPanel = new JImagePanel(right, true);
		rightPanel.setBorder(null);
		rightPanel.setPreferredSize(new Dimension(getPixelsForDots(26), 1));
		framePanel.add(rightPanel, BorderLayout.EAST);

		JImagePanel bottomPanel = new JImagePanel(new BorderLayout(), bottom, true);
		bottomPanel.setBorder(null);
		bottomPanel.setPreferredSize(new Dimension(1, getPixelsForDots(16)));
		bottomPanel.add(new JLabel(bottomLeft), BorderLayout.WEST);
		bottomPanel.add(new JLabel(bottomRight), BorderLayout.EAST);
		framePanel.add(bottomPanel, BorderLayout.SOUTH);

		titleLabel = new JLabel();
		titlePanel.add(titleLabel, BorderLayout.CENTER);

		new JButton();
		JButton removeButton = new JButton();
		removeButton.setFocusPainted(false);
		removeButton.setBorderPainted(false);
		removeButton.setContentAreaFilled(false);
		removeButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove.png"));
		removeButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_pressed.png"));
		removeButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_remove_disabled.png"));
		// The tooltip is looked up by key from the localization provider.
		removeButton.setToolTipText(applicationContext.getLocalizationProvider().getLocalizedString("panel.ActionConfiguratorCellEditorPanel.button.removeAction"));
		titlePanel.add(removeButton, BorderLayout.EAST);

		// With a null listener the button is shown but does nothing when clicked.
		if (listener != null) {
			removeButton.addActionListener(listener);
		}
	}

	public void setLineColor(Color color) {
		contentPanel.setBorder(BorderFactory.createLineBorder(color, 1));
	}

	public void setContent(ImageIcon icon, String title, Component c) {
		titleLabel.setText(title);
		titleLabel.setIcon(icon);

		// The previous content is removed, so the area holds one component at a time.
		contentPanel.removeAll();
		contentPanel.add(c, BorderLayout.CENTER);
	}

	private int getPixelsForDots(int dots) {
		// Only a multiplier of exactly 2 scales the value. Any other value, 1.5 for instance,
		// returns the dots unchanged, so 5 dots stay 5 pixels.
		if (applicationContext.getUIManager().getDPIMultiplier() == 2f) {
			return 2 * dots;
		}
		return dots;
	}
}
