/*
 * Extracts ZIP archives from the input list, either next to each archive or into a fresh folder
 * per archive, and returns what was written at the top level. run reads three string options and
 * passes each non-directory input to decompressFile through processFiles. decompressFile walks the
 * entries, and writeEntryContents writes each one and applies its times and POSIX permissions.
 * Folder entries are collected in a shared list, and their times are set again once all archives
 * are done. Failures travel as IOExceptions, which run turns into a localized
 * ActionExecutionException unless errors are ignored.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

@ActionMetadata
(
        copyright = "(c) 2017, 2018, 2019 Sample Developer",
        version = 1.1f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DecompressFilesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DecompressFilesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_decompress_files.png",
        categories = "filesAndFolders"
)
public class DecompressFilesAction extends AbstractFileHandlingAction<List<File>, List<File>> {
    // These are configuration keys. Each option is on only when its value is the String "true", so
    // a missing key or a non-String value such as Boolean.TRUE leaves it off.
    public static final String REPLACE_EXISTING = "replaceExisting";
    public static final String IGNORE_ERRORS = "ignoreErrors";
    public static final String CREATE_NEW_FOLDER = "createNewFolder";

    @Override
    public Action.ActionResult<List<File>> run(ActionContext context, Map<String, Object> configuration, List<File> filesToDecompress) throws InterruptedException, ActionExecutionException {
        List<File> decompressedFiles = new ArrayList<>();

        if (filesToDecompress != null) {
            boolean replace = "true".equals(configuration.get(REPLACE_EXISTING));
            boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));
            boolean createNewFolder = "true".equals(configuration.get(CREATE_NEW_FOLDER));

            try {
                // Shared by every archive in this run, so folder times can be re-applied after all
                // files have been written.
                final List<PostProcessingEntry> postProcessingEntries = new ArrayList<>();

                decompressedFiles.addAll(
                        processFiles(
                                filesToDecompress,
                                new FileProcessor() {
                                    @Override
                                    public List<File> process(File file) throws IOException, InterruptedException {
                                        // Only files are treated as archives. A folder input
                                        // contributes nothing here, and the folder hooks below
                                        // also return nothing.
                                        if (!file.isDirectory()) {
                                            return decompressFile(file.toPath(), replace, ignoreErrors, createNewFolder, postProcessingEntries);
                                        } else {
                                            return Collections.emptyList();
                                        }
                                    }

                                    @Override
                                    public List<File> preprocessFolder(File file) {
                                        return Collections.emptyList();
                                    }

                                    @Override
                                    public List<File> postprocessFolder(File file) {
                                        return Collections.emptyList();
                                    }
                                },
                                ignoreErrors,
                                false,
                                false
                        )
                );

                // Writing files into a folder changes that folder's modification time, so the
                // times set when the folder entry was written are set again here. Failures are
                // skipped because the contents are already in place.
                for (PostProcessingEntry entry : postProcessingEntries) {
                    try {
                        setFileTimes(entry.entry, entry.target);
                    } catch (IOException exception) {
                        // ignore
                    }
                }
            } catch (ProcessingException exception) {
                // If processFiles throws, nothing was added to decompressedFiles and folder times
                // are not re-applied, so with ignoreErrors the action returns an empty list.
                // Otherwise, an access-denied cause gets a message naming the file, and any other
                // cause passes on its own message.
                if (!ignoreErrors) {
                    if (exception.getCause() instanceof AccessDeniedException) {
                        throw new ActionExecutionException(getLocalizedString("action.common.message.accessDenied", exception.getFile().getPath()));
                    } else {
                        throw new ActionExecutionException(exception.getLocalizedMessage());
                    }
                }
            }
        }

        return new Action.ActionResult<>(decompressedFiles);
    }

    // Extracts one archive and returns either the single enclosing folder (when createNewFolder is
    // set) or the top-level files and folders written next to the archive. With ignoreErrors, an
    // unreadable or failing entry is skipped and the remaining entries are still extracted.
    private List<File> decompressFile(Path source, boolean replace, boolean ignoreErrors, boolean createNewFolder, List<PostProcessingEntry> postProcessingEntries) throws InterruptedException, IOException {
        List<File> decompressedFiles = new ArrayList<>();

        Path parentPath;

        if (createNewFolder) {
            // In this mode the new folder is the only reported item, and the per-entry results
            // below are discarded.
            parentPath = createEnclosingFolder(source);
            decompressedFiles.add(parentPath.toFile());
        } else {
            // getParent is null for a bare relative archive name, and writeEntryContents handles
            // that case separately.
            parentPath = source.getParent();
        }

        // try-with-resources closes the archive even when an entry error or an interrupt leaves
        // the loop.
        try (ZipFile zipFile = new ZipFile(source.toFile())) {
            Enumeration<ZipArchiveEntry> zipArchiveEntriesEnum = zipFile.getEntries();

            while (zipArchiveEntriesEnum.hasMoreElements()) {
                // Checked once per entry, so a cancel request stops extraction between entries.
                // Thread.interrupted clears the flag, leaving the thrown InterruptedException as
                // the signal.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                ZipArchiveEntry entry = zipArchiveEntriesEnum.nextElement();

                // canReadEntryData is false for entries the library cannot decode. Without
                // ignoreErrors, such an entry aborts this archive.
                if (zipFile.canReadEntryData(entry)) {
                    try (InputStream entryStream = zipFile.getInputStream(entry)) {
                        if (createNewFolder) {
                            writeEntryContents(replace, parentPath, entry, entryStream, postProcessingEntries);
                        } else {
                            decompressedFiles.addAll(writeEntryContents(replace, parentPath, entry, entryStream, postProcessingEntries));
                        }
                    } catch (IOException exception) {
                        // The entry stream is closed before the rethrow, and the ZipFile is closed
                        // as the exception leaves the outer block.
                        if (!ignoreErrors) {
                            throw exception;
                        }
                    }
                } else {
                    if (!ignoreErrors) {
                        throw new IOException(getLocalizedString("action.DecompressFilesAction.message.failedToDecompressFile", entry.getName()));
                    }
                }
            }
        }

        return decompressedFiles;
    }

    // Derives a folder name from the archive name, adds a number until the name is unused, then
    // creates the folder. For example, /tmp/photos.zip gives /tmp/photos, or /tmp/photos 1 and
    // then /tmp/photos 2 when those already exist. Tool.app.zip gives Tool, because ".app" is
    // stripped after ".zip".
    private Path createEnclosingFolder(Path source) {
        String newFolderName = source.toFile().getName();

        // The .zip test ignores case, so PHOTOS.ZIP becomes PHOTOS, while the .app test below is
        // case-sensitive. Other names, such as data.jar, get a space and a localized label
        // appended.
        if (newFolderName.toLowerCase().endsWith(".zip")) {
            newFolderName = newFolderName.substring(0, newFolderName.length() - 4);
        } else {
            newFolderName += " " + getLocalizedString("action.DecompressFilesAction.label.decompressedArchive");
        }
        if (newFolderName.endsWith(".app")) {
            newFolderName = newFolderName.substring(0, newFolderName.length() - 4);
        }

        Path parentPath = source.getParent();

        // A bare archive name has no parent, so the folder is created relative to the working
        // directory.
        if (parentPath == null) {
            parentPath = Paths.get(newFolderName);
        } else {
            parentPath = parentPath.resolve(newFolderName);
        }

        if (parentPath.toFile().exists()) {
            Path newParentPath = parentPath;

            int copyNumber = 0;

            // Numbers are appended to the unnumbered path, not to the previous attempt, so names
            // go "photos 1", "photos 2" rather than "photos 1 2".
            while (newParentPath.toFile().exists()) {
                copyNumber++;
                newParentPath = Paths.get(parentPath.toFile().getPath() + " " + copyNumber);
            }

            parentPath = newParentPath;
        }

        parentPath.toFile().mkdirs();

        return parentPath;
    }

    // Writes one entry below parentPath and returns the top-level item it belongs to. For example,
    // entry docs/a.txt under /tmp reports /tmp/docs rather than the file itself. Throws
    // IOException when the entry resolves outside parentPath, or when the target exists and
    // replace is false.
    private List<File> writeEntryContents(boolean replace, Path parentPath, ZipArchiveEntry entry, InputStream is,
                                          List<PostProcessingEntry> postProcessingEntries) throws IOException {
        List<File> decompressedFiles = new ArrayList<>();

        Path target;

        if (parentPath != null) {
            target = parentPath.resolve(entry.getName());
        } else {
            // Without a parent, the entry name is prefixed with File.separator, which makes it an
            // absolute path.
            target = Paths.get(File.separator + entry.getName());
        }

        // Reject entries that would be written outside the target folder
        if (parentPath != null && !target.normalize().startsWith(parentPath.normalize())) {
            throw new IOException(getLocalizedString("action.DecompressFilesAction.message.failedToDecompressFile", entry.getName()));
        }

        // With replace off, an existing target throws fileOrFolderExists, which decompressFile
        // rethrows unless errors are ignored.
        if (replace || !target.toFile().exists()) {
            // ZIP folder entries end with "/". They are created as folders and queued so run can
            // reset their times after their contents have been written.
            if (entry.getName().endsWith("/")) {
                target.toFile().mkdirs();

                PostProcessingEntry postProcessingEntry = new PostProcessingEntry();
                postProcessingEntry.entry = entry;
                postProcessingEntry.target = target;

                postProcessingEntries.add(postProcessingEntry);
            } else {
                // Parents are created because an archive can list a file before its folder entry,
                // or without one at all.
                if (target.getParent() != null) {
                    target.toFile().getParentFile().mkdirs();
                }

                // TRUNCATE_EXISTING matters in replace mode, so that a shorter entry does not
                // leave old bytes at the end of an existing file.
                try (OutputStream os = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    IOUtils.copy(is, os);
                }
            }

            // Only targets that now exist get times, permissions and a place in the result.
            if (target.toFile().exists()) {
                setFileTimes(entry, target);
                setPosixFilePermissions(entry, target);

                // Entry names use "/" as separator, so the text before the first "/" is the
                // top-level folder. The path is rebuilt with File.separator for the platform.
                if (entry.getName().indexOf('/') != -1) {
                    File rootFolder = new File((parentPath != null ? parentPath.toString() : "") + File.separator + entry.getName().substring(0, entry.getName().indexOf('/')));

                    if (!decompressedFiles.contains(rootFolder)) {
                        decompressedFiles.add(rootFolder);
                    }
                } else if (!decompressedFiles.contains(target.toFile())) {
                    decompressedFiles.add(target.toFile());
                }
            }
        } else {
            throw new IOException(getLocalizedString("action.common.message.fileOrFolderExists", target.toFile().getPath()));
        }

        return decompressedFiles;
    }

    // Applies the entry's Unix mode only where the file system offers a POSIX attribute view, and
    // only when the entry carries a non-zero mode.
    private void setPosixFilePermissions(ZipArchiveEntry entry, Path target) throws IOException {
        PosixFileAttributeView pfav = Files.getFileAttributeView(target, PosixFileAttributeView.class);
        if (pfav != null && entry.getUnixMode() != 0) {
            int unixMode = entry.getUnixMode();

            Set<PosixFilePermission> permissions = new HashSet<>();

            for (PosixFilePermission permission : PosixFilePermission.values()) {
                if (hasPosixFilePermission(unixMode, permission)) {
                    permissions.add(permission);
                }
            }

            pfav.setPermissions(permissions);
        }
    }

    // Copies the modification, access and creation times from the entry onto the written file or
    // folder.
    private void setFileTimes(ZipArchiveEntry entry, Path target) throws IOException {
        BasicFileAttributeView bfav = Files.getFileAttributeView(target, BasicFileAttributeView.class);

        bfav.setTimes(entry.getLastModifiedTime(), entry.getLastAccessTime(), entry.getCreationTime());
    }

    // Tests the nine low bits of the mode: owner in bits 8 to 6, group in bits 5 to 3, others in
    // bits 2 to 0. For example, 0755 is binary 111 101 101, so OWNER_READ (bit 8) is set,
    // GROUP_WRITE (bit 4) is clear and OTHERS_EXECUTE (bit 0) is set. Bits above bit 8 are never
    // examined.
    private boolean hasPosixFilePermission(int unixMode, PosixFilePermission permission) {
        switch (permission) {
            case OWNER_READ:
                return (unixMode >>> 8 & 1) != 0;
            case OWNER_WRITE:
                return (unixMode >>> 7 & 1) != 0;
            case OWNER_EXECUTE:
                return (unixMode >>> 6 & 1) != 0;
            case GROUP_READ:
                return (unixMode >>> 5 & 1) != 0;
            case GROUP_WRITE:
                return (unixMode >>> 4 & 1) != 0;
            case GROUP_EXECUTE:
                return (unixMode >>> 3 & 1) != 0;
            case OTHERS_READ:
                return (unixMode >>> 2 & 1) != 0;
            case OTHERS_WRITE:
                return (unixMode >>> 1 & 1) != 0;
            case OTHERS_EXECUTE:
                return (unixMode & 1) != 0;
            default:
                throw new IllegalArgumentException("Unexpected PosixFilePermission " + permission);
        }
    }

    // Pairs a folder entry with the path it was written to, for the time pass that runs after
    // extraction.
    private static class PostProcessingEntry {
        private ZipArchiveEntry entry;
        private Path target;
    }
}
