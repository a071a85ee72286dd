/*
 * Rewrites each given file in place, replacing each non-overlapping occurrence of a configured
 * search text with a configured replacement, both variable-expanded and encoded as UTF-8. run
 * builds a FileProcessor and hands it to the inherited processFiles, whose result becomes the
 * action result. For each file, the original is renamed to a temp file in the same folder and
 * streamed back into the original path, with any partial match held in a side buffer. On failure
 * the temp file is renamed back. Only files in which a replacement happened are returned.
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ReplaceTextInFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ReplaceTextInFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_replace.png",
		categories = { "filesAndFolders", "text" })
public class ReplaceTextInFilesAction extends AbstractFileHandlingAction<List<File>, List<File>> {

	// Configuration keys read by run; their values are cast to String before variable expansion.
	public static final String	TEXT_TO_FIND	= "textToFind";
	public static final String	REPLACEMENT		= "replacement";

	@Override
	public ActionResult<List<File>> run(final ActionContext context, final Map<String, Object> configuration, final List<File> files)
			throws InterruptedException, ActionExecutionException {
		List<File> processedFiles = new ArrayList<>();

		// A null file list yields an empty result.
		if (files != null) {
			try {
				final byte[] textToFind = context.getActionToolbox().replaceTextVariables((String) configuration.get(TEXT_TO_FIND)).getBytes("UTF-8");
				final byte[] replacement = context.getActionToolbox().replaceTextVariables((String) configuration.get(REPLACEMENT)).getBytes("UTF-8");
				// textToFind[0] is read for every byte, so an empty search text skips processing
				// entirely and the result stays empty.
				if (textToFind.length > 0) {
					final AbstractFileHandlingAction.FileProcessor fileProcessor = new AbstractFileHandlingAction.FileProcessor() {

						@Override
						public List<File> process(final File file) throws IOException, InterruptedException {
							List<File> processedFiles = new ArrayList<>();

							if (!file.isDirectory()) {
								File tempFile;
								boolean occurrenceReplaced = false;
								// File.createTempFile rejects prefixes shorter than three
								// characters, so short names are padded.
								String tempPrefix = file.getName().length() < 3 ? file.getName() + "___" : file.getName();
								if (file.getParentFile() != null) {
									tempFile = File.createTempFile(tempPrefix, ".tmp", file.getParentFile());
								} else {
									// A bare relative name has no parent, so the absolute path's
									// parent is used to keep the temp file in the same directory.
									tempFile = File.createTempFile(tempPrefix, ".tmp", file.getAbsoluteFile().getParentFile());
								}
								// Only the unique name is needed, so the placeholder is removed
								// and the original can be renamed onto it. If the rename fails,
								// the file is skipped and not reported.
								tempFile.delete();
								if (file.renameTo(tempFile)) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// seachStringIndex counts how many leading bytes of textToFind
									// are currently matched, and baos holds exactly those bytes,
									// not yet written.
									int seachStringIndex = 0;
									try (InputStream inputStream = new FileInputStream(tempFile); OutputStream outputStream = new FileOutputStream(file, false)) {
										// The size only sets the read chunk; the match state
										// carries across reads.
										byte[] buffer = new byte[textToFind.length * 2];
										int len;
										while ((len = inputStream.read(buffer)) != -1) {
											// Checked once per chunk; the catch below restores the
											// original before rethrowing.
											if (Thread.interrupted()) {
												throw new InterruptedException();
											}
											for (int index = 0; index < len; index++) {
												byte currentByte = buffer[index];
												if (currentByte == textToFind[seachStringIndex]) {
													seachStringIndex++;
													if (seachStringIndex < textToFind.length) {
														baos.write(currentByte);
													} else {
														outputStream.write(replacement);
														occurrenceReplaced = true;
														seachStringIndex = 0;
														if (baos.size() > 0) {
															baos = new ByteArrayOutputStream();
														}
													}
												} else {
													seachStringIndex = 0;
													if (baos.size() > 0) {
														byte[] buffered = baos.toByteArray();
														int shift = 1;
														// Finds the smallest shift whose remaining buffered
														// bytes are themselves a prefix of textToFind, so
														// overlapping starts are not lost. Example: with
														// textToFind "aab" and input "aaab", at the third
														// "a" the buffer is "aa". Shift 1 writes one "a" and
														// keeps "a" matched. The current byte then continues
														// the match to "aab", giving "a" plus the
														// replacement.
														while (shift < buffered.length && !startsWithPrefix(buffered, shift, textToFind)) {
															shift++;
														}
														outputStream.write(buffered, 0, shift);
														baos = new ByteArrayOutputStream();
														baos.write(buffered, shift, buffered.length - shift);
														seachStringIndex = buffered.length - shift;
														// re-examine the current byte as a possible start of a new match
														index--;
														continue;
													}
													outputStream.write(currentByte);
												}
											}
										}

										// Flushes a partial match left at the end of input.
										outputStream.write(baos.toByteArray());
									} catch (final IOException | InterruptedException error) {
										// Drops the partly written output and moves the untouched
										// original back.
										file.delete();
										tempFile.renameTo(file);
										throw error;
									}
									tempFile.delete();
									if (occurrenceReplaced) {
										processedFiles.add(file);
									}
								}
							}
							return processedFiles;
						}

						// Folder hooks return null; process itself skips directories.
						@Override
						public List<File> preprocessFolder(final File file) throws IOException, InterruptedException {
							return null;
						}

						@Override
						public List<File> postprocessFolder(final File file) throws IOException, InterruptedException {
							return null;
						}
					};

					processedFiles = processFiles(files, fileProcessor, false, false, false);
				}

			} catch (final AbstractFileHandlingAction.ProcessingException | UnsupportedEncodingException error) {
				// Only the localized message is carried over.
				throw new ActionExecutionException(error.getLocalizedMessage());
			}
		}

		return new ActionResult<>(processedFiles);
	}

	// Returns true if data from offset to its end equals the start of prefix. Callers pass data
	// shorter than prefix, so prefix indexes stay in range.
	private static boolean startsWithPrefix(final byte[] data, final int offset, final byte[] prefix) {
		for (int i = offset; i < data.length; i++) {
			if (data[i] != prefix[i - offset]) {
				return false;
			}
		}
		return true;
	}

}
