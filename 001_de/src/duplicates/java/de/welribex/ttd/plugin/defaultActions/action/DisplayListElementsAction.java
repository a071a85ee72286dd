/*
 * Shows the input elements in a modal list dialog and throws when the user cancels. run builds the
 * title and the cancel flag from the configuration. It then calls showDialog on the event thread
 * through invokeAndWait; DeleteFilesAction also calls showDialog directly. CollectionDialog fills
 * a read-only JList, using FileListCellRenderer only when every non-null element is a File. It
 * records a cancel only when the cancel button is pressed. NoSelectionModel keeps rows from being
 * selected.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.ui.renderer.FileListCellRenderer;
import de.welribex.ttd.plugin.task.Task;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Task action that supports displaying a list of elements in an {@link JDialog}.
 * 
 */
@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DisplayListElementsActionConfigurator",
    properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DisplayListElementsAction", categories = "interactions")
public class DisplayListElementsAction extends AbstractLocalizedAction<List<Object>, Void> {

  public static final String TITLE = "title";
  public static final String ALLOW_CANCEL = "allowCancel";

  @Override
  public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final List<Object> elements) throws InterruptedException,
      ActionExecutionException {

    final String title;
    // A missing title becomes an empty string instead of going through variable replacement.
    if (configuration.get(TITLE) != null) {
      title = context.getActionToolbox().replaceTextVariables((String) configuration.get(TITLE));
    } else {
      title = "";
    }

    // Only the String "true" adds a cancel button; otherwise only continue is shown.
    final boolean allowCancel = "true".equals(configuration.get(ALLOW_CANCEL));

    final ResultWrapper resultWrapper = new ResultWrapper();
    try {
      EventQueue.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          resultWrapper.result = showDialog(context, title, elements, allowCancel);
        }
      });
    } catch (InvocationTargetException e) {
      throw new ActionExecutionException(getLocalizedString("action.common.message.failedToDisplayUIElement"));
    }

    // Without a cancel button, the result can only be true, so the action never throws here.
    if (!resultWrapper.result) {
      throw new ActionExecutionException(getLocalizedString("action.common.message.actionCanceled"));
    }
    return null;
  }

  private static class ResultWrapper {
    private boolean result;
  }

  /**
   * Builds and shows Swing components, so both callers run it inside EventQueue.invokeAndWait.
   */
  boolean showDialog(final ActionContext context, String title, List<? extends Object> elements, boolean allowCancel) {

    if (elements == null) {
      // A null list is shown as an empty dialog rather than failing.
      elements = Collections.emptyList();
    }

    CollectionDialog dialog = new CollectionDialog(context, elements, allowCancel);
    dialog.setLocationRelativeTo(null);
    dialog.setTitle(title);
    // The dialog is application-modal, so this call blocks until a button disposes it.
    dialog.setVisible(true);

    return !dialog.isCanceled();
  }

  /**
   * An inner class rather than a static one, so it can call the action's getLocalizedString.
   */
  private class CollectionDialog extends JDialog {

    /**
     * Set only by the cancel button, so pressing continue leaves it false.
     */
    private boolean canceled = false;

    public CollectionDialog(ActionContext context, Collection<? extends Object> collection, boolean allowCancel) {

      initUI(context, collection, allowCancel);
    }

    public boolean isCanceled() {
      return this.canceled;
    }

    private void initUI(ActionContext context, Collection<?> collection, boolean allowCancel) {

      setLayout(new BorderLayout());
      // Closing the window does nothing; the user must press a button, which makes the answer
      // explicit.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      setResizable(true);
      setMinimumSize(new Dimension(500, 200));
      setPreferredSize(new Dimension(600, 400));
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

      DefaultListModel<Object> model = new DefaultListModel<Object>();
      JList<Object> fileList = new JList<Object>(model);
      fileList.setSelectionModel(new NoSelectionModel());

      // The check compares each element's class with the previous element's class. [File, File]
      // keeps sameTypes true, but [File, String] sets it false because File is not assignable from
      // String.
      boolean sameTypes = true;
      Class<?> objectTypes = null;
      if (collection != null) {
        for (Object object : collection) {

          if (object == null) {
            // Null elements are neither shown nor counted in the type check.
            continue;
          }

          // Files and Strings are added as they are, so the file renderer can use File objects.
          // Tasks are shown by name, and everything else by toString.
          if (object instanceof File) {
            model.addElement(object);
          } else if (object instanceof String) {
            model.addElement(object);
          } else if (object instanceof Task) {
            model.addElement(((Task) object).getName());
          } else {
            model.addElement(object.toString());
          }

          if (objectTypes != null && !objectTypes.isAssignableFrom(object.getClass())) {
            sameTypes = false;
          }
          objectTypes = object.getClass();
        }
      }
      // The file renderer is used only when at least one element exists and all non-null elements
      // passed the same-type check against File.
      if (objectTypes != null && sameTypes && File.class.isAssignableFrom(objectTypes)) {
        fileList.setCellRenderer(new FileListCellRenderer(context));
      }

      JScrollPane scrollPane = new JScrollPane();
      scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
      scrollPane.getViewport().add(fileList);
      add(scrollPane, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel();
      buttonPanel.setOpaque(false);
      add(buttonPanel, BorderLayout.SOUTH);

      JButton okButton = new JButton(getLocalizedString("action.common.button.continue"));
      buttonPanel.add(okButton);
      okButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          // Disposing ends the modal wait in showDialog with canceled still false.
          dispose();
        }
      });

      if (allowCancel) {
        JButton cancelButton = new JButton(getLocalizedString("action.common.button.cancel"));
        buttonPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent event) {
            // Set before dispose so that isCanceled already reads true when setVisible returns.
            canceled = true;
            dispose();
          }
        });
      }

      // pack sizes the dialog to the preferred 600 by 400, which cannot be smaller than the 500 by
      // 200 minimum.
      pack();
    }
  }

  /**
   * Every selection setter is a no-op, so mouse clicks and keys never select a row and the list is
   * display-only.
   */
  private static class NoSelectionModel extends DefaultListSelectionModel {
    @Override
    public void setAnchorSelectionIndex(final int anchorIndex) {}

    @Override
    public void setLeadAnchorNotificationEnabled(final boolean flag) {}

    @Override
    public void setLeadSelectionIndex(final int leadIndex) {}

    @Override
    public void setSelectionInterval(final int index0, final int index1) {}
  }
}
