/*
 * Declares the conversion operations as RxJava Observables: converting one or several SvgFile
 * inputs to a raster type at a path, with an optional background color. Raster data comes either
 * from a WebView or from an AndroidSVG PictureDrawable scaled by a factor. Further operations save
 * bitmaps and cropped images, load an SVG through a Glide request builder, and clear cached files
 * under a tag.
 */
package velvovan.svgtopngconverter.svgFileGeneration;

import android.app.Activity;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebView;

import velvovan.svgtopngconverter.model.SvgFile;

import com.bumptech.glide.GenericRequestBuilder;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.ArrayList;

import rx.Observable;

public interface SvgFileGeneration {
    Observable<Boolean> convertSvgFile(Activity activity, SvgFile svgFile, String fileName, String path, String type, boolean hasBackground, int backgroundColor, GenericRequestBuilder<Uri, InputStream, SVG, SVG> requestBuilder);

    /**
     * Batch form; each emission pairs an integer with a boolean.
     */
    Observable<Pair<Integer, Boolean>> convertSvgFiles(Activity activity, ArrayList<SvgFile> svgFiles, String fileName, String path, String type, boolean hasBackground, int backgroundColor, GenericRequestBuilder<Uri, InputStream, SVG, SVG> requestBuilder);

    Observable<Uri> getUriFileFromWebView(final Activity activity, WebView svgWebView);

    Observable<Uri> getUriFileFromSvgLibrary(final Activity activity, final PictureDrawable pictureDrawable, final Uri uri, float scaleFactor, final GenericRequestBuilder<Uri, InputStream, SVG, SVG> requestBuilder, boolean hasBackground, final int backgroundColor);

    Observable<String> saveViewBitmap(Activity activity,WebView webView,final String fileName, final String path, final String type) ;

    /**
     * The quality argument is passed only to this save path, along with the scale factor and
     * background options.
     */
    Observable<String> saveBitmap(final Activity activity, PictureDrawable pictureDrawable, Uri uri, String fileName, String path, String type, int quality, final float scaleFactor, final GenericRequestBuilder<Uri, InputStream, SVG, SVG> requestBuilder, boolean hasBackground, final int backgroundColor);

    Observable<Uri> saveCroppedImage(Activity activity, Uri uri, String fileName, String path, String type);

    Observable<SVG> getSVGFile(Uri uri,GenericRequestBuilder<Uri,InputStream,SVG,SVG> requestBuilder);

    Observable<Boolean> clearCachedFiles(final String tag, final Activity activity);
}
