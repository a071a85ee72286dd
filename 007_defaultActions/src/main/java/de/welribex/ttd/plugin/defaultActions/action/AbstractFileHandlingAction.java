package de.welribex.ttd.plugin.defaultActions.action;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Base class for several file processing actions. It allows the visit of any number of {@link File} objects and their
 * children and passes each visited object to the current {@link FileProcessor} which processes each item based on its
 * implementation.
 * </p>
 * <p>
 * If you need to process folders and their children in a recursive way it may be helpful to subclass this class and
 * call the {@link #processFiles(List, FileProcessor, boolean, boolean, boolean)} or
 * {@link #processFiles(File[], FileProcessor, boolean, boolean, boolean)} methods.
 * </p>
 * 
 * @param <I>
 *        The accepted type of the first argument of the {@link #run(ActionContext, Map, Object)} method
 * 
 * @param <O>
 *        The expected return type of the {@link #run(ActionContext, Map, Object)} method
 */
public abstract class AbstractFileHandlingAction<I, O> extends AbstractLocalizedSingleInputAction<I, O> {
    /**
     * One shared instance for all subclasses. DefaultProcessor has no fields, so sharing it
     * carries no per-call state.
     */
    protected static final FileProcessor              DEFAULT_PROCESSOR = new DefaultProcessor();

    /**
     *
     * Processes a {@link File} array using the given {@link FileProcessor}.
     * 
     * @param files
     *        an array of {@link File}.
     * 
     * @param processor
     *        a {@link FileProcessor} which processes or cares about each visited file and folder and therefore lets
     *        this InputAction have different use cases
     * 
     * @param ignoreErrors
     *        whether or not errors should be ignored during file processing
     * 
     * @param collectAllFiles
     *        if true this method will also return the files resulting from processing the contents of folders
     * 
     * @param processDirectories
     *        if false the contents of visited folders will not be processed
     * 
     * @return a list with all processed, optionally ignored, files
     * @throws ProcessingException
     *         will be thrown if a file could not be processed and ignoreErrors is false
     * 
     * @throws InterruptedException
     *         in the event the task was interrupted
     */
    protected List<File> processFiles(final File[] files, final FileProcessor processor, final boolean ignoreErrors,
            final boolean collectAllFiles, final boolean processDirectories) throws ProcessingException, InterruptedException {
        // Arrays.asList wraps the array rather than copying it. A null array throws
        // NullPointerException here.
        return processFiles(Arrays.asList(files), processor, ignoreErrors, collectAllFiles, processDirectories);
    }

    /**
     *
     * Processes a {@link List} of {@link File} objects using the given {@link FileProcessor}.
     * 
     * @param files
     *        a {@link List} of {@link File}s.
     * 
     * @param processor
     *        a {@link FileProcessor} which processes or cares about each visited file and folder and therefore lets
     *        this InputAction have different use cases
     * 
     * @param ignoreErrors
     *        whether or not errors should be ignored during file processing
     * 
     * @param collectAllFiles
     *        if true this method will also return the files resulting from processing the contents of folders
     * 
     * @param processDirectories
     *        if false the contents of visited folders will not be processed
     * 
     * @return a list with all processed, optionally ignored, files
     * @throws ProcessingException
     *         will be thrown if a file could not be processed and ignoreErrors is false
     * 
     * @throws InterruptedException
     *         in the event the task was interrupted
     */
    protected List<File> processFiles(final List<File> files, final FileProcessor processor, final boolean ignoreErrors,
            final boolean collectAllFiles, final boolean processDirectories) throws ProcessingException, InterruptedException {
        // Results keep first-seen order. Each contains check scans the whole list, so removing
        // duplicates grows quadratically with the number of results.
        List<File> processedFiles = new ArrayList<File>();

        for (File file : files) {
            // Thread.interrupted clears the flag, so the interrupt is turned into an exception
            // here rather than lost. The check runs once per entry, before any work on it.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Null entries are skipped silently, even when ignoreErrors is false.
            if (file != null) {
                if (file.exists()) {
                    // preprocess directories
                    if (file.isDirectory()) {
                        try {
                            List<File> resultingFiles;

                            // The order for a folder is: preprocessFolder, process, then its
                            // children, then postprocessFolder. A null result adds nothing.
                            if ((resultingFiles = processor.preprocessFolder(file)) != null) {
                                for (File resultingFile : resultingFiles) {
                                    // Duplicates are found with File.equals, which compares
                                    // pathnames. So "a/b" and "./a/b" both end up in the list.
                                    if (!processedFiles.contains(resultingFile)) {
                                        processedFiles.add(resultingFile);
                                    }
                                }
                            }
                        } catch (IOException exception) {
                            // With ignoreErrors, a failed preprocess still lets process and the
                            // descent into children run.
                            if (!ignoreErrors) {
                                throw new ProcessingException(getLocalizedString("action.common.message.failedToProcess", file.getPath()),
                                        file, exception);
                            }
                        }
                    }

                    // process folder or file
                    try {
                        List<File> resultingFiles;

                        if ((resultingFiles = processor.process(file)) != null) {
                            for (File resultingFile : resultingFiles) {
                                if (!processedFiles.contains(resultingFile)) {
                                    processedFiles.add(resultingFile);
                                }
                            }
                        }
                    } catch (IOException exception) {
                        if (!ignoreErrors) {
                            throw new ProcessingException(getLocalizedString("action.common.message.failedToProcess", file.getPath()),
                                    file, exception);
                        }
                    }

                    // process contents in case of a directory
                    if (file.isDirectory()) {
                        // When processDirectories is false, children are not visited, but
                        // postprocessFolder still runs.
                        if (processDirectories) {
                            // listFiles returns null when the folder cannot be read.
                            final File[] subFiles = file.listFiles();
    
                            if (subFiles != null) {
                                // Child results are appended as the recursive call returns them.
                                // That call removes duplicates only within its own list, not
                                // against entries already collected here.
                                if (collectAllFiles) {
                                    // process all sub files and collect their results
                                    processedFiles.addAll(processFiles(subFiles, processor, ignoreErrors, collectAllFiles,
                                            processDirectories));
                                } else {
                                    // Children are still processed for their side effects, but
                                    // their results are dropped. Only results produced for the
                                    // top-level entries are returned.
                                    processFiles(subFiles, processor, ignoreErrors, collectAllFiles, processDirectories);
                                }
                            } else if (!ignoreErrors) {
                                // Throwing here skips postprocessFolder for this folder.
                                throw new ProcessingException(
                                        getLocalizedString("action.common.message.failedToReadFolderContents", file.getPath()),
                                        file);
                            }
                        }

                        try {
                            List<File> resultingFiles;

                            // Runs only after every child has been handled.
                            if ((resultingFiles = processor.postprocessFolder(file)) != null) {
                                for (File resultingFile : resultingFiles) {
                                    if (!processedFiles.contains(resultingFile)) {
                                        processedFiles.add(resultingFile);
                                    }
                                }
                            }
                        } catch (IOException exception) {
                            if (!ignoreErrors) {
                                throw new ProcessingException(getLocalizedString("action.common.message.failedToProcess", file.getPath()),
                                        file, exception);
                            }
                        }
                    }
                } else if (!ignoreErrors) {
                    // handle missing file
                    throw new ProcessingException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist", file.getPath()), file);
                }
            }
        }

        // Empty input gives an empty list, never null.
        return processedFiles;
    }

    /**
     * A {@link FileProcessor} which returns each processed file unchanged and ignores folder pre- and postprocessing.
     */
    private static class DefaultProcessor implements FileProcessor {
        /**
         * A null result means folders add nothing of their own. process returns the file itself,
         * so with this processor the result is just the visited paths.
         */
        @Override
        public List<File> preprocessFolder(final File file) throws IOException, InterruptedException {
            return null;
        }

        @Override
        public List<File> process(final File file) throws IOException, InterruptedException {
            List<File> files = new ArrayList<File>();

            files.add(file);

            return files;
        }

        @Override
        public List<File> postprocessFolder(final File file) throws IOException, InterruptedException {
            return null;
        }
    }

    /**
     * Processes folder or files and returns a {@link List} of result {@link File} objects.
     */
    protected static interface FileProcessor {
        /**
         * Processes a folder before processing its content.
         * 
         * @param file
         *        the folder which should be processed
         * 
         * @return list of result files which should be included in the result file set or null
         * 
         * @throws IOException
         *         in the event of errors in the underlying I/O subsystem or in case of missing access rights
         * 
         * @throws InterruptedException
         *         in the event the task was interrupted
         */
        public List<File> preprocessFolder(final File file) throws IOException, InterruptedException;

        /**
         * Processes a file or folder after a potential content preprocessing.
         * 
         * @param file
         *        the folder or file which should be processed
         * 
         * @return list of result files which should be included in the result file set or null
         * 
         * @throws IOException
         *         in the event of errors in the underlying I/O subsystem or in case of missing access rights
         * 
         * @throws InterruptedException
         *         in the event the task was interrupted
         */
        public List<File> process(final File file) throws IOException, InterruptedException;

        /**
         * Processes a folder after processing its content.
         * 
         * @param file
         *        the folder which should be processed
         * 
         * @return list of result files which should be included in the result file set or null
         * 
         * @throws IOException
         *         in the event of errors in the underlying I/O subsystem or in case of missing access rights
         * 
         * @throws InterruptedException
         *         in the event the task was interrupted
         */
        public List<File> postprocessFolder(final File file) throws IOException, InterruptedException;
    }

    /**
     * Thrown if an error occurs during file processing.
     */
    static class ProcessingException extends Exception {
        private File file;

        /**
         * Constructs a new exception with the specified detail message. The cause is not initialized.
         * 
         * @param message
         *        the detail message
         * 
         * @param file
         *        the file which could not be processed
         */
        public ProcessingException(final String message, final File file) {
            super(message);

            this.file = file;
        }

        /**
         * Constructs a new exception with the specified detail message and cause.
         * 
         * @param message
         *        the detail message
         * 
         * @param file
         *        the file which could not be processed
         * 
         * @param cause
         *        the cause
         */
        public ProcessingException(final String message, final File file, final Throwable cause) {
            super(message, cause);

            this.file = file;
        }

        /**
         * Returns the file which could not be processed.
         * 
         * @return the file which could not be processed
         */
        public File getFile() {
            return file;
        }
    }
}
