/*
 * Renders and edits JTable cells that hold ActionConfiguratorContainer values, using one shared
 * set of panels and buttons for every cell. For each cell it looks up the action class behind the
 * configurator, falling back to UnknownAction, and picks one of three panels: a label panel, an
 * empty panel, or a full panel with validation errors above the configurator's own content.
 * updateInputOutputOptions then fills the two input slots and the one output slot from the
 * action's three input/output types, where a Void type marks a slot that does not exist. Clicking
 * a slot opens a VariablePopupMenu whose choice is written into the container, after which the
 * slots are redrawn. Because components are shared, button listeners are replaced on each call,
 * and the table used by the remove listener is only set on the editing path.
 */
package de.welribex.ttd.ui.cellEditor;

import de.welribex.base.application.ApplicationContext;
import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.ttd.action.UnknownAction;
import de.welribex.ttd.constant.TaskTillDawnConstants;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.plugin.converter.TypeConverter.Option;
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.action.Action.ActionVariable;
import de.welribex.ttd.scheduler.task.action.Action.ConvertibleVariable;
import de.welribex.ttd.type.TypeUtil;
import de.welribex.ttd.ui.model.ActionConfiguratorContainer;
import de.welribex.ttd.ui.panel.AbstractActionConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.panel.ActionConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.panel.EmptyActionConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.panel.LabelConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.popupMenu.VariablePopupMenu;
import de.welribex.ttd.ui.popupMenu.VariablePopupMenu.VariableSelectionListener;
import de.welribex.ttd.ui.type.TypeInformationProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One instance serves as both renderer and editor, so whatever one cell sets on the shared
 * components must be reset by the next cell's call.
 */
public class ConfiguratorTableCellEditor implements TableCellEditor, TableCellRenderer {
	
	private final Logger logger = Logger.getLogger(ConfiguratorTableCellEditor.class.getName());
	
	private static final Color ACTION_BOX_BORDER_COLOR = new Color(220, 220, 220);
	
	/**
	 * Set only when a cell is prepared for editing, never when it is rendered. Popup listeners
	 * change this container in place, so getCellEditorValue returns those edits.
	 */
	private ActionConfiguratorContainer currentValue;
	private JFrame parent;
	private ApplicationContext<?> applicationContext;
	private ActionPackPluginManager actionPackPluginManager;
	private TypeInformationProvider typeInformationProvider;
	/**
	 * Shared with every popup menu. triggerNewVariable appends to this same list, so the caller's
	 * list grows as well.
	 */
	private List<ActionVariable> variables;
	private ActionConfiguratorCellEditorPanel actionConfiguratorCellEditorPanel;
	private EmptyActionConfiguratorCellEditorPanel emptyActionConfiguratorCellEditorPanel;
	private LabelConfiguratorCellEditorPanel labelConfiguratorCellEditorPanel;
	private EventListenerList cellEditorListeners;
	/**
	 * One instance is handed to all three panels. Its table field stays null until the first
	 * editing call in getEditorComponent.
	 */
	private RemoveButtonActionListener removeButtonActionListener;
	
	/**
	 * Built once in the constructor and then attached to whichever cell panel is active. The
	 * active panel is chosen per call.
	 */
	private JPanel inputPanel, outputPanel, noInputPanel, noOutputPanel, contentWrapperPanel, errorsPanel;
	private JButton input1VariablesButton, input2VariablesButton, outputVariablesButton;
	private JButton input1ComboButton, input2ComboButton, outputComboButton;
	
	private ImageIcon defaultActionImage, comboImage;
	
