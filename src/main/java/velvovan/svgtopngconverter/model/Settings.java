/*
 * Holds export settings: quality, an output format int, a PNG background flag, a path, an optional
 * string and a color. It also names the table columns for these values. The values cross a Parcel
 * through writeToParcel and the protected constructor, which must use the same order. Apart from
 * id, every field is public, so callers can bypass the setters.
 */
package velvovan.svgtopngconverter.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Settings implements Parcelable {
    /**
     * Intended values for defaultFormat; the field is a plain int, and setDefaultFormat stores any
     * value without checking it.
     */
    public static final int TYPE_PNG = 0;
    public static final int TYPE_JPEG = 1;

    public static final String COLUMN_SETTINGS_PNG_BACKGROUND = "pngBackground";
    public static final String COLUMN_SETTINGS_DEFAULT_FORMAT = "defaultFormat";
    public static final String COLUMN_SETTINGS_QUALITY = "quality";
    public static final String COLUMN_SETTINGS_OPTIONAL = "optional";
    public static final String COLUMN_SETTINGS_PATH = "path";
    public static final String COLUMN_SETTINGS_COLOR = "color";

    /**
     * Entry 0 is "_id", which pairs with the private id field; the other columns are listed in a
     * different order from the fields and the Parcel layout.
     */
    public static final String[] COLUMNS = {"_id", COLUMN_SETTINGS_QUALITY, COLUMN_SETTINGS_DEFAULT_FORMAT, COLUMN_SETTINGS_PNG_BACKGROUND, COLUMN_SETTINGS_OPTIONAL, COLUMN_SETTINGS_PATH, COLUMN_SETTINGS_COLOR};



    /**
     * Private, unlike the other fields, so callers reach it only through getId and setId; a new
     * instance starts at 0.
     */
    private int id;
    public int quality;
    public int defaultFormat;
    public boolean pngBackground;
    public String path;
    public String optional;
    public int color;



    public Settings() {


    }

    /**
     * Reads id, quality, defaultFormat, the background byte, path, optional and color, in exactly
     * the order writeToParcel writes them.
     */
    protected Settings(Parcel in) {
        id = in.readInt();
        quality = in.readInt();
        defaultFormat = in.readInt();
        // The flag travels as a byte, so any nonzero byte reads back as true.
        pngBackground = in.readByte() != 0;
        path = in.readString();
        optional = in.readString();
        color = in.readInt();
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getQuality() {
        return quality;
    }

    public int getDefaultFormat() {
        return defaultFormat;
    }

    public boolean getPngBackground() {
        return pngBackground;
    }

    public String getOptional() {
        return optional;
    }

    public void setQuality(int q) {
        quality = q;
    }


    public void setDefaultFormat(int defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public void setPngBackground(boolean pngBackground) {
        this.pngBackground = pngBackground;
    }


    public void setOptional(String optional) {
        this.optional = optional;

    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(quality);
        parcel.writeInt(defaultFormat);
        // Writes 1 for true and 0 for false, which the constructor decodes with a test for
        // nonzero.
        parcel.writeByte((byte) (pngBackground ? 1 : 0));
        parcel.writeString(path);
        parcel.writeString(optional);
        parcel.writeInt(color);
    }

    /**
     * Parcel readers use this static field to rebuild Settings through the protected Parcel
     * constructor.
     */
    public static final Creator<Settings> CREATOR = new Creator<Settings>() {
        @Override
        public Settings createFromParcel(Parcel in) {
            return new Settings(in);
        }

        @Override
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };
}
