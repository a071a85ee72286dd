/*
 * Shows an about window with a sidebar (icon, name, version and build number, and three buttons)
 * next to a read-only styled text pane. The pane's content comes from fillTextPane, which turns a
 * plain resource text into styled paragraphs, gray boxed lines and clickable links; the license
 * toggle calls it again with another resource. The boolean isViewingEula records which text is
 * shown and decides what the toggle loads next. Mouse clicks on the pane look up an action stored
 * as a character attribute on link text and run it, which opens the link's address. When the
 * window opens it is packed once more and made non-resizable.
 */
package de.welribex.base.util.ui.frame;

import de.welribex.base.Starter;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.UIManager;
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
import java.awt.event.MouseAdapter;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class AboutBoxFrame extends AbstractApplicationWindow {
	private JTextPane aboutTextArea;
	private JButton visitWebpageButton;
	private JButton sendFeedbackButton;
	private JButton viewChangeButton;
	
	/**
	 * False while the about text is shown and true while a license text is shown; flipped only by
	 * the toggle button's listener.
	 */
	private boolean isViewingEula = false;
	
	/**
	 * Passed through unchanged to ApplicationUtilities.sendFeedback when the feedback button is
	 * pressed.
	 */
	private final int feedbackArticleID;
	
	public AboutBoxFrame(int feedbackArticleID) {
		this.feedbackArticleID = feedbackArticleID;
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setAllowEscapeToCloseWindow(true);
		initUI();
	}
	
	private void initUI() {
		this.setLayout(new BorderLayout());
		this.setTitle(getLocalizedString("window.AboutBoxFrame.title"));
		this.getContentPane().setBackground(AppConstants.DEFAULT_WINDOW_BACKGROUND_COLOR);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);
		
		JPanel sidebarPanel = new JPanel(new VerticalFlowLayout());
		sidebarPanel.setOpaque(false);
		// The sidebar's preferred width is fixed in scaled dots; the height of 1 is ignored
		// because BorderLayout stretches a WEST component to the full height.
		sidebarPanel.setPreferredSize(new Dimension(getUIManager().getPixelsForDots(210), 1));
		sidebarPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(50),
																getUIManager().getPixelsForDots(20),
																getUIManager().getPixelsForDots(20),
																getUIManager().getPixelsForDots(20)));
		
		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(ImageBuilder.buildFor("/resources/aboutbox_icon.png"));
		iconLabel.setHorizontalAlignment(JLabel.CENTER);
		iconLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 
																0, 
																getUIManager().getPixelsForDots(10), 
																0));
		
		JLabel nameLabel = new JLabel(getApplication().getApplicationName());
		nameLabel.setHorizontalAlignment(JLabel.CENTER);
		nameLabel.setFont(getUIManager().getFont(UIManager.FontSize.LARGE, Font.BOLD));
		nameLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 
						 										0, 
						 										0, 
						 										0));
		
		Properties buildNumberProperties = new Properties();
		// The build number comes from a properties resource; if loading throws an IOException the
		// trace is printed and the version label shows the property's missing value as null.
		try(InputStream inputStream = this.getClass().getResourceAsStream("/resources/build.number")) {
			buildNumberProperties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		JLabel versionLabel = new JLabel(getLocalizedString("window.AboutBoxFrame.label.version") + " " + getApplication().getApplicationVersion() 
										+ " (" + buildNumberProperties.getProperty("build.number") + ")");
		versionLabel.setHorizontalAlignment(JLabel.CENTER);
		versionLabel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5), 
																0, 
																getUIManager().getPixelsForDots(30), 
																0));
		
		sidebarPanel.add(iconLabel);
		sidebarPanel.add(nameLabel);
		sidebarPanel.add(versionLabel);
		
		mainPanel.add(sidebarPanel, BorderLayout.WEST);
		
		JPanel aboutPanel = new JPanel(new BorderLayout());
		aboutPanel.setOpaque(false);
		aboutPanel.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(20),
																0,
																getUIManager().getPixelsForDots(20),
																getUIManager().getPixelsForDots(20)));
		
		aboutTextArea = new JTextPane();
		aboutTextArea.setEditable(false);
		aboutTextArea.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(10),
																	getUIManager().getPixelsForDots(10),
																	getUIManager().getPixelsForDots(10),
																	getUIManager().getPixelsForDots(10)));
		// The pane starts with the about text, which matches the initial false value of
		// isViewingEula.
		fillTextPane(aboutTextArea, ApplicationUtilities.getResourceAsString("/resources/about.txt"));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(aboutTextArea);
		scrollPane.setPreferredSize(getApplication().getUIManager().getPixelsForDots(new Dimension(500, 400)));
		scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		
		aboutPanel.add(scrollPane, BorderLayout.CENTER);
		mainPanel.add(aboutPanel, BorderLayout.CENTER);
		
		this.add(mainPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new VerticalFlowLayout(getUIManager().getPixelsForDots(5)));
		buttonPanel.setOpaque(false);
		buttonPanel.setBorder(null);
		
		visitWebpageButton = new JButton(getLocalizedString("window.AboutBoxFrame.button.visitWebsite"));
		visitWebpageButton.putClientProperty("JButton.buttonType", "gradient");
		visitWebpageButton.setFocusPainted(false);
		buttonPanel.add(visitWebpageButton);
		sendFeedbackButton = new JButton(getLocalizedString("window.AboutBoxFrame.button.sendFeedback"));
		sendFeedbackButton.putClientProperty("JButton.buttonType", "gradient");
		sendFeedbackButton.setFocusPainted(false);
		buttonPanel.add(sendFeedbackButton);		
		JPanel borderPanel = new JPanel();
		borderPanel.setOpaque(false);
		// An empty transparent panel 60 scaled dots tall acts as a spacer between the two web
		// buttons and the license toggle.
		borderPanel.setPreferredSize(new Dimension(1, getUIManager().getPixelsForDots(60)));
		buttonPanel.add(borderPanel);
		
		viewChangeButton = new JButton(getLocalizedString("window.AboutBoxFrame.button.viewLicence"));
		viewChangeButton.putClientProperty("JButton.buttonType", "gradient");
		viewChangeButton.setFocusPainted(false);
		buttonPanel.add(viewChangeButton);
		
		sidebarPanel.add(buttonPanel);
		
		// The caret is moved to the start so the scroll pane opens at the top of the text instead
		// of the end where insertion finished.
		aboutTextArea.setCaretPosition(0);
		
		addActionListeners();
		
		this.pack();
		
		// Copy and select-all menu items are enabled for this window because its text pane
		// supports selecting and copying.
		getUIManager().setMenuItemEnabled(this, "menu.edit.copy", true);
		getUIManager().setMenuItemEnabled(this, "menu.edit.selectAll", true);
	}

	private void addActionListeners() {
		sendFeedbackButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				ApplicationUtilities.sendFeedback(feedbackArticleID, false);
			}
		});
		
		visitWebpageButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					getApplication().openURL(getLocalizedString("window.AboutBoxFrame.url.homepageURL"));
				} catch (IOException e1) {
					// ignored
				}
			}
		});
		
		viewChangeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isViewingEula) {
					viewChangeButton.setText(getLocalizedString("window.AboutBoxFrame.button.viewLicence"));
					// Going back to the about view restores the license label on the button and
					// reloads the about text.
					fillTextPane(aboutTextArea, ApplicationUtilities.getResourceAsString("/resources/about.txt"));
				}
				else {
					viewChangeButton.setText(getLocalizedString("window.AboutBoxFrame.button.viewAbout"));
					// The license file is chosen by the localized language value; if no resource
					// exists for that language, the English license is used.
					String eulaPath = "/resources/licence_" + getLocalizedString("language") + ".txt";
					if (getClass().getResource(eulaPath) == null)
						eulaPath = "/resources/licence_en.txt";
					
					fillTextPane(aboutTextArea, ApplicationUtilities.getResourceAsString(eulaPath));
				}
				
				// The flag is flipped after loading so the next click takes the other branch, and
				// the caret reset scrolls the new text back to the top.
				isViewingEula = !isViewingEula;
				aboutTextArea.setCaretPosition(0);
			}
		});
		
		aboutTextArea.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// The click point is mapped to a document offset, and the attributes of the
				// character element there are read; only text styled as a link carries the
				// linkAction attribute.
				AttributeSet attributes = ((StyledDocument) aboutTextArea.getDocument()).getCharacterElement(aboutTextArea.viewToModel(arg0.getPoint())).getAttributes();
				AbstractAction linkAction = (AbstractAction) attributes.getAttribute("linkAction");
				if (linkAction != null)
					linkAction.actionPerformed(null);
			}
		});
		
		this.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowOpened(WindowEvent e) {
				// Packing again once the window is shown and then locking the size keeps the
				// window at the size of its laid-out content.
				pack();
				setResizable(false);
			}
		});

	}
	
	/**
	 * Selects from offset 0 to the length of getText, then focuses the pane so the selection is
	 * shown.
	 */
	public void handleSelectAll() {
		aboutTextArea.setSelectionStart(0);
		aboutTextArea.setSelectionEnd(aboutTextArea.getText().length());
		aboutTextArea.requestFocus();
	}
	
	/**
	 * Fills the given pane with the given text, displaying links as blue underlined hyperlinks, and heading lines
	 * as boxes in gray.
	 * 
	 * Lines that begin and end with a hyphen are deemed heading lines; their first two and last two characters
	 * are dropped. Lines starting with "\u00c2\u00a7" are shown as right-aligned gray boxes. Text within angle
	 * brackets is shown without the brackets and opened as a URI when clicked.<br><br>
	 * <code>
	 * - Section Header -<br>
	 * Click <https://www.example.com> to test a link.
	 * </code>
	 * 
	 * @param aboutTextArea the component to fill
	 * @param text the text to be entered
	 */
	public static void fillTextPane(JTextPane aboutTextArea, String text) {
		// Clearing the pane first means the document starts at length 0, so link offsets computed
		// below line up with the new text only.
		aboutTextArea.setText("");
		aboutTextArea.setFont(Starter.getApplication().getUIManager().getFont(UIManager.FontSize.MEDIUM));
		
		StyledDocument doc = (StyledDocument) aboutTextArea.getDocument();
		SimpleAttributeSet textAttribs = new SimpleAttributeSet();
		SimpleAttributeSet headingAttribs = new SimpleAttributeSet();
		// headingAttribs centers a boxed line and adds space below it; paragraphAttribs gives
		// plain text left alignment with no extra spacing.
		StyleConstants.setAlignment(headingAttribs, StyleConstants.ALIGN_CENTER);
		StyleConstants.setSpaceBelow(headingAttribs, 7);
		SimpleAttributeSet paragraphAttribs = new SimpleAttributeSet();
		StyleConstants.setAlignment(paragraphAttribs, StyleConstants.ALIGN_LEFT);
		StyleConstants.setSpaceAbove(paragraphAttribs, 0);
		StyleConstants.setSpaceBelow(paragraphAttribs, 0);

		// Parallel lists: entry i of links, lengths and urls together describe the start offset,
		// character count and address of one link.
		List<Integer> links = new ArrayList<>();
		List<Integer> lengths = new ArrayList<>();
		List<String> urls = new ArrayList<>();
		
		// The current year is clamped to a fixed lower bound before it replaces the year
		// placeholder.
		int currentYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
		if (currentYear < 2017)
			currentYear = 2017;
		
		// Placeholders are replaced before splitting, and carriage returns are dropped so CRLF
		// text splits into the same lines as LF text.
		String[] lines = text.replace("${year}", String.valueOf(currentYear))
							.replace("${version}", String.valueOf(Starter.getApplication().getApplicationVersion()))
							.replace("\r", "")
							.split("\n");
		
		try {			
			StringBuilder normalTextBuilder = new StringBuilder();
			
			for (String line : lines) {
				// Each pass takes the first bracket pair; its start offset counts buffered plain
				// text and the current document length. Example: "Go <abc> now" with nothing
				// buffered and an empty document gives start 3, length 7 - 3 - 1 = 3, address
				// "abc", and the line becomes "Go abc now".
				while (line.indexOf("<") != -1 && line.indexOf(">") > line.indexOf("<")) {
					links.add(line.indexOf("<") + normalTextBuilder.length() + doc.getLength());
					lengths.add(line.indexOf(">") + normalTextBuilder.length() + doc.getLength() - links.get(links.size() - 1) - 1);
					urls.add(line.substring(line.indexOf("<") + 1, line.indexOf(">")));
					line = line.substring(0, line.indexOf("<")) + 
						   line.substring(line.indexOf("<") + 1, line.indexOf(">")) +
						   line.substring(line.indexOf(">") + 1);
				}
				
				// Buffered plain text is flushed before a boxed line so the document keeps the
				// original line order and getLength stays correct for later offsets.
				if (line.startsWith("-") && line.endsWith("-")) {
					if (normalTextBuilder.length() != 0) {
						doc.setParagraphAttributes(doc.getLength(), normalTextBuilder.length(), paragraphAttribs, false);
						doc.insertString(doc.getLength(), normalTextBuilder.toString(), textAttribs);
						normalTextBuilder = new StringBuilder();
					}
					
					// Two characters are cut from each end, so "- Help -" shows as "Help".
					String s = line.substring(2, line.length() - 2);
					doc.setParagraphAttributes(doc.getLength(), s.length() + 1, headingAttribs, false);
					JLabel oLb = new JLabel(s);
					oLb.setOpaque(false);
					oLb.setFont(Starter.getApplication().getUIManager().getFont(UIManager.FontSize.MEDIUM));
					JPanel oPan = new JPanel();
					oPan.setBackground(new Color(245, 245, 245));
					oPan.add(oLb);
					oPan.setOpaque(true);
					SimpleAttributeSet attribs = new SimpleAttributeSet();
					// The inserted characters carry a component attribute, so the pane shows the
					// gray panel with its label for them.
					StyleConstants.setComponent(attribs, oPan);
					doc.insertString(doc.getLength(), s + "\n", attribs);
				}
				else if (line.startsWith("\u00c2\u00a7")) {
					if (normalTextBuilder.length() != 0) {
						doc.setParagraphAttributes(doc.getLength(), normalTextBuilder.length(), paragraphAttribs, false);
						doc.insertString(doc.getLength(), normalTextBuilder.toString(), textAttribs);
						normalTextBuilder = new StringBuilder();
					}
					
					doc.setParagraphAttributes(doc.getLength(), line.length() + 1, headingAttribs, false);
					JLabel oLb = new JLabel(line);
					oLb.setOpaque(false);
					oLb.setFont(Starter.getApplication().getUIManager().getFont(UIManager.FontSize.MEDIUM));
					JPanel oPan = new JPanel();
					oPan.setBackground(new Color(245, 245, 245));
					oPan.add(oLb);
					oPan.setOpaque(true);
					oPan.setLayout(new FlowLayout(FlowLayout.LEADING));
					SimpleAttributeSet attribs = new SimpleAttributeSet();
					StyleConstants.setComponent(attribs, oPan);
					doc.insertString(doc.getLength(), line + "\n", attribs);
				}
				else
					normalTextBuilder.append(line + "\n");
			}
			
			if (normalTextBuilder.length() != 0) {
				doc.setParagraphAttributes(doc.getLength(), normalTextBuilder.length(), paragraphAttribs, false);
				doc.insertString(doc.getLength(), normalTextBuilder.toString(), textAttribs);
			}
			
			// Links are styled only after all text is inserted, because their offsets refer to the
			// final document.
			for (int i = 0; i < links.size(); i++) {
				final int index = i;
				// A fresh style is made on every pass so each link gets its own action bound to
				// its own index; reusing the name simply replaces the earlier named style in the
				// document.
				Style linkStyle = doc.addStyle("regularBlue", StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
				StyleConstants.setForeground(linkStyle, Color.BLUE);
				StyleConstants.setUnderline(linkStyle, true);
				StyleConstants.setFontFamily(linkStyle, aboutTextArea.getFont().getFamily());
				StyleConstants.setFontSize(linkStyle, aboutTextArea.getFont().getSize());
				linkStyle.addAttribute("linkAction", new AbstractAction() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							Desktop.getDesktop().browse(new URI(urls.get(index)));
						} catch (IOException | URISyntaxException e1) {
							// ignored
						}
					}
				});
				
				// Attributes are merged rather than replaced, so the link's characters keep their
				// other attributes and gain the blue underline and linkAction.
				doc.setCharacterAttributes(links.get(i), lengths.get(i), linkStyle, false );
			}
		} catch (BadLocationException e) {
			// ignored
		}
	}
}
