/*
 * Holds the options for a directory chooser in public fields and carries them across a Parcel. The
 * two boolean options are stored as the ints 1 or 0. The boolean setters convert to those ints,
 * and the is-getters test for exactly 1. The Parcel constructor must read the values in the order
 * that writeToParcel writes them.
 */
package velvovan.svgtopngconverter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration for choosing a directory: the initial directory, the name of a new directory and
 * the flags that control read-only directories and renaming of the new directory.
 */
@SuppressWarnings("unused")
public class DirectoryChooserConfig implements Parcelable {
    public String initialDirectory;
    public String newDirectoryName;
    /**
     * Holds 1 or 0 when set through its boolean setter; a new instance starts at 0, which reads as
     * false.
     */
    public int allowReadOnlyDirectory;
    public int allowNewDirectoryNameModification;

    /**
     * Default empty constructor.
     */
    public DirectoryChooserConfig() {
    }

    /**
     * Reads two strings and then two ints, matching writeToParcel; reordering either side would
     * shift every later value into the wrong field.
     */
    protected DirectoryChooserConfig(Parcel in) {
        initialDirectory = in.readString();
        newDirectoryName = in.readString();
        allowReadOnlyDirectory = in.readInt();
        allowNewDirectoryNameModification = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(initialDirectory);
        dest.writeString(newDirectoryName);
        dest.writeInt(allowReadOnlyDirectory);
        dest.writeInt(allowNewDirectoryNameModification);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers use this static field to rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            return new DirectoryChooserConfig(in);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };

    public void initialDirectory(String initialDirectory) {
        this.initialDirectory = initialDirectory;
    }

    public void newDirectoryName(String newDirectoryName) {
        this.newDirectoryName = newDirectoryName;
    }

    /**
     * true stores 1 and false stores 0, the encoding that isDirectoryReadOnly tests for.
     */
    public void allowReadOnlyDirectory(boolean allowReadOnlyDirectory) {
        if (allowReadOnlyDirectory) {
            this.allowReadOnlyDirectory = 1;
        } else {
            this.allowReadOnlyDirectory = 0;
        }
    }

    public void allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification) {
        if (allowNewDirectoryNameModification) {
            this.allowNewDirectoryNameModification = 1;
        } else {
            this.allowNewDirectoryNameModification = 0;
        }
    }

    public String getNewDirectoryName() {
        return newDirectoryName;
    }

    public String getInitialDirectoryName() {
        return initialDirectory;
    }

    /**
     * Returns true only for a stored 1; the default 0, or any other int written straight to the
     * public field, gives false.
     */
    public boolean isDirectoryReadOnly() {
        return allowReadOnlyDirectory == 1;
    }

    public boolean isAllowedToModifyNewDirectoryName() {
        return allowNewDirectoryNameModification == 1;
    }
}
