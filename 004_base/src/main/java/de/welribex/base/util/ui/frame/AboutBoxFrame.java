package de.welribex.base.util.ui.frame;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.application.ApplicationContext;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.event.JExtendedMouseAdapter;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.util.ApplicationUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * <p>Implementation of a {@code AboutBoxFrame}.</p>
 *
 * <p>This class supports the following text extensions:</p>
 *
 * <ul>
 * 	<li>{@code <url>}: The URL between the angle brackets is shown without the brackets and turned into a hyperlink to that URL. The markup must be contained in a single line.
 * 	<li>{@code - text -}: A line starting and ending with {@code -} will be transformed in a header. The first two and the last two characters of the line are removed.
 * 	<li>Lines starting with {@code Â§} are shown as a leading-aligned block.
 * </ul>
 *
 */
public class AboutBoxFrame extends AbstractApplicationWindow<ApplicationContext<?>> {

	/**
	 * Indicates whether the license agreement is being viewed or not.
	 */
	private boolean isViewingEula 	  = false;

	/**
	 * Button for opening the feedback box.
	 */
	private JButton sendFeedbackButton;

	/**
	 * Button for opening the homepage via a web browser.
	 */
	private JButton visitWebpageButton;

	/**
	 * Button for switching between the about page and the eula page.
	 */
	private JButton viewChangeButton;

	/**
	 * Text area which contains all text on the about page. (It does not matter if the license agreement is being viewed or not. This text area will simply be re-filled with the eula text.)
	 */
	private JTextPane aboutTextArea;

	/**
	 * If the "feedback form" in the Helpdesk is being opened, it needs to know which help topic will be pre-selected.
	 */
	private final int feedbackArticleID;

	/**
	 * Creates a new {@code AboutBoxFrame}.
	 * It will show a default message.
	 *
	 * @param context The context in which this frame will operate.
	 * @param feedbackArticleID The article ID that will be pre-selected in the feedback window.
	 */
	public AboutBoxFrame(ApplicationContext<?> context, final int feedbackArticleID) {
		this(context, feedbackArticleID, null);
	}

	/**
	 * Creates a new {@code AboutBoxFrame}.
	 *
	 * @param context The context in which this frame will operate.
	 * @param feedbackArticleID The ID of an article in the help desk. If the "feedback form" in the Helpdesk is being opened, it needs to know which help topic will be pre-selected.
	 * @param supplementalMessage If any supplemental message should be shown. If set to {@code null}, the about box will be shown normally. If any string is provided, this message will be shown below the version label.
	 */
	public AboutBoxFrame(ApplicationContext<?> context, final int feedbackArticleID, String supplementalMessage) {
		super(context);

		this.feedbackArticleID = feedbackArticleID;

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setAllowEscapeToCloseWindow(true);

		initUI(supplementalMessage);
	}

	/**
	 * Creates a user interface for "About Box".
	 *
	 * @param supplementalMessage If any supplemental message should be shown. If set to {@code null}, the about box will be shown normally. If any string is provided, this message will be shown below the version label.
	 */
	private void initUI(String supplementalMessage) {
		setLayout(new BorderLayout());
		setTitle(getLocalizedString("window.AboutBoxFrame.title", getApplication().getApplicationName()));
		getContentPane().setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);

