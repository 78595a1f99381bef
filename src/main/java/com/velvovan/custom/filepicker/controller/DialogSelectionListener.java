/*
 * Callback that receives the chosen file paths as a list of strings.
 */
package com.velvovan.custom.filepicker.controller;

import java.util.List;

public interface DialogSelectionListener{
    void onSelectedFilePaths(List<String> files);
}
