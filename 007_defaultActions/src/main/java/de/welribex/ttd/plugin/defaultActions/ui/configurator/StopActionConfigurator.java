/*
 * Configures a message stored under "message": a variable text pane prefilled with a localized
 * initial message is grouped with its label in one panel of a vertical flow layout.
 * setConfiguration overwrites the pane only when the key exists, so a configuration without it
 * keeps the prefilled default, while getConfiguration always writes the current text, default
 * included.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StopActionConfigurator extends AbstractLocalizedActionConfigurator {

  private VariableTextPaneWrapper messageTextPane;



  public StopActionConfigurator(ConfiguratorContext context_) {
    super(context_);

    initUI(context_);
  }


  private void initUI(ConfiguratorContext context_) {
    getContentPane().setLayout(context_.getUIToolbox().newVerticalFlowLayout());

    addMessageOption(context_, getContentPane());
  }


  private void addMessageOption(ConfiguratorContext context_, JPanel mainPanel_) {
    messageTextPane = context_.getUIToolbox().newVariableTextPane(getLocalizedString("configurator.StopActionConfigurator.textField.initialMessage"), false);
    mainPanel_.add(context_.getUIToolbox().newJPanelWithComponents(new JComponent[]{new JLabel(getLocalizedString("configurator.StopActionConfigurator.label.message")), messageTextPane.getComponent()}));
  }


  @Override
  public void setConfiguration(Map<String, Object> configuration_) {
    if(configuration_.containsKey("message")) {
      // A non-string value under "message" fails this cast with ClassCastException.
      messageTextPane.setText((String)configuration_.get("message"));
    }
  }


  @Override
  public Map<String, Object> getConfiguration() {
    Map<String, Object> configuration = new HashMap<String, Object>();
    configuration.put("message", messageTextPane.getText());
    return configuration;
  }
}
