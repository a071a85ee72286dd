package de.welribex.ttd.plugin.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Provides an easy implementation of {@link ActionConfigurator} as base for any other action configurator.
 */
public abstract class AbstractActionConfigurator implements ActionConfigurator {
	private ConfiguratorContext configuratorContext;
	private JPanel contentPane;

	/**
	 * Creates an instance of this {@link AbstractActionConfigurator} with a transparent content pane
	 * that has an empty border of 8px on each side, scaled by the DPI multiplier.
	 *
	 * @param configuratorContext
	 */
	public AbstractActionConfigurator(ConfiguratorContext configuratorContext) {
		super();
		this.configuratorContext = configuratorContext;
		this.contentPane = new JPanel();
		// Not opaque, so the parent's background shows through the content pane.
		contentPane.setOpaque(false);
		// Each side is 8 times the DPI multiplier, truncated to int. For example, 1.25 gives 10px
		// and 1.3 gives 10px (10.4 truncated).
		contentPane.setBorder(BorderFactory
				.createEmptyBorder(
						(int)(8 * configuratorContext.getUIToolbox().getDPIMultiplier()),
						(int)(8 * configuratorContext.getUIToolbox().getDPIMultiplier()),
						(int)(8 * configuratorContext.getUIToolbox().getDPIMultiplier()),
						(int)(8 * configuratorContext.getUIToolbox().getDPIMultiplier())));
	}

	@Override
	public JPanel getContentPane() {
		return contentPane;
	}

	@Override
	public ConfiguratorContext getConfiguratorContext() {
		return configuratorContext;
	}

	/**
	 * The default ignores the given map. Subclasses with settings override this together with
	 * getConfiguration().
	 */
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		// nothing to do
	}

	@Override
	public Map<String, Object> getConfiguration() {
		// The empty map is immutable, so callers cannot add entries to it.
		return Collections.emptyMap();
	}

	@Override
	public List<String> getValidationErrors() {
		return Collections.emptyList();
	}
}
