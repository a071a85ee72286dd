/*
 * Unpacks each zip archive in the input list into the folder that holds that archive and returns
 * the top-level files and folders it wrote. run reads two flags from the configuration and passes
 * them to processFiles, then wraps the collected list in an ActionResult. The per-file callback
 * opens each non-directory file as a ZipInputStream and hands it to decompressFile. decompressFile
 * copies each entry to disk, skipping entries that already exist unless replacing is on, and stops
 * with InterruptedException when the thread is interrupted.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Task action that supports decompressing (zip) file with an option to replace existing files.
 * 
 */
@ActionMetadata(copyright = "(c) 2017 Example Author", version = 1.0f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.DecompressFilesActionConfigurator",
    properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.DecompressFilesAction", categories = "filesAndFolders",
    icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_decompress_files.png")
public class DecompressFilesAction extends AbstractFileHandlingAction<List<File>, List<File>> {

  /**
   * Configuration keys; the action reads each one as the String "true" or anything else.
   */
  public static final String REPLACE_EXISTING = "replaceExisting";
  public static final String IGNORE_ERRORS = "ignoreErrors";

  /**
   * Used both as the copy buffer size and as the BufferedOutputStream buffer size.
   */
  private static final int BUFFER_LEN = 4096;

  @Override
  public Action.ActionResult<List<File>> run(final ActionContext context, final Map<String, Object> configuration, final List<File> filesToDecompress)
      throws InterruptedException, ActionExecutionException {

    final List<File> decompressedFiles = new ArrayList<File>();
    if (filesToDecompress != null) {

      // Only the String "true" turns a flag on; a missing key, a Boolean TRUE or any other value
      // counts as false.
      final boolean replace = "true".equals(configuration.get(REPLACE_EXISTING));
      final boolean ignoreErrors = "true".equals(configuration.get(IGNORE_ERRORS));

      try {

        // Directories are never opened as archives, because process returns null for them and both
        // folder hooks return null.
        decompressedFiles.addAll(this.processFiles(filesToDecompress, new FileProcessor() {

          @Override
          public List<File> process(File file) throws IOException, InterruptedException {

            if (!file.isDirectory()) {

              // Both streams are closed when decompressFile returns or throws, so an archive is
              // never left open.
              try (FileInputStream fis = new FileInputStream(file); ZipInputStream zis = new ZipInputStream(fis)) {

                return decompressFile(file.toPath(), zis, replace, ignoreErrors);
              }
            }
            return null;
          }

          @Override
          public List<File> preprocessFolder(File folder) {
            return null;
          }

          @Override
          public List<File> postprocessFolder(File folder) {
            return null;
          }
        }, ignoreErrors, false, false));
      } catch (ProcessingException error) {
        // When errors are ignored, the addAll above never ran, so the result is an empty list
        // rather than a partial one.
        if (!ignoreErrors) {
          throw new ActionExecutionException(error.getLocalizedMessage());
        }
      }
    }
    // A null input list also yields an empty list, not a null result.
    return new Action.ActionResult<List<File>>(decompressedFiles);
  }

  private List<File> decompressFile(Path zipFile, ZipInputStream zis, boolean replace, boolean ignoreErrors)
      throws InterruptedException, FileNotFoundException, IOException {
    List<File> decompressedFiles = new ArrayList<File>();

    // Stays empty when the archive path has no parent.
    String filePath = "";
    if (zipFile.toFile().getParent() != null) {
      filePath = zipFile.toFile().getParent();
    }

    String targetFolderPath = new File(filePath + File.separator).getCanonicalPath();
    // getCanonicalPath drops the trailing separator except for a root, so one is appended. With
    // target "/data", a file at "/data2/x" would pass the startsWith check; with "/data/" it
    // fails.
    if (!targetFolderPath.endsWith(File.separator)) {
      targetFolderPath += File.separator;
    }

    ZipEntry entry;

    while ((entry = zis.getNextEntry()) != null) {

      // Interruption is checked once per entry, so a single large entry is copied to the end
      // before this check runs. Thread.interrupted also clears the flag.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }

      // Worked example: for /data/a.zip, filePath is "/data"; the entry "../x" canonicalises to
      // "/x", which does not start with "/data/" and is skipped below.
      File unzippedFile = new File(filePath + File.separator + entry.getName());
      // Skip entries that would end up outside of the target folder
      if (!unzippedFile.getCanonicalPath().startsWith(targetFolderPath)) {
        continue;
      }
      // An existing file that is skipped is also left out of the returned list.
      if (unzippedFile.exists() && !replace) {
        continue;
      }

      // Zip directory entries end with "/" and only create the folder.
      if (entry.getName().endsWith("/")) {
        unzippedFile.mkdirs();
      } else {
        // A file entry can come before any entry for its folder, so the parents are created here.
        if (unzippedFile.getParent() != null) {
          unzippedFile.getParentFile().mkdirs();
        }

        try (FileOutputStream fos = new FileOutputStream(unzippedFile); BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_LEN)) {
          byte[] buffer = new byte[BUFFER_LEN];
          int len;
          // zis.read returns -1 at the end of the current entry, not at the end of the archive, so
          // this copies one entry only.
          while ((len = zis.read(buffer, 0, BUFFER_LEN)) != -1) {
            bos.write(buffer, 0, len);
          }
        }
      }

      // Only the top-level item is recorded. "docs/a/b.txt" adds filePath/docs, and "readme.txt"
      // adds the file itself. The contains checks keep each item once.
      if (entry.getName().indexOf("/") != -1) {
        final File rootFolder = new File(filePath + File.separator + entry.getName().substring(0, entry.getName().indexOf("/")));
        if (!decompressedFiles.contains(rootFolder)) {
          decompressedFiles.add(rootFolder);
        }
      } else if (!decompressedFiles.contains(unzippedFile)) {
        decompressedFiles.add(unzippedFile);
      }
    }

    return decompressedFiles;

  }
}
