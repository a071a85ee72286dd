package de.welribex.ttd.ui.textPane;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.util.UIUtil;
import de.welribex.ttd.constant.TaskTillDawnConstants;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.type.TypeUtil;
import de.welribex.ttd.ui.popupMenu.VariablePopupMenu;
import de.welribex.ttd.ui.type.TypeInformationProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** 
 * Text area for actions that allows the addition of variables.
 * This class is part of "Task 'Til Dawn"
 */
public class VariableTextPane extends JPanel {
	
	/** The LocalizationProvider to get the localized strings */
	private LocalizationProvider localizationProvider;
	
	/** The TypeInformationProvider */
	private TypeInformationProvider typeInformationProvider;
	
	/** The ActionPackPluginManager */
	private ActionPackPluginManager actionPackPluginManager;
	
	/** The UIManager */
	private UIManager uiManager;
	
	/** The ActionVariables that can be added */
	private List<Action.ActionVariable> variables;
	
	/** The JTextPane */
	private JTextPane textPane;
	
	/** The variables selection button */
	private JButton addButton;
	
	/**
	 * Creates a new VariableTextPane
	 * 
	 * @param text The text that will initially be displayed (may be null)
	 * @param multiLine If this is false, the user can't enter new lines
	 * @param editable If this is false, the contents of this pane can't be edited
	 * @param localizationProvider The LocalizationProvider
	 * @param uiManager The UIManager
	 * @param typeInformationProvider The TypeInformationProvider
	 * @param actionPackPluginManager The ActionPackPluginManager
	 * @param variables All ActionVariables that can be inserted into this pane
	 */
	public VariableTextPane(String text, boolean multiLine, boolean editable, LocalizationProvider localizationProvider, UIManager uiManager, TypeInformationProvider typeInformationProvider, ActionPackPluginManager actionPackPluginManager, List<Action.ActionVariable> variables) {
		super();
		
		this.variables = variables;
		this.localizationProvider = localizationProvider;
		this.typeInformationProvider = typeInformationProvider;
		this.actionPackPluginManager = actionPackPluginManager;
		this.uiManager = uiManager;
		
		// The fields must be set before initUI, which reads uiManager and localizationProvider.
		initUI(multiLine, editable);
		
		if (text != null) {
			setText(text);
		}
	}
	
	/**
	 * Initializes the UI
	 * 
	 * @param multiLine If this is true, multiple lines can be added
	 * @param editable If this is false, the contents of this pane can't be edited
	 */
	private void initUI(boolean multiLine, boolean editable) {
		setLayout(new BorderLayout());
		setOpaque(true);
		setBackground(Color.WHITE);
		
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		
		textPane = new JTextPane();
		textPane.setBorder(BorderFactory.createEmptyBorder(getPixelsForDots(2), getPixelsForDots(2), getPixelsForDots(2), getPixelsForDots(2)));
		textPane.setOpaque(true);
		textPane.setBackground(Color.WHITE);
		
		textPane.setEditable(editable);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		if (multiLine == true) {
			scrollPane.setPreferredSize(uiManager.getPixelsForDots(new Dimension(1, 90)));
			
			scrollPane.getViewport().add(textPane);
		} else {
			JPanel viewPortPanel = new JPanel(new BorderLayout());
			viewPortPanel.setOpaque(false);
			viewPortPanel.setBorder(null);
			viewPortPanel.add(textPane, BorderLayout.CENTER);
			
			// Single-line mode never shows scroll bars; when editable, the DocumentFilter in
			// addListeners keeps line breaks out.
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
			scrollPane.getViewport().add(viewPortPanel);
		}
		add(scrollPane, BorderLayout.CENTER);
		
		// The height comes from the empty pane's preferred height plus 2 dots, before any text is
		// set, so the maximum height does not follow later content.
		setMaximumSize(new Dimension(textPane.getMaximumSize().width, textPane.getPreferredSize().height + getPixelsForDots(2)));
		
		/* UI */
		addButton = new JButton();
		addButton.setFocusPainted(false);
		addButton.setContentAreaFilled(false);
		
		addButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add.png"));
		addButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add_pressed.png"));
		addButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_add_disabled.png"));
		
		addButton.setToolTipText(localizationProvider.getLocalizedString("pane.VariableTextPane.button.addVariable"));
		
		if (editable == true) {
			if (multiLine) {
				add(UIUtil.createMiniToolbar(new Component[]{addButton}), BorderLayout.SOUTH);
			} else {
				addButton.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(4), uiManager.getPixelsForDots(5), uiManager.getPixelsForDots(4), uiManager.getPixelsForDots(5)));
				add(addButton, BorderLayout.WEST);
			}
			
