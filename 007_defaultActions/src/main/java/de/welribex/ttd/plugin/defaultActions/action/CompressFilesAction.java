/*
 * Zips each input file or folder into its own archive next to it and returns the archives that
 * were written. run picks a free archive name, creates the file, opens a zip stream on it and
 * hands the input to compress. compress walks folders depth first and writes one entry per file or
 * folder, with its times and, where the file system offers them, its POSIX permissions. The
 * ignoreErrors flag goes down through every call, so a failure either aborts the whole action or
 * is skipped while the rest continues.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Default action to compress files and folders (zip) in the main application.
 */
@ActionMetadata(
                copyright = "(c) 2017, 2018, 2019 Example Author",
                version = 1.2f,
                configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.CompressFilesActionConfigurator",
                properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.CompressFilesAction",
                icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_compress_files.png",
                categories = { "filesAndFolders" })
public class CompressFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {

	// Only the String value "true" turns error skipping on; any other value or a missing key
	// leaves it off.
	public static final String IGNORE_ERRORS = "ignoreErrors";

	@Override
	public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> actionConfiguration, List<File> filesToCompressList) throws InterruptedException, ActionExecutionException {
		List<File> compressedFiles = new ArrayList<File>();

		if (filesToCompressList != null) {
			boolean ignoreErrors = "true".equals(actionConfiguration.get(IGNORE_ERRORS));

			for (File fileToCompress : filesToCompressList) {
				int duplicateNumber = 0;
				String zipFilename = null;

				// Tries names until one is free: for "report.txt" the first pass gives
				// "report.txt.zip", the second "report.txt 2.zip", the third "report.txt 3.zip",
				// so no existing archive is overwritten.
				while (zipFilename == null || new File(zipFilename).exists()) {
					duplicateNumber++;
					zipFilename = fileToCompress.getPath() + (duplicateNumber > 1 ? " " + duplicateNumber : "") + ".zip";
				}

				File zipFile = new File(zipFilename);

				try {
					// When errors are ignored, a failed creation does not stop this input; the zip
					// stream below is still opened on the same file.
					zipFile.createNewFile();
				} catch (IOException e) {
					if (!ignoreErrors) {
						throw new ActionExecutionException(getLocalizedString("action.common.message.failedToCreateFile", zipFilename));
					}
				}

				// The archive joins the result once compress returns; an IOException from opening
				// or closing the stream becomes an ActionExecutionException unless errors are
				// ignored.
				try (ArchiveOutputStream aos = new ZipArchiveOutputStream(zipFile)) {
					compress(fileToCompress.toPath(), "", aos, ignoreErrors);
					compressedFiles.add(zipFile);
				} catch (IOException e) {
					if (!ignoreErrors) {
						throw new ActionExecutionException(e.getLocalizedMessage());
					}
				}
			}
		}

		return new Action.ActionResult<>(compressedFiles);
	}

	// parentPath is empty for the input itself, so the archive's top entry carries the input's own
	// name and a folder's children sit below "name/". I/O failures inside become a localized
	// ActionExecutionException or are swallowed, depending on ignoreErrors; a path that no longer
	// exists is handled the same way.
	private void compress(Path toCompress, String parentPath, ArchiveOutputStream aos, boolean ignoreErrors) throws InterruptedException, ActionExecutionException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		if (toCompress.toFile().exists()) {
			try {
				if (toCompress.toFile().isDirectory()) {
					// The trailing '/' marks a folder entry and becomes the prefix of every child,
					// e.g. "docs/" then "docs/a.txt".
					String newEntryPath = parentPath + toCompress.getFileName() + '/';
					ZipArchiveEntry newEntry = new ZipArchiveEntry(toCompress.toFile(), newEntryPath);
					setFileTimes(toCompress, newEntry);
					setPosixFileAttributes(toCompress, newEntry);
					aos.putArchiveEntry(newEntry);
					aos.closeArchiveEntry();

					File[] files = toCompress.toFile().listFiles();

					// An empty folder still keeps its own entry; a null listing means the folder
					// could not be read and goes to the IOException handler below.
					if (files != null && files.length > 0) {
						for (File file : files) {
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							compress(file.toPath(), newEntryPath, aos, ignoreErrors);
						}
					} else if (files == null) {
						throw new IOException(getLocalizedString("action.common.message.failedToReadFolderContents", toCompress.toFile().getPath()));
					}
				} else {
					ZipArchiveEntry newEntry = new ZipArchiveEntry(toCompress.toFile(), parentPath + toCompress.getFileName());
					setFileTimes(toCompress, newEntry);
					setPosixFileAttributes(toCompress, newEntry);
					aos.putArchiveEntry(newEntry);

					// Only regular files get content; other non-folder paths are stored as empty
					// entries.
					if (toCompress.toFile().isFile()) {
						try (InputStream input = Files.newInputStream(toCompress)) {
							IOUtils.copy(input, aos);
						}
					}

					aos.closeArchiveEntry();
				}
			} catch (IOException e) {
				if (!ignoreErrors) {
					throw new ActionExecutionException(getLocalizedString("action.CompressFilesAction.message.failedToCompressFileOrFolder", toCompress));
				}
			}
		} else if (!ignoreErrors) {
			throw new ActionExecutionException(getLocalizedString("action.CompressFilesAction.message.fileOrFolderDoesNotExist", toCompress));
		}
	}

	private void setFileTimes(Path toCompress, ZipArchiveEntry newEntry) throws IOException {
		BasicFileAttributeView bfav = Files.getFileAttributeView(toCompress, BasicFileAttributeView.class);
		newEntry.setCreationTime(bfav.readAttributes().creationTime());
		newEntry.setLastModifiedTime(bfav.readAttributes().lastModifiedTime());
		newEntry.setLastAccessTime(bfav.readAttributes().lastAccessTime());
	}

	// On file systems without POSIX attributes the view is null and the entry gets no Unix mode.
	// Each permission ORs its bit into 0x8000: owner read and write, group read and others read
	// give 0x100|0x080|0x020|0x004 = 0x1A4, so the mode is 0x81A4.
	private void setPosixFileAttributes(Path toCompress, ZipArchiveEntry newEntry) throws IOException {
		PosixFileAttributeView pfav = Files.getFileAttributeView(toCompress, PosixFileAttributeView.class);

		if (pfav != null) {
			int mode = 0x8000;
			Set<PosixFilePermission> permissions = pfav.readAttributes().permissions();

			for (PosixFilePermission posixFilePermission : permissions) {
				mode |= getPosixFilePermissionValue(posixFilePermission);
			}

			newEntry.setUnixMode(mode);
		}
	}

	// Returns the Unix permission bit for each permission, from octal 0400 for owner read down to
	// 0001 for others execute.
	private int getPosixFilePermissionValue(PosixFilePermission posixFilePermission) {
		switch (posixFilePermission) {
			case OWNER_READ:
				return 0x100;

			case OWNER_WRITE:
				return 0x080;

			case OWNER_EXECUTE:
				return 0x040;

			case GROUP_READ:
				return 0x020;

			case GROUP_WRITE:
				return 0x010;

			case GROUP_EXECUTE:
				return 0x008;

			case OTHERS_READ:
				return 0x004;

			case OTHERS_WRITE:
				return 0x002;

			case OTHERS_EXECUTE:
				return 0x001;

			default:
				throw new IllegalArgumentException("Unexpected PosixFilePermission " + posixFilePermission);
		}
	}

}
