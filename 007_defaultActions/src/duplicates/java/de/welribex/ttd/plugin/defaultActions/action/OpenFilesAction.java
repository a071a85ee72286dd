package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.io.StreamConsumer;
import de.welribex.ttd.plugin.system.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Open files and directories or start applications.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Example Author",
		version = 1.2f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.OpenFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.OpenFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_open_files.png",
		categories = {
				"applications",
				"filesAndFolders"})
public class OpenFilesAction extends AbstractLocalizedSingleInputAction<List<File>, Void> {

	public static final String OPEN_FILES_SEQUENTIALLY = "openFilesSequentially";
	public static final String WAIT_FOR_APPLICATIONS_TO_FINISH = "waitForApplicationsToFinish";
	public static final String OPEN_FILES_IN_BACKGROUND = "openFilesInBackground";
	public static final String OPEN_NEW_INSTANCES = "openNewInstances";
	public static final String APPLICATION_PARAMTERS = "applicationParameters";
	public static final String ON_ERROR_JUMP_TO_LABEL = "onErrorJumpToLabel";

	// A null input opens nothing. A missing file stops the loop and leaves any following files
	// unopened.
	@Override
	public ActionResult<Void> run(ActionContext context, Map<String, Object> configuration, List<File> input) throws InterruptedException, ActionExecutionException {
		List<Process> processes = new ArrayList<>();
		List<File> applicationsToWaitFor = new ArrayList<>(); // used only on Windows

		if(input != null) {
			// The parameters are parsed once and appended to the command for every file.
			List<String> parameters = extractParameters(
					context.getPlatform(),
					context.getActionToolbox().replaceTextVariables((String) configuration.get(APPLICATION_PARAMTERS)));

			for(File fileToOpen : input) {

				if(fileToOpen.exists() == true) {
					Process process = null;

					List<String> options = new ArrayList<String>();
					if(context.getPlatform() == Platform.MACOS) {
						options.add("open");
						
						// With -W, open blocks until the application quits, so the later waitFor
						// waits for the application itself.
						if("true".equals(configuration.get(WAIT_FOR_APPLICATIONS_TO_FINISH))) {
							options.add("-W");
						}

						// Open in the background without activating the application it's supposed to open in
						if("true".equals(configuration.get(OPEN_FILES_IN_BACKGROUND))) {
							options.add("-g");
						}

						// always open new instances
						if("true".equals(configuration.get(OPEN_NEW_INSTANCES))) {
							options.add("-n");
						}

						// Options for open must come before the file. Arguments for the
						// application follow "--args".
						options.add(fileToOpen.getPath());

						if(parameters.isEmpty() == false) {
							options.add("--args");
							for(String parameter : parameters) {
								options.add(parameter);
							}
						}

						ProcessBuilder builder = new ProcessBuilder(options);
						builder.directory(null);
						// Stderr is merged into stdout, so the error stream stays empty. Both
						// streams are still drained so the child never blocks on a full pipe.
						builder.redirectErrorStream(true);
						try {
							process = builder.start();
							StreamConsumer errorConsumer = new StreamConsumer(
									process.getErrorStream(), "ERROR");
							StreamConsumer outputConsumer = new StreamConsumer(
									process.getInputStream(), "OUTPUT");
							errorConsumer.start();
							outputConsumer.start();
							processes.add(process);
						} catch(IOException exception) {
							throw new ActionExecutionException(exception.getLocalizedMessage());
						}
					} else { // we're running on Windows
						// "cmd /C start" is needed for directories and for the /min and /W flags.
						// Otherwise ShellExec opens the file with its associated application.
						if(fileToOpen.isDirectory() == true
								|| "true".equals(configuration.get(WAIT_FOR_APPLICATIONS_TO_FINISH))
								|| "true".equals(configuration.get(OPEN_FILES_IN_BACKGROUND))) {

							options.add("cmd");
							options.add("/C");
							options.add("start");

							// start minimized
							if("true".equals(configuration.get(OPEN_FILES_IN_BACKGROUND))) {
								options.add("/min");
							}

							// window title
							options.add(context.getApplicationName());

							// specify working directory for the new process
							options.add("/D");
							File workingDirectory = fileToOpen.getAbsoluteFile().getParentFile();
							// For a drive root such as C:\ the parent is null, so the root path
							// itself is used. For C:\dir\app.exe this gives C:\dir.
							options.add(workingDirectory != null ? workingDirectory.getPath() : fileToOpen.getAbsolutePath());

							if("true".equals(configuration.get(WAIT_FOR_APPLICATIONS_TO_FINISH))) {
								options.add("/W");
							}

							// path to the file to open
							options.add(fileToOpen.getPath());
						} else {
							options.add("rundll32");
							options.add("SHELL32.DLL,ShellExec_RunDLL");
							options.add(fileToOpen.getPath());
						}

						if(parameters.isEmpty() == false) {
							for(String parameter : parameters) {
								options.add(parameter);
							}
						}

						try {
							// Don't open a new instance if the application is already running
							if(fileToOpen.isDirectory() == false
							&& "false".equals(configuration.get(OPEN_NEW_INSTANCES))
							&& isWindowsApplicationRunning(fileToOpen) == true) {
								if("true".equals(configuration.get(WAIT_FOR_APPLICATIONS_TO_FINISH)) == false) {
									continue;
								}

								applicationsToWaitFor.add(fileToOpen); // let's wait for the application to finish
							}

							if(applicationsToWaitFor.contains(fileToOpen) == false) {
								// A file without a parent gets a null directory, so the child
								// inherits the current working directory.
								process = Runtime.getRuntime().exec(options.toArray(new String[] {}), null, fileToOpen.getParentFile());
								StreamConsumer errorConsumer = new StreamConsumer(
										process.getErrorStream(), "ERROR");
								StreamConsumer outputConsumer = new StreamConsumer(
										process.getInputStream(), "OUTPUT");
								errorConsumer.start();
								outputConsumer.start();
								processes.add(process);
							}
						} catch(IOException exception) {
							throw new ActionExecutionException(exception.getLocalizedMessage());
						}
					}

					// Sequential mode blocks on each file before the next one is opened.
					if("true".equals(configuration.get(OPEN_FILES_SEQUENTIALLY))) {
						if(applicationsToWaitFor.contains(fileToOpen)) { // wait for running application
							// A running application is polled once a second until no process of
							// that name is left.
							while(isWindowsApplicationRunning(fileToOpen) == true) {
								Thread.sleep(1000);
							}
							applicationsToWaitFor.remove(fileToOpen);
						} else { // the following files are not opened until this process is finished
							// Here process is never null: skipped files have continued and waited
							// ones took the branch above.
							Optional<ActionResult<Void>> result = handleWaitForProcess(configuration, process);
							if(result.isPresent() == true) {
								return result.get();
							}
						}
					}
				} else { // file to open does not exist
					if(configuration.containsKey(ON_ERROR_JUMP_TO_LABEL)) {
						return new JumpResult<Void>(null, (String) configuration.get(ON_ERROR_JUMP_TO_LABEL));
					} else {
						throw new ActionExecutionException(getLocalizedString(
								"action.OpenFilesAction.message.fileNotFound", fileToOpen.getName()));
					}
				}
			}
		}

		// waitFor returns at once for processes already awaited in sequential mode. Their exit
		// code is checked again with the same result.
		for(Process process : processes) {
			Optional<ActionResult<Void>> result = handleWaitForProcess(configuration, process);
			if(result.isPresent() == true) {
				return result.get();
			}
		}

		// Wait for applications to finish (on Windows only)
		for(File applicationToWaitFor : applicationsToWaitFor) {
			while(isWindowsApplicationRunning(applicationToWaitFor) == true) {
				Thread.sleep(1000);
			}
		}

		return new ActionResult<Void>(null);
	}

