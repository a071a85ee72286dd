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
 * List cell renderer for the task groups
 * This class is part of "Task 'Til Dawn"
 * 
 */
public class GroupListCellRenderer extends JPanel implements ListCellRenderer<String> {
	
	/** The group label */
	private JLabel groupLabel = new JLabel();
	
	/** The image for the all tasks entry */
	private ImageIcon allTasksImage = ImageBuilder.buildFor("/resources/group_icon_alltasks.png");
	
	/** The {@link ApplicationContext} */
	private ApplicationContext<?> applicationContext;
	
	/**
	 * Creates a new GroupListCellRenderer
	 * 
	 * @param applicationContext Reference to the {@link ApplicationContext} to get resources and localization information
	 */
	public GroupListCellRenderer(ApplicationContext<?> applicationContext) {
		this.applicationContext = applicationContext;
		
		setLayout(new BorderLayout());
		
		groupLabel.setOpaque(false);
		// The inset is 3 dots top and bottom and 10 dots left and right, converted to pixels by
		// the UI manager.
		groupLabel.setBorder(BorderFactory.createEmptyBorder(applicationContext.getUIManager().getPixelsForDots(3), applicationContext.getUIManager().getPixelsForDots(10), applicationContext.getUIManager().getPixelsForDots(3), applicationContext.getUIManager().getPixelsForDots(10)));
		add(groupLabel, BorderLayout.WEST);
	}
	
	/** (non-Javadoc)
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
		groupLabel.setText(value);
		// The value "All tasks" is matched literally and shown under its localized name with its
		// own icon. Other groups show their value unchanged.
		if (value.equals("All tasks")) {
			groupLabel.setText(applicationContext.getLocalizationProvider().getLocalizedString("application.defaultTaskGroup"));
			groupLabel.setIcon(allTasksImage);
		} else {
			// The same panel is returned for every row, so the icon must be cleared here or the
			// all-tasks icon would stay on later rows.
			groupLabel.setIcon(null);
		}
		setRowColorsAndStyles(list, index, isSelected);
		return this;
	}
	
	/**
	 * Sets the row colors and fonts
	 * 
	 * @param list The list
	 * @param row Current row
	 * @param isSelected <code>true</code> if the row is currently selected, false otherwise
	 */
	private void setRowColorsAndStyles(JList<? extends String> list, int row, boolean isSelected) {
		// Plain colors are reset on every call so a row drawn earlier as selected does not keep
		// the selection colors.
		setBackground(list.getBackground());
		groupLabel.setForeground(list.getForeground());
		
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			groupLabel.setForeground(list.getSelectionForeground());
		}
	}
}
