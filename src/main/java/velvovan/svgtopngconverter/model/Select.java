package velvovan.svgtopngconverter.model;

import android.support.annotation.DrawableRes;

/**
 * Auxiliary class to store a drawable resource and a text label.
 */

public class Select {
    public int mDrawable;
    public String mName;

    public Select(String name, @DrawableRes int drawable) {
        mName = name;
        mDrawable = drawable;
    }
}
