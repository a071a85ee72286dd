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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * An action that replaces a given string with another string in files.
 */
@ActionMetadata(
        copyright = "(c) 2017, 2018, 2019 Alex Example",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.ReplaceTextInFilesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.ReplaceTextInFilesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_replace.png",
        categories = {"filesAndFolders", "text"})
public class ReplaceTextInFilesAction extends AbstractFileHandlingAction<List<File>, List<File>> {

    /**
     * Key for the text to find configuration value.
     */
    public static final String TEXT_TO_FIND = "textToFind";

    /**
     * Key for the replacement configuration value.
     */
    public static final String REPLACEMENT = "replacement";

    @Override
    public Action.ActionResult<List<File>> run(final ActionContext context,
            final Map<String, Object> configuration, final List<File> files)
            throws InterruptedException, ActionExecutionException {
        List<File> processedFiles = new ArrayList<File>();
        if (files != null) {
            try {
                final byte[] textToFind = context.getActionToolbox().replaceTextVariables(
                        (String) configuration.get(TEXT_TO_FIND)).getBytes("UTF-8");
                final byte[] replacement = context.getActionToolbox().replaceTextVariables(
                        (String) configuration.get(REPLACEMENT)).getBytes("UTF-8");

                if (textToFind.length > 0) {
                    /*
                     * Process all given files and replace the text.
                     */
                    processedFiles = processFiles(files, new FileProcessor() {

                        @Override
                        public List<File> preprocessFolder(final File file) throws IOException,
                                InterruptedException {
                            return null;
                        }

                        @Override
                        public List<File> process(final File file) throws IOException,
                                InterruptedException {
                            List<File> processedFiles = new ArrayList<File>();

                            /*
                             * This action can't process directories.
                             */
                            if (!file.isDirectory()) {

                                boolean occurrenceReplaced = false;

                                /*
                                 * We create a backup of the original file in the file's directory.
                                 */
                                File backupFile;
                                String backupPrefix = file.getName().length() < 3 ? file.getName()
                                        + "___" : file.getName();
                                if (file.getParentFile() != null) {
                                    backupFile = File.createTempFile(backupPrefix, ".tmp",
                                            file.getParentFile());
                                } else {
                                    backupFile = File.createTempFile(backupPrefix, ".tmp", file
                                            .getAbsoluteFile().getParentFile());
                                }

                                /*
                                 * The freshly created backup file is deleted again so that the
                                 * original file can be moved to its name instead of being copied.
                                 */
                                backupFile.delete();

                                if (file.renameTo(backupFile)) {

                                    // Create a temporary output stream
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                    /*
                                     * How many bytes are equal to the searched text.
                                     */
                                    int seachStringIndex = 0;

                                    try {
                                        try (InputStream inputStream = new FileInputStream(
                                                backupFile)) {
                                            try (OutputStream outputStream = new FileOutputStream(
                                                    file, false)) {

                                                /*
                                                 * The read buffer holds twice the length of the
                                                 * search string.
                                                 */
                                                byte[] buffer = new byte[textToFind.length * 2];
                                                int len;
                                                while ((len = inputStream.read(buffer)) != -1) {
                                                    if (Thread.interrupted()) {
                                                        throw new InterruptedException();
                                                    }

                                                    /*
                                                     * Write the file's byte data including
                                                     * replacements into the output file.
                                                     */
                                                    Deque<Byte> bytes = new ArrayDeque<Byte>();
                                                    for (int index = 0; index < len; index++) {
                                                        bytes.add(buffer[index]);
                                                    }
                                                    while (!bytes.isEmpty()) {
                                                        byte currentByte = bytes.poll();

                                                        /*
                                                         * Is the current byte part of the search
                                                         * string?
                                                         */
                                                        if (currentByte == textToFind[seachStringIndex]) {
                                                            seachStringIndex++;

                                                            /*
                                                             * Even if we know now that the
                                                             * beginning of the match equals the
                                                             * search string, we do not know if the
                                                             * end is also equal. We have to buffer
                                                             * the current byte.
                                                             */
                                                            if (seachStringIndex < textToFind.length) {
                                                                baos.write(currentByte);
                                                            }

                                                            /*
                                                             * The whole search string was found.
                                                             */
                                                            else {
                                                                // Write the replacement
                                                                outputStream.write(replacement);
                                                                occurrenceReplaced = true;
                                                                // Reset the index of the match
                                                                seachStringIndex = 0;
                                                                // Reset the buffer
                                                                if (baos.size() > 0) {
                                                                    baos = new ByteArrayOutputStream();
                                                                }
                                                            }
                                                        }

                                                        /*
                                                         * The byte does not match (any longer) the
                                                         * search string.
                                                         */
                                                        else {
                                                            seachStringIndex = 0;

                                                            /*
                                                             * We have to write the buffer's first
                                                             * byte; the rest of the buffer and the
                                                             * byte may start a match and are tried
                                                             * again. Else we write the byte.
                                                             */
                                                            if (baos.size() > 0) {
                                                                byte[] buffered = baos.toByteArray();
                                                                outputStream.write(buffered[0]);
                                                                baos = new ByteArrayOutputStream();
                                                                bytes.addFirst(currentByte);
                                                                for (int index = buffered.length - 1; index > 0; index--) {
                                                                    bytes.addFirst(buffered[index]);
                                                                }
                                                            } else {
                                                                outputStream.write(currentByte);
                                                            }
                                                        }
                                                    }
                                                }

                                                /*
                                                 * If EOF is reached, the remaining buffered content
                                                 * is written.
                                                 */
                                                outputStream.write(baos.toByteArray());
                                            }
                                        }
                                    } catch (IOException | InterruptedException error) {
                                        /*
                                         * As an error occurs, the backup file should be restored to
                                         * let the saved data stay in its original state.
                                         */
                                        file.delete();
                                        backupFile.renameTo(file);
                                        throw error;
                                    }

                                    /*
                                     * Processing has finished successfully at this point, so we can
                                     * delete the backup.
                                     */
                                    backupFile.delete();

                                    if (occurrenceReplaced) {
                                        processedFiles.add(file);
                                    }
                                }
                            }

                            return processedFiles;
                        }

                        @Override
                        public List<File> postprocessFolder(final File file) throws IOException,
                                InterruptedException {
                            return null;
                        }

                    }, false, false, false);
                }

            } catch (ProcessingException | UnsupportedEncodingException error) {
                throw new ActionExecutionException(error.getLocalizedMessage());
            }
        }

        return new Action.ActionResult<List<File>>(processedFiles);
    }

}
