/*
 * Builds the Swing form for a file-renaming action and keeps a live preview of the result. Five
 * modes are offered: replace text, add text, add index, rename and change case. Changing the mode
 * rebuilds the mode-specific rows through updateInputFields, and each edit reruns the matching
 * RenameFilesAction filename creator on a sample file "Example.txt" to refresh the preview.
 * getConfiguration turns combo-box indices into string values under keys such as "operation",
 * "scope", "separator" and "case", and setConfiguration reverses that mapping. The item order of
 * each combo box built in initUI must match the index checks in updateExamplePanel,
 * getConfiguration and setConfiguration.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.action.RenameFilesAction;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RenameFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

	/**
	 * Index order: 0 replace text, 1 add text, 2 add index, 3 rename, 4 change case; every
	 * index-based branch in this class relies on this order.
	 */
	private JComboBox<String> modeSelectionComboBox;
	
	/**
	 * Holds three fixed items (both, basename, extension). A fourth "new filename" item exists
	 * only in add-index mode or after setConfiguration loads that scope.
	 */
	private JComboBox<String> scopeSelectionComboBox;
	
	private JComboBox<String> placementSelectionComboBox;
	
	private JComboBox<String> caseSelectionComboBox;
	
	private JComboBox<String> separatorSelectionComboBox;

	/**
	 * Holds the mode-specific rows plus the example row, which are removed and rebuilt on every
	 * mode change. The mode row added in initUI is not in this list, so it stays at the top.
	 */
	private List<JPanel> panels = new ArrayList<JPanel>();
	
	/**
	 * Its meaning depends on the mode: search text (0), added text (1), new filename for index
	 * scope 3 (2), or new name (3). It is null in change-case mode.
	 */
	private VariableTextPaneWrapper textPane;
	
	private VariableTextPaneWrapper replacementTextPane;
	
	private JTextField indexTextField;
	
	/**
	 * Created once in initUI and never replaced, so the preview survives mode rebuilds.
	 */
	private VariableTextPaneWrapper examplePane = null;
	
	/**
	 * Set only while add-index mode is shown; updateInputFields resets it to null on each rebuild.
	 */
	private JPanel newFilenamePanel = null;
	
	/**
	 * Attached only in add-index mode. It shows the filename row only when scope index 3 ("new
	 * filename") is selected and hides it for the other scopes; the null check covers calls made
	 * when no such row exists.
	 */
	private ActionListener indexScopeSelectionActionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if(newFilenamePanel != null) {
				if(scopeSelectionComboBox.getSelectedIndex() == 3) {
					newFilenamePanel.setVisible(true);
				}
				else {
					newFilenamePanel.setVisible(false);
				}

				getConfiguratorContext().getUIManager().forceUIUpdate();
			}
		}
	};
	
	/**
	 * Both typed and released keys refresh the preview, so an edit that the typed event does not
	 * yet reflect is picked up on release.
	 */
	private KeyListener updateExampleKeyListener = new KeyListener() {
		
		@Override
		public void keyTyped(KeyEvent keyEvent) {
			updateExamplePanel();
		}
		
		@Override
		public void keyReleased(KeyEvent keyEvent) {
			updateExamplePanel();
		}
		
		@Override
		public void keyPressed(KeyEvent keyEvent) {}
	};
	
	private ActionListener updateExampleActionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			updateExamplePanel();
		}
	};
	
	/**
	 * Builds the whole UI immediately, so the configurator context must already be usable when
	 * super returns.
	 */
	public RenameFilesActionConfigurator(final ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		
		initUI();
	}
	
	/**
	 * examplePane must be created before updateInputFields runs, because that method renders the
	 * preview. The listeners are attached last, so building the initial rows fires no preview or
	 * scope handlers.
	 */
	private void initUI() {
		getContentPane().setLayout(getConfiguratorContext().getUIToolbox().newVerticalFlowLayout(5));

		examplePane = getConfiguratorContext().getUIToolbox().newVariableTextPane("", false, false, false);
		
		indexTextField = new JTextField("0");
		// Keeps the field's natural height and fixes only its width.
		indexTextField.setPreferredSize(new Dimension(getPixelsForDots(50), indexTextField.getPreferredSize().height));
		
		modeSelectionComboBox = new  JComboBox<String>();
		modeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.modeSelection.replaceText"));
		modeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.modeSelection.addText"));
		modeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.modeSelection.addIndex"));
		modeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.modeSelection.rename"));
		modeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.modeSelection.changeCase"));

		scopeSelectionComboBox = new  JComboBox<String>();
		scopeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.scopeSelection.both"));
		scopeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.scopeSelection.basename"));
		scopeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.scopeSelection.extension"));

		placementSelectionComboBox = new  JComboBox<String>();
		placementSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.placementSelection.leading"));
		placementSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.placementSelection.trailing"));

		separatorSelectionComboBox = new  JComboBox<String>();
		separatorSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.separatorSelection.none"));
		separatorSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.separatorSelection.space"));
		separatorSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.separatorSelection.dash"));
		separatorSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.separatorSelection.underscore"));
		separatorSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.separatorSelection.dot"));
		
		caseSelectionComboBox = new JComboBox<String>();
		caseSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.caseSelection.upperCase"));
		caseSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.caseSelection.lowerCase"));
		caseSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.caseSelection.switchCase"));
		
		// The mode combo and the scope combo share one row that is never rebuilt.
		getContentPane().add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(getLocalizedString("configurator.RenameFilesActionConfigurator.label.mode")), modeSelectionComboBox, scopeSelectionComboBox));

		updateInputFields();
		
		addActionListeners();
	}
	
	private void addActionListeners() {
		
		// Any mode change discards and rebuilds the input rows. setConfiguration relies on this,
		// setting the mode before filling in text.
		modeSelectionComboBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				updateInputFields();
			}
		});
		
		// The remaining controls only refresh the preview and do not change the layout.
		indexTextField.addKeyListener(updateExampleKeyListener);

		scopeSelectionComboBox.addActionListener(updateExampleActionListener);
		placementSelectionComboBox.addActionListener(updateExampleActionListener);
		separatorSelectionComboBox.addActionListener(updateExampleActionListener);
		caseSelectionComboBox.addActionListener(updateExampleActionListener);
	}
	
	/**
	 * Remembered before the extra scope item is removed, so that add-index mode can reselect "new
	 * filename" (index 3) after rebuilding, as setConfiguration needs.
	 */
	private void updateInputFields() {
		final int lastScope = scopeSelectionComboBox.getSelectedIndex();
		
		// Trims the scope combo back to its three fixed items, so "new filename" is offered only
		// when add-index mode adds it again below.
		while(scopeSelectionComboBox.getItemCount() > 3) {
			scopeSelectionComboBox.removeItemAt(scopeSelectionComboBox.getItemCount() - 1);
		}
		// Detached here and reattached only in add-index mode. ActionListeners are not
		// deduplicated, so without this each rebuild would stack another copy.
		scopeSelectionComboBox.removeActionListener(indexScopeSelectionActionListener);
		
		newFilenamePanel = null;
		
		// The old panes are disposed before new ones are created; the mode branches below create
		// only the panes they use.
		if(textPane != null) {
			textPane.dispose();
			textPane = null;
		}
		if(replacementTextPane != null) {
			replacementTextPane.dispose();
			replacementTextPane = null;
		}
		
		for(final JPanel panel : panels) {
			getContentPane().remove(panel);
		}
		panels.clear();
		
		// An index below 1 also catches -1 (no selection), which is treated as replace-text mode.
		if(modeSelectionComboBox.getSelectedIndex() < 1) {
			// replace text
			textPane = getConfiguratorContext().getUIToolbox().newVariableTextPane(false); 
			textPane.addKeyListener(updateExampleKeyListener);
			replacementTextPane = getConfiguratorContext().getUIToolbox().newVariableTextPane(false);
			replacementTextPane.addKeyListener(updateExampleKeyListener);
			
			panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(getLocalizedString("configurator.RenameFilesActionConfigurator.label.searchText")), textPane.getComponent()));
			panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(getLocalizedString("configurator.RenameFilesActionConfigurator.label.replacement")), replacementTextPane.getComponent()));
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 1) {
			// add text
			textPane = getConfiguratorContext().getUIToolbox().newVariableTextPane(false);
			textPane.addKeyListener(updateExampleKeyListener);
			textPane.getComponent().setPreferredSize(new Dimension(getPixelsForDots(350), textPane.getComponent().getPreferredSize().height));
			
			// The same placement combo is reused in add-text and add-index mode, so its choice
			// carries across mode switches.
			panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(""), placementSelectionComboBox, textPane.getComponent()));
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 2) {
			// add index
			textPane = getConfiguratorContext().getUIToolbox().newVariableTextPane(false);
			textPane.addKeyListener(updateExampleKeyListener);
			replacementTextPane = getConfiguratorContext().getUIToolbox().newVariableTextPane(false);
			replacementTextPane.addKeyListener(updateExampleKeyListener);
			scopeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.scopeSelection.newFilename"));
			scopeSelectionComboBox.addActionListener(indexScopeSelectionActionListener);
			
			// The assignment exposes this row to indexScopeSelectionActionListener, which shows it
			// only for the "new filename" scope.
			panels.add(newFilenamePanel = getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(""), textPane.getComponent()));
			panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(""), placementSelectionComboBox, new JLabel(getLocalizedString("configurator.RenameFilesActionConfigurator.label.startValue")), indexTextField));
			panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(getLocalizedString("configurator.RenameFilesActionConfigurator.label.separator")), separatorSelectionComboBox));
			
			// This selection fires the scope listeners now attached, which set the filename row's
			// visibility and refresh the preview. For example, a lastScope of 3 keeps "new
			// filename" selected and the row visible.
			scopeSelectionComboBox.setSelectedIndex(lastScope);
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 3) {
			// rename
			textPane = getConfiguratorContext().getUIToolbox().newVariableTextPane(false);
			textPane.addKeyListener(updateExampleKeyListener);
			textPane.getComponent().setPreferredSize(new Dimension(getPixelsForDots(350), textPane.getComponent().getPreferredSize().height));
			
			panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(""), textPane.getComponent()));
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 4) {
			// change case
			panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(""), caseSelectionComboBox));
		}
		
		// The preview is computed before its row is added, so the example row is always placed
		// last, below the mode-specific rows.
		updateExamplePanel();
		panels.add(getConfiguratorContext().getUIToolbox().newJPanelWithComponents(new JLabel(getLocalizedString("configurator.RenameFilesActionConfigurator.label.example")), examplePane.getComponent()));
		
		for(final JPanel panel : panels) {
			getContentPane().add(panel);
		}
		
		// Needed because components were removed and added after the form was first laid out.
		getConfiguratorContext().getUIManager().forceUIUpdate();
	}
	
	/**
	 * Scope index -1 or 0 maps to "both", as in getConfiguration. If no scope string matches,
	 * renamedFile stays null and the previous preview text is kept.
	 */
	private void updateExamplePanel() {
		final File exampleFile = new File("Example.txt");

		String scope = null;
		if(scopeSelectionComboBox.getSelectedIndex() < 1) {
			scope = "both";
		}
		else if(scopeSelectionComboBox.getSelectedIndex() == 1) {
			scope = "basename";
		}
		else if(scopeSelectionComboBox.getSelectedIndex() == 2) {
			scope = "extension";
		}
		else if(scopeSelectionComboBox.getSelectedIndex() == 3) {
			scope = "new_filename";
		}
		
		File renamedFile = null;
		
		if(scope != null) {
			// Each case reads only the panes its mode creates. For example, change-case mode (4)
			// never touches textPane, which is null in that mode.
			switch(modeSelectionComboBox.getSelectedIndex()) {
			
				case 0:
					renamedFile = RenameFilesAction.newReplaceTextFilenameCreator(textPane.getText(), replacementTextPane.getText(), scope).create(exampleFile);
					break;
					
				case 1: 
					if(placementSelectionComboBox.getSelectedIndex() == 0) {
						renamedFile = RenameFilesAction.newLeadingTextFilenameCreator(textPane.getText(), scope).create(exampleFile);
					}
					else {
						renamedFile = RenameFilesAction.newTrailingTextFilenameCreator(textPane.getText(), scope).create(exampleFile);
					}

					break;
					
				case 2: {
					String separator = "";
					// Index to separator: 0 "", 1 space, 2 "-", 3 "_", 4 ".". An unknown index
					// falls through with "".
					switch(separatorSelectionComboBox.getSelectedIndex()) {
					
						case 0:
							separator = "";
							break;
							
						case 1:
							separator = " ";
							break;
							
						case 2:
							separator = "-";
							break;
							
						case 3:
							separator = "_";
							break;
							
						case 4:
							separator = ".";
							break;
							
						default:
							break;
					}

					BigInteger start = BigInteger.ZERO;
					
					// Unparsable text, such as "abc" or an empty field, leaves start at zero, so
					// the preview still renders; getValidationErrors reports the bad value
					// separately.
					try {
						if(indexTextField != null) {
							start = new BigInteger(indexTextField.getText());
						}
					} catch (NumberFormatException numberFormatException) {}
					
					if(placementSelectionComboBox.getSelectedIndex() < 1) {
						// A new empty map is passed on each refresh, so no map instance is shared
						// between previews.
						renamedFile = RenameFilesAction.newLeadingIndexFilenameCreator(textPane.getText(), separator, start, scope, new HashMap<String, BigInteger>()).create(exampleFile);
					}
					else {
						renamedFile = RenameFilesAction.newTrailingIndexFilenameCreator(textPane.getText(), separator, start, scope, new HashMap<String, BigInteger>()).create(exampleFile);
					}

					break;
				}
				
				case 3:
					renamedFile = RenameFilesAction.newRenameFilenameCreator(textPane.getText(), scope).create(exampleFile);
					
					break;
					
				case 4: {
					// An index of -1 falls back to "uppercase", matching getConfiguration.
					String selectedCase = "uppercase";
					
					if(caseSelectionComboBox.getSelectedIndex() < 1) {
						selectedCase = "uppercase";
					}
					else if(caseSelectionComboBox.getSelectedIndex() == 1) {
						selectedCase = "lowercase";
					}
					else if(caseSelectionComboBox.getSelectedIndex() == 2) {
						selectedCase = "switch";
					}
					
					renamedFile = RenameFilesAction.newChangeCaseFilenameCreator(selectedCase, scope).create(exampleFile);

					break;
				}
			}
		}
		
		if(renamedFile != null) {
			// The localized message receives the sample name and the renamed name as its two
			// arguments.
			examplePane.setText(getLocalizedString("configurator.RenameFilesActionConfigurator.label.exampleRename", exampleFile.getName(), renamedFile.getName()));
		}
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		if(configuration.containsKey("operation")) {
			String scope = (String)configuration.get("scope");
			
			if("both".equals(scope)) {
				scopeSelectionComboBox.setSelectedIndex(0);
			}
			else if("basename".equals(scope)) {
				scopeSelectionComboBox.setSelectedIndex(1);
			}
			else if("extension".equals(scope)) {
				scopeSelectionComboBox.setSelectedIndex(2);
			}
			else if("new_filename".equals(scope)) {
				// Adds the fourth item when it is missing, so that selecting index 3 is valid even
				// before add-index mode is active.
				if(scopeSelectionComboBox.getItemCount() < 4) {
					scopeSelectionComboBox.addItem(getLocalizedString("configurator.RenameFilesActionConfigurator.comboBox.scopeSelection.newFilename"));
				}
				scopeSelectionComboBox.setSelectedIndex(3);
			}
			
			final String operation = (String)configuration.get("operation");
			
			if("replace_text".equals(operation)) {
				// Selecting the mode first lets the mode listener create fresh text panes, and
				// only then are their texts filled in.
				modeSelectionComboBox.setSelectedIndex(0);
				
				textPane.setText((String)configuration.get("text"));
				replacementTextPane.setText((String)configuration.get("replacement"));
			}
			else if("add_leading_text".equals(operation) || "add_trailing_text".equals(operation)) {
				modeSelectionComboBox.setSelectedIndex(1);
				
				if("add_leading_text".equals(operation)) {
					placementSelectionComboBox.setSelectedIndex(0);
				}
				else {
					placementSelectionComboBox.setSelectedIndex(1);
				}
				
				textPane.setText((String)configuration.get("text"));
			}
			else if("add_leading_index".equals(operation) || "add_trailing_index".equals(operation)) {
				modeSelectionComboBox.setSelectedIndex(2);
				
				if("add_leading_index".equals(operation)) {
					placementSelectionComboBox.setSelectedIndex(0);
				}
				else {
					placementSelectionComboBox.setSelectedIndex(1);
				}
				
				// Text is read only for the "new filename" scope, mirroring getConfiguration,
				// which stores it only in that case.
				if("new_filename".equals(scope)) {
					textPane.setText((String)configuration.get("text"));
				}
				indexTextField.setText((String)configuration.get("indexStart"));

				// A missing separator leaves the combo unchanged. An unrecognized value falls back
				// to none (index 0).
				if(configuration.get("separator") != null) {
					switch((String)configuration.get("separator")) {
					
						case "":
							separatorSelectionComboBox.setSelectedIndex(0);
							break;
							
						case " ":
							separatorSelectionComboBox.setSelectedIndex(1);
							break;
							
						case "-":
							separatorSelectionComboBox.setSelectedIndex(2);
							break;
							
						case "_":
							separatorSelectionComboBox.setSelectedIndex(3);
							break;
							
						case ".":
							separatorSelectionComboBox.setSelectedIndex(4);
							break;
							
						default:
							separatorSelectionComboBox.setSelectedIndex(0);
							break;
					}
				}
			}
			else if("rename".equals(operation)) {
				modeSelectionComboBox.setSelectedIndex(3);

				textPane.setText((String)configuration.get("text"));
			}
			else if("change_case".equals(operation)) {
				modeSelectionComboBox.setSelectedIndex(4);

				final String selectedCase = (String)configuration.get("case");
				// An unrecognized case value leaves the case combo unchanged.
				if("uppercase".equals(selectedCase)) {
					caseSelectionComboBox.setSelectedIndex(0);
				}
				else if("lowercase".equals(selectedCase)) {
					caseSelectionComboBox.setSelectedIndex(1);
				}
				else if("switch".equals(selectedCase)) {
					caseSelectionComboBox.setSelectedIndex(2);
				}
			}
		}
		
		updateExamplePanel();
	}

	@Override
	public Map<String, Object> getConfiguration() {
		final Map<String, Object> configuration = new HashMap<String, Object>();
		
		// Scope index 3 is possible only while the extra "new filename" item exists.
		if(scopeSelectionComboBox.getSelectedIndex() < 1) {
			configuration.put("scope", "both");
		}
		else if(scopeSelectionComboBox.getSelectedIndex() == 1) {
			configuration.put("scope", "basename");
		}
		else if(scopeSelectionComboBox.getSelectedIndex() == 2) {
			configuration.put("scope", "extension");
		}
		else if(scopeSelectionComboBox.getSelectedIndex() == 3) {
			configuration.put("scope", "new_filename");
		}
		
		if(modeSelectionComboBox.getSelectedIndex() < 1) {
			configuration.put("operation", "replace_text");
			
			configuration.put("text", textPane.getText());
			configuration.put("replacement", replacementTextPane.getText());
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 1) {
			if(placementSelectionComboBox.getSelectedIndex() < 1) {
				configuration.put("operation", "add_leading_text");
			}
			else {
				configuration.put("operation", "add_trailing_text");
			}
			
			configuration.put("text", textPane.getText());
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 2) {
			if(placementSelectionComboBox.getSelectedIndex() < 1) {
				configuration.put("operation", "add_leading_index");
			}
			else {
				configuration.put("operation", "add_trailing_index");
			}

			// The raw text is stored without validation; getValidationErrors is where a value like
			// "abc" is rejected.
			configuration.put("indexStart", indexTextField.getText());
			
			// "text" is saved only for the "new filename" scope, because that is the only case in
			// which the filename row is shown.
			if(scopeSelectionComboBox.getSelectedIndex() == 3) {
				configuration.put("text", textPane.getText());
			}

			switch(separatorSelectionComboBox.getSelectedIndex()) {
			
				case 0:
					configuration.put("separator", "");
					break;
					
				case 1:
					configuration.put("separator", " ");
					break;
					
				case 2:
					configuration.put("separator", "-");
					break;
					
				case 3:
					configuration.put("separator", "_");
					break;
					
				case 4:
					configuration.put("separator", ".");
					break;
					
				default:
					break;
			}
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 3) {
			configuration.put("operation", "rename");
			
			configuration.put("text", textPane.getText());
		}
		else if(modeSelectionComboBox.getSelectedIndex() == 4) {
			configuration.put("operation", "change_case");
			
			if(caseSelectionComboBox.getSelectedIndex() < 1) {
				configuration.put("case", "uppercase");
			}
			else if(caseSelectionComboBox.getSelectedIndex() == 1) {
				configuration.put("case", "lowercase");
			}
			else if(caseSelectionComboBox.getSelectedIndex() == 2) {
				configuration.put("case", "switch");
			}
		}
		
		return configuration;
	}

	@Override
	public List<String> getValidationErrors() {
		List<String> errors = new ArrayList<String>();
		
		if(modeSelectionComboBox.getSelectedIndex() == 2) {
			try {
				new BigInteger(indexTextField.getText());
			}
			catch(final NumberFormatException exception) {
				errors.add(getLocalizedString("configurator.RenameFilesActionConfigurator.message.pleaseProvideValidStartValue"));
			}
		}
		
		return errors;
	}

}
