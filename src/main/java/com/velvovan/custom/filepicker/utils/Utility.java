package com.velvovan.custom.filepicker.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

public class Utility {
    /**
     * The file's length as short readable text, e.g. "1.2 kB".
     */
    public static String getFileSize(Context context, File file) {
        return Formatter.formatFileSize(context, file.length());
    }

    /**
     * Index of the last '/' or '\\' in the name, or -1 when it has none.
     */
    public static int indexOfLastSeparator(String filename) {
        return Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
    }
}