			addListeners(multiLine);
		} else {
			// A read-only pane drops its background and borders. The add button is never added and
			// gets no listener.
			setOpaque(false);
			setBorder(null);
			textPane.setOpaque(false);
			textPane.setBorder(null);
			
			scrollPane.getViewport().setOpaque(false);
		}
	}
	
	/**
	 * Adds the listeners to the text area
	 * 
	 * @param multiLine If this is true, multiple lines can be added
	 */
	private void addListeners(boolean multiLine) {
		/* We need a document filter for a single line component */
		if (!multiLine) {
			((AbstractDocument) textPane.getDocument()).setDocumentFilter(new DocumentFilter() {
				
				/** (non-Javadoc)
				 * @see javax.swing.text.DocumentFilter#insertString(javax.swing.text.DocumentFilter.FilterBypass, int, java.lang.String, javax.swing.text.AttributeSet)
				 */
				@Override
				public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
					// CR and LF are removed from inserted text, so pasted multi-line text is
					// joined into one line.
					fb.insertString(offset, string.replaceAll("[\\r\\n]", ""), attr);
				}
				
				/** (non-Javadoc)
				 * @see javax.swing.text.DocumentFilter#replace(javax.swing.text.DocumentFilter.FilterBypass, int, int, java.lang.String, javax.swing.text.AttributeSet)
				 */
				@Override
				public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
					// Typing or pasting over a selection goes through replace, so the same
					// stripping applies here.
					fb.replace(offset, length, text.replaceAll("[\\r\\n]", ""), attrs);
				}
			});
		}
		
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A new menu and listener are built on every click.
				VariablePopupMenu menu = new VariablePopupMenu(localizationProvider, actionPackPluginManager, typeInformationProvider, variables, String.class, false);
				menu.addVariableSelectionListener(new VariablePopupMenu.VariableSelectionListener() {

					@Override
					public void variableSelected(Action.ConvertibleVariable variable) {
						textPane.insertComponent(newVariableNameLabel(variable, actionPackPluginManager));
						textPane.setCaretPosition(textPane.getCaretPosition());
						textPane.requestFocus();
					}
				});
				
				JButton button = (JButton)e.getSource();
				// The menu opens directly below the button.
				menu.show(button, 0, button.getHeight());
			}
			
		});
	}
	
	/**
	 * Creates a new JLabel to be used as a variable name label
	 * 
	 * @param variable The ActionVariable that the label will represent
	 * @param actionPackPluginManager The ActionPackPluginManager
	 * 
	 * @return A new JLabel for the given ActionVariable
	 */
	private JLabel newVariableNameLabel(Action.ConvertibleVariable variable, ActionPackPluginManager actionPackPluginManager) {
		JLabel variableNameLabel = new VariableNameLabel(variable, actionPackPluginManager);
		variableNameLabel.setBorder(BorderFactory.createEmptyBorder(0, getPixelsForDots(10), 0, getPixelsForDots(10)));
		variableNameLabel.setOpaque(true);
		variableNameLabel.setFont(uiManager.getFont(UIManager.FontSize.MEDIUM));
		variableNameLabel.setIconTextGap(uiManager.getPixelsForDots(7));
		variableNameLabel.setIcon(typeInformationProvider.getIconForType(TypeUtil.getTypeFromString(variable.getType())));
		variableNameLabel.setBackground(TaskTillDawnConstants.VARIABLE_COLOR);
		variableNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// The maximum width is the text width plus the icon, the icon gap and 20 dots for the
		// 10-dot left and right border. The height is 16 dots.
		variableNameLabel.setMaximumSize(new Dimension(getTextWidthForString(variableNameLabel.getText(), variableNameLabel.getFont()) + variableNameLabel.getIcon().getIconWidth() + variableNameLabel.getIconTextGap() + getPixelsForDots(20), getPixelsForDots(16)));
		variableNameLabel.setAlignmentY(0.86f);
		
		return variableNameLabel;
	}
	
	/**
	 * Returns the resolution dependent amount of pixels for the given dots on the DPI independent grid
	 * 
	 * @param dots The amount of dots on the DPI independent grid
	 * 
	 * @return The resolution dependent amount of pixels for the given dots on the DPI independent grid
	 */
	private int getPixelsForDots(int dots) {
		// Only two scales exist here. A multiplier above 1.5 doubles the dots and anything else
		// keeps them: with 2.0, 10 dots give 20 pixels, and with 1.25 they stay 10.
		if (uiManager.getDPIMultiplier() > 1.5f) return dots * 2;
		
		return dots;
	}
	
	/**
	 * Returns the width that the given String will need if drawn with the given Font
	 * 
	 * @param text The String to measure
	 * @param font The Font to use
	 * 
	 * @return The width that the given String will need if drawn with the given Font
	 */
	private int getTextWidthForString(String text, Font font) {
		FontMetrics metrics = getFontMetrics(font);
		
		return metrics.stringWidth(text);
	}
	
	/**
	 * Returns the text, but with all variable names replaced with their raw value
	 * 
	 * @return The text, but with all variable names replaced with their raw value
	 */
	public String getText() {
		StringBuilder text = new StringBuilder(textPane.getText());
		
		int offset = 0;
		
		StyledDocument document = textPane.getStyledDocument();
		
	    ElementIterator iterator = new ElementIterator(document);
	    Element element;
	    
	    while ((element = iterator.next()) != null) {
	        AttributeSet attributes = element.getAttributes();
	        
	        // This matches the element name Swing gives to components added with insertComponent.
	        // Component elements that are not variable labels stay as they are.
	        if (attributes.containsAttribute("$ename", "component")) {
	        	if (StyleConstants.getComponent(attributes) instanceof VariableNameLabel) {
	        		Action.ConvertibleVariable actionVariable = ((VariableNameLabel)StyleConstants.getComponent(attributes)).getActionVariable();
	        		
	        		StringBuilder rawValue = new StringBuilder();
	        		rawValue.append("\u001e");
	        		rawValue.append(actionVariable.getName());
	        		rawValue.append("\u001f");
	        		rawValue.append(actionVariable.getType());
					rawValue.append(actionVariable.getConverter() != null ? "\u001f" + actionVariable.getConverter() : "");
					rawValue.append(actionVariable.getConfiguration() != null ? "\u001f" + actionVariable.getConfiguration() : "");
	        		rawValue.append("\u001e");
					
	        		// Each inserted label is one character in the pane text, so the element spans
	        		// one character. offset is the growth from earlier replacements and maps
	        		// document offsets into the builder.
	        		text.replace(offset + element.getStartOffset(), offset + element.getEndOffset(), rawValue.toString());
	        		
	        		// Example: name "x", type "String" and no converter or configuration give a
	        		// 10-character value in place of 1 character, so offset grows by 9.
	        		offset += rawValue.toString().length() - (element.getEndOffset() - element.getStartOffset());
	        	}
	        }
	    }
		
		return text.toString();
	}
	
	/**
	 * Returns all ActionVariables that are used in this pane
	 * 
	 * @return All ActionVariables that are used in this pane
	 */
	public List<Action.ActionVariable> getUsedActionVariables() {
		List<Action.ActionVariable> vars = new ArrayList<Action.ActionVariable>();
		
		StyledDocument document = textPane.getStyledDocument();
		
		ElementIterator iterator = new ElementIterator(document);
		Element element;
		
		// Variables come back in document order, and a variable used twice appears twice.
		while ((element = iterator.next()) != null) {
			AttributeSet attributes = element.getAttributes();
			
			if (attributes.containsAttribute("$ename", "component")) {
				if (StyleConstants.getComponent(attributes) instanceof VariableNameLabel) {
					vars.add(((VariableNameLabel)StyleConstants.getComponent(attributes)).getActionVariable());
				}
			}
		}
		
		return vars;
	}
	
	/**
	 * Sets the text and replaces the variable declarations with their respective representation labels.
	 * 
	 * @param text The text to set (if this is <code>null</code>, the pane will just be emptied)
	 */
	public void setText(String text) {
		StringBuilder sanitizedString = new StringBuilder();
		
		if (text == null) {
			text = "";
		}
		
		int status = 0; /* 0 = not in variable name, 1 = in variable name */
		int mangledOffset = 0;
		
		// LinkedHashMap keeps insertion order, so labels are inserted from left to right, which
		// the position arithmetic depends on.
		Map<Integer, StringBuilder> variableNamePositions = new LinkedHashMap<Integer, StringBuilder>();
		StringBuilder currentVariableName = null;
		
		int l = text.length();
		for (int i = 0; i < l; i++) {
			switch (status) {
			/* Not in a variable name */
			case 0:
				String charToInspect = text.substring(i, i + 1);
				
				if (charToInspect.equals("\u001e")) {
					status = 1;
					variableNamePositions.put(i - mangledOffset, (currentVariableName = new StringBuilder()));
				} else {
					sanitizedString.append(charToInspect);
				}
				break;
			/* In a variable name */
			case 1:
				charToInspect = text.substring(i, i + 1);
				
				mangledOffset++;
				
				if (charToInspect.equals("\u001e")) {
					status = 0;
				} else {
					currentVariableName.append(charToInspect);
				}
				break;
			}
		}
		
		textPane.setText(sanitizedString.toString());
		
		int currentVariableOffset = 0;
				
		for (Integer position : variableNamePositions.keySet()) {
			String[] variableNameSplit = variableNamePositions.get(position).toString().split("\u001f");
			
			if (variableNameSplit.length > 1) {
				String variableName = variableNameSplit[0];
				String variableType = variableNameSplit[1];
				String converter = null;
				String converterConfiguration = null;
				
				if (variableNameSplit.length > 2) {
					converter = variableNameSplit[2];
				}
				if (variableNameSplit.length > 3) {
					converterConfiguration = variableNameSplit[3];
				}
				
				Action.ConvertibleVariable variable = new Action.ConvertibleVariable(variableName, variableType, converter, converterConfiguration);
				
				boolean exists = false;
				boolean typeFits = false;
				
				/* Check if a variable with that name exists and whether its type matches */
				for (Action.ActionVariable v : variables) {
					// Only the first entry with a matching name is checked. A type mismatch there
					// suppresses the label even if a later entry has the same name and type.
					if (v.getName().equals(variableName)) {
						exists = true;
						
						if (v.getType().equals(variableType)) {
							typeFits = true;
						}
						
						break;
					}
				}
				
				/* If the requested input variable doesn't exist just add it to the list of variables */
				if (!exists) {
					// An unknown name is added to the list passed into the constructor, so that
					// list changes here and must support add.
					variables.add(variable);
				} else {
					/* If the requested input variable exists but the type doesn't match, no label is inserted for it */
					if (!typeFits) {
						// A skipped label leaves no character in the document, so every later
						// position moves back by one for each variable skipped so far.
						currentVariableOffset++;
						continue;
					}
				}
				
				textPane.setCaretPosition(position - currentVariableOffset);
				textPane.insertComponent(newVariableNameLabel(variable, actionPackPluginManager));
			}
		}
	}
	
	/** (non-Javadoc)
	 * @see java.awt.Component#setForeground(java.awt.Color)
	 */
	@Override
	public void setForeground(Color color) {
		// This override also runs from the JPanel constructor before initUI creates textPane,
		// hence the null check. getForeground falls back the same way.
		if (textPane != null) {
			textPane.setForeground(color);
			
			StyledDocument document = textPane.getStyledDocument();
			SimpleAttributeSet set = new SimpleAttributeSet();
			StyleConstants.setForeground(set, color);
			// The color is merged into the paragraph attributes of the whole current text, so text
			// already present takes the new color as well.
			document.setParagraphAttributes(0, document.getLength(), set, false);
			
			textPane.setDocument(document);
		}
		
		super.setForeground(color);
	}
	
	/** (non-Javadoc)
	 * @see java.awt.Component#getForeground()
	 */
	@Override
	public Color getForeground() {
		if (textPane != null) {
			return textPane.getForeground();
		} else {
			return super.getForeground();
		}
	}
	
	/** 
	 * Special JLabel class to keep track of which ActionVariable this represents
	 */
	private static class VariableNameLabel extends JLabel {
		
		/** The ActionVariable */
		private Action.ConvertibleVariable actionVariable;
		
		/**
		 * Creates a new VariableNameLabel
		 * 
		 * @param actionVariable The ActionVariable this represents
		 * @param actionPackPluginManager The ActionPackPluginManager
		 */
		public VariableNameLabel(Action.ConvertibleVariable actionVariable, ActionPackPluginManager actionPackPluginManager) {
			super(getVariableName(actionVariable, actionPackPluginManager));
			
			this.actionVariable = actionVariable;
		}
		
		/**
		 * Returns the title this label will be displayed with.
		 * 
		 * @param actionVariable Current ActionVariable
		 * @param actionPackPluginManager The ActionPackPluginManager
		 * 
		 * @return the title for the given ActionVariable
		 */
		private static String getVariableName(Action.ConvertibleVariable actionVariable, ActionPackPluginManager actionPackPluginManager) {
			// A converter-specific title needs both converter and configuration; otherwise the
			// plain name is used.
			if (actionVariable.getConverter() != null && actionVariable.getConfiguration() != null) {
				try {
					List<TypeConverter.Option> options = actionPackPluginManager.getTypeConverterForName(actionVariable.getConverter()).getOptions(TypeUtil.getTypeFromString(actionVariable.getType()), String.class);
					
					if (options != null && options.size() > 0) {
						for (TypeConverter.Option option : options) {
							if (option != null &&
								actionVariable.getConfiguration().equals(option.getConfiguration())) {
								
								// The title is "name: description" for the first option whose
								// configuration equals the variable's. With no match it falls
								// through to the plain name.
								return actionVariable.getName() + ": " + option.getLocalizedDescription();
							}
						}
					} else {
						return actionVariable.getName();
					}
				} catch (UnknownTypeConverterException e) {
					// An unknown converter name is shown as "<error>" instead of stopping the
					// label from being built.
					return "<error>";
				}
			}
			return actionVariable.getName();
		}

		/**
		 * Returns the ActionVariable this label represents
		 * 
		 * @return The ActionVariable this label represents
		 */
		public Action.ConvertibleVariable getActionVariable() {
			return actionVariable;
		}
		
		/** (non-Javadoc)
		 * @see javax.swing.JComponent#paint(java.awt.Graphics)
		 */
		public void paint(Graphics g) {
			// Clipping from x = 2 leaves the leftmost two pixels of the label unpainted.
			g.clipRect(2, 0, getWidth(), getHeight());
			super.paint(g);
		}
	}
}
