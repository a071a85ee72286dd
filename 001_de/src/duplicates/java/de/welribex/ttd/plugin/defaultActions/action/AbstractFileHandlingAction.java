package de.welribex.ttd.plugin.defaultActions.action;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base for actions that walk files and folders through a FileProcessor and collect the files its
 * callbacks return.
 */
public abstract class AbstractFileHandlingAction<Input, Output> extends AbstractLocalizedAction<Input, Output> {
	
	/**
	 * This processor returns each entry unchanged, so with collectAllFiles it yields every visited
	 * file and folder.
	 */
	protected static final FileProcessor DEFAULT_PROCESSOR = new DefaultProcessor();
	
	
	/**
	 * Processes a set of files/folders
	 * @param files Array of files to pass
	 * @param processor Processor implementation to treat files
	 * @param ignoreErrors Specifies whether to ignore errors or not
	 * @param collectAllFiles TRUE if a list of all processed files that were returned by the FileProcessor methods should be returned, FALSE if only a list of top-level files should be returned
	 * @param processDirectories TRUE if directories should be processed recursively by the specified FileProcessor
	 * @return A list of all processed files, depending on {@code collectAllFiles}
	 * @throws ProcessingException
	 * @throws InterruptedException
	 */
	protected List<File> processFiles(File[] files, FileProcessor processor, boolean ignoreErrors, boolean collectAllFiles, boolean processDirectories) throws ProcessingException, InterruptedException {
		// This only wraps the array as a list. Recursion into folder contents also enters here.
		return processFiles(Arrays.<File> asList(files), processor, ignoreErrors, collectAllFiles, processDirectories);
	}
	
	/**
	 * Processes a list of files/folders
	 * @param files List of files to pass
	 * @param processor Processor implementation to treat files
	 * @param ignoreErrors Specifies whether to ignore errors or not
	 * @param collectAllFiles TRUE if a list of all processed files that were returned by the FileProcessor methods should be returned, FALSE if only a list of top-level files should be returned
	 * @param processDirectories TRUE if directories should be processed recursively by the specified FileProcessor
	 * @return A list of all processed files, depending on {@code collectAllFiles}
	 * @throws ProcessingException
	 * @throws InterruptedException
	 */
	protected List<File> processFiles(List<File> files, FileProcessor processor, boolean ignoreErrors, boolean collectAllFiles, boolean processDirectories) throws ProcessingException, InterruptedException {
		// Callback results keep first-seen order and are added only once, at the cost of a linear
		// contains() scan. Results from recursive calls are appended with addAll and are not
		// deduplicated.
		List<File> processedFiles = new ArrayList<File>();
		
		for (File file : files) {
			// This is checked before every entry, so an interrupted thread stops between files.
			// Thread.interrupted also clears the flag.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			// Null entries are skipped silently, even when ignoreErrors is false.
			if (file == null) {
				continue;
			}
			
			// A missing path aborts the whole call unless ignoreErrors is set. Otherwise it is
			// skipped without any callback.
			if (!file.exists()) {
				if (!ignoreErrors) {
					throw new ProcessingException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist", file.getPath())); 
				}
				
				continue;
			}
			
			try {
				// Folder preprocessing
				List<File> preprocessedFiles;
				// For folders the order is preprocessFolder, process, the contents, then
				// postprocessFolder. Plain files only reach process.
				if (file.isDirectory() && ((preprocessedFiles = processor.preprocessFolder(file)) != null)) {
					for (File preprocessedFile : preprocessedFiles) {
						if (!processedFiles.contains(preprocessedFile)) {
							processedFiles.add(preprocessedFile);
						}
					}
				}
				
				// File/Folder processing
				List<File> processedFiles2;
				if ((processedFiles2 = processor.process(file)) != null) {
					for (File processedFile : processedFiles2) {
						if (!processedFiles.contains(processedFile)) {
							processedFiles.add(processedFile);
						}
					}
				} 
				
				if (file.isDirectory()) {
					if (processDirectories) {
						// listFiles returns null when the contents cannot be read. With
						// ignoreErrors set, the folder still goes on to postprocessFolder.
						File[] subFiles = file.listFiles();
						if (subFiles != null) {
							// When this is false, nested results are discarded, but the callbacks
							// still run for every nested entry.
							if (collectAllFiles) {
								processedFiles.addAll(processFiles(subFiles, processor, ignoreErrors, collectAllFiles, processDirectories));
							}
							else {
								processFiles(subFiles, processor, ignoreErrors, collectAllFiles, processDirectories);
							}
						}
						else if (!ignoreErrors) {
							throw new IOException("Failed to read folder contents!");
						}
					}
					
					// Folder postprocessing
					if ((processedFiles2 = processor.postprocessFolder(file)) != null) {
						for (File processedFile : processedFiles2) {
							if (!processedFiles.contains(processedFile)) {
								processedFiles.add(processedFile);
							}
						}
					}
				}
			}
			catch (IOException error) {
				// With ignoreErrors set, results added before the failure stay and the loop moves
				// on to the next entry.
				if (!ignoreErrors) {
					throw new ProcessingException(getLocalizedString("action.common.message.failedToProcess", file.getPath()));
				}
			}
		}
		
		return processedFiles;
	}
	
	// Interface for implementing classes to perform user-defined processing tasks when walking files
	protected static interface FileProcessor {
		/**
		 * Each callback may return null to contribute nothing.
		 */
		public List<File> preprocessFolder(File file) throws IOException, InterruptedException;
		public List<File> process(File file) throws IOException, InterruptedException;
		public List<File> postprocessFolder(File file) throws IOException, InterruptedException;
	}
	
	// Exception thrown if errors occured during file processing
	static class ProcessingException extends Exception {
		public ProcessingException(String message) {
			super(message);
		}
	}
	
	// Default file processor implementation
	private static class DefaultProcessor implements FileProcessor {
		// Does nothing by default
		@Override
		public List<File> preprocessFolder(File file) throws IOException, InterruptedException {
			return null;
		}
		
		// Returns the given file for processing
		@Override
		public List<File> process(File file) throws IOException, InterruptedException {
			List<File> files = new ArrayList<File>();
			files.add(file);
			
			return files;
		}
		
		// Does nothing by default
		@Override
		public List<File> postprocessFolder(File file) throws IOException, InterruptedException {
			return null;
		}
	}
}
