/*
 * Builds one Settings object from each result of the settings query, which getSettings maps
 * through the shared MAP instance. Only the first row is read. With no row at all, fixed defaults
 * are returned instead of table values.
 */
package velvovan.svgtopngconverter.DatabaseUtil;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;

import velvovan.svgtopngconverter.model.Settings;

import com.squareup.sqlbrite.SqlBrite;

import java.io.File;

import rx.functions.Func1;

public class SettingsSearchMap implements Func1<SqlBrite.Query, Settings> {
    public static final SettingsSearchMap MAP = new SettingsSearchMap();

    protected SettingsSearchMap() {
    }

    @Override
    public Settings call(SqlBrite.Query query) {
        Cursor cursor = query.run();
        try {
            Settings settings = new Settings();
            // Starts true, so a stored 0 leaves it true and any non-zero value flips it to false,
            // the inverse of how saveOrUpdate writes the flag.
            boolean hasBgPrimaryColor = true;
            if (cursor.moveToNext()) {

                if(DataBaseUtils.isNotNull(cursor, MySQLiteHelper.SETTINGS_ID)) {
                    settings.setId(DataBaseUtils.getInt(cursor, MySQLiteHelper.SETTINGS_ID));
                }
                if(DataBaseUtils.isNotNull(cursor, "quality")) {
                    settings.setQuality(DataBaseUtils.getInt(cursor, "quality"));
                }

                if(DataBaseUtils.isNotNull(cursor, "defaultFormat")) {
                    settings.setDefaultFormat(DataBaseUtils.getInt(cursor, "defaultFormat"));
                }

                if(DataBaseUtils.isNotNull(cursor, "pngBackground")) {
                    Integer val = DataBaseUtils.getInt(cursor, "pngBackground");
                    if(val != 0){
                        hasBgPrimaryColor = false;
                    }
                    settings.setPngBackground(hasBgPrimaryColor);
                }

                if(DataBaseUtils.isNotNull(cursor, "path")) {
                    settings.setPath(DataBaseUtils.getString(cursor, "path"));
                }

                if(DataBaseUtils.isNotNull(cursor, "optional")) {
                    settings.setOptional(DataBaseUtils.getString(cursor, "optional"));
                }

                if(DataBaseUtils.isNotNull(cursor, "color")) {
                    settings.setColor(DataBaseUtils.getInt(cursor, "color"));
                }
            }else{
                // No settings row has been saved yet: quality 100, PNG background on, white color
                // and the Pictures folder under the external storage root; defaultFormat, optional
                // and id are left unset.
                settings.setQuality(100);
                settings.setPngBackground(true);
                settings.setColor(Color.WHITE);
                settings.setPath(Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES);
            }
            return settings;
        } finally {
            // Closed in finally so the cursor is released even when a read throws.
            cursor.close();
        }
    }
}
