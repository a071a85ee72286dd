/*
 * Shows a window announcing a newer version, with a label naming the application and the latest
 * version, a scrollable version history and two buttons. The history text is split into one list
 * row per line. A custom renderer turns lines starting with "[new]", "[improved]" or "[fixed]"
 * into entries with an icon and a localized prefix, and shows any other line as a section header
 * in the larger font. "Remind me later" just closes the window, while "Download now" opens a
 * localized URL and then closes it.
 */
package de.welribex.base.util.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.base.application.ApplicationContext;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

public class UpdateInformationFrame<T extends ApplicationContext<?>> extends AbstractApplicationWindow<T> {

	private String latestVersion;
	private String versionHistory;
	private JButton remindMeLaterButton;
	private JButton downloadButton;
	
	
	/**
	 * Creates a new UpdateInformationFrame
	 * @param versionHistory 
	 * @param latestVersionNumber 
	 */
	public UpdateInformationFrame(T applicationContext, String latestVersionNumber, String versionHistory) {
		super(applicationContext);
		this.setAllowEscapeToCloseWindow(true);
		this.latestVersion = latestVersionNumber;
		this.versionHistory = versionHistory;
		// Picks an icon file name per platform: macOS gets the mac name, and Windows and every
		// other platform fall through to the Windows name.
		String winIconName = null;
		String macIconName = null;
		switch (Starter.getApplication().getPlatform()) {
			case MACOS: 
				macIconName = "update_dialog_icon_mac.png";
				break;
			case WINDOWS:
			default:
				winIconName = "update_dialog_icon_win.png";
				break;
		}
		this.initUI();
	}
	
	
	/**
	 * Initializes the user interface
	 */
	private void initUI() {
		this.setTitle(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.title"));
		this.setLayout(new BorderLayout());
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout());
		// This padding is a fixed 10 pixels, unlike the dot-scaled spacing used elsewhere.
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addInformationText(panel, BorderLayout.NORTH);
		addVersionHistory(panel, BorderLayout.CENTER);
		addDialogButtons(panel, BorderLayout.SOUTH);
		this.add(panel, BorderLayout.CENTER);
		// Enter triggers the download button.
		this.getRootPane().setDefaultButton(downloadButton);
		this.addActionListeners();
		this.setPreferredSize(new Dimension(640, 480));
		this.setMinimumSize(new Dimension(400, 300));
		this.pack();
	}


	/**
	 * Adds the action listeners
	 */
	private void addActionListeners() {
		this.remindMeLaterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		this.downloadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The download address comes from the localized strings, so each language can
					// point to its own page. dispose() below runs whether or not the URL could be
					// opened.
					Starter.getApplication().openURL(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.url.downloadsUrl"));
				} catch (IOException ex) { }
				dispose();
			}
		});
	}


	/**
	 * Adds the dialog buttons
	 * @param dialogButtonContainer 
	 * @param constraints
	 */
	private void addDialogButtons(JPanel dialogButtonContainer, String constraints) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		this.remindMeLaterButton = new JButton(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.button.remindMeLater"));
		this.downloadButton = new JButton(Starter.getApplication().getLocalizedString("window.UpdateInformationFrame.button.downloadNow"));
		buttonPanel.add(this.remindMeLaterButton);
		buttonPanel.add(this.downloadButton);
		dialogButtonContainer.add(buttonPanel,  constraints);
	}


	/**
	 * Adds the product and update information text
	 * @param dialogInfoContainer 
	 * @param constraints
	 */
	private void addInformationText(JPanel dialogInfoContainer, String constraints) {
		// The localized template receives the application name and the latest version string as
		// arguments.
		JLabel infoLabel = new JLabel(getLocalizedString("window.UpdateInformationFrame.label.updateAvailable",
				getApplication().getApplicationName(),
				this.latestVersion));
		dialogInfoContainer.add(infoLabel, constraints);
	}


	/**
	 * Adds the version history
	 * @param dialogInfoContainer
	 * @param constraints
	 */
	private void addVersionHistory(JPanel dialogInfoContainer, String constraints) {
		final JList<String> versionHistoryList = new JList<>(new DefaultListModel<String>());
		// This selection model reports every index as unselected and the selection as never empty,
		// so the history list is display-only and rows never highlight.
		versionHistoryList.setSelectionModel(new DefaultListSelectionModel() {
			public boolean isSelectedIndex(int i) {
				return false;
			}
			public boolean isSelectionEmpty() {
				return false;
			}
		});
		versionHistoryList.setCellRenderer(new DefaultListCellRenderer() {

			private JLabel label; 
			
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

			
			// DefaultListCellRenderer returns itself, so one label is reused for every row. Font
			// and border are reset for each row before branching, and false is always passed as
			// isSelected. The prefix lengths cut are 5 for "[new]", 10 for "[improved]" and 7 for
			// "[fixed]". For example, "[fixed] crash on start" becomes the fixed label, then ":
			// crash on start", with the fixed icon.
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				label = (JLabel)super.getListCellRendererComponent(list, value, index, false, cellHasFocus);
				if (value != null) {
					label.setFont(entryFont);
					label.setBorder(entryBorder);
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
					else{
						label.setText(value.toString());
						label.setFont(headerFont);
						label.setBorder(headerBorder);
					}
				}
				return label;
			}
		});
		// fillHistoryList strips carriage returns, so both CRLF and LF text split into lines. It
		// trims each line, so a prefix after leading spaces is still recognised. Interior blank
		// lines become empty header rows.
		fillHistoryList(versionHistoryList, this.versionHistory);
		versionHistoryList.setSelectedIndex(0);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(versionHistoryList);
		dialogInfoContainer.add(scrollPane, constraints);
	}


	/**
	 * Fills version list
	 * @param versionHistoryList
	 * @param versionHistory
	 */
	private void fillHistoryList(JList<String> versionHistoryList, String versionHistory) {
		// Add one entry per line
		for (final String line : versionHistory.replaceAll("\\r", "").split("\n")) {
			((DefaultListModel<String>)versionHistoryList.getModel()).addElement(line.trim());
		}
	}

}
