/*
 * Constants shared by the picker: single or multi selection mode, what may be selected (files,
 * directories or both), and a default root path.
 */
package com.velvovan.custom.filepicker.model;

public abstract class DialogConfigs {
    public static final String DEFAULT_DIR = "/sdcard";
    public static final String STORAGE_DIR = "sdcard";
    public static final String DIRECTORY_SEPERATOR = "/";
    public static final int MULTI_MODE = 1;
    public static final int SINGLE_MODE = 0;
    public static final int FILE_SELECT = 0;
    public static final int DIR_SELECT = 1;
    public static final int FILE_AND_DIR_SELECT = 2;
}
