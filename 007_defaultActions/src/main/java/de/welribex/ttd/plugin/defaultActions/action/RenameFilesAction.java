/*
 * Renames a list of files on disk according to one configured operation: adding text or a running
 * index before or after part of the name, replacing text, renaming outright, or changing letter
 * case. run reads the configuration map, sorts a copy of the input, picks one static factory that
 * builds a FilenameCreator mapping each file to its target path, and hands that creator to
 * renameFiles, which moves each file and collects the new paths. The scope setting chooses which
 * part of the name is changed: the part before the last dot, the part after it, the whole name,
 * or, for the index operations, a name built from the text. The two index creators share a
 * per-folder counter map, created once per run, so numbering restarts in each parent folder.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Jane Doe",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.RenameFilesActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.RenameFilesAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_rename.png",
        categories = {"filesAndFolders"})
public class RenameFilesAction extends AbstractLocalizedSingleInputAction<List<File>, List<File>> {

    // ------------------------------------------------------------------------

    // operations

    public static final String OPERATION = "operation";

    // The operation values are matched by the switch in run; any other value matches no case, so
    // nothing is renamed and the result is empty.
    public static final String OPERATION_ADD_LEADING_TEXT = "add_leading_text";

    public static final String OPERATION_ADD_TRAILING_TEXT = "add_trailing_text";

    public static final String OPERATION_REPLACE_TEXT = "replace_text";

    public static final String OPERATION_ADD_LEADING_INDEX = "add_leading_index";

    public static final String OPERATION_ADD_TRAILING_INDEX = "add_trailing_index";

    public static final String OPERATION_RENAME = "rename";

    public static final String OPERATION_CHANGE_CASE = "change_case";

    // configuration

    // operation add_leading_text, add_trailing_text, replace_text, add_leading_index, add_trailing_index, rename
    public static final String KEY_TEXT = "text";

    // operation replace_text
    public static final String KEY_REPLACEMENT = "replacement";

    // operation add_leading_index, add_trailing_index
    public static final String KEY_INDEX_START = "indexStart";

    // operation add_leading_index, add_trailing_index
    public static final String KEY_SEPARATOR = "separator";

    // operation add_leading_text, add_trailing_text, replace_text, add_leading_index, add_trailing_index, rename, change_case
    public static final String SCOPE = "scope";

    // The part before the last dot, or the whole name when it has no dot; with several dots, as in
    // "a.b.c", the basename is "a.b".
    public static final String SCOPE_BASENAME = "basename";

    // The part after the last dot; for a name without a dot every creator leaves the name
    // unchanged under this scope, because the other branches test only for the other scope values.
    public static final String SCOPE_EXTENSION = "extension";

    public static final String SCOPE_BOTH = "both";

    // Only the two index creators handle this scope; every other creator leaves the name unchanged
    // for it.
    public static final String SCOPE_NEW_FILENAME = "new_filename";

    // operation change_case
    public static final String CASE = "case";

    public static final String CASE_UPPERCASE = "uppercase";

    public static final String CASE_LOWERCASE = "lowercase";

    // Swaps the case of each letter through convertCase, so "aB" becomes "Ab".
    public static final String CASE_SWITCHCASE = "switch";

    // general
    public static final String IGNORE_ERRORS = "ignoreErrors";

    // ------------------------------------------------------------------------

    @Override
    public Action.ActionResult<List<File>> run(final ActionContext context, final Map<String, Object> configuration,
                                        final List<File> filesToRename) throws InterruptedException, ActionExecutionException {

        // Stays empty when the input is null or the operation is missing or unknown.
        final List<File> renamedFiles = new ArrayList<>();

        if (filesToRename != null) {

            // sort (files first, then deeper directories first)
            List<File> sortedFilesToProcess = new ArrayList<>(filesToRename);
            // FILEFOLDER_COMPARATOR puts existing files before existing directories and orders
            // directories by descending path, so "/x/a/b" comes before "/x/a" and a child is
            // renamed while its parent still has the old path.
            Collections.sort(sortedFilesToProcess, FILEFOLDER_COMPARATOR);

            // Created per run, so index numbering starts again at the configured start value on
            // every execution.
            final Map<String, BigInteger> folderIndexCounts = new HashMap<>();

            // Only the String "true" turns on error ignoring; a missing key or any other value
            // leaves it off.
            final boolean ignoreErrors = Boolean.valueOf("true".equals(configuration.get(IGNORE_ERRORS)));

            final String operation = (String) configuration.get(OPERATION);

            // Without an operation nothing is renamed and an empty result is returned.
            if (operation != null) {

                String text = (String) configuration.get(KEY_TEXT);
                if (text != null) {
                    // Variables in the text are expanded once here, so every file receives the
                    // same expanded text.
                    text = context.getActionToolbox().replaceTextVariables(text);
                }

                String replacement = (String) configuration.get(KEY_REPLACEMENT);
                if (replacement != null) {
                    replacement = context.getActionToolbox().replaceTextVariables(replacement);
                }

                // The creators call scope.equals, so a scope is expected whenever an operation is
                // set.
                final String scope = (String) configuration.get(SCOPE);

                try {

                    switch (operation) {
                        case OPERATION_ADD_LEADING_TEXT:
                            renamedFiles.addAll(addLeadingText(sortedFilesToProcess, text, scope, ignoreErrors));
                            break;
                        case OPERATION_ADD_TRAILING_TEXT:
                            renamedFiles.addAll(addTrailingText(sortedFilesToProcess, text, scope, ignoreErrors));
                            break;
                        case OPERATION_REPLACE_TEXT:
                            renamedFiles.addAll(replaceText(sortedFilesToProcess, text, replacement, scope, ignoreErrors));
                            break;
                        case OPERATION_ADD_LEADING_INDEX:
                            // The index start is parsed as a decimal BigInteger, so numbers of any
                            // size and negative starts such as "-3" are accepted; non-numeric text
                            // raises the NumberFormatException handled below.
                            renamedFiles.addAll(addLeadingIndex(sortedFilesToProcess, text, (String) configuration.get(KEY_SEPARATOR),
                                                                new BigInteger((String) configuration.get(KEY_INDEX_START)),
                                                                scope, folderIndexCounts, ignoreErrors));
                            break;
                        case OPERATION_ADD_TRAILING_INDEX:
                            renamedFiles.addAll(addTrailingIndex(sortedFilesToProcess, text, (String) configuration.get(KEY_SEPARATOR),
                                                                 new BigInteger((String) configuration.get(KEY_INDEX_START)),
                                                                 scope, folderIndexCounts, ignoreErrors));
                            break;
                        case OPERATION_RENAME:
                            renamedFiles.addAll(rename(sortedFilesToProcess, text, scope, ignoreErrors));
                            break;
                        case OPERATION_CHANGE_CASE:
                            renamedFiles.addAll(changeCase(sortedFilesToProcess, (String) configuration.get(CASE), scope, ignoreErrors));
                            break;
                    }

                } catch (NumberFormatException e) {
                    // The start value is parsed before renameFiles is called, so no file has been
                    // touched when this error is raised.
                    throw new ActionExecutionException(getLocalizedString("action.common.message.invalidConfiguration"));
                }
            }
        }

        // Holds the new paths of the files actually moved, in processing order.
        return new Action.ActionResult<>(renamedFiles);
    }

    // ------------------------------------------------------------------------

    public static FilenameCreator newLeadingTextFilenameCreator(final String textToAdd, final String scope) {
        // Under extension scope the text goes right after the last dot, so "photo.jpg" with "x"
        // becomes "photo.xjpg"; basename and both scopes prepend it, giving "xphoto.jpg".
        return new FilenameCreator() {
            @Override
            public File create(final File fileToRename) {
                String newFilename = fileToRename.getName();
                if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                    newFilename = newFilename.substring(0, newFilename.lastIndexOf('.') + 1) + textToAdd + newFilename.substring(newFilename.lastIndexOf('.') + 1);
                } else if (scope.equals(SCOPE_BASENAME) || scope.equals(SCOPE_BOTH)) {
                    newFilename = textToAdd + newFilename;
                }
                // The target keeps the source's parent folder; a file with no parent gets a bare
                // name, relative to the working directory.
                return new File(((fileToRename.getParent() != null ? fileToRename.getParent() + File.separator : "") + newFilename));
            }
        };
    }

    // ------------------------------------------------------------------------

    protected List<File> addLeadingText(final List<File> filesToRename, final String textToAdd, final String scope, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        // Binds the leading-text creator to the shared rename loop; the other operation methods do
        // the same with their own creators.
        return renameFiles(filesToRename, newLeadingTextFilenameCreator(textToAdd, scope), ignoreErrors);
    }

    // ------------------------------------------------------------------------

    public static FilenameCreator newTrailingTextFilenameCreator(final String textToAdd, final String scope) {
        // Under extension and both scopes the text is appended to the end, "photo.jpg" becoming
        // "photo.jpgx"; under basename scope it is inserted before the last dot, giving
        // "photox.jpg".
        return new FilenameCreator() {
            @Override
            public File create(final File fileToRename) {
                String newFilename = fileToRename.getName();
                if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                    newFilename += textToAdd;
                } else if (scope.equals(SCOPE_BASENAME)) {
                    if (newFilename.indexOf('.') != -1) {
                        // Only the last dot counts, so "a.b.c" with "x" becomes "a.bx.c".
                        newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')) + textToAdd + newFilename.substring(newFilename.lastIndexOf('.'));
                    } else {
                        // A name without a dot has no extension, so the text simply goes at the
                        // end.
                        newFilename += textToAdd;
                    }
                } else if (scope.equals(SCOPE_BOTH)) {
                    // Unlike extension scope, this branch also appends to names without a dot.
                    newFilename += textToAdd;
                }
                return new File(((fileToRename.getParent() != null ? fileToRename.getParent() + File.separator : "") + newFilename));
            }
        };
    }

    protected List<File> addTrailingText(final List<File> filesToRename, final String textToAdd, final String scope, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        return renameFiles(filesToRename, newTrailingTextFilenameCreator(textToAdd, scope), ignoreErrors);
    }

    // ------------------------------------------------------------------------

    public static FilenameCreator newReplaceTextFilenameCreator(final String needle, final String replacement, final String scope) {
        // Replaces every literal occurrence of the needle: Pattern.quote and
        // Matcher.quoteReplacement stop regex symbols and "$" in either string from acting as
        // pattern syntax.
        return new FilenameCreator() {
            @Override
            public File create(final File fileToRename) {
                String newFilename = fileToRename.getName();
                if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                    // The replaced range starts at the dot itself, so a needle containing "." can
                    // change it; "a.txt" with needle "t" and replacement "m" becomes "a.mxm".
                    newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')) + newFilename.substring(newFilename.lastIndexOf('.'))
                            .replaceAll(Pattern.quote(needle), Matcher.quoteReplacement(replacement));
                } else if (scope.equals(SCOPE_BASENAME)) {
                    if (newFilename.indexOf('.') != -1) {
                        // Only the text before the last dot is searched, so "data.data" with
                        // needle "data" and replacement "x" becomes "x.data".
                        newFilename = newFilename.substring(0, newFilename.lastIndexOf('.'))
                                .replaceAll(Pattern.quote(needle), Matcher.quoteReplacement(replacement)) + newFilename.substring(newFilename.lastIndexOf('.'));
                    } else {
                        newFilename = newFilename.replaceAll(Pattern.quote(needle), Matcher.quoteReplacement(replacement));
                    }
                } else if (scope.equals(SCOPE_BOTH)) {
                    // The whole name is searched, dots included.
                    newFilename = newFilename.replaceAll(Pattern.quote(needle), Matcher.quoteReplacement(replacement));
                }
                return new File(((fileToRename.getParent() != null ? fileToRename.getParent() + File.separator : "") + newFilename));
            }
        };
    }

    protected List<File> replaceText(final List<File> filesToRename, final String needle, final String replacement, final String scope, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        return renameFiles(filesToRename, newReplaceTextFilenameCreator(needle, replacement, scope), ignoreErrors);
    }

    // ------------------------------------------------------------------------

    public static FilenameCreator newLeadingIndexFilenameCreator(final String text, final String separator, final BigInteger start,
                                                                 final String scope, final Map<String, BigInteger> folderIndexCounts) {
        // The first file seen in a parent folder gets the start value and each later file in that
        // folder gets one more; with start 1 and separator "_", "/d/a.txt" and "/d/b.txt" become
        // "1_a.txt" and "2_b.txt".
        return new FilenameCreator() {
            @Override
            public File create(final File fileToRename) {
                BigInteger index;
                // Folders are keyed by their parent path string, and a file without a parent is
                // counted under the null key, which HashMap accepts.
                if (folderIndexCounts.containsKey(fileToRename.getParent())) {
                    index = folderIndexCounts.get(fileToRename.getParent());
                    index = index.add((BigInteger.ONE));
                } else {
                    index = start;
                }
                // The counter is stored before the rename is tried, so a file that is skipped or
                // fails to move still uses up its number.
                folderIndexCounts.put(fileToRename.getParent(), index);
                String newFilename = fileToRename.getName();
                if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                    // Under extension scope the index and separator go right after the last dot,
                    // so "a.txt" with index 1 and "-" becomes "a.1-txt".
                    newFilename = newFilename.substring(0, newFilename.lastIndexOf('.') + 1) + index + separator + newFilename.substring(newFilename.lastIndexOf('.') + 1);
                } else if (scope.equals(SCOPE_BASENAME) || scope.equals(SCOPE_BOTH)) {
                    newFilename = index + separator + newFilename;
                } else if (scope.equals(SCOPE_NEW_FILENAME)) {
                    // Replaces the whole name, extension included, with the index, separator and
                    // text, such as "1_holiday" for text "holiday".
                    newFilename = index + separator + text;
                }
                return new File(((fileToRename.getParent() != null ? fileToRename.getParent() + File.separator : "") + newFilename));
            }
        };
    }

    protected List<File> addLeadingIndex(final List<File> filesToRename, final String text, final String separator, final BigInteger start,
                                         final String scope, final Map<String, BigInteger> folderIndexCounts, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        return renameFiles(filesToRename, newLeadingIndexFilenameCreator(text, separator, start, scope, folderIndexCounts), ignoreErrors);
    }

    // ------------------------------------------------------------------------

    public static FilenameCreator newTrailingIndexFilenameCreator(final String text, final String separator, final BigInteger start,
                                                                  final String scope, final Map<String, BigInteger> folderIndexCounts) {
        // Uses the same per-folder counting as the leading index creator, but places separator and
        // index after the chosen part of the name.
        return new FilenameCreator() {
            @Override
            public File create(final File fileToRename) {
                BigInteger index;
                if (folderIndexCounts.containsKey(fileToRename.getParent())) {
                    index = folderIndexCounts.get(fileToRename.getParent());
                    index = index.add((BigInteger.ONE));
                } else {
                    index = start;
                }
                folderIndexCounts.put(fileToRename.getParent(), index);
                String newFilename = fileToRename.getName();
                if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                    // Extension and both scopes append at the very end, so "a.txt" with separator
                    // "-" and index 1 becomes "a.txt-1".
                    newFilename += separator + index;
                } else if (scope.equals(SCOPE_BASENAME)) {
                    if (newFilename.indexOf('.') != -1) {
                        // Inserted before the last dot, so "a.txt" becomes "a-1.txt".
                        newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')) + separator + index + newFilename.substring(newFilename.lastIndexOf('.'));
                    } else {
                        newFilename += separator + index;
                    }
                } else if (scope.equals(SCOPE_BOTH)) {
                    newFilename += separator + index;
                } else if (scope.equals(SCOPE_NEW_FILENAME)) {
                    // Builds the whole name from the text, as in "holiday-1"; the extension is
                    // dropped.
                    newFilename = text + separator + index;
                }
                return new File((fileToRename.getParent() != null ? fileToRename.getParent() + File.separator : "") + newFilename);
            }
        };
    }

    protected List<File> addTrailingIndex(final List<File> filesToRename, final String text, final String separator, final BigInteger start,
                                          final String scope, final Map<String, BigInteger> folderIndexCounts, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        return renameFiles(filesToRename, newTrailingIndexFilenameCreator(text, separator, start, scope, folderIndexCounts), ignoreErrors);
    }

    // ------------------------------------------------------------------------

    public static FilenameCreator newRenameFilenameCreator(final String text, final String scope) {
        // Several files in one folder usually map to the same target here; renameFiles moves only
        // the first of them and skips the rest.
        return new FilenameCreator() {
            @Override
            public File create(final File fileToRename) {
                String newFilename = fileToRename.getName();
                if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                    // Keeps everything up to and including the last dot, so "a.txt" with "md"
                    // becomes "a.md".
                    newFilename = newFilename.substring(0, newFilename.lastIndexOf('.') + 1) + text;
                } else if (scope.equals(SCOPE_BASENAME)) {
                    if (newFilename.indexOf('.') != -1) {
                        // Keeps the old extension with its dot, so "a.txt" with "new" becomes
                        // "new.txt".
                        newFilename = text + newFilename.substring(newFilename.lastIndexOf('.'));
                    } else {
                        newFilename = text;
                    }
                } else if (scope.equals(SCOPE_BOTH)) {
                    newFilename = text;
                }
                return new File(((fileToRename.getParent() != null ? fileToRename.getParent() + File.separator : "") + newFilename));
            }
        };
    }

    protected List<File> rename(final List<File> filesToRename, final String text, final String scope, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        return renameFiles(filesToRename, newRenameFilenameCreator(text, scope), ignoreErrors);
    }

    // ------------------------------------------------------------------------

    public static FilenameCreator newChangeCaseFilenameCreator(final String selectedCase, final String scope) {
        // The case choice is tested before the scope; an unknown or missing case value leaves
        // every name unchanged, and renameFiles then skips each file as already named.
        return new FilenameCreator() {
            @Override
            public File create(final File fileToRename) {

                String newFilename = fileToRename.getName();

                if (CASE_UPPERCASE.equals(selectedCase)) {
                    if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                        // The dot belongs to the converted part but is not changed by case
                        // conversion; toUpperCase and toLowerCase use the default locale.
                        newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')) + newFilename.substring(newFilename.lastIndexOf('.')).toUpperCase();
                    } else if (scope.equals(SCOPE_BASENAME)) {
                        if (newFilename.indexOf('.') != -1) {
                            newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')).toUpperCase() + newFilename.substring(newFilename.lastIndexOf('.'));
                        } else {
                            newFilename = newFilename.toUpperCase();
                        }
                    } else if (scope.equals(SCOPE_BOTH)) {
                        newFilename = newFilename.toUpperCase();
                    }
                } else if (CASE_LOWERCASE.equals(selectedCase)) {
                    if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                        newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')) + newFilename.substring(newFilename.lastIndexOf('.')).toLowerCase();
                    } else if (scope.equals(SCOPE_BASENAME)) {
                        if (newFilename.indexOf('.') != -1) {
                            newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')).toLowerCase() + newFilename.substring(newFilename.lastIndexOf('.'));
                        } else {
                            newFilename = newFilename.toLowerCase();
                        }
                    } else if (scope.equals(SCOPE_BOTH)) {
                        newFilename = newFilename.toLowerCase();
                    }
                } else if (CASE_SWITCHCASE.equals(selectedCase)) {
                    if (scope.equals(SCOPE_EXTENSION) && newFilename.indexOf('.') != -1) {
                        newFilename = newFilename.substring(0, newFilename.lastIndexOf('.')) + convertCase(newFilename.substring(newFilename.lastIndexOf('.')));
                    } else if (scope.equals(SCOPE_BASENAME)) {
                        if (newFilename.indexOf('.') != -1) {
                            newFilename = convertCase(newFilename.substring(0, newFilename.lastIndexOf('.'))) + newFilename.substring(newFilename.lastIndexOf('.'));
                        } else {
                            newFilename = convertCase(newFilename);
                        }
                    } else if (scope.equals(SCOPE_BOTH)) {
                        newFilename = convertCase(newFilename);
                    }
                }

                return new File(((fileToRename.getParent() != null ? fileToRename.getParent() + File.separator : "") + newFilename));
            }
        };
    }

    protected List<File> changeCase(final List<File> filesToRename, final String selectedCase, final String scope, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        return renameFiles(filesToRename, newChangeCaseFilenameCreator(selectedCase, scope), ignoreErrors);
    }

    // Flips each char that is an upper- or lowercase letter and copies digits, dots and other
    // chars unchanged, so "aB1.x" becomes "Ab1.X"; it works on single UTF-16 chars, not on code
    // points.
    private static String convertCase(String str) {
        int length = str.length();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < length; i++) {
            char character = str.charAt(i);
            if (Character.isUpperCase(character)) {
                builder.append(Character.toLowerCase(character));
            } else if (Character.isLowerCase(character)) {
                builder.append(Character.toUpperCase(character));
            } else {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    // ------------------------------------------------------------------------

    protected List<File> renameFiles(final List<File> filesToRename, final FilenameCreator filenameCreator, final boolean ignoreErrors)
            throws ActionExecutionException, InterruptedException {
        List<File> renamedFiles = new ArrayList<>();
        for (File fileToRename : filesToRename) {
            // Thread.interrupted also clears the flag; the check runs between files, so files
            // moved before the interruption stay renamed.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            File renamedFile = filenameCreator.create(fileToRename);
            // Skips a file whose target equals its own path and a file whose target was already
            // produced in this call; the skipped file is neither moved nor listed in the result.
            if (!fileToRename.equals(renamedFile) && !renamedFiles.contains(renamedFile)) {
                try {
                    // Files.move without options rejects an existing target, and on a
                    // case-insensitive file system a target differing only in case can name the
                    // source itself, so File.renameTo is used here instead.
                    if (fileToRename.getName().equalsIgnoreCase(renamedFile.getName())) {
                        // the name differs only in case
                        if (!fileToRename.renameTo(renamedFile)) {
                            // renameTo only reports false, so a plain IOException is raised and
                            // later reported with the generic failure message.
                            throw new IOException();
                        }
                    } else {
                        // No copy options are given, so an existing file at the target is never
                        // overwritten; the move fails with FileAlreadyExistsException instead.
                        Files.move(fileToRename.toPath(), renamedFile.toPath());
                    }
                    // Added only after a successful move, which also lets the duplicate check
                    // above compare against targets really created.
                    renamedFiles.add(renamedFile);
                } catch (IOException e) {
                    // With errors ignored, the failing file is dropped silently and processing
                    // goes on with the next file.
                    if (!ignoreErrors) {
                        // Both exception types are checked because the failure can come from the
                        // java.io or the java.nio style of API.
                        if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
                            throw new ActionExecutionException(
                                    getLocalizedString("action.common.message.fileOrFolderDoesNotExist", fileToRename.getPath()));
                        } else if (e instanceof FileAlreadyExistsException) {
                            throw new ActionExecutionException(
                                    getLocalizedString("action.common.message.fileOrFolderExists", renamedFile.getPath()));
                        }
                        // Any other IOException, including a refused renameTo, ends up here; files
                        // moved earlier in the loop stay moved.
                        throw new ActionExecutionException(
                                getLocalizedString("action.common.message.failedToProcess", fileToRename.getPath()));
                    }
                }
            }
        }

        return renamedFiles;
    }

    // ------------------------------------------------------------------------

    // helper:

    protected final static Comparator<File> FILEFOLDER_COMPARATOR = new Comparator<File>() {

        // Applies the file and directory rules only when both paths exist; otherwise the plain
        // path order at the end decides.
        @Override
        public int compare(File file1, File file2) {

            if (file1.exists() && file2.exists()) {
                if (!file1.isDirectory() && file2.isDirectory()) {
                    return -1;
                } else if (file1.isDirectory() && !file2.isDirectory()) {
                    return 1;
                } else if (file1.isDirectory() && file2.isDirectory()) {
                    // The negated comparison gives descending path order, so "/x/a/b" sorts before
                    // "/x/a", which is a prefix of it.
                    return -file1.getPath().compareTo(file2.getPath());
                }
            }

            // Two files, or any pair with a missing path, are ordered by ascending path string.
            return file1.getPath().compareTo(file2.getPath());
        }
    };

    // ------------------------------------------------------------------------

    public interface FilenameCreator {
        /**
         * Maps a source file to its target path without touching the disk; the index creators keep
         * per-folder counters, so they must be called exactly once per file, in processing order.
         */
        File create(final File fileToRename);
    }

}
