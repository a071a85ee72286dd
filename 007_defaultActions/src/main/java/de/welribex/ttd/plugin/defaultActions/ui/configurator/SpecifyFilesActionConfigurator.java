/*
 * Lets the user build an ordered list of file and folder paths in a read-only, three-column table
 * and stores it as the "files" configuration entry. Rows come from a popup on the add button: a
 * file chooser, a folder chooser or a free-text path dialog. The edit and remove buttons, or a
 * double click, change selected rows. Every insertion goes through insertFileIntoTableModel, which
 * recalculates row heights and column widths. After each change rebuildWrappers recreates one
 * variable text pane wrapper per row. The table model is the only state: getConfiguration reads
 * paths from column 1 in row order, and setConfiguration replaces all rows.
 */
package de.welribex.ttd.plugin.defaultActions.ui.configurator;

import de.welribex.ttd.plugin.configurator.context.ConfiguratorContext;
import de.welribex.ttd.plugin.defaultActions.ui.renderer.FileTableCellRenderer;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.ttd.plugin.ui.textPane.VariableTextPaneWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableModel;

public class SpecifyFilesActionConfigurator extends AbstractLocalizedActionConfigurator {

  private JTable fileTable;
  /**
   * Each row holds the system icon (or null), then the same File object twice; every method reads
   * the path back from column 1.
   */
  private DefaultTableModel fileTableModel;
  /**
   * One wrapper per table row, built from that row's path; its size matches the row count only
   * after rebuildWrappers has run following a change.
   */
  private List<VariableTextPaneWrapper> variableTextPaneWrappers = new ArrayList<VariableTextPaneWrapper>();
  private JButton addFilesButton;
  private JButton editFilesButton;
  private JButton removeFilesButton;
  /**
   * Entries of the add button's popup; their listeners are attached in addActionListeners, so they
   * must exist before that call.
   */
  private JMenuItem addFilesMenuItem;
  private JMenuItem addFoldersMenuItem;
  private JMenuItem addPathMenuItem;



  public SpecifyFilesActionConfigurator(ConfiguratorContext context) {
    super(context);

    initUI(context);
  }


  /**
   * Builds the table, scroll pane and mini toolbar, then attaches listeners; addActionListeners
   * needs every button and menu item created above, and validateButtons runs last so edit and
   * remove start disabled while nothing is selected.
   */
  private void initUI(ConfiguratorContext context) {
    getContentPane().setLayout(context.getUIToolbox().newVerticalFlowLayout());

    // Columns are icon, file name and path; the model refuses all cell edits, so every change to a
    // row goes through the dialogs and model methods below.
    fileTable = new JTable(fileTableModel = new DefaultTableModel(new String[]{"", getLocalizedString("configurator.SpecifyFilesActionConfigurator.table.header.filename"), getLocalizedString("configurator.SpecifyFilesActionConfigurator.table.header.path")}, 0) {
      @Override
      public boolean isCellEditable(int row_, int column_) {
        return false;
      }

    }) {
      // Stretches the table to the viewport only while its preferred width is narrower than the
      // visible area; once content is wider it keeps its own width, so with AUTO_RESIZE_OFF the
      // scroll pane scrolls horizontally instead of squeezing columns.
      @Override
      public boolean getScrollableTracksViewportWidth() {
        if(getPreferredSize().width < getParent().getWidth()) {
          return true;
        } else {
          return false;
        }
      }
    };
    fileTable.setDefaultRenderer(Object.class, new FileTableCellRenderer(context));
    fileTable.setDragEnabled(false);
    fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    fileTable.getTableHeader().setReorderingAllowed(false);
    // The icon column is fixed at 24 dots; TableColumn clamps widths to the maximum, so the
    // widening in updateRowHeightsAndColumnWidths cannot grow it past this.
    fileTable.getColumnModel().getColumn(0).setMaxWidth(getPixelsForDots(24));
    fileTable.getColumnModel().getColumn(0).setPreferredWidth(getPixelsForDots(24));
    fileTable.getColumnModel().getColumn(0).setWidth(getPixelsForDots(24));
    fileTable.getColumnModel().getColumn(0).setResizable(false);
    fileTable.setFillsViewportHeight(true);

    if(context.getPlatform() != Platform.MACOS) {
      fileTable.getTableHeader().setBackground(Color.WHITE);
      fileTable.setShowGrid(false);
    }

    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setBorder(null);
    scrollPane.getViewport().setBackground(Color.WHITE);
    scrollPane.getViewport().add(fileTable);

    JPanel wrapperPanel = new JPanel(new BorderLayout());
    wrapperPanel.setOpaque(true);
    wrapperPanel.setBackground(Color.WHITE);
    wrapperPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
    // Preferred size is 400 by 150 scaled by the DPI multiplier, e.g. 600 by 225 pixels at 1.5;
    // the int cast drops fractions.
    wrapperPanel.setPreferredSize(new Dimension((int)(400.0f * context.getUIToolbox().getDPIMultiplier()), (int)(150.0f * context.getUIToolbox().getDPIMultiplier())));
    wrapperPanel.add(scrollPane, BorderLayout.CENTER);

    JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(addFilesMenuItem = new JMenuItem(getLocalizedString("configurator.SpecifyFilesActionConfigurator.popupmenu.addFiles")));
    popupMenu.add(addFoldersMenuItem = new JMenuItem(getLocalizedString("configurator.SpecifyFilesActionConfigurator.popupmenu.addFolders")));
    popupMenu.addSeparator();
    popupMenu.add(addPathMenuItem = new JMenuItem(getLocalizedString("configurator.SpecifyFilesActionConfigurator.popupmenu.addPath")));

    // The add button opens the popup with the three add entries instead of acting itself.
    addFilesButton = context.getUIToolbox().newPopupButton("", popupMenu);
    addFilesButton.setIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_add.png"));
    addFilesButton.setPressedIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_add_pressed.png"));
    editFilesButton = new JButton();
    editFilesButton.setIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_edit.png"));
    editFilesButton.setPressedIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_edit_pressed.png"));
    editFilesButton.setDisabledIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_edit_disabled.png"));
    removeFilesButton = new JButton();
    removeFilesButton.setIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_remove.png"));
    removeFilesButton.setPressedIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_remove_pressed.png"));
    removeFilesButton.setDisabledIcon(context.getUIToolbox().getImageFromResource(getClass(), "/resources/images/buttons/small_action_remove_disabled.png"));

    wrapperPanel.add(createMiniToolbar(addFilesButton, editFilesButton, null, removeFilesButton), BorderLayout.SOUTH);

    getContentPane().add(wrapperPanel);

    addActionListeners(context);

    validateButtons();
  }

