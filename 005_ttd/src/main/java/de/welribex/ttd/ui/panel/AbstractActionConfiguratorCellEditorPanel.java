/*
 * Builds a transparent BorderLayout panel with hidden input and output slots at the top and
 * bottom, leaving the center for subclasses to fill through mainPanel. Each setter empties its
 * slot first, so a slot holds at most one component, and passing null hides the slot.
 */
package de.welribex.ttd.ui.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class AbstractActionConfiguratorCellEditorPanel {

	protected JPanel mainPanel;

	private JPanel inputPanel;
	private JPanel outputPanel;

	public AbstractActionConfiguratorCellEditorPanel() {
		initUI();
	}

	private void initUI() {
		// Created while the superclass constructor runs, so subclass constructors can already use
		// it.
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);
		mainPanel.setBorder(null);

		inputPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		inputPanel.setOpaque(false);
		inputPanel.setBorder(null);
		inputPanel.setVisible(false);
		mainPanel.add(inputPanel, BorderLayout.NORTH);

		outputPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		outputPanel.setOpaque(false);
		outputPanel.setBorder(null);
		outputPanel.setVisible(false);
		mainPanel.add(outputPanel, BorderLayout.SOUTH);
	}

	public void setInput(Component c) {
		inputPanel.removeAll();

		if (c == null) {
			inputPanel.setVisible(false);
		} else {
			inputPanel.setVisible(true);
			inputPanel.add(c);
		}
	}

	public void setOutput(Component c) {
		outputPanel.removeAll();

		if (c == null) {
			outputPanel.setVisible(false);
		} else {
			outputPanel.setVisible(true);
			outputPanel.add(c);
		}
	}

	public JPanel getPanel() {
		return mainPanel;
	}
}