	// Blocks until the process ends. Returns empty on exit code 0. Otherwise it returns a jump
	// result or throws.
	private Optional<ActionResult<Void>> handleWaitForProcess(Map<String, Object> configuration, Process process)
			throws InterruptedException, ActionExecutionException {
		int result = process.waitFor();
		if(result != 0) {
			if(configuration.containsKey(ON_ERROR_JUMP_TO_LABEL)) {
				return Optional.of(new JumpResult<Void>(null, (String) configuration.get(ON_ERROR_JUMP_TO_LABEL)));
			} else {
				throw new ActionExecutionException(getLocalizedString("action.OpenFilesAction.message.errorResult", result));
			}
		}

		return Optional.empty();
	}

	/**
	 * Parse the parameter string and return the parameters.
	 * Parameters are separated by spaces, double quoted strings are interpreted as one parameter.
	 * Only Windows and Mac are supported.
	 * 
	 * @return parameters
	 */
	private List<String> extractParameters(Platform platform, String parameterString) {
		// A blank string gives no parameters on any platform. Only non-blank strings reach the
		// platform check.
		if(parameterString == null || parameterString.trim().equals("")) {
			return Collections.emptyList();
		}
		if(platform == Platform.WINDOWS) { return extractParametersWindows(parameterString); }
		if(platform == Platform.MACOS) { return extractParametersMac(parameterString); }
		throw new RuntimeException("Unsupported platform!");
	}