  /**
   * Per row, the height becomes the larger of the default row height and each rendered cell's
   * preferred height, and each column's width the larger of its current width and that cell's
   * preferred width. Widths therefore only grow: a path column at 100 pixels with a cell
   * preferring 140 becomes 140 and stays so after that row is removed.
   */
  private void updateRowHeightsAndColumnWidths() {
    if(fileTable.isEditing()) {
      fileTable.getCellEditor().stopCellEditing();
    }

    for(int row = 0; row < fileTable.getRowCount(); row++) {
      // getRowHeight() without an argument is the default height, so each row is measured from the
      // default and depends only on its own cells.
      int rowHeight = fileTable.getRowHeight();

      for(int column = 0; column < fileTable.getColumnCount(); column++) {
        int columnWidth = fileTable.getColumnModel().getColumn(column).getWidth();
        Component comp = fileTable.prepareRenderer(fileTable.getCellRenderer(row, column), row, column);
        if(comp != null) {
          rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
          columnWidth = Math.max(columnWidth, comp.getPreferredSize().width);
        }
        fileTable.getColumnModel().getColumn(column).setWidth(columnWidth);
        fileTable.getColumnModel().getColumn(column).setPreferredWidth(columnWidth);
      }

      fileTable.setRowHeight(row, rowHeight);
    }
  }

  private void addFileToTableModel(File file_) {
    insertFileIntoTableModel(file_, fileTableModel.getRowCount());
  }

  /**
   * The same File fills both the name and path columns; every insertion remeasures all rows, so
   * columns fit the widest entry seen so far.
   */
  private void insertFileIntoTableModel(File file_, int index_) {
    Icon icon = null;
    // paths containing the marker character get no system icon
    if(!file_.getPath().contains("\u001e")) {
      icon = FileSystemView.getFileSystemView().getSystemIcon(file_);
    }
    fileTableModel.insertRow(index_, new Object[]{icon, file_, file_});
    updateRowHeightsAndColumnWidths();
  }

  /**
   * Removing and reinserting at the same index keeps the row's position and gives the new path a
   * fresh icon lookup and remeasured sizes.
   */
  private void replaceFileInTableModel(File file_, int index_) {
    fileTableModel.removeRow(index_);

    insertFileIntoTableModel(file_, index_);
  }

