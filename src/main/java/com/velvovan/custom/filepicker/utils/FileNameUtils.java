/*
 * Returns the part of a path after its last separator; null input yields null.
 */
package com.velvovan.custom.filepicker.utils;

public class FileNameUtils {
    public static String getName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = Utility.indexOfLastSeparator(filename);
        // An index of -1 returns the whole string.
        return filename.substring(index + 1);
    }
}
