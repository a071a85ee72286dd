/*
 * Zips each input file or folder into its own archive beside it and returns the archives that were
 * written. run picks a free archive name for each input and opens one ZipOutputStream. compress
 * then walks the source recursively, adding one entry per file and one per empty folder, with
 * entry names built from the folder names below the input. The ignoreErrors flag is passed down so
 * that a failing entry or input is skipped instead of aborting the whole action.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@ActionMetadata(
		copyright = "(c) 2017 Example Author", version = 1.0f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CompressFilesActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CompressFilesAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_compress_files.png",
		categories = "filesAndFolders")
public class CompressFilesAction extends AbstractLocalizedAction<List<File>, List<File>> {

	/**
	 * Configuration key. Only the exact string "true" turns on error skipping; any other value or
	 * a missing key leaves it off.
	 */
	public static final String IGNORE_ERRORS = "ignoreErrors";

	private static final int BUFFER_LEN = 4096;

	@Override
	public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration,
			List<File> filesToCompress) throws InterruptedException, ActionExecutionException {
		List<File> compressedFiles = new ArrayList<File>();

		if (filesToCompress != null) {
			boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));

			for (File fileToCompress : filesToCompress) {
				String zipFilename = null;
				int duplicateNumber = 1;

				// Tries "<path>.zip" first, then "<path>2.zip", "<path>3.zip" and so on. For an
				// input "a.txt" with "a.txt.zip" already present, the archive becomes
				// "a.txt2.zip".
				do {
					zipFilename = fileToCompress.getPath() + (duplicateNumber > 1 ? duplicateNumber : "") + ".zip";
					++duplicateNumber;
				} while (new File(zipFilename).exists());

				try (FileOutputStream fos = new FileOutputStream(zipFilename);
						ZipOutputStream zos = new ZipOutputStream(fos);) {

					compress(fileToCompress.toPath(), "", zos, ignoreErrors);
					// Reached only when compress and the stream setup raised no IOException. With
					// ignoreErrors set, entries that failed inside compress are left out, but the
					// archive is still listed.
					compressedFiles.add(new File(zipFilename));
				} catch (IOException error) {
					// With ignoreErrors set, an input whose archive could not be written is
					// dropped from the result and the loop moves on.
					if (!ignoreErrors) {
						throw new ActionExecutionException(getLocalizedString(
								"action.CompressFilesAction.message.failedToCompressFileOrFolder", fileToCompress.getPath()));
					}
				}
			}
		}

		return new Action.ActionResult<List<File>>(compressedFiles);
	}

	/**
	 * Adds source to the open archive beneath entryPath. entryPath is empty for an input and ends
	 * in "/" otherwise, so a folder "docs" holding "a.txt" yields the entry "docs/a.txt".
	 */
	private void compress(Path source, String entryPath, ZipOutputStream zos, boolean ignoreErrors)
			throws InterruptedException, ActionExecutionException {
		// Checked on each call and before each child, so a long walk stops soon after the thread
		// is interrupted.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		boolean exists = Files.exists(source);

		if (exists) {
			try {
				if (Files.isDirectory(source)) {
					String nextEntryPath = entryPath + source.getFileName() + "/";
					File[] files = source.toFile().listFiles();

					if (files != null && files.length > 0) {
						for (File file : files) {
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							compress(file.toPath(), nextEntryPath, zos, ignoreErrors);
						}
					} else if (files != null) {
						// Empty directory
						ZipEntry entry = new ZipEntry(nextEntryPath);
						// Without this explicit "name/" entry, an empty folder would leave no
						// trace in the archive.
						zos.putNextEntry(entry);
						zos.closeEntry();
					} else {
						// listFiles returns null when the folder cannot be read. Raising it as an
						// IOException sends it through the same ignoreErrors handling as other
						// failures.
						throw new IOException("Failed to read directory contents of " + source);
					}
				} else {
					try (FileInputStream fis = new FileInputStream(source.toFile());
							BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_LEN);) {

						ZipEntry entry = null;

						try {
							entry = new ZipEntry(entryPath + source.getFileName());
							zos.putNextEntry(entry);
							byte[] data = new byte[BUFFER_LEN];
							int len;

							while ((len = bis.read(data, 0, BUFFER_LEN)) != -1) {
								zos.write(data, 0, len);
							}

						} finally {
							// The entry is closed even when reading the file fails part way, so
							// the next entry can still be started.
							if (entry != null) {
								zos.closeEntry();
							}
						}
					}
				}
			} catch (IOException error) {
				if (!ignoreErrors) {
					throw new ActionExecutionException(getLocalizedString(
							"action.CompressFilesAction.message.failedToCompressFileOrFolder", source));
				}
			}
		} else if (!exists && !ignoreErrors) {
			// A missing source is an error only when ignoreErrors is off; otherwise it is silently
			// skipped.
			throw new ActionExecutionException(
					getLocalizedString("action.CompressFilesAction.message.fileOrFolderDoesNotExist", source));
		}
	}
}
