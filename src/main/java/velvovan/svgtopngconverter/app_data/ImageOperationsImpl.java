/*
 * Turns SVG sources into raster image files and supplies the Glide pipeline that decodes them.
 * getSVGRequestBuilder builds the Uri-to-PictureDrawable chain used for previews. saveBitmap wraps
 * a separate Uri-to-SVG load in an rx Observable, sized from the drawable's intrinsic size and a
 * percent scale. When that load finishes, generateFile resizes the SVG document, renders it onto a
 * Bitmap, compresses it into a timestamped file under the target directory and asks the media
 * scanner to index it. The Context kept from construction is used only for that scan broadcast.
 */
package velvovan.svgtopngconverter.app_data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;

import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.svgDecoder.SvgDecoder;
import velvovan.svgtopngconverter.svgDecoder.SvgDrawableTranscoder;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;

public class ImageOperationsImpl {

    public static final String TAG = "ImageOperationsImpl";
    /**
     * Appended to file names so repeated saves differ. It resolves to one second, and HH is the
     * 24-hour clock.
     */
    public static final String TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss";
    private Context mContext;

    public ImageOperationsImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Convert a PictureDrawable into a bitmap.
     *
     * @param pictureDrawable PictureDrawable source.
     * @return The SVG converted into Bitmap.
     */
    private Bitmap pictureDrawableToBitmap(PictureDrawable pictureDrawable, Settings settings) {

        // Uses the drawable's own intrinsic size, so the bitmap matches the picture one to one
        // with no scaling.
        int width = pictureDrawable.getIntrinsicWidth();
        int height = pictureDrawable.getIntrinsicHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // A chosen background applies to any format. Without one, only JPEG gets white, since JPEG
        // stores no alpha and transparent pixels would otherwise be written as black.
        if (settings.getPngBackground()) {
            canvas.drawColor(settings.getColor());
        } else {
            if (settings.getDefaultFormat() == Settings.TYPE_JPEG) {
                canvas.drawColor(Color.WHITE);
            }
        }
        canvas.drawPicture(pictureDrawable.getPicture());

        return bmp;
    }

