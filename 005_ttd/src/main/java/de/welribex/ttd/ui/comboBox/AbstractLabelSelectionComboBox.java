package de.welribex.ttd.ui.comboBox;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.ui.configuration.ConfigurationEventListener;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * An abstract JComboBox Wrapper used for multiple types of labels/tags.
 */
public abstract class AbstractLabelSelectionComboBox extends JPanel implements ConfigurationEventListener {

	/**
	 * Index 0 always holds the localized "no label selected" entry, so real labels start at index
	 * 1.
	 */
	private JComboBox<String> comboBox;
	private JLabel noLabelAvailableLabel;
	private LocalizationProvider localizationProvider;

	/**
	 * Create a new label/tag selection ComboBox.
	 *
	 * @param localizationProvider A LocalizationProvider providing the current localization.
	 */
	public AbstractLabelSelectionComboBox(LocalizationProvider localizationProvider) {
		this.localizationProvider = localizationProvider;
		setOpaque(false);
		setBorder(null);
		setLayout(new BorderLayout());

		comboBox = new JComboBox<>();

		noLabelAvailableLabel = new JLabel(localizationProvider.getLocalizedString("comboBox.AbstractLabelSelectionComboBox.label.noLabelsAvailable"));
		// Runs directly rather than through the event queue, so the panel has its content before
		// the constructor returns.
		refreshLabelsComboBoxRunnable.run();
	}

	/**
	 * Get the selected label/tag.
	 * If none is selected null will be returned.
	 *
	 * @return The selected label/tag.
	 */
	public String getSelectedLabel() {
		// The placeholder at index 0 counts as no selection and returns null.
		return comboBox.getSelectedItem() == null || comboBox.getSelectedIndex() <= 0 ? null : (String) comboBox.getSelectedItem();
	}

	/**
	 * Set the currently selected label/tag.
	 *
	 * @param label The label/tag.
	 */
	public void setSelectedLabel(String label) {
		comboBox.setSelectedItem(label);
	}

	/**
	 * Only the child components change. The panel's own enabled state stays as it is, and
	 * isEnabled reports the combo box.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		comboBox.setEnabled(enabled);
		noLabelAvailableLabel.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return comboBox.isEnabled();
	}

	/**
	 * Method get get a list of the labels/tags that should be displayed in this box.
	 * @return The list of the labels/tags that should be present in this box.
	 */
	protected abstract List<String> getLabels();

	private Runnable refreshLabelsComboBoxRunnable = new Runnable() {
		@Override
		public void run() { 
			// Read before removeAllItems, because clearing the items can clear the selection.
			String previouslySelectedValue = (String) comboBox.getSelectedItem();
			comboBox.removeAllItems();
			comboBox.addItem(localizationProvider.getLocalizedString("comboBox.AbstractLabelSelectionComboBox.label.noLabelSelected"));
			boolean found = false;
			for (String label : getLabels()) {
				comboBox.addItem(label);
				if (label.equals(previouslySelectedValue)) {
					comboBox.setSelectedItem(previouslySelectedValue);
					found = true;
				}
			}
			removeAll();
			// A count of 1 means only the placeholder exists. With no labels, a text label
			// replaces the box.
			if (comboBox.getItemCount() == 1) {
				add(noLabelAvailableLabel, BorderLayout.WEST);
			} else {
				add(comboBox, BorderLayout.WEST);
			}
			// If the previous label is gone, the selection falls back to the placeholder.
			if (!found) {
				comboBox.setSelectedIndex(0);
			}
		}

	};

	@Override
	public void labelsUpdated() {
		// Deferred to the event dispatch thread, where Swing components are changed.
		EventQueue.invokeLater(refreshLabelsComboBoxRunnable);
	}
}
