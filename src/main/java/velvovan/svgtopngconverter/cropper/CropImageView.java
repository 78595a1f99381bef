package velvovan.svgtopngconverter.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Shows an image, rotated in steps of 90 degrees, under a {@link CropOverlayView} holding the crop
 * window. The crop rectangle is kept in pixels of the image as shown, that is after rotation, so
 * its size is the size of the cropped bitmap.
 */
public class CropImageView extends FrameLayout {

    /**
     * Shape of the crop window, and of the clip applied when the crop is written.
     */
    public enum CropShape {
        RECTANGLE, OVAL, ROUND_CORNER
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnGetCroppedImageCompleteListener {
        void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error);
    }

    public interface OnSaveCroppedImageCompleteListener {
        void onSaveCroppedImageComplete(CropImageView view, Uri uri, Exception error);
    }

    // Largest zoom that auto zoom applies, relative to the image fitted in the view.
    private static final float MAX_ZOOM = 4;

    final CropOverlayView mCropOverlayView;

    private final ImageView mImageView;

    private final float mMargin;

    private Bitmap mBitmap;

    private int mDegreesRotated;

    private boolean mAutoZoomEnabled = true;

    private float mZoom = 1;

    // Point of the shown image placed at the middle of the view when zoomed.
    private float mZoomCenterX;

    private float mZoomCenterY;

    private Subscription mLoadSubscription;

    private OnSetImageUriCompleteListener mOnSetImageUriCompleteListener;

    private OnGetCroppedImageCompleteListener mOnGetCroppedImageCompleteListener;