  /**
   * Each add entry appends its paths to the end of the table and rebuilds the wrappers only when a
   * non-null result comes back; a null result leaves the table untouched.
   */
  private void addActionListeners(final ConfiguratorContext context_) {
    addFilesMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e_) {
        File[] selectedFiles = context_.getUIToolbox().showOpenDialog(getLocalizedString("configurator.SpecifyFilesActionConfigurator.label.chooseFiles"), JFileChooser.FILES_ONLY, true);
        if(selectedFiles != null) {
          for(File selectedFile : selectedFiles) {
            addFileToTableModel(selectedFile);
          }
          rebuildWrappers(context_);
        }
      }
    });

    addFoldersMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e_) {
        File[] selectedFiles = context_.getUIToolbox().showOpenDialog(getLocalizedString("configurator.SpecifyFilesActionConfigurator.label.chooseFolders"), JFileChooser.DIRECTORIES_ONLY, true);
        if(selectedFiles != null) {
          for(File selectedFile : selectedFiles) {
            addFileToTableModel(selectedFile);
          }
          rebuildWrappers(context_);
        }
      }
    });

    addPathMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e_) {
        List<File> paths = showPathConfigurationDialog(context_);
        if(paths != null) {
          for(File path : paths) {
            addFileToTableModel(path);
          }
          rebuildWrappers(context_);
        }
      }
    });


    editFilesButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e_) {
        editSelectedRows(context_);
      }
    });

    removeFilesButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e_) {
        int[] selectedRows = fileTable.getSelectedRows();
        // Removes from the highest selected index down so earlier removals do not shift rows still
        // to go: with rows 1 and 3 selected, row 3 goes first, whereas removing row 1 first would
        // make the second call delete what was row 4.
        for(int selectedRow = selectedRows.length - 1; selectedRow >= 0; selectedRow--) {
          fileTableModel.removeRow(selectedRows[selectedRow]);
        }
        rebuildWrappers(context_);
      }
    });

    // Edit and remove stay enabled only while at least one row is selected.
    fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e_) {
        validateButtons();
      }
    });

    fileTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e_) {
        // Any even click count of the left button (2, 4, ...) with a selection opens the edit
        // dialog.
        if(fileTable.getSelectedRowCount() > 0 && e_.getButton() == MouseEvent.BUTTON1 && e_.getClickCount() > 0 && e_.getClickCount() % 2 == 0) {
          editSelectedRows(context_);
        }
      }
    });
  }

  /**
   * Shows the selected paths one per line in the path dialog and maps the returned lines back onto
   * the selected rows by position. With rows 2 and 5 selected: paths a, b, c replace row 2 with a
   * and row 5 with b, then append c; a single path a removes row 5 and replaces row 2; OK with
   * only blank lines removes both. Cancel changes nothing.
   */
  private void editSelectedRows(ConfiguratorContext context_) {
    StringBuilder contentBuilder = new StringBuilder();
    int[] selectedRowIndices = fileTable.getSelectedRows();
    for(int index = 0; index < selectedRowIndices.length; index++) {
      if(contentBuilder.length() > 0) {
        contentBuilder.append(System.lineSeparator());
      }
      // Uses the selected view index as a model index; no row sorter is set on the table, so view
      // and model rows coincide.
      contentBuilder.append(((File)fileTable.getModel().getValueAt(selectedRowIndices[index], 1)).getPath());
    }

    List<File> paths = showPathConfigurationDialog(context_, contentBuilder.toString());
    if(paths != null) {

      // Walks the selection from the last row back so removals never shift indices still to be
      // handled; replacements keep the row count unchanged.
      for(int index = selectedRowIndices.length - 1; index >= 0; index--) {
        if(index < paths.size()) {
          replaceFileInTableModel(paths.get(index), selectedRowIndices[index]);
        } else {
          fileTableModel.removeRow(selectedRowIndices[index]);
        }
      }

      // Paths beyond the number of selected rows are appended at the end of the table, not next to
      // the edited rows.
      if(selectedRowIndices.length < paths.size()) {
        for(int index = selectedRowIndices.length; index < paths.size(); index++) {
          addFileToTableModel(paths.get(index));
        }
      }

      rebuildWrappers(context_);
    }
  }

  /**
   * Disposes every existing wrapper before clearing the list, then creates one new wrapper per
   * current row from its column 1 path, in row order.
   */
  private void rebuildWrappers(ConfiguratorContext context_) {
    for(VariableTextPaneWrapper variableTextPaneWrapper: variableTextPaneWrappers) {
      variableTextPaneWrapper.dispose();
    }
    variableTextPaneWrappers.clear();
    for(int index = 0, rowCount = fileTableModel.getRowCount(); index < rowCount; index++) {
      variableTextPaneWrappers.add(context_.getUIToolbox().newVariableTextPane(((File)fileTableModel.getValueAt(index, 1)).getPath(), false, false));
    }
  }

  private void validateButtons() {
    boolean enabled = fileTable.getSelectedRowCount() > 0;
    removeFilesButton.setEnabled(enabled);
    editFilesButton.setEnabled(enabled);
  }


  /**
   * Replaces all rows only when the map has a "files" entry, whose value is cast unchecked to a
   * list of path strings; without the entry the table keeps its rows. Each string goes through the
   * normal insert path, so icons and sizes are computed as for user additions.
   */
  @Override
  public void setConfiguration(Map<String, Object> configuration_) {
    if(configuration_.containsKey("files")) {
      fileTableModel.setRowCount(0);
      List<String> fileNames = (List<String>)configuration_.get("files");
      for(String fileName : fileNames) {
        addFileToTableModel(new File(fileName));
      }
      rebuildWrappers(getConfiguratorContext());
    }
  }


  /**
   * Always writes a "files" entry, an empty list when the table has no rows, with each row's path
   * string in table order, so feeding the result to setConfiguration restores the same rows.
   */
  @Override
  public Map<String, Object> getConfiguration() {
    Map<String, Object> configuration = new HashMap<String, Object>();
    int rowCount = fileTableModel.getRowCount();
    List<String> fileNames = new ArrayList<String>(rowCount);
    for(int index = 0; index < rowCount; index++) {
      fileNames.add(((File)fileTableModel.getValueAt(index, 1)).getPath());
    }
    configuration.put("files", fileNames);
    return configuration;
  }


  /**
   * Returns null rather than a list; the entered paths are not checked.
   */
  @Override
  public List<String> getValidationErrors() {
    return null;
  }


  /**
   * Opens the path dialog with empty text, as used when adding new paths.
   */
  private List<File> showPathConfigurationDialog(ConfiguratorContext context_) {
    return showPathConfigurationDialog(context_, "");
  }


  /**
   * Shows a modal OK/Cancel dialog: the localized description as one label per line, above an 800
   * by 250 dot variable text pane holding content_. On OK it returns one File per non-blank line,
   * untrimmed; on Cancel or close it returns null. Text "a", a blank line and "b" yields [a, b];
   * only blank lines yield an empty list.
   */
  private List<File> showPathConfigurationDialog(ConfiguratorContext context_, String content_) {
    VariableTextPaneWrapper variableTextPane = context_.getUIToolbox().newVariableTextPane(content_, true, true, false);

    String completeDescription = getLocalizedString("configurator.SpecifyFilesActionConfigurator.label.specifyPathDescription");
    String[] descriptionLines = completeDescription.split("\\r?\\n");
    List<JComponent> components = new ArrayList<JComponent>();
    for(String descriptionLine : descriptionLines) {
      components.add(new JLabel(descriptionLine));
    }
    JComponent variableTextComponent = variableTextPane.getComponent();
    variableTextComponent.setPreferredSize(new Dimension(getPixelsForDots(800), getPixelsForDots(250)));
    components.add(variableTextComponent);

    // focus the text pane once the dialog is shown
    variableTextComponent.addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
        // Kept so the listener can remove itself after its first run, limiting the focus request
        // to one time.
        final AncestorListener instance = this;
        // ancestorAdded fires while the dialog is being assembled; invokeLater postpones the focus
        // request until the events already queued have run.
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            JComponent component = (JComponent)event.getComponent();
            JComponent textPane = findNextTextPane(component);
            if(textPane != null) {
              textPane.requestFocusInWindow();
            }
            component.removeAncestorListener(instance);
          }

        });
      }


      @Override
      public void ancestorRemoved(AncestorEvent event) {
      }


      @Override
      public void ancestorMoved(AncestorEvent event) {
      }


      // Depth-first search for the first JTextPane below component_, looking inside scroll pane
      // viewports; returns null when none exists, and then no focus is requested.
      private JComponent findNextTextPane(JComponent component_) {
        int count = component_.getComponentCount();
        for(int index = 0; index < count; index++) {
          Component innerComponent = component_.getComponent(index);
          if(innerComponent instanceof JTextPane) {
            return (JTextPane)component_.getComponent(index);
          } else if(innerComponent instanceof JScrollPane) {
            JComponent foundComponent = findNextTextPane(((JScrollPane)innerComponent).getViewport());
            if(foundComponent != null) {
              return foundComponent;
            }
          }

          // Also descends into any other container, so a text pane nested in plain panels is found
          // too.
          if(innerComponent instanceof JComponent) {
            JComponent foundComponent = findNextTextPane((JComponent)innerComponent);
            if(foundComponent != null) {
              return foundComponent;
            }
          }
        }

        return null;
      }

    });

    int result = JOptionPane.showConfirmDialog(getContentPane(), components.toArray(), getLocalizedString("configurator.SpecifyFilesActionConfigurator.label.specifyPath"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

    List<File> paths = null;

    if(result == JOptionPane.OK_OPTION) {
      paths = new ArrayList<File>();
      String[] parts = variableTextPane.getText().split("\\r?\\n");
      for(String part : parts) {
        if(!part.trim().equals("")) {
          paths.add(new File(part));
        }
      }
    }

    // Disposed on both OK and Cancel, after the pane's text has been read.
    variableTextPane.dispose();

    return paths;
  }

}
