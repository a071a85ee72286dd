/*
 * Configures a desktop background change: a file path, either typed or chosen in a file dialog,
 * plus a target space picked from a combo box whose entries depend on the platform and, on macOS,
 * on the system version. Each entry is a Space holding a display title (returned by toString), a
 * type string (allSpaces, activeSpace or specifiedSpace) and, for specific spaces only, an id.
 * setConfiguration restores the file and reselects a matching entry, getConfiguration writes file,
 * targetSpace and an optional spaceId, and getValidationErrors rejects a blank path. The entries
 * are added during construction, so restoring a configuration relies on them already existing.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.action.SetDesktopBackgroundAction2;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;
import de.welribex.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class SetDesktopBackgroundActionConfigurator2 extends AbstractLocalizedActionConfigurator {	
	private JComboBox<Space> spaceSelectionComboBox;
	private VariableTextPaneWrapper backgroundFileTextPane;
	
	public SetDesktopBackgroundActionConfigurator2(final ConfiguratorContext configuratorContext) {
		super(configuratorContext);
		
		initUI(configuratorContext);
	}	
	
	private void initUI(final ConfiguratorContext context) {
		getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());
		
		addBackgroundFileSelection(context);
		addSpaceSelection(context);
	}
	
	private void addBackgroundFileSelection(final ConfiguratorContext context) {
		final JButton selectPathButton = new JButton(getLocalizedString("configurator.common.button.select"));		
		backgroundFileTextPane = context.getUIToolbox().newVariableTextPane(false);		
		
		getContentPane().add(
			context.getUIToolbox().newJPanelWithComponents(
				new JComponent[] {
					new JLabel(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.label.backgroundFile")),
					selectPathButton, 
					backgroundFileTextPane.getComponent()
				}));	
		
		selectPathButton.addActionListener((final ActionEvent e) -> {
			// If exactly one file comes back, the pane takes its path; a null result or any other
			// count leaves the current text untouched.
			final File[] selectedFiles = context.getUIToolbox().showOpenDialog(getLocalizedString("configurator.common.label.chooseFile"), JFileChooser.FILES_ONLY, false);
			
			if (selectedFiles != null && selectedFiles.length == 1)
				backgroundFileTextPane.setText(selectedFiles[0].getPath());
		});
	}
	
	private void addSpaceSelection(final ConfiguratorContext context) {
		spaceSelectionComboBox = new JComboBox<>();
		
		getContentPane().add(
			context.getUIToolbox().newJPanelWithComponents(
				new JComponent[] {
					new JLabel(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.label.targetSpace")),
					spaceSelectionComboBox
				}));	
		
		// Windows offers only the all-spaces entry, and macOS builds its list below; other
		// platforms add no entries here.
		if (context.getPlatform() == Platform.WINDOWS) {
			spaceSelectionComboBox.addItem(new Space(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.label.allSpaces"), "allSpaces"));
		} else if (context.getPlatform() == Platform.MACOS) {
			final int[] versionInfo = SystemUtil.getMajorMinor();
			final int majorVersion = versionInfo[0];
			final int minorVersion = versionInfo[1];
			// This is true when the major version exceeds 10 or the minor version exceeds 8. For
			// example, 10.9 gives minor 9 > 8, so true; 10.8 gives false; 11.0 gives major 11 >
			// 10, so true.
			boolean isGreaterThanOrEqualTo10_9 = majorVersion > 10 || minorVersion > 8;
			
			// The active-space entry is added first on macOS, so the combo box selects it
			// initially on every version.
			spaceSelectionComboBox.addItem(new Space(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.label.activeSpace"), "activeSpace"));
			
			if (isGreaterThanOrEqualTo10_9)
				spaceSelectionComboBox.addItem(new Space(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.label.allSpaces"), "allSpaces"));
			
			if (isGreaterThanOrEqualTo10_9 && context.getPlatform() == Platform.MACOS) {
				// Specific spaces are numbered from 1 in the order returned, so three ids get
				// titles for 1, 2 and 3, and each entry keeps its own id.
				int spaceNumber = 1;
				for (String space : SetDesktopBackgroundAction2.getAvailableSpaces())
					spaceSelectionComboBox.addItem(
						new Space(
							getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.label.space", 
								spaceNumber++),
							"specifiedSpace", 
							space));
			}
			
			// The dock-restart warning exists only on 10.9 and later. It starts hidden and uses a
			// plain font two points smaller than the default, with extra space below it.
			if (isGreaterThanOrEqualTo10_9) {
				final JTextPane warningTextPane = new JTextPane();
				warningTextPane.setText(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.message.dockRestartWarning"));
				warningTextPane.setOpaque(false);
				warningTextPane.setVisible(false);
				warningTextPane.setEditable(false);
				warningTextPane.setHighlighter(null);
				warningTextPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 20, 10));
				warningTextPane.setFont(
					new Font(
						warningTextPane.getFont().getFontName(),
						Font.PLAIN, 
						warningTextPane.getFont().getSize() - 2));

				final JPanel wrapperPanel = new JPanel(new BorderLayout());
				wrapperPanel.setOpaque(false);
				wrapperPanel.add(warningTextPane, BorderLayout.CENTER);
				
				getContentPane().add(
					context.getUIToolbox().newJPanelWithComponents(
						new JComponent[] {
							new JLabel(""),
							wrapperPanel
						}));
				
				spaceSelectionComboBox.addActionListener((final ActionEvent e) -> {
					// The warning shows for any choice other than the active space, and a forced
					// UI update then lets the layout make room for the text or close the gap.
					warningTextPane.setVisible(!"activeSpace".equals(((Space)spaceSelectionComboBox.getSelectedItem()).type));
					context.getUIManager().forceUIUpdate();
				});
				
				warningTextPane.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
				    int lastWidth = 0;
					
				    @Override
				    public void ancestorResized(HierarchyEvent e) {
				    	// Reacts only to width changes of a resized ancestor and only while the
				    	// warning is visible; lastWidth starts at 0, so the first non-zero width
				    	// counts.
				    	if (lastWidth != e.getChanged().getWidth()) {
				    		lastWidth = e.getChanged().getWidth();
				    			    	
				    		if (warningTextPane.isVisible())
				    			context.getUIManager().forceUIUpdate();
				    	}
				    }
				});
			}
		}
	}
	
	@Override
	public void setConfiguration(Map<String, Object> configuration) {
		backgroundFileTextPane.setText((String)configuration.get("file"));
		
		final String targetSpace = (String)configuration.get("targetSpace");
		
		if (targetSpace != null) {
			// Specific spaces are matched by id rather than by type, because every such entry
			// shares the type specifiedSpace.
			if ("specifiedSpace".equals(targetSpace)) {
				final String selectedSpaceId = (String)configuration.get("spaceId");
				
				boolean found = false;
				for (int i = 0, n = spaceSelectionComboBox.getItemCount(); i < n; ++i) {
					final Space space = spaceSelectionComboBox.getItemAt(i);
					
					if (space.id != null && space.id.equals(selectedSpaceId)) {
						spaceSelectionComboBox.setSelectedIndex(i);
						found = true;
						
						break;
					}
				}
				
				// An id that is no longer listed is kept by appending and selecting an
				// unknown-space entry that holds it, so saving again writes the same spaceId back.
				if (!found) {
					spaceSelectionComboBox.addItem(new Space(getLocalizedString("configurator.SetDesktopBackgroundActionConfigurator2.label.unknownSpace"), "specifiedSpace", selectedSpaceId));
					spaceSelectionComboBox.setSelectedIndex(spaceSelectionComboBox.getItemCount() - 1);
				}
				
				return;
			}
			
			// Any other type selects the first entry of that type. A type not offered here, such
			// as allSpaces on macOS before 10.9, leaves the selection unchanged.
			for (int i = 0, n = spaceSelectionComboBox.getItemCount(); i < n; ++i) {
				final Space space = spaceSelectionComboBox.getItemAt(i);
				
				if (space.type.equals(targetSpace)) {
					spaceSelectionComboBox.setSelectedIndex(i);
					
					return;
				}
			}
		}
	}

	@Override
	public Map<String, Object> getConfiguration() {
		final Map<String, Object> configuration = new HashMap<String, Object>();		
		configuration.put("file", backgroundFileTextPane.getText());
		// targetSpace is always written, but spaceId is written only for entries that carry an id,
		// which are the specific spaces and the unknown space.
		configuration.put("targetSpace", ((Space)spaceSelectionComboBox.getSelectedItem()).type);
		
		if (((Space)spaceSelectionComboBox.getSelectedItem()).id != null)
			configuration.put("spaceId", ((Space)spaceSelectionComboBox.getSelectedItem()).id);
		
		return configuration;
	}
	
	@Override
	public List<String> getValidationErrors() {
		// The file counts as valid only when its text has non-whitespace content; for example, "
		// " yields one localized specify-file message.
		if (backgroundFileTextPane != null && !backgroundFileTextPane.getText().trim().equals(""))
			return Collections.emptyList();	

		final List<String> errors = new ArrayList<String>();
		errors.add(getLocalizedString("configurator.common.message.specifyFile"));
		
		return errors;
	}
	
	private static class Space {
		private String localizedTitle;
		private String type;
		private String id;
		
		public Space(final String localizedTitle, final String type, final String id) {
			this.localizedTitle = localizedTitle;
			this.type = type;
			this.id = id;
		}
		
		public Space(final String localizedTitle, final String type) {
			this(localizedTitle, type, null);
		}
	
		@Override
		public String toString() {
			return localizedTitle;
		}
	}
}
