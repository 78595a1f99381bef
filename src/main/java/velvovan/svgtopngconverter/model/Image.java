package velvovan.svgtopngconverter.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Date;

/**
 * Defines a set of methods to work with an image item.
 * One item corresponds to the preview of an image, loaded from the
 * device
 * The class also implements Parcelable to store the instance.
 */
public class Image implements Parcelable {


    public static final String COLUMN_IMAGE_ID = "_id";
    public static final String COLUMN_IMAGE_URI = "image_uri";
    public static final String COLUMN_CROPPED_IMAGE_URI = "cropped_image_uri";
    public static final String COLUMN_IMAGE_WAS_CROPPED = "image_was_cropped";
    public static final String COLUMN_IMAGE_IS_SELECTED = "is_selected";
    public static final String COLUMN_IMAGE_WAS_SAVED = "image_was_saved";
    public static final String COLUMN_IMAGE_CREATED_AT = "created_at";

    public static final String[] COLUMNS = {
            COLUMN_IMAGE_ID,
            COLUMN_IMAGE_URI,
            COLUMN_CROPPED_IMAGE_URI,
            COLUMN_IMAGE_WAS_CROPPED,
            COLUMN_IMAGE_IS_SELECTED,
            COLUMN_IMAGE_WAS_SAVED,
            COLUMN_IMAGE_CREATED_AT
    };
    /**
     * To know if the image was saved
     */
    public static final int ABSENT = 0;
    /**
     * Default image settings values
     */
    public static final float DEFAULT_ROUND_FACTOR = 32;
    public static final float DEFAULT_SCALE_FACTOR = 100;
    public String mId;

    /**
     * Saved cropped image
     */
    @Nullable
    public Uri mCroppedUri;
    /**
     * Resized image
     */
    @Nullable
    public Uri mResizedUri;
    /**
     * To know if the image was selected
     */
    public boolean mIsSelected;
    /**
     * Uri of the original image
     */
    public Uri mOriginalUri;
    /**
     * Values related to the image state:
     * mImageWasCropped is used to identify if this item has a cropped version.
     * mImageWasSaved is used to identify if this image was saved.
     */
    public boolean mImageWasCropped;
    public boolean mImageWasSaved;
    /**
     * The date in which the image was added
     */
    @Nullable
    private Date mCreatedAt;

    public Image() {

    }

    /**
     * Constructor of the class
     *
     * @param id              Id of the image
     * @param originalUri     The uri of the original image
     * @param croppedUri      The uri of the cropped image
     * @param resizedUri      The uri of the resized image
     * @param imageWasCropped The boolean to know if the original image has a corresponding cropped image
     * @param isSelected      To know if the image is selected
     * @param createdAt       The date when the image was added
     */
    public Image(String id, Uri originalUri, @Nullable Uri croppedUri,
                 @Nullable Uri resizedUri,
                 boolean imageWasCropped, boolean isSelected,

                 @Nullable Date createdAt) {
        this.mId = id;
        this.mOriginalUri = originalUri;
        this.mCroppedUri = croppedUri;
        this.mResizedUri = resizedUri;
        this.mImageWasCropped = imageWasCropped;
        this.mIsSelected = isSelected;
        this.mCreatedAt = createdAt;
    }


    @Override
    public boolean equals(Object object) {
        boolean sameImage = false;

        if (object instanceof Image) {
            Image imageToCompare = (Image) object;
            sameImage = imageToCompare.getOriginalUri().equals(this.mOriginalUri);
        } else {
            sameImage = super.equals(object);
        }

        return sameImage;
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
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeParcelable(this.mOriginalUri, flags);
        dest.writeParcelable(this.mCroppedUri, flags);
        dest.writeParcelable(this.mResizedUri, flags);
        dest.writeByte(this.mImageWasCropped ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mImageWasSaved ? (byte) 1 : (byte) 0);
        dest.writeLong(this.mCreatedAt != null ? this.mCreatedAt.getTime() : -1);
    }

