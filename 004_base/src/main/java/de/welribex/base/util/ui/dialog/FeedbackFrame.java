/*
 * Builds a resizable window that collects a visitor's name, mail address, website and comment,
 * plus a privacy-policy checkbox, and posts them for the article id given at construction. The
 * constructor calls initUI, which runs the get* builders that create every input field and button
 * and then wires the listeners; addActionListeners dereferences those fields, so it must run after
 * the builders. Pressing Send disables the inputs, shows a progress animation and posts the values
 * on a daemon thread through NetworkHandler.postFeedback. The outcome returns to the event thread
 * through EventQueue.invokeLater: result code 0 stores the "feedbackSent" preference and closes
 * the window, any other code shows the returned description, and an IOException or
 * ParserConfigurationException shows a localized error. An optional do-not-ask-again checkbox also
 * sets "feedbackSent" when the window is closed.
 */
package de.welribex.base.util.ui.dialog;

import de.welribex.base.Starter;
import de.welribex.base.application.ApplicationContext;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.event.JExtendedMouseAdapter;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.net.NetworkHandler;
import de.welribex.base.util.ui.frame.AboutBoxFrame;
import de.welribex.system.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.ParserConfigurationException;

public class FeedbackFrame<T extends ApplicationContext<?>> extends AbstractApplicationWindow<T> {

	private JButton sendButton;
	private JButton cancelButton;
	private JCheckBox doNotAskAgainCheckBox;
	private JCheckBox acceptPrivacyPolicyCheckBox;
	private JTextPane commentTextPane;
	private JTextPane privacyProtectionTextPane;
	private JTextField usernameTextField;
	private JTextField webpageTextField;
	private JTextField emailTextField;
	private JLabel sendFeedbackAnimationLabel;
	/**
	 * Article id passed unchanged to NetworkHandler.postFeedback with every submission.
	 */
	private final int targetArticleId;

	
	/**
	 * Creates a new FeedbackFrame
	 */
	public FeedbackFrame(T applicationContext, int targetArticleId, boolean showDoNotAskAgainCheckBox) {
		super(applicationContext);
		this.setAllowEscapeToCloseWindow(true);
		this.targetArticleId = targetArticleId;
		// Window icons are only set on Windows; the four sizes let the platform choose the best
		// match for title bar and task bar.
		if (getApplication().getPlatform() == Platform.WINDOWS) {
			List<Image> images = new ArrayList<>();
			images.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/feedback_window_icon_win_128x128.png")));
			images.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/feedback_window_icon_win_64x64.png")));
			images.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/feedback_window_icon_win_32x32.png")));
			images.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/windowIcons/feedback_window_icon_win_16x16.png")));
			this.setIconImages(images);
		}
		this.initUI(showDoNotAskAgainCheckBox);
	}


