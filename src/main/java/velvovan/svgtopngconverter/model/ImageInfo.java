/*
 * Plain holder filled through setters; the fields stay null and zero until set, and nothing checks
 * that width and height are positive.
 */
package velvovan.svgtopngconverter.model;

import android.net.Uri;

/**
 * A written image file and its size in pixels.
 */
public class ImageInfo {
    private Uri uri;
    private int width;
    private int height;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