		JPanel westPanel = new JPanel(new VerticalFlowLayout());
		westPanel.setOpaque(false);
		// Under BorderLayout.WEST only the width counts; the height stretches to the container, so
		// 1 is only a placeholder.
		westPanel.setPreferredSize(new Dimension(getUIManager().getPixelsForDots(210), 1));
		westPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(50), getUIManager().getPixelsForDots(20), getUIManager().getPixelsForDots(20), getUIManager().getPixelsForDots(20)));

		JLabel imageLabel = new JLabel();
		imageLabel.setIcon(ImageBuilder.buildFor("/resources/aboutbox_icon.png"));
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 0, getUIManager().getPixelsForDots(10), 0));

		JLabel nameLabel = new JLabel(getApplication().getApplicationName());
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		nameLabel.setFont(getUIManager().getFont(UIManager.FontSize.LARGE, Font.BOLD));
		nameLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 0, 0, 0));

		/* Reading the build number */
		Properties buildNumberProps = new Properties();
		try (InputStream buildNumberStream = getClass().getResourceAsStream("/resources/build.number")) {
			buildNumberProps.load(buildNumberStream);
		} catch (IOException ioex) {
			// On a read failure the properties stay empty and the version label falls back to "-".
			ioex.printStackTrace();
		}

		// ALPHA and BETA builds get a Greek capital Alpha or Beta appended. For example, version
		// 2.1 beta with build number 345 shows "2.1Β (345)" after the localized label. If the
		// build number is missing, "-" is shown.
		JLabel versionLabel = new JLabel(getLocalizedString("window.AboutBoxFrame.label.version") + " " + getApplication().getApplicationVersion() + ((getApplication().getApplicationVersionType() == AbstractApplication.VersionType.ALPHA) ? "\u0391" : ((getApplication().getApplicationVersionType() == AbstractApplication.VersionType.BETA) ? "\u0392" : "")) + " (" + buildNumberProps.getProperty("build.number", "-") + ")");
		versionLabel.setHorizontalAlignment(SwingConstants.CENTER);


		JLabel supplementalLabel = null;
		// The 30-dot bottom gap always goes on whichever label ends up last in the west column.
		if (supplementalMessage != null) {
			versionLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 0, 0, 0));
			supplementalLabel = new JLabel(supplementalMessage);
			supplementalLabel.setHorizontalAlignment(SwingConstants.CENTER);
			supplementalLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 0, getUIManager().getPixelsForDots(30), 0));
		} else {
			versionLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 0, getUIManager().getPixelsForDots(30), 0));
		}

		westPanel.add(imageLabel);
		westPanel.add(nameLabel);
		westPanel.add(versionLabel);

		if (supplementalLabel != null)
			westPanel.add(supplementalLabel);


		mainPanel.add(westPanel, BorderLayout.WEST);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setOpaque(false);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(20), 0, getUIManager().getPixelsForDots(20), getUIManager().getPixelsForDots(20)));
		aboutTextArea = new JTextPane();
		aboutTextArea.setEditable(false);
		aboutTextArea.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10), getUIManager().getPixelsForDots(10)));
		fillTextPane(aboutTextArea, ApplicationUtilities.getResourceAsString("/resources/about.txt"));
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(aboutTextArea);
		scrollPane.setPreferredSize(getApplication().getUIManager().getPixelsForDots(new Dimension(500, 400)));
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		centerPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(centerPanel, BorderLayout.CENTER);

		add(mainPanel, BorderLayout.CENTER);

		JPanel buttonsPanel = new JPanel(new VerticalFlowLayout(getUIManager().getPixelsForDots(5)));
		buttonsPanel.setOpaque(false);
		buttonsPanel.setBorder(null);

		visitWebpageButton = new JButton(getLocalizedString("window.AboutBoxFrame.button.visitWebsite"));
		visitWebpageButton.putClientProperty("JButton.buttonType", "gradient");
		visitWebpageButton.setFocusPainted(false);
		buttonsPanel.add(visitWebpageButton);

		sendFeedbackButton = new JButton(getLocalizedString("window.AboutBoxFrame.button.sendFeedback"));
		sendFeedbackButton.putClientProperty("JButton.buttonType", "gradient");
		sendFeedbackButton.setFocusPainted(false);
		buttonsPanel.add(sendFeedbackButton);

		JPanel emptyPanel = new JPanel();
		emptyPanel.setOpaque(false);
		emptyPanel.setPreferredSize(new Dimension(1, getUIManager().getPixelsForDots(60)));
		buttonsPanel.add(emptyPanel);

		viewChangeButton = new JButton(getLocalizedString("window.AboutBoxFrame.button.viewLicence"));
		viewChangeButton.putClientProperty("JButton.buttonType", "gradient");
		viewChangeButton.setFocusPainted(false);
		buttonsPanel.add(viewChangeButton);

		westPanel.add(buttonsPanel);

		// Inserting text leaves the caret at the end, so it is reset to open the view at the top.
		aboutTextArea.setCaretPosition(0);

		addActionListeners();

		pack();

		// Copy and select-all are enabled so the read-only text can still be copied.
		getUIManager().setMenuItemEnabled(this, "menu.edit.copy", true);
		getUIManager().setMenuItemEnabled(this, "menu.edit.selectAll", true);
	}

	/**
	 * Adds listeners to the user interface components.
	 */
	private void addActionListeners() {
		/*
		 * Action performed whenever the "Send Feedback" button is clicked.
		 */
		sendFeedbackButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				ApplicationUtilities.sendFeedback(getApplicationContext(), feedbackArticleID, false);
			}
		});

		/*
		 * Action performed whenever the "Visit Webpage" button is clicked.
		 */
		visitWebpageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				try {
					getApplication().openURL(getLocalizedString("window.AboutBoxFrame.url.homepageURL"));
				} catch (IOException e) {
				}
			}
		});

		/*
		 * Button which views (and hides) the licence agreement.
		 */
		viewChangeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				if (isViewingEula) {
					viewChangeButton.setText(getLocalizedString("window.AboutBoxFrame.button.viewLicence"));
					fillTextPane(aboutTextArea, ApplicationUtilities.getResourceAsString("/resources/about.txt"));
				} else {
					viewChangeButton.setText(getLocalizedString("window.AboutBoxFrame.button.viewAbout", getApplication().getApplicationName()));

					/* Trying to load a language-specific licence first */
					String licenceResourcePath = "/resources/licence_" + getLocalizedString("language") + ".txt";
					// Lookup order: the licence for the current language, then the English one,
					// then the unsuffixed file.
					if (getClass().getResource(licenceResourcePath) == null)
						licenceResourcePath = "/resources/licence_en.txt";
					if (getClass().getResource(licenceResourcePath) == null)
						licenceResourcePath = "/resources/licence.txt";

					fillTextPane(aboutTextArea, ApplicationUtilities.getResourceAsString(licenceResourcePath));
				}
				// The flag is flipped only after the content is swapped, so the branch above
				// always reflects the page being left.
				isViewingEula = !isViewingEula;

				// The caret is reset so the new text is shown from the top.
				aboutTextArea.setCaretPosition(0);
			}
		});


		/*
		 * Runs the link action stored at the clicked position, if there is one.
		 */
		aboutTextArea.addMouseListener(new JExtendedMouseAdapter(getPlatform()) {
			@Override
			public void mouseClicked(MouseEvent me) {
				StyledDocument doc = (StyledDocument) aboutTextArea.getDocument();
				// The click point is mapped to a character offset, and the element covering that
				// offset holds the run's attributes.
				Element currentElement = doc.getCharacterElement(aboutTextArea.viewToModel(me.getPoint()));
				AttributeSet emptyAtt = currentElement.getAttributes();
				// Only ranges styled by fillTextPane carry this attribute; clicks on any other
				// text find null and do nothing.
				AbstractAction action = (AbstractAction) emptyAtt.getAttribute("linkAction");
				if(action != null) {
					// The stored link action ignores its event, so null is passed.
					action.actionPerformed(null);
				}
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent we) {
				// The window is packed again once shown and only then fixed in size.
				pack();
				setResizable(false);
			}
		});
	}

	/**
	 * Selects the whole document.
	 */
	public void handleSelectAll() {
		aboutTextArea.setSelectionStart(0);
		// The selection spans from 0 to the pane's full text length.
		aboutTextArea.setSelectionEnd(aboutTextArea.getText().length());
		aboutTextArea.requestFocus();
	}

	/**
	 * Fills a text pane correctly needed for the "About" page. This method automatically creates hyperlinks in certain areas.
	 *
	 * @param textPane The text pane which needs to be filled the correct content (text, style and hyperlinks).
	 * @param text The text which will be filled into the text pane. It may contain the markup described in the class comment.
	 */
	public static void fillTextPane(JTextPane textPane, String text) {
		// The pane is cleared first because this method also refills it when switching between the
		// about page and the licence.
		textPane.setText("");
		// The font is set before the link loop because the link style copies its family and size.
		textPane.setFont(Starter.getApplication().getUIManager().getFont(UIManager.FontSize.MEDIUM));
		StyledDocument doc = (StyledDocument) textPane.getDocument();

		SimpleAttributeSet attSet = new SimpleAttributeSet();

		SimpleAttributeSet attSetHeader = new SimpleAttributeSet();
		StyleConstants.setAlignment(attSetHeader, StyleConstants.ALIGN_CENTER);
		StyleConstants.setSpaceBelow(attSetHeader, 7);

		SimpleAttributeSet attSetLeftAlignment = new SimpleAttributeSet();
		StyleConstants.setAlignment(attSetLeftAlignment, StyleConstants.ALIGN_LEFT);
		StyleConstants.setSpaceAbove(attSetLeftAlignment, 0);
		StyleConstants.setSpaceBelow(attSetLeftAlignment, 0);

		List<Integer> hyperlinkPositions = new ArrayList<Integer>();
		List<Integer> hyperlinkLengths = new ArrayList<Integer>();
		List<String> hyperlinkTargets = new ArrayList<String>();

		StringBuilder stringBuilder = new StringBuilder();
		// If the system clock reports a year before 2019, 2019 is used for ${year}.
		int currentYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
		if (currentYear < 2019)
			currentYear = 2019;
		// Carriage returns are removed so CRLF files split into lines without a trailing '\r'.
		String fileContent = text.replace("${year}", String.valueOf(currentYear)).replace("${version}", String.valueOf(Starter.getApplication().getApplicationVersion())).replace("\r", "");
		// split drops trailing empty strings, so blank lines at the end of the text are lost.
		String[] lines = fileContent.split("\n");

		try {
			for (String line : lines) {
				/* Hyperlinks */
				while ((line.indexOf('<') != -1) && (line.indexOf('>') > line.indexOf('<'))) {
					// Offsets are computed for the finished document: the index inside the current
					// line, plus the plain text still buffered, plus what is already inserted.
					// With 10 characters in the document, "abc\n" buffered and the line "see <x>",
					// the link starts at 4 + 4 + 10 = 18.
					final int startPosition = line.indexOf('<') + stringBuilder.length() + doc.getLength();
					// The end is one before the closing bracket, so the stored length equals the
					// URL's own length. For "<abc>" at offset 0, start is 0, end is 3 and length
					// is 3.
					final int endPosition = line.indexOf('>') - 1 + stringBuilder.length() + doc.getLength();
					hyperlinkPositions.add(startPosition);
					hyperlinkLengths.add(endPosition - startPosition);
					hyperlinkTargets.add(line.substring(line.indexOf('<') + 1, line.indexOf('>')));

					// Each pass removes the first bracket pair before searching again, so later
					// links on the same line are measured against the already shortened text and
					// their offsets stay aligned with what is shown.
					line = line.substring(0, line.indexOf('<'))+line.substring(line.indexOf('<') + 1, line.indexOf('>'))+line.substring(line.indexOf('>') + 1);
				}

				if (line.startsWith("-") && line.endsWith("-")) { // This is just a header.
					if (stringBuilder.length() != 0) {
						// Flushing the buffered plain text before the header keeps the document in
						// the same order as the source lines. The paragraph attributes are set at
						// the end before inserting, so the inserted text joins that last
						// paragraph.
						doc.setParagraphAttributes(doc.getLength(), stringBuilder.length(), attSetLeftAlignment, false);
						doc.insertString(doc.getLength(), stringBuilder.toString(), attSet);
						stringBuilder = new StringBuilder();
					}
					// The first two and last two characters are dropped, so "- Credits -" becomes
					// "Credits".
					String title = line.substring(2, line.length() - 2);
					doc.setParagraphAttributes(doc.getLength(), title.length() + 1, attSetHeader, false);

					JLabel label = new JLabel(title);
					label.setOpaque(false);
					label.setFont(Starter.getApplication().getUIManager().getFont(UIManager.FontSize.MEDIUM));

					JPanel panel = new JPanel();
					panel.setBackground(new Color(245, 245, 245));
					panel.add(label);
					panel.setOpaque(true);

					SimpleAttributeSet attributeSet = new SimpleAttributeSet();
					StyleConstants.setComponent(attributeSet, panel);
					// The title text carries the panel as its component attribute, so the panel is
					// drawn in place of plain text, and the newline closes the header paragraph.
					doc.insertString(doc.getLength(), title + "\n", attributeSet);
				} else if (line.startsWith("Â§")) { // This is a leading-aligned block.
					if (stringBuilder.length() != 0) {
						doc.setParagraphAttributes(doc.getLength(), stringBuilder.length(), attSetLeftAlignment, false);
						doc.insertString(doc.getLength(), stringBuilder.toString(), attSet);
						stringBuilder = new StringBuilder();
					}
					// The whole line is used as the title, so the marker stays in the displayed
					// text.
					String title = line;
					doc.setParagraphAttributes(doc.getLength(), title.length() + 1, attSetHeader, false);

					JLabel label = new JLabel(title);
					label.setOpaque(false);
					label.setFont(Starter.getApplication().getUIManager().getFont(UIManager.FontSize.MEDIUM));

					JPanel panel = new JPanel();
					panel.setBackground(new Color(245, 245, 245));
					panel.add(label);
					panel.setOpaque(true);
					// Unlike the header panel, which keeps the default centred flow, this panel
					// aligns its label to the leading edge.
					panel.setLayout(new FlowLayout(FlowLayout.LEADING));

					SimpleAttributeSet attributeSet = new SimpleAttributeSet();
					StyleConstants.setComponent(attributeSet, panel);
					doc.insertString(doc.getLength(), title + "\n", attributeSet);
				} else {
					stringBuilder.append(line+"\n");
				}
			}
			// Plain text after the last header or block would otherwise never be inserted.
			if (stringBuilder.length() != 0) {
				doc.setParagraphAttributes(doc.getLength(), stringBuilder.length(), attSetLeftAlignment, false);
				doc.insertString(doc.getLength(), stringBuilder.toString(), attSet);
			}

			/*
			 * Time to create the hyperlinks. Formatting should be done already.
			 */
			for (int i = 0; i < hyperlinkPositions.size(); i++) {
				final int linkIndex = i;
				// A fresh style is made on every pass so each link range carries its own action
				// bound to its own target.
				Style style = doc.addStyle("regularBlue", StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
				StyleConstants.setForeground(style, Color.BLUE);
				StyleConstants.setUnderline(style, true);
				StyleConstants.setFontFamily(style, textPane.getFont().getFamily());
				StyleConstants.setFontSize(style, textPane.getFont().getSize());
				style.addAttribute("linkAction", new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent actionEvent) {
						try {
							Desktop.getDesktop().browse(new URI(hyperlinkTargets.get(linkIndex)));
						} catch (IOException | URISyntaxException e) {
						}
					}
				});
				// Passing false adds the link attributes to the existing run instead of replacing
				// its other attributes.
				doc.setCharacterAttributes(hyperlinkPositions.get(linkIndex), hyperlinkLengths.get(linkIndex), style, false);
			}
		} catch (BadLocationException ignored) {
		}
	}
}
