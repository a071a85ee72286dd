/*
 * Has no controls. setConfiguration ignores its input, getConfiguration returns a new empty map on
 * each call, and getValidationErrors returns null.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * provides the ability to configure an RestartAction Action
 */
public class RestartActionConfigurator extends AbstractLocalizedActionConfigurator
{

	public RestartActionConfigurator(ConfiguratorContext configuratorContext)
	{
		super(configuratorContext);
	}


	@Override
	public List<String> getValidationErrors()
	{
		return null;
	}


	@Override
	public void setConfiguration(Map<String, Object> configuration)
	{}


	@Override
	public Map<String, Object> getConfiguration()
	{
		return new HashMap<String, Object>();
	}
}
