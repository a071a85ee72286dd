/*
 * Base for the configurators: it reads UI strings from a resource bundle and scales sizes by the
 * DPI multiplier of the context's UI toolbox. getLocalizedString formats bundle values with
 * MessageFormat. If the lookup or the formatting fails, it returns the key between hash marks, so
 * a missing key 'configurator.x' gives '#configurator.x#'. createMiniToolbar and
 * setMiniToolBarButtonProperties build a flat, non-floating toolbar whose buttons get an empty
 * border of 5 dots.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.configurator.AbstractActionConfigurator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Extends {@link AbstractActionConfigurator} to provide localization
 * capabilities and DPI aware UI helpers. The strings are read from the
 * LocalizedStrings resource bundle.
 */
public abstract class AbstractLocalizedActionConfigurator extends AbstractActionConfigurator {

	private ConfiguratorContext configuratorContext = null;

	public AbstractLocalizedActionConfigurator(ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		this.configuratorContext = configuratorContext;
	}

	/**
	 * Loaded once per instance for the default locale, when field initializers run right after the
	 * superclass constructor returns.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("de.welribex.ttd.plugin.defaultActions.resources.localized.LocalizedStrings");

	/**
	 * Gets the localized string for the given key.
	 * 
	 * @param key
	 * @return
	 */
	protected String getLocalizedString(String key) {
		// Passes one null argument, so every value still goes through MessageFormat, and single
		// quotes in bundle texts act as MessageFormat quoting.
		return getLocalizedString(key, new Object[] { null });
	}

	/**
	 * Gets the localized string for the given key and formats it according to
	 * the given parameters.
	 * 
	 * @param key
	 * @param parameters
	 * @return
	 */
	protected String getLocalizedString(String key, Object... parameters) {
		try {
			String value = bundle.getString(key);
			// A null parameters array is replaced by a single empty-string argument.
			if (parameters != null) {
				value = MessageFormat.format(value, parameters);
			} else {
				value = MessageFormat.format(value, "");
			}
			return value;
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append("#").append(key).append("#");
			return builder.toString();
		}
	}

	protected int getPixelsForDots(int dots) {
		// Multiplies, then truncates toward zero: with a multiplier of 1.5, 15 dots gives 22
		// pixels.
		return (int) (configuratorContext.getUIToolbox().getDPIMultiplier() * dots);
	}

	protected Dimension getPixelsForDots(int dotsWidth, int dotsHeight) {
		return new Dimension(getPixelsForDots(dotsWidth), getPixelsForDots(dotsHeight));
	}

	protected JToolBar createMiniToolbar(Component... components) {
		JToolBar miniToolBar = new JToolBar();
		miniToolBar.setFloatable(false);
		miniToolBar.setBackground(Color.WHITE);

		for (Component component : components) {
			// A null entry becomes a separator, so callers can group components by placing null
			// between them.
			if (component == null) {
				miniToolBar.addSeparator();
			} else if (component instanceof JButton) {
				JButton button = (JButton) component;
				setMiniToolBarButtonProperties(button);
				miniToolBar.add(button);
			} else {
				miniToolBar.add(component);
			}
		}

		return miniToolBar;
	}

	protected void setMiniToolBarButtonProperties(JButton button) {
		button.setOpaque(false);
		button.setFocusPainted(false);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		// Replaces the button's border with empty space of 5 dots on each side, scaled for DPI.
		button.setBorder(BorderFactory.createEmptyBorder(getPixelsForDots(5), getPixelsForDots(5), getPixelsForDots(5), getPixelsForDots(5)));
	}
}
