/*
 * Converts java.io.File values and lists of File into a string, a list of strings or a single
 * File, with the operation picked by a configuration key string. supports declares which source
 * and target type pairs are handled. getOptions lists the keys offered for such a pair, each with
 * a localized description and usually a sample result. convert applies a chosen key. Keys ending
 * in the to-stringlist suffix are rewritten by convert into the plain key applied to a one-element
 * list, so the key strings built in getOptions must match those tested in convert. All shared
 * state is static final constants.
 */
package de.welribex.ttd.plugin.defaultActions.converter;

import de.welribex.util.TypeUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

public class FileConverter extends AbstractLocalizedTypeConverter {

    /**
     * Keys for a single File; convert also accepts them on a List of File and then maps each
     * element to a string.
     */
    private static final String PATH = "path";
    private static final String FILENAME = "filename";
    private static final String PARENT_PATH = "parent_path";

    /**
     * Keys for a List of File source: convert casts the source to List without checking, so
     * passing a lone File with these keys fails with a ClassCastException. The first and last keys
     * yield null for an empty list.
     */
    private static final String FIRST_ELEMENT = "first_element";
    private static final String LAST_ELEMENT = "last_element";
    private static final String FIRST_ELEMENT_PATH = "first_element_path";
    private static final String FIRST_ELEMENT_FILENAME = "first_element_filename";
    private static final String FIRST_ELEMENT_PARENT_PATH = "first_element_parent_path";
    private static final String LAST_ELEMENT_PATH = "last_element_path";
    private static final String LAST_ELEMENT_FILENAME = "last_element_filename";
    private static final String LAST_ELEMENT_PARENT_PATH = "last_element_parent_path";

    /**
     * Join keys build one string from every element in list order; an empty list gives an empty
     * string, not null.
     */
    private static final String COMMA_SEPARATED_PATHS = "comma_separated_paths";
    private static final String COMMA_SEPARATED_NAMES = "comma_separated_names";
    private static final String SPACE_SEPARATED_PATHS = "space_separated_paths";
    private static final String SPACE_SEPARATED_NAMES = "space_separated_names";
    private static final String NEWLINE_SEPARATED_PATHS = "newline_separated_paths";
    private static final String NEWLINE_SEPARATED_NAMES = "newline_separated_names";

    /**
     * Appended in getOptions for File to List of String targets and stripped again in convert,
     * e.g. "filename:to stringlist" becomes "filename" applied to a one-element list, giving
     * ["example.txt"].
     */
    private static final String TO_STRINGLIST = ":to stringlist";

    /**
     * Built with File.separator so the sample output shown in options matches the platform; on
     * Unix this gives path "/folder/example.txt", name "example.txt" and parent "/folder".
     */
    private static final File EXAMPLE_FILE = new File(File.separator + "folder" + File.separator + "example.txt");
    private static final File EXAMPLE_FILE2 = new File(File.separator + "other" + File.separator + "filename.rtf");
    private static final File EXAMPLE_FILE3 = new File(File.separator + "some" + File.separator + "more.bat");


