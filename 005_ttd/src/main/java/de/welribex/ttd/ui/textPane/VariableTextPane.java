package de.welribex.ttd.ui.textPane;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.util.UIUtil;
import de.welribex.ttd.constant.TaskTillDawnConstants;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.scheduler.task.action.Action.ActionVariable;
import de.welribex.ttd.scheduler.task.action.Action.ConvertibleVariable;
import de.welribex.ttd.ui.button.PopupButton;
import de.welribex.ttd.ui.popupMenu.VariablePopupMenu;
import de.welribex.ttd.ui.type.TypeInformationProvider;
import de.welribex.util.TypeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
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
 * A pane for editing text that uses ActionVariables
 * in the given scope. Uses {@link VariableNameLabel}
 * to markup the direct textPane contents as variables.
 *
 */
public class VariableTextPane extends JPanel {

    private LocalizationProvider localizationProvider;
    private TypeInformationProvider typeInformationProvider;
    private ActionPackPluginManager actionPackPluginManager;
    private UIManager uiManager;
    /**
     * Scope offered by the popup menu and checked by setText; the caller's list is held by
     * reference, so variables appended in setText show up there.
     */
    private List<ActionVariable> variables;

    private JTextPane textPane;
    /**
     * Created only when editing is allowed; read-only panes leave it null, which is why setEnabled
     * checks it.
     */
    private PopupButton addButton;

    public VariableTextPane(String initialValue, boolean multiLine, boolean allowEditing, boolean multiLineViewport, LocalizationProvider localizationProvider, UIManager uiManager, TypeInformationProvider typeInformationProvider, ActionPackPluginManager actionPackPluginManager, List<ActionVariable> variables) {
        this.variables = variables;
        this.localizationProvider = localizationProvider;
        this.typeInformationProvider = typeInformationProvider;
        this.actionPackPluginManager = actionPackPluginManager;
        this.uiManager = uiManager;

        // Must run before setText, which needs textPane and the uiManager-based sizing.
        initUI(multiLine, allowEditing, multiLineViewport);

        if(initialValue != null)
            setText(initialValue);
    }

    /**
     * Listeners go to the inner textPane because it, not the wrapping panel, receives keyboard
     * focus.
     */
    @Override
    public void addKeyListener(KeyListener l) {
        textPane.addKeyListener(l);
    }

    @Override
    public void removeKeyListener(KeyListener l) {
        textPane.removeKeyListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        textPane.setEnabled(enabled);
        if(addButton != null)
            addButton.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return textPane.isEnabled();
    }

    private void initUI(boolean multiLine, boolean allowEditing, boolean multiLineViewport) {
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        textPane = new JTextPane();
        textPane.setBorder(BorderFactory.createEmptyBorder(getPixelsForDots(2), getPixelsForDots(2), getPixelsForDots(2), getPixelsForDots(2)));
        textPane.setOpaque(true);
        textPane.setBackground(Color.WHITE);
        textPane.setEditable(allowEditing);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);

        // Multi-line panes get a fixed preferred height of 90 dots; with multiLineViewport the
        // textPane is the viewport's view directly, otherwise a BorderLayout panel holding it is.
        if(multiLine) {
            scrollPane.setPreferredSize(uiManager.getPixelsForDots(new Dimension(1,90)));

            if(multiLineViewport)
                scrollPane.getViewport().add(textPane);
            else {
                JPanel wrapperPanel = new JPanel(new BorderLayout());
                wrapperPanel.setOpaque(false);
                wrapperPanel.setBorder(null);

                wrapperPanel.add(textPane, BorderLayout.CENTER);

                scrollPane.getViewport().add(wrapperPanel);
            }
        }
        else {
            // Single-line panes switch off both scrollbars.
            JPanel noWrapPanel = new JPanel(new BorderLayout());
            noWrapPanel.setOpaque(false);
            noWrapPanel.setBorder(null);

            noWrapPanel.add(textPane, BorderLayout.CENTER);

            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            scrollPane.getViewport().add(noWrapPanel);
        }
        add(scrollPane, BorderLayout.CENTER);

        // Caps the height at the textPane's preferred height plus 2 dots, measured while it is
        // still empty, so layouts that honour maximum size keep the pane one line high.
        setMaximumSize(new Dimension(textPane.getMaximumSize().width, textPane.getPreferredSize().height + getPixelsForDots(2)));

