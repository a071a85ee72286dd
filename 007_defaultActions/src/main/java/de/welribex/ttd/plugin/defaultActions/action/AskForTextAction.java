/*
 * Asks the user for a line or block of text in a modal option dialog and returns it. Title, button
 * labels and default text come from the configuration with text variables replaced; the dialog is
 * built and shown on the AWT event thread via invokeAndWait, and the entered text travels back
 * through a ResultWrapper. A null text after the dialog means cancel and raises an action-canceled
 * exception.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Example Author", version = 1.0f,
configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.AskForTextActionConfigurator", properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.AskForTextAction", icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_ask_for_text.png", categories = { "text","interactions" })
public class AskForTextAction extends AbstractLocalizedSingleInputAction<Void, String> {
    public static final String TITLE = "title";

	public static String OKBUTTONTEXT = "okButtonText";
	
	public static String CANCELBUTTONTEXT = "cancelButtonText";

    public static final String DEFAULT_VALUE = "defaultValue";

    public static final String MULTILINE = "multiline";

    public static final String ALLOW_CANCEL = "allowCancel";
	
    @Override
    public Action.ActionResult<String> run(final ActionContext context, final Map<String, Object> configuration,
            final Void input) throws InterruptedException, ActionExecutionException {

        String title = context.getActionToolbox().replaceTextVariables((String) configuration.get(TITLE));
        
        final String okButtonText = context.getActionToolbox().replaceTextVariables((String) configuration.get(OKBUTTONTEXT));
        final String cancelButtonText = context.getActionToolbox().replaceTextVariables((String) configuration.get(CANCELBUTTONTEXT));

        final String defaultValue = context.getActionToolbox().replaceTextVariables((String) configuration
        		.get(DEFAULT_VALUE));

        // Each flag is on only when its configuration value is the string "true".
        final boolean multiline = "true".equals(configuration.get(MULTILINE));

        final boolean allowCancel = "true".equals(configuration.get(ALLOW_CANCEL));

        final ResultWrapper resultWrapper = new ResultWrapper();

        try {
        	EventQueue.invokeAndWait(new Runnable() {

        		@Override
				public void run() {

    	            String[] options;
    	            
    	            // Without cancel only the OK label is offered, so option index 0 always stands
    	            // for OK.
    	            if (allowCancel) {
    	            	options = new String[] { okButtonText, cancelButtonText };
    	            } else {
    	            	options = new String[] { okButtonText };
    	            }

    	            JTextArea textArea = null;
    	            JTextField textField = null;
    	            Object toShow;
    	            
    	            int result;
    	            
    	            if (multiline) {
    		            textArea = new JTextArea(defaultValue);
    		            textArea.setLineWrap(true);
    		            textArea.setWrapStyleWord(true);

    		            JScrollPane scrollPane = new JScrollPane(textArea);
    		            // The multiline editor wraps at word boundaries and gets a preferred size
    		            // of 400 by 250 pixels through its scroll pane.
    		            scrollPane.setPreferredSize(new Dimension(400, 250));
    		            
    		            toShow = scrollPane;
    		            
    		            // showOptionDialog returns the index of the pressed button, e.g. 1 for the
    		            // cancel label, or -1 when the window is closed without a button.
    		            result = JOptionPane.showOptionDialog(null, toShow, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
    	            } else {
    	            	textField = new JTextField(defaultValue);
    	            	
    		            toShow = textField;
    		            
    		            result = JOptionPane.showOptionDialog(null, toShow, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
    	            }
    		        
    		        // Without cancel, any outcome keeps the text, even closing the window (-1);
    		        // with cancel, only index 0 does. Empty text is still a result, not a cancel.
    		        if (!allowCancel || result == 0) {
    			        if (textArea != null) {
    			        	resultWrapper.text = textArea.getText();
    			        } else if (textField != null) {
    			        	resultWrapper.text = textField.getText();
    			        }
    		        }
				}
        	});
        } catch (InvocationTargetException e) {
        }

        // The text also stays null if the dialog code threw, since the InvocationTargetException
        // is swallowed.
        if (resultWrapper.text == null) { // null if the dialog was canceled
            throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
        } else {
            return new Action.ActionResult<String>(resultWrapper.text);
        }
    }

    // Lets the event-thread Runnable hand its text back; invokeAndWait returns only after run
    // completes, so the field is set before it is read.
    private static class ResultWrapper {
        private String text;
    }
}
