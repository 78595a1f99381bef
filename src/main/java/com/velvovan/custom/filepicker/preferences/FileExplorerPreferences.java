/*
 * Wraps one private SharedPreferences file that stores the file explorer's display and path
 * settings. Instances come only from newInstance. Each getter reads one key with a hard-coded
 * default, and each setter writes that key with apply(), which updates memory at once and writes
 * to disk in the background. The show_file_images key has only a getter here, so through this
 * class it reads as its default, true.
 */
package com.velvovan.custom.filepicker.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class FileExplorerPreferences {
    /**Preferences constants**/
    private static final String SETTINGS = "file_explorer_settings";
    private static final String GRID_LIST_VIEW = "grid_list_view";
    private static final String SELECT_FILE_GRID_LIST_VIEW = "select_file_grid_list_view";
    private static final String FILE_PATH = "file_path";
    private static final String SHOW_FILE_IMAGES = "show_file_images";
    private static final String PRE_RENDER_FILES = "pre_render_files";
    private static final String SHOW_ALL_FILES = "show_all_files";
    private static final String SHOW_HIDDEN_FILES = "show_hidden_files";
    private static final String SHOW_FILE_SIZE = "show_file_size";
    private static final String SHOW_PHOTO_SIZE = "show_photo_size";
    private static final String SKIP_FILE_PICKER = "skip_file_picker";
    private static final String FILE_ARRANGE = "file_arrange";
    private static final String FILE_ARRANGE_STATUS = "arrange_status";
    private static final String PRESELECTED_PATH = "preselected_path";
    private static final String USE_DEFAULT_FILE_PATH = "default_file_path";
    private static final String SHOW_STATUS_POPUP = "show_status_popup";
    private static final String RENDER_PDF_FILE = "render_pdf_file";

    /**
     * Fixed at construction; all reads and writes go through it.
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Private so that callers go through newInstance.
     */
    private FileExplorerPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static FileExplorerPreferences newInstance(Context context) {
        // Android returns the same SharedPreferences object for the same file name in a process,
        // so separate wrappers see each other's writes.
        return new FileExplorerPreferences(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    public void setSaveFilePath(String value) {
        // Passing null removes the key, so getStorePath falls back to its computed default again.
        sharedPreferences.edit().putString(FILE_PATH, value).apply();
    }

    public String getStorePath() {
        // Rebuilt on every call: the external storage root, a separator, then the standard
        // downloads folder name, e.g. ".../Download".
        String downloadsLocation = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
        // The default is used only while FILE_PATH has never been stored or has been removed.
        return sharedPreferences.getString(FILE_PATH, downloadsLocation);
    }

    public void setGridListView(boolean value) {
        sharedPreferences.edit().putBoolean(GRID_LIST_VIEW, value).apply();
    }

    public boolean getGridLayout() {
        // Grid layout is on until a caller turns it off.
        return sharedPreferences.getBoolean(GRID_LIST_VIEW, true);
    }

    public boolean showFileImages() {
        return sharedPreferences.getBoolean(SHOW_FILE_IMAGES, true);
    }

    public boolean getPreRenderValue() {
        return sharedPreferences.getBoolean(PRE_RENDER_FILES, true);
    }

    public void setPreRenderValue(boolean value) {
        sharedPreferences.edit().putBoolean(PRE_RENDER_FILES, value).apply();
    }

    public boolean showAllFilesValue() {
        // Off by default, so the filter's extension check applies unless enabled.
        return sharedPreferences.getBoolean(SHOW_ALL_FILES, false);
    }

    public void setShowAllFilesValue(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_ALL_FILES, value).apply();
    }

    public boolean showHiddenFiles() {
        // Hidden entries stay hidden unless this is set.
        return sharedPreferences.getBoolean(SHOW_HIDDEN_FILES, false);
    }

    public void setHiddenFilesValue(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_HIDDEN_FILES, value).apply();
    }

    public boolean getShowFileSize() {
        return sharedPreferences.getBoolean(SHOW_FILE_SIZE, true);
    }

    public void setShowFileSize(boolean show) {
        sharedPreferences.edit().putBoolean(SHOW_FILE_SIZE, show).apply();
    }

    public boolean showPhotoDimensions() {
        return sharedPreferences.getBoolean(SHOW_PHOTO_SIZE, true);
    }

    public void setShowPhotoSize(boolean show) {
        sharedPreferences.edit().putBoolean(SHOW_PHOTO_SIZE, show).apply();
    }

    public void setSelectFileGridListView(boolean value) {
        sharedPreferences.edit().putBoolean(SELECT_FILE_GRID_LIST_VIEW, value).apply();
    }

    public boolean getSelectFileGridLayout() {
        return sharedPreferences.getBoolean(SELECT_FILE_GRID_LIST_VIEW, true);
    }

    public void setShowPopupFilePicker(boolean value) {
        // Writes the SKIP_FILE_PICKER key, which showFilePickerDialog reads.
        sharedPreferences.edit().putBoolean(SKIP_FILE_PICKER, value).apply();
    }

    public boolean showFilePickerDialog() {
        // Defaults to true, so the dialog shows until a caller stores false.
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true);
    }

    public int getFileArrangeValue() {
        // Defaults to 0; callers decide what each stored integer means.
        return sharedPreferences.getInt(FILE_ARRANGE, 0);
    }

    public void setFileArrangeValue(int value) {
        sharedPreferences.edit().putInt(FILE_ARRANGE, value).apply();
    }

    public boolean getDefaultFileArrangeStatus() {
        return sharedPreferences.getBoolean(FILE_ARRANGE_STATUS, true);
    }

    public void setDefaultArrangeStatus(boolean value) {
        sharedPreferences.edit().putBoolean(FILE_ARRANGE_STATUS, value).apply();
    }

    public void setPreselectedFilePath(String value) {
        sharedPreferences.edit().putString(PRESELECTED_PATH, value).apply();
    }

    public String getPreselectedPath() {
        // The fallback is the absolute path of the external storage root, read on each call that
        // has no stored value.
        return sharedPreferences.getString(PRESELECTED_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public boolean useDefaultFilePath() {
        return sharedPreferences.getBoolean(USE_DEFAULT_FILE_PATH, true);
    }

    public void setDefaultFilePath(boolean defaultPath) {
        sharedPreferences.edit().putBoolean(USE_DEFAULT_FILE_PATH, defaultPath).apply();
    }

    public boolean showStatusPopup() {
        return sharedPreferences.getBoolean(SHOW_STATUS_POPUP, true);
    }

    /**
     * A setter that shares its name with the getter above; the boolean argument selects this
     * overload.
     */
    public void showStatusPopup(boolean value) {
        sharedPreferences.edit().putBoolean(SHOW_STATUS_POPUP, value).apply();
    }

    public boolean renderPdfFile() {
        return sharedPreferences.getBoolean(RENDER_PDF_FILE, false);
    }

    /**
     * Writes the value that the no-argument renderPdfFile reads; the default is false.
     */
    public void renderPdfFile(boolean value) {
        sharedPreferences.edit().putBoolean(RENDER_PDF_FILE, value).apply();
    }
}