    /**
     * Recreates the image from a Parcel.
     *
     * @param in Parcel with the data written by writeToParcel
     */
    protected Image(Parcel in) {
        this.mId = in.readString();
        this.mOriginalUri = in.readParcelable(Uri.class.getClassLoader());
        this.mCroppedUri = in.readParcelable(Uri.class.getClassLoader());
        this.mResizedUri = in.readParcelable(Uri.class.getClassLoader());
        this.mImageWasCropped = in.readByte() != 0;
        this.mIsSelected = in.readByte() != 0;
        this.mImageWasSaved = in.readByte() != 0;
        long tmpMCreatedAt = in.readLong();
        this.mCreatedAt = tmpMCreatedAt == -1 ? null : new Date(tmpMCreatedAt);
    }

    /**
     * Creator required by the Parcelable interface to create instances from a Parcel.
     */
    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

        /**
         * This method is necessary to initialize our Image object passing the parameter Parcel
         * that contains all our data.
         */
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        /**
         * This method is used for de-serializing the array
         */
        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    public void setCreatedAt(@Nullable Date createdAt) {
        mCreatedAt = createdAt;
    }


    @Nullable
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * @return mId
     */
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * @return Uri of the cropped image.
     * @see #setCroppedUri(String)
     */
    @Nullable
    public Uri getCroppedUri() {
        return mCroppedUri;
    }

    /**
     * Converts the given String into a Uri and stores it as the cropped image Uri.
     *
     * @param croppedUri Uri of the cropped image.
     * @see #getCroppedUri()
     */
    public void setCroppedUri(String croppedUri) {
        mCroppedUri = Uri.parse(croppedUri);
    }

    /**
     * Sets to null the value of the cropped Uri.
     *
     * @see #setNullCroppedUri()
     */
    public void setNullCropUri() {
        mCroppedUri = null;
    }

    /**
     * @return the Uri of the original image.
     */
    public Uri getOriginalUri() {
        return mOriginalUri;
    }

    /**
     * Converts the given String into a Uri and stores it as the original image Uri.
     *
     * @param originalUri Uri of the original image.
     * @see #setOriginalUri(Uri)
     */
    public void setOriginalUri(String originalUri) {
        mOriginalUri = Uri.parse(originalUri);
    }

    /**
     * Used to know if the image had been cropped.
     */
    public boolean isImageWasCropped() {
        return mImageWasCropped;
    }

    /**
     * Image was cropped.
     *
     * @param imageWasCropped False if not cropped.
     */
    public void setImageWasCropped(boolean imageWasCropped) {
        mImageWasCropped = imageWasCropped;
    }


    /**
     * Set the Uri of the cropped image.
     *
     * @param croppedUri Uri of the cropped image.
     */
    public void setCroppedUri(@Nullable Uri croppedUri) {
        mCroppedUri = croppedUri;
    }

    /**
     * Sets to null the value of the cropped Uri.
     */
    public void setNullCroppedUri() {
        mCroppedUri = null;
    }

    /**
     * Sets to null the value of the resized Uri.
     */
    public void setNullResizeUri() {
        mResizedUri = null;
    }

    /**
     * @param originalUri Uri of the original image.
     * @see #getOriginalUri()
     */
    public void setOriginalUri(Uri originalUri) {
        this.mOriginalUri = originalUri;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public boolean isImageWasSaved() {
        return mImageWasSaved;
    }

    public void setImageWasSaved(boolean imageWasSaved) {
        mImageWasSaved = imageWasSaved;
    }

    @Nullable
    public Uri getResizedUri() {
        return mResizedUri;
    }

    /**
     * Set the Uri of the resized image.
     *
     * @param resizedUri Uri of the resized image.
     */
    public void setResizedUri(
            @Nullable
                    Uri resizedUri) {

        mResizedUri = resizedUri;

    }
}