        // Read-only mode drops the border and opacity and creates neither the button nor the
        // listeners.
        if(!allowEditing) {
            setOpaque(false);
            setBorder(null);

            textPane.setOpaque(false);
            textPane.setBorder(null);

            scrollPane.getViewport().setOpaque(false);
        }
        else {
            // The menu lists the scope variables and targets String.class, because every inserted
            // variable ends up as text.
            VariablePopupMenu variableMenu = new VariablePopupMenu(localizationProvider, actionPackPluginManager, typeInformationProvider, variables, String.class, false);
            variableMenu.addVariableSelectionListener(new VariablePopupMenu.VariableSelectionListener() {
                @Override
                public void variableSelected(ConvertibleVariable actionVariable) {
                    textPane.insertComponent(newVariableNameLabel(actionVariable, actionPackPluginManager));
                    textPane.setCaretPosition(textPane.getCaretPosition());
                    textPane.requestFocus();
                }
            });

            addButton = new PopupButton();

            addButton.setFocusPainted(false);
            addButton.setContentAreaFilled(false);

            addButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_insert_variable.png"));
            addButton.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_insert_variable_pressed.png"));
            addButton.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_insert_variable_disabled.png"));

            addButton.setToolTipText(localizationProvider.getLocalizedString("pane.VariableTextPane.button.addVariable"));

            addButton.setPopupMenu(variableMenu);

            // In multi-line mode the button goes into a mini toolbar below the text; in
            // single-line mode it sits at the left with 4/5-dot padding.
            if(multiLine)
                add(UIUtil.createMiniToolbar(new Component[]{addButton}), BorderLayout.SOUTH);
            else {
                addButton.setBorder(BorderFactory.createEmptyBorder(uiManager.getPixelsForDots(4), uiManager.getPixelsForDots(5), uiManager.getPixelsForDots(4), uiManager.getPixelsForDots(5)));
                add(addButton, BorderLayout.WEST);
            }

            addListeners(multiLine);
        }
    }

    /**
     * Only single-line panes get the filter and key listener; multi-line panes keep default
     * newline and Tab handling.
     */
    private void addListeners(boolean multiLine) {
        if(!multiLine) {
            ((AbstractDocument) textPane.getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                    // Removes CR and LF from inserted text, so pasting "a\nb" yields "ab" and the
                    // document never spans lines.
                    fb.insertString(offset, string.replaceAll("[\\r\\n]", ""), attr);
                }

                @Override
                public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    fb.replace(offset, length, text.replaceAll("[\\r\\n]", ""), attrs);
                }
            });

            textPane.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {
                    handleEvent(e);
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    handleEvent(e);
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    handleEvent(e);
                }

                // A Tab key event is consumed so no tab character is inserted, and focus moves to
                // the next component instead.
                private void handleEvent(KeyEvent e) {
                    if(e.getKeyCode() == KeyEvent.VK_TAB) {
                        e.consume();

                        // With Shift held, focus moves to the previous component instead.
                        if((e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) > 0)
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                        else
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                    }
                }
            });
        }
    }

    /**
     * Builds the inline label for one variable. Its icon comes from the variable's type and its
     * background from the shared variable colour.
     */
    private JLabel newVariableNameLabel(ConvertibleVariable actionVariable, ActionPackPluginManager actionPackPluginManager) {
        JLabel resultLabel = new VariableNameLabel(actionVariable, actionPackPluginManager);

        resultLabel.setBorder(BorderFactory.createEmptyBorder(0,getPixelsForDots(10),0, getPixelsForDots(10)));

        resultLabel.setOpaque(true);
        resultLabel.setFont(uiManager.getFont(UIManager.FontSize.MEDIUM));
        resultLabel.setIconTextGap(uiManager.getPixelsForDots(7));
        resultLabel.setIcon(typeInformationProvider.getIconForType(TypeUtil.getTypeFromString(actionVariable.getType())));
        resultLabel.setBackground(TaskTillDawnConstants.VARIABLE_COLOR);
        resultLabel.setHorizontalAlignment(JLabel.CENTER);
        // Maximum width is text width + icon width + icon gap + 20 dots, for example 50 + 16 + 7 +
        // 20 = 93 px at normal DPI, and the height is 16 dots; an alignmentY of 0.86 lines the
        // label up with the surrounding text.
        resultLabel.setMaximumSize(new Dimension(getTextWidthForString(resultLabel.getText(), resultLabel.getFont()) + resultLabel.getIcon().getIconWidth() + resultLabel.getIconTextGap() + getPixelsForDots(20), getPixelsForDots(16)));
        resultLabel.setAlignmentY(0.86f);

        return resultLabel;
    }

    /**
     * Simpler scaling than uiManager.getPixelsForDots: values double only when the DPI multiplier
     * is above 1.5, so 10 dots are 20 px at 2.0 and stay 10 px at 1.25.
     */
    private int getPixelsForDots(int dots) {
        if(uiManager.getDPIMultiplier() > 1.5f)
            return dots * 2;

        return dots;
    }

    private int getTextWidthForString(String text, Font font) {
        return getFontMetrics(font).stringWidth(text);
    }

    /**
     * Returns the text with the variables encoded into
     * < VariableName > < VariableType > < ConverterName > < Configuration >
     *
     * @return the text
     */
    public String getText() {
        // In textPane.getText each embedded component takes one character, while element offsets
        // refer to that unmodified text; currentShift records how much earlier replacements have
        // lengthened the builder.
        StringBuilder resultContent = new StringBuilder(textPane.getText());
        int currentShift = 0;

        StyledDocument document = textPane.getStyledDocument();

        ElementIterator i = new ElementIterator(document);
        Element element;
        while((element = i.next()) != null) {
            AttributeSet attributes = element.getAttributes();

            // A "$ename" of "component" marks elements that hold embedded components; only
            // VariableNameLabel components are encoded.
            if (attributes.containsAttribute("$ename","component") && StyleConstants.getComponent(attributes) instanceof VariableNameLabel) {
                ConvertibleVariable actionVariable = (((VariableNameLabel)StyleConstants.getComponent(attributes)).getActionVariable());
                String replacement = "\u001e" + actionVariable.getName() + "\u001f" + actionVariable.getType() + (actionVariable.getConverter() == null ? "" : ("\u001f" + actionVariable.getConverter())) + (actionVariable.getConfiguration() == null ? "" : ("\u001f" + actionVariable.getConfiguration())) + "\u001e";

                resultContent.replace(currentShift+element.getStartOffset(), currentShift+element.getEndOffset(), replacement);
                // For example, a label at offsets 3–4 replaced by 10 characters adds 9, so a later
                // label at document offset 7 is replaced at builder offset 16.
                currentShift = currentShift + (replacement.length() - (element.getEndOffset()-element.getStartOffset()));
            }
        }

        return resultContent.toString();
    }

    /**
     * Returns the label variables in document order, with one entry per label, so a variable used
     * twice appears twice; the entries are the labels' own objects, not the scope entries.
     */
    public List<ActionVariable> getUsedActionVariables() {
        List<ActionVariable> usedActionVariables = new ArrayList<ActionVariable>();

        StyledDocument document = textPane.getStyledDocument();

        ElementIterator i = new ElementIterator(document);
        Element element;
        while((element = i.next()) != null) {
            AttributeSet attributes = element.getAttributes();

            if (attributes.containsAttribute("$ename","component") && StyleConstants.getComponent(attributes) instanceof VariableNameLabel) {
                usedActionVariables.add((((VariableNameLabel)StyleConstants.getComponent(attributes)).getActionVariable()));
            }
        }

        return usedActionVariables;
    }

    public void setText(String text) {
        if(text == null)
            text = "";

        StringBuilder content = new StringBuilder();

        int currentFragment = 0; // 0 = regular, 1 = Variable

        // number of characters consumed inside variable markup so far
        int currentOffset = 0;

        // Maps each insertion position to the raw markup between separators, in the order found. A
        // key is the plain-text position plus the number of earlier variables, because each
        // inserted label adds one character before later ones.
        Map<Integer, StringBuilder> variables = new LinkedHashMap<Integer, StringBuilder>();
        StringBuilder currentVariable = null;

        for(int i = 0; i < text.length(); i++) {
            switch(currentFragment) {
                case 0:
                    String singleChar = text.substring(i,i+1);

                    if(singleChar.equals("\u001e")) {
                        currentFragment = 1;
                        variables.put(i - currentOffset, (currentVariable=new StringBuilder()));
                    }
                    else
                        content.append(singleChar);

                    break;

                case 1:
                    singleChar = text.substring(i,i+1);
                    // Counts the closing separator too, but not the opening one; that uncounted
                    // character is what reserves a slot for the label.
                    currentOffset++;

                    if(singleChar.equals("\u001e"))
                        currentFragment = 0;
                    else
                        currentVariable.append(singleChar);

                    break;
            }
        }

        // The plain text must be in place first; labels are then inserted in ascending key order.
        textPane.setText(content.toString());

        int addedVariableShift = 0;

        for(Integer offset : variables.keySet()) {
            String actionVariableString = variables.get(offset).toString();
            String[] variableFragments = actionVariableString.split("\u001f");

            // Markup without a type field produces no label, and its text is not put back.
            if(variableFragments.length > 1) {
                String name = variableFragments[0];
                String type = variableFragments[1];

                String converter = null;
                String configuration = null;

                if(variableFragments.length > 2)
                    converter = variableFragments[2];

                if(variableFragments.length > 3)
                    configuration = variableFragments[3];

                ConvertibleVariable actionVariable = new ConvertibleVariable(name, type, converter, configuration);

                boolean usable = true;
                boolean hasMatchingName = false;
                boolean hasMatchingType = false;

                // Only the first scope entry with the same name is checked, and its type must
                // match exactly.
                for(ActionVariable actionVariable_ : this.variables) {
                    if(actionVariable_.getName().equals(name)) {
                        hasMatchingName = true;

                        if(actionVariable_.getType().equals(type))
                            hasMatchingType = true;

                        break;
                    }
                }

                // An unknown name is added to the scope and still shown. A known name with another
                // type is skipped, and addedVariableShift moves later keys back by the slot that
                // stays empty.
                if(!hasMatchingName)
                    this.variables.add(actionVariable);
                else if(!hasMatchingType) {
                    addedVariableShift++;
                    usable = false;
                }

                if(usable) {
                    // insertComponent inserts at the caret, so the caret is placed on the computed
                    // slot first. The label uses the parsed variable, which keeps its converter
                    // and configuration.
                    textPane.setCaretPosition(offset - addedVariableShift);
                    textPane.insertComponent(newVariableNameLabel(actionVariable, actionPackPluginManager));
                }
            }
        }
    }

    @Override
    public void setForeground(Color fg) {
        // textPane is null while the JPanel superclass is still being constructed, so only the
        // inherited colour is set then.
        if(textPane != null) {
            this.textPane.setForeground(fg);

            StyledDocument doc = textPane.getStyledDocument();
            SimpleAttributeSet attributeSet = new SimpleAttributeSet();
            StyleConstants.setForeground(attributeSet, fg);

            // Also writes the colour into the paragraph attributes across the whole document, not
            // just the component's foreground.
            doc.setParagraphAttributes(0, doc.getLength(), attributeSet, false);

            textPane.setDocument(doc);
        }

        super.setForeground(fg);
    }

    @Override
    public Color getForeground() {
        // Reports the textPane's colour once it exists, so it matches what setForeground applied.
        if(textPane != null)
            return textPane.getForeground();

        return super.getForeground();
    }

    /**
     * A simple JLabel for marking variables
     * in {@link VariableTextPane}.
     *
     */
    private static class VariableNameLabel extends JLabel {

        /**
         * getText serializes this variable; the label's display text is derived from it only once,
         * in the constructor.
         */
        private ConvertibleVariable actionVariable;

        public VariableNameLabel(ConvertibleVariable actionVariable, ActionPackPluginManager actionPackPluginManager) {
            super(getVariableName(actionVariable, actionPackPluginManager));

            this.actionVariable = actionVariable;
        }

        /**
         * Label text is the variable name, or "name: description" when the converter's options for
         * this type-to-String conversion include one whose configuration matches. An unknown
         * converter gives "<error>", and a missing converter or configuration gives the plain
         * name.
         */
        private static String getVariableName(ConvertibleVariable actionVariable, ActionPackPluginManager actionPackPluginManager) {
            if(actionVariable.getConverter() != null && actionVariable.getConfiguration() != null) {
                try {
                    List<TypeConverter.Option> usedOptions = actionPackPluginManager.getTypeConverterForName(actionVariable.getConverter()).getOptions(TypeUtil.getTypeFromString(actionVariable.getType()), String.class);

                    if(usedOptions != null && usedOptions.size() > 0) {
                        for(TypeConverter.Option option : usedOptions) {
                            if(option != null && actionVariable.getConfiguration().equals(option.getConfiguration()))
                                return actionVariable.getName() + ": " + option.getLocalizedDescription();
                        }
                    }
                }
                catch(UnknownTypeConverterException exc) {
                    return "<error>";
                }
            }

            return actionVariable.getName();
        }

        public ConvertibleVariable getActionVariable() {
            return actionVariable;
        }

        public void paint(Graphics g) {
            // Narrows the clip so the leftmost 2 pixel columns of the label are not painted.
            g.clipRect(2,0,getWidth(),getHeight());

            super.paint(g);
        }
    }
}
