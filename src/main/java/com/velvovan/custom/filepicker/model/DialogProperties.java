/*
 * Mutable holder of picker settings; ExtensionFilter reads its selection_type and extensions.
 */
package com.velvovan.custom.filepicker.model;

import java.io.File;

public class DialogProperties {
    public int selection_mode;
    public int selection_type;
    public File root;
    public String[] extensions;
}
