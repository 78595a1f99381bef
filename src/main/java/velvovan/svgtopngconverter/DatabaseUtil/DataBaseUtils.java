/*
 * Static helpers that read one named column of a Cursor's current row, giving null for a missing
 * column or an SQL NULL instead of throwing; the row mappers read every field through them.
 */
package velvovan.svgtopngconverter.DatabaseUtil;

import android.database.Cursor;

public final class DataBaseUtils {

    public static final int BOOLEAN_TRUE = 1;

    public static String getString(Cursor c, String columnName) {
        String value = null;

        if(isNotNull(c, columnName)) {
            value = c.getString(c.getColumnIndexOrThrow(columnName));
        }

        return value;
    }

    public static Integer getInt(Cursor c, String columnName) {
        Integer value = null;

        if(isNotNull(c, columnName)) {
            value = c.getInt(c.getColumnIndexOrThrow(columnName));
        }

        return value;
    }

    public static Boolean getBoolean(Cursor c, String columnName) {
        Boolean value = null;

        if (isNotNull(c, columnName)) {
            // Only a stored 1 maps to true; 0, 2 or any other integer gives false.
            value = (getInt(c, columnName) == BOOLEAN_TRUE);
        }

        return value;
    }

    public static boolean isPresent(Cursor c, String columnName) {
        // getColumnIndex returns -1 for a column that is not in the cursor's projection.
        return c.getColumnIndex(columnName) != -1;
    }

    public static boolean isNotNull(Cursor c, String columnName) {
        return (isPresent(c, columnName) && !c.isNull(c.getColumnIndex(columnName)));
    }

    private DataBaseUtils() {
        throw new AssertionError("No instances.");
    }

}
