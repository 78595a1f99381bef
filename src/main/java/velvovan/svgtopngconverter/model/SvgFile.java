package velvovan.svgtopngconverter.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * Defines a set of methods to work with an SVG file item.
 * The class also implements Parcelable to store the instance.
 */
public class SvgFile implements Parcelable {


    /**
     * To know if the file was saved
     */
    public static final int PRESENT = 1;
    public static final int ABSENT = 0;

    public static final String COLUMN_SVG_ID = "_id";
    public static final String COLUMN_SVG_URI = "svg_uri";
    public static final String COLUMN_EDITED_SVG_URI = "edited_svg_uri";
    public static final String COLUMN_SVG_IS_SELECTED = "is_selected";
    public static final String COLUMN_SVG_CREATED_AT = "created_at";


    public static final String[] COLUMNS = {
            COLUMN_SVG_ID,
            COLUMN_SVG_URI,
            COLUMN_EDITED_SVG_URI,
            COLUMN_SVG_IS_SELECTED,
            COLUMN_SVG_CREATED_AT
    };

    /**
     * Id of the file
     */
    @Nullable
    public String mId;

    /**
     * Uri of the edited file
     */
    @Nullable
    public Uri mEditedUri;
    /**
     * To know if the file was selected
     */
    public boolean mIsSelected;
    /**
     * Uri of the original file
     */
    @Nullable
    public Uri mOriginalUri;
    /**
     * Whether the file was saved, PRESENT or ABSENT
     */
    public int mWasSaved;
    @Nullable
    private Date mCreatedAt;

    public SvgFile() {

    }

    /**
     * Constructor of the class
     *
     * @param originalUri The uri of the original file
     * @param editedUri   The uri of the edited file
     * @param createdAt   The creation date
     */
    public SvgFile(@Nullable Uri originalUri, @Nullable Uri editedUri,
                   @Nullable Date createdAt) {
        this.mOriginalUri = originalUri;
        this.mEditedUri = editedUri;
        this.mIsSelected = false;
        this.mCreatedAt = createdAt;
    }

    /**
     * Constructor of the class
     *
     * @param id          Id of the file
     * @param originalUri The uri of the original file
     * @param editedUri   The uri of the edited file
     * @param createdAt   The creation date
     */
    public SvgFile(@Nullable String id, @Nullable Uri originalUri, @Nullable Uri editedUri,
                   @Nullable Date createdAt) {
        this.mId = id;
        this.mOriginalUri = originalUri;
        this.mEditedUri = editedUri;
        this.mIsSelected = false;
        this.mCreatedAt = createdAt;
    }


    /**
     * Recreates the file from a Parcel.
     *
     * @param in Parcel with the data written by writeToParcel
     */
    protected SvgFile(Parcel in) {
        mId = in.readString();
        mOriginalUri = in.readParcelable(Uri.class.getClassLoader());
        mEditedUri = in.readParcelable(Uri.class.getClassLoader());
        mWasSaved = in.readInt();
        mIsSelected = in.readInt() != 0;
        long hasDate = in.readLong();
        if (hasDate == 1) {
            mCreatedAt = new Date(in.readLong());
        }
    }

    /**
     * This method is necessary for the implementation of the Parcelable interface
     *
     * @return Zero all the time. No special object uses in this Parcelable object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeParcelable(mOriginalUri, flags);
        out.writeParcelable(mEditedUri, flags);
        out.writeInt(mWasSaved);
        out.writeInt(mIsSelected ? 1 : 0);
        // A flag of 1 tells the reader that a date follows
        if (mCreatedAt != null) {
            out.writeLong(1L);
            out.writeLong(mCreatedAt.getTime());
        } else {
            out.writeLong(0L);
        }
    }

    /**
     * Creator required by the Parcelable interface to create instances from a Parcel.
     */
    public static final Parcelable.Creator<SvgFile> CREATOR
            = new Parcelable.Creator<SvgFile>() {

        /**
         * This method is necessary to initialize our SvgFile object passing the parameter Parcel 
         * that contains all our data.
         */
        @Override
        public SvgFile createFromParcel(Parcel in) {
            return new SvgFile(in);
        }

        /**
         * This method is used for de-serializing the array
         */
        @Override
        public SvgFile[] newArray(int size) {
            return new SvgFile[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        boolean sameImage = false;

        if (object instanceof SvgFile) {
            SvgFile imageToCompare = (SvgFile) object;
            Uri uri = imageToCompare.getOriginalUri();
            sameImage = uri != null && uri.equals(this.mOriginalUri);
        } else {
            sameImage = super.equals(object);
        }

        return sameImage;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setEditedUriString(String editedUri) {
        mEditedUri = Uri.parse(editedUri);
    }

    public void setOriginalUriString(String originalUri) {
        mOriginalUri = Uri.parse(originalUri);
    }

    public void setCreatedAt(@Nullable Date createdAt) {
        mCreatedAt = createdAt;
    }

    @Nullable
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * @return the Uri of the original file.
     */
    @Nullable

    public Uri getOriginalUri() {
        return mOriginalUri;
    }

    /**
     * Set the Uri of the original file.
     *
     * @param originalUri Uri of the original file.
     */
    @SuppressWarnings("unused")
    public void setOriginalUri(
            @Nullable
                    Uri originalUri) {

        mOriginalUri = originalUri;
    }

    @SuppressWarnings("unused")
    @Nullable
    public Uri getEditedUri() {
        return mEditedUri;
    }

    public void setEditedUri(@Nullable Uri editedUri) {
        mEditedUri = editedUri;
    }

    public void setIsSelected (boolean isSelected){
        mIsSelected = isSelected;
    }

    @SuppressWarnings("unused")
    public boolean isSaved() {
        return mWasSaved == PRESENT;
    }

    public void setWasSaved(boolean wasSaved) {
        if (wasSaved) {
            mWasSaved = SvgFile.PRESENT;
        } else {
            mWasSaved = SvgFile.ABSENT;
        }

    }
}
