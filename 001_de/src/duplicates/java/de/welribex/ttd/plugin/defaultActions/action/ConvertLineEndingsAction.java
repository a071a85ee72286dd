/*
 * Rewrites the line endings of files in place. The run method turns the configured source and
 * target choices into byte sequences and passes a per-file callback to the inherited processFiles.
 * The callback moves each file to a temporary file in the same folder. It then streams the bytes
 * back under the original name, matching the source sequence byte by byte and writing the target
 * sequence in its place. On an I/O error or interruption it puts the original back; only files
 * where at least one ending was replaced are returned.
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

@ActionMetadata(
		copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ConvertLineEndingsActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ConvertLineEndingsAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_replace.png",
		categories = "filesAndFolders")
public class ConvertLineEndingsAction extends AbstractFileHandlingAction<List<File>, List<File>> {
	public static final String SOURCE_LE = "source";
	public static final String SOURCE_LE_ALL = "all";
	public static final String SOURCE_LE_SYSTEM = "system";
	public static final String SOURCE_LE_WINDOWS = "windows";
	public static final String SOURCE_LE_LINUX_MACOS = "linux_macos";
	public static final String TARGET_LE = "target";
	public static final String TARGET_LE_SYSTEM = "system";
	public static final String TARGET_LE_WINDOWS = "windows";
	public static final String TARGET_LE_LINUX_MACOS = "linux_macos";

	@Override
	public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration,
			List<File> files) throws InterruptedException, ActionExecutionException {
		List<File> processedFiles = new ArrayList<>();

		if (files != null) {
			try {
				byte[] sourceLineEnding = null;

				// For "all", CRLF is the sequence matched; lone LF bytes are caught separately in
				// the byte loop. Unrecognised values fall back to the platform separator, as they
				// do for the target.
				switch ((String) configuration.get(SOURCE_LE)) {
					case SOURCE_LE_SYSTEM: {
						sourceLineEnding = System.getProperty("line.separator").getBytes();
						break;
					}
					case SOURCE_LE_WINDOWS:
					case SOURCE_LE_ALL: {
						sourceLineEnding = new byte[] { '\r', '\n' };
						break;
					}
					case SOURCE_LE_LINUX_MACOS: {
						sourceLineEnding = new byte[] { '\n' };
						break;
					}
					default: {
						sourceLineEnding = System.getProperty("line.separator").getBytes();
						break;
					}
				}

				byte[] targetLineEnding = null;

				switch ((String) configuration.get(TARGET_LE)) {
					case TARGET_LE_SYSTEM: {
						targetLineEnding = System.getProperty("line.separator").getBytes();
						break;
					}
					case TARGET_LE_WINDOWS: {
						targetLineEnding = new byte[] { '\r', '\n' };
						break;
					}
					case TARGET_LE_LINUX_MACOS: {
						targetLineEnding = new byte[] { '\n' };
						break;
					}
					default: {
						targetLineEnding = System.getProperty("line.separator").getBytes();
						break;
					}
				}

				final byte[] finalSourceLineEnding = sourceLineEnding;
				final byte[] finalTargetLineEnding = targetLineEnding;

				processedFiles = processFiles(files, new FileProcessor() {

					@Override
					public List<File> preprocessFolder(File file) throws IOException, InterruptedException {
						return null;
					}

					@Override
					public List<File> process(File file) throws IOException, InterruptedException {
						List<File> processedFiles = new ArrayList<>();

						if (!file.isDirectory()) {
							boolean lineEndingReplaced = false;
							File tempFile;
							// File.createTempFile rejects prefixes shorter than three characters,
							// so short names are padded with underscores.
							String tempPrefix = file.getName().length() < 3 ? file.getName() + "___" : file.getName();

							// A bare relative name has no parent, so the absolute path supplies
							// the directory. That keeps the temporary file beside the original,
							// where renameTo can move it.
							if (file.getParentFile() != null) {
								tempFile = File.createTempFile(tempPrefix, ".tmp", file.getParentFile());
							} else {
								tempFile = File.createTempFile(tempPrefix, ".tmp", file.getAbsoluteFile().getParentFile());
							}

							// createTempFile creates the file; deleting it frees the name so the
							// original can be renamed onto it.
							tempFile.delete();

							// If the rename fails, the file is left untouched and not reported.
							if (file.renameTo(tempFile)) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte currentByte = 0;
								// The index counts how many bytes of the source sequence have
								// matched so far, and baos holds those bytes until the match
								// completes or breaks.
								int sourceLineEndingIndex = 0;

								try (InputStream is = new FileInputStream(tempFile);
										OutputStream os = new FileOutputStream(file, false);) {
									byte[] buffer = new byte[4096];
									int len;

									while ((len = is.read(buffer)) != -1) {
										// Interruption is checked once per 4096-byte chunk, not
										// per byte.
										if (Thread.interrupted()) {
											throw new InterruptedException();
										}

										for (int i = 0; i < len; ++i) {
											currentByte = buffer[i];

											// Example with source CRLF and target LF on "a\r\n":
											// 'a' mismatches and is written; '\r' raises the index
											// to 1 and is buffered; '\n' reaches length 2, so only
											// "\n" is written and the buffer is dropped.
											if (currentByte == finalSourceLineEnding[sourceLineEndingIndex]) {
												++sourceLineEndingIndex;

												if (sourceLineEndingIndex < finalSourceLineEnding.length) {
													baos.write(currentByte);
												} else {
													os.write(finalTargetLineEnding);
													lineEndingReplaced = true;
													baos = new ByteArrayOutputStream();
													sourceLineEndingIndex = 0;
												}
											} else {
												sourceLineEndingIndex = 0;

												// A lone LF is replaced only in "all" mode. The
												// buffer is empty here, because a buffered CR
												// followed by LF would already have matched.
												if (SOURCE_LE_ALL.equals(configuration.get(SOURCE_LE)) && '\n' == currentByte) {
													os.write(finalTargetLineEnding);
													lineEndingReplaced = true;
												} else {
													os.write(baos.toByteArray());
													os.write(currentByte);
												}

												baos = new ByteArrayOutputStream();
											}
										}
									}

									// Flushes a partial match left at end of file, such as a
									// trailing lone CR.
									os.write(baos.toByteArray());
								} catch (IOException | InterruptedException error) {
									// Drops the partly written output and renames the saved
									// original back before rethrowing.
									file.delete();
									tempFile.renameTo(file);
									throw error;
								}

								// After a successful rewrite the moved original is no longer
								// needed.
								tempFile.delete();

								if (lineEndingReplaced) {
									processedFiles.add(file);
								}
							}
						}

						return processedFiles;
					}

					@Override
					public List<File> postprocessFolder(File file) throws IOException, InterruptedException {
						return null;
					}
				}, false, false, false);
			} catch (ProcessingException error) {
				// Processing failures reach the caller only as their localized message.
				throw new ActionExecutionException(error.getLocalizedMessage());
			}
		}

		// A null file list yields an empty result.
		return new Action.ActionResult<List<File>>(processedFiles);
	}
}
