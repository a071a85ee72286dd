package de.welribex.base.util.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.net.NetworkHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Dialog for the submission of some feedback comments.
 * 
 */
public class FeedbackFrame extends AbstractApplicationWindow {
	private JButton sendButton;
	private JButton cancelButton;
	private JCheckBox doNotAskAgainCheckBox;
	private JTextPane comment;
	private JTextField username;
	private JTextField webpage;
	private JTextField email;
	private JLabel sendFeedbackAnimationLabel;
	
	/** Target document to which the comment is sent */
	private final int targetArticleId;

	/**
	 * Creates a feedback frame dialog.
	 * 
	 * @param targetArticleId
	 *            The Id of the document to which to comment will be sent
	 * @param showDoNotAskAgain
	 *            True, if the "do-not-ask-again" checkbox should be displayed
	 */
	public FeedbackFrame(int targetArticleId, boolean showDoNotAskAgain) {
		super();
		// Escape closes the dialog like Cancel, but the do-not-ask-again choice is not stored.
		this.setAllowEscapeToCloseWindow(true);
		this.targetArticleId = targetArticleId;
		// set appropriate icon for the dialog
		String iconResource = null;
		// Only macOS gets its own icon. Every other platform uses the Windows variant, and if
		// neither resource exists no icon is set.
		switch (getApplication().getPlatform()) {
			case MACOS: {
				iconResource = "feedback_dialog_icon_mac.png";
				break;
			}
			default: {
				iconResource = "feedback_dialog_icon_win.png";
				break;
			}
		}
		// check if the platform specific icon exists
		if (getClass().getResource(
				"/resources/" + iconResource) != null) {
			setIconImage(ImageBuilder.buildFor(
					"/resources/" + iconResource).getImage());
		}
		else if (getClass().getResource(
				"/resources/feedback_dialog_icon.png") != null) {
			// fall back to default platform independent icon
			setIconImage(ImageBuilder.buildFor(
					"/resources/feedback_dialog_icon.png").getImage());
		}
		initUI(showDoNotAskAgain);
	}
	
	/**
	 * Creates the dialog's UI components.
	 * 
	 * @param showDoNotAskAgain
	 *            True if the checkbox should be created which enables the user
	 *            to prevent that this dialog is shown again.
	 */
	private void initUI(boolean showDoNotAskAgain) {
		setTitle(getLocalizedString("window.FeedbackFrame.title"));
		setResizable(true);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addInformationText(contentPane);
		addTextArea(contentPane);
		addDialogButtons(contentPane, showDoNotAskAgain);
		add(contentPane, BorderLayout.CENTER);
		
		// Enter in any field triggers Send.
		getRootPane().setDefaultButton(sendButton);
		addActionListeners();
		// The minimum equals the preferred size, so the dialog can grow but never shrink below
		// 430x600.
		setPreferredSize(new Dimension(430, 600));
		setMinimumSize(new Dimension(430, 600));
		pack();
		username.requestFocus();
        validateButtonsAndMenus();
	}

	/**
	 * Enables the edit menu items for this window.
	 */
	private void validateButtonsAndMenus() {
        getUIManager().setMenuItemEnabled(this, "menu.edit.cut", true);
        getUIManager().setMenuItemEnabled(this, "menu.edit.copy", true);
        getUIManager().setMenuItemEnabled(this, "menu.edit.paste", true);
        getUIManager().setMenuItemEnabled(this, "menu.edit.selectAll", true);
	}

