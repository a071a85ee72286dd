/*
 * Shows a combo box of four localized merge modes and converts the selection to and from the
 * "mode" key. The link between combo index and mode String rests on the order of the addItem
 * calls: 0 is "mergeWithDuplicates", 1 "merge", 2 "intersect", 3 "subtract". setConfiguration maps
 * a String to its index and getConfiguration maps the index back, so both must stay in step with
 * initUI.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Configurator panel for {@link MergeFileListsAction}
 *
 */
public class MergeFileListsActionConfigurator extends AbstractLocalizedActionConfigurator {
	
	private JComboBox<String> modeSelectionComboBox;
	
	/**
	 * Shared prefix of the resource keys; appending a mode name gives its item label, e.g. the
	 * prefix plus "merge", and appending "selectMode" gives the caption.
	 */
	private static final String OPERATION_SELECT_LABEL_PREFIX = "configurator.MergeFileListsActionConfigurator.label.";

	public MergeFileListsActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		initUI(configuratorContext);
	}


	private void initUI(ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

		modeSelectionComboBox = new JComboBox<String>();
		// The item order here fixes the index mapping in setConfiguration and getConfiguration;
		// reordering or inserting an item changes which mode String is saved for a selection.
		modeSelectionComboBox.addItem(getLocalizedString(OPERATION_SELECT_LABEL_PREFIX + "mergeWithDuplicates"));
		modeSelectionComboBox.addItem(getLocalizedString(OPERATION_SELECT_LABEL_PREFIX + "merge"));
		modeSelectionComboBox.addItem(getLocalizedString(OPERATION_SELECT_LABEL_PREFIX + "intersect"));
		modeSelectionComboBox.addItem(getLocalizedString(OPERATION_SELECT_LABEL_PREFIX + "subtract"));
		
		getContentPane().add(context.getUIToolbox().newJPanelWithComponents(new JComponent[]{
				new JLabel(getLocalizedString(OPERATION_SELECT_LABEL_PREFIX + "selectMode")),
				modeSelectionComboBox
			}));
	}
	

	@Override
	public void setConfiguration(Map<String, Object> properties) {
		String mode = (String)properties.get("mode");
		// A null or unrecognised mode leaves the current selection unchanged.
		if(mode != null) {
			if("mergeWithDuplicates".equals(mode))
				modeSelectionComboBox.setSelectedIndex(0);
			else if("merge".equals(mode))
				modeSelectionComboBox.setSelectedIndex(1);
			else if("intersect".equals(mode))
				modeSelectionComboBox.setSelectedIndex(2);
			else if("subtract".equals(mode))
				modeSelectionComboBox.setSelectedIndex(3);
		}
	}

	@Override
	public Map<String, Object> getConfiguration() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		// An index outside 0 to 3, such as -1 with nothing selected, writes no "mode" key, so the
		// returned map is then empty.
		if(modeSelectionComboBox.getSelectedIndex() == 0)
			map.put("mode", "mergeWithDuplicates");
		else if(modeSelectionComboBox.getSelectedIndex() == 1)
			map.put("mode", "merge");
		else if(modeSelectionComboBox.getSelectedIndex() == 2)
			map.put("mode", "intersect");
		else if(modeSelectionComboBox.getSelectedIndex() == 3)
			map.put("mode", "subtract");
		
		return map;
	}

}