    /**
     * Builds the Glide request builder that decodes SVG Uris into PictureDrawables.
     */
    public GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> getSVGRequestBuilder(Context context) {
        // Each call builds a fresh chain: Glide's stream loader turns the Uri into an InputStream,
        // SvgDecoder turns that into an SVG, and SvgDrawableTranscoder into a PictureDrawable. The
        // source encoder stores the raw stream in the disk cache and the cache decoder reads it
        // back through SvgDecoder, which is why callers pair it with DiskCacheStrategy.SOURCE.
        return Glide.with(context)
                .using(Glide.buildStreamModelLoader(Uri.class, context), InputStream.class)
                .from(Uri.class)
                .as(SVG.class)
                .transcode(new SvgDrawableTranscoder(), PictureDrawable.class)
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<>(new SvgDecoder()))
                .decoder(new SvgDecoder())
                .animate(android.R.anim.fade_in);
    }

    /**
     * Renders the svg at the given scale (in percent) and saves it in the given format.
     */
    public Observable<String> saveBitmap(final String pathToSave, final PictureDrawable pictureDrawable,
            final Uri mUri, final String fileName, final String type, final int quality,
            final float scaleFactor, final GenericRequestBuilder<Uri, InputStream,
            SVG, SVG> requestBuilder, final boolean hasBackground, final int backgroundColor) {

        // Nothing runs until subscription, and each subscription starts a new load and writes a
        // new file. Every path ends in onError or in onNext followed by onCompleted.
        return Observable.create(new Observable.OnSubscribe<String>() {

            @Override
            public void call(final Subscriber<? super String> subscriber) {

                try {

                    // scaleFactor is a percentage: at 150 with an intrinsic width of 200 the
                    // output is 300 pixels; at 33.3 with 100 it is 33.3, rounded to 33. A null
                    // drawable or builder throws here and is caught below as onError.
                    final float widthCalculated = scaleFactor * pictureDrawable.getIntrinsicWidth() / 100.0F;
                    final float heightCalculated = scaleFactor * pictureDrawable.getIntrinsicHeight() / 100.0F;
                    final int width = Math.round(widthCalculated);
                    final int height = Math.round(heightCalculated);

                    // The builder passed in stops at SVG rather than PictureDrawable, so
                    // generateFile can resize the document before rendering.
                    requestBuilder
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .load(mUri)
                            .listener(new RequestListener<Uri, SVG>() {
                                @Override
                                public boolean onException(Exception e, Uri model,
                                        Target<SVG> target, boolean isFirstResource) {
                                    // Forwards load failures; returning false lets Glide continue
                                    // its own failure handling.
                                    subscriber.onError(e);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(SVG resource, Uri model,
                                        Target<SVG> target, boolean isFromMemoryCache,
                                        boolean isFirstResource) {

                                    // Errors from rendering or writing are caught here, because
                                    // throwing from the listener would not reach the subscriber.
                                    try {
                                        String pathSaved = generateFile(pathToSave, width, height, resource, fileName, type,
                                                quality, hasBackground, backgroundColor);

                                        subscriber.onNext(pathSaved);
                                        subscriber.onCompleted();
                                    } catch (Exception e) {
                                        subscriber.onError(e);
                                    }
                                    return false;
                                }
                            })
                            .into(width, height);
                } catch (Throwable e) {
                    subscriber.onError(e);
                }

            }
        });

    }

    public String generateFile(String pathToSave, int width, int height, SVG resource,
            final String fileName, final String type, final int quality,
            boolean hasBackground, int backgroundColor)
            throws IOException {

        // Setting the document size makes renderToCanvas scale the drawing to fill width by
        // height, so the bitmap below matches the requested output.
        resource.setDocumentWidth(width);
        resource.setDocumentHeight(height);

        // RGB_565 halves memory when a solid background fills every pixel; without one, ARGB_8888
        // keeps transparency for PNG and WEBP.
        final Bitmap bitmapGenerated = Bitmap.createBitmap(
                Math.round(resource.getDocumentWidth()),
                Math.round(resource.getDocumentHeight()),
                hasBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888
        );

        if (bitmapGenerated != null) {
            final Canvas bmcanvas = new Canvas(bitmapGenerated);

            if (hasBackground) {
                bmcanvas.drawColor(backgroundColor);
            }

            resource.renderToCanvas(bmcanvas);
        }

        File dir = new File(pathToSave);
        // If the directory still cannot be created, opening the stream below throws an IOException
        // that saveBitmap turns into onError.
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdir();
        }

        final SimpleDateFormat formatter = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
        final String dateFormat = formatter.format(new Date());
        // The name is fileName, then the timestamp, then a dot and type. Two saves of the same
        // name within one second get the same path, and the later one overwrites the earlier.
        final File file = new File(dir, fileName + dateFormat + "." + type);

        final FileOutputStream fileOutputStream = new FileOutputStream(file);
        final BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

        if (bitmapGenerated != null) {

            // Matching is exact and case-sensitive: only "jpeg" and "webp" pick those encoders.
            // Anything else, such as "png" or "JPEG", is encoded as PNG while keeping the given
            // extension; PNG is lossless, so quality has no effect for it.
            if (type.equals("jpeg")) {
                bitmapGenerated.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            } else if (type.equals("webp")) {
                bitmapGenerated.compress(Bitmap.CompressFormat.WEBP, quality, bos);
            } else {
                bitmapGenerated.compress(Bitmap.CompressFormat.PNG, quality, bos);
            }

        }

        // Flushed and closed before the scan so the scanner sees the complete file; the bitmap is
        // recycled afterwards to free its pixels at once.
        bos.flush();
        bos.close();
        galleryAddPic(file);
        if (bitmapGenerated != null) {
            bitmapGenerated.recycle();
        }

        return file.getPath();
    }

    private void galleryAddPic(File file) {
        // Asks the media scanner to index the new file so gallery apps can list it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }


}