	public ConfiguratorTableCellEditor(JFrame parent, ApplicationContext<?> applicationContext, ActionPackPluginManager actionPackPluginManager, TypeInformationProvider typeInformationProvider, List<ActionVariable> variables) {
		this.defaultActionImage = ImageBuilder.buildFor("/resources/images/actions/action_default.png");
		this.comboImage = ImageBuilder.buildFor("/resources/images/misc/combo.png");
		
		this.parent = parent;
		this.applicationContext = applicationContext;
		this.actionPackPluginManager = actionPackPluginManager;
		this.typeInformationProvider = typeInformationProvider;
		this.variables = variables;
		this.cellEditorListeners = new EventListenerList();
		
		// The listener is assigned to the field inline so that the same instance can be passed to
		// the two panels below.
		this.actionConfiguratorCellEditorPanel = new ActionConfiguratorCellEditorPanel(applicationContext, removeButtonActionListener = new RemoveButtonActionListener());
		this.actionConfiguratorCellEditorPanel.setLineColor(ACTION_BOX_BORDER_COLOR);
		this.emptyActionConfiguratorCellEditorPanel = new EmptyActionConfiguratorCellEditorPanel(applicationContext, removeButtonActionListener);
		this.labelConfiguratorCellEditorPanel = new LabelConfiguratorCellEditorPanel(applicationContext, removeButtonActionListener);
		
		// Each slot is a combo button followed by a variables button. They sit in a left-aligned
		// flow panel with no gaps, and both buttons of a slot open the same popup.
		this.input1VariablesButton = new JButton();
		setButtonProperties(input1VariablesButton, true);
		this.input1ComboButton = new JButton();
		this.input1ComboButton.setIcon(comboImage);
		this.input1ComboButton.setPressedIcon(comboImage);
		setButtonProperties(input1ComboButton, false);
		JPanel input1Panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		input1Panel.setBorder(null);
		input1Panel.add(input1ComboButton);
		input1Panel.add(input1VariablesButton);
		
		this.input2VariablesButton = new JButton();
		setButtonProperties(input2VariablesButton, true);
		
		this.input2ComboButton = new JButton();
		this.input2ComboButton.setIcon(comboImage);
		this.input2ComboButton.setPressedIcon(comboImage);
		setButtonProperties(input2ComboButton, false);
		
		JPanel input2Panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		input2Panel.setBorder(null);
		input2Panel.add(input2ComboButton);
		input2Panel.add(input2VariablesButton);
		
		this.outputVariablesButton = new JButton();
		setButtonProperties(outputVariablesButton, true);
				
		this.outputComboButton = new JButton();
		this.outputComboButton.setIcon(comboImage);
		this.outputComboButton.setPressedIcon(comboImage);
		setButtonProperties(outputComboButton, false);
		
		JPanel output2Panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		output2Panel.setBorder(null);
		output2Panel.add(outputComboButton);
		output2Panel.add(outputVariablesButton);
		
		// Places the two input slots side by side, centred, with 5 pixels of top padding above
		// them.
		JPanel inputVariablesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		inputVariablesPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		inputVariablesPanel.setOpaque(false);
		
		inputVariablesPanel.add(input1Panel);
		inputVariablesPanel.add(input2Panel);
		
		// Puts the input slots above a down arrow. outputPanel below reverses this with the arrow
		// above the output slot; the no-input and no-output panels show only a dot.
		inputPanel = new JPanel(new VerticalFlowLayout(1));
		inputPanel.setOpaque(false);
		inputPanel.setBorder(null);
		inputPanel.add(inputVariablesPanel);
		JLabel input1Arow = new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/arrow_down.png"));
		inputPanel.add(input1Arow);
		
		noInputPanel = new JPanel(new VerticalFlowLayout());
		noInputPanel.setOpaque(false);
		noInputPanel.setBorder(null);
		JLabel input2Arow = new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/dot.png"));
		noInputPanel.add(input2Arow);
		
		outputPanel = new JPanel(new VerticalFlowLayout(1));
		outputPanel.setOpaque(false);
		outputPanel.setBorder(null);
		JLabel outputArrow = new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/arrow_down.png"));
		outputPanel.add(outputArrow);
		outputPanel.add(output2Panel);
		
		noOutputPanel = new JPanel(new VerticalFlowLayout());
		noOutputPanel.setOpaque(false);
		noOutputPanel.setBorder(null);

		JLabel outputArrow2 = new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/dot.png"));
		noOutputPanel.add(outputArrow2);
		
		// Refilled on each full-panel render: errors go at NORTH and the configurator's content
		// pane goes at CENTER.
		contentWrapperPanel = new JPanel(new BorderLayout());
		contentWrapperPanel.setBorder(null);
		contentWrapperPanel.setOpaque(false);
		
		// Shown only when there are validation errors. It has a yellow background and a one-pixel
		// bottom line in the box colour.
		errorsPanel = new JPanel(new VerticalFlowLayout());
		errorsPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ACTION_BOX_BORDER_COLOR));
		errorsPanel.setBackground(Color.YELLOW);
		
		actionConfiguratorCellEditorPanel.setLineColor(ACTION_BOX_BORDER_COLOR);
	}
	
	/**
	 * Variable buttons get 10 pixels of right padding, while combo buttons get none. The
	 * background colour only appears once updateInputOutputOptions makes the button opaque. The
	 * icon gap is 7 dots, which the UI manager converts to pixels.
	 */
	private void setButtonProperties(JButton button, boolean isVariable) {
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);		
		if(isVariable) {
			button.setBorderPainted(true);
			button.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 10));			
		} else {
			button.setBorderPainted(true);
			button.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		}
		button.setFont(applicationContext.getUIManager().getFont(UIManager.FontSize.MEDIUM));
		button.setIconTextGap(applicationContext.getUIManager().getPixelsForDots(7));
		button.setBackground(TaskTillDawnConstants.VARIABLE_COLOR);
	}
	
	@Override
	public Object getCellEditorValue() {
		return currentValue;
	}
	
	@Override
	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}
	
	@Override
	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}
	
	@Override
	public boolean stopCellEditing() {
		fireEditingStopped();
		return true;
	}
	
	@Override
	public void cancelCellEditing() {
		fireEditingCanceled();
	}
	
	@Override
	public void addCellEditorListener(CellEditorListener l) {		
		cellEditorListeners.add(CellEditorListener.class, l);
	}
	
	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		cellEditorListeners.remove(CellEditorListener.class, l);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return getEditorComponent(table, value, hasFocus, row, column, false);
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return getEditorComponent(table, value, true, row, column, true);
	}
	
	/**
	 * Returns null for a null value after logging a warning. Any value that is not an
	 * ActionConfiguratorContainer fails at the cast below.
	 */
	private Component getEditorComponent(JTable table, Object value, boolean isSelected, int row, int column, boolean forEditing) {
		if(value == null) {
			logger.log(Level.WARNING, "Cell renderer value was null! Editing: " + forEditing);
			return null;
		} else {
			ActionConfiguratorContainer container = (ActionConfiguratorContainer) value;
			if(forEditing) {
				this.currentValue = container;
				this.removeButtonActionListener.table = table;
			}
			
			Class<? extends Action> actionClass;
			try {
				// Configurators with no registered action class are shown as UnknownAction, so
				// title and icon lookups still get a class.
				actionClass = actionPackPluginManager.getActionClassForConfiguratorClass(container.getActionConfigurator().getClass());
			} catch (UnknownActionException e) {
				actionClass = UnknownAction.class;
			}
			// "Untitled action" is the fallback title when the title key is missing.
			String actionTitle = actionPackPluginManager.getLocalizedStringForActionClass(actionClass, "title", "Untitled action");
			ImageIcon actionImage = actionPackPluginManager.getIconForActionClass(actionClass);
			if(actionImage == null) {
				// The default icon is used when the action pack supplies no icon.
				actionImage = defaultActionImage;
			}
			
			// test if it is a label action
			if(container.getActionConfigurator().getClass().getCanonicalName().equals("de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {
				updateInputOutputOptions(table, row, container, labelConfiguratorCellEditorPanel);
				labelConfiguratorCellEditorPanel.setContent(actionImage, container.getActionConfigurator().getContentPane());
				return labelConfiguratorCellEditorPanel.getPanel();
			} else if(container.getActionConfigurator().getContentPane().getComponentCount() == 0) {
				addActionListeners(table, row, container, emptyActionConfiguratorCellEditorPanel);
				updateInputOutputOptions(table, row, container, emptyActionConfiguratorCellEditorPanel);
				emptyActionConfiguratorCellEditorPanel.setContent(actionImage, actionTitle);
				return emptyActionConfiguratorCellEditorPanel.getPanel();
			} else {
				addActionListeners(table, row, container, actionConfiguratorCellEditorPanel);
				updateInputOutputOptions(table, row, container, actionConfiguratorCellEditorPanel);
				// Both wrappers are shared between cells, so they must be cleared first. Otherwise
				// they would keep the previous cell's errors and content pane.
				errorsPanel.removeAll();
				contentWrapperPanel.removeAll();
				
				// A null or empty error list leaves the errors panel out entirely.
				List<String> errors = container.getActionConfigurator().getValidationErrors();
				if(errors != null && errors.size() > 0) {
					for(String error : errors) {
						JLabel errorLabel = new JLabel(error);
						errorLabel.setIcon(ImageBuilder.buildFor("/resources/task_status_error.png"));
						errorLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
						errorsPanel.add(errorLabel);
					}
					contentWrapperPanel.add(errorsPanel, BorderLayout.NORTH);
				}
				contentWrapperPanel.add(container.getActionConfigurator().getContentPane(), BorderLayout.CENTER);
				actionConfiguratorCellEditorPanel.setContent(actionImage, actionTitle, contentWrapperPanel);
				return actionConfiguratorCellEditorPanel.getPanel();
			}
		}
	}
	
	/**
	 * Builds three listeners: index 0 for input 1, 1 for input 2 and 2 for output. Each captures
	 * this cell's table, row, container and panel. Every existing listener is removed from the six
	 * shared buttons first, because otherwise one click would also open popups for cells prepared
	 * earlier.
	 */
	private void addActionListeners(JTable table, int row, ActionConfiguratorContainer actionConfiguratorContainer, AbstractActionConfiguratorCellEditorPanel actionConfiguratorPanel) {
		List<ActionListener> actionListeners = new ArrayList<ActionListener>();
		for(int i = 0; i < 3; i++) {
			final int typeIndex = i;
			actionListeners.add(new ActionListener() {						
				@Override
				public void actionPerformed(ActionEvent e) {
					triggerVariablePopupMenu(table, row, typeIndex, actionConfiguratorContainer, actionConfiguratorPanel, e);
				}
			});
		}
		
		removeActionListenersFromButton(input1VariablesButton);
		removeActionListenersFromButton(input1ComboButton);
		removeActionListenersFromButton(input2VariablesButton);
		removeActionListenersFromButton(input2ComboButton);
		removeActionListenersFromButton(outputVariablesButton);
		removeActionListenersFromButton(outputComboButton);
		
		this.input1VariablesButton.addActionListener(actionListeners.get(0));
		this.input1ComboButton.addActionListener(actionListeners.get(0));
		this.input2VariablesButton.addActionListener(actionListeners.get(1));
		this.input2ComboButton.addActionListener(actionListeners.get(1));
		this.outputVariablesButton.addActionListener(actionListeners.get(2));
		this.outputComboButton.addActionListener(actionListeners.get(2));
	}
	
	private void removeActionListenersFromButton(JButton button) {
		// getActionListeners returns an array, so removing listeners while looping over it does
		// not disturb the loop.
		for(ActionListener actionListener : button.getActionListeners()) {
			button.removeActionListener(actionListener);
		}
	}
	
	/**
	 * typeIndex selects the slot: 0 and 1 are inputs, 2 is the output. inputOutputTypes[typeIndex]
	 * is the type the popup offers variables for.
	 */
	private void triggerVariablePopupMenu(final JTable table, final int row, final int typeIndex, final ActionConfiguratorContainer actionConfiguratorContainer, final AbstractActionConfiguratorCellEditorPanel actionConfiguratorPanel, ActionEvent actionEvent) {
		ActionConfigurator actionConfigurator = actionConfiguratorContainer.getActionConfigurator();
		Class<? extends Action> actionClass;
		try {
			actionClass = actionPackPluginManager.getActionClassForConfiguratorClass(actionConfigurator.getClass());
		} catch (UnknownActionException ee) {
			actionClass = UnknownAction.class;
		}
		
		ActionMetadata actionMetadata = actionClass.getAnnotation(ActionMetadata.class);
		final Type[] inputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(actionClass);
		
		// The last argument is always true for the output slot. For inputs it follows the action's
		// strictInput metadata.
		VariablePopupMenu popupMenu = new VariablePopupMenu(applicationContext.getLocalizationProvider(), actionPackPluginManager, typeInformationProvider, variables, inputOutputTypes[typeIndex], (actionMetadata.strictInput() || typeIndex > 1));
		
		// A chosen variable replaces the slot's value in the container, and the slot buttons are
		// then redrawn from it.
		popupMenu.addVariableSelectionListener(new VariableSelectionListener() {
			@Override
			public void variableSelected(ConvertibleVariable actionVariable) {
				switch(typeIndex) {
					case 0: {
						actionConfiguratorContainer.setInput1(actionVariable);
						break;
					}
					case 1: {
						actionConfiguratorContainer.setInput2(actionVariable);
						break;
					}
					case 2: {
						actionConfiguratorContainer.setOutput(actionVariable);
						break;
					}
				}
				
				updateInputOutputOptions(table, row, actionConfiguratorContainer, actionConfiguratorPanel);
			}
		});
		
		// Clears the slot to null. Its label reads "no input" for indexes 0 and 1 and "no output"
		// for index 2.
		JMenuItem noneConfiguration = new JMenuItem();
		if(typeIndex < 2) {
			noneConfiguration.setText(this.applicationContext.getLocalizationProvider().getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noInput"));
		} else {
			noneConfiguration.setText(this.applicationContext.getLocalizationProvider().getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noOutput"));
		}
		noneConfiguration.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				switch(typeIndex) {
					case 0: {
						actionConfiguratorContainer.setInput1(null);
						break;
					}
					case 1: {
						actionConfiguratorContainer.setInput2(null);
						break;
					}
					case 2: {
						actionConfiguratorContainer.setOutput(null);
						break;
					}
				}
				
				updateInputOutputOptions(table, row, actionConfiguratorContainer, actionConfiguratorPanel);
			}
		});
		
		// index tracks the insertion position at the top of the menu. For an input the "none" item
		// sits at 0 and the separator at 1; for the output the order is "none" at 0, "new
		// variable" at 1 and the separator at 2.
		int index = 0;
		popupMenu.insert(noneConfiguration, index++);
		
		if(typeIndex == 2) {
			JMenuItem newVariableMenu = new JMenuItem(this.applicationContext.getLocalizationProvider().getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.newVariable"));
			popupMenu.insert(newVariableMenu, index++);
			newVariableMenu.addActionListener(new ActionListener() {					
				@Override
				public void actionPerformed(ActionEvent e) {
					// Slots are only redrawn when a variable was actually set. A cancelled or
					// rejected dialog leaves the display as it is.
					boolean ok = triggerNewVariable(actionConfiguratorContainer, inputOutputTypes[typeIndex]);
					if(ok) {
						updateInputOutputOptions(table, row, actionConfiguratorContainer, actionConfiguratorPanel);
					}
				}
			});
		}
		
		popupMenu.insert(new JSeparator(SwingConstants.HORIZONTAL), index++);
		
		// The cast holds because these listeners are only attached to the six slot buttons.
		JButton eventButton = (JButton) actionEvent.getSource();
		
		// The popup opens below the clicked button. For a combo button it starts at the button's
		// left edge; for a variables button it is shifted left by 32 dots converted to pixels.
		int xOrigin = 0;
		
		if(eventButton != input1ComboButton && eventButton != input2ComboButton && eventButton != outputComboButton) {
			xOrigin = -this.applicationContext.getUIManager().getPixelsForDots(32);
		}
		
		popupMenu.show(eventButton, xOrigin, eventButton.getHeight());
	}
	
	/**
	 * Returns true only when the output slot was set. Example: the input "  count " is trimmed to
	 * "count". If no variable named "count" exists, a new one with the slot's type name is set and
	 * appended to variables. If one exists with the same type name, a new equal-named
	 * ActionVariable is set and the list is unchanged. If one exists with a different type name,
	 * an error dialog is shown and false is returned.
	 */
	private boolean triggerNewVariable(ActionConfiguratorContainer actionConfiguratorContainer, Type type) {
		Object rawResult = new JExtendedDialog(this.applicationContext.getLocalizationProvider().getLocalizedString("dialog.AddVariableDialog.title"),
												this.applicationContext.getLocalizationProvider().getLocalizedString("dialog.AddVariableDialog.message"), 
												JOptionPane.PLAIN_MESSAGE).showInputDialog(parent);
		
		// A null result means the dialog was dismissed without input.
		if(rawResult != null) {
			// strip characters reserved as separators
			rawResult = rawResult.toString().replaceAll("[\u001e,\u001f,\u001e]", "");
		}
		
		// Input that is blank after stripping and trimming returns false without any message.
		if(rawResult != null && !rawResult.toString().trim().equals("")) {			
			final String result = rawResult.toString().trim();
						
			ActionVariable existingVariable = null;
			// Uses the first variable whose name matches exactly, with case sensitivity.
			for(ActionVariable actionVariable : this.variables) {
				if(actionVariable.getName().equals(result)) {
					existingVariable = actionVariable;
					break;
				}
			}
						
			if(existingVariable != null && !existingVariable.getType().equals(type.getTypeName())) {
				new JExtendedDialog(this.applicationContext.getLocalizationProvider().getLocalizedString("dialog.VariableExistsDialog.title"),
						this.applicationContext.getLocalizationProvider().getLocalizedString("dialog.VariableExistsDialog.message"),
						JOptionPane.ERROR_MESSAGE).showDialog(parent);
				return false;
			} else {
				actionConfiguratorContainer.setOutput(new ActionVariable(result.toString(), type.getTypeName()));
				
				if(existingVariable == null) {
					// new Variable
					variables.add(actionConfiguratorContainer.getOutput());
				}
				
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Goes through the three slots in order. A Void slot hides its buttons or sets a placeholder;
	 * any other slot shows its buttons, labelled from the container's variable. Each call sets
	 * every shared button's visibility, text and icon, so no state leaks from the previous cell.
	 */
	private void updateInputOutputOptions(JTable table, int row, ActionConfiguratorContainer actionConfiguratorContainer, AbstractActionConfiguratorCellEditorPanel actionConfiguratorPanel) {
		ActionConfigurator actionConfigurator = actionConfiguratorContainer.getActionConfigurator();
		
		Type[] inputOutputTypes;
		try {
			inputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(actionPackPluginManager.getActionClassForConfiguratorClass(actionConfigurator.getClass()));
		} catch (UnknownActionException ee) {
			inputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(UnknownAction.class);
		}
		
		for(int i = 0; i < 3; i++) {
			// Type names are compared so that a Void slot is recognised whatever Type
			// implementation the plugin manager returns.
			if(inputOutputTypes[i].getTypeName().equals(Void.class.getTypeName())) {
				switch(i) {
					case 0: {
						input1VariablesButton.setVisible(false);
						input1ComboButton.setVisible(false);
						break;
					}
					case 1: {
						input2VariablesButton.setVisible(false);
						input2ComboButton.setVisible(false);
						
						// Runs only when both inputs are Void. It looks at the previous row: if
						// that action has a real output, a dot is shown to end its arrow; if its
						// output is Void too, no input area is shown. On the first row, or when
						// the previous value is null, the dot is shown. Example: in row 3, where
						// row 2's output is a String type, noInputPanel is used.
						if(inputOutputTypes[i-1].getTypeName().equals(Void.class.getTypeName())) {
							// first input entry does not exist either
							if(row > 0 && table.getValueAt(row - 1, 0) != null) {
								ActionConfiguratorContainer lastActionConfiguratorContainer = (ActionConfiguratorContainer) table.getValueAt(row - 1, 0);
								ActionConfigurator lastActionConfigurator = lastActionConfiguratorContainer.getActionConfigurator();

								Type[] lastInputOutputTypes;
								try {
									lastInputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(actionPackPluginManager.getActionClassForConfiguratorClass(lastActionConfigurator.getClass()));
								} catch (UnknownActionException ee) {
									lastInputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(UnknownAction.class);
								}
								
								if(lastInputOutputTypes[2].getTypeName().equals(Void.class.getTypeName())) {
									actionConfiguratorPanel.setInput(null);
								} else {
									actionConfiguratorPanel.setInput(noInputPanel);
								}
							} else {
								actionConfiguratorPanel.setInput(noInputPanel);
							}
						}						
						break;
					}
					case 2: {
						// No output supported
						actionConfiguratorPanel.setOutput(noOutputPanel);
						break;
					}
				}
			} else {
				// The loop only runs 0 to 2, so the default branch is never reached.
				ActionVariable actionVariable;
				switch(i) {
					case 0: {
						actionVariable = actionConfiguratorContainer.getInput1();
						break;
					}
					case 1: {
						actionVariable = actionConfiguratorContainer.getInput2();
						break;
					}
					case 2: {
						actionVariable = actionConfiguratorContainer.getOutput();
						break;
					}
					default: {
						actionVariable = null;
						break;
					}
				}
				
				JButton comboButton = null;
				JButton variableButton = null;
				
				switch(i) {
					case 0: {
						comboButton = input1ComboButton;
						variableButton = input1VariablesButton;
						break;
					}
					case 1: {
						comboButton = input2ComboButton;
						variableButton = input2VariablesButton;
						break;
					}
					case 2: {
						comboButton = outputComboButton;
						variableButton = outputVariablesButton;
						break;
					}
				}
				
				// These resets are needed because the same buttons served the previous cell, which
				// may have hidden them or given them an icon.
				comboButton.setOpaque(false);
				comboButton.setVisible(true);
				
				variableButton.setIcon(null);
				variableButton.setPressedIcon(null);
				variableButton.setOpaque(false);
				variableButton.setVisible(true);
				
				// An empty slot stays transparent and shows the "no input" or "no output" text.
				if(actionVariable == null) {
					if(i < 2) {
						variableButton.setText(this.applicationContext.getLocalizationProvider().getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noInput"));
					} else {
						variableButton.setText(this.applicationContext.getLocalizationProvider().getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noOutput"));
					}
				} else {
					// Making the button opaque shows the variable colour set in
					// setButtonProperties.
					comboButton.setOpaque(true);
					
					ConvertibleVariable convertibleVariable = null;
					if(actionVariable instanceof ConvertibleVariable) {
						convertibleVariable = (ConvertibleVariable) actionVariable;
					}
					
					TypeConverter.Option selectedOption = null;
					
					// The converter label is only built when the variable has both a converter
					// name and a configuration. The converter's options for converting from the
					// variable's type to this slot's type are then searched for the stored
					// configuration. A match gives "name: description"; no match gives just the
					// name.
					if(convertibleVariable != null && convertibleVariable.getConverter() != null && convertibleVariable.getConfiguration() != null) {
						try {
							TypeConverter typeConverter = actionPackPluginManager.getTypeConverterForName(convertibleVariable.getConverter());
							List<Option> options = typeConverter.getOptions(TypeUtil.getTypeFromString(convertibleVariable.getType()), inputOutputTypes[i]);
							
							if(options != null && options.size() > 0) {
								for(Option option : options) {
									if(option != null && convertibleVariable.getConfiguration().equals(option.getConfiguration())) {
										selectedOption = option;
										break;
									}
								}
							}
							
							if(selectedOption == null) {								
								variableButton.setText(convertibleVariable.getName());
							} else {
								String variableText = convertibleVariable.getName() + ": " + selectedOption.getLocalizedDescription();
								variableButton.setText(variableText);
							}
						} catch (UnknownTypeConverterException e) {
							// An unknown converter name shows "<error>", but the type icon is
							// still set below.
							variableButton.setText("<error>");
						}
					} else {
						variableButton.setText(actionVariable.getName());
					}
					
					variableButton.setOpaque(true);
					// The icon is taken from the variable's own type, not from the slot's type.
					variableButton.setIcon(this.typeInformationProvider.getIconForType(TypeUtil.getTypeFromString(actionVariable.getType())));
					variableButton.setPressedIcon(variableButton.getIcon());
				}
		
				// Either input slot being present attaches inputPanel. A Void sibling input only
				// has its own buttons hidden.
				switch(i) {
					case 0: {
						actionConfiguratorPanel.setInput(inputPanel);
						break;
					}
					case 1: {
						actionConfiguratorPanel.setInput(inputPanel);
						break;
					}
					case 2: {
						actionConfiguratorPanel.setOutput(outputPanel);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A fresh ChangeEvent is created for each listener, in the order getListeners returns them.
	 */
	private void fireEditingStopped() {
		CellEditorListener[] listeners = this.cellEditorListeners.getListeners(CellEditorListener.class);
		for(CellEditorListener listener : listeners) {
			listener.editingStopped(new ChangeEvent(this));
		}
	}
	
	private void fireEditingCanceled() {
		CellEditorListener[] listeners = this.cellEditorListeners.getListeners(CellEditorListener.class);
		for(CellEditorListener listener : listeners) {
			listener.editingCanceled(new ChangeEvent(this));
		}
	}
	
	/**
	 * Removes the table's selected row. It needs the table captured in getEditorComponent, so it
	 * relies on an editing call having happened first.
	 */
	private class RemoveButtonActionListener implements ActionListener {
		
		private JTable table;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			int selectedRow;
			// Skips the removal when there is no selection (-1) or the index is beyond the current
			// row count.
			if((selectedRow = table.getSelectedRow()) != -1 && selectedRow < table.getRowCount()) {
				// Ends editing before the row is deleted, so the table is not left editing a row
				// that no longer exists.
				fireEditingStopped();
				ActionConfiguratorContainer container = (ActionConfiguratorContainer) table.getModel().getValueAt(selectedRow, 0);
				
				// dispose the variable text panes of the removed action
				if(container != null) {
					// Disposes every variable text pane registered by the removed action's
					// configurator.
					for(VariableTextPaneWrapper variableTextPaneWrapper : container.getActionConfigurator().getConfiguratorContext().getRegisteredVariableTextPaneWrappers()) {
						variableTextPaneWrapper.dispose();
					}
				}
				
				((DefaultTableModel) table.getModel()).removeRow(selectedRow);
				updateRowHeights(table);
			}
		}
		
		/**
		 * Each row height becomes the larger of the table's default row height and the tallest
		 * renderer preferred height in that row. Example: with a default of 16 and a cell
		 * preferring 120, the row gets 120. Editing is stopped first so that rendering through
		 * this shared instance does not disturb an active editor.
		 */
		private void updateRowHeights(JTable table) {
			if(table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			
			for(int row = 0; row < table.getRowCount(); row++) {
				int rowHeight = table.getRowHeight();
				
				for(int col = 0; col < table.getColumnCount(); col++) {
					Component comp = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
					if(comp != null) {
						rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
					}
				}
				
				table.setRowHeight(row, rowHeight);
			}
		}
	}
}
