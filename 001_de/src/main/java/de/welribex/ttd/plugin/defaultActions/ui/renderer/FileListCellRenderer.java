/*
 * Renders each File in a JList as one row: its system icon on the left, display name in the centre
 * and parent folder path on the right. It keeps two pairs of text panes, one for ordinary rows and
 * one for selected rows, and on every call swaps the matching pair into this single panel, which
 * is reused for all rows. Both public constructors run the private constructor first for layout
 * and border, then fill the four pane fields that getListCellRendererComponent reads. Rows
 * alternate between the list background and a fixed colour unless selected.
 */
package de.welribex.ttd.plugin.defaultActions.ui.renderer;

import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.constant.ColorConstants;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.filechooser.FileSystemView;

public class FileListCellRenderer extends JPanel implements ListCellRenderer<File> {
	

	/**
	 * Shown when FileSystemView gives no icon; null in the action-context variant, so such rows
	 * show no icon there.
	 */
	private ImageIcon missingFileIcon;

	private JLabel iconLabel;
	private VariableTextPaneWrapper fileNameTextPane;
	private VariableTextPaneWrapper filePathTextPane;
	
	/**
	 * Pair placed in the row when isSelected is true; its foreground follows the list's selection
	 * foreground.
	 */
	private VariableTextPaneWrapper selectedFileNameTextPane;
	private VariableTextPaneWrapper selectedFilePathTextPane;
	
	/**
	 * Constructs one file rendering cell renderer.
	 * 
	 * @param context
	 *            Pass in the configurator context if this renderer is used
	 *            inside of action configurators.
	 */
	public FileListCellRenderer(ConfiguratorContext context) {
		this();
		
        // All four panes are built the same way, so normal and selected rows differ only in
        // colour.
        fileNameTextPane = context.getUIToolbox().newVariableTextPane(null, false, false);
		fileNameTextPane.dispose();
		filePathTextPane = context.getUIToolbox().newVariableTextPane(null, false, false);
		filePathTextPane.dispose();
        
        selectedFileNameTextPane = context.getUIToolbox().newVariableTextPane(null, false, false);
        selectedFileNameTextPane.dispose();
        // Red is only a starting value; the first render replaces it with the list's selection
        // foreground.
        selectedFileNameTextPane.setForeground(Color.RED);
        
        selectedFilePathTextPane = context.getUIToolbox().newVariableTextPane(null, false, false);
        selectedFilePathTextPane.dispose();
        selectedFilePathTextPane.setForeground(Color.RED);
        
        // Loaded through the toolbox relative to this class; it is the fallback used when no
        // system icon is found.
        missingFileIcon = context.getUIToolbox().getImageFromResource(this.getClass(), "/de/welribex/ttd/plugin/defaultActions/resources/images/misc/missing_file.png");
	}
	
	/**
	 * This constructor variant is intended to be used with an action context;
	 * it renders text with plain labels and has no missing file icon.
	 */
	public FileListCellRenderer(ActionContext context) {
		this();
		
		fileNameTextPane = newVariableTextPaneWrapper();
		filePathTextPane = newVariableTextPaneWrapper();
		
		selectedFileNameTextPane = newVariableTextPaneWrapper();
		selectedFilePathTextPane = newVariableTextPaneWrapper();
		
		missingFileIcon = null;
	}
	
	/**
	 * Sets up only layout, border and icon label, leaving the pane fields and icon unset, so it is
	 * private and run first by both public constructors.
	 */
	private FileListCellRenderer() {
		setOpaque(true);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		iconLabel = new JLabel();
		iconLabel.setOpaque(false);
	}
	
	@Override
	public Component getListCellRendererComponent(JList<? extends File> list, File file, int index, boolean isSelected, boolean cellHasFocus) {
		// Update colors only if selection colors changed.
		if (selectedFileNameTextPane.getForeground() != list.getSelectionForeground()) {
			selectedFileNameTextPane.setForeground(list.getSelectionForeground());
		}
		if (selectedFilePathTextPane.getForeground() != list.getSelectionForeground()) {
			selectedFilePathTextPane.setForeground(list.getSelectionForeground());
		}
		
		// The same panel serves every row, so the previous row's children are removed before this
		// row's pane pair is added.
		removeAll();
		
		VariableTextPaneWrapper fileNamePane = fileNameTextPane;
		VariableTextPaneWrapper filePathPane = filePathTextPane;
		
		if (isSelected) {
			fileNamePane = selectedFileNameTextPane;
			filePathPane = selectedFilePathTextPane;
		}
		
		add(iconLabel, BorderLayout.WEST);
		add(fileNamePane.getComponent(), BorderLayout.CENTER);
		add(filePathPane.getComponent(), BorderLayout.EAST);
		
		Icon icon = null;
		
		// Skip the system icon lookup for paths containing the record
		// separator character.
		if (!file.getPath().contains("\u001E")) {
			// When the path holds that character, icon stays null and the fallback is used.
			icon = FileSystemView.getFileSystemView().getSystemIcon(file);
		}
		
		if (icon == null) {
			// Fall back to the missing file icon.
			icon = missingFileIcon;
		}
		
		iconLabel.setIcon(icon);
		// The name comes from FileSystemView, so it matches how the platform shows the file.
		fileNamePane.setText(FileSystemView.getFileSystemView().getSystemDisplayName(file));
		
		// A root or bare file name has no parent, so the path is cleared instead of keeping the
		// previous row's text in the reused pane.
		if (file.getParentFile() != null) {
			filePathPane.setText(file.getParentFile().getPath());
		} else {
			filePathPane.setText("");
		}
		
		// Selection background, otherwise alternating row colors.
		if (isSelected) {
			setBackground(list.getSelectionBackground());
		} else {
			// For example rows 0, 2 and 4 use the list background, while rows 1 and 3 use the
			// fixed colour.
			if (index % 2 == 0) {
				setBackground(list.getBackground());
			} else {
				setBackground(ColorConstants.BRIGHT_AND_SHINY);
			}
		}
		
		// The same panel object is returned for every row, set up for the current one.
		return this;
	}
	
	/**
	 * Builds a pane backed by a non-opaque JLabel, so the row background set on the panel shows
	 * through the text.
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
				label.setText(text);
			}
			
			public void setEnabled(boolean enabled) {
				label.setEnabled(enabled);
			}

			@Override
			public void addKeyListener(KeyListener listener) {
				label.addKeyListener(listener);
			}

			@Override
			public void setForeground(Color c) {
				label.setForeground(c);
			}

			@Override
			public Color getForeground() {
				return label.getForeground();
			}

			@Override
			public void dispose() {
				// Nothing to dispose.
			}
		};
	}

}
