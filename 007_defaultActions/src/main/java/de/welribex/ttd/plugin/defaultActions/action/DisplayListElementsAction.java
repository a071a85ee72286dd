/*
 * Shows the incoming list in a modal table dialog and blocks until the user continues or, when
 * allowed, cancels; cancel fails the action. run reads the configuration and calls showDialog on
 * the Swing event thread through invokeAndWait. showDialog builds a CollectionDialog, whose initUI
 * picks a table model from the element types, sizes rows and columns to their rendered content and
 * adds the buttons. The modal setVisible call returns once a button disposes the dialog, and the
 * dialog's canceled flag becomes the result.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.ui.renderer.FileTableCellRenderer;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.task.Task;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Example Author",
				version = 1.2f,
				configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DisplayListElementsActionConfigurator",
				properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DisplayListElementsAction",
				icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_display_list_elements.png",
				categories = { "interactions" })
public class DisplayListElementsAction extends AbstractLocalizedSingleInputAction<List<Object>, Void> {
	
	// These are the configuration keys: the title is optional, and allowCancel is stored as a
	// string.
	public static final String TITLE = "title";
	public static final String ALLOW_CANCEL = "allowCancel";
	
	// This is the scale above which the display is treated as 2x; a value of exactly 1.5 still
	// maps to 1x.
	private static final float HIDPI_THRESHOLD = 1.5f;
	
	// This holder is written by the event-thread Runnable, which cannot assign captured locals.
	private static class ResultWrapper {
		private boolean result;
	}
	
	@Override
	public Action.ActionResult<Void> run(ActionContext actionContext, Map<String, Object> actionConfiguration, List<Object> input1) throws InterruptedException, ActionExecutionException {
		
		String title;
		// A missing title becomes an empty string instead of being passed to variable replacement.
		if (actionConfiguration.get(TITLE) != null) {
			title = actionContext.getActionToolbox().replaceTextVariables((String) actionConfiguration.get(TITLE));
		} else {
			title = "";
		}
		
		// Only the exact string "true" enables the cancel button; any other value, including null,
		// leaves it out.
		boolean allowCancel = ("true".equals(actionConfiguration.get(ALLOW_CANCEL)));
		
		ResultWrapper resultWrapper = new ResultWrapper();
		
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					resultWrapper.result = showDialog(actionContext, title, input1, allowCancel);
				}
			});
		} catch(InvocationTargetException error) {
			throw new ActionExecutionException(getLocalizedString("action.common.message.failedToDisplayUIElement"));
		}
		
		if(!resultWrapper.result) {
			throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
		}
		
		return null;
	}

	// This runs on the event thread, as arranged by run, and returns true when the user pressed
	// continue and false when the user pressed cancel.
	boolean showDialog(ActionContext actionContext, String title, List<? extends Object> list, boolean allowCancel) {
		
		/*
		 *	Create input collection in case it is null
		 */
		if (list == null) {
			// An empty list yields an empty single-column table with no header.
			list = Collections.emptyList();
		}		
		
		/*
		 *	Create the new dialog
		 */
		CollectionDialog dialog = new CollectionDialog(actionContext, list, allowCancel);
		
		/*
		 *	Check for Windows platform and set icons
		 */
		if (actionContext.getPlatform() == Platform.WINDOWS) {
			List<Image> windowIcons = new ArrayList<>();						
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_128x128.png")));
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_64x64.png")));
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_32x32.png")));
			windowIcons.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/de/welribex/ttd/plugin/defaultActions/resources/images/windowIcons/action_window_icon_win_16x16.png")));
			dialog.setIconImages(windowIcons);
		}
		
		/*
		 *	Set position and title
		 */
		dialog.setLocationRelativeTo(null);
		dialog.setTitle(title);
		
		/*
		 * Show dialog and wait
		 */
		dialog.setVisible(true);
		
		// setVisible blocked until a button disposed the modal dialog, so canceled is settled by
		// now.
		return (!dialog.isCanceled());
	}
	
	// CollectionDialog is an inner class so it can use the enclosing action's localized strings
	// and DPI helpers.
	private class CollectionDialog extends JDialog {
		
		/**
		 * Only the cancel button's listener sets this; the continue button leaves it false.
		 */
		private boolean canceled = false;
		
		public CollectionDialog(ActionContext actionContext, Collection<? extends Object> collection, boolean allowCancel) {
			initUI(actionContext, collection, allowCancel);
		}
		
		public boolean isCanceled() {
			return canceled;
		}
		
		private void initUI(ActionContext actionContext, Collection<?> collection, boolean allowCancel) {
			
			/*
			 *	Create the main dialog
			 */
			setLayout(new BorderLayout());
			// The window's close button does nothing, so the dialog can only be left through its
			// buttons; with allowCancel off, continue is the only way out.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			setResizable(true);
			setMinimumSize(new Dimension(500, 200));
			setPreferredSize(new Dimension(600, 400));
			// Application modality makes setVisible(true) in showDialog block until dispose is
			// called.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			
			/*
			 * Create table model based on the content of the given collection
			 */
			DefaultTableModel tableModel = null;
			
			// These two decide the renderer and header later. objectTypes ends as the class of the
			// last non-null element, and sameTypes turns false when an element's class is not
			// assignable to the previous non-null element's class. For example, [File, File] keeps
			// it true, while [String, File] makes it false.
			boolean sameTypes = true;
			Class<?> objectTypes = null;
			
			if(collection != null) {
				for(Object object : collection) {
					// Null elements get no row and do not affect the type tracking.
					if (object == null) continue;
					
					if(object instanceof File) {
						
						// The first non-null element fixes the model: a File creates the
						// three-column model, anything else the one-column model, and every later
						// row goes into that same model.
						if (tableModel == null) {
							tableModel = newFileTableModel();
						}
												
						// The file itself fills both the second and third columns, whose headers
						// are filename and path.
						tableModel.addRow(new Object[] { FileSystemView.getFileSystemView().getSystemIcon((File) object), object, object });
						
					} else if(object instanceof String) {
						
						if (tableModel == null) {
							tableModel = newDefaultTableModel();
						}
						
						tableModel.addRow(new Object[] { object });
						
					} else if(object instanceof Task) {
						
						if (tableModel == null) {
							tableModel = newDefaultTableModel();
						}
						
						tableModel.addRow(new Object[] { ((Task) object).getName() });
						
					} else {
						
						if (tableModel == null) {
							tableModel = newDefaultTableModel();
						}
						
						tableModel.addRow(new Object[] { object.toString() });
						
					}
					
					if(objectTypes != null && !objectTypes.isAssignableFrom(object.getClass())) {
						sameTypes = false;
					}
					objectTypes = object.getClass();
				}
			}
			
			if (tableModel == null) {
				/*
				 * Use default model
				 */
				tableModel = newDefaultTableModel();
			}
			
			/*
			 * Create the underlying table with the previously created model
			 */
			JTable table = new JTable(tableModel) {
				// With AUTO_RESIZE_OFF the table keeps its own width; it stretches to the viewport
				// only while narrower than it, so wide content scrolls horizontally instead of
				// being squeezed.
				public boolean getScrollableTracksViewportWidth() {
					if (getPreferredSize().width < getParent().getWidth())
						return true;
					else
						return false;
				}
			};
			// This selection model ignores the calls that set the selection interval, anchor and
			// lead.
			table.setSelectionModel(new NoSelectionModel());
			table.setDragEnabled(false);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setFillsViewportHeight(true);
			
			if (actionContext.getPlatform() != Platform.MACOS) {
				table.getTableHeader().setBackground(Color.WHITE);
				table.setShowGrid(false);
			}
			
			if (objectTypes != null) {
				// The file layout with a header and icon column is used only when the sameTypes
				// check found every non-null element to be a File. Mixed lists get a plain
				// renderer and no header.
				if (sameTypes && File.class.isAssignableFrom(objectTypes)) {
					
					/*
					 * Set specific renderer for each cell
					 */
					table.setDefaultRenderer(Object.class, new FileTableCellRenderer(actionContext));
					
					/*
					 * Make the table header non-movable
					 */
					table.getTableHeader().setReorderingAllowed(false);
					
					/*
					 * Set column width
					 */
					table.getColumnModel().getColumn(0).setMaxWidth(getPixelsForDots(actionContext, 24));
					// Column 0 holds the icon and is fixed at 24 dots: 24 pixels at 1x and 48
					// pixels at 2x.
					table.getColumnModel().getColumn(0).setPreferredWidth(getPixelsForDots(actionContext, 24));
					table.getColumnModel().getColumn(0).setWidth(getPixelsForDots(actionContext, 24));
					table.getColumnModel().getColumn(0).setResizable(false);
					
				} else {
					
					table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer());
					
					/*
					 *	Do not show the header at all
					 */
					table.setTableHeader(null);
					
				}
			} else {
				
				table.setTableHeader(null);
				
			}
			
			/*
			 * Update row heights and column width to fit content
			 */
			updateRowHeightsAndColumnWidths(table);
			
			/*
			 * Create scroll pane
			 */
			JScrollPane scrollPane = new JScrollPane();
			// The border draws a light gray line above and below only, and the white viewport
			// matches the table's filled background.
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));
			scrollPane.getViewport().setBackground(Color.WHITE);
			scrollPane.getViewport().add(table);
			add(scrollPane, BorderLayout.CENTER);
			
			/*
			 * Create empty area at top
			 */
			JPanel spacerPanel = new JPanel();
			spacerPanel.setOpaque(false);
			JLabel spacerLabel = new JLabel(" ");
			spacerPanel.add(spacerLabel);
			add(spacerPanel, BorderLayout.NORTH);
			
			/*
			 * Create panel for ok button and add button
			 */
			JPanel buttonPanel = new JPanel();
			buttonPanel.setOpaque(false);
			add(buttonPanel, BorderLayout.SOUTH);
			
			/*
			 * Create ok button
			 */
			JButton okButton = new JButton(getLocalizedString("action.common.button.continue"));
			// Continue disposes the dialog without touching canceled, so showDialog reports
			// success.
			buttonPanel.add(okButton);
			
			/*
			 *	Attach action listener to button
			 */
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					
					/*
					 *	Dispose the dialog
					 */
					dispose();
				}
			});
			
			/*
			 *	Create cancel button, if necessary
			 */
			if(allowCancel) {
				
				// Cancel sets canceled before disposing, because showDialog reads it as soon as
				// the modal call returns.
				JButton cancelButton = new JButton(getLocalizedString("action.common.button.cancel"));
				
				buttonPanel.add(cancelButton);
				
				/*
				 *	Attach action listener to button
				 */
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						
						/*
						 *	Set canceled to true
						 */
						canceled = true;
						
						/*
						 *	Dispose the dialog
						 */
						dispose();
					}
				});
			}
			
			/*
			 *	Pack the dialog
			 */
			pack();
		}
		
		private DefaultTableModel newDefaultTableModel() {
			return new DefaultTableModel(0, 1) {
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
		}
		
		private DefaultTableModel newFileTableModel() {
			// There are three read-only columns: an empty header over the icon, then the localized
			// filename and path headers.
			return new DefaultTableModel(new String[] { "", getLocalizedString("action.DisplayListElementsAction.table.header.filename"), getLocalizedString("action.DisplayListElementsAction.table.header.path") }, 0) {
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
		}
		
		/**
		 * Sizes the table to its content. Each row gets the largest preferred height of its
		 * rendered cells, never below the table's default row height. Each column's width only
		 * grows, keeping the largest preferred width seen in any row so far. TableColumn clamps
		 * these widths to the column's minimum and maximum, so the icon column keeps its fixed
		 * size.
		 */
		private void updateRowHeightsAndColumnWidths(JTable table) {
			
			/*
			 *	Stop editing if necessary
			 */
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			
			/*
			 *	Loop through rows
			 */
			for(int r = 0; r < table.getRowCount(); r++) {
				
				int rowHeight = table.getRowHeight();
				
				/*
				 *	Loop through columns
				 */
				for(int c = 0; c < table.getColumnCount(); c++) {
					
					// The width is read fresh from the column model on every row, so it carries
					// over from earlier rows.
					int columnWidth = table.getColumnModel().getColumn(c).getWidth();
					
					/*
					 *	Prepare component for rendering
					 */
					Component comp = table.prepareRenderer(table.getCellRenderer(r, c), r, c);
					
					/*
					 *	Update row height and column width
					 */
					if (comp != null) {
						rowHeight = Math.max(rowHeight,  comp.getPreferredSize().height);
						columnWidth = Math.max(columnWidth, comp.getPreferredSize().width);
					}
					
					/*
					 *	Set new column width
					 */
					table.getColumnModel().getColumn(c).setWidth(columnWidth);
					table.getColumnModel().getColumn(c).setPreferredWidth(columnWidth);
				}
				
				/*
				 *	Set new row height
				 */
				table.setRowHeight(r,  rowHeight);
			}
		}
	}
	
	// Turns the setters for the selection interval, anchor and lead into no-ops.
	private static class NoSelectionModel extends DefaultListSelectionModel {
		@Override
		public void setAnchorSelectionIndex(int anchorIndex) {
		}
		
		@Override
		public void setLeadAnchorNotificationEnabled(boolean flag) {
		}
		
		@Override
		public void setLeadSelectionIndex(int leadIndex) {
		}
		
		@Override
		public void setSelectionInterval(int index0, int index1) {
		}
	}
	
	// The result is truncated after scaling, so with a multiplier of 1 or 2 it is the dot count or
	// twice the dot count.
	private int getPixelsForDots(ActionContext actionContext, int dots) {
		return (int) (getDPIMultiplier(actionContext) * dots);
	}
	
	private float getDPIMultiplier(ActionContext actionContext) {
		float dpiMultiplier = 1;
		
		// The dpiScalingSimulation system property overrides detection; a non-numeric value makes
		// Float.valueOf throw NumberFormatException.
		if (System.getProperty("dpiScalingSimulation") != null) {
			dpiMultiplier = Float.valueOf(System.getProperty("dpiScalingSimulation"));
		} else if (actionContext.getPlatform() == Platform.WINDOWS) {
			// The Windows scale is screen DPI over 96: 144 DPI gives 1.5 and stays 1x, while 192
			// DPI gives 2.0 and becomes 2x. Other platforms without the property stay at 1.
			dpiMultiplier = (float) Toolkit.getDefaultToolkit().getScreenResolution() / 96;
		}
		
		// This snaps the scale to exactly 1 or 2, so an in-between value such as 1.25 becomes 1x.
		if (dpiMultiplier > HIDPI_THRESHOLD) {
			dpiMultiplier = 2;
		} else {
			dpiMultiplier = 1;
		}
		
		return dpiMultiplier;
	}
	
}
