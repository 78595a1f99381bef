/*
 * Decides which entries the picker lists. A readable directory passes if its name does not start
 * with "." or if hidden folders are enabled. In DIR_SELECT mode every other entry is rejected.
 * Otherwise a file passes when showAllFiles is set or when its lowercased name ends with one of
 * the valid extensions.
 */
package com.velvovan.custom.filepicker.utils;

import com.velvovan.custom.filepicker.model.DialogConfigs;
import com.velvovan.custom.filepicker.model.DialogProperties;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFilter implements FileFilter {
    private DialogProperties properties;
    private boolean showHiddenFolders;
    private boolean showAllFiles;
    private String[] validExtensions;

    public ExtensionFilter(DialogProperties properties) {
        // When extensions is null it becomes {""}, and every name ends with "", so all files pass.
        if (properties.extensions != null) {
            validExtensions = properties.extensions;
        } else {
            //allows all files if it's not initialized
            validExtensions = new String[]{""};
        }
        this.properties = properties;
    }

    public void setShowAllFiles(boolean showAllFiles) {
        this.showAllFiles = showAllFiles;
    }

    public void setShowHiddenFolders(boolean showHiddenFolders) {
        this.showHiddenFolders = showHiddenFolders;
    }

    /**
     * Must not be null while showAllFiles is false, because accept iterates over it.
     */
    public void setValidExtensions(String[] validExtensions) {
        this.validExtensions = validExtensions;
    }

    @Override
    public boolean accept(File file) {
        boolean valid = true;

        // An unreadable directory falls through to the branches below, so DIR_SELECT rejects it
        // and the file modes match it by extension.
        if ((file.isDirectory() && file.canRead() && showHiddenFolders) ||
                (file.isDirectory() && file.canRead() && !file.getName().startsWith("."))) {
            valid = true;
        } else if (properties.selection_type == DialogConfigs.DIR_SELECT) {
            valid = false;
        } else if (!showAllFiles) {
            // Only the name is lowercased, so an extension given in capitals, such as ".PDF",
            // never matches. The plain suffix test means "pdf" also matches "notapdf".
            String nameFile = file.getName().toLowerCase();
            valid = false;
            for (String extension : validExtensions) {
                if (nameFile.endsWith(extension)) {
                    valid = true;
                    break;
                }
            }
        }
        return valid;
    }
}