	/**
	 * Disables the whole UI (during posting of the data).
	 */
	private void disableUI() {
		cancelButton.setEnabled(false);
		sendButton.setEnabled(false);
		if (doNotAskAgainCheckBox != null) {
			doNotAskAgainCheckBox.setEnabled(false);
		}
		comment.setEnabled(false);
		webpage.setEnabled(false);
		email.setEnabled(false);
		username.setEnabled(false);
		// Closing is blocked while a submission runs. The background callbacks still update this
		// frame's components and show dialogs owned by it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * (Re-)enables the whole UI. 
	 */
	private void enableUI() {
		cancelButton.setEnabled(true);
		sendButton.setEnabled(true);
		if (doNotAskAgainCheckBox != null) {
			doNotAskAgainCheckBox.setEnabled(true);
		}
		comment.setEnabled(true);
		webpage.setEnabled(true);
		email.setEnabled(true);
		username.setEnabled(true);
		// This restores the close behaviour set in initUI.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Adds all action listeners to the dialog's UI elements.
	 */
	private void addActionListeners() {
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The checkbox only exists when showDoNotAskAgain was true. Cancel stores its
				// state, so cancelling with it ticked also suppresses the dialog.
				if (doNotAskAgainCheckBox != null) {
					Starter.getApplication().getPreferences().putBoolean("feedbackSent", doNotAskAgainCheckBox.isSelected());
				}
				dispose();
			}
		});
		
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final ImageIcon icon = ImageBuilder.buildFor("/resources/_progress.gif");
				disableUI();
				sendFeedbackAnimationLabel.setIcon(icon);
				// The observer makes the animated GIF repaint the label on each frame.
				icon.setImageObserver(sendFeedbackAnimationLabel);
				// The label shrinks to 16x16 dots for the spinner. Its preferred size stays at
				// 20x20, so the button row does not shift.
				sendFeedbackAnimationLabel.setSize(getApplication().getUIManager().getPixelsForDots(new Dimension(16, 16)));
				// The field texts are read here on the event thread, before the work moves to the
				// background thread.
				final String strUsername = username.getText();
				final String strEmail = email.getText();
				final String strWebpage = webpage.getText();
				final String strComment = comment.getText();
				
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							// The network call runs off the event thread. Every UI change after it
							// goes back through invokeLater.
							final NetworkHandler.Result result = NetworkHandler.postFeedback(targetArticleId, strUsername, strEmail, strWebpage, strComment);
							EventQueue.invokeLater(new Runnable() {
								
								@Override
								public void run() {
									sendFeedbackAnimationLabel.setIcon(null);
									enableUI();
									// Result code 0 means success. Any other code shows the
									// server's description and leaves the dialog open, with the UI
									// enabled, so the user can retry.
									if (result.getResultCode() == 0) {
										// store the fact that the user has already sent a feedback
										if (doNotAskAgainCheckBox != null) {
											Starter.getApplication().getPreferences().putBoolean("feedbackSent", doNotAskAgainCheckBox.isSelected());
										} else if (doNotAskAgainCheckBox != null) {
											Starter.getApplication().getPreferences().putBoolean("feedbackSent", true);
										}
										JOptionPane.showMessageDialog(FeedbackFrame.this, getLocalizedString("window.FeedbackFrame.message.thanksForYourFeedback"));
										// The frame is closed only after the thank-you message is
										// acknowledged, because showMessageDialog is modal.
										setVisible(false);
										dispose();
									} else {
										JOptionPane.showMessageDialog(FeedbackFrame.this, result.getResultDescription());
									}
								}
							});
						} catch (IOException | ParserConfigurationException e) {
							EventQueue.invokeLater(new Runnable() {
								
								@Override
								public void run() {
									sendFeedbackAnimationLabel.setIcon(null);
									enableUI();
									JOptionPane.showMessageDialog(FeedbackFrame.this, getLocalizedString("window.FeedbackFrame.message.feedbackError"));
		
								}
							});
						}
					}
				};
				Thread t = new Thread(r);
				// As a daemon, a pending submission does not keep the JVM running on exit.
				t.setDaemon(true);
				t.setName("SubmitCommentThread");
				t.start();
			}
		});
	}
	
	/**
	 * Adds a text field including instructions above the prefilled comment.
	 * 
	 * @param contentPane
	 *            The content pane to which all UI components will be added
	 */
	private void addInformationText(JPanel contentPane) {
		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		// Without a highlighter the read-only text cannot show a selection.
		textPane.setHighlighter(null);
		textPane.setOpaque(false);
		textPane.setText(getLocalizedString("window.FeedbackFrame.message.feedbackMessage", getApplication().getApplicationName()));
		textPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		contentPane.add(textPane, BorderLayout.NORTH);
	}

	/**
	 * Creates all text fields for the filling out of the feedback.
	 * 
	 * @param contentPane
	 *            The content pane to which all UI components will be added
	 */
	private void addTextArea(JPanel contentPane) {
		// create the text area itself which spans the whole width
		comment = new JTextPane();
		comment.setEditable(true);
		JScrollPane textScrollPane = new JScrollPane();
		textScrollPane.getViewport().add(comment);
		
		// create the text field panel for the user information
		JPanel northPanel = new JPanel(new BorderLayout());
		// On other platforms an empty titled border frames the fields. On macOS no border is set.
		if (getApplication().getPlatform() != AbstractApplication.Platform.MACOS) {
			// create title border on non-mac OS
			northPanel.setBorder(BorderFactory.createTitledBorder(""));
		}
		northPanel.add(textScrollPane, BorderLayout.CENTER);
		
		JPanel userInfoPanel = new JPanel(new VerticalFlowLayout());

		// username
		JPanel subPanel1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel label;
		// The label variable is reused for all three rows. Each size call below applies to the
		// label just added, and the asterisk marks the name as the required field.
		subPanel1.add(label = new JLabel(getLocalizedString("window.FeedbackFrame.label.yourName") + "*"));
		subPanel1.add(username = new JTextField());
		// Labels are 100 dots wide and fields 250, scaled to pixels, so the three rows line up.
		label.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(100), label.getPreferredSize().height));
		username.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(250), username.getPreferredSize().height));
		userInfoPanel.add(subPanel1);
		
		// mail address
		JPanel subPanel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		subPanel2.add(label = new JLabel(getLocalizedString("window.FeedbackFrame.label.yourMailAddress")));
		subPanel2.add(email = new JTextField());
		label.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(100), label.getPreferredSize().height));
		email.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(250), email.getPreferredSize().height));
		userInfoPanel.add(subPanel2);
		
		// website
		JPanel subPanel3 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		subPanel3.add(label = new JLabel(getLocalizedString("window.FeedbackFrame.label.yourWebsite")));
		subPanel3.add(webpage = new JTextField());
		label.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(100), label.getPreferredSize().height));
		webpage.setPreferredSize(new Dimension(getApplication().getUIManager().getPixelsForDots(250), webpage.getPreferredSize().height));
		userInfoPanel.add(subPanel3);

		// add the user information panel to the panel containing the text area 
		northPanel.add(userInfoPanel, BorderLayout.NORTH);
		
		// create a panel for the text area-related elements 
		JPanel textAreaPanel = new JPanel(new BorderLayout());
		// The privacy text goes in SOUTH and the fields in CENTER, so the order of these two adds
		// does not change the layout.
		addPrivacyInformationPanel(textAreaPanel);
		textAreaPanel.add(northPanel, BorderLayout.CENTER);
		
		contentPane.add(textAreaPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Creates a text field including privacy information and adds it below the
	 * text panels.
	 * 
	 * @param contentPane
	 *            The content pane to which all UI components will be added
	 */
	private void addPrivacyInformationPanel(JPanel contentPane) {
		JTextPane pane = new JTextPane();
		pane.setText(getLocalizedString("window.FeedbackFrame.message.privacyProtection"));
		pane.setEditable(false);
		pane.setHighlighter(null);
		pane.setOpaque(false);
		pane.setFont(getUIManager().getFont(UIManager.FontSize.MEDIUM));
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
		contentPane.add(pane, BorderLayout.SOUTH);
	}
	
	/**
	 * Creates the dialog's checkbox and buttons.
	 * 
	 * @param contentPane
	 *            The content pane to which all UI components will be added
	 * @param showDoNotAskAgain
	 *            True if the checkbox should be created which enables the user
	 *            to prevent that this dialog is shown again.
	 */
	private void addDialogButtons(JPanel contentPane, boolean showDoNotAskAgain) {
		JPanel southPanel = new JPanel(new VerticalFlowLayout());
		
		// create content for the checkbox area
		if (showDoNotAskAgain) {
			JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
			subPanel.setBorder(BorderFactory.createEmptyBorder( 0, 0, 10, 0));
			// This is the only place the checkbox is created. All other code must null-check it.
			doNotAskAgainCheckBox = new JCheckBox(getLocalizedString("window.FeedbackFrame.button.dontAskAgainButton"));
			subPanel.add(doNotAskAgainCheckBox);
			southPanel.add(subPanel);
		}
		
		// create content for button area
		JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		cancelButton = new JButton(getLocalizedString("common.button.cancel"));
		sendButton = new JButton(getLocalizedString("window.FeedbackFrame.button.send"));
		subPanel.add(cancelButton);
		subPanel.add(sendButton);
		sendFeedbackAnimationLabel = new JLabel();
		sendFeedbackAnimationLabel.setSize(getApplication().getUIManager().getPixelsForDots(20), getApplication().getUIManager().getPixelsForDots(20));
		// Reserving 20x20 dots here keeps the buttons from moving when the spinner icon is set
		// during sending.
		sendFeedbackAnimationLabel.setPreferredSize(getApplication().getUIManager().getPixelsForDots(new Dimension(20, 20)));
		subPanel.add(sendFeedbackAnimationLabel);
		southPanel.add(subPanel);
		
		contentPane.add(southPanel, BorderLayout.SOUTH);
	}
}