    /**
     * Returns null for a null source, for an unknown or null configuration, and for an empty list
     * under any first or last key. Otherwise it returns a String, a File or a List of String
     * depending on the key.
     */
    @Override
    public Object convert(Object source, String configuration) {

        if (source != null) {
            // Checked first so that the stripped key reaches the list branch below with the File
            // wrapped in a list.
            if (configuration != null && configuration.endsWith(TO_STRINGLIST)) {
                // a single file to stringlist is converted as a list of this one file
                return convert(Collections.singletonList(source), configuration.substring(0, configuration.length() - TO_STRINGLIST.length()));
            }
            // Must precede the single-file checks below, which cast source to File and would fail
            // on a List; each element goes back through convert with the same key, so one key
            // serves both shapes.
            if (source instanceof List && (PATH.equals(configuration) || FILENAME.equals(configuration) || PARENT_PATH.equals(configuration))) {
                List<String> result = new ArrayList<>();
                for (File file : (List<File>) source) {
                    result.add((String) convert(file, configuration));
                }
                return result;
            }
            if (PATH.equals(configuration)) {
                return ((File) source).getPath();
            } else if (FILENAME.equals(configuration)) {
                return ((File) source).getName();
            } else if (PARENT_PATH.equals(configuration)) {
                // getParent yields null when the path has no parent part, e.g. a bare
                // "example.txt", so the result may be null here.
                return ((File) source).getParent();
            } else if (FIRST_ELEMENT.equals(configuration)) {
                // Without the emptiness check get(0) would throw; an empty list falls through to
                // the final return null.
                if (!((List<File>) source).isEmpty()) {
                    return ((List<File>) source).get(0);
                }
            } else if (LAST_ELEMENT.equals(configuration)) {
                if (!((List<File>) source).isEmpty()) {
                    // size() - 1 picks the last element; for a one-element list this is the same
                    // file that first_element returns.
                    return ((List<File>) source).get(((List<File>) source).size() - 1);
                }
            } else if (FIRST_ELEMENT_PATH.equals(configuration)) {
                if (!((List<File>) source).isEmpty()) {
                    return ((List<File>) source).get(0).getPath();
                }
            } else if (FIRST_ELEMENT_FILENAME.equals(configuration)) {
                if (!((List<File>) source).isEmpty()) {
                    return ((List<File>) source).get(0).getName();
                }
            } else if (FIRST_ELEMENT_PARENT_PATH.equals(configuration)) {
                if (!((List<File>) source).isEmpty()) {
                    return ((List<File>) source).get(0).getParent();
                }
            } else if (LAST_ELEMENT_PATH.equals(configuration)) {
                if (!((List<File>) source).isEmpty()) {
                    return ((List<File>) source).get(((List<File>) source).size() - 1).getPath();
                }
            } else if (LAST_ELEMENT_FILENAME.equals(configuration)) {
                if (!((List<File>) source).isEmpty()) {
                    return ((List<File>) source).get(((List<File>) source).size() - 1).getName();
                }
            } else if (LAST_ELEMENT_PARENT_PATH.equals(configuration)) {
                if (!((List<File>) source).isEmpty()) {
                    return ((List<File>) source).get(((List<File>) source).size() - 1).getParent();
                }
            } else if (COMMA_SEPARATED_NAMES.equals(configuration) || COMMA_SEPARATED_PATHS.equals(configuration)) {
                // For /folder/example.txt and /other/filename.rtf, comma paths give
                // "/folder/example.txt,/other/filename.rtf" and comma names give
                // "example.txt,filename.rtf"; commas inside names are not escaped.
                StringJoiner joiner = new StringJoiner(",");
                for (File file : (List<File>) source) {
                    if (COMMA_SEPARATED_NAMES.equals(configuration)) {
                        joiner.add(file.getName());
                    } else {
                        joiner.add(file.getPath());
                    }
                }
                return joiner.toString();
            } else if (SPACE_SEPARATED_NAMES.equals(configuration) || SPACE_SEPARATED_PATHS.equals(configuration)) {
                StringJoiner joiner = new StringJoiner(" ");
                for (File file : (List<File>) source) {
                    if (SPACE_SEPARATED_NAMES.equals(configuration)) {
                        joiner.add(file.getName());
                    } else {
                        joiner.add(file.getPath());
                    }
                }
                return joiner.toString();
            } else if (NEWLINE_SEPARATED_NAMES.equals(configuration) || NEWLINE_SEPARATED_PATHS.equals(configuration)) {
                // Uses System.lineSeparator(), so the joined text differs between platforms.
                StringJoiner joiner = new StringJoiner(System.lineSeparator());
                for (File file : (List<File>) source) {
                    if (NEWLINE_SEPARATED_NAMES.equals(configuration)) {
                        joiner.add(file.getName());
                    } else {
                        joiner.add(file.getPath());
                    }
                }
                return joiner.toString();
            }
        }
        return null;
    }