	/**
	 * Initializes the user interface
	 * @param showDoNotAskAgainCheckBox
	 */
	private void initUI(boolean showDoNotAskAgainCheckBox) {
		this.setTitle(getLocalizedString("window.FeedbackFrame.title"));
		this.setResizable(true);
		this.setLayout(new BorderLayout());
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout());
		// Ten dots of padding on each side, converted to pixels by the UI manager so the margin
		// scales with the display.
		panel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10)));
		panel.setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);
		panel.add(getInformationText(), BorderLayout.NORTH);
		panel.add(getTextArea(), BorderLayout.CENTER);
		// getDialogButtons creates sendButton, so it must run before the default button is set
		// below; otherwise setDefaultButton would receive null.
		panel.add(getDialogButtons(showDoNotAskAgainCheckBox), BorderLayout.SOUTH);
		this.add(panel, BorderLayout.CENTER);
		// Pressing Enter anywhere in the window triggers Send.
		this.getRootPane().setDefaultButton(sendButton);
		this.addActionListeners();
		// Preferred and minimum size are equal, so pack() opens the window at 430 by 600, and it
		// can only be enlarged from there.
		this.setPreferredSize(new Dimension(430, 600));
		this.setMinimumSize(new Dimension(430, 600));
		this.setMaximumSize(new Dimension(800, 900));
		this.pack();
		this.validateButtonsAndMenus();
	}

	/*
	 *  Validate menu items and buttons
	 */
	private void validateButtonsAndMenus() {
		// The four edit-menu entries are turned on because the window holds editable text fields
		// and a text pane.
		getUIManager().setMenuItemEnabled(this, "menu.edit.cut", true);
		getUIManager().setMenuItemEnabled(this, "menu.edit.copy", true);
		getUIManager().setMenuItemEnabled(this, "menu.edit.paste", true);
		getUIManager().setMenuItemEnabled(this, "menu.edit.selectAll", true);
	}

	
	/**
	 * Disables the UI
	 */
	private void disableUI() {
		// Called when Send is pressed; every button and field the user could change mid-submission
		// is disabled. The do-not-ask-again checkbox exists only when it was requested in the
		// constructor, hence the null check.
		cancelButton.setEnabled(false);
		sendButton.setEnabled(false);
		if (doNotAskAgainCheckBox != null) {
			doNotAskAgainCheckBox.setEnabled(false);
		}
		commentTextPane.setEnabled(false);
		webpageTextField.setEnabled(false);
		emailTextField.setEnabled(false);
		usernameTextField.setEnabled(false);
		// Stops the window controls from closing the window while the background post is running,
		// so the result callbacks still have a live window to report to.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}
	
	/**
	 * Enables the UI
	 */
	private void enableUI() {
		// Reverses disableUI once a result or error arrives, including restoring DISPOSE_ON_CLOSE.
		cancelButton.setEnabled(true);
		sendButton.setEnabled(true);
		if (doNotAskAgainCheckBox != null) {
			doNotAskAgainCheckBox.setEnabled(true);
		}
		commentTextPane.setEnabled(true);
		webpageTextField.setEnabled(true);
		emailTextField.setEnabled(true);
		usernameTextField.setEnabled(true);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	
	/**
	 * Adds action listeners
	 */
	private void addActionListeners() {
		// Clicking the privacy text looks up the character under the pointer. If that character
		// carries a "linkAction" attribute, the AbstractAction stored there is invoked with a null
		// event; clicks on plain text do nothing.
		this.privacyProtectionTextPane.addMouseListener(new JExtendedMouseAdapter(getPlatform()) {
			public void mouseClicked(MouseEvent e) {
				final StyledDocument doc = (StyledDocument) privacyProtectionTextPane.getDocument();
				final Element el = doc.getCharacterElement(privacyProtectionTextPane.viewToModel(e.getPoint()));
				AbstractAction a = (AbstractAction) el.getAttributes().getAttribute("linkAction");
				if (a != null) {
					a.actionPerformed(null);
				}
			}
		});
		// Puts the cursor in the name field when the window first appears.
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				usernameTextField.requestFocus();
			}
			// windowClosed fires after dispose(), so this runs for Cancel, the close control and a
			// successful send alike. Closing with the checkbox ticked records "feedbackSent"
			// without sending anything.
			public void windowClosed(WindowEvent e) {
				if (doNotAskAgainCheckBox != null && doNotAskAgainCheckBox.isSelected()) {
					Starter.getApplication().getPreferences().putBoolean("feedbackSent", true);
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// Send handler, which runs on the event thread. It locks the UI and starts the animation,
		// then hands the network work to a background thread.
		sendButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Load progress animation
				final ImageIcon animationIcon = ImageBuilder.buildFor("/resources/_progress.gif");
				disableUI();
				// Show the animation next to the send button
				sendFeedbackAnimationLabel.setIcon(animationIcon);
				animationIcon.setImageObserver(sendFeedbackAnimationLabel);
				// The label is sized to 16 by 16 dots to show the icon. Its preferred size stays
				// at the 20 by 20 dots reserved in getDialogButtons, so the button row does not
				// shift.
				FeedbackFrame.this.sendFeedbackAnimationLabel.setSize(getApplication().getUIManager().getPixelsForDots(new Dimension(16, 16)));
				// Extract values for closure
				final String username = usernameTextField.getText();
				final String emailAddress = emailTextField.getText();
				final String webpage = webpageTextField.getText();
				final String comment = commentTextPane.getText();
				final boolean acceptPrivacy = acceptPrivacyPolicyCheckBox.isSelected();
				// Submit comment on background thread
				final Runnable commentSubmitRunnable = () -> {
					// Submit comment
					try {
						NetworkHandler.Result commentSubmissionResult = NetworkHandler.postFeedback(targetArticleId, username, emailAddress, webpage, comment, acceptPrivacy);
						// Show result submission dialog on main UI thread
						EventQueue.invokeLater(() -> {
							sendFeedbackAnimationLabel.setIcon(null);
							enableUI();
							// Result code 0 is treated as success: the preference is stored
							// regardless of the checkbox, a thank-you message is shown, and the
							// window closes. Any other code leaves the window open with the inputs
							// restored so the user can retry after reading the returned
							// description.
							if (commentSubmissionResult.getResultCode() == 0) {
								Starter.getApplication().getPreferences().putBoolean("feedbackSent", true);
								JOptionPane.showMessageDialog(FeedbackFrame.this, getLocalizedString("window.FeedbackFrame.message.thanksForYourFeedback"));
								setVisible(false);
								dispose();
							} else {
								JOptionPane.showMessageDialog(FeedbackFrame.this, commentSubmissionResult.getResultDescription());
							}
						});
					} catch (IOException | ParserConfigurationException ex) {
						// Problem with network, hide animation and show error dialog
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								sendFeedbackAnimationLabel.setIcon(null);
								enableUI();
								JOptionPane.showMessageDialog(FeedbackFrame.this, getLocalizedString("window.FeedbackFrame.message.feedbackError"));
							}
						});
					}
				};
				// Start the comment submission thread
				final Thread commentSubmitThread = new Thread(commentSubmitRunnable);
				// A daemon thread does not keep the JVM alive if the application exits while a
				// post is still pending.
				commentSubmitThread.setDaemon(true);
				commentSubmitThread.setName("SubmitCommentThread");
				commentSubmitThread.start();
			}
		});
	}
	
	
	/**
	 * Creates and returns the information text
	 */
	private Component getInformationText() {
		// Read-only, transparent pane with no selection highlight, so the intro text looks like a
		// label but still wraps to the window width.
		final JTextPane informationText = new JTextPane();
		informationText.setEditable(false);
		informationText.setHighlighter(null);
		informationText.setOpaque(false);
		// The application name is passed as an argument into the localized message.
		informationText.setText(getLocalizedString("window.FeedbackFrame.message.feedbackMessage", getApplication().getApplicationName()));
		informationText.setBorder(BorderFactory.createEmptyBorder(0, 0, getUIManager().getPixelsForDots(10), 0));
		return informationText;
	}

	
	/**
	 * Creates and returns the panel containing the text area
	 */
	private Component getTextArea() {
		// Builds the comment pane in a scroll pane as the stretching centre, with the name, mail
		// and website rows above it and the privacy panel below. It also assigns commentTextPane,
		// usernameTextField, emailTextField and webpageTextField.
		this.commentTextPane = new JTextPane();
		this.commentTextPane.setEditable(true);
		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(this.commentTextPane);
		
		// This throwaway text field is only used to read the look-and-feel insets, so the comment
		// pane's inner padding matches the single-line fields.
		final JTextField jtf = new JTextField("");
		if (this.getApplication().getPlatform() == Platform.MACOS) {
			scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
			// On macOS each inset is halved and shifted by one, and subtracting -1 adds one at the
			// bottom. With insets of 4 this gives top, left and right 1 and bottom 3, and the
			// scroll pane gets a one-pixel light-grey line border.
			commentTextPane.setMargin(new Insets(
					(jtf.getInsets().top/2)-1,
					(jtf.getInsets().left/2)-1,
					(jtf.getInsets().bottom/2)-(-1), 
					(jtf.getInsets().right/2)-1));
		}
		else {
			commentTextPane.setMargin(jtf.getInsets());
		}

		final JPanel textAreaPanel = new JPanel(new BorderLayout(0, getUIManager().getPixelsForDots(10)));
		textAreaPanel.setOpaque(false);
		textAreaPanel.add(scrollPane, BorderLayout.CENTER);

		final JPanel inputFieldPanels = new JPanel(new VerticalFlowLayout());
		inputFieldPanels.setOpaque(false);
		{
			final JPanel generalPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			generalPanel.setOpaque(false);
			// The trailing asterisk marks the name as the required field; the mail and website
			// labels have none.
			final JLabel label = new JLabel(getLocalizedString("window.FeedbackFrame.label.yourName") + "*");
			generalPanel.add(label);
			usernameTextField = new JTextField();
			generalPanel.add(usernameTextField);
			// Every label is given a width of 100 dots and every field 250 dots, keeping each
			// component's own preferred height, so the three rows line up in two columns.
			label.setPreferredSize(new Dimension(
					getApplication().getUIManager().getPixelsForDots(100),
					label.getPreferredSize().height));
			this.usernameTextField.setPreferredSize(new Dimension(
					getApplication().getUIManager().getPixelsForDots(250), 
					this.usernameTextField.getPreferredSize().height));
			inputFieldPanels.add(generalPanel);
		}
		{
			final JPanel emailPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			emailPanel.setOpaque(false);
			final JLabel label = new JLabel(getLocalizedString("window.FeedbackFrame.label.yourMailAddress"));
			emailPanel.add(label);
			this.emailTextField = new JTextField();
			emailPanel.add(this.emailTextField);
			label.setPreferredSize(new Dimension(
					getApplication().getUIManager().getPixelsForDots(100),
					label.getPreferredSize().height));
			this.emailTextField.setPreferredSize(new Dimension(
					getApplication().getUIManager().getPixelsForDots(250), 
					this.emailTextField.getPreferredSize().height));
			inputFieldPanels.add(emailPanel);
		}
		{
			final JPanel websitePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			websitePanel.setOpaque(false);
			final JLabel label = new JLabel(getLocalizedString("window.FeedbackFrame.label.yourWebsite"));
			websitePanel.add(label);
			this.webpageTextField = new JTextField();
			websitePanel.add(this.webpageTextField);
			label.setPreferredSize(new Dimension(
					getApplication().getUIManager().getPixelsForDots(100),
					label.getPreferredSize().height));
			this.webpageTextField.setPreferredSize(new Dimension(
					getApplication().getUIManager().getPixelsForDots(250), 
					this.webpageTextField.getPreferredSize().height));
			inputFieldPanels.add(websitePanel);
		}
		
		textAreaPanel.add(inputFieldPanels, BorderLayout.NORTH);
		final JPanel textAreaContainer = new JPanel(new BorderLayout());
		textAreaContainer.setOpaque(false);
		textAreaContainer.add(textAreaPanel, BorderLayout.CENTER);
		textAreaContainer.add(getPrivacyInformationPanel(), BorderLayout.SOUTH);
		return textAreaContainer;
	}

	
	/**
	 * Creates the panel containing the fixed privacy text information
	 */
	private Component getPrivacyInformationPanel() {
		// Stacks the field-information text, the privacy acceptance checkbox and the privacy text
		// pane vertically. It also assigns acceptPrivacyPolicyCheckBox and
		// privacyProtectionTextPane, which the Send and mouse listeners read.
		final JPanel privacyInformationPanel = new JPanel(new VerticalFlowLayout(false));
		privacyInformationPanel.setOpaque(false);
		final JTextPane messageText = new JTextPane();
		messageText.setText(getLocalizedString("window.FeedbackFrame.message.fieldInformation"));
		messageText.setEditable(false);
		messageText.setHighlighter(null);
		messageText.setOpaque(false);
		messageText.setFont(getUIManager().getFont(UIManager.FontSize.MEDIUM));
		messageText.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), 0, getUIManager().getPixelsForDots(10), 0));
		privacyInformationPanel.add(messageText);

		// Its state is sent with the feedback as acceptPrivacy; nothing in this class blocks Send
		// when it is unticked.
		acceptPrivacyPolicyCheckBox = new JCheckBox(getLocalizedString("window.FeedbackFrame.button.acceptPrivacyPolicyButton"));
		acceptPrivacyPolicyCheckBox.setOpaque(false);
		privacyInformationPanel.add(acceptPrivacyPolicyCheckBox);
		
		privacyProtectionTextPane = new JTextPane();
		privacyProtectionTextPane.setEditable(false);
		privacyProtectionTextPane.setOpaque(false);
		privacyProtectionTextPane.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), 0, getUIManager().getPixelsForDots(10), 0));
		// AboutBoxFrame.fillTextPane fills the pane from the localized privacy message; the mouse
		// listener in addActionListeners handles clicks on the result.
		AboutBoxFrame.fillTextPane(privacyProtectionTextPane, getLocalizedString("window.FeedbackFrame.message.privacyProtection"));
		privacyInformationPanel.add(privacyProtectionTextPane);
		return privacyInformationPanel;
	}
	
	
	/**
	 * Creates and returns the panel containing the comment button panel
	 */
	private Component getDialogButtons(boolean showDoNotAskAgainCheckBox) {
		VerticalFlowLayout buttonPanelLayout = new VerticalFlowLayout(false);
		final JPanel buttonPanelContainer = new JPanel(buttonPanelLayout);
		buttonPanelContainer.setOpaque(false);

		// When the flag is false the checkbox is never created and the field stays null, which is
		// why disableUI, enableUI and windowClosed test for null.
		if (showDoNotAskAgainCheckBox) {
			final JPanel checkBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
			checkBoxPanel.setOpaque(false);
			checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, getUIManager().getPixelsForDots(10), 0));
			doNotAskAgainCheckBox = new JCheckBox(getLocalizedString("window.FeedbackFrame.button.dontAskAgainButton"));
			doNotAskAgainCheckBox.setOpaque(false);
			checkBoxPanel.add(doNotAskAgainCheckBox);
			buttonPanelContainer.add(checkBoxPanel);
		}

		// Trailing alignment puts Cancel, Send and the animation slot at the right edge, in that
		// order.
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonPanel.setOpaque(false);
		this.cancelButton = new JButton(getLocalizedString("common.button.cancel"));
		this.sendButton = new JButton(getLocalizedString("window.FeedbackFrame.button.send"));
		buttonPanel.add(this.cancelButton);
		buttonPanel.add(this.sendButton);
		this.sendFeedbackAnimationLabel = new JLabel();
		this.sendFeedbackAnimationLabel.setSize(
				getApplication().getUIManager().getPixelsForDots(20), 
				getApplication().getUIManager().getPixelsForDots(20));
		// The animation label starts empty, and its 20 by 20 dot preferred size reserves space so
		// the row does not reflow when the progress icon appears.
		this.sendFeedbackAnimationLabel.setPreferredSize(
				getApplication().getUIManager().getPixelsForDots(new Dimension(20, 20)));
		buttonPanel.add(sendFeedbackAnimationLabel);
		buttonPanelLayout.addLayoutComponent(null, buttonPanel);
		buttonPanelContainer.add(buttonPanel);
		return buttonPanelContainer;
	}


}
