/*
 * Renders table cells for a file list: column 0 shows an icon, column 1 the file's display name
 * and column 2 its parent folder path. One shared panel is emptied and refilled for each cell,
 * using separate text panes for selected and unselected rows so the selection colour can stay on
 * the selected panes. Rows are striped with alternating backgrounds, with the stripe order
 * depending on the platform. The configurator constructor takes its panes from the UI toolbox,
 * while the action constructor uses lightweight label wrappers.
 */
package de.welribex.ttd.plugin.defaultActions.ui.renderer;

import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.constant.ColorConstants;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;

public class FileTableCellRenderer extends DefaultTableCellRenderer {
	/**
	 * A single panel serves every cell, so it must be cleared at the start of each render call.
	 */
	private JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	
	private JLabel iconLabel;
	private VariableTextPaneWrapper fileNameTextPane;
	private VariableTextPaneWrapper filePathTextPane;
	
	private VariableTextPaneWrapper selectedFileNameTextPane;
	private VariableTextPaneWrapper selectedFilePathTextPane;
	
	private Platform platform;
	
	/**
	 * Uses the toolbox text panes; each is disposed right after creation, and afterwards only its
	 * text, component and foreground are used here.
	 */
	public FileTableCellRenderer(ConfiguratorContext configuratorContext) {
		this();
		this.platform = configuratorContext.getPlatform();
		
		fileNameTextPane = configuratorContext.getUIToolbox().newVariableTextPane(null, false, false);
		fileNameTextPane.dispose();
		
		filePathTextPane = configuratorContext.getUIToolbox().newVariableTextPane(null, false, false);
		filePathTextPane.dispose();
		
		selectedFileNameTextPane = configuratorContext.getUIToolbox().newVariableTextPane(null, false, false);
		selectedFileNameTextPane.dispose();
		
		selectedFilePathTextPane = configuratorContext.getUIToolbox().newVariableTextPane(null, false, false);
		selectedFilePathTextPane.dispose();
	}

	/**
	 * Builds plain label-backed panes instead of toolbox text panes.
	 */
	public FileTableCellRenderer(ActionContext actionContext) {
		this();
		this.platform = actionContext.getPlatform();
		
		fileNameTextPane = newVariableTextPaneWrapper();
		filePathTextPane = newVariableTextPaneWrapper();
		
		selectedFileNameTextPane = newVariableTextPaneWrapper();
		selectedFilePathTextPane = newVariableTextPaneWrapper();
	}
	
	/**
	 * Called first by both public constructors to prepare the shared panel and icon label.
	 */
	private FileTableCellRenderer() {
		panel.setBorder(null);
		iconLabel = new JLabel("");
		iconLabel.setBorder(null);
		iconLabel.setOpaque(false);
	}


	@Override
	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
	) {
		// The selected panes follow the table's selection foreground; the comparison is by
		// reference, so the colour is set again only when a different Color object is returned.
		if (selectedFileNameTextPane.getForeground() != table.getSelectionForeground()) {
			selectedFileNameTextPane.setForeground(table.getSelectionForeground());
		}
		if (selectedFilePathTextPane.getForeground() != table.getSelectionForeground()) {
			selectedFilePathTextPane.setForeground(table.getSelectionForeground());
		}
		
		// Without this, components from the previously rendered cell would remain in the shared
		// panel.
		panel.removeAll();
		
		VariableTextPaneWrapper fileNamePane = fileNameTextPane;
		VariableTextPaneWrapper filePathPane = filePathTextPane;
		if (isSelected) {
			fileNamePane = selectedFileNameTextPane;
			filePathPane = selectedFilePathTextPane;
		}
		// Values are cast by column: column 0 must hold an Icon and columns 1 and 2 a File; other
		// columns get an empty panel.
		switch (column) {
		case 0:
			iconLabel.setIcon((Icon) value);
			panel.add(iconLabel);
			break;
		case 1:
			File file = (File) value;
			fileNamePane.setText(FileSystemView.getFileSystemView().getSystemDisplayName(file));
			panel.add(fileNamePane.getComponent());
			break;
		case 2:
			file = (File) value;
			// A file with no parent, such as a file system root, shows an empty path.
			if (file.getParentFile() != null) {
				filePathPane.setText(file.getParentFile().getPath());
			} else {
				filePathPane.setText("");
			}
			panel.add(filePathPane.getComponent());
			break;
		default:
			break;
		}
		
		if (isSelected) {
			panel.setBackground(table.getSelectionBackground());
		} else {
			// On MACOS even rows get the table background and odd rows BRIGHT_AND_SHINY; elsewhere
			// this is reversed, so on other platforms row 0 gives 0 % 2 = 0, which is not 1, and
			// gets BRIGHT_AND_SHINY.
			if (row % 2 == (platform == Platform.MACOS ? 0 : 1)) {
				panel.setBackground(table.getBackground());
			} else {
				panel.setBackground(ColorConstants.BRIGHT_AND_SHINY);
			}
		}

		return panel;
	}

	
	/**
	 * Wraps a non-opaque JLabel so the panel's stripe colour shows through; dispose and
	 * addKeyListener do nothing.
	 */
	private VariableTextPaneWrapper newVariableTextPaneWrapper() {
		return new VariableTextPaneWrapper() {
			private JLabel label = new JLabel();
			{
				label.setOpaque(false);
			}
			@Override
			public JComponent getComponent() {
				return label;
			}
			
			@Override
			public String getText() {
				return label.getText();
			}

			@Override
			public void setText(String text) {
				this.label.setText(text);
			}

			@Override
			public void setEnabled(boolean enabled) {
				this.label.setEnabled(enabled);
			}

			@Override
			public void setForeground(Color c) {
				this.label.setForeground(c);
			}

			@Override
			public Color getForeground() {
				return this.label.getForeground();
			}

			@Override
			public void dispose() {}

			@Override
			public void addKeyListener(KeyListener keyListener) {}
		};
	}
}
