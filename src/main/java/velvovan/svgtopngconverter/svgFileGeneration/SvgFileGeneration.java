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

/**
 * Defines the conversion and saving operations. Each one reports its result through an RxJava 1
 * Observable rather than a return value. The Glide request builder is passed in so an
 * implementation can load the SVG through the caller's configured pipeline.
 */
public interface SvgFileGeneration {
    Observable<Boolean> convertSvgFile(Activity activity, SvgFile pngFileInDevice, String folderName, String fileName, String extension, boolean transparent, int quality, GenericRequestBuilder<Uri, InputStream, SVG, SVG> mRequestBuilder);

    /**
     * This is the batch form of convertSvgFile and takes the same output options. It emits Pair
     * values instead of a single Boolean.
     */
    Observable<Pair<Integer, Boolean>> convertSvgFiles(Activity activity, ArrayList<SvgFile> svgFilesInDevice, String folderName, String fileName, String extension, boolean transparent, int quality, GenericRequestBuilder<Uri, InputStream, SVG, SVG> mRequestBuilder);

    Observable<Uri> getUriFileFromWebView(final Activity activity, WebView svgWebView);

    Observable<Uri> getUriFileFromSvgLibrary(final Activity activity, final PictureDrawable svgPictureDrawable, final Uri uri, float roundCorner, final GenericRequestBuilder<Uri, InputStream, SVG, SVG> mRequestBuilder, boolean transparency, final int extension);

    Observable<String> saveViewBitmap(Activity context,WebView mSvgToConvert,final String path, final String name, final String extension) ;

    Observable<String> saveBitmap(final Activity context, PictureDrawable pictureDrawable, Uri mInputUri, String path, String name, String extension, int quality, final float radius, final GenericRequestBuilder<Uri, InputStream, SVG, SVG> mRequestBuilder, boolean transparency, final int svgLibrary);

    Observable<Uri> saveCroppedImage(Activity activity, Uri uri, String croppedImageDirectory, String imageFilename, String fileFormat);

    Observable<SVG> getSVGFile(Uri mInputUri,GenericRequestBuilder<Uri,InputStream,SVG,SVG> mRequestBuilder);

    Observable<Boolean> clearCachedFiles(final String outputDirectory, final Activity activity);
}
