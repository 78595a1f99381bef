package velvovan.svgtopngconverter.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import velvovan.svgtopngconverter.model.Image;

/**
 * Crop window drawn over the image of a {@link CropImageView}: the image outside the window's shape
 * is dimmed. A finger inside the window moves it, and a finger near an edge or corner drags that
 * edge or corner. The window stays inside the image and keeps the aspect ratio when it is fixed.
 */
public class CropOverlayView extends View {

    private static final int LEFT = 1;

    private static final int TOP = 2;

    private static final int RIGHT = 4;

    private static final int BOTTOM = 8;

    private static final int MOVE = 16;

    // Crop window in pixels of the image as shown (after rotation).
    final RectF mRect = new RectF();

    // Size of the image as shown.
    float mImageWidth;

    float mImageHeight;

    // Places the image as shown in this view, set by CropImageView.
    final Matrix mMatrix = new Matrix();

    boolean mFixAspectRatio;

    int mAspectRatioX = 1;

    int mAspectRatioY = 1;

    CropImageView.CropShape mCropShape = CropImageView.CropShape.RECTANGLE;

    private float mRoundCornerFactor = Image.DEFAULT_ROUND_FACTOR;

    private final CropImageView mCropImageView;

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mDimPaint = new Paint();

    private final float mTouchRadius;

    private final float mMinSize;

    private int mDragEdges;

    private float mLastX;

    private float mLastY;

