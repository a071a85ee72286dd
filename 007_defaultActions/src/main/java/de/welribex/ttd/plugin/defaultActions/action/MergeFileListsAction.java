/*
 * Combines two file lists according to the configured mode: concatenation, concatenation without
 * duplicates, intersection, or keeping only the files found in exactly one of the lists. run reads
 * the mode string and delegates to one private helper, and each helper builds a new list and
 * treats a null input as absent. Files are matched with File.equals, so paths are compared as
 * given rather than resolved. An unknown or missing mode yields an empty list.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action implementation for merging two associated lists of {@link File}s.
 */

@ActionMetadata(
        copyright = "(c) 2018, 2019 Example Author",
        version = 1.0f,
        configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.MergeFileListsActionConfigurator",
        properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.MergeFileListsAction",
        icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_merge_file_lists.png",
        categories = { "filesAndFolders" }
)
public class MergeFileListsAction extends AbstractLocalizedDoubleInputAction<List<File>, List<File>, List<File>> {

    // Configuration key selecting one of the four mode values below.
    public static final String MODE = "mode";

    // The stored values differ from the constant names; for example, the value "merge" selects the
    // duplicate-free merge.
    public static final String MERGE_LISTS_ALLOW_DUPLICATES = "mergeWithDuplicates";
    public static final String MERGE_LISTS_NO_DUPLICATES = "merge";
    public static final String INTERSECT_LISTS = "intersect";
    public static final String SUBTRACT = "subtract";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionResult<List<File>> run(ActionContext actionContext,
                                        Map<String, Object> configuration,
                                        List<File> list1,
                                        List<File> list2
    ) throws InterruptedException, ActionExecutionException  {
        // Helper results are copied into this list, so run always returns a fresh non-null list.
        List<File> mergedLists = new ArrayList<>();

        // Must be a String. It is compared with equals against each constant, so matching is
        // case-sensitive.
        String mode = (String) configuration.get(MODE);
        if (mode != null) {
            if (MERGE_LISTS_ALLOW_DUPLICATES.equals(mode)) {
                mergedLists.addAll( mergeWithDuplicates(list1, list2) );
            } else if (MERGE_LISTS_NO_DUPLICATES.equals(mode)) {
                mergedLists.addAll( merge(list1, list2) );
            } else if (INTERSECT_LISTS.equals(mode)) {
                mergedLists.addAll( intersect(list1, list2) );
            } else if (SUBTRACT.equals(mode)) {
                mergedLists.addAll( subtract(list1, list2) );
            }
        }

        return new ActionResult<>(mergedLists);
    }

    // Allow duplicates
    private List<File> mergeWithDuplicates(List<File> list1, List<File> list2) {
        // Keeps list1 first and then list2, with duplicates: [a, b] and [b, c] give [a, b, b, c].
        List<File> mergedLists = new ArrayList<>();

        if (list1 != null)
            mergedLists.addAll(list1);

        if (list2 != null)
            mergedLists.addAll(list2);

        return mergedLists;
    }

    // No duplicates
    private List<File> merge(List<File> list1, List<File> list2) {
        // The first occurrence wins, which also removes duplicates inside a single list: [a, a, b]
        // and [b, c] give [a, b, c].
        List<File> mergedLists = new ArrayList<>();

        if (list1 != null)
            for (File file : list1)
                if (!mergedLists.contains(file))
                    mergedLists.add(file);

        if (list2 != null)
            for (File file : list2)
                if (!mergedLists.contains(file))
                    mergedLists.add(file);

        return mergedLists;
    }

    private List<File> intersect(List<File> list1, List<File> list2) {
        List<File> mergedLists = new ArrayList<>();

        // If either list is null the result is empty. Duplicates in list1 are kept: [a, a, b]
        // against [a] gives [a, a].
        if ((list1 != null) && (list2 != null))
            for (File file : list1)
                if (list2.contains(file))
                    mergedLists.add(file);

        return mergedLists;
    }

    private List<File> subtract(List<File> list1, List<File> list2) {
        List<File> mergedLists = new ArrayList<>();

        // With both lists present, the result is the files of list1 that are missing from list2,
        // followed by the files of list2 that are missing from list1, so [a, b] and [b, c] give
        // [a, c].
        if ((list1 != null) && (list2 != null)) {
            for (File file : list1)
                if (!list2.contains(file))
                    mergedLists.add(file);

            for (File file : list2)
                if (!list1.contains(file))
                    mergedLists.add(file);
        } else if (list1 != null) {
            // With only one list present, that list is returned whole. With both null, the result
            // stays empty.
            mergedLists.addAll(list1);
        } else if (list2 != null) {
            mergedLists.addAll(list2);
        }

        return mergedLists;
    }
}
