/*
 * Shows an update notice window holding a headline with the application name and latest version, a
 * scrollable version-history list and two buttons. The constructor stores both strings, picks a
 * window icon by platform, then calls initUI, which assembles the north, center and south areas of
 * one padded panel. The history text is split into one list entry per line, and a custom renderer
 * styles each entry as either a tagged change line or a version header. Both buttons end by
 * disposing the window; the download button first asks the application to open a localized
 * downloads address.
 */
package de.welribex.base.util.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class UpdateInformationFrame extends AbstractApplicationWindow {
	
	private JButton remindMeLaterButton;
	private JButton downloadButton;

	/**
	 * Both strings must be assigned before initUI runs, because addInformationText reads
	 * latestVersion and fillHistoryList reads versionHistory during construction.
	 */
	private String latestVersion;
	private String versionHistory;
	
	/**
	 * versionHistory must be non-null, since fillHistoryList calls replaceAll on it without a
	 * check.
	 */
	public UpdateInformationFrame(String latestVersion, String versionHistory) {
		setAllowEscapeToCloseWindow(true);
		this.latestVersion = latestVersion;
		this.versionHistory = versionHistory;

		String iconFileName = null;
		// Only the MACOS platform gets the mac icon name; every other platform value falls through
		// to the windows icon name.
		switch (Starter.getApplication().getPlatform()) {
		case MACOS:   	iconFileName = "update_dialog_icon_mac.png"; break;
		default:		iconFileName = "update_dialog_icon_win.png"; break;
		}
		
		// The platform-specific icon is preferred, then the generic update icon; if neither
		// resource exists the window keeps its default icon.
		if (this.getClass().getResource("/resources/" + iconFileName) != null)
			this.setIconImage(ImageBuilder.buildFor("/resources/" + iconFileName).getImage());
		else if (this.getClass().getResource("/resources/update_dialog_icon.png") != null)
			this.setIconImage(ImageBuilder.buildFor("/resources/update_dialog_icon.png").getImage());
		
		initUI();
	}

	/**
	 * addDialogButtons must run before setDefaultButton and addActionListeners, because both
	 * dereference the button fields that it creates.
	 */
	private void initUI() {
		this.setTitle(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.title"));
		this.setLayout(new BorderLayout());
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addInformationText(contentPanel, BorderLayout.NORTH);
		addVersionHistory(contentPanel, BorderLayout.CENTER);
		addDialogButtons(contentPanel, BorderLayout.SOUTH);
		this.add(contentPanel, BorderLayout.CENTER);
		
		this.getRootPane().setDefaultButton(downloadButton);
		addActionListeners();
		// The preferred size is set before pack so that pack sizes the window to 640 by 480, while
		// the minimum of 400 by 300 limits later shrinking.
		this.setPreferredSize(new Dimension(640, 480));
		this.setMinimumSize(new Dimension(400, 300));
		this.pack();
	}

	private void addActionListeners() {
		remindMeLaterButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		downloadButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// A failure to open the address is swallowed, so the window still closes on
					// the next line either way.
					Starter.getApplication().openURL(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.url.downloadsUrl"));
				} catch (IOException e1) {
					// ignored
				}
				dispose();
			}
		});
	}

	private void addInformationText(JPanel parent, String location) {
		// The localized pattern is filled with two arguments in order: the application name, then
		// latestVersion.
		parent.add(new JLabel(getLocalizedString("window.UpdateInformationFrame.label.updateAvailable",
															getApplication().getApplicationName(),
															latestVersion)), location);
	}

	private void addVersionHistory(JPanel parent, String location) {
		JList<String> list = new JList<String>(new DefaultListModel<String>());
		// Both overrides report false so the list never paints a row as selected, even after
		// setSelectedIndex(0) below.
		list.setSelectionModel(new DefaultListSelectionModel() {
			
			@Override
			public boolean isSelectedIndex(int index) {
				// no selections should be painted
				return false;
			}
			
			@Override
			public boolean isSelectionEmpty() {
				// no selections should be painted
				return false;
			}
		});
		
		/**
		 * Renders the list in a custom way. The list has the following design:
		 * 
		 * Version 1.2		 -> Version header - header font, no icon
		 * 
		 *         [new] ...  -> Small icon + "New:" + rest of string
		 * 		  [fixed] ...
		 * 		  [improved] ...
		 * 
		 * Version 1.1
		 * 
		 * 		  [new] ...
		 * 		  [fixed] ...  -> Each line gets its icon, "Fixed:" prefix and the rest 
		 * 		  [improved] ...
		 * 
		 * (and so forth)
		 * 
		 * A line starting with none of the markers [new], [improved] and [fixed]
		 * is considered to be a version header.
		 */
		 list.setCellRenderer(new DefaultListCellRenderer() {
			
			private JLabel label;
			// Headers use the default font size and change lines the medium size; all icons,
			// prefixes and borders are built once per renderer, not per cell.
			private final Font headerFont = UpdateInformationFrame.this.getUIManager().getFont(UIManager.FontSize.DEFAULT);
			private final Font entryFont = UpdateInformationFrame.this.getUIManager().getFont(UIManager.FontSize.MEDIUM);
			
			private final Icon newIcon = ImageBuilder.buildFor("/resources/version_history_new.png");
			private final Icon improvedIcon = ImageBuilder.buildFor("/resources/version_history_improved.png");
			private final Icon fixedIcon = ImageBuilder.buildFor("/resources/version_history_fixed.png");
			
			private final String newString = Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.label.new");
			private final String improvedString = Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.label.improved");
			private final String fixedString = Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.label.fixed");
			
			
			private final Border headerBorder = BorderFactory.createEmptyBorder(3, 3, 3, 1);
			private final Border entryBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// isSelected is forced to false so the base renderer never applies selection
				// colors; the returned label is the renderer itself and is reused for every row.
				label = (JLabel) super.getListCellRendererComponent(list, value, index, false, cellHasFocus);
				if (value == null)
					return label;
				
				// Entry font and border are reset on every call because the reused label may still
				// carry header styling from the previous row.
				label.setFont(entryFont);
				label.setBorder(entryBorder);
				
				// Each marker's length is cut off before trimming; for example "[fixed] Crash on
				// start" drops 7 characters and becomes the fixed prefix + ": Crash on start" with
				// the fixed icon.
				if (value.toString().startsWith("[new]")) {
					label.setText(newString + ": " + value.toString().substring(5).trim());
					label.setIcon(newIcon);				
				}
				else if (value.toString().startsWith("[improved]")) {
					label.setText(improvedString + ": " + value.toString().substring(10).trim());
					label.setIcon(improvedIcon);				
				}
				else if (value.toString().startsWith("[fixed]")) {
					label.setText(fixedString + ": " + value.toString().substring(7).trim());
					label.setIcon(fixedIcon);				
				}
				else {
					// Any line without a marker, including an empty line, is drawn as a header
					// with no icon set here.
					label.setText(value.toString());
					label.setFont(headerFont);
					label.setBorder(headerBorder);
				}		
				
				return label;
			}
		});
		
		fillHistoryList(list, versionHistory);
		
		list.setSelectedIndex(0);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(list);
		parent.add(scrollPane, location);
	}

	private void addDialogButtons(JPanel parent, String location) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		remindMeLaterButton = new JButton(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.button.remindMeLater"));
		downloadButton = new JButton(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.button.downloadNow"));
		
		buttonPanel.add(remindMeLaterButton);
		buttonPanel.add(downloadButton);
		
		parent.add(buttonPanel, location);
	}
	
	private void fillHistoryList(JList<String> list, String versionHistory) {
		// Carriage returns are removed first so CRLF input splits the same as LF; each line is
		// trimmed, so leading spaces before a marker do not stop it matching.
		versionHistory = versionHistory.replaceAll("\\r", "");
		for (String line : versionHistory.split("\n")) {
			((DefaultListModel<String>) list.getModel()).addElement(line.trim());
		}
	}
}
