/*
 * Renders a File, or a List of Files, as its full path, its last name element or its parent path,
 * either as a String or as a List of Strings. getOptions lists the three choices with localized
 * labels and samples from a fixed example file, appending ":to stringlist" to the key when the
 * target is a list. convert strips that suffix to set its list flag and switches on the remaining
 * key. supports accepts the same type pairs that getOptions serves.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts File objects to it`s String representation.
 */
public class FileConverter extends AbstractLocalizedTypeConverter {

    /**
     * Configuration keys emitted by getOptions and matched verbatim by the switch in convert.
     */
    private static final String PATH = "path";
    private static final String FILENAME = "filename";
    private static final String PARENT_PATH = "parent_path";

    /**
     * List-target marker; it must equal the suffix that convert removes before the switch.
     */
    private static final String TO_STRINGLIST = ":to stringlist";

    /**
     * Sample file for option previews; on a system using "/" its path is "/folder/example.txt",
     * its name "example.txt" and its parent "/folder".
     */
    private static final File EXAMPLE_FILE = new File(File.separator + "folder" + File.separator + "example.txt");

    @Override
    public Object convert(Object source, String configuration) {

        if (source != null) {
            boolean targetIsList = false;
            boolean sourceIsList = source instanceof List;

            // "filename:to stringlist" becomes "filename" with targetIsList true.
            if (configuration != null && configuration.endsWith(TO_STRINGLIST)) {
                configuration = configuration.substring(0, configuration.length() - TO_STRINGLIST.length());
                targetIsList = true;
            }

            // The configuration must be non-null here, since a switch on a null String throws
            // NullPointerException; an unknown key matches no case and the method returns null.
            switch (configuration) {
                // full path
                case PATH:
                    // Without the list suffix the source is cast to File, so the single-string
                    // form expects a single File.
                    if (!targetIsList) {

                        // single path to single string
                        return ((File) source).getPath();
                    } else {

                        if (!sourceIsList && targetIsList) {

                            // single path to stringlist
                            List<String> paths = new ArrayList<>();
                            paths.add(((File) source).getPath());

                            return paths;
                        } else if (sourceIsList && targetIsList) {

                            // multiple paths to stringlist
                            List<String> paths = new ArrayList<>();
                            List<File> files = (List<File>) source;

                            // Paths are added in the order of the source list, one per file.
                            for (File f : files) {
                                paths.add(f.getPath());
                            }

                            return paths;
                        }
                    }

                    break;

                // file name
                case FILENAME:
                    // getName gives only the last path element, e.g. "example.txt" for
                    // "/folder/example.txt".
                    if (!targetIsList) {

                        // single filename to single string
                        return ((File) source).getName();
                    } else {

                        if (!sourceIsList && targetIsList) {

                            // single filename to stringlist
                            List<String> filenames = new ArrayList<>();
                            filenames.add(((File) source).getName());

                            return filenames;
                        } else if (sourceIsList && targetIsList) {

                            // multiple filenames to stringlist
                            List<String> filenames = new ArrayList<>();
                            List<File> files = (List<File>) source;

                            for (File f : files) {
                                filenames.add(f.getName());
                            }

                            return filenames;
                        }
                    }
                    break;

                // parent path
                case PARENT_PATH:
                    // getParent returns null when the path has no parent element, e.g. for
                    // "example.txt", and that null is returned as is.
                    if (!targetIsList) {

                        // single parent path to single string
                        return ((File) source).getParent();
                    } else {

                        if (!sourceIsList && targetIsList) {

                            // single path to stringlist
                            List<String> paths = new ArrayList<>();

                            // A file without a parent adds nothing, so the list can be empty.
                            if (((File) source).getParent() != null) {
                                paths.add(((File) source).getParent());
                            }

                            return paths;
                        } else if (sourceIsList && targetIsList) {

                            // multiple paths to stringlist
                            List<String> paths = new ArrayList<>();
                            List<File> files = (List<File>) source;

                            for (File f : files) {
                                // Parentless files are skipped, so the result can be shorter than
                                // the source list, and the i-th entry need not belong to the i-th
                                // file.
                                if (f.getParent() != null) {
                                    paths.add(f.getParent());
                                }
                            }

                            return paths;
                        }
                    }
                    break;
            }
        }

        // Reached for a null source or for a key that matched no case.
        return null;
    }

    @Override
    public boolean supports(Type source, Type target) {
        // Type pairs are matched by canonical names: File to String or List of String, and List of
        // File only to List of String.
        if (File.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                return true;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && File.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Option> getOptions(Type source, Type target) {

        // Each Option holds a localized label, a sample from EXAMPLE_FILE and the key for convert;
        // bare keys yield a single String.
        if (File.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                List<Option> options = new ArrayList<>();

                options.add(new Option(getLocalizedString("converter.FileConverter.path"), EXAMPLE_FILE.getPath(), PATH));
                options.add(new Option(getLocalizedString("converter.FileConverter.filename"), EXAMPLE_FILE.getName(), FILENAME));
                options.add(new Option(getLocalizedString("converter.FileConverter.parentPath"), EXAMPLE_FILE.getParent(), PARENT_PATH));

                return options;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                List<Option> options = new ArrayList<>();

                // Keys carry TO_STRINGLIST, so convert returns a list even for one File.
                options.add(new Option(getLocalizedString("converter.FileConverter.path"), EXAMPLE_FILE.getPath(), PATH + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.FileConverter.filename"), EXAMPLE_FILE.getName(), FILENAME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.FileConverter.parentPath"), EXAMPLE_FILE.getParent(), PARENT_PATH + TO_STRINGLIST));

                return options;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && File.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target)) && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                List<Option> options = new ArrayList<>();

                // Plural labels for a File list; the keys are the same as in the
                // single-File-to-list branch.
                options.add(new Option(getLocalizedString("converter.FileConverter.paths"), EXAMPLE_FILE.getPath(), PATH + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.FileConverter.filenames"), EXAMPLE_FILE.getName(), FILENAME + TO_STRINGLIST));
                options.add(new Option(getLocalizedString("converter.FileConverter.parentPaths"), EXAMPLE_FILE.getParent(), PARENT_PATH + TO_STRINGLIST));

                return options;
            }
        }

        // Any other pair gets null instead of an option list.
        return null;
    }
}
