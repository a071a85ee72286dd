/*
 * Shows a read-only, transparent notice that fills the panel, and asks the UI manager to refresh
 * the layout when an ancestor's width changes.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;

import java.awt.BorderLayout;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;

import javax.swing.JTextPane;

public class SetDesktopBackgroundActionConfigurator extends AbstractLocalizedActionConfigurator {
	public SetDesktopBackgroundActionConfigurator(final ConfiguratorContext context) {
		super(context);
		
		initUI(context);
	}	
	
	private void initUI(final ConfiguratorContext context) {
		getContentPane().setLayout(new BorderLayout());
		
		final JTextPane noticeTextPane = new JTextPane();
		noticeTextPane.setText(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator.message.updateNotice"));
		noticeTextPane.setOpaque(false);
		noticeTextPane.setEditable(false);
		// Removing the highlighter stops any selection from being drawn, so the notice reads like
		// a plain label.
		noticeTextPane.setHighlighter(null);
		getContentPane().add(noticeTextPane, BorderLayout.CENTER);
		
		noticeTextPane.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
		    int lastWidth = 0;
			
		    @Override
		    public void ancestorResized(HierarchyEvent e) {
		    	// Only width changes matter, because wrapped text height follows the width.
		    	// Height-only resizes and repeats of the same width are ignored. lastWidth starts
		    	// at 0, so the first non-zero width triggers an update.
		    	if (lastWidth != e.getChanged().getWidth()) {
		    		lastWidth = e.getChanged().getWidth();
		    			    	
		    		if (noticeTextPane.isVisible())
		    			context.getUIManager().forceUIUpdate();
		    	}
		    }
		});
	}
}
