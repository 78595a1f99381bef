/*
 * Keeps the converter's user settings in the private "settings" SharedPreferences, opened through
 * the application context that ContextRetriever provides. Each getter passes its own default, used
 * until a value has been stored, and each setter writes with apply(), which writes to disk
 * asynchronously. One instance can be created per use through newInstance, since all instances
 * read the same store.
 */
package velvovan.svgtopngconverter.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import velvovan.svgtopngconverter.ContextRetriever;
import velvovan.svgtopngconverter.model.Image;

import java.io.File;

public class SvgFileOptionPreferences {
    private final SharedPreferences sharedPreferences;

    private static final String ASC_FILTER = "asc_filter";
    private static final String PICTURE_PATH = "picturePath";
    private static final String SELECTED_FORMAT = "selectedFormat";
    private static final String ROUND_CORNER_ALL_FILES = "round_corner_all_files";
    private static final String SELECTED_ENGINE = "selected_engine";

    /**
     * TRANSPARENT holds the flag that hasBackgroundColor returns, written as isEnabled by
     * saveSettingsPreferences.
     */
    private static final String COLOR = "color";
    private static final String TRANSPARENT = "transparent";
    private static final String APP_PATH = "appPath";
    private static final String SHOW_NATIVE_FILE_PICKER = "show_native_file_picker";
    private static final String SHOW_SIZE_INFO = "show_size_info";
    private static final String SETTINGS = "settings";
    /**
     * Private, so instances come only from newInstance.
     */
    private SvgFileOptionPreferences(final SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static SvgFileOptionPreferences newInstance() {
        return new SvgFileOptionPreferences(ContextRetriever.INSTANCE.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE));
    }

    public int getSavedBackgroundColor() {
        return sharedPreferences.getInt(COLOR, Color.WHITE);
    }

    /**
     * Returns the value stored under TRANSPARENT, which is true until saveSettingsPreferences has
     * stored a value.
     */
    public boolean hasBackgroundColor() {
        return sharedPreferences.getBoolean(TRANSPARENT, true);
    }

    /**
     * The same SELECTED_ENGINE integer as getSelectedEngine; only index 1 gives true, and the
     * default 0 gives false.
     */
    public boolean hasWebViewOption() {
        return sharedPreferences.getInt(SELECTED_ENGINE, 0) == 1;
    }

    /**
     * Color and flag are written in one editor, so one apply() stores both together.
     */
    public void saveSettingsPreferences(int color, boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(COLOR, color);
        editor.putBoolean(TRANSPARENT, isEnabled);
        editor.apply();
    }

    public boolean getAscFilter() {
        return sharedPreferences.getBoolean(ASC_FILTER, true);
    }

    public void setAscFilter(boolean status) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ASC_FILTER, status);
        editor.apply();
    }

    public void setSavePicturesPath(String path) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PICTURE_PATH, path);
        editor.apply();
    }

    /**
     * The default is the external storage root plus the Pictures folder, e.g. "<root>/Pictures",
     * and is used until setSavePicturesPath is called.
     */
    public String getPicturesPath(){
        String defaultPath = Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_PICTURES;
        return sharedPreferences.getString(PICTURE_PATH, defaultPath);
    }

    public int getSelectedFormat() {
        return sharedPreferences.getInt(SELECTED_FORMAT, 0);
    }

    /**
     * Stores an integer position; getSelectedFormat returns 0 until a value has been set.
     */
    public void setSelectedFormat(int position) {
        sharedPreferences.edit().putInt(SELECTED_FORMAT, position).apply();
    }

    public boolean hasSizeInfo() {
        return sharedPreferences.getBoolean(SHOW_SIZE_INFO, true);
    }

    /**
     * Falls back to Image.DEFAULT_ROUND_FACTOR until setRoundCornerForAllFiles stores a factor.
     */
    public float getRoundCornerFactor() {
        return sharedPreferences.getFloat(ROUND_CORNER_ALL_FILES, Image.DEFAULT_ROUND_FACTOR);
    }

    public void setRoundCornerForAllFiles(float roundCornerFactor){
        sharedPreferences.edit().putFloat(ROUND_CORNER_ALL_FILES,roundCornerFactor).apply();
    }

    public int getSelectedEngine() {
        return sharedPreferences.getInt(SELECTED_ENGINE, 0);
    }

    public void setSelectedEngine(int position) {
        sharedPreferences.edit().putInt(SELECTED_ENGINE, position).apply();
    }

    public void setNativePicker(boolean status){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_NATIVE_FILE_PICKER, status);
        editor.apply();
    }

    public boolean showNativePicker() {
        return sharedPreferences.getBoolean(SHOW_NATIVE_FILE_PICKER, false);
    }

}
