/*
 * Builds the Swing editor for a file-filter action: an ignore-errors switch, a choice of how
 * conditions combine, and a scrollable list of condition rows. Each row is a ConditionConfigurator
 * that rebuilds its own widgets from its chosen condition and, for date conditions, from its
 * chosen operator. The outer class and its rows share the configurators list, configuratorsPanel
 * and scrollPane, so adding or removing a row updates both the list and the panel. Settings flow
 * in through setConfiguration and out through getConfiguration as string maps keyed by Option
 * keys, and getValidationErrors checks the numeric fields of the exported map.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.constant.ColorConstants;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

/**
 * Holds the row list and the widgets that rows reach back into; initUI must run before any row is
 * created, because rows use configuratorsPanel and configurators while they are being built.
 */
public class FilterFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

	/**
	 * Kept in the same order as the rows in configuratorsPanel; row position in this list decides
	 * the striped background and the order of exported conditions.
	 */
	private List <ConditionConfigurator> configurators;
	private JPanel configuratorsPanel;
	/**
	 * Items carry the stored keys all, some and none; the visible text is the localized title.
	 */
	private JComboBox< Option > conditionRelationComboBox;
	private JButton addConditionButton;
	private JScrollPane scrollPane;
	/**
	 * Exported as the string true or false under the key ignoreErrors.
	 */
	private JCheckBox ignoreErrorsCheckBox;
	
	private ConfiguratorContext context;
	
	public FilterFilesActionConfigurator(final ConfiguratorContext context) {
		super(context);

		this.context = context;
		this.configurators = new ArrayList< ConditionConfigurator >();
		
		// The UI has to exist before setConfiguration is called, since that method only changes
		// widgets already on the panel.
		initUI();
	}
	
	/**
	 * Lays out, top to bottom, the ignore-errors box, a separator, the relation line, and a
	 * bordered box with the scrolling row list and an add button below it.
	 */
	private void initUI() {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		
		ignoreErrorsCheckBox = new JCheckBox(getLocalizedString("configurator.FilterFilesActionConfigurator.button.ignoreErrors"));
		ignoreErrorsCheckBox.setOpaque(false);
		getContentPane().add(ignoreErrorsCheckBox);
		getContentPane().add(new JSeparator());
		
		JLabel conditionRelationLabel = new JLabel(getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditionRelation"));
		conditionRelationLabel.setOpaque(false);
		
		// The combo box is added before its label so the line reads as a choice followed by its
		// text.
		conditionRelationComboBox = new JComboBox< Option >();
		conditionRelationComboBox.addItem(new Option("all", getLocalizedString("configurator.FilterFilesActionConfigurator.label.allConditions")));
		conditionRelationComboBox.addItem(new Option("some", getLocalizedString("configurator.FilterFilesActionConfigurator.label.someConditions")));
		conditionRelationComboBox.addItem(new Option("none", getLocalizedString("configurator.FilterFilesActionConfigurator.label.noConditions")));
		
		JPanel conditionRelationPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		conditionRelationPanel.setOpaque(false);
		
		conditionRelationPanel.add(conditionRelationComboBox);
		conditionRelationPanel.add(conditionRelationLabel);
		
		getContentPane().add(conditionRelationPanel);
		
		configuratorsPanel = new JPanel(context.getUIToolbox().newVerticalFlowLayout());
		configuratorsPanel.setOpaque(true);
		configuratorsPanel.setBackground(Color.WHITE);

		// configuratorsPanel is the viewport's view, so rows added to it grow the scrollable area
		// rather than the dialog.
		scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		scrollPane.getViewport().add(configuratorsPanel);
		
		JPanel wrapperPanel = new JPanel(new BorderLayout());
		wrapperPanel.setOpaque(true);
		wrapperPanel.setBackground(Color.WHITE);
		wrapperPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// The box size scales with the toolkit's DPI multiplier; a multiplier of 1.5 gives 600 by
		// 300 pixels, and the int cast truncates any fraction.
		wrapperPanel.setPreferredSize(new Dimension(
				(int) (400.0f * context.getUIToolbox().getDPIMultiplier()),
				(int) (200.0f * context.getUIToolbox().getDPIMultiplier())));
		
		wrapperPanel.add(scrollPane, BorderLayout.CENTER);
		
		addConditionButton = new JButton();
		addConditionButton.setIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_add.png"));
		addConditionButton.setPressedIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_add_pressed.png"));

		wrapperPanel.add(createMiniToolbar(addConditionButton), BorderLayout.SOUTH);
		
		getContentPane().add(wrapperPanel);
		
		// The first row is built without a remove button, so the list starts with one condition
		// that cannot be removed.
		addCondition(false);
		
		// Listeners are wired only after the first row exists, so that row is not created through
		// the button path.
		addActionListeners();
	}
	
	private void addActionListeners() {
		addConditionButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				addCondition();
			}
			
		});
	}
	
	/**
	 * Rows added with the button can always be removed again.
	 */
	private void addCondition() {
		addCondition(true);
	}
	
	/**
	 * Appends a row to both the panel and the list, lays the panel out again and scrolls to the
	 * bottom so the new row is visible.
	 */
	private void addCondition(boolean removable) {
		ConditionConfigurator configurator = new ConditionConfigurator(context, removable);
		configuratorsPanel.add(configurator);
		configurators.add(configurator);
		
		// Revalidate, layout and repaint are all done at once so the new row appears without
		// waiting for a later layout pass.
		configuratorsPanel.revalidate();
		configuratorsPanel.doLayout();
		configuratorsPanel.repaint();
		
		scrollPane.getViewport().doLayout();
		scrollPane.getViewport().repaint();
		
		// Setting the value to the maximum pins the scrollbar to the end; Swing clamps it to
		// maximum minus the visible extent.
		JScrollBar vertical = scrollPane.getVerticalScrollBar();
		vertical.setValue(vertical.getMaximum());
	}
	
	/**
	 * Restores saved settings into the existing widgets; keys that are absent leave the current
	 * widget state as it is.
	 */
	@Override
	public void setConfiguration(Map< String , Object > configuration) {
		// The stored relation is compared with each item's key; a value that matches no key leaves
		// the current selection in place.
		if (configuration.containsKey("relation")) {
			String selectedRelation = configuration.get("relation").toString();
			
			for (int i = 0; i < conditionRelationComboBox.getItemCount(); i++) {
				if (conditionRelationComboBox.getItemAt(i).getKey().equals(selectedRelation)) {
					conditionRelationComboBox.setSelectedIndex(i);
					break;
				}
			}
		}

		// Only the exact string true ticks the box; any other value, or a missing key, leaves the
		// box as it was.
		if ("true".equals(configuration.get("ignoreErrors"))) {
			ignoreErrorsCheckBox.setSelected(true);
		}
		
		// Existing rows are discarded and one row is rebuilt per stored condition, in list order,
		// so an empty list leaves no rows at all.
		if (configuration.containsKey("conditions")) {
			configuratorsPanel.removeAll();
			configurators.clear();
			
			@SuppressWarnings("unchecked")
			List< Map< String , String > > conditions = (List< Map< String , String > >)configuration.get("conditions");
			
			for (Map< String , String > condition : conditions) {
				// The first loaded row gets no remove button because the list is still empty when
				// it is made; every later row gets one.
				ConditionConfigurator configurator = new ConditionConfigurator(context, configurators.size() > 0);
				configuratorsPanel.add(configurator);
				configurators.add(configurator);
				
				// The row is added to the list before setCondition so that its stripe, which
				// refreshUI works out from the list index, matches its position.
				configurator.setCondition(condition);
			}
			
			// Only revalidate is needed here since the whole set of rows is replaced at once.
			configuratorsPanel.revalidate();
		}
	}
	
	/**
	 * The framework-facing export commits any half-typed spinner text before reading it.
	 */
	@Override
	public Map< String , Object > getConfiguration() {
		return getConfiguration(true);
	}
	
	/**
	 * Builds a fresh map with three keys: relation, conditions (one map per row, in row order) and
	 * ignoreErrors as a string.
	 */
	public Map< String , Object > getConfiguration(boolean commitChanges) {
		Map< String , Object > configuration = new HashMap< String , Object >();
		// The relation combo box always holds an item, so the selected Option is read directly.
		configuration.put("relation", ((Option)conditionRelationComboBox.getSelectedItem()).getKey());
		
		List< Map< String , String > > conditions = new ArrayList< Map< String , String > >();
		for (ConditionConfigurator configurator : configurators) {
			// The flag is passed on so each row decides whether to commit its spinner editors
			// first.
			conditions.add(configurator.getCondition(commitChanges));
		}
		
		configuration.put("conditions", conditions);
		// Stored as text rather than a Boolean so setConfiguration can compare against the string
		// true.
		configuration.put("ignoreErrors", String.valueOf(ignoreErrorsCheckBox.isSelected()));

		return configuration;
	}
	
	/**
	 * Checks only numeric fields: the size value and the amount for during_last and
	 * not_during_last on the three date conditions.
	 */
	@Override
	public List< String > getValidationErrors() {
		// A LinkedHashSet drops repeated messages, so three bad size rows give a single message,
		// in the order first seen.
		Set< String > errors = new LinkedHashSet< String >();
		
		// Validation reads the map without committing spinner edits, so checking does not change
		// what the spinners hold.
		Map< String , Object > configuration = getConfiguration(false);
		
		if (configuration.size() > 0 && configuration.get("conditions") != null) {
			@SuppressWarnings("unchecked")
			List< Map< String , String > > conditions = (List< Map< String , String > >)configuration.get("conditions");
			
			// Each row is checked separately; conditions such as filename, type or file add no
			// errors.
			for (Map< String , String > condition : conditions) {
				if ("size".equals(condition.get("condition"))) {
					try {
						// BigInteger accepts any length of digits; 12 passes, while -3 fails the
						// sign check and abc or an empty field throws NumberFormatException, and
						// both add the same message.
						BigInteger number = new BigInteger(condition.get("text"));
						if (number.compareTo(BigInteger.ZERO) < 0)
						 {
							errors.add(getLocalizedString("configurator.FilterFilesActionConfigurator.message.sizeMustBeANumber"));
						}
					} catch (NumberFormatException e) {
						errors.add(getLocalizedString("configurator.FilterFilesActionConfigurator.message.sizeMustBeANumber"));
					}
				} else if ("change_date".equals(condition.get("condition"))
						|| "creation_date".equals(condition.get("condition"))
						|| "access_date".equals(condition.get("condition"))) {
					// Only these two operators carry a typed amount; the other date operators use
					// spinners and are not checked here.
					if ("during_last".equals(condition.get("operator")) || "not_during_last".equals(condition.get("operator"))) {
						try {
							BigInteger number = new BigInteger(condition.get("text"));
							if (number.compareTo(BigInteger.ZERO) < 0) {
								errors.add(getLocalizedString("configurator.FilterFilesActionConfigurator.message.timeSpecificationMustBeANumber"));
							}
						} catch (NumberFormatException e) {
							errors.add(getLocalizedString("configurator.FilterFilesActionConfigurator.message.timeSpecificationMustBeANumber"));
						}
					}
				}
			}
		}
		
		// Copies the set into a list so callers get the messages in insertion order.
		return new ArrayList< String >(errors);
	}
	
	/**
	 * One condition row: a condition combo box, an operator combo box and the value widgets that
	 * condition needs, plus an optional remove button on the right.
	 */
	private class ConditionConfigurator extends JPanel {

		/**
		 * Cleared and refilled by refreshUI each time the row is rebuilt; the remove button sits
		 * outside it and is kept.
		 */
		private JPanel componentPanel;
		private JButton removeConditionButton;

		private JComboBox< Option > conditionSelectionComboBox;
		private JComboBox< Option > operatorSelectionComboBox;
		private JComboBox< Option > typeSelectionComboBox;
		private JComboBox< Option > unitSelectionComboBox;
		
		/**
		 * Shared by filename, path and content rows; the previous pane is disposed before a new
		 * one is made.
		 */
		private VariableTextPaneWrapper variableTextPane;
		private JTextField textField;
		/**
		 * Only the spinner made in the latest rebuild is on screen; getCondition reads whichever
		 * one the current operator uses.
		 */
		private JSpinner timeSpinner, dateSpinner;
	
		/**
		 * Condition the widgets were last built for; refreshUI compares it with the combo box to
		 * decide whether to rebuild.
		 */
		private Option selectedCondition = new Option();
		/**
		 * Used to spot a real change of condition, as distinct from a rebuild caused by an
		 * operator change.
		 */
		private Option previousSelectedCondition = new Option();
		/**
		 * Kept current by the operator listener, and used to restore the operator after a rebuild
		 * and to pick the value fields for date rows.
		 */
		private Option selectedOperator = new Option();
		
		private ConfiguratorContext context;
		
		/**
		 * The row builds its widgets at once through refreshUI; the remove button is only attached
		 * when removable is true.
		 */
		public ConditionConfigurator(final ConfiguratorContext context, boolean removable) {
			this.context = context;
			
			componentPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			componentPanel.setOpaque(false);
			
			setLayout(new BorderLayout());
			add(componentPanel, BorderLayout.CENTER);
			
			removeConditionButton = new JButton();
			removeConditionButton.setIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_remove.png"));
			removeConditionButton.setPressedIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_remove_pressed.png"));
			removeConditionButton.setOpaque(false);
			removeConditionButton.setFocusPainted(false);
			removeConditionButton.setFocusable(false);
			removeConditionButton.setContentAreaFilled(false);
			// The right inset is twice the others, leaving more room between the button and the
			// scrollbar.
			removeConditionButton.setBorder(BorderFactory.createEmptyBorder(
					getPixelsForDots(5),
					getPixelsForDots(5), 
					getPixelsForDots(5),
					getPixelsForDots(10)));
			
			if (removable) {
				add(removeConditionButton, BorderLayout.EAST);
			}
			
			// refreshUI runs before listeners are added, so the first build happens with no remove
			// handler yet in place.
			refreshUI();
			addActionListeners();
		}
		
		/**
		 * Sets the row's stripe and, when the chosen condition or operator has changed, rebuilds
		 * the row's widgets for the new choice.
		 */
		private void refreshUI() {
			// A row already in the list takes its own index; a row still being built takes the
			// list size, which is the index it is about to get, so with two rows present a third
			// gets index 2 and stays transparent while the second, at index 1, is shaded.
			if ((configurators.indexOf(this) != -1 && configurators.indexOf(this) % 2 != 0) || (configurators.indexOf(this) == -1 && configurators.size() % 2 != 0)) {
				setBackground(ColorConstants.BRIGHT_AND_SHINY);
				setOpaque(true);
			} else {
				setOpaque(false);
			}
			
			// Rebuilds on the first call, when the combo boxes are still null, or when either
			// combo box no longer matches the stored selection; a stripe-only refresh after
			// removing a row skips all of this.
			if (conditionSelectionComboBox == null || operatorSelectionComboBox == null
					|| !((Option)conditionSelectionComboBox.getSelectedItem()).getKey().equals(selectedCondition.getKey())
					|| !((Option)operatorSelectionComboBox.getSelectedItem()).getKey().equals(selectedOperator.getKey())) {
				
				// On the first call there is no combo box yet, so the placeholder selections are
				// kept and the defaults chosen below apply.
				if (conditionSelectionComboBox != null) {
					selectedCondition = (Option)conditionSelectionComboBox.getSelectedItem();
					
					// A new condition resets the operator to its first entry, so going from
					// creation_date with during_last to change_date rebuilds with today instead of
					// carrying during_last over.
					if (!selectedCondition.getKey().equals(previousSelectedCondition.getKey())) {
						operatorSelectionComboBox.setSelectedIndex(0);
						previousSelectedCondition = selectedCondition;
					}
				}
				
				if (operatorSelectionComboBox != null)
					selectedOperator = (Option)operatorSelectionComboBox.getSelectedItem();
				
				// Every rebuild makes new widgets, so values typed into the previous text field or
				// spinner are not carried into the new layout.
				componentPanel.removeAll();
				
				// The condition list is made again on each rebuild; its keys are what getCondition
				// exports and setCondition looks for.
				conditionSelectionComboBox = new JComboBox< Option >();
				conditionSelectionComboBox.addItem(new Option("filename", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.filenameCondition")));
				conditionSelectionComboBox.addItem(new Option("path", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.pathCondition")));
				conditionSelectionComboBox.addItem(new Option("type", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.typeCondition")));
				conditionSelectionComboBox.addItem(new Option("visibility", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.visibilityCondition")));
				conditionSelectionComboBox.addItem(new Option("size", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.sizeCondition")));
				conditionSelectionComboBox.addItem(new Option("creation_date", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.creationDateCondition")));
				conditionSelectionComboBox.addItem(new Option("change_date", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.changeDateCondition")));
				conditionSelectionComboBox.addItem(new Option("access_date", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.accessDateCondition")));
				conditionSelectionComboBox.addItem(new Option("content", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.contentCondition")));
				conditionSelectionComboBox.addItem(new Option("file", getLocalizedString("configurator.FilterFilesActionConfigurator.label.conditions.fileCondition")));
				
				componentPanel.add(conditionSelectionComboBox);
				
				// Restores the earlier choice by key; on the first build no key matches, so the
				// first item, filename, which Swing selects when it is added, stays chosen.
				for (int i = 0; i < conditionSelectionComboBox.getItemCount(); i++) {
					if (conditionSelectionComboBox.getItemAt(i).getKey().equals(selectedCondition.getKey())) {
						conditionSelectionComboBox.setSelectedIndex(i);
						break;
					}
				}
				
				// Read back after the search so selectedCondition always names an item really
				// present in the new list.
				selectedCondition = (Option)conditionSelectionComboBox.getSelectedItem();
				
				// Set only for date conditions, where the operator decides which value fields are
				// shown and so needs a full rebuild.
				boolean operatorNeedsRefresh = false;
				
				// Each case adds its operator list and then the value widgets for that condition;
				// the value fields here must match the keys getCondition and setCondition use.
				switch (selectedCondition.getKey()) {
					case "filename":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("contains", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.contains")));
						operatorSelectionComboBox.addItem(new Option("contains_not", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.containsNot")));
						operatorSelectionComboBox.addItem(new Option("starts_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.startsWith")));
						operatorSelectionComboBox.addItem(new Option("starts_not_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.startsNotWith")));
						operatorSelectionComboBox.addItem(new Option("ends_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.endsWith")));
						operatorSelectionComboBox.addItem(new Option("ends_not_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.endsNotWith")));
						operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.equals")));
						operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.notEqual")));
						componentPanel.add(operatorSelectionComboBox);
						
						// Disposes the old pane before it is replaced, since rebuilding would
						// otherwise leave it unreleased.
						if (variableTextPane != null) {
							variableTextPane.dispose();
						}
						
						// Width is fixed at 350 dots converted to pixels, while the pane keeps its
						// own preferred height.
						variableTextPane = context.getUIToolbox().newVariableTextPane(false);
						variableTextPane.getComponent().setPreferredSize(new Dimension(
								getPixelsForDots(350),
								variableTextPane.getComponent().getPreferredSize().height));
						componentPanel.add(variableTextPane.getComponent());
						break;
					case "path":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("contains", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.contains")));
						operatorSelectionComboBox.addItem(new Option("contains_not", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.containsNot")));
						operatorSelectionComboBox.addItem(new Option("starts_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.startsWith")));
						operatorSelectionComboBox.addItem(new Option("starts_not_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.startsNotWith")));
						operatorSelectionComboBox.addItem(new Option("ends_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.endsWith")));
						operatorSelectionComboBox.addItem(new Option("ends_not_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.endsNotWith")));
						operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.equals")));
						operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.notEqual")));
						componentPanel.add(operatorSelectionComboBox);
						
						if (variableTextPane != null) {
							variableTextPane.dispose();
						}
						
						variableTextPane = context.getUIToolbox().newVariableTextPane(false);
						variableTextPane.getComponent().setPreferredSize(new Dimension(
								getPixelsForDots(350),
								variableTextPane.getComponent().getPreferredSize().height));
						componentPanel.add(variableTextPane.getComponent());
						break;
					case "type":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.equals")));
						operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.notEqual")));
						componentPanel.add(operatorSelectionComboBox);
						
						// Type rows store the chosen kind under the key type, not text.
						typeSelectionComboBox = new JComboBox< Option >();
						typeSelectionComboBox.addItem(new Option("file", getLocalizedString("configurator.FilterFilesActionConfigurator.label.types.file")));
						typeSelectionComboBox.addItem(new Option("folder", getLocalizedString("configurator.FilterFilesActionConfigurator.label.types.folder")));
						typeSelectionComboBox.addItem(new Option("symbolic_link", getLocalizedString("configurator.FilterFilesActionConfigurator.label.types.symbolicLink")));
						
						componentPanel.add(typeSelectionComboBox);
						break;
					case "visibility":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("visible", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.isVisible")));
						operatorSelectionComboBox.addItem(new Option("invisible", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.isNotVisible")));
						componentPanel.add(operatorSelectionComboBox);
						break;
					case "size":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.equals")));
						operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.notEqual")));
						operatorSelectionComboBox.addItem(new Option("larger_than", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.largerThan")));
						operatorSelectionComboBox.addItem(new Option("larger_than_or_equal", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.largerOrEqual")));
						operatorSelectionComboBox.addItem(new Option("less_than", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.lessThan")));
						operatorSelectionComboBox.addItem(new Option("less_than_or_equal", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.lessOrEqual")));
						componentPanel.add(operatorSelectionComboBox);
						
						// Size rows reuse the shared textField and unitSelectionComboBox fields,
						// the same ones used by date rows with during_last.
						textField = new JTextField();
						textField.setHorizontalAlignment(JTextField.RIGHT);
						textField.setPreferredSize(new Dimension(getPixelsForDots(50), textField.getPreferredSize().height));
						componentPanel.add(textField);
						
						unitSelectionComboBox = new JComboBox< Option >();
						unitSelectionComboBox.addItem(new Option("byte", "Byte"));
						unitSelectionComboBox.addItem(new Option("kb", "KB"));
						unitSelectionComboBox.addItem(new Option("mb", "MB"));
						unitSelectionComboBox.addItem(new Option("gb", "GB"));
						unitSelectionComboBox.addItem(new Option("tb", "TB"));
						unitSelectionComboBox.addItem(new Option("kib", "KiB"));
						unitSelectionComboBox.addItem(new Option("mib", "MiB"));
						unitSelectionComboBox.addItem(new Option("gib", "GiB"));
						unitSelectionComboBox.addItem(new Option("tib", "TiB"));
						componentPanel.add(unitSelectionComboBox);
						
						// Index 1 makes kb the default size unit.
						unitSelectionComboBox.setSelectedIndex(1);
						break;
					case "change_date":
					case "creation_date":
					case "access_date":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("today", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.today")));
						operatorSelectionComboBox.addItem(new Option("during_last", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.duringLast")));
						operatorSelectionComboBox.addItem(new Option("not_during_last", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.notDuringLast")));
						operatorSelectionComboBox.addItem(new Option("before_time", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.beforeTime")));
						operatorSelectionComboBox.addItem(new Option("after_time", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.afterTime")));
						operatorSelectionComboBox.addItem(new Option("on", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.on")));
						operatorSelectionComboBox.addItem(new Option("not_on", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.notOn")));
						operatorSelectionComboBox.addItem(new Option("before_date", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.beforeDate")));
						operatorSelectionComboBox.addItem(new Option("after_date", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.afterDate")));
						componentPanel.add(operatorSelectionComboBox);
						
						// Date rows keep the earlier operator across rebuilds; if its key is
						// missing from this list, the default first entry, today, stays.
						for (int i = 0; i < operatorSelectionComboBox.getItemCount(); i++) {
							if (operatorSelectionComboBox.getItemAt(i).getKey().equals(selectedOperator.getKey())) {
								operatorSelectionComboBox.setSelectedIndex(i);
								break;
							}
						}
						
						// Picks the value widgets from the stored operator: a number with a time
						// unit, a date spinner, a time spinner, or nothing for today.
						switch (selectedOperator.getKey()) {
							case "during_last":
							case "not_during_last":
								textField = new JTextField();
								textField.setHorizontalAlignment(JTextField.RIGHT);
								textField.setPreferredSize(new Dimension(getPixelsForDots(50), textField.getPreferredSize().height));
								componentPanel.add(textField);
								
								unitSelectionComboBox = new JComboBox< Option >();
								unitSelectionComboBox.addItem(new Option("seconds", getLocalizedString("configurator.FilterFilesActionConfigurator.label.unit.seconds")));
								unitSelectionComboBox.addItem(new Option("minutes", getLocalizedString("configurator.FilterFilesActionConfigurator.label.unit.minutes")));
								unitSelectionComboBox.addItem(new Option("hours", getLocalizedString("configurator.FilterFilesActionConfigurator.label.unit.hours")));
								unitSelectionComboBox.addItem(new Option("days", getLocalizedString("configurator.FilterFilesActionConfigurator.label.unit.days")));
								unitSelectionComboBox.addItem(new Option("weeks", getLocalizedString("configurator.FilterFilesActionConfigurator.label.unit.weeks")));
								unitSelectionComboBox.addItem(new Option("years", getLocalizedString("configurator.FilterFilesActionConfigurator.label.unit.years")));
								componentPanel.add(unitSelectionComboBox);
								break;
							
							case "before_date":
							case "after_date":
							case "on":
							case "not_on":
								// The date spinner shows the locale's short date pattern, taken by
								// casting to SimpleDateFormat, while getCondition and setCondition
								// always use dd.MM.yyyy.
								DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
								dateSpinner = new JSpinner(new SpinnerDateModel());
								JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(dateSpinner, ((SimpleDateFormat)formatter).toPattern());
								dateSpinner.setEditor(dateEditor);
								componentPanel.add(dateSpinner);
								break;

							case "before_time":
							case "after_time":
								// The time spinner shows and stores hours and minutes in 24-hour
								// form.
								timeSpinner = new JSpinner(new SpinnerDateModel());
								JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(timeSpinner, "HH:mm");
								timeSpinner.setEditor(timeEditor);
								componentPanel.add(timeSpinner);
								break;
						
							case "today":
								break;
						}
						
						// Marks the operator box so that choosing another operator rebuilds the
						// row with the matching value fields.
						operatorNeedsRefresh = true;
						
						break;
					case "content":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("contains", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.contains")));
						operatorSelectionComboBox.addItem(new Option("contains_not", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.containsNot")));
						operatorSelectionComboBox.addItem(new Option("starts_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.startsWith")));
						operatorSelectionComboBox.addItem(new Option("starts_not_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.startsNotWith")));
						operatorSelectionComboBox.addItem(new Option("ends_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.endsWith")));
						operatorSelectionComboBox.addItem(new Option("ends_not_with", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.endsNotWith")));
						operatorSelectionComboBox.addItem(new Option("equals", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.equals")));
						operatorSelectionComboBox.addItem(new Option("not_equal", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.notEqual")));
						componentPanel.add(operatorSelectionComboBox);
						
						if (variableTextPane != null) {
							variableTextPane.dispose();
						}
						
						variableTextPane = context.getUIToolbox().newVariableTextPane(false);
						variableTextPane.getComponent().setPreferredSize(new Dimension(
								getPixelsForDots(350,
								variableTextPane.getComponent().getPreferredSize().height)));
						componentPanel.add(variableTextPane.getComponent());
						break;
					case "file":
						operatorSelectionComboBox = new JComboBox< Option >();
						operatorSelectionComboBox.addItem(new Option("exists", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.exists")));
						operatorSelectionComboBox.addItem(new Option("exists_not", getLocalizedString("configurator.FilterFilesActionConfigurator.label.operators.existsNot")));
						componentPanel.add(operatorSelectionComboBox);
						break;
				}	
				
				// Listeners are attached only after the selections above are restored, so those
				// programmatic selections do not re-enter refreshUI.
				conditionSelectionComboBox.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						refreshUI();
					}
					
				});
				
				// Outside date rows the value fields do not depend on the operator, so a change is
				// only recorded and the row is not rebuilt.
				if (!operatorNeedsRefresh) {
					operatorSelectionComboBox.addActionListener(new ActionListener() {
	
						@Override
						public void actionPerformed(ActionEvent e) {
							selectedOperator = (Option)operatorSelectionComboBox.getSelectedItem();
						}
						
					});
				} else {
					// In date rows a new operator triggers a full rebuild, and the stored
					// selectedOperator no longer matching the box is what lets the rebuild check
					// pass.
					operatorSelectionComboBox.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							refreshUI();
						}
						
					});
				}
			
				// Only the row's own panel is laid out again; the shared panel is repainted so the
				// new widgets show.
				componentPanel.revalidate();
				configuratorsPanel.repaint();
			}
		}
		
		/**
		 * The remove handler drops the row from both the list and the panel and then re-stripes
		 * the rows that remain.
		 */
		private void addActionListeners() {
			removeConditionButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// The row is removed from the list first so the later refreshUI calls see the
					// new indices.
					configurators.remove(ConditionConfigurator.this);
					configuratorsPanel.remove(ConditionConfigurator.this);
					
					// Each remaining row recomputes its stripe from its new index; its condition
					// and operator are unchanged, so none is rebuilt.
					for (ConditionConfigurator configurator : configurators) {
						configurator.refreshUI();
					}
					
					configuratorsPanel.doLayout();
					scrollPane.getViewport().doLayout();
					scrollPane.repaint();
				}
			});
		}
		
		/**
		 * Exports the row as a string map with condition and operator keys plus the value keys the
		 * chosen case needs; today and file rows carry only the first two.
		 */
		public Map< String , String > getCondition(boolean commitChanges) {
			Map< String , String > condition = new HashMap< String , String >();
			condition.put("condition", selectedCondition.getKey());
			// The operator is read from the combo box itself, while the nested switch below
			// branches on selectedOperator, which the listeners keep equal to it.
			condition.put("operator", ((Option)operatorSelectionComboBox.getSelectedItem()).getKey());
			
			// Branches on selectedCondition, which refreshUI keeps in line with the widgets it
			// last built, so the fields read here are the ones on screen.
			switch (selectedCondition.getKey()) {
				case "filename":
				case "path":
				case "content":
					condition.put("text", variableTextPane.getText());
					break;
				case "type":
					condition.put("type", ((Option)typeSelectionComboBox.getSelectedItem()).getKey());
					break;
				case "size":
					condition.put("text", textField.getText());
					condition.put("unit", ((Option)unitSelectionComboBox.getSelectedItem()).getKey());
					break;
				case "change_date":
				case "creation_date":
				case "access_date":
					// Date rows export different values for each operator; during_last and
					// not_during_last use the same text and unit keys as size rows.
					switch (selectedOperator.getKey()) {
						case "during_last":
						case "not_during_last":
							condition.put("text", textField.getText());
							condition.put("unit", ((Option)unitSelectionComboBox.getSelectedItem()).getKey());
							break;
						
						case "after_time":
						case "before_time":
							// Committing copies typed spinner text into the model; a
							// ParseException is ignored and the spinner's last valid value is
							// exported.
							if (commitChanges) {
								try { timeSpinner.commitEdit(); } catch (ParseException e) { }
							}
							
							// Time values are stored as 24-hour HH:mm, for example 07:45, whatever
							// the date part of the spinner's Date is.
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
							condition.put("text", sdf.format((Date)timeSpinner.getValue()));
							break;
						
						case "before_date":
						case "after_date":
						case "on":
						case "not_on":
							if (commitChanges) {
								try { dateSpinner.commitEdit(); } catch (ParseException e) { }
							}
							
							// Dates are stored as dd.MM.yyyy, for example 03.11.2021, independent
							// of the locale pattern shown in the spinner.
							sdf = new SimpleDateFormat("dd.MM.yyyy");
							condition.put("text", sdf.format((Date)dateSpinner.getValue()));
							break;
						
						case "today":
							break;
					}
					break;
				case "file":
					break;
			}
			
			return condition;
		}
		
		/**
		 * Loads a stored condition into this row; the order matters because selecting the
		 * condition and then the operator may rebuild the row, and only after that do the value
		 * fields exist.
		 */
		public void setCondition(Map< String , String > condition) {
			// A map with one entry or none is skipped, leaving the row as refreshUI first built
			// it.
			if (condition != null && condition.size() > 1) {
				try {
					String selectedCondition = condition.get("condition");
					
					// Selecting an item fires the combo box's listener, which calls refreshUI, so
					// operatorSelectionComboBox below already refers to the new condition's list.
					for (int i = 0; i < conditionSelectionComboBox.getItemCount(); i++) {
						if (conditionSelectionComboBox.getItemAt(i).getKey().equals(selectedCondition)) {
							conditionSelectionComboBox.setSelectedIndex(i);
							break;
						}
					}
					
					// For date conditions this selection also triggers a rebuild, creating the
					// text field or spinner the switch below fills in.
					String selectedOperator = condition.get("operator");
					
					for (int i = 0; i < operatorSelectionComboBox.getItemCount(); i++) {
						if (operatorSelectionComboBox.getItemAt(i).getKey().equals(selectedOperator)) {
							operatorSelectionComboBox.setSelectedIndex(i);
							break;
						}
					}
					
					// A missing condition key makes this switch throw NullPointerException, which
					// the catch below absorbs, leaving the row with whatever was already set.
					switch (selectedCondition) {
						case "filename":
						case "path":
						case "content":
							variableTextPane.setText(condition.get("text"));
							break;
						case "type":
							String selectedType = condition.get("type");
							
							for (int i = 0; i < typeSelectionComboBox.getItemCount(); i++) {
								if (typeSelectionComboBox.getItemAt(i).getKey().equals(selectedType)) {
									typeSelectionComboBox.setSelectedIndex(i);
									break;
								}
							}
							break;
						case "size":
							textField.setText(condition.get("text"));
							
							String selectedUnit = condition.get("unit");
							
							for (int i = 0; i < unitSelectionComboBox.getItemCount(); i++) {
								if (unitSelectionComboBox.getItemAt(i).getKey().equals(selectedUnit)) {
									unitSelectionComboBox.setSelectedIndex(i);
									break;
								}
							}
							break;
						case "change_date":
						case "creation_date":
						case "access_date":
							switch (selectedOperator) {
								case "during_last":
								case "not_during_last":
									textField.setText(condition.get("text"));
									
									selectedUnit = condition.get("unit");
									
									for (int i = 0; i < unitSelectionComboBox.getItemCount(); i++) {
										if (unitSelectionComboBox.getItemAt(i).getKey().equals(selectedUnit)) {
											unitSelectionComboBox.setSelectedIndex(i);
											break;
										}
									}
									break;
								
								case "after_time":
								case "before_time":
									// Text that does not parse as HH:mm leaves the spinner at its
									// current value.
									SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
									
									try {
										timeSpinner.setValue(sdf.parse(condition.get("text")));
									} catch (ParseException e) {
										
									}
									break;
									
								case "before_date":
								case "after_date":
								case "on":
								case "not_on":
									// Dates are read back in the same dd.MM.yyyy form getCondition
									// writes; text that fails to parse leaves the spinner
									// unchanged.
									sdf = new SimpleDateFormat("dd.MM.yyyy");
									
									try {
										dateSpinner.setValue(sdf.parse(condition.get("text")));
									} catch (ParseException e) {
										
									}
									break;
							
								case "today":
									break;
							}
							break;
						case "file":
							break;
					}
				} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
					
				}
			}
		}
	}
	
	/**
	 * Pairs a stored key with its display text; combo boxes show toString, while the code compares
	 * and saves getKey.
	 */
	private static class Option {
		
		private String key;
		private String localizedTitle;
		
		public Option(String key, String localizedTitle) {
			this.key = key;
			this.localizedTitle = localizedTitle;
		}
		
		/**
		 * Creates an empty placeholder used to seed the selection fields before any combo box
		 * exists.
		 */
		public Option() {
			this("", "");
		}
		
		public String getKey() {
			return key;
		}
		
		/**
		 * JComboBox renders items through toString, so the localized title is what the user sees.
		 */
		@Override
		public String toString() {
			return localizedTitle;
		}
	}
}
