/*
 * Converts line endings inside files in place. It turns the configured source and target endings
 * into byte sequences, then hands a FileProcessor to processFiles. For each file that is not a
 * directory, the processor renames the file to a temporary file in the same folder and streams its
 * bytes back under the original name, replacing each matched source ending with the target ending.
 * The result lists only the files in which at least one ending was replaced.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Default action to convert the line endings of files in the main application.
 */
@ActionMetadata(
				copyright = "(c) 2017, 2018, 2019 Example Author",
				version = 1.0f,
				configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ConvertLineEndingsActionConfigurator",
				properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ConvertLineEndingsAction",
				icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_replace.png",
				categories = { "filesAndFolders" })
public class ConvertLineEndingsAction extends AbstractFileHandlingAction<List<File>, List<File>> {

	// Configuration key for the ending to search for; "all" matches CRLF and also a bare LF.
	public static final String SOURCE_LE = "source";
	public static final String SOURCE_LE_ALL = "all";
	public static final String SOURCE_LE_SYSTEM = "system";
	public static final String SOURCE_LE_WINDOWS = "windows";
	public static final String SOURCE_LE_LINUX_MACOS = "linux_macos";

	// Configuration key for the ending written in place of each match.
	public static final String TARGET_LE = "target";
	public static final String TARGET_LE_SYSTEM = "system";
	public static final String TARGET_LE_WINDOWS = "windows";
	public static final String TARGET_LE_LINUX_MACOS = "linux_macos";

	@Override
	public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> actionConfiguration, List<File> filesList) throws InterruptedException, ActionExecutionException {
		List<File> processedFiles = new ArrayList<>();

		if (filesList != null) {
			byte[] sourceLineEnding;
			// The configured value is cast to String; any unlisted value falls through to the
			// system separator.
			switch ((String) actionConfiguration.get(SOURCE_LE)) {
				case SOURCE_LE_ALL:
					// Same bytes as "windows"; the extra bare-LF handling for "all" happens in the
					// byte loop.
					sourceLineEnding = new byte[] { 0x0D, 0x0A };
					break;
				case SOURCE_LE_WINDOWS:
					sourceLineEnding = new byte[] { 0x0D, 0x0A };
					break;
				case SOURCE_LE_LINUX_MACOS:
					sourceLineEnding = new byte[] { 0x0A };
					break;
				case SOURCE_LE_SYSTEM:
				default:
					sourceLineEnding = System.getProperty("line.separator").getBytes();
					break;
			}

			byte[] targetLineEnding;
			switch ((String) actionConfiguration.get(TARGET_LE)) {
				case TARGET_LE_WINDOWS:
					targetLineEnding = new byte[] { 0x0D, 0x0A };
					break;
				case TARGET_LE_LINUX_MACOS:
					targetLineEnding = new byte[] { 0x0A };
					break;
				case TARGET_LE_SYSTEM:
				default:
					targetLineEnding = System.getProperty("line.separator").getBytes();
					break;
			}

			try {
				processedFiles = processFiles(filesList, new FileProcessor() {

					@Override
					public List<File> preprocessFolder(File filename) throws IOException, InterruptedException {
						return null;
					}

					@Override
					public List<File> process(File filename) throws IOException, InterruptedException {
						List<File> processedFiles = new ArrayList<>();

						if (!filename.isDirectory()) {
							boolean lineEndingReplaced = false;
							File tempfile;
							// createTempFile needs a prefix of at least three characters, so a
							// name like "a" becomes "a___".
							String tempPrefix = filename.getName().length() < 3 ? filename.getName() + "___" : filename.getName();

							// A relative name without a parent is resolved through its absolute
							// path, so the temp file always lands in the file's own folder.
							if (filename.getParentFile() != null) {
								tempfile = File.createTempFile(tempPrefix, ".tmp", filename.getParentFile());
							} else {
								tempfile = File.createTempFile(tempPrefix, ".tmp", filename.getAbsoluteFile().getParentFile());
							}

							// Only the unique name is kept; the empty file is removed so the
							// original can be moved onto that name.
							tempfile.delete();

							// If the rename fails, the file is left untouched and not reported.
							if (filename.renameTo(tempfile)) {
								try (InputStream is = new FileInputStream(tempfile); OutputStream os = new FileOutputStream(filename, false)) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();

									// nextByte counts the matched bytes of sourceLineEnding, and
									// baos holds them until the match completes or breaks.
									int nextByte = 0;
									byte[] buffer = new byte[4096];
									int len;
									while ((len = is.read(buffer)) != -1) {
										// Checked once per 4096-byte block; Thread.interrupted
										// also clears the flag.
										if (Thread.interrupted()) {
											throw new InterruptedException();
										}

										for (int i = 0; i < len; i++) {
											byte byteInBuffer = buffer[i];

											// For a CRLF source and the input "a\r\nb": 'a' is
											// written, '\r' is buffered with nextByte 1, '\n'
											// completes the match so the target is written, and
											// then 'b' is written.
											if (byteInBuffer == sourceLineEnding[nextByte]) {
												nextByte++;

												if (nextByte < sourceLineEnding.length) {
													baos.write(byteInBuffer);
												} else {
													os.write(targetLineEnding);
													lineEndingReplaced = true;
													baos = new ByteArrayOutputStream();
													nextByte = 0;
												}
											} else {
												// On a mismatch the buffered partial match is
												// written back unchanged; in "all" mode an LF that
												// does not complete a CRLF is replaced instead.
												nextByte = 0;

												if (SOURCE_LE_ALL.equals(actionConfiguration.get(SOURCE_LE)) && byteInBuffer == 0x0A) {
													os.write(targetLineEnding);
													lineEndingReplaced = true;
												} else {
													os.write(baos.toByteArray());
													os.write(byteInBuffer);
												}

												baos = new ByteArrayOutputStream();
											}
										}
									}

									// Writes out a partial match left at the end of the file, such
									// as a trailing CR.
									os.write(baos.toByteArray());
								} catch (IOException | InterruptedException e) {
									// Drops the half-written output and moves the original back
									// before rethrowing.
									filename.delete();
									tempfile.renameTo(filename);
									throw e;
								}

								tempfile.delete();

								// A replacement counts even when the target equals the source.
								if (lineEndingReplaced) {
									processedFiles.add(filename);
								}
							}
						}

						return processedFiles;
					}

					@Override
					public List<File> postprocessFolder(File filename) throws IOException, InterruptedException {
						return null;
					}

				}, false, false, false);
			} catch (ProcessingException e) {
				// Only the localized message of the ProcessingException is kept.
				throw new ActionExecutionException(e.getLocalizedMessage());
			}
		}

		// A null file list yields an empty result.
		return new Action.ActionResult<>(processedFiles);
	}

}
