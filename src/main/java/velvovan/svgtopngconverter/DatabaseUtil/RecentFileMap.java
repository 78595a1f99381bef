/*
 * Turns each result of the recent-files query into a list of SvgFile objects. getImages maps its
 * SqlBrite query observable through the shared MAP instance, so the query runs again and a new
 * list is built on each emission.
 */
package velvovan.svgtopngconverter.DatabaseUtil;

import android.database.Cursor;

import velvovan.svgtopngconverter.model.SvgFile;

import com.squareup.sqlbrite.SqlBrite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.functions.Func1;

public class RecentFileMap implements Func1<SqlBrite.Query, List<SvgFile>> {
    public static final RecentFileMap MAP  = new RecentFileMap();
    protected RecentFileMap() {}

    @Override
    public List<SvgFile> call(SqlBrite.Query query) {
        Cursor cursor = query.run();
        try {
            final List<SvgFile> svgFiles = new ArrayList<>();
            while (cursor.moveToNext()) {
                final SvgFile svgFile = new SvgFile();
                // Each column is set only when present and non-null, otherwise the SvgFile keeps
                // its own value; the integer _id is read as text.
                if(DataBaseUtils.isNotNull(cursor, MySQLiteHelper.SVG_ID)) {
                    svgFile.setId(DataBaseUtils.getString(cursor, MySQLiteHelper.SVG_ID));
                }

                if(DataBaseUtils.isNotNull(cursor, "svg_uri")) {
                    svgFile.setOriginalUriString(DataBaseUtils.getString(cursor, "svg_uri"));
                }

                if(DataBaseUtils.isNotNull(cursor, "edited_svg_uri")) {
                    svgFile.setEditedUriString(DataBaseUtils.getString(cursor, "edited_svg_uri"));
                }

                if(DataBaseUtils.isNotNull(cursor, "is_selected")) {
                    svgFile.setIsSelected(DataBaseUtils.getBoolean(cursor, "is_selected"));
                }

                if(DataBaseUtils.isNotNull(cursor, "created_at")) {
                    Date createdAt;
                    try {
                        // created_at must hold epoch milliseconds as a number; text such as the
                        // CURRENT_TIMESTAMP default makes parseLong throw, and the current time is
                        // used instead.
                        long time = Long.parseLong(DataBaseUtils.getString(cursor, "created_at"));
                        createdAt = new Date(time);
                    } catch (Exception e) {
                        createdAt = new Date();
                    }

                    svgFile.setCreatedAt(createdAt);
                }
                svgFiles.add(svgFile);
            }
            return svgFiles;
        } finally {
            // Closed in finally so the cursor is released even if a setter throws.
            cursor.close();
        }
    }
}
