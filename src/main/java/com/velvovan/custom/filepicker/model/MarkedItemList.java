package com.velvovan.custom.filepicker.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The marked items of the open picker, kept by location in the order they were marked.
 */
public class MarkedItemList {
    private static final Set<String> ourSelection = new LinkedHashSet<>();

    public static void addSelectedItem(FileListItem item) {
        ourSelection.add(item.getLocation());
    }

    /**
     * Replaces any earlier mark, for single selection.
     */
    public static void addSingleFile(FileListItem item) {
        ourSelection.clear();
        ourSelection.add(item.getLocation());
    }

    public static void removeSelectedItem(String location) {
        ourSelection.remove(location);
    }

    public static boolean hasItem(String location) {
        return ourSelection.contains(location);
    }

    public static List<String> getSelectedPaths() {
        return new ArrayList<>(ourSelection);
    }

    public static void clearSelectionList() {
        ourSelection.clear();
    }
}
