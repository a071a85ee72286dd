/*
 * Provides the Swing editor in which a task's action sequence is built. On the left, a category
 * list and a filtered list of available action configurators sit above a metadata panel; on the
 * right, a one-column table holds the configured actions. Construction loads the task's "Start"
 * actions into the table, then starts one background thread that keeps scheduling validation
 * passes on the event thread and refreshes rows whose errors changed. New rows, added by
 * double-click or drag and drop, try to wire their inputs to outputs of rows above them, and a
 * shared variable list grows with new outputs and is pruned after edits. Callers run validate()
 * before reading the containers and must call dispose() to detach listeners, store divider
 * positions and stop the thread.
 */
package de.welribex.ttd.ui.panel;

import de.welribex.base.ui.UIManager;
import de.welribex.base.ui.dialog.JExtendedDialog;
import de.welribex.base.ui.dialog.JExtendedOpenDialog;
import de.welribex.base.ui.dialog.JExtendedSaveDialog;
import de.welribex.base.ui.event.JExtendedMouseAdapter;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.layout.LinearLayout;
import de.welribex.base.ui.layout.VerticalFlowLayout;
import de.welribex.base.ui.list.JExtendedList;
import de.welribex.base.ui.splitpane.JExtendedSplitPane;
import de.welribex.base.ui.table.JExtendedTable;
import de.welribex.ttd.action.UnknownAction;
import de.welribex.ttd.application.TaskTillDawnApplication;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;
import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.constant.TaskTillDawnConstants;
import de.welribex.ttd.group.listener.TaskGroupEventListener;
import de.welribex.ttd.manager.ActionPackPluginManager;
import de.welribex.ttd.manager.exception.UnknownActionConfiguratorException;
import de.welribex.ttd.manager.exception.UnknownActionException;
import de.welribex.ttd.manager.exception.UnknownTypeConverterException;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.converter.TypeConverter;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.comboBox.GroupSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.comboBox.LabelSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.comboBox.TaskSelectionComboBoxWrapper;
import de.welribex.ttd.plugin.ui.configurator.ActionConfigurator;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;
import de.welribex.ttd.plugin.ui.toolbox.UIToolbox;
import de.welribex.ttd.repository.listener.TaskRepositoryEventListener;
import de.welribex.ttd.scheduler.task.Task;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.ui.button.PopupButton;
import de.welribex.ttd.ui.cellEditor.ConfiguratorTableCellEditor;
import de.welribex.ttd.ui.comboBox.AbstractLabelSelectionComboBox;
import de.welribex.ttd.ui.comboBox.GroupSelectionComboBox;
import de.welribex.ttd.ui.comboBox.TaskSelectionComboBox;
import de.welribex.ttd.ui.configuration.ConfigurationEventListener;
import de.welribex.ttd.ui.configurator.UnknownActionConfigurator;
import de.welribex.ttd.ui.model.ActionConfiguratorContainer;
import de.welribex.ttd.ui.renderer.AbstractListCellRenderer;
import de.welribex.ttd.ui.textPane.VariableTextPane;
import de.welribex.ttd.ui.type.TypeInformationProvider;
import de.welribex.util.TypeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Not a component itself: it owns the component tree returned by getComponent() and the background
 * validator, and it hands every configurator a context bound to this panel's state.
 */
public class ActionConfigurationPanel {
	/**
	 * Element 0 is always the localized library entry; the others are the sorted category names
	 * built by buildCategoriesList.
	 */
	private JList<String> categoryList;
	/**
	 * Shows the configurator classes that match the selected category and the filter text; it is
	 * rebuilt on every change by updateConfiguratorsList.
	 */
	private JList<Class<ActionConfigurator>> configuratorList;
	/**
	 * Single column; each cell holds an ActionConfiguratorContainer that
	 * ConfiguratorTableCellEditor both renders and edits, and row order is the order of the
	 * actions.
	 */
	private JTable configuratorTable;
	private DefaultListModel<String> categoryListModel;
	private DefaultListModel<Class<ActionConfigurator>> configuratorListModel;
	private DefaultTableModel configuratorTableModel;
	private JExtendedSplitPane splitPane;
	private JExtendedSplitPane configuratorSelectionSplitPane;
	private JExtendedSplitPane topBottomSplitPane;
	private JTextField filterTextField;
	private JButton clearFilterButton;
	private JPanel filterTextFieldPanel;
	private JPanel mainPanel;
	private ActionMetadataPanel actionMetadataPanel;
	/**
	 * Shared list passed to the cell editors and to every VariableTextPane; it is changed in place
	 * so they all see the same current variables, and names are kept unique through
	 * variableExists.
	 */
	private List<Action.ActionVariable> variables;

	/**
	 * Fallback icon used by the configurator list when the plug-in manager has no icon for an
	 * action or cannot resolve its action class.
	 */
	private ImageIcon defaultActionImage = ImageBuilder.buildFor("/resources/images/actions/action_default.png");

	private JFrame parent;
	private TaskTillDawnApplicationContext applicationContext;
	private ActionPackPluginManager actionPackPluginManager;
	private Task task;

	/**
	 * Holds the label names of the loaded actions only while initUI builds the rows, so label
	 * combo boxes created during loading can list labels of rows not yet added; it is set to null
	 * afterwards, which switches getLabels to the live table.
	 */
	private List<String> cachedLabels;

	/**
	 * Written by configurators through the context's UI manager and read by the validator thread's
	 * sleep loop and the event-thread pass; volatile makes the write visible across threads
	 * without locking.
	 */
	private volatile boolean forceUIUpdate = false;

	/**
	 * Combo boxes registered with the application's task group manager and task repository are
	 * remembered here so dispose can unregister them.
	 */
	private List<TaskGroupEventListener> taskGroupEventListeners;
	private List<TaskRepositoryEventListener> taskRepositoryEventListeners;

	/**
	 * Holds one thread, which the never-ending validator task from setupValidator occupies until
	 * dispose interrupts it.
	 */
	private ExecutorService validationExecutor;

	/**
	 * Holds the ConfigurationEventListener instances, which are the label combo boxes, notified by
	 * fireLabelsUpdated.
	 */
	private EventListenerList listeners;

	/**
	 * The typeInformationProvider and defaultActionImage field initializers run before this body,
	 * so initUI can already pass them to editors and panels.
	 */
	public ActionConfigurationPanel(JFrame parent, TaskTillDawnApplicationContext applicationContext, Task task) {
		this.parent = parent;
		this.applicationContext = applicationContext;
		this.actionPackPluginManager = applicationContext.getActionPackPluginManager();
		this.task = task;

		cachedLabels = new ArrayList<String>();
		variables = new ArrayList<Action.ActionVariable>();
		taskGroupEventListeners = new ArrayList<TaskGroupEventListener>();
		taskRepositoryEventListeners = new ArrayList<TaskRepositoryEventListener>();
		listeners = new EventListenerList();

		// initUI must run before setupValidator, because the submitted validator task posts passes
		// that read configuratorTable right away.
		initUI();

		validationExecutor = Executors.newFixedThreadPool(1);
		setupValidator();
	}