    CropOverlayView(Context context, CropImageView cropImageView) {
        super(context);
        mCropImageView = cropImageView;
        float density = getResources().getDisplayMetrics().density;
        mTouchRadius = 24 * density;
        mMinSize = 40 * density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);
        mBorderPaint.setColor(Color.WHITE);
        mGuidePaint.setStyle(Paint.Style.STROKE);
        mGuidePaint.setStrokeWidth(density);
        mGuidePaint.setColor(Color.argb(170, 255, 255, 255));
        mDimPaint.setColor(Color.argb(150, 0, 0, 0));
    }

    /**
     * Sets the corner radius of the ROUND_CORNER shape, in image pixels, the same value that the
     * crop is clipped with when it is written.
     */
    public void setRoundCornerFactor(float roundCornerFactor) {
        mRoundCornerFactor = roundCornerFactor;
        invalidate();
    }

    void setImageSize(float width, float height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * With a fixed ratio, shrinks the window to the largest rect of that ratio inside it, about
     * the same centre.
     */
    void applyAspectRatio() {
        if (mFixAspectRatio && mAspectRatioX > 0 && mAspectRatioY > 0) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            float width = mRect.width();
            float height = mRect.height();
            if (width > height * ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
            float centerX = mRect.centerX();
            float centerY = mRect.centerY();
            mRect.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return;
        }
        RectF image = new RectF(0, 0, mImageWidth, mImageHeight);
        mMatrix.mapRect(image);
        RectF window = getWindowRect();
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(image, Path.Direction.CW);
        addShape(dim, window);
        canvas.drawPath(dim, mDimPaint);
        if (mCropShape != CropImageView.CropShape.RECTANGLE) {
            // The edges and corners that are dragged belong to the rect around the shape.
            canvas.drawRect(window, mGuidePaint);
        }
        Path border = new Path();
        addShape(border, window);
        canvas.drawPath(border, mBorderPaint);
    }

    private void addShape(Path path, RectF window) {
        if (mCropShape == CropImageView.CropShape.OVAL) {
            path.addOval(window, Path.Direction.CW);
        } else if (mCropShape == CropImageView.CropShape.ROUND_CORNER) {
            float radius = mMatrix.mapRadius(mRoundCornerFactor);
            path.addRoundRect(window, radius, radius, Path.Direction.CW);
        } else {
            path.addRect(window, Path.Direction.CW);
        }
    }

    /**
     * @return the crop window in view coordinates
     */
    private RectF getWindowRect() {
        RectF window = new RectF(mRect);
        mMatrix.mapRect(window);
        return window;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return false;
        }
        RectF window = getWindowRect();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragEdges = 0;
                if (y > window.top - mTouchRadius && y < window.bottom + mTouchRadius) {
                    mDragEdges |= nearEdge(x, window.left, window.right, LEFT, RIGHT);
                }
                if (x > window.left - mTouchRadius && x < window.right + mTouchRadius) {
                    mDragEdges |= nearEdge(y, window.top, window.bottom, TOP, BOTTOM);
                }
                if (mDragEdges == 0) {
                    if (!window.contains(x, y)) {
                        return false;
                    }
                    mDragEdges = MOVE;
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragEdges == 0) {
                    return false;
                }
                RectF bounds = new RectF(0, 0, mImageWidth, mImageHeight);
                mMatrix.mapRect(bounds);
                if (mDragEdges == MOVE) {
                    window.offset(clamp(x - mLastX, bounds.left - window.left, bounds.right - window.right),
                            clamp(y - mLastY, bounds.top - window.top, bounds.bottom - window.bottom));
                } else {
                    resize(window, bounds, x, y);
                }
                mLastX = x;
                mLastY = y;
                Matrix inverse = new Matrix();
                mMatrix.invert(inverse);
                inverse.mapRect(window);
                mRect.set(window);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragEdges = 0;
                mCropImageView.autoZoom();
                return true;
            default:
                return false;
        }
    }

    /**
     * @return lowEdge or highEdge when position is near it, else 0. The part of the grip inside
     * the window is cut down for a small window, so its middle still moves it.
     */
    private int nearEdge(float position, float low, float high, int lowEdge, int highEdge) {
        float inside = Math.min(mTouchRadius, (high - low) / 3);
        if (position > low - mTouchRadius && position < low + inside) {
            return lowEdge;
        }
        if (position > high - inside && position < high + mTouchRadius) {
            return highEdge;
        }
        return 0;
    }

    /**
     * Moves the dragged edges to the finger inside bounds, then, with a fixed ratio, sets the
     * other side from the side that moved most, anchored at the opposite edge.
     */
    private void resize(RectF window, RectF bounds, float x, float y) {
        float oldWidth = window.width();
        float oldHeight = window.height();
        float minWidth = Math.min(mMinSize, bounds.width());
        float minHeight = Math.min(mMinSize, bounds.height());
        if ((mDragEdges & LEFT) != 0) {
            window.left = clamp(x, bounds.left, window.right - minWidth);
        } else if ((mDragEdges & RIGHT) != 0) {
            window.right = clamp(x, window.left + minWidth, bounds.right);
        }
        if ((mDragEdges & TOP) != 0) {
            window.top = clamp(y, bounds.top, window.bottom - minHeight);
        } else if ((mDragEdges & BOTTOM) != 0) {
            window.bottom = clamp(y, window.top + minHeight, bounds.bottom);
        }
        if (!mFixAspectRatio || mAspectRatioX <= 0 || mAspectRatioY <= 0) {
            return;
        }
        float ratio = (float) mAspectRatioX / mAspectRatioY;
        boolean horizontal = (mDragEdges & (LEFT | RIGHT)) != 0;
        boolean vertical = (mDragEdges & (TOP | BOTTOM)) != 0;
        float width = window.width();
        float height = window.height();
        if (horizontal && (!vertical || Math.abs(width - oldWidth) > Math.abs(height - oldHeight) * ratio)) {
            height = width / ratio;
        } else {
            width = height * ratio;
        }
        // A dragged side grows away from its opposite edge; the other one about its centre.
        float maxWidth = (mDragEdges & LEFT) != 0 ? window.right - bounds.left
                : (mDragEdges & RIGHT) != 0 ? bounds.right - window.left : bounds.width();
        float maxHeight = (mDragEdges & TOP) != 0 ? window.bottom - bounds.top
                : (mDragEdges & BOTTOM) != 0 ? bounds.bottom - window.top : bounds.height();
        if (width > maxWidth) {
            width = maxWidth;
            height = width / ratio;
        }
        if (height > maxHeight) {
            height = maxHeight;
            width = height * ratio;
        }
        if ((mDragEdges & LEFT) != 0) {
            window.left = window.right - width;
        } else if ((mDragEdges & RIGHT) != 0) {
            window.right = window.left + width;
        } else {
            float centerX = window.centerX();
            window.left = centerX - width / 2;
            window.right = centerX + width / 2;
        }
        if ((mDragEdges & TOP) != 0) {
            window.top = window.bottom - height;
        } else if ((mDragEdges & BOTTOM) != 0) {
            window.bottom = window.top + height;
        } else {
            float centerY = window.centerY();
            window.top = centerY - height / 2;
            window.bottom = centerY + height / 2;
        }
        // The side that grew about its centre may stick out of the image: shift it back in.
        window.offset(Math.max(0, bounds.left - window.left) + Math.min(0, bounds.right - window.right),
                Math.max(0, bounds.top - window.top) + Math.min(0, bounds.bottom - window.bottom));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
