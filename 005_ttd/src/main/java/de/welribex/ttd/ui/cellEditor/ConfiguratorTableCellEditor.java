/*
 * Renders and edits table cells that each hold one action step, and reuses a single set of panels
 * and popup buttons for every row. getEditorComponent picks one of three cell panels for a value:
 * a label panel, a compact panel for a configurator with no content, or a full panel for one with
 * content. updateInputOutputOptions then shows, hides or labels the input1, input2 and output
 * variable slots, based on the three input/output types of the action. Popup menus, built only for
 * the cell being edited, let the user assign, clear or create variables in the container and
 * refresh the slots. A remove button listener deletes the selected row and recomputes all row
 * heights.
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
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.action.Action.ActionVariable;
import de.welribex.ttd.scheduler.task.action.Action.ConvertibleVariable;
import de.welribex.ttd.ui.button.PopupButton;
import de.welribex.ttd.ui.model.ActionConfiguratorContainer;
import de.welribex.ttd.ui.panel.AbstractActionConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.panel.ActionConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.panel.EmptyActionConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.panel.LabelConfiguratorCellEditorPanel;
import de.welribex.ttd.ui.popupMenu.VariablePopupMenu;
import de.welribex.ttd.ui.type.TypeInformationProvider;
import de.welribex.util.TypeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Type;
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
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Serves as both renderer and editor, so painting any row reconfigures the same components that an
 * editing cell may be showing.
 */
public class ConfiguratorTableCellEditor implements TableCellEditor, TableCellRenderer
{
	private final Logger logger = Logger.getLogger(ConfiguratorTableCellEditor.class.getName());

	/**
	 * Used for the line colour of the full cell panel and for the bottom border of the errors
	 * panel.
	 */
	private static final Color ACTION_BOX_BORDER_COLOR = new Color(220, 220, 220);

	/**
	 * Set only by editing calls of getEditorComponent and returned by getCellEditorValue; it stays
	 * null until the first edit. Popup menus change this container in place.
	 */
	private ActionConfiguratorContainer currentValue;
	private JFrame parent;
	private ApplicationContext<?> applicationContext;
	private ActionPackPluginManager actionPackPluginManager;
	private TypeInformationProvider typeInformationProvider;
	/**
	 * List of known variables, passed to every VariablePopupMenu; triggerNewVariable appends new
	 * names to it.
	 */
	private List<ActionVariable> variables;

	private ActionConfiguratorCellEditorPanel actionConfiguratorCellEditorPanel;
	private EmptyActionConfiguratorCellEditorPanel emptyActionConfiguratorCellEditorPanel;
	private LabelConfiguratorCellEditorPanel labelConfiguratorCellEditorPanel;

	private EventListenerList cellEditorListeners;

	/**
	 * A single instance is shared by all three cell panels; its table field stays unset until a
	 * cell is edited.
	 */
	private ConfiguratorTableCellEditor.RemoveButtonActionListener removeButtonActionListener;

	/**
	 * These slot panels are built once and handed to whichever cell panel is being prepared by
	 * updateInputOutputOptions.
	 */
	private JPanel inputPanel;
	private JPanel outputPanel;
	private JPanel noInputPanel;
	private JPanel noOutputPanel;
	private JPanel contentWrapperPanel;
	private JPanel errorsPanel;
	private PopupButton input1VariablesButton;
	private PopupButton input2VariablesButton;
	private PopupButton outputVariablesButton;
	private PopupButton input1ComboButton;
	private PopupButton input2ComboButton;
	private PopupButton outputComboButton;
	private JPanel input1ButtonAndArrowWrapperPanel;
	private JPanel input2ButtonAndArrowWrapperPanel;

	private ImageIcon defaultActionImage = ImageBuilder.buildFor("/resources/images/actions/action_default.png");
	private ImageIcon comboImage = ImageBuilder.buildFor("/resources/images/misc/combo.png");

