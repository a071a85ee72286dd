/*
 * Offers one localized checkbox, in a vertical flow layout, mapped to the "wait" entry.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;

public class StartTimeMachineActionConfigurator extends AbstractLocalizedActionConfigurator {

  private JCheckBox waitCheckBox;



  public StartTimeMachineActionConfigurator(ConfiguratorContext context_) {
    super(context_);

    initUI(context_);
  }


  private void initUI(ConfiguratorContext context_) {
    getContentPane().setLayout(context_.getUIToolbox().newVerticalFlowLayout(false));

    waitCheckBox = new JCheckBox(getLocalizedString("configurator.StartTimeMachineActionConfigurator.label.wait"));
    waitCheckBox.setOpaque(false);
    getContentPane().add(waitCheckBox);
  }


  @Override
  public void setConfiguration(Map<String, Object> configuration_) {
    // Checks the box only when the value is exactly the string "true"; a missing key, any other
    // string or a Boolean true leaves it unchecked.
    waitCheckBox.setSelected("true".equals(configuration_.get("wait")));
  }


  @Override
  public Map<String, Object> getConfiguration() {
    Map<String, Object> configuration = new HashMap<String, Object>();
    // An unchecked box omits the key instead of writing "false", which setConfiguration also reads
    // as unchecked.
    if(waitCheckBox.isSelected()) {
      configuration.put("wait", "true");
    }
    return configuration;
  }

}
