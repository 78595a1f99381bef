package velvovan.svgtopngconverter.DatabaseUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.support.annotation.NonNull;

import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.model.SvgFile;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

public class FileSettingsDao {

    private BriteDatabase briteDatabase;

    public FileSettingsDao(Context context){
        MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(context);
        SqlBrite sqlBrite = new SqlBrite.Builder().build();
        // Queries made through createQuery emit on the io scheduler, so map functions such as
        // RecentFileMap run off the main thread.
        briteDatabase = sqlBrite.wrapDatabaseHelper(mySQLiteHelper, Schedulers.io());
    }

    /**
     * Insert the given images into the database. Delete the existing ones first.
     */
    public List<SvgFile> createImageList(List<SvgFile> images) {
        // Replaces the whole table. Every row is re-inserted with is_selected false, so earlier
        // selections are lost. There is no transaction, so getImages subscribers may be notified
        // after the delete and after each insert.
        deleteImages();
        for(SvgFile svgFile : images) {
            ContentValues values = new ContentValues();
            values.put("svg_uri",
                    svgFile.getOriginalUri() != null ? svgFile.getOriginalUri().toString() : null);
            values.put("edited_svg_uri",
                    svgFile.getEditedUri() != null ? svgFile.getEditedUri().toString() : null);
            values.put("is_selected", false);
            // When created_at is left out, the column default CURRENT_TIMESTAMP stores a text
            // timestamp instead of epoch milliseconds. RecentFileMap cannot parse that text and
            // falls back to the current time.
            if (svgFile.getCreatedAt() != null) {
                values.put("created_at", svgFile.getCreatedAt().getTime());
            }
            briteDatabase.insert(MySQLiteHelper.TABLE_RECENT_FILES, values);
        }
        // Returns the list that was passed in. Ids assigned by the inserts are not written back to
        // these objects.
        return images;
    }

    /**
     * Delete an image from the database.
     */
    public void deleteImage(String imageId){
        briteDatabase.delete(MySQLiteHelper.TABLE_RECENT_FILES,
                MySQLiteHelper.SVG_ID + "=?", imageId);
    }

    /**
     * Delete all rows of the table.
     */
    public void deleteImages(){
        briteDatabase.delete(MySQLiteHelper.TABLE_RECENT_FILES, null);
    }

    /**
     * Emits the full table now, and again after every change to recent_files made through this
     * BriteDatabase.
     */
    public Observable<List<SvgFile>> getImages() {
        SQLiteQueryBuilder stmBuilder = new SQLiteQueryBuilder();
        stmBuilder.setTables(MySQLiteHelper.TABLE_RECENT_FILES);
        String sql = stmBuilder.buildQuery(SvgFile.COLUMNS, null, null, null, null, null);
        return briteDatabase.createQuery(MySQLiteHelper.TABLE_RECENT_FILES, sql)
                .map(RecentFileMap.MAP);
    }

    public void saveOrUpdate(Settings settings) {
        ContentValues values = new ContentValues();
        values.put("quality", settings.getQuality());
        values.put("defaultFormat", settings.getDefaultFormat());
        // The stored value is inverted: getPngBackground() true is written as 0 and false as 1.
        // SettingsSearchMap reverses this on read, so both places must change together.
        int hasBgPrimaryColor = 1;
        if(settings.getPngBackground()){
            hasBgPrimaryColor = 0;
        }
        values.put("pngBackground", hasBgPrimaryColor);

        values.put("path", settings.getPath());
        values.put("optional", settings.getOptional());
        values.put("color", settings.getColor());
        // Settings live in the single row with _id 1. The insert path does not set _id, so the row
        // gets 1 only if it is the first row ever inserted into the table.
        saveOrUpdate(MySQLiteHelper.TABLE_SETTINGS, values, MySQLiteHelper.SETTINGS_ID + "=?", "1");
    }

    /**
     * Get handle to the settings from the database.
     * @return
     */
    public Observable<Settings> getSettings(){
        SQLiteQueryBuilder stmBuilder = new SQLiteQueryBuilder();
        stmBuilder.setTables(MySQLiteHelper.TABLE_SETTINGS);
        String sql = stmBuilder.buildQuery(
                Settings.COLUMNS, null, null, null, null, null);
        return briteDatabase.createQuery(MySQLiteHelper.TABLE_SETTINGS, sql)
                .map(SettingsSearchMap.MAP);
    }

    //Methods to help with saving/updating records in the db
    /**
     * Inserts a row if none matches the selection, otherwise updates the single matching row.
     *
     * @param table       name of table in database
     * @param whereClause
     * @param whereArgs   either the row id to find row,
     *                               or other args (such as name) we
     *                               can use as criteria
     * @return number of rows inserted or updated
     */
    public int saveOrUpdate(@NonNull String table,
                            @NonNull ContentValues values,
                           String whereClause,
                            String...whereArgs) {

        // whereClause must not be null, since count appends it as a WHERE clause.
        int count = count(table, whereClause, whereArgs);

        if (count == 0) {
            briteDatabase.insert(table, values);
            return 1;
        } else if (count == 1) {
            briteDatabase.update(table, values, whereClause, whereArgs);
            return count;
        } else {
            // More than one match means the selection is not unique. Nothing is written in that
            // case.
            throw new IllegalStateException("Expected no more than 1 row but got " + count);
        }
    }

    /**
     * Count number of rows matching the given selection.
     * @param table {@code String}
     * @param whereClause
     * @param whereArgs
     * @return
     */
    public int count(String table, @NonNull String whereClause, String...whereArgs) {
        final String count = "count(*)";
        Cursor cursor = null;
        final SQLiteQueryBuilder stmtBuilder = new SQLiteQueryBuilder();
        stmtBuilder.setTables(table);
        // The clause is appended as written; whereArgs bind to its ? placeholders in order.
        stmtBuilder.appendWhere(whereClause);
        final String sql = stmtBuilder.buildQuery(
                new String[]{count}, null, null, null, null, null
        );
        try {
            cursor = briteDatabase.query(sql, whereArgs);
            // A count(*) query returns exactly one row, so this branch is only a guard.
            if (!cursor.moveToNext()) {
                return 0;
            } else {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