	/**
	 * Builds every component once; each render or edit call later only rearranges and relabels
	 * them.
	 */
	public ConfiguratorTableCellEditor(JFrame parent, ApplicationContext<?> applicationContext, ActionPackPluginManager actionPackPluginManager, TypeInformationProvider typeInformationProvider, List<ActionVariable> variables)
	{
		this.parent = parent;
		this.applicationContext = applicationContext;
		this.actionPackPluginManager = actionPackPluginManager;
		this.typeInformationProvider = typeInformationProvider;
		this.variables = variables;

		cellEditorListeners = new EventListenerList();

		// The listener is created inline and kept in a field, so the empty and label panels below
		// get the same instance.
		actionConfiguratorCellEditorPanel = new ActionConfiguratorCellEditorPanel(applicationContext, removeButtonActionListener = new RemoveButtonActionListener());
		actionConfiguratorCellEditorPanel.setLineColor(ACTION_BOX_BORDER_COLOR);

		emptyActionConfiguratorCellEditorPanel = new EmptyActionConfiguratorCellEditorPanel(applicationContext, removeButtonActionListener);
		labelConfiguratorCellEditorPanel = new LabelConfiguratorCellEditorPanel(applicationContext, removeButtonActionListener);

		JLabel arrowDownInput1 = new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/arrow_down.png"));
		input1VariablesButton = new PopupButton();
		// Sets a negative offset of 32 dots, converted to pixels by the UI manager, for this popup
		// button.
		input1VariablesButton.setOffsetX(-applicationContext.getUIManager().getPixelsForDots(32));
		// Variables buttons get a 10 pixel right padding, while the combo buttons below get none.
		setButtonProperties(input1VariablesButton, true);
		input1ComboButton = new PopupButton();
		input1ComboButton.setIcon(comboImage);
		input1ComboButton.setPressedIcon(comboImage);
		setButtonProperties(input1ComboButton, false);
		// Places the combo button directly left of its variables button with no gaps; the output
		// row below repeats this layout.
		JPanel input1EntryWrapperPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		input1EntryWrapperPanel.setOpaque(false);
		input1EntryWrapperPanel.setBorder(null);
		input1EntryWrapperPanel.add(input1ComboButton);
		input1EntryWrapperPanel.add(input1VariablesButton);

		JLabel arrowDownInput2 = new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/arrow_down.png"));
		input2VariablesButton = new PopupButton();
		input2VariablesButton.setOffsetX(-applicationContext.getUIManager().getPixelsForDots(32));
		setButtonProperties(input2VariablesButton, true);
		input2ComboButton = new PopupButton();
		input2ComboButton.setIcon(comboImage);
		input2ComboButton.setPressedIcon(comboImage);
		setButtonProperties(input2ComboButton, false);
		JPanel input2EntryWrapperPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		input2EntryWrapperPanel.setOpaque(false);
		input2EntryWrapperPanel.setBorder(null);
		input2EntryWrapperPanel.add(input2ComboButton);
		input2EntryWrapperPanel.add(input2VariablesButton);

		outputVariablesButton = new PopupButton();
		outputVariablesButton.setOffsetX(-applicationContext.getUIManager().getPixelsForDots(32));
		setButtonProperties(outputVariablesButton, true);
		outputComboButton = new PopupButton();
		outputComboButton.setIcon(comboImage);
		outputComboButton.setPressedIcon(comboImage);
		setButtonProperties(outputComboButton, false);
		JPanel outputEntryWrapperPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		outputEntryWrapperPanel.setOpaque(false);
		outputEntryWrapperPanel.setBorder(null);
		outputEntryWrapperPanel.add(outputComboButton);
		outputEntryWrapperPanel.add(outputVariablesButton);

		input1ButtonAndArrowWrapperPanel = new JPanel(new VerticalFlowLayout(1));
		input1ButtonAndArrowWrapperPanel.setOpaque(false);
		input1ButtonAndArrowWrapperPanel.setBorder(null);
		input1ButtonAndArrowWrapperPanel.add(input1EntryWrapperPanel);
		input1ButtonAndArrowWrapperPanel.add(arrowDownInput1);

		input2ButtonAndArrowWrapperPanel = new JPanel(new VerticalFlowLayout(1));
		input2ButtonAndArrowWrapperPanel.setOpaque(false);
		// The 32-dot left border keeps the input2 column apart from the input1 column.
		input2ButtonAndArrowWrapperPanel.setBorder(BorderFactory.createEmptyBorder(0, applicationContext.getUIManager().getPixelsForDots(32), 0, 0));
		input2ButtonAndArrowWrapperPanel.add(input2EntryWrapperPanel);
		input2ButtonAndArrowWrapperPanel.add(arrowDownInput2);

		inputPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 1, 1));
		inputPanel.setOpaque(false);
		inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		inputPanel.add(input1ButtonAndArrowWrapperPanel);
		inputPanel.add(input2ButtonAndArrowWrapperPanel);

		// Holds only a separator image and is shown in place of inputPanel in the cases chosen by
		// updateInputOutputOptions.
		noInputPanel = new JPanel(new VerticalFlowLayout());
		noInputPanel.setOpaque(false);
		noInputPanel.setBorder(null);
		noInputPanel.add(new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/separator.png")));

		outputPanel = new JPanel(new VerticalFlowLayout(1));
		outputPanel.setOpaque(false);
		outputPanel.setBorder(null);
		outputPanel.add(new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/arrow_down.png")));
		outputPanel.add(outputEntryWrapperPanel);

		// Separator shown in place of outputPanel when the action has no output.
		noOutputPanel = new JPanel(new VerticalFlowLayout());
		noOutputPanel.setOpaque(false);
		noOutputPanel.setBorder(null);
		noOutputPanel.add(new JLabel(ImageBuilder.buildFor("/resources/images/configuratorTableCellEditor/separator.png")));

		contentWrapperPanel = new JPanel(new BorderLayout());
		contentWrapperPanel.setBorder(null);
		contentWrapperPanel.setOpaque(false);
		// Refilled with validation messages on each full-panel render and placed above the
		// configurator content.
		errorsPanel = new JPanel(new VerticalFlowLayout());
		errorsPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ACTION_BOX_BORDER_COLOR));
		errorsPanel.setBackground(Color.YELLOW);

		actionConfiguratorCellEditorPanel.setLineColor(ACTION_BOX_BORDER_COLOR);
	}

	/**
	 * Applies the common look to a popup button. Only rightPadded decides the right padding (10
	 * pixels or 0); the font and the 7-dot icon gap are the same for both kinds.
	 */
	private void setButtonProperties(JButton button, boolean rightPadded)
	{
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);

		if (rightPadded)
		{
			button.setBorderPainted(true);
			button.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 10));
		}
		else
		{
			button.setBorderPainted(true);
			button.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		}

		button.setFont(applicationContext.getUIManager().getFont(UIManager.FontSize.MEDIUM));
		button.setIconTextGap(applicationContext.getUIManager().getPixelsForDots(7));
		button.setOpaque(true);
	}

	/**
	 * Returns the container of the most recent editing call, which is the same object the table
	 * passed in, so changes made through the menus are already in it.
	 */
	@Override
	public Object getCellEditorValue()
	{
		return currentValue;
	}

	/**
	 * Any event, including a single click, starts editing.
	 */
	@Override
	public boolean isCellEditable(EventObject anEvent)
	{
		return true;
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	/**
	 * Never refuses to stop. It notifies the listeners, normally the JTable, which then reads
	 * getCellEditorValue.
	 */
	@Override
	public boolean stopCellEditing()
	{
		fireEditingStopped();
		return true;
	}

	@Override
	public void cancelCellEditing()
	{
		fireEditingCanceled();
	}

	@Override
	public void addCellEditorListener(CellEditorListener l)
	{
		cellEditorListeners.add(CellEditorListener.class, l);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l)
	{
		cellEditorListeners.remove(CellEditorListener.class, l);
	}

	/**
	 * Uses editing=false, so painting never changes currentValue or the remove listener's table
	 * and never installs popup menus.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		return getEditorComponent(table, value, hasFocus, row, column, false);
	}

	/**
	 * Always treats the cell as focused, so an edited cell always gets its popup menus, except in
	 * the label case.
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		return getEditorComponent(table, value, true, row, column, true);
	}

	/**
	 * Builds the component for one cell. It resolves the action class, title and icon, then
	 * branches on the configurator: label, empty content pane or full content. A null value is
	 * logged and null is returned.
	 */
	private Component getEditorComponent(JTable table, Object value, boolean hasFocus, int row, int column, boolean editing)
	{
		if (value != null)
		{
			ActionConfiguratorContainer actionConfiguratorContainer = (ActionConfiguratorContainer) value;

			// Only editing calls record the value and the table; renderer calls leave both
			// untouched.
			if (editing)
			{
				this.currentValue = actionConfiguratorContainer;
				removeButtonActionListener.table = table;
			}

			Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass;

			try
			{
				actionClass = actionPackPluginManager
						.getActionClassForConfiguratorClass(actionConfiguratorContainer.getActionConfigurator().getClass());
			}
			catch (UnknownActionException e1)
			{
				// An unresolved configurator falls back to UnknownAction, so the title, icon and
				// type lookups below still work.
				actionClass = UnknownAction.class;
			}

			// "Untitled action" is the fallback passed in for the title lookup.
			String actionTitle = actionPackPluginManager.getLocalizedStringForActionClass(actionClass, "title", "Untitled action");
			ImageIcon actionIcon = actionPackPluginManager.getIconForActionClass(actionClass);
			// Actions without their own icon use the default action image.
			if (actionIcon == null)
			{
				actionIcon = defaultActionImage;
			}

			// Special handling for labels
			if (actionConfiguratorContainer.getActionConfigurator().getClass().getCanonicalName()
					.equals("de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator"))
			{
				// The label branch compares the canonical class name as a string. It installs no
				// popup menus and shows the configurator's content pane with the icon but no
				// title.
				updateInputOutputOptions(table, row, actionConfiguratorContainer, labelConfiguratorCellEditorPanel);
				labelConfiguratorCellEditorPanel.setContent(actionIcon, actionConfiguratorContainer.getActionConfigurator().getContentPane());

				return labelConfiguratorCellEditorPanel.getPanel();
			}

			// A configurator with an empty content pane gets the compact panel, which shows only
			// the icon and title.
			if (actionConfiguratorContainer.getActionConfigurator().getContentPane().getComponentCount() == 0)
			{
				// Menus capture the table row. Because the buttons are shared, installing them
				// during rendering would point them at whichever row was painted last.
				if (hasFocus && editing)
				{
					addActionListeners(table, row, actionConfiguratorContainer, emptyActionConfiguratorCellEditorPanel);
				}

				updateInputOutputOptions(table, row, actionConfiguratorContainer, emptyActionConfiguratorCellEditorPanel);
				emptyActionConfiguratorCellEditorPanel.setContent(actionIcon, actionTitle);
				return emptyActionConfiguratorCellEditorPanel.getPanel();
			}

			if (hasFocus && editing)
			{
				addActionListeners(table, row, actionConfiguratorContainer, actionConfiguratorCellEditorPanel);
			}

			updateInputOutputOptions(table, row, actionConfiguratorContainer, actionConfiguratorCellEditorPanel);

			// The shared error and wrapper panels are cleared first; without this, messages and
			// content from previously rendered rows would pile up.
			errorsPanel.removeAll();
			contentWrapperPanel.removeAll();
			List<String> validationErrors = actionConfiguratorContainer.getActionConfigurator().getValidationErrors();
			// The errors panel is added only when the configurator reports at least one message; a
			// null or empty list shows content alone.
			if (validationErrors != null && validationErrors.size() > 0)
			{
				for (String validationError : validationErrors)
				{
					JLabel label = new JLabel(validationError);
					label.setIcon(ImageBuilder.buildFor("/resources/task_status_error.png"));
					label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
					errorsPanel.add(label);
				}

				contentWrapperPanel.add(errorsPanel, BorderLayout.NORTH);
			}

			// Adding the content pane here moves it into the shared wrapper, because a Swing
			// component can have only one parent.
			contentWrapperPanel.add(actionConfiguratorContainer.getActionConfigurator().getContentPane(), BorderLayout.CENTER);

			actionConfiguratorCellEditorPanel.setContent(actionIcon, actionTitle, contentWrapperPanel);
			return actionConfiguratorCellEditorPanel.getPanel();
		}
		else
		{
			logger.log(Level.WARNING, "Cell renderer value was null! Editing: " + editing);
			return null;
		}
	}

	/**
	 * Builds one menu per slot (0 input1, 1 input2, 2 output). Each menu is shared by the slot's
	 * combo button and variables button, so both open the same menu.
	 */
	private void addActionListeners(JTable table, int row, ActionConfiguratorContainer actionConfiguratorContainer, AbstractActionConfiguratorCellEditorPanel panel)
	{
		JPopupMenu variablePopupMenuInput1 = createVariablePopupMenu(table, row, 0, actionConfiguratorContainer, panel);
		JPopupMenu variablePopupMenuInput2 = createVariablePopupMenu(table, row, 1, actionConfiguratorContainer, panel);
		JPopupMenu variablePopupMenuOutput = createVariablePopupMenu(table, row, 2, actionConfiguratorContainer, panel);
		input1ComboButton.setPopupMenu(variablePopupMenuInput1);
		input2ComboButton.setPopupMenu(variablePopupMenuInput2);
		outputComboButton.setPopupMenu(variablePopupMenuOutput);
		input1VariablesButton.setPopupMenu(variablePopupMenuInput1);
		input2VariablesButton.setPopupMenu(variablePopupMenuInput2);
		outputVariablesButton.setPopupMenu(variablePopupMenuOutput);
	}

	/**
	 * typeIndex picks the slot: 0 input1, 1 input2, 2 output. The returned menu lists compatible
	 * variables plus a clear item, and for the output slot also a new-variable item. All of them
	 * write into the container and then refresh the slot buttons.
	 */
	private JPopupMenu createVariablePopupMenu(JTable table, int row, int typeIndex, ActionConfiguratorContainer actionConfiguratorContainer, AbstractActionConfiguratorCellEditorPanel cellEditorPanel)
	{
		ActionConfigurator actionConfigurator = actionConfiguratorContainer.getActionConfigurator();
		Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass;

		try
		{
			actionClass = actionPackPluginManager.getActionClassForConfiguratorClass(actionConfigurator.getClass());
		}
		catch (UnknownActionException e1)
		{
			actionClass = UnknownAction.class;
		}

		// Expects the action class to carry ActionMetadata, because strictInput is read from it
		// without a null check.
		ActionMetadata actionMetadata = actionClass.getAnnotation(ActionMetadata.class);
		Type[] inputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(actionClass);
		// The strict flag is always true for the output slot. For an input slot it follows
		// strictInput: with typeIndex 0 and strictInput false it is false.
		VariablePopupMenu variablePopupMenu = new VariablePopupMenu(applicationContext.getLocalizationProvider(), actionPackPluginManager, typeInformationProvider, variables, inputOutputTypes[typeIndex],
				actionMetadata.strictInput() || (typeIndex > 1 ? true : false));
		// Writes the chosen variable into the matching slot of the container, then relabels the
		// buttons on the panel the menu was built for.
		variablePopupMenu.addVariableSelectionListener(new VariablePopupMenu.VariableSelectionListener()
		{
			@Override
			public void variableSelected(ConvertibleVariable variable)
			{
				switch (typeIndex)
				{
				case 0:
					actionConfiguratorContainer.setInput1(variable);
					break;
				case 1:
					actionConfiguratorContainer.setInput2(variable);
					break;
				case 2:
					actionConfiguratorContainer.setOutput(variable);
					break;
				}

				updateInputOutputOptions(table, row, actionConfiguratorContainer, cellEditorPanel);
			}
		});

		// Clears the slot to null; the item is labelled no input for slots 0 and 1 and no output
		// for slot 2.
		JMenuItem noInputMenuItem = new JMenuItem();
		if (typeIndex < 2)
		{
			noInputMenuItem.setText(applicationContext.getLocalizationProvider()
					.getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noInput"));
		}
		else
		{
			noInputMenuItem.setText(applicationContext.getLocalizationProvider()
					.getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noOutput"));
		}

		noInputMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				switch (typeIndex)
				{
				case 0:
					actionConfiguratorContainer.setInput1(null);
					break;
				case 1:
					actionConfiguratorContainer.setInput2(null);
					break;
				case 2:
					actionConfiguratorContainer.setOutput(null);
					break;
				}

				updateInputOutputOptions(table, row, actionConfiguratorContainer, cellEditorPanel);
			}
		});
		variablePopupMenu.add(noInputMenuItem);
		// Only the output slot offers creating a new variable, because creating one assigns it as
		// the output.
		if (typeIndex == 2)
		{
			JMenuItem newVariableMenuItem = new JMenuItem(applicationContext.getLocalizationProvider()
					.getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.newVariable"));
			variablePopupMenu.add(newVariableMenuItem);
			newVariableMenuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Buttons are refreshed only when a variable was actually assigned.
					if (triggerNewVariable(actionConfiguratorContainer, inputOutputTypes[typeIndex]))
					{
						updateInputOutputOptions(table, row, actionConfiguratorContainer, cellEditorPanel);
					}
				}
			});
		}
		return variablePopupMenu;
	}

	/**
	 * Asks for a variable name and makes it the container's output with the given type. Returns
	 * true only when the output was set.
	 */
	private boolean triggerNewVariable(ActionConfiguratorContainer actionConfiguratorContainer, Type type)
	{
		JExtendedDialog dialog = new JExtendedDialog(applicationContext.getLocalizationProvider()
				.getLocalizedString("dialog.AddVariableDialog.title"),
				applicationContext.getLocalizationProvider().getLocalizedString("dialog.AddVariableDialog.message"),
				JOptionPane.PLAIN_MESSAGE);
		// A null result skips the rest of the method, which then returns false.
		Object result = dialog.showInputDialog(parent);
		if (result != null)
		{
			// Removes every character in the bracketed class from the entered text before it is
			// checked.
			result = result.toString().replaceAll("[\u001E,\u001F,\u001E]", "");
		}
		// Input that is empty after trimming returns false without changing anything.
		if (result != null && !result.toString().trim().equals(""))
		{
			String name = result.toString().trim();
			ActionVariable existingVariable = null;
			// Linear search for an exact name match; the first match wins.
			for (ActionVariable variable : variables)
			{
				if (variable.getName().equals(name))
				{
					existingVariable = variable;
					break;
				}
			}
			if (existingVariable != null)
			{
				// Types are compared by type name. For example, an existing "count" of
				// java.lang.Integer requested for a java.lang.String slot shows the error dialog,
				// returns false and leaves the output unchanged.
				if (!existingVariable.getType().equals(type.getTypeName()))
				{
					new JExtendedDialog(applicationContext.getLocalizationProvider()
							.getLocalizedString("dialog.VariableExistsDialog.title"),
							applicationContext.getLocalizationProvider()
									.getLocalizedString("dialog.VariableExistsDialog.message"),
							JOptionPane.ERROR_MESSAGE).showDialog(parent);
					return false;
				}
			}
			// A fresh variable object is assigned even when the name already exists with the same
			// type; in that case no second entry is added to the list.
			ActionVariable variable = new ActionVariable(name.toString(), type.getTypeName());
			actionConfiguratorContainer.setOutput(variable);
			if (existingVariable == null)
			{
				variables.add(actionConfiguratorContainer.getOutput());
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets up the three slot areas of the given panel from the action's input/output types. A Void
	 * type hides the slot or swaps in a separator; any other type shows the slot's buttons,
	 * labelled with the assigned variable or a gray placeholder.
	 */
	private void updateInputOutputOptions(JTable table, int row, ActionConfiguratorContainer actionConfiguratorContainer, AbstractActionConfiguratorCellEditorPanel panel)
	{
		ActionConfigurator actionConfigurator = actionConfiguratorContainer.getActionConfigurator();
		Type[] inputOutputTypes;
		try
		{
			inputOutputTypes = actionPackPluginManager
					.getInputOutputTypesForActionClass(actionPackPluginManager.getActionClassForConfiguratorClass(actionConfigurator.getClass()));
		}
		catch (UnknownActionException e1)
		{
			inputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(UnknownAction.class);
		}
		// Indices match createVariablePopupMenu (0 input1, 1 input2, 2 output); the types array
		// must have at least three entries.
		for (int i = 0; i < 3; i++)
		{
			// A Void type marks a slot the action does not have.
			if (inputOutputTypes[i].getTypeName().equals(Void.class.getTypeName()))
			{
				switch (i)
				{
				case 0:
					input1ButtonAndArrowWrapperPanel.setVisible(false);
					break;
				case 1:
					input2ButtonAndArrowWrapperPanel.setVisible(false);
					// The input area is replaced only when both inputs are Void. If only one is
					// Void, the other pass installs inputPanel and just that one wrapper stays
					// hidden.
					if (inputOutputTypes[i - 1].getTypeName().equals(Void.class.getTypeName()))
					{
						// When the previous row's action produces an output, a separator is shown;
						// when it has no output, the input area is removed entirely. The first
						// row, or a row below an empty cell, always gets the separator.
						if (row > 0 && table.getValueAt(row - 1, 0) != null)
						{
							ActionConfiguratorContainer previousActionConfiguratorContainer = (ActionConfiguratorContainer) table.getValueAt(row - 1, 0);
							ActionConfigurator previousAC = previousActionConfiguratorContainer
									.getActionConfigurator();
							Type[] previousTypes;
							try
							{
								previousTypes = actionPackPluginManager.getInputOutputTypesForActionClass(
										actionPackPluginManager.getActionClassForConfiguratorClass(previousAC.getClass()));
							}
							catch (UnknownActionException e)
							{
								previousTypes = actionPackPluginManager.getInputOutputTypesForActionClass(UnknownAction.class);
							}
							if (!previousTypes[2].getTypeName().equals(Void.class.getTypeName()))
							{
								panel.setInput(noInputPanel);
							}
							else
							{
								panel.setInput(null);
							}
						}
						else
						{
							panel.setInput(noInputPanel);
						}
					}
					break;
				case 2:
					// An action without an output shows the separator in place of the output slot.
					panel.setOutput(noOutputPanel);
					break;
				}
			}
			else
			{
				ActionVariable currentVariable;
				switch (i)
				{
				case 0:
					currentVariable = actionConfiguratorContainer.getInput1();
					break;
				case 1:
					currentVariable = actionConfiguratorContainer.getInput2();
					break;
				case 2:
					currentVariable = actionConfiguratorContainer.getOutput();
					break;
				default:
					currentVariable = null;
					break;
				}

				JButton comboButton = null;
				JButton variablesButton = null;

				switch (i)
				{
				case 0:
					comboButton = input1ComboButton;
					variablesButton = input1VariablesButton;
					input1ButtonAndArrowWrapperPanel.setVisible(true);
					break;
				case 1:
					comboButton = input2ComboButton;
					variablesButton = input2VariablesButton;
					input2ButtonAndArrowWrapperPanel.setVisible(true);
					break;
				case 2:
					comboButton = outputComboButton;
					variablesButton = outputVariablesButton;
					break;
				}

				// An assigned variable is drawn in the variable colour with the icon of its own
				// type; an unassigned slot is drawn light gray with the icon of the slot's type.
				if (currentVariable != null)
				{
					ConvertibleVariable convertibleVariable = null;
					if (currentVariable instanceof ConvertibleVariable)
					{
						convertibleVariable = (ConvertibleVariable) currentVariable;
					}
					// The converter label is used only when the variable has both a converter name
					// and a configuration; otherwise the plain name is shown.
					if (convertibleVariable != null && convertibleVariable.getConverter() != null
							&& convertibleVariable.getConfiguration() != null)
					{
						try
						{
							// Asks the named converter for its options to convert from the
							// variable's type to the slot type, then finds the option with an
							// equal configuration. For example, variable "count" and a matching
							// option described "as text" gives "count: as text".
							List<TypeConverter.Option> options = actionPackPluginManager
									.getTypeConverterForName(convertibleVariable.getConverter())
									.getOptions(TypeUtil.getTypeFromString(convertibleVariable.getType()),
											inputOutputTypes[i]);
							if (options != null && !options.isEmpty())
							{
								for (TypeConverter.Option option : options)
								{
									if (option != null
											&& convertibleVariable.getConfiguration().equals(option.getConfiguration()))
									{
										variablesButton
												.setText(convertibleVariable.getName() + ": " + option.getLocalizedDescription());
										break;
									}
								}
							}
							else
							{
								variablesButton.setText(convertibleVariable.getName());
							}
						}
						catch (UnknownTypeConverterException e)
						{
							// A converter name unknown to the plugin manager shows "<error>" as
							// the button text.
							variablesButton.setText("<error>");
						}
					}
					else
					{
						variablesButton.setText(currentVariable.getName());
					}

					comboButton.setBackground(TaskTillDawnConstants.VARIABLE_COLOR);
					variablesButton.setBackground(TaskTillDawnConstants.VARIABLE_COLOR);
					variablesButton
							.setIcon(typeInformationProvider.getIconForType(TypeUtil.getTypeFromString(currentVariable.getType())));
					variablesButton.setPressedIcon(variablesButton.getIcon());
				}
				else
				{
					if (i < 2)
					{
						variablesButton.setText(applicationContext.getLocalizationProvider()
								.getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noInput"));
					}
					else
					{
						variablesButton.setText(applicationContext.getLocalizationProvider()
								.getLocalizedString("editor.ConfiguratorTableCellEditor.popupmenu.noOutput"));
					}

					comboButton.setBackground(Color.LIGHT_GRAY);
					variablesButton.setBackground(Color.LIGHT_GRAY);
					variablesButton.setIcon(typeInformationProvider.getIconForType(inputOutputTypes[i]));
					variablesButton.setPressedIcon(variablesButton.getIcon());
				}

				// Slots 0 and 1 both install the same inputPanel, so setting it twice is harmless;
				// slot 2 installs outputPanel.
				switch (i)
				{
				case 0:
				case 1:
					panel.setInput(inputPanel);
					break;
				case 2:
					panel.setOutput(outputPanel);
					break;
				}
			}
		}
	}

	/**
	 * Reads the listener array once and notifies each listener with a new ChangeEvent whose source
	 * is this editor.
	 */
	private void fireEditingStopped()
	{
		CellEditorListener[] listeners = cellEditorListeners.getListeners(CellEditorListener.class);

		for (CellEditorListener listener : listeners)
		{
			listener.editingStopped(new ChangeEvent(this));
		}
	}

	/**
	 * Same notification pattern as fireEditingStopped, for cancellation.
	 */
	private void fireEditingCanceled()
	{
		CellEditorListener[] listeners = cellEditorListeners.getListeners(CellEditorListener.class);

		for (CellEditorListener listener : listeners)
		{
			listener.editingCanceled(new ChangeEvent(this));
		}
	}

	/**
	 * Deletes the selected row. It works on the table stored by the last editing call, so at least
	 * one cell must have been edited before this listener fires.
	 */
	private class RemoveButtonActionListener implements ActionListener
	{
		private JTable table;

		@Override
		public void actionPerformed(ActionEvent e)
		{
			int selectedRow = table.getSelectedRow();

			// -1 means nothing is selected; the upper bound check also skips a stale index.
			if (selectedRow != -1 && selectedRow < table.getRowCount())
			{
				// Ends the edit first, so the JTable stores the value and drops the editor
				// component before its row disappears.
				fireEditingStopped();
				ActionConfiguratorContainer currentValue = (ActionConfiguratorContainer) table.getModel().getValueAt(selectedRow, 0);
				if (currentValue != null)
				{
					// Disposes every text pane wrapper registered with the row's configurator so
					// they are released along with the row.
					for (VariableTextPaneWrapper wrapper : currentValue.getActionConfigurator().getConfiguratorContext()
							.getRegisteredVariableTextPaneWrappers())
					{
						wrapper.dispose();
					}
				}
				((DefaultTableModel) table.getModel()).removeRow(selectedRow);
				// Row heights are per row, so after a removal they are recomputed for the rows
				// that remain.
				updateRowHeights(table);
			}
		}

		/**
		 * Sets each row's height to the tallest preferred height of its rendered cells, but never
		 * less than the table's default row height.
		 */
		private void updateRowHeights(JTable table)
		{
			// Stops any edit first, so the shared components are measured as renderers and are not
			// still installed as the editor.
			if (table.isEditing())
			{
				table.getCellEditor().stopCellEditing();
			}

			for (int row = 0; row < table.getRowCount(); row++)
			{
				// Starts from the default height. For example, a default of 16 and a cell
				// preferring 120 gives 120, while a cell preferring 10 keeps 16.
				int rowHeight = table.getRowHeight();

				for (int column = 0; column < table.getColumnCount(); column++)
				{
					// Null renderer components, such as those returned for null values, are
					// skipped.
					Component comp = table.prepareRenderer(table.getCellRenderer(row, column), row, column);

					if (comp != null)
					{
						rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
					}
				}

				table.setRowHeight(row, rowHeight);
			}
		}
	}
}
