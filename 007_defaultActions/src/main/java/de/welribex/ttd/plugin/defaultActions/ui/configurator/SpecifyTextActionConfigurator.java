/*
 * Edits one free-text value kept under the "text" key: a localized label sits at the top of a
 * BorderLayout with a 5-pixel vertical gap, and a variable text pane fills the centre.
 * setConfiguration sets the pane only when the key exists, otherwise leaving it as is, while
 * getConfiguration always writes the pane's current text.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

public class SpecifyTextActionConfigurator extends AbstractLocalizedActionConfigurator {

  private VariableTextPaneWrapper textArea;



  public SpecifyTextActionConfigurator(ConfiguratorContext context_) {
    super(context_);

    initUI(context_);
  }


  private void initUI(ConfiguratorContext context_) {
    getContentPane().setLayout(new BorderLayout(0, 5));

    addMessageOption(context_);
  }


  private void addMessageOption(ConfiguratorContext context_) {
    // A single space is appended after the localized label text.
    getContentPane().add(new JLabel(new StringBuilder(String.valueOf(getLocalizedString("configurator.SpecifyTextActionConfigurator.label.text"))).append(" ").toString()), BorderLayout.NORTH);
    textArea = context_.getUIToolbox().newVariableTextPane(true);
    getContentPane().add(textArea.getComponent(), BorderLayout.CENTER);
  }


  @Override
  public void setConfiguration(Map<String, Object> configuration_) {
    if(configuration_.containsKey("text")) {
      // A non-string value under "text" fails this cast with ClassCastException.
      textArea.setText((String)configuration_.get("text"));
    }
  }


  @Override
  public Map<String, Object> getConfiguration() {
    Map<String, Object> configuration = new HashMap<String, Object>();
    configuration.put("text", textArea.getText());
    return configuration;
  }

}
