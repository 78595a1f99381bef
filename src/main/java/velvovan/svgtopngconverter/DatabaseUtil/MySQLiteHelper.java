/*
 * Opens the app's SQLite database and defines its two tables: recent_files for the list of SVG
 * files, and settings for the conversion options. SQLiteOpenHelper calls onCreate when no database
 * exists yet and onUpgrade when the stored version is below DATABASE_VERSION. The DAO wraps this
 * helper for all its queries.
 */
package velvovan.svgtopngconverter.DatabaseUtil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper  extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "converter.db";
    /**
     * Raising this number makes every existing install run onUpgrade, which discards all stored
     * rows.
     */
    private static final int DATABASE_VERSION = 4;
    // Database creation sql statement
    public static final String SVG_ID = "_id";
    public static final String TABLE_RECENT_FILES = "recent_files";
    /**
     * created_at falls back to CURRENT_TIMESTAMP when an insert omits it, as createImageList does
     * for a file with no creation date.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_RECENT_FILES + "(" + SVG_ID
            + " integer primary key autoincrement, " + "svg_uri" + " text,"
            + "edited_svg_uri" + " text,"
            + "is_selected" + " INTEGER NOT NULL DEFAULT 0,"
            + "created_at" + " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP "
            + ");";

    // Database creation sql statement TABLE_SETTINGS
    public static final String SETTINGS_ID = "_id";
    public static final String TABLE_SETTINGS = "settings";

    /**
     * The DAO's saveOrUpdate finds its row by _id 1, so the first insert into the empty table,
     * which gets id 1, is the row later updated.
     */
    private static final String DATABASE_CREATE_SETTINGS = "create table "
            + TABLE_SETTINGS + "(" + MySQLiteHelper.SETTINGS_ID
            + " integer primary key autoincrement, "
            + "quality" + " INTEGER DEFAULT 100,"
            + "defaultFormat" + " INTEGER DEFAULT 0,"
            + "pngBackground" + " INTEGER DEFAULT 0,"
            + "color" + " INTEGER DEFAULT 0,"
            + "path" + " text, "
            + "optional" + " text "
            + ");";

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_SETTINGS);
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Both tables are dropped here, so onCreate can create them again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_FILES);
        onCreate(db);
    }
}