	/**
	 * The double quotes are kept in the parameters. Example:
	 * -i Lenna.png -f "PSD document (*.psd;*.pdd)" -o outfile
	 * would be translated to:
	 * <ul>
	 * <li>-i</li>
	 * <li>Lenna.png</li>
	 * <li>-f</li>
	 * <li>"PSD document (*.psd;*.pdd)"</li>
	 * <li>-o</li>
	 * <li>outfile</li>
	 * </ul>
	 * 
	 * @return parameters
	 */
	private List<String> extractParametersWindows(String parameterString) {
		// Spaces split parameters and runs of spaces collapse. A quote switches to quote mode even
		// in the middle of a token, so a"b c" stays one parameter.
		List<String> parameters = new ArrayList<>();
		StringBuilder buffer = new StringBuilder();
		// 0 = normal mode
		// 1 = in quote mode (enclosed in double ticks)
		int currentState = 0;
		int length = parameterString.length();
		for(int i = 0; i < length; i++) {
			char currentChar = parameterString.charAt(i);
			switch(currentState) {
			case 0: // normal mode
				switch(currentChar) {
				case ' ':
					if(buffer.length() > 0) {
						parameters.add(buffer.toString());
						buffer.setLength(0);
					}
					break;
				case '"':
					currentState = 1;
					// Deliberate fall-through
				default:
					buffer.append(currentChar);
				}
				break;
			case 1: // in quote mode (enclosed in double ticks)
				switch(currentChar) {
				case '"':
					buffer.append(currentChar);
					// A closing quote only ends the parameter before a space or at the end. For
					// "ab"cd the token continues and gives one parameter, "ab"cd.
					if(i + 1 == length || (i + 1 < length && parameterString.charAt(i + 1) == ' ')) {
						// Add to result if the current double tick is followed by a space or end of string
						parameters.add(buffer.toString());
						buffer.setLength(0);
					}
					currentState = 0;
					break;
				default:
					buffer.append(currentChar);
				}
				break;
			default:
				break;
			}
		}
		// An unclosed quote makes the rest of the string, with its opening quote, the last
		// parameter.
		if(buffer.length() > 0) {
			parameters.add(buffer.toString());
		}
		return parameters;
	}

	/**
	 * The double quotes are removed, a backslash takes the next character as is.
	 * 
	 * @return parameters
	 */
	private List<String> extractParametersMac(String parameterString) {
		// Example: a\ b "c d" gives two parameters, a b and c d.
		List<String> parameters = new ArrayList<>();
		StringBuilder buffer = new StringBuilder();
		// 0 = normal mode
		// 1 = in quote mode (enclosed in double ticks)
		// 2 = escape mode
		int state = 0;
		// The state we came from
		int from = 0;
		int length = parameterString.length();
		for(int i = 0; i < length; i++) {
			char currentChar = parameterString.charAt(i);
			switch(state) {
			case 0: // normal mode
				switch(currentChar) {
				case ' ':
					if(buffer.length() > 0) {
						parameters.add(buffer.toString());
						buffer.setLength(0);
					}
					break;
				case '"':
					state = 1;
					break;
				case '\\':
					state = 2;
					from = 0;
					break;
				default:
					buffer.append(currentChar);
				}
				break;
			case 1: // in quote mode (enclosed in double ticks)
				switch(currentChar) {
				case '"':
					// Unlike the space case, this adds even an empty buffer, so "" yields an empty
					// argument.
					if(i + 1 == length || (i + 1 < length && parameterString.charAt(i + 1) == ' ')) {
						// Add to result if the current double tick is followed by a space or end of string
						parameters.add(buffer.toString());
						buffer.setLength(0);
					}
					state = 0;
					break;
				case '\\':
					state = 2;
					from = 1;
					break;
				default:
					buffer.append(currentChar);
				}
				break;
			case 2: // escape mode: take the next character as is
				buffer.append(currentChar);
				// Returns to the mode the backslash came from. A backslash at the very end is
				// dropped.
				state = from;
				break;
			default:
				break;
			}
		}
		if(buffer.length() > 0) {
			parameters.add(buffer.toString());
		}
		return parameters;
	}

	// Matches only by executable file name, so any process with that name counts. An IOException
	// gives false, which ends the waiting loops.
	private boolean isWindowsApplicationRunning(File applicationToLookFor) {
		List<String> commands = new ArrayList<String>();
		commands.add("tasklist");
		commands.add("/FO"); // /FO specifies the format to use for the output: TABLE, LIST, CSV
		commands.add("CSV");
		commands.add("/NH"); // /NH suppresses column header and empty line in the output when used with /FO TABLE and /FO CSV.
		ProcessBuilder processBuilder = new ProcessBuilder(commands);
		try {
			Process process = processBuilder.start();
			try(BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while((line = outputReader.readLine()) != null) {
					// With /FO CSV and /NH, each line starts with the quoted image name and a
					// comma. Including the closing quote stops app.exe from matching app.exe2.
					if(line.startsWith("\"" + applicationToLookFor.getName() + "\",")) {	
						return true;
					}
				}
			}
		} catch(IOException ignored) {
		}
		return false;
	}

}