    /**
     * Accepts File to String, File to List of String, List of File to List of String, and List of
     * File to File or String. List checks rely on the main and inner type names that TypeUtil
     * reports. getOptions must offer keys for each accepted pair.
     */
    @Override
    public boolean supports(Type source, Type target) {
        if (File.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                return true;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target))
            && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && File.class.getCanonicalName().equals(TypeUtil.getInnerType(source))
                && List.class.getCanonicalName().equals(TypeUtil.getMainType(target))) {
            // A List of File source with a List target of any other element type enters this
            // branch and returns false. It never reaches the next branch, which only accepts File
            // or String targets anyway.
            if (String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                return true;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && File.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            // Either target reduces the whole list to one value, via a first or last key or a join
            // key.
            if (File.class.getCanonicalName().equals(TypeUtil.getMainType(target))) {
                return true;
            } else if (String.class.getCanonicalName().equals(TypeUtil.getMainType(target))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Option> getOptions(Type source, Type target) {
        // Branches mirror supports; the result is null rather than an empty list for unsupported
        // pairs, so callers must check for null.
        if (File.class.getCanonicalName().equals(source.getTypeName())) {
            if (String.class.getCanonicalName().equals(target.getTypeName())) {
                List<Option> options = new ArrayList<>();
                options.add(new Option(getLocalizedString("converter.FileConverter.path"), EXAMPLE_FILE.getPath(), PATH));
                options.add(new Option(getLocalizedString("converter.FileConverter.name"), EXAMPLE_FILE.getName(), FILENAME));
                options.add(new Option(getLocalizedString("converter.FileConverter.parentPath"), EXAMPLE_FILE.getParent(), PARENT_PATH));
                return options;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target))
                    && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                List<Option> options = new ArrayList<>();
                // Reuses the three single-file options with their descriptions and examples,
                // adding the suffix so that convert wraps the single File in a list before mapping
                // it.
                for (Option option : getOptions(File.class, String.class)) {
                    options.add(new Option(option.getLocalizedDescription(), option.getLocalizedExample(), option.getConfiguration() + TO_STRINGLIST));
                }
                return options;
            }
        } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(source)) && File.class.getCanonicalName().equals(TypeUtil.getInnerType(source))) {
            // These two options carry no example string.
            if (File.class.getCanonicalName().equals(TypeUtil.getMainType(target))) {
                List<Option> options = new ArrayList<>();
                options.add(new Option(getLocalizedString("converter.FileConverter.firstElement"), FIRST_ELEMENT));
                options.add(new Option(getLocalizedString("converter.FileConverter.lastElement"), LAST_ELEMENT));
                return options;
            } else if (List.class.getCanonicalName().equals(TypeUtil.getMainType(target))
                    && String.class.getCanonicalName().equals(TypeUtil.getInnerType(target))) {
                // each file of the list is converted as a single file is
                return getOptions(File.class, String.class);
            } else if (String.class.getCanonicalName().equals(TypeUtil.getMainType(target))) {
                // The list mixes Option objects with null entries placed between the first, last,
                // comma, space and newline groups, so anything iterating it must handle null. The
                // last-element examples reuse EXAMPLE_FILE, so they show the same text as the
                // first-element ones.
                List<Option> options = new ArrayList<>();
                options.add(new Option(getLocalizedString("converter.FileConverter.firstElementPath"), EXAMPLE_FILE.getPath(), FIRST_ELEMENT_PATH));
                options.add(new Option(getLocalizedString("converter.FileConverter.firstElementName"), EXAMPLE_FILE.getName(), FIRST_ELEMENT_FILENAME));
                options.add(new Option(getLocalizedString("converter.FileConverter.firstElementParentPath"), EXAMPLE_FILE.getParent(), FIRST_ELEMENT_PARENT_PATH));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.FileConverter.lastElementPath"), EXAMPLE_FILE.getPath(), LAST_ELEMENT_PATH));
                options.add(new Option(getLocalizedString("converter.FileConverter.lastElementName"), EXAMPLE_FILE.getName(), LAST_ELEMENT_FILENAME));
                options.add(new Option(getLocalizedString("converter.FileConverter.lastElementParentPath"), EXAMPLE_FILE.getParent(), LAST_ELEMENT_PARENT_PATH));
                options.add(null);
                // Examples join the three sample files in order; on Unix this reads
                // "/folder/example.txt,/other/filename.rtf,/some/more.bat".
                options.add(new Option(getLocalizedString("converter.FileConverter.commaSeparatedPaths"), EXAMPLE_FILE.getPath() + "," + EXAMPLE_FILE2.getPath() + "," + EXAMPLE_FILE3.getPath(), COMMA_SEPARATED_PATHS));
                options.add(new Option(getLocalizedString("converter.FileConverter.commaSeparatedNames"), EXAMPLE_FILE.getName() + "," + EXAMPLE_FILE2.getName() + "," + EXAMPLE_FILE3.getName(), COMMA_SEPARATED_NAMES));
                options.add(null);
                options.add(new Option(getLocalizedString("converter.FileConverter.spaceSeparatedPaths"), EXAMPLE_FILE.getPath() + " " + EXAMPLE_FILE2.getPath() + " " + EXAMPLE_FILE3.getPath(), SPACE_SEPARATED_PATHS));
                options.add(new Option(getLocalizedString("converter.FileConverter.spaceSeparatedNames"), EXAMPLE_FILE.getName() + " " + EXAMPLE_FILE2.getName() + " " + EXAMPLE_FILE3.getName(), SPACE_SEPARATED_NAMES));
                options.add(null);
                // The newline options are built without an example string, using the two-argument
                // Option constructor.
                options.add(new Option(getLocalizedString("converter.FileConverter.newlineSeparatedPaths"), NEWLINE_SEPARATED_PATHS));
                options.add(new Option(getLocalizedString("converter.FileConverter.newlineSeparatedNames"), NEWLINE_SEPARATED_NAMES));
                return options;
            }
        }
        // Reached for any source and target pair that supports rejects, and for a File source with
        // a target that is neither String nor a list of String.
        return null;
    }

}
