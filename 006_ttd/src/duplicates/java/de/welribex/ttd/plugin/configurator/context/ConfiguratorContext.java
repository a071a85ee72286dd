/*
 * Gives action configurators access to the platform, UI toolbox, preferences and registered
 * variable text panes, plus arbitrary values looked up by string key through get.
 */
package de.welribex.ttd.plugin.configurator.context;

import de.welribex.ttd.plugin.preferences.Preferences;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;
import de.welribex.ttd.plugin.ui.toolbox.UIToolbox;

import java.util.List;

public interface ConfiguratorContext {

    Object get(String key);

    Platform getPlatform();

    UIToolbox getUIToolbox();

    Preferences getPreferences();

    List<VariableTextPaneWrapper> getRegisteredVariableTextPaneWrappers();
}