	/**
	 * Checks rows from top to bottom and stops at the first problem, showing an error dialog over
	 * the parent frame and returning false; an empty table returns true. Label rows are recognised
	 * by the label configurator's class name; their trimmed labels must be non-empty and unique,
	 * so "end" and " end " count as duplicates. Every row, labels included, must then report no
	 * validation errors.
	 */
	public boolean validate() {
		List<String> labels = new ArrayList<String>();
		for (ActionConfiguratorContainer container : getActionConfiguratorContainers()) {
			ActionConfigurator configurator = container.getActionConfigurator();
			if (configurator.getClass().getCanonicalName()
					.equals("de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {
				// A missing label becomes the empty string and is then rejected by the empty-label
				// check below.
				String label = (String) configurator.getConfiguration().get("label");
				if (label == null) {
					label = "";
				}

				label = label.trim();
				// An empty label is never added to the list, so a second empty label still reports
				// the empty-label message rather than the duplicate one.
				if (labels.contains(label)) {
					new JExtendedDialog(getLocalizedString("common.title.error"), getLocalizedString(
							"panel.ActionConfigurationPanel.message.duplicateLabels", label), 0)
									.showDialog(parent);
					return false;
				} else if (label.trim().equals("")) {
					new JExtendedDialog(getLocalizedString("common.title.error"),
							getLocalizedString("panel.ActionConfigurationPanel.message.emptyLabel"),
							0).showDialog(parent);
					return false;
				} else {
					labels.add(label);
				}
			}

			// A null or empty error list counts as valid.
			List<String> errors = configurator.getValidationErrors();
			if (errors != null && errors.size() > 0) {
				new JExtendedDialog(getLocalizedString("common.title.error"),
						getLocalizedString("panel.ActionConfigurationPanel.message.configureActions"),
						0).showDialog(parent);
				return false;
			}
		}

		return true;
	}

	/**
	 * Must be called once when the editor closes; it unregisters the combo boxes, saves the three
	 * divider positions and stops the validator thread.
	 */
	public void dispose() {
		for (TaskGroupEventListener listener : taskGroupEventListeners) {
			applicationContext.getApplication().getTaskGroupManager().removeTaskGroupEventListener(listener);
		}
		for (TaskRepositoryEventListener listener : taskRepositoryEventListeners) {
			applicationContext.getApplication().getTaskRepository().removeTaskRepositoryEventListener(listener);
		}

		// Positions are stored divided by the DPI multiplier, and initUI multiplies them back; for
		// example, a divider at 600 pixels with multiplier 1.5 is stored as 400.
		getApplication().getPreferences().putInt("workflowDividerLocation",
				(int) (splitPane.getDividerLocation() / getUIManager().getDPIMultiplier()));
		getApplication().getPreferences().putInt("configuratorListDividerLocation", (int) (configuratorSelectionSplitPane
				.getDividerLocation() / getUIManager().getDPIMultiplier()));
		getApplication().getPreferences().putInt("metadataDividerLocation",
				(int) (topBottomSplitPane.getDividerLocation() / getUIManager().getDPIMultiplier()));

		// shutdownNow interrupts the validator thread, whose loop ends either at its
		// Thread.interrupted check or through the InterruptedException thrown in its sleep;
		// waiting is capped at three seconds, and an interrupt during the wait is ignored.
		validationExecutor.shutdownNow();
		try {
			validationExecutor.awaitTermination(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns a new list in table order, so adding to or removing from it does not change the
	 * table; the containers themselves are the live objects.
	 */
	public List<ActionConfiguratorContainer> getActionConfiguratorContainers() {
		List<ActionConfiguratorContainer> containers = new ArrayList<ActionConfiguratorContainer>();
		for (int i = 0, l = configuratorTableModel.getRowCount(); i < l; i++) {
			containers.add((ActionConfiguratorContainer) configuratorTableModel.getValueAt(i, 0));
		}
		return containers;
	}

	public Component getComponent() {
		return mainPanel;
	}

	/**
	 * Prints the action table scaled to the page width with the application's page format; nothing
	 * is printed if the user cancels the print dialog, and PrinterException reaches the caller.
	 */
	public void handlePrint(String jobName) throws PrinterException {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(configuratorTable.getPrintable(JTable.PrintMode.FIT_WIDTH, null, null),
				getApplication().getPageFormat());
		job.setJobName(getApplication().getApplicationName() + " - " + jobName);

		if (job.printDialog()) {
			job.print();
		}
	}

	/**
	 * Builds the layout first: the outer split has the table on the right and, on the left, a
	 * vertical split with the filter bar and category/configurator lists above the metadata panel.
	 * It then loads the task's actions, prunes the variables, and attaches transfer handlers and
	 * listeners; selecting category 0 last fires the new listener and fills the configurator list.
	 */
	private void initUI() {
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);
		mainPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

		splitPane = new JExtendedSplitPane();
		splitPane.setDividerColor(Color.LIGHT_GRAY);
		// The stored value is in unscaled units, so it is multiplied by the DPI multiplier; the
		// default is computed the same way so that both paths go through that multiplication.
		splitPane.setDividerLocation(
				(int) (getApplication().getPreferences().getInt("workflowDividerLocation",
						(int) getUIManager().getPixelsForDots(400f / getUIManager().getDPIMultiplier()))
						* getUIManager().getDPIMultiplier()));
		splitPane.setBorder(null);
		splitPane.setBackground(Color.WHITE);
		mainPanel.add(splitPane, BorderLayout.CENTER);

		// One column and no rows; rows are added later as single-element
		// ActionConfiguratorContainer arrays.
		configuratorTableModel = new DefaultTableModel(0, 1);
		configuratorTable = new JExtendedTable(configuratorTableModel,
				getLocalizedString("panel.ActionConfigurationPanel.label.dragActionsHere"),
				TaskTillDawnConstants.BRIGHT_AND_SHINY);
		// Standard JTable client property: editing stops when focus leaves the table, so
		// configurator edits are committed on focus loss.
		configuratorTable.putClientProperty("terminateEditOnFocusLost", true);
		// Separate renderer and editor instances share the variable list and type provider, so the
		// component used for editing is not also used to paint the other rows.
		configuratorTable.setDefaultRenderer(Object.class, new ConfiguratorTableCellEditor(parent, applicationContext,
				actionPackPluginManager, typeInformationProvider, variables));
		configuratorTable.setDefaultEditor(Object.class, new ConfiguratorTableCellEditor(parent, applicationContext,
				actionPackPluginManager, typeInformationProvider, variables));
		configuratorTable.setFillsViewportHeight(true);
		// With a single column there is nothing to label, so the header is dropped.
		configuratorTable.setTableHeader(null);
		configuratorTable.setBorder(null);
		configuratorTable.setShowGrid(false);
		configuratorTable.setCellSelectionEnabled(false);
		configuratorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		configuratorTable.setAutoscrolls(false);
		configuratorTable.getColumnModel().getColumn(0).setMinWidth(getUIManager().getPixelsForDots(500));
		configuratorTable.setToolTipText(null);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		scrollPane.getViewport().add(configuratorTable);
		splitPane.setRightComponent(scrollPane);

		categoryListModel = new DefaultListModel<String>();
		categoryList = new JExtendedList<String>(categoryListModel);
		categoryList.setBorder(null);
		categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Category renderer; only the library entry at index 0 gets an icon.
		categoryList.setCellRenderer(new AbstractListCellRenderer<String>(getUIManager(), UIManager.FontSize.MEDIUM) {
			private ImageIcon libraryIcon = ImageBuilder.buildFor("/resources/library_icon.png");

			@Override
			protected String getDisplayableString(String valueToRender, int index) {
				return valueToRender;
			}

			@Override
			protected ImageIcon getIconForValue(String valueToRender, int index, boolean selected) {
				// Index 0 is always the library entry added first by buildCategoriesList.
				if (index == 0) {
					return libraryIcon;
				}
				return null;
			}
		});

		configuratorListModel = new DefaultListModel<Class<ActionConfigurator>>();
		configuratorList = new JExtendedList<Class<ActionConfigurator>>(configuratorListModel);
		configuratorList.setBorder(null);
		configuratorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Shows each configurator class by the localized title and icon of its action class;
		// classes whose action cannot be resolved show an empty title and the default icon.
		configuratorList.setCellRenderer(
				new AbstractListCellRenderer<Class<? extends ActionConfigurator>>(getUIManager(),
						UIManager.FontSize.MEDIUM) {
					@Override
					protected String getDisplayableString(Class<? extends ActionConfigurator> valueToRender,
							int index) {
						try {
							return actionPackPluginManager.getLocalizedStringForActionClass(
									actionPackPluginManager.getActionClassForConfiguratorClass(valueToRender), "title",
									"");
						} catch (UnknownActionException e) {
							return "";
						}
					}

					@Override
					protected ImageIcon getIconForValue(Class<? extends ActionConfigurator> valueToRender, int index,
							boolean selected) {
						try {
							ImageIcon imageIcon = actionPackPluginManager.getIconForActionClass(
									actionPackPluginManager.getActionClassForConfiguratorClass(valueToRender));
							if (imageIcon != null) {
								return imageIcon;
							}
						} catch (UnknownActionException e) {
						}
						return defaultActionImage;
					}
				});

		// Filled before addListeners runs, so adding the entries does not trigger
		// updateConfiguratorsList.
		buildCategoriesList();

		configuratorSelectionSplitPane = new JExtendedSplitPane();
		configuratorSelectionSplitPane.setBorder(null);
		configuratorSelectionSplitPane.setDividerColor(Color.LIGHT_GRAY);
		// Restored the same way as the outer divider: the stored unscaled value is multiplied by
		// the DPI multiplier.
		configuratorSelectionSplitPane.setDividerLocation(
				(int) (getApplication().getPreferences().getInt("configuratorListDividerLocation",
						(int) getUIManager().getPixelsForDots(150f / getUIManager().getDPIMultiplier()))
						* getUIManager().getDPIMultiplier()));

		JScrollPane categoryListScrollPane = new JScrollPane();
		categoryListScrollPane.setBorder(null);
		categoryListScrollPane.getViewport().add(categoryList);

		JScrollPane configuratorListScrollPane = new JScrollPane();
		configuratorListScrollPane.setBorder(null);
		configuratorListScrollPane.getViewport().add(configuratorList);

		configuratorSelectionSplitPane.setLeftComponent(categoryListScrollPane);
		configuratorSelectionSplitPane.setRightComponent(configuratorListScrollPane);

		// Paints a vertical gradient behind the filter field before painting its children;
		// setOpaque(false) keeps Swing from clearing the background over this fill.
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING)) {
			@Override
			public void paint(Graphics g) {
				if (g instanceof Graphics2D) {
					Graphics2D g2 = (Graphics2D) g;
					g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g2.setPaint(new GradientPaint(0, 0, TaskTillDawnConstants.BRIGHTER_AND_SHINY, 0, getHeight(),
							TaskTillDawnConstants.BRIGHT_AND_SHINY));
					g2.fillRect(0, 0, getWidth(), getHeight());
				}
				super.paint(g);
			};
		};
		filterPanel.setOpaque(false);
		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
		// Sets a minimum width of 300 dots so the filter bar cannot be squeezed away by the split
		// pane; a height of 1 places no vertical limit.
		filterPanel.setMinimumSize(new Dimension(getUIManager().getPixelsForDots(300), 1));

		filterTextField = new JTextField();
		filterTextField.setBorder(null);

		JLabel magnifierLabel = new JLabel();
		magnifierLabel.setOpaque(false);
		magnifierLabel.setBorder(null);
		magnifierLabel.setIcon(ImageBuilder.buildFor("/resources/images/misc/magnifier.png"));

		clearFilterButton = new JButton();
		clearFilterButton.setFocusPainted(false);
		clearFilterButton.setContentAreaFilled(false);
		clearFilterButton.setBorder(BorderFactory.createEmptyBorder(getUIManager().getPixelsForDots(5),
				getUIManager().getPixelsForDots(5), getUIManager().getPixelsForDots(5),
				getUIManager().getPixelsForDots(5)));
		clearFilterButton.setIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_clear.png"));
		clearFilterButton
				.setPressedIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_clear_pressed.png"));
		clearFilterButton
				.setDisabledIcon(ImageBuilder.buildFor("/resources/images/buttons/small_action_clear_disabled.png"));
		// Hidden until the filter holds text; the key listener shows it and clearFilter hides it
		// again.
		clearFilterButton.setVisible(false);

		filterTextFieldPanel = new JPanel(new BorderLayout());
		filterTextFieldPanel.setBackground(Color.WHITE);
		filterTextFieldPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		filterTextFieldPanel.add(magnifierLabel, BorderLayout.WEST);
		filterTextFieldPanel.add(filterTextField, BorderLayout.CENTER);
		filterTextFieldPanel.add(clearFilterButton, BorderLayout.EAST);
		// Makes the field as wide as the configurator list column, minus a 10-pixel margin; for
		// example, an outer divider at 400 and an inner one at 150 give 240. Both divider
		// listeners recompute this width.
		filterTextFieldPanel.setPreferredSize(new Dimension(
				splitPane.getDividerLocation() - configuratorSelectionSplitPane.getDividerLocation() - 10,
				getUIManager().getPixelsForDots(22)));
		filterPanel.add(filterTextFieldPanel);

		actionMetadataPanel = new ActionMetadataPanel(applicationContext, typeInformationProvider);

		topBottomSplitPane = new JExtendedSplitPane();
		topBottomSplitPane.setDividerColor(Color.LIGHT_GRAY);
		topBottomSplitPane.setBorder(null);
		topBottomSplitPane.setBackground(Color.WHITE);
		topBottomSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// A resize weight of 1 gives all extra height to the top component, so the metadata panel
		// keeps its size when the window grows.
		topBottomSplitPane.setResizeWeight(1d);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);
		topPanel.add(filterPanel, BorderLayout.NORTH);
		topPanel.add(configuratorSelectionSplitPane, BorderLayout.CENTER);

		topBottomSplitPane.setTopComponent(topPanel);
		topBottomSplitPane.setBottomComponent(actionMetadataPanel);
		// A stored value of 0 means nothing was saved yet, in which case the split pane's own
		// default position is kept.
		if (getApplication().getPreferences().getInt("metadataDividerLocation", 0) > 0) {
			topBottomSplitPane.setDividerLocation((int) (getApplication().getPreferences()
					.getInt("metadataDividerLocation", 0) * getUIManager().getDPIMultiplier()));
		}

		splitPane.setLeftComponent(topBottomSplitPane);

		// Only the actions stored under the "Start" key are loaded; with none, the table stays
		// empty.
		ImmutableArrayList<Action> actions = task.getActions().get("Start");
		if (actions != null) {
			Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass;
			Class<? extends ActionConfigurator> configuratorClass;
			ActionConfigurator actionConfigurator;

			// This first pass only collects label names into cachedLabels, before any configurator
			// exists, so a label combo box built for an early row can already offer labels defined
			// further down.
			for (Action action : actions) {
				if (action.getType().equals("de.welribex.ttd.plugin.defaultActions.action.LabelAction")) {
					cachedLabels.add(action.getLabel());
				}
			}

			// Each stored action is resolved to its action class and then to its configurator
			// class; either lookup falls back to the unknown variant, so unresolvable actions
			// still get a row that keeps their data.
			for (Action action : actions) {
				actionClass = null;
				try {
					actionClass = actionPackPluginManager.getActionClassForName(action.getType());
				} catch (UnknownActionException e) {
					actionClass = UnknownAction.class;
				}

				try {
					configuratorClass = actionPackPluginManager.getConfiguratorClassForActionClass(actionClass);
				} catch (UnknownActionConfiguratorException e) {
					configuratorClass = UnknownActionConfigurator.class;
				}

				// Instantiation also falls back to UnknownActionConfigurator when the configurator
				// class cannot be constructed.
				actionConfigurator = newActionConfiguratorInstance(configuratorClass);

				if (actionConfigurator != null) {
					Map<String, Object> config;
					// Without a stored configuration the configurator starts from an empty map
					// rather than null.
					if (action.getConfiguration() != null) {
						config = action.getConfiguration().asMap();
					} else {
						config = new HashMap<String, Object>();
					}

					// this is an existing label action
					if (actionConfigurator.getClass().getCanonicalName().equals(
							"de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {
						// A label action keeps its label on the action rather than in its
						// configuration, so it is copied, trimmed, into the "label" key that
						// validate and getLabels read.
						String label = action.getLabel();
						if (label == null) {
							label = "";
						}
						config.put("label", label.trim());
					}

					actionConfigurator.setConfiguration(config);
					// The container keeps the stored input and output variables as they are; no
					// automatic wiring happens on load, unlike addNewActionConfigurator.
					ActionConfiguratorContainer container = new ActionConfiguratorContainer(actionConfigurator,
							action.getInput1(), action.getInput2(), action.getOutput());

					// register the variables referenced by the action unless
					// a variable with the same name is already known
					if (action.getInput1() != null && !variableExists(action.getInput1())) {
						variables.add(action.getInput1());
					}

					if (action.getInput2() != null && !variableExists(action.getInput2())) {
						variables.add(action.getInput2());
					}

					if (action.getOutput() != null && !variableExists(action.getOutput())) {
						variables.add(action.getOutput());
					}

					// Rows are appended in stored order, so the table order matches the action
					// sequence.
					configuratorTableModel.addRow(new ActionConfiguratorContainer[] { container });
				}
			}

			// Sizes every loaded row once; the validator recomputes heights again later when
			// errors change.
			updateRowHeights(configuratorTable);
		}

		// From here on getLabels reads the live table, so labels added or edited later are picked
		// up.
		cachedLabels = null;
		// Drops variables that no row and no registered variable text pane refers to any more.
		removeUnusedVariables();

		addTransferHandlers();
		addListeners();

		// Setting the selection fires the category listener added just before, which fills the
		// configurator list with the library contents.
		categoryList.setSelectedIndex(0);
		actionMetadataPanel.displayGettingStartedInformation();
	}

	/**
	 * Compares by name only, so a variable with the same name but a different type counts as
	 * existing and the first one registered wins; for example, an output "Files" of a file list
	 * blocks a later "Files" string input from being added.
	 */
	private boolean variableExists(Action.ActionVariable variable) {
		for (Action.ActionVariable v : variables) {
			if (v.getName().equals(variable.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Submits one long-running task to the single-thread executor; its bookkeeping fields are
	 * touched only inside the runnable posted to the event thread, so they are never shared
	 * between threads.
	 */
	private void setupValidator() {
		validationExecutor.submit(new Runnable() {
			// Configurators whose last pass reported no errors; together with configurationErrors
			// it lets a pass refresh only rows whose validation state changed.
			private List<ActionConfigurator> validConfigurators = new ArrayList<ActionConfigurator>();
			// Last error list seen per configurator; entries are replaced when the list changes
			// and removed when the configurator becomes valid.
			private Map<ActionConfigurator, List<String>> configurationErrors = new HashMap<ActionConfigurator, List<String>>();
			// Set by any refreshed row and cleared only after row heights are recomputed while the
			// table is not editing, so the height update waits until editing ends.
			private boolean refreshed = false;

			// Compares the lists as sets through containsAll in both directions, so order and
			// repeats are ignored; ["a","b"] and ["b","a","a"] count as unchanged, while null
			// against any list counts as changed.
			private boolean errorsChanged(List<String> errors1, List<String> errors2) {
				// either one is null, but not both
				if (errors1 == null && errors2 != null || errors2 == null && errors1 != null) {
					return true;
				}
				if (errors1 != null && errors2 != null) {
					return !errors1.containsAll(errors2) || !errors2.containsAll(errors1);
				}
				// both are null
				return false;
			}

			@Override
			public void run() {
				// Each round posts one validation pass to the event thread and then waits up to
				// ten 70 ms slices, about 700 ms; a forced update ends the wait at the next slice.
				while (!Thread.interrupted()) {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							// -1 never matches a row index, so without an active editor every
							// changed row just gets a repaint event.
							int editingRow = -1;

							if (configuratorTable.isEditing()) {
								editingRow = configuratorTable.getEditingRow();
							}

							for (int i = 0, l = configuratorTable.getRowCount(); i < l; i++) {
								ActionConfiguratorContainer container = (ActionConfiguratorContainer) configuratorTable
										.getValueAt(i, 0);
								ActionConfigurator configurator = container.getActionConfigurator();
								if (configurator != null) {
									// Starts from the force flag, so a forced pass refreshes every
									// row even if its errors are unchanged.
									boolean changed = forceUIUpdate;

									List<String> validationErrors = configurator.getValidationErrors();

									// A configurator that becomes valid is refreshed once; while
									// it stays valid it is already in validConfigurators and
									// nothing happens.
									if (validationErrors == null || validationErrors.isEmpty()) {
										// no errors and not yet known as valid
										if (!validConfigurators.contains(configurator)) {
											configurationErrors.remove(configurator);
											validConfigurators.add(configurator);
											changed = true;
										}
									} else {
										// error were added or removed now
										if (errorsChanged(configurationErrors.get(configurator),
												(validationErrors = configurator.getValidationErrors()))) {
											// The stored list is the one just fetched, so the next
											// pass compares against the current errors; leaving
											// validConfigurators lets a later recovery count as a
											// change.
											configurationErrors.put(configurator, validationErrors);
											validConfigurators.remove(configurator);
											changed = true;
										}
									}

									// The row being edited gets its editor rebuilt so it shows the
									// new errors; every other row only needs a repaint through a
									// row-update event.
									if (changed) {
										refreshed = true;
										if (i == editingRow) {
											Component focusOwner = KeyboardFocusManager
													.getCurrentKeyboardFocusManager().getFocusOwner();
											// An open combo box popup would be closed by
											// rebuilding the editor, so this row is skipped for
											// this pass.
											if (focusOwner instanceof JComboBox) {
												if (((JComboBox) focusOwner).isPopupVisible()) {
													continue;
												}
											}
											// Stopping commits the current edit, and editCellAt
											// builds a fresh editor for the same row with the new
											// validation state.
											configuratorTable.getCellEditor().stopCellEditing();
											configuratorTable.editCellAt(i, 0);
											// Focus is given back only if the new editor's
											// component tree contains the same component object
											// that had focus before; otherwise nothing gets focus.
											if (focusOwner != null) {
												Component editorComponent = configuratorTable.getEditorComponent();
												setFocused(editorComponent, focusOwner);
											}
										} else {
											((DefaultTableModel) configuratorTable.getModel()).fireTableRowsUpdated(i,
													i);
										}
									}
								}
							}
							// Runs on the event thread after the rows are checked, so a forced
							// refresh applies to exactly one pass.
							forceUIUpdate = false;

							// Heights are recomputed only outside editing, because
							// updateRowHeights stops the active editor.
							if (refreshed && !configuratorTable.isEditing()) {
								refreshed = false;
								updateRowHeights(configuratorTable);
							}
						}
					});

					try {
						// The loop condition rereads the volatile flag every 70 ms, so a forced
						// update waits at most one slice.
						for (int i = 0; i < 10 && !forceUIUpdate; i++) {
							Thread.sleep(70);
						}
					} catch (InterruptedException e) {
						// The exception clears the thread's interrupt flag, so the loop must be
						// left here; the while check would not see the interrupt any more.
						break;
					}
				}
			}
		});

	}

	/**
	 * Depth-first search that compares components by identity and focuses the first match; it
	 * returns true as soon as one is found, which stops the search in every caller frame.
	 */
	private boolean setFocused(Component targetComponent, Component focusTarget) {
		if (targetComponent == focusTarget) {
			targetComponent.requestFocus();
			return true;
		}

		if (targetComponent instanceof Container) {
			Component[] children = ((Container) targetComponent).getComponents();
			for (int i = 0, l = children.length; i < l; i++) {
				if (setFocused(children[i], focusTarget)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The library entry always comes first; category names from all resolvable configurators
	 * follow, without duplicates and sorted by String natural order, which is case-sensitive, so
	 * "Zip" sorts before "archive".
	 */
	private void buildCategoriesList() {
		categoryListModel.addElement(getLocalizedString("panel.ActionConfigurationPanel.categories.library"));

		List<String> rawCategories = new ArrayList<String>();
		Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass;
		Set<String> categories;
		for (Class<? extends ActionConfigurator> configuratorClass : actionPackPluginManager
				.listConfiguratorClasses()) {
			try {
				actionClass = actionPackPluginManager.getActionClassForConfiguratorClass(configuratorClass);
			} catch (UnknownActionException e) {
				continue;
			}

			// Names are already localized where they match a standard category, so the list shows
			// and later compares display strings.
			categories = determineCategoryNames(actionClass);

			for (String categoryName : categories) {
				if (!rawCategories.contains(categoryName)) {
					rawCategories.add(categoryName);
				}
			}
		}
		Collections.sort(rawCategories);
		for (String string : rawCategories) {
			categoryListModel.addElement(string);
		}
	}

	/**
	 * Reads the categories of the action's ActionMetadata annotation; without the annotation the
	 * result is empty. Empty entries are skipped. A value equal to any field value declared in
	 * StandardCategory is replaced by its localized name from the
	 * "panel.ActionConfigurationPanel.categories." key family, and any other value is used as
	 * written. The set removes repeats.
	 */
	private Set<String> determineCategoryNames(
			Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass) {
		ActionMetadata metadata;
		metadata = actionClass.getAnnotation(ActionMetadata.class);

		Set<String> categories = new HashSet<String>();
		if (metadata != null) {
			boolean validCategory;
			Field[] standardCategories = ActionMetadata.StandardCategory.class.getDeclaredFields();
			for (String rawCategory : metadata.categories()) {
				if ("".equals(rawCategory))
					continue;

				validCategory = false;
				for (Field standardCat : standardCategories) {
					try {
						// For a static field the object passed to get is ignored, so this reads
						// the constant value; a field that cannot be read is printed and skipped.
						if (standardCat.get(ActionMetadata.StandardCategory.class).equals(rawCategory)) {
							categories.add(
									getLocalizedString("panel.ActionConfigurationPanel.categories." + rawCategory));
							validCategory = true;
							break;
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				if (!validCategory) {
					categories.add(rawCategory);
				}
			}
		}
		return categories;
	}

	private TaskTillDawnApplication getApplication() {
		return applicationContext.getApplication();
	}

	private UIManager getUIManager() {
		return applicationContext.getApplication().getUIManager();
	}

	private String getLocalizedString(String property) {
		return applicationContext.getLocalizationProvider().getLocalizedString(property);
	}

	private String getLocalizedString(String property, Object... args) {
		return applicationContext.getLocalizationProvider().getLocalizedString(property, args);
	}

	/**
	 * Empties the filter, rebuilds the list without filtering, returns focus to the field and
	 * hides the clear button.
	 */
	private void clearFilter() {
		filterTextField.setText("");
		updateConfiguratorsList();
		filterTextField.requestFocus();
		if (clearFilterButton.isVisible()) {
			clearFilterButton.setVisible(false);
		}

	}

	private void addListeners() {

		// Runs on every key release: Escape or blank text clears the filter, and any other text
		// shows the clear button and rebuilds the list with the new filter.
		filterTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE || filterTextField.getText().trim().equals("")) {
					clearFilter();
				} else {
					if (!clearFilterButton.isVisible()) {
						clearFilterButton.setVisible(true);
					}
					updateConfiguratorsList();
				}
			}
		});

		clearFilterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearFilter();
			}
		});

		categoryList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateConfiguratorsList();
			}
		});