    private OnSaveCroppedImageCompleteListener mOnSaveCroppedImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMargin = 16 * getResources().getDisplayMetrics().density;
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCropOverlayView = new CropOverlayView(context, this);
        addView(mCropOverlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CropOverlayView getCropOverlayView() {
        return mCropOverlayView;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mOnSetImageUriCompleteListener = listener;
    }

    public void setOnGetCroppedImageCompleteListener(OnGetCroppedImageCompleteListener listener) {
        mOnGetCroppedImageCompleteListener = listener;
    }

    public void setOnSaveCroppedImageCompleteListener(OnSaveCroppedImageCompleteListener listener) {
        mOnSaveCroppedImageCompleteListener = listener;
    }

    /**
     * Decodes the image on an io thread. On the main thread it then replaces the shown image,
     * clears rotation and zoom, sets the crop window to the whole image and reports to the listener.
     * A load started before this one is dropped.
     */
    public void setImageUriAsync(final Uri uri) {
        if (mLoadSubscription != null) {
            mLoadSubscription.unsubscribe();
        }
        mLoadSubscription = Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap == null) {
                        throw new IOException("Cannot decode image: " + uri);
                    }
                    return bitmap;
                } finally {
                    inputStream.close();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        mBitmap = bitmap;
                        mDegreesRotated = 0;
                        mImageView.setImageBitmap(bitmap);
                        mCropOverlayView.setImageSize(bitmap.getWidth(), bitmap.getHeight());
                        resetCropRect();
                        if (mOnSetImageUriCompleteListener != null) {
                            mOnSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mOnSetImageUriCompleteListener != null) {
                            mOnSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri,
                                    throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
                        }
                    }
                });
    }

    /**
     * Cuts the crop rectangle out of the image, rotated as shown, on an io thread and reports the
     * bitmap to the listener on the main thread. Without an image the listener gets an error.
     */
    public void getCroppedImageAsync() {
        final Bitmap bitmap = mBitmap;
        final Rect area = new Rect();
        final Matrix matrix = new Matrix();
        if (bitmap != null) {
            // The same area in the unrotated image, which is cut out and then turned.
            RectF source = new RectF(getCropRect());
            getRotationMatrix(mDegreesRotated).invert(matrix);
            matrix.mapRect(source);
            source.round(area);
            matrix.setRotate(mDegreesRotated);
        }
        Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                if (bitmap == null || area.isEmpty()) {
                    throw new IllegalStateException("No image to crop");
                }
                Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height(), matrix, true);
                // The whole unrotated image comes back as the shown bitmap itself. The caller may
                // recycle the crop, so it gets a copy.
                return cropped == bitmap ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : cropped;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap cropped) {
                        if (mOnGetCroppedImageCompleteListener != null) {
                            mOnGetCroppedImageCompleteListener.onGetCroppedImageComplete(CropImageView.this, cropped, null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mOnGetCroppedImageCompleteListener != null) {
                            mOnGetCroppedImageCompleteListener.onGetCroppedImageComplete(CropImageView.this, null,
                                    throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
                        }
                    }
                });
    }

    /**
     * @return the crop window in pixels of the image as shown (after rotation), or null before an
     * image is loaded. The returned rect is a copy.
     */
    public Rect getCropRect() {
        if (mBitmap == null) {
            return null;
        }
        // Width and height are rounded on their own, so a square window gives a square rect.
        RectF cropRect = mCropOverlayView.mRect;
        int left = Math.round(cropRect.left);
        int top = Math.round(cropRect.top);
        Rect rect = new Rect(left, top, left + Math.round(cropRect.width()), top + Math.round(cropRect.height()));
        rect.intersect(0, 0, Math.round(mCropOverlayView.mImageWidth), Math.round(mCropOverlayView.mImageHeight));
        return rect;
    }

    /**
     * Sets the crop window in pixels of the image as shown, cut to the image. A rect lying wholly
     * outside the image is ignored. The fixed aspect ratio is not applied to it.
     */
    public void setCropRect(Rect rect) {
        if (mBitmap == null || rect == null) {
            return;
        }
        RectF cropRect = new RectF(rect);
        if (cropRect.intersect(0, 0, mCropOverlayView.mImageWidth, mCropOverlayView.mImageHeight)) {
            mCropOverlayView.mRect.set(cropRect);
            mCropOverlayView.invalidate();
            autoZoom();
        }
    }

    /**
     * Clears the zoom and sets the crop window to the whole image as shown, in the fixed aspect
     * ratio when one is set.
     */
    public void resetCropRect() {
        if (mBitmap == null) {
            return;
        }
        mZoom = 1;
        mCropOverlayView.mRect.set(0, 0, mCropOverlayView.mImageWidth, mCropOverlayView.mImageHeight);
        mCropOverlayView.applyAspectRatio();
        updateImageMatrix();
    }

    /**
     * @return the corners of the crop window in pixels of the unrotated image, as x,y pairs in the
     * order top-left, top-right, bottom-right, bottom-left of the window as shown; null before an
     * image is loaded.
     */
    public float[] getCropPoints() {
        if (mBitmap == null) {
            return null;
        }
        RectF rect = mCropOverlayView.mRect;
        float[] points = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        Matrix inverse = new Matrix();
        getRotationMatrix(mDegreesRotated).invert(inverse);
        inverse.mapPoints(points);
        return points;
    }

    /**
     * Turns the image by degrees (a multiple of 90, positive clockwise). The crop window turns with
     * it, so it keeps covering the same part of the image.
     */
    public void rotateImage(int degrees) {
        if (mBitmap == null) {
            return;
        }
        RectF rect = mCropOverlayView.mRect;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, mCropOverlayView.mImageWidth, mCropOverlayView.mImageHeight);
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        matrix.mapRect(rect);
        mDegreesRotated = ((mDegreesRotated + degrees) % 360 + 360) % 360;
        mCropOverlayView.setImageSize(bounds.width(), bounds.height());
        mZoomCenterX = rect.centerX();
        mZoomCenterY = rect.centerY();
        updateImageMatrix();
    }

    public int getRotatedDegrees() {
        return mDegreesRotated;
    }

    /**
     * Sets the width to height ratio used while the ratio is fixed. When it is fixed, the crop
     * window becomes the largest rect of that ratio inside it, about the same centre.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mCropOverlayView.mAspectRatioX = aspectRatioX;
        mCropOverlayView.mAspectRatioY = aspectRatioY;
        if (mBitmap != null) {
            mCropOverlayView.applyAspectRatio();
        }
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mCropOverlayView.mFixAspectRatio = fixAspectRatio;
        if (mBitmap != null) {
            mCropOverlayView.applyAspectRatio();
        }
    }

    public void setCropShape(CropShape cropShape) {
        mCropOverlayView.mCropShape = cropShape;
        mCropOverlayView.invalidate();
    }

    public CropShape getCropShape() {
        return mCropOverlayView.mCropShape;
    }

    /**
     * While enabled, the image zooms in on a crop window that has become small in the view and out
     * again when the window fills most of it. Enabling it applies that to the current window.
     */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        mAutoZoomEnabled = autoZoomEnabled;
        autoZoom();
    }

    /**
     * Called by the overlay when a drag ends.
     */
    void autoZoom() {
        float viewWidth = getWidth() - 2 * mMargin;
        float viewHeight = getHeight() - 2 * mMargin;
        if (!mAutoZoomEnabled || mBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        RectF window = new RectF(mCropOverlayView.mRect);
        mCropOverlayView.mMatrix.mapRect(window);
        float fill = Math.max(window.width() / viewWidth, window.height() / viewHeight);
        float zoom = mZoom;
        if (fill < 0.5f) {
            zoom = Math.min(MAX_ZOOM, mZoom * 0.64f / fill);
        } else if (fill > 0.65f && mZoom > 1) {
            zoom = Math.max(1, mZoom * 0.51f / fill);
        }
        if (zoom != mZoom) {
            mZoom = zoom;
            mZoomCenterX = mCropOverlayView.mRect.centerX();
            mZoomCenterY = mCropOverlayView.mRect.centerY();
            updateImageMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    /**
     * Maps the unrotated image to the image as shown, with its top-left corner at 0,0.
     */
    private Matrix getRotationMatrix(int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        return matrix;
    }

    /**
     * Fits the image as shown into the view inside the margin, scaled by the zoom about the zoom
     * centre, and hands the same placement to the overlay.
     */
    private void updateImageMatrix() {
        float viewWidth = getWidth() - 2 * mMargin;
        float viewHeight = getHeight() - 2 * mMargin;
        if (mBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float imageWidth = mCropOverlayView.mImageWidth;
        float imageHeight = mCropOverlayView.mImageHeight;
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight) * mZoom;
        float dx = offset(getWidth(), imageWidth * scale, mZoomCenterX * scale);
        float dy = offset(getHeight(), imageHeight * scale, mZoomCenterY * scale);
        Matrix placement = new Matrix();
        placement.setScale(scale, scale);
        placement.postTranslate(dx, dy);
        Matrix matrix = getRotationMatrix(mDegreesRotated);
        matrix.postConcat(placement);
        mImageView.setImageMatrix(matrix);
        mCropOverlayView.mMatrix.set(placement);
        mCropOverlayView.invalidate();
    }

    /**
     * Offset along one axis: centred when the image fits, else the zoom centre in the middle
     * without leaving a gap wider than the margin.
     */
    private float offset(float viewSize, float imageSize, float center) {
        if (imageSize <= viewSize - 2 * mMargin) {
            return (viewSize - imageSize) / 2;
        }
        float offset = viewSize / 2 - center;
        return Math.max(viewSize - mMargin - imageSize, Math.min(mMargin, offset));
    }
}
