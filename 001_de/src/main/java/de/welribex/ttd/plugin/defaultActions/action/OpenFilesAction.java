/*
 * Opens each input file with its associated application by starting an operating-system command
 * for each file, then waits for the started processes and checks their exit codes. On macOS it
 * builds an open command with optional wait, background and new-instance flags; on other platforms
 * it uses cmd start or rundll32. Parameters come from one configured string, split by
 * extractParameters and appended after each file. Exit codes are checked right after each start in
 * sequential mode, or for all processes at the end; a failure either jumps to a label or throws.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.io.StreamConsumer;
import de.welribex.ttd.plugin.system.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@ActionMetadata(//
  copyright = "(c) 2017 Example Author", //
  version = 1.0f, //
  configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.OpenFilesActionConfigurator", //
  properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.OpenFilesAction", //
  icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_open_files.png", //
  categories = { "applications", "filesAndFolders" })
public class OpenFilesAction extends AbstractLocalizedAction<List<File>, Void> {
  // Each of these flag keys counts as set only when its configuration value equals the string
  // "true".
  public static final String OPEN_FILES_SEQUENTIALLY     = "openFilesSequentially";
  public static final String WAIT_FOR_APPLICATIONS_TO_FINISH = "waitForApplicationsToFinish";
  public static final String OPEN_FILES_IN_BACKGROUND       = "openFilesInBackground";
  public static final String OPEN_NEW_INSTANCES             = "openNewInstances";
  public static final String APPLICATION_PARAMTERS                 = "applicationParameters";
  // The presence of this key, even with a null value, turns missing files and non-zero exit codes
  // into a jump to the named label instead of an exception.
  public static final String ON_ERROR_JUMP_TO_LABEL    = "onErrorJumpToLabel";

  @Override
  public Action.ActionResult<Void> run(final ActionContext context, final Map<String, Object> configuration, final List<File> filesToOpen) throws InterruptedException, ActionExecutionException {
    // Holds every started process in start order, so the final loop can wait on each one.
    List<Process> processes = new ArrayList<>();
    if (filesToOpen != null) {
      List<String> parameters = extractParameters(context.getActionToolbox().replaceTextVariables((String) configuration.get(APPLICATION_PARAMTERS)));
      for (File fileToOpen : filesToOpen) {
        if (fileToOpen.exists() == false) {
          if (configuration.containsKey(ON_ERROR_JUMP_TO_LABEL)) {
            // Returning here skips waiting for any processes started for earlier files.
            return new Action.JumpResult<Void>(null, (String) configuration.get(ON_ERROR_JUMP_TO_LABEL));
          } else {
            throw new ActionExecutionException(getLocalizedString("action.OpenFilesAction.message.fileNotFound", fileToOpen.getName()));
          }
        }

        Process process = null;
        List<String> options = new ArrayList<>();

        if (context.getPlatform() == Platform.MACOS) {
          options.add("open");
          if ("true".equals(configuration.get(WAIT_FOR_APPLICATIONS_TO_FINISH))) {
            options.add("-W");
          }
          if ("true".equals(configuration.get(OPEN_FILES_IN_BACKGROUND))) {
            options.add("-g");
          }
          if ("true".equals(configuration.get(OPEN_NEW_INSTANCES))) {
            options.add("-n");
          }
          options.add(fileToOpen.getPath());

          // open hands everything after --args to the application, so the parameters must follow
          // the file path.
          if (parameters.size() > 0) {
            options.add("--args");
            for (String parameter : parameters) {
              options.add(parameter);
            }
          }

          ProcessBuilder builder = new ProcessBuilder(options);
          builder.directory(null);
          // Because error output is merged into standard output, the error stream given to the
          // first consumer yields nothing.
          builder.redirectErrorStream(true);
          try {
            process = builder.start();
            StreamConsumer errorConsumer = new StreamConsumer(process.getErrorStream(), "ERROR");
            StreamConsumer outputConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT");

            errorConsumer.start();
            outputConsumer.start();
            processes.add(process);
          } catch (IOException e) {
            throw new ActionExecutionException(e.getLocalizedMessage());
          }
        } else {
          // Directories, waiting and background opening go through cmd start; any other file goes
          // through the ShellExec_RunDLL entry of rundll32.
          if (fileToOpen.isDirectory() || "true".equals(configuration.get(WAIT_FOR_APPLICATIONS_TO_FINISH)) || "true".equals(configuration.get(OPEN_FILES_IN_BACKGROUND))) {
            options.add("cmd");
            options.add("/C");
            options.add("start");
            if ("true".equals(configuration.get(OPEN_FILES_IN_BACKGROUND))) {
              options.add("/min");
            }
            options.add(context.getApplicationName());
            options.add("/D");
            File startDirectory = fileToOpen.getAbsoluteFile().getParentFile();
            // A filesystem root has no parent, so for C:\ the root itself becomes the start
            // directory.
            options.add((startDirectory != null ? startDirectory : fileToOpen.getAbsoluteFile()).getPath());
            if ("true".equals(configuration.get(WAIT_FOR_APPLICATIONS_TO_FINISH))) {
              options.add("/W");
            }
            options.add(fileToOpen.getPath());
          } else {
            options.add("rundll32");
            options.add("SHELL32.DLL,ShellExec_RunDLL");
            options.add(fileToOpen.getPath());
          }

          if (parameters.size() > 0) {
            for (String parameter : parameters) {
              options.add(parameter);
            }
          }

          try {
            // The working directory is the file's parent as given; for a bare relative name that
            // is null, and the current directory is inherited.
            process = Runtime.getRuntime().exec(options.toArray(new String[] {}), null, fileToOpen.getParentFile());
            StreamConsumer errorConsumer = new StreamConsumer(process.getErrorStream(), "ERROR");
            StreamConsumer outputConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT");

            errorConsumer.start();
            outputConsumer.start();
            processes.add(process);
          } catch (IOException e) {
            throw new ActionExecutionException(e.getLocalizedMessage());
          }
        }

        // if files have to be opened sequentially, wait for completion and
        // abort on any exit code != 0
        if ("true".equals(configuration.get(OPEN_FILES_SEQUENTIALLY))) {
          // Sequential mode waits here before the next file is started; the final loop waits on
          // these processes again, and waitFor then returns the stored exit code at once.
          Optional<Action.ActionResult<Void>> result = handleWaitForProcess(configuration, process);
          if (result.isPresent()) {
            return result.get();
          }
        }
      }
    }

    // Without sequential mode the processes run at the same time and are checked in start order,
    // so the first non-zero exit code decides the outcome.
    for (Process process : processes) {
      Optional<Action.ActionResult<Void>> result = handleWaitForProcess(configuration, process);
      if (result.isPresent()) {
        return result.get();
      }
    }
    return new Action.ActionResult<>(null);
  }

  // Blocks until the process ends. Exit code 0 yields an empty Optional so the caller continues;
  // any other code gives a jump result when the label key exists, or else an exception naming the
  // code.
  private Optional<Action.ActionResult<Void>> handleWaitForProcess(final Map<String, Object> configuration, final Process process) throws InterruptedException, ActionExecutionException {
    int result = process.waitFor();
    if (result != 0) {
      if (configuration.containsKey(ON_ERROR_JUMP_TO_LABEL)) {
        return Optional.of(new Action.JumpResult<Void>(null, (String) configuration.get(ON_ERROR_JUMP_TO_LABEL)));
      } else {
        throw new ActionExecutionException(getLocalizedString("action.OpenFilesAction.message.errorResult", result));
      }
    }
    return Optional.empty();
  }

  // Splits the parameter string on spaces and treats text between double quotes as one parameter,
  // so a "b c" d gives [a, b c, d]. A quote with no later quote is kept as a literal character, so
  // a"b stays one parameter.
  private List<String> extractParameters(final String param) {
    List<String> parameters = new ArrayList<>();
    if ((param != null) && !param.trim().equals("")) {
      int state = 0;
      StringBuilder buffer = new StringBuilder();
      int len = param.length();
      char curChar;
      for (int i = 0; i < len; i++) {
        curChar = param.charAt(i);
        switch (state) {
          case 0:
            switch (curChar) {
              case ' ':
                // Runs of spaces produce no empty parameters, because only a non-empty buffer is
                // flushed.
                if (buffer.length() > 0) {
                  parameters.add(buffer.toString());
                  buffer.setLength(0);
                }
                break;
              case '"':
                if (param.indexOf('"', i + 1) != -1) {
                  // an opening quote also ends the pending parameter
                  if (buffer.length() > 0) {
                    parameters.add(buffer.toString());
                    buffer.setLength(0);
                  }
                  state = 1;
                } else {
                  buffer.append(curChar);
                }
                break;
              default:
                buffer.append(curChar);
            }
            break;
          case 1:
            switch (curChar) {
              case '"':
                // The closing quote flushes even an empty buffer, which is how "" becomes an empty
                // parameter.
                parameters.add(buffer.toString());
                buffer.setLength(0);
                state = 0;
                break;
              default:
                buffer.append(curChar);
            }
            break;
        }
      }
      // Flushes the trailing parameter that no space ended.
      if (buffer.length() > 0) {
        parameters.add(buffer.toString());
      }
    }
    return parameters;
  }

}