		configuratorList.addMouseListener(new JExtendedMouseAdapter(applicationContext.getPlatform()) {
			@Override
			public void mouseClicked(MouseEvent e) {
				Class<ActionConfigurator> selectedConfiguratorClass;
				ActionConfigurator configurator;
				// Even click counts (2, 4, …) of the left button add a row, so each pair of rapid
				// clicks appends one action; nothing happens without a selected class.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 0 && e.getClickCount() % 2 == 0
						&& (selectedConfiguratorClass = configuratorList.getSelectedValue()) != null) {
					configurator = newActionConfiguratorInstance(selectedConfiguratorClass);
					// The row count as insert position appends at the end, so automatic input
					// wiring can use every existing row above.
					addNewActionConfigurator(configuratorTableModel.getRowCount(), configurator);
					// Passes the configurator's own configuration back to it once it is in the
					// table.
					configurator.setConfiguration(configurator.getConfiguration());
					updateRowHeights(configuratorTable);
					// The new row is the last one; it is selected and scrolled into view so the
					// user sees it.
					int row = configuratorTable.getRowCount() - 1;
					configuratorTable.getSelectionModel().setSelectionInterval(row, row);
					configuratorTable
							.scrollRectToVisible(new Rectangle(configuratorTable.getCellRect(row, 0, true)));
				}
			}
		});
		// Shows the metadata of the selected configurator's action, or the getting-started text
		// when nothing is selected or the action class cannot be resolved.
		configuratorList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				Class<ActionConfigurator> selectedConfiguratorClass = configuratorList.getSelectedValue();
				if (selectedConfiguratorClass != null) {
					try {
						actionMetadataPanel.displayActionMetadata(
								actionPackPluginManager.getActionClassForConfiguratorClass(selectedConfiguratorClass));
						return;
					} catch (UnknownActionException ignore) {
					}
				}
				actionMetadataPanel.displayGettingStartedInformation();
			}
		});
		// Moving the outer divider changes the width of the left side, so both the metadata panel
		// and the filter field follow it.
		splitPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
					actionMetadataPanel.setSize(
							new Dimension(splitPane.getDividerLocation(), actionMetadataPanel.getSize().height));

					filterTextFieldPanel
							.setPreferredSize(new Dimension(
									splitPane.getDividerLocation() - configuratorSelectionSplitPane
											.getDividerLocation() - 10,
									getUIManager().getPixelsForDots(22)));
				}
			}
		});
		// Moving the inner divider changes the configurator list width, so the filter field is
		// resized and relaid out to match it.
		configuratorSelectionSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
					filterTextFieldPanel
							.setPreferredSize(new Dimension(
									splitPane.getDividerLocation() - configuratorSelectionSplitPane
											.getDividerLocation() - 10,
									getUIManager().getPixelsForDots(22)));
					filterTextFieldPanel.revalidate();
				}
			}
		});

		configuratorTableModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				// Only deletions are handled here, since a removed row may have been a label;
				// inserted label rows are reported by addNewActionConfigurator.
				if (e.getType() == TableModelEvent.DELETE) {
					fireLabelsUpdated();
				}
			}
		});

		// getDefaultEditor returns the editor instance set in initUI, so this listener sees every
		// edit in the table.
		configuratorTable.getDefaultEditor(Object.class).addCellEditorListener(new CellEditorListener() {
			@Override
			public void editingStopped(ChangeEvent e) {
				Object source = e.getSource();
				// An edit of a label row may have changed a label, so label combo boxes are told
				// to reload.
				if (source instanceof ConfiguratorTableCellEditor) {
					ConfiguratorTableCellEditor editor = (ConfiguratorTableCellEditor) source;
					ActionConfiguratorContainer container = (ActionConfiguratorContainer) editor.getCellEditorValue();
					if (container != null && container.getActionConfigurator().getClass().getCanonicalName().equals(
							"de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {
						// most likely a label configuration has been changed
						fireLabelsUpdated();
					}
				}

				// After any committed edit the row may have grown or shrunk, and variable
				// references may have changed, so heights are recomputed and unused variables
				// dropped.
				updateRowHeights(configuratorTable);
				removeUnusedVariables();
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
				updateRowHeights(configuratorTable);
			}
		});
	}

	/**
	 * Returns true when the action must be hidden: the trimmed filter text, lowercased, is not a
	 * substring of the lowercased localized title. Example: filter " Copy " keeps "Copy file" and
	 * hides "Move"; a blank filter hides nothing.
	 */
	private boolean filterActionClass(
			Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass) {
		if (!filterTextField.getText().trim().equals("")) {
			String title = actionPackPluginManager.getLocalizedStringForActionClass(actionClass, "title", "")
					.toLowerCase();
			return title.indexOf(filterTextField.getText().trim().toLowerCase()) == -1;
		}
		return false;
	}

	private void updateConfiguratorsList() {
		int selectedCategoryIndex = categoryList.getSelectedIndex();
		// With no selection, selecting index 0 fires the category listener, which calls this
		// method again, so this call returns without building anything.
		if (selectedCategoryIndex < 0) {
			categoryList.setSelectedIndex(0);
			return;
		}

		// The list is always rebuilt from scratch, so no stale entries remain after a category or
		// filter change.
		configuratorListModel.clear();

		Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass;
		List<Class<ActionConfigurator>> normalizedConfiguratorClasses = new ArrayList<Class<ActionConfigurator>>();
		// A real category keeps only configurators whose category names contain the selected
		// display name.
		if (selectedCategoryIndex > 0) {
			Set<String> categories;
			for (Class<? extends ActionConfigurator> configuratorClass : actionPackPluginManager
					.listConfiguratorClasses()) {
				try {
					actionClass = actionPackPluginManager.getActionClassForConfiguratorClass(configuratorClass);
				} catch (UnknownActionException e) {
					continue;
				}
				if (!filterActionClass(actionClass)) {
					categories = determineCategoryNames(actionClass);
					// Both sides are display strings, since determineCategoryNames returns
					// localized names and the list was built from them.
					if (categories.contains((String) categoryList.getSelectedValue())) {
						normalizedConfiguratorClasses.add((Class<ActionConfigurator>) configuratorClass);
					}
				}
			}
		} else {
			// The library entry shows every configurator whose action declares at least one
			// category, so actions without categories never appear in the list.
			Set<String> categories;
			for (Class<? extends ActionConfigurator> configuratorClass : actionPackPluginManager
					.listConfiguratorClasses()) {
				try {
					actionClass = actionPackPluginManager.getActionClassForConfiguratorClass(configuratorClass);
				} catch (UnknownActionException e) {
					continue;
				}
				if (!filterActionClass(actionClass)) {
					categories = determineCategoryNames(actionClass);
					if (!categories.isEmpty()) {
						normalizedConfiguratorClasses.add((Class<ActionConfigurator>) configuratorClass);
					}
				}
			}
		}
		// Sorts by localized title with String.compareTo, so the order is case-sensitive; titles
		// are looked up anew on each comparison.
		Collections.sort(normalizedConfiguratorClasses, new Comparator<Class<ActionConfigurator>>() {
			@Override
			public int compare(Class<ActionConfigurator> class1, Class<ActionConfigurator> class2) {
				Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass1;
				Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass2;
				try {
					actionClass1 = (Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>>) actionPackPluginManager
							.getActionClassForConfiguratorClass(class1);
					actionClass2 = (Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>>) actionPackPluginManager
							.getActionClassForConfiguratorClass(class2);
				} catch (UnknownActionException e) {
					// A pair whose action class cannot be resolved compares as equal.
					return 0;
				}
				return actionPackPluginManager.getLocalizedStringForActionClass(actionClass1, "title", "")
						.compareTo(actionPackPluginManager.getLocalizedStringForActionClass(actionClass2, "title", ""));
			}
		});
		for (Class<ActionConfigurator> configuratorClass : normalizedConfiguratorClasses) {
			configuratorListModel.addElement(configuratorClass);
		}
	}

	/**
	 * Keeps a variable while any row's input1, input2 or output has its name, or any variable text
	 * pane registered by any row's configurator uses it; removal goes through the iterator, so the
	 * shared list is changed safely while it is being walked.
	 */
	private void removeUnusedVariables() {
		Iterator<Action.ActionVariable> it = variables.iterator();
		while (it.hasNext()) {
			String variableName = it.next().getName();
			boolean remove = true;

			ActionConfiguratorContainer container;
			ActionConfigurator configurator;
			for (int i = 0, l = configuratorTableModel.getRowCount(); i < l; i++) {
				container = (ActionConfiguratorContainer) configuratorTableModel.getValueAt(i, 0);
				if (container != null) {
					if (container.getInput1() != null && variableName.equals(container.getInput1().getName()) ||
							container.getInput2() != null && variableName.equals(container.getInput2().getName()) ||
							container.getOutput() != null && variableName.equals(container.getOutput().getName())) {
						remove = false;
						break;
					}

					configurator = container.getActionConfigurator();
					// Variables referenced only inside text are found through the panes each
					// configurator registered through newVariableTextPane.
					for (de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper variableTextPaneWrapper : configurator
							.getConfiguratorContext().getRegisteredVariableTextPaneWrappers()) {
						for (Action.ActionVariable actionVariable : ((VariableTextPane) variableTextPaneWrapper
								.getComponent()).getUsedActionVariables()) {
							if (actionVariable.getName().equals(variableName)) {
								remove = false;
								break;
							}
						}
						if (!remove) {
							break;
						}
					}
				}
			}
			if (remove) {
				it.remove();
			}
		}
	}

	private void updateRowHeights(JTable table) {
		// If any cell editor is active, cell editor has to be stopped otherwise
		// undesired behavior appears like editing cursor remains in the cell
		// editor after the editor was invoked using enter key and the user used
		// one of the arrow keys afterwards.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}

		// Each row gets the largest preferred height of its prepared renderer components, but
		// never less than the table's default row height.
		for (int row = 0; row < table.getRowCount(); row++) {
			int rowHeight = table.getRowHeight();

			for (int column = 0; column < table.getColumnCount(); column++) {
				Component comp = table.prepareRenderer(table.getCellRenderer(row, column), row, column);

				if (comp != null) {
					rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
				}
			}

			table.setRowHeight(row, rowHeight);
		}
	}

	/**
	 * Inserts a new row at the given index and wires it up. An output variable named by the
	 * action's localized "output" string is created, and its inputs are bound to the nearest
	 * outputs above the row. Nothing is inserted when the configurator's action class cannot be
	 * resolved.
	 */
	private void addNewActionConfigurator(int row, ActionConfigurator configurator) {
		Class<? extends de.welribex.ttd.plugin.action.Action<?, ?, ?>> actionClass;

		try {
			actionClass = actionPackPluginManager.getActionClassForConfiguratorClass(configurator.getClass());
		} catch (UnknownActionException e) {
			return;
		}
		// Index 0 and 1 are the two input types and index 2 the output type, as used below.
		Type[] inputOutputTypes = actionPackPluginManager.getInputOutputTypesForActionClass(actionClass);
		// With strict input, only an exact type match may feed an input; otherwise a single value
		// may be converted to a list.
		boolean strictInput = actionClass.getAnnotation(ActionMetadata.class).strictInput();

		Action.ConvertibleVariable input1 = null;
		Action.ConvertibleVariable input2 = null;
		Action.ActionVariable output = null;
		String outputLabel;
		// A null output string means the action has no output, so the row gets no output variable.
		if ((outputLabel = actionPackPluginManager.getLocalizedStringForActionClass(actionClass, "output",
				null)) != null) {
			// does an output variable with the same name already exist
			boolean nameUsed = false;
			boolean typeMatches = false;
			for (Action.ActionVariable variable : variables) {
				if (variable.getName().equals(outputLabel)) {
					nameUsed = true;
					typeMatches = variable.getType().equals(inputOutputTypes[2].getTypeName());
					break;
				}
			}
			// A new name creates and registers a variable; an existing name of the same type
			// creates a new variable object with that name, which is not added again; an existing
			// name of another type leaves the output null. Example: an existing "Text" string
			// blocks a new "Text" file-list output.
			if (!nameUsed || typeMatches) {
				output = new Action.ActionVariable(outputLabel, inputOutputTypes[2].getTypeName());
				if (!nameUsed) {
					variables.add(output);
				}
			}
		}

		ActionConfiguratorContainer container;
		// Row 0 has nothing above it, so its inputs stay null.
		if (row > 0) {
			try {
				// look for outputs of the actions above that can serve as
				// inputs, otherwise default to null
				TypeConverter singleObjectToListConverter = actionPackPluginManager
						.getTypeConverterForName(
								"de.welribex.ttd.plugin.defaultActions.converter.SingleObjectToListConverter");
				// Input 1 is resolved before input 2, and each scan walks upward from the row just
				// above. The nearest output that matches exactly or through the converter wins, so
				// a nearer convertible output beats an exact match further up, and the two inputs
				// are never bound to the same variable name.
				for (int i = 0; i < 2; i++) {
					for (int j = row - 1; j >= 0; j--) {
						container = (ActionConfiguratorContainer) configuratorTableModel.getValueAt(j, 0);
						if (container != null && container.getOutput() != null) {
							if (i == 0 && input1 == null
									&& container.getOutput().getType().equals(inputOutputTypes[i].getTypeName())
									&& (input2 == null || !input2.getName().equals(container.getOutput().getName()))) {
								input1 = new Action.ConvertibleVariable(container.getOutput().getName(),
										container.getOutput().getType());
							} else if (i == 0 && input1 == null && !strictInput
									&& singleObjectToListConverter.supports(
											TypeUtil.getTypeFromString(container.getOutput().getType()),
											inputOutputTypes[i])
									&& (input2 == null || !input2.getName().equals(container.getOutput().getName()))) {
								input1 = new Action.ConvertibleVariable(container.getOutput().getName(),
										container.getOutput().getType(),
										singleObjectToListConverter.getClass().getCanonicalName(), null);
							} else if (i == 1 && input2 == null
									&& container.getOutput().getType().equals(inputOutputTypes[i].getTypeName())
									&& (input1 == null || !input1.getName().equals(container.getOutput().getName()))) {
								input2 = new Action.ConvertibleVariable(container.getOutput().getName(),
										container.getOutput().getType());
							} else if (i == 1 && input2 == null && !strictInput
									&& singleObjectToListConverter.supports(
											TypeUtil.getTypeFromString(container.getOutput().getType()),
											inputOutputTypes[i])
									&& (input1 == null || !input1.getName().equals(container.getOutput().getName()))) {

								input2 = new Action.ConvertibleVariable(container.getOutput().getName(),
										container.getOutput().getType(),
										singleObjectToListConverter.getClass().getCanonicalName(), null);
							}

							// Stops scanning once the current input is bound; otherwise the next
							// row up is tried.
							if ((i == 0 && input1 != null) || (i == 1 && input2 != null)) {
								break;
							}
						}
					}
				}
			} catch (UnknownTypeConverterException ignore) {
			}
		}

		// Reached also when the converter lookup failed; the exception is raised before the scan,
		// so in that case both inputs stay null.
		container = new ActionConfiguratorContainer(configurator, input1, input2, output);

		configuratorTableModel.insertRow(row, new ActionConfiguratorContainer[] { container });
		// A new label row changes the set of labels, so label combo boxes are told to reload.
		if (configurator.getClass().getCanonicalName().equals(
				"de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {
			fireLabelsUpdated();
		}
	}

	/**
	 * The configurator list only exports, as a copy, and never accepts drops; the table accepts
	 * drops and also exports its own rows as moves.
	 */
	private void addTransferHandlers() {
		configuratorList.setDragEnabled(true);
		configuratorList.setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				return false;
			}

			@Override
			public boolean importData(TransferSupport support) {
				return false;
			}

			@Override
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				// Each drag from the list carries a fresh configurator instance, which is not in
				// the table; importData uses that to tell copies from moves.
				Class<? extends ActionConfigurator> selectedConfiguratorClasses = (Class<? extends ActionConfigurator>) ((JList<Class<? extends ActionConfigurator>>) (c))
						.getSelectedValue();
				ActionConfigurator configurator = newActionConfiguratorInstance(selectedConfiguratorClasses);

				return new TransferableConfiguratorContainer(new ActionConfiguratorContainer(configurator));
			}
		});

		configuratorTable.setDragEnabled(true);
		// Insert mode makes the drop row an insertion index between rows rather than a row to
		// replace.
		configuratorTable.setDropMode(DropMode.INSERT);
		try {
			// Creating the flavor can throw ClassNotFoundException, in which case the exception is
			// printed and the table gets no transfer handler.
			configuratorTable.setTransferHandler(new TransferHandler() {
				final ConfiguratorFlavor configuratorContainerFlavor = new ConfiguratorFlavor();

				@Override
				public boolean canImport(TransferSupport support) {
					// we do not support importing between columns (at the
					// beginning of,
					// in the middle or at the end of a row)
					if (support.getDropLocation() instanceof JTable.DropLocation) {
						// An insert-column location means a drop between columns, which a
						// one-column table cannot use.
						if (((JTable.DropLocation) support.getDropLocation()).isInsertColumn()) {
							return false;
						}
					}
					if (support.isDataFlavorSupported(configuratorContainerFlavor)) {
						return true;
					}
					return false;
				}

				@Override
				public boolean importData(TransferSupport support) {
					// Only drag-and-drop is handled; clipboard pastes are refused.
					if (!support.isDrop()) {
						return false;
					}

					if (!support.isDataFlavorSupported(configuratorContainerFlavor)) {
						return false;
					}

					return moveConfigurators(support);
				}

				// Searches by identity, so only the container object taken from this table is
				// found; a container built by a list drag returns -1.
				private int indexOf(DefaultTableModel model, ActionConfiguratorContainer container) {
					for (int i = 0, l = model.getRowCount(); i < l; i++) {
						if (model.getValueAt(i, 0) == container) {
							return i;
						}
					}
					return -1;
				}

				private boolean moveConfigurators(TransferSupport support) {
					// Editing is stopped so pending edits are committed before rows shift under
					// the editor.
					if (configuratorTable.isEditing()) {
						configuratorTable.getCellEditor().stopCellEditing();
					}
					Transferable transferable = support.getTransferable();
					ActionConfiguratorContainer dataToTransfer;
					int dropRow, dragRow;
					try {
						dataToTransfer = (ActionConfiguratorContainer) transferable
								.getTransferData(configuratorContainerFlavor);
						dropRow = ((JTable.DropLocation) support.getDropLocation()).getRow();
						dragRow = indexOf(configuratorTableModel, dataToTransfer);
						// we have remove the source row before inserting
						// it at target row and thus we need to decrement
						// target row when the source is above the target
						if (dragRow > -1 && dropRow > dragRow) {
							// Example: in a five-row table, dragging row 1 to insertion point 4
							// becomes index 3 once row 1 is taken out.
							dropRow--;
						}

						// same configurator container was not found in table,
						// which means we are dragging from the configurator
						// list and must copy the configurator container to the
						// table
						if (dragRow == -1) {
							// Dropping from the list builds another instance of the dragged
							// configurator class with a copy of its configuration map, then
							// inserts it like a double-clicked action, so inputs are wired to the
							// rows above the drop point.
							Map<String, Object> config = dataToTransfer.getActionConfigurator().getConfiguration();
							ActionConfigurator configurator = newActionConfiguratorInstance(
									dataToTransfer.getActionConfigurator().getClass());
							if (config != null) {
								configurator.setConfiguration(new HashMap<String, Object>(config));
							}
							addNewActionConfigurator(dropRow, configurator);
						} else {
							// Moving keeps the row's existing input and output bindings; no
							// rewiring happens.
							configuratorTableModel.moveRow(dragRow, dragRow, dropRow);
						}
						configuratorTable.setRowSelectionInterval(dropRow, dropRow);
						updateRowHeights(configuratorTable);
						return true;
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}

				@Override
				public int getSourceActions(JComponent comp) {
					// An empty table offers nothing to drag.
					if (configuratorTableModel.getRowCount() < 1) {
						return NONE;
					}
					return MOVE;
				}

				@Override
				protected Transferable createTransferable(JComponent c) {
					// Exports the selected row's container object itself, which lets indexOf find
					// it when it is dropped back on the table.
					JTable sourceTable = (JTable) c;
					int selectedRow = sourceTable.getSelectedRow();
					return new TransferableConfiguratorContainer(
							(ActionConfiguratorContainer) sourceTable.getValueAt(selectedRow, 0));
				}
			});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the configurator through its public constructor that takes a ConfiguratorContext,
	 * giving each instance its own new context; any reflection failure falls back to an
	 * UnknownActionConfigurator.
	 */
	private ActionConfigurator newActionConfiguratorInstance(Class<? extends ActionConfigurator> configuratorClass) {
		Constructor<? extends ActionConfigurator> cons;

		ActionConfigurator configurator = null;
		try {
			cons = configuratorClass.getConstructor(ConfiguratorContext.class);
			configurator = cons.newInstance(newConfiguratorContext());
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			return newActionConfiguratorInstance(UnknownActionConfigurator.class);
		}
		return configurator;
	}

	/**
	 * Field initializer, so it exists before the constructor runs initUI, which hands it to
	 * editors, the metadata panel and text panes. Types are classified by parsing the strings
	 * returned by getTypeName.
	 */
	private TypeInformationProvider typeInformationProvider = new TypeInformationProvider() {
		private boolean isList(Type type) {
			String mainType = getMainType(type);
			return "java.util.List".equals(mainType);
		}

		// Only checks that both angle brackets occur somewhere in the type name.
		private boolean isGeneric(Type type) {
			return type.getTypeName().indexOf("<") != -1 && type.getTypeName().indexOf(">") != -1;
		}

		/**
		 * Returns the inner type for generic types (e.g. the T for List<T>)
		 */
		private String getInnerType(Type type) {
			// Takes the text between the first "<" and the last ">";
			// "java.util.List<java.util.List<java.lang.String>>" yields
			// "java.util.List<java.lang.String>", which matches no known type, so the callers fall
			// back to their defaults.
			String typeName = type.getTypeName();
			if (isGeneric(type)) {
				return typeName.substring(typeName.indexOf("<") + 1, typeName.lastIndexOf(">"));
			}
			return null;
		}

		private String getMainType(Type type) {
			String typeName = type.getTypeName();
			if (isGeneric(type)) {
				return typeName.substring(0, typeName.indexOf("<"));
			}
			return typeName;
		}

		// Classifies by the inner type when the type is generic, otherwise by the type itself, and
		// uses the list variant when the outer type is java.util.List. Example: a List of Integer
		// gives "type.numberList", while a Set of String gives "type.string". Unknown types return
		// their full type name.
		@Override
		public String getLocalizedTypeName(Type type) {
			String mainType = getInnerType(type);
			if (mainType == null) {
				mainType = getMainType(type);
			}

			if (mainType.equals("de.welribex.ttd.plugin.task.Task")) {
				if (isList(type)) {
					return getLocalizedString("type.taskList");
				}
				return getLocalizedString("type.task");

			} else if (mainType.equals("java.io.File")) {
				if (isList(type)) {
					return getLocalizedString("type.fileList");
				}
				return getLocalizedString("type.file");

			} else if (mainType.equals("java.lang.String")) {
				if (isList(type)) {
					return getLocalizedString("type.stringList");
				}
				return getLocalizedString("type.string");

			} else if (mainType.equals("java.util.Date")) {
				if (isList(type)) {
					return getLocalizedString("type.dateList");
				}
				return getLocalizedString("type.date");

			} else if (mainType.equals("java.lang.Integer") || mainType.equals("java.lang.Long")
					|| mainType.equals("java.math.BigInteger")) {
				if (isList(type)) {
					return getLocalizedString("type.numberList");
				}
				return getLocalizedString("type.number");

			} else if (mainType.equals("java.lang.Float") || mainType.equals("java.lang.Double")
					|| mainType.equals("java.math.BigDecimal")) {
				// Lists of decimal types share the "type.numberList" key with integer lists; only
				// single values are told apart.
				if (isList(type)) {
					return getLocalizedString("type.numberList");
				}
				return getLocalizedString("type.decimalNumber");

			} else if (mainType.equals("java.lang.Object")) {
				if (isList(type)) {
					return getLocalizedString("type.objectList");
				}
				return getLocalizedString("type.object");

			}

			return type.getTypeName();
		}

		// Uses the same inner and outer type parsing as getLocalizedTypeName, but only BigInteger
		// gets the number icons, so other numeric types fall through to the object icons. Each
		// call loads the image through ImageBuilder.
		@Override
		public ImageIcon getIconForType(Type type) {
			String mainType = getInnerType(type);
			if (mainType == null) {
				mainType = getMainType(type);
			}

			if (isList(type)) {
				if (mainType.equals("java.lang.String")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/strings.png");

				} else if (mainType.equals("java.io.File")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/files.png");

				} else if (mainType.equals("de.welribex.ttd.plugin.task.Task")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/tasks.png");

				} else if (mainType.equals("java.util.Date")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/dates.png");

				} else if (mainType.equals("java.math.BigInteger")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/numbers.png");

				} else {
					return ImageBuilder.buildFor("/resources/images/dataTypes/objects.png");

				}
			} else {
				if (mainType.equals("java.lang.String")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/string.png");

				} else if (mainType.equals("java.io.File")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/file.png");

				} else if (mainType.equals("de.welribex.ttd.plugin.task.Task")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/task.png");

				} else if (mainType.equals("java.util.Date")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/date.png");

				} else if (mainType.equals("java.math.BigInteger")) {
					return ImageBuilder.buildFor("/resources/images/dataTypes/number.png");

				} else {
					return ImageBuilder.buildFor("/resources/images/dataTypes/object.png");

				}
			}
		}
	};

	/**
	 * Tells every registered label combo box that labels changed, so it can reload them through
	 * getLabels.
	 */
	private void fireLabelsUpdated() {
		ConfigurationEventListener[] ls = listeners.getListeners(ConfigurationEventListener.class);
		for (ConfigurationEventListener l : ls) {
			l.labelsUpdated();
		}
	}

	/**
	 * Called by newLabelSelectionComboBox for each label combo box it creates.
	 */
	private void addConfigurationEventListener(ConfigurationEventListener l) {
		listeners.add(ConfigurationEventListener.class, l);
	}

	/**
	 * While loading, returns the labels collected before the rows existed; afterwards it scans the
	 * table in order and collects each label row's trimmed label once, skipping rows whose label
	 * is null.
	 */
	private List<String> getLabels() {
		if (cachedLabels != null) {
			return cachedLabels;
		}
		int rowCount;
		List<String> labels = new ArrayList<String>();
		rowCount = configuratorTableModel.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			if (((ActionConfiguratorContainer) configuratorTableModel.getValueAt(i, 0)).getActionConfigurator()
					.getClass().getCanonicalName()
					.equals("de.welribex.ttd.plugin.defaultActions.ui.configurator.LabelActionConfigurator")) {
				String label = (String) ((ActionConfiguratorContainer) configuratorTable.getValueAt(i, 0))
						.getActionConfigurator().getConfiguration().get("label");
				if (label != null) {
					label = label.trim();
					if (!labels.contains(label)) {
						labels.add(label);
					}
				}
			}
		}
		return labels;
	}

	/**
	 * Each configurator gets its own context, so its registered variable text panes belong to that
	 * configurator alone; everything else the context hands out is bound to this panel.
	 */
	private ConfiguratorContext newConfiguratorContext() {
		return new ConfiguratorContext() {
			// Holds the wrappers created through this context's toolbox; removeUnusedVariables
			// reads them to find variables used in text.
			private List<VariableTextPaneWrapper> variableTextPaneWrappers = new ArrayList<>();

			// Returns a copy, so callers may iterate while a wrapper's dispose removes itself from
			// the registry.
			@Override
			public List<VariableTextPaneWrapper> getRegisteredVariableTextPaneWrappers() {
				return new ArrayList<>(variableTextPaneWrappers);
			}

			// No keys are supported; every lookup returns null.
			@Override
			public Object get(String key) {
				return null;
			}

			// Maps the application's platform value onto the plug-in enum, with ANY for any other
			// value.
			@Override
			public Platform getPlatform() {
				switch (getApplication().getPlatform()) {
				case LINUX:
					return Platform.LINUX;
				case MACOS:
					return Platform.MACOS;
				case WINDOWS:
					return Platform.WINDOWS;
				default:
					return Platform.ANY;
				}
			}

			// A new toolbox is built on each call, but its text panes register in the context's
			// shared list.
			@Override
			public UIToolbox getUIToolbox() {
				return new UIToolbox() {
					@Override
					public TaskSelectionComboBoxWrapper newTaskSelectionComboBox(boolean onlyExecutable) {
						final TaskSelectionComboBox comboBox = new TaskSelectionComboBox(
								applicationContext.getLocalizationProvider(),
								applicationContext.getApplication().getTaskGroupManager(),
								applicationContext.getApplication().getTaskRepository());
						// The task being edited is excluded, so a configurator cannot select the
						// task that contains it.
						List<Task> ignoredTasks = new ArrayList<Task>();
						ignoredTasks.add(task);
						comboBox.setIgnoredTasks(ignoredTasks);
						comboBox.setOnlyExecutableTasks(onlyExecutable);
						// The combo box follows group and repository changes; it is also recorded
						// so dispose can unregister it.
						applicationContext.getApplication().getTaskGroupManager().addTaskGroupEventListener(comboBox);
						applicationContext.getApplication().getTaskRepository()
								.addTaskRepositoryEventListener(comboBox);
						taskGroupEventListeners.add(comboBox);
						taskRepositoryEventListeners.add(comboBox);

						return new TaskSelectionComboBoxWrapper() {
							@Override
							public JComponent getComponent() {
								return comboBox;
							}

							@Override
							public String getSelectedTaskId() {
								return comboBox.getSelectedTaskId();
							}

							@Override
							public void setSelectedTaskId(String taskId) {
								comboBox.setSelectedTaskId(taskId);
							}

							@Override
							public void setEnabled(boolean enabled) {
								comboBox.setEnabled(enabled);
							}
						};
					}

					// Registers with the task group manager only and records the combo box for
					// dispose.
					@Override
					public GroupSelectionComboBoxWrapper newGroupSelectionComboBox() {
						final GroupSelectionComboBox comboBox = new GroupSelectionComboBox(
								applicationContext.getLocalizationProvider(),
								applicationContext.getApplication().getTaskGroupManager());
						applicationContext.getApplication().getTaskGroupManager().addTaskGroupEventListener(comboBox);
						taskGroupEventListeners.add(comboBox);

						return new GroupSelectionComboBoxWrapper() {
							@Override
							public JComponent getComponent() {
								return comboBox;
							}

							@Override
							public String getSelectedGroup() {
								return comboBox.getSelectedGroup();
							}

							@Override
							public void setSelectedGroup(String group) {
								comboBox.setSelectedGroup(group);
							}

							@Override
							public void setEnabled(boolean enabled) {
								comboBox.setEnabled(enabled);
							}
						};
					}

					// The combo box reads its labels from this panel and registers for
					// labelsUpdated, so it follows labels added, removed or edited in the table.
					@Override
					public LabelSelectionComboBoxWrapper newLabelSelectionComboBox() {
						final AbstractLabelSelectionComboBox comboBox = new AbstractLabelSelectionComboBox(
								applicationContext.getLocalizationProvider()) {
							@Override
							protected List<String> getLabels() {
								return ActionConfigurationPanel.this.getLabels();
							}
						};
						addConfigurationEventListener(comboBox);
						return new LabelSelectionComboBoxWrapper() {
							@Override
							public JComponent getComponent() {
								return comboBox;
							}

							@Override
							public String getSelectedLabel() {
								return comboBox.getSelectedLabel();
							}

							@Override
							public void setSelectedLabel(String selectedLabel) {
								comboBox.setSelectedLabel(selectedLabel);
							}

							@Override
							public void setEnabled(boolean enabled) {
								comboBox.setEnabled(enabled);
							}
						};
					}

					@Override
					public LayoutManager newVerticalFlowLayout() {
						return new VerticalFlowLayout();
					}

					@Override
					public LayoutManager newVerticalFlowLayout(int hgap) {
						return new VerticalFlowLayout(hgap);
					}

					@Override
					public LayoutManager newVerticalFlowLayout(int hgap, boolean fillCellWidth) {
						return new VerticalFlowLayout(hgap, fillCellWidth);
					}

					@Override
					public LayoutManager newVerticalFlowLayout(boolean fillCellWidth) {
						return new VerticalFlowLayout(fillCellWidth);
					}

					@Override
					public LayoutManager newLinearLayout() {
						return new LinearLayout(3);

					}

					@Override
					public LayoutManager newLinearLayout(int hgap, int vgap) {
						return new LinearLayout(3, hgap, vgap);
					}

					// The shorter overloads pass null text, editable true and a multi-line
					// viewport as defaults down to the full version.
					@Override
					public VariableTextPaneWrapper newVariableTextPane(boolean multiline) {
						return newVariableTextPane((String) null, multiline);
					}

					@Override
					public VariableTextPaneWrapper newVariableTextPane(String text, boolean multiline) {
						return newVariableTextPane(text, multiline, true);
					}

					@Override
					public VariableTextPaneWrapper newVariableTextPane(String text, boolean multiline,
							boolean editable) {
						return newVariableTextPane(text, multiline, editable, true);
					}

					@Override
					public VariableTextPaneWrapper newVariableTextPane(String text, boolean multiline,
							boolean editable, boolean multiLineViewport
							) {
						// The pane gets the shared variable list, so it offers the variables as
						// they currently stand.
						final VariableTextPane variableTextPane = new VariableTextPane(text,
								multiline, editable, multiLineViewport,
								applicationContext.getLocalizationProvider(), ActionConfigurationPanel.this.getUIManager(),
								typeInformationProvider, actionPackPluginManager, variables);
						// Registered in the context's list before it is returned, so variables
						// used in its text keep removeUnusedVariables from dropping them until
						// dispose unregisters it.
						VariableTextPaneWrapper wrapper = new VariableTextPaneWrapper() {
							@Override
							public JComponent getComponent() {
								return variableTextPane;
							}

							@Override
							public String getText() {
								return variableTextPane.getText();
							}

							@Override
							public void setText(String text) {
								// Null text is stored as an empty string.
								if (text != null) {
									variableTextPane.setText(text);
								} else {
									variableTextPane.setText("");
								}
							}

							@Override
							public void setEnabled(boolean enabled) {
								variableTextPane.setEnabled(enabled);
							}

							@Override
							public void setForeground(Color c) {
								variableTextPane.setForeground(c);
							}

							@Override
							public Color getForeground() {
								return variableTextPane.getForeground();
							}

							@Override
							public void dispose() {
								variableTextPaneWrappers.remove(this);
							}

							@Override
							public void addKeyListener(KeyListener l) {
								variableTextPane.addKeyListener(l);
							}
						};
						variableTextPaneWrappers.add(wrapper);
						return wrapper;
					}

					// Chooses a layout from the arguments: one component fills the panel; a label
					// plus a panel or text field puts the label in a fixed 110-dot column on the
					// left; a label plus a button plus a third component puts the button left of
					// the third, which sits in a vertical flow; anything else is laid out in a
					// row, with only the first component given the label width.
					@Override
					public JPanel newJPanelWithComponents(JComponent... components) {
						JPanel panel = new JPanel();
						panel.setOpaque(false);
						Border border = null;

						// On macOS the bottom padding is left out; elsewhere it is 5 dots.
						if (getPlatform() == Platform.MACOS) {
							border = BorderFactory.createEmptyBorder(0, 5, 0, 5);
						} else {
							border = BorderFactory.createEmptyBorder(0, 5,
									ActionConfigurationPanel.this.getUIManager().getPixelsForDots(5), 5);
						}

						if (components.length == 1) {
							panel.setLayout(new BorderLayout(10, 0));
							panel.setBorder(border);
							panel.add(components[0], BorderLayout.CENTER);
						} else if (components.length == 2 && components[0] instanceof JLabel
								&& (components[1] instanceof JPanel || components[1] instanceof JTextField)) {
							panel.setLayout(new BorderLayout(10, 0));
							panel.setBorder(border);
							components[0].setPreferredSize(new Dimension(
									ActionConfigurationPanel.this.getUIManager().getPixelsForDots(110),
									components[0].getPreferredSize().height));
							components[0].setBorder(border);
							panel.add(components[0], BorderLayout.WEST);
							panel.add(components[1], BorderLayout.CENTER);

						} else if (components.length == 3 && components[0] instanceof JLabel
								&& components[1] instanceof JButton) {
							panel.setLayout(new BorderLayout(10, 0));
							panel.setBorder(border);
							components[0].setPreferredSize(new Dimension(
									ActionConfigurationPanel.this.getUIManager().getPixelsForDots(110),
									components[0].getPreferredSize().height));
							components[0].setBorder(border);
							panel.add(components[0], BorderLayout.WEST);
							JPanel emptyWrapper = new JPanel(new BorderLayout(5, 0));
							emptyWrapper.setOpaque(false);
							JPanel buttonWrapper = new JPanel(new VerticalFlowLayout());
							buttonWrapper.setOpaque(false);
							buttonWrapper.add(components[2]);

							emptyWrapper.add(components[1], BorderLayout.WEST);
							emptyWrapper.add(buttonWrapper, BorderLayout.CENTER);
							panel.add(emptyWrapper, BorderLayout.CENTER);

						} else {
							panel.setLayout(new LinearLayout(3, 5, 0));
							panel.setBorder(border);
							boolean first = true;
							for (Component component : components) {
								if (first) {
									first = false;
									// The fixed width applies only when a label comes first and
									// something follows it.
									if (component instanceof JLabel && components.length > 1) {
										component.setPreferredSize(new Dimension(
												ActionConfigurationPanel.this.getUIManager().getPixelsForDots(110),
												component.getPreferredSize().height));
									}
								}
								panel.add(component);
							}
						}
						return panel;
					}

					@Override
					public float getDPIMultiplier() {
						return ActionConfigurationPanel.this.getUIManager().getDPIMultiplier();
					}

					// Returns null when either argument is null instead of trying to load.
					@Override
					public ImageIcon getImageFromResource(Class<?> ressourceClass, String pathToImage) {
						if (ressourceClass != null && pathToImage != null) {
							return ImageBuilder.buildFor(ressourceClass, pathToImage);
						} else {
							return null;
						}
					}

					// Remembers the last directory per extension id in the preferences; a stored
					// directory that no longer exists is ignored, and after saving the chosen
					// file's parent directory is stored.
					@Override
					public File showSaveDialog(String title, int extensionId) {
						String defaultDirectory = getApplication().getPreferences()
								.get("configurator_last_directory." + extensionId, null);
						if (defaultDirectory != null && !new File(defaultDirectory).exists()) {
							defaultDirectory = null;
						}
						JExtendedSaveDialog saveDialog = new JExtendedSaveDialog(title);
						File result = saveDialog.showSaveDialog(parent, defaultDirectory);
						if (result != null && result.getParent() != null) {
							getApplication().getPreferences().put("configurator_last_directory." + extensionId,
									result.getParent());
						}
						return result;
					}

					// The extension id is also passed to the dialog as its file selection mode.
					// Only the first chosen entry updates the stored directory: the directory
					// itself if it is one, otherwise its parent.
					@Override
					public File[] showOpenDialog(String title, int extensionId, boolean multiSelection) {
						String defaultDirectory = getApplication().getPreferences()
								.get("configurator_last_directory." + extensionId, null);
						if (defaultDirectory != null && !new File(defaultDirectory).exists()) {
							defaultDirectory = null;
						}
						JExtendedOpenDialog openDialog = new JExtendedOpenDialog(title);
						openDialog.setFileSelectionMode(extensionId);
						File[] result = openDialog.showOpenDialog(parent, defaultDirectory, multiSelection);
						if (result != null && result.length > 0 && result[0].getParent() != null) {
							if (result[0].isDirectory()) {
								getApplication().getPreferences().put("configurator_last_directory." + extensionId,
										result[0].getPath());
							} else {
								getApplication().getPreferences().put("configurator_last_directory." + extensionId,
										result[0].getParent());
							}
						}
						return result;
					}

					// Returns a button that opens the given popup menu.
					@Override
					public JButton newPopupButton(String label, JPopupMenu popupMenu) {
						PopupButton popupButton = new PopupButton(label);
						popupButton.setPopupMenu(popupMenu);
						return popupButton;
					}
				};
			}

			// A new manager is returned on each call; all of them only raise the panel's force
			// flag, which makes the validator's next pass refresh every row.
			@Override
			public de.welribex.ttd.plugin.ui.UIManager getUIManager() {
				return new de.welribex.ttd.plugin.ui.UIManager() {
					@Override
					public void forceUIUpdate() {
						ActionConfigurationPanel.this.forceUIUpdate = true;
					};
				};
			}
		};
	}

	/**
	 * A JVM-local object reference flavor, so a drag within the application passes the container
	 * object itself rather than a copy; the constructor throws ClassNotFoundException because
	 * DataFlavor loads the named class.
	 */
	private static class ConfiguratorFlavor extends DataFlavor {
		public ConfiguratorFlavor() throws ClassNotFoundException {
			super("application/x-java-jvm-local-objectref; class="
					+ ActionConfiguratorContainer.class.getCanonicalName());
		}
	}

	/**
	 * Carries one ActionConfiguratorContainer; getTransferData returns that same object for any
	 * flavor requested.
	 */
	private static class TransferableConfiguratorContainer implements Transferable {
		private ActionConfiguratorContainer configuratorContainer;

		public TransferableConfiguratorContainer(ActionConfiguratorContainer configuratorContainer) {
			this.configuratorContainer = configuratorContainer;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			return configuratorContainer;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			try {
				return new DataFlavor[] { new ConfiguratorFlavor() };
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return false;
		}
	}
}
