/*
 * Exports SVGs and other images to files: SVGs are loaded through a caller-supplied Glide request
 * builder, drawn onto Android bitmaps, and written as jpeg, webp, PNG or PDF under names that
 * carry a timestamp. Most public methods return RxJava 1 Observables built with Observable.create,
 * so nothing happens until something subscribes, and the work starts on the subscribing thread.
 * The usual path is getSVGFile, then generateFile or generateBitmap to size and draw the bitmap,
 * then compression into a file stream or, for pdf, JPEG bytes handed to generatePdf or
 * addImageToPdf. Images saved to a chosen folder in a non-pdf format are passed to galleryAddPic
 * so the media scanner indexes them; temp files in the cache directory are not. No instance state
 * is kept, so each call builds its own bitmaps, streams and PDF documents.
 */
package velvovan.svgtopngconverter.svgFileGeneration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import velvovan.svgtopngconverter.cropper.CropImage;
import velvovan.svgtopngconverter.cropper.CropImageView;
import velvovan.svgtopngconverter.model.ImageInfo;
import velvovan.svgtopngconverter.model.SvgFile;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import rx.Observable;
import rx.Subscriber;

/**
 * Holds no fields. Every method works only from its arguments, so one instance can serve several
 * subscriptions at once.
 */
public class SvgFileGenerationImp implements SvgFileGeneration {

    /**
     * Timestamp placed between the base name and the suffix or extension; the underscores at both
     * ends separate it from each. HH is the 24-hour clock, so the morning and the evening give
     * different text.
     */
    public static final String TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss_";

    /**
     * Returns a copy of bitmap clipped to a rectangle whose corners have radius roundPixelSize.
     * The shader paints the source pixels inside the rounded rectangle. The corners outside it
     * stay transparent because output is ARGB_8888. The input bitmap is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPixelSize) {

        // Anti-aliasing smooths the curved corner edges. Without it the corners would show stepped
        // pixels.
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // No shader matrix is set, so output pixel (x, y) takes source pixel (x, y). CLAMP only
        // matters outside the source bounds, and the drawn rectangle never goes there.
        paint.setShader(
                new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        );
        // The output has the same size as the source, so only the four corner areas differ from a
        // plain copy.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // For example, a 200 by 100 bitmap with roundPixelSize 20 keeps every pixel except the
        // areas outside four 20-pixel-radius arcs at the corners. A radius of 0 gives a plain
        // square-cornered copy.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                roundPixelSize, roundPixelSize, paint);

        return output;
    }

    /**
     * Emits one Pair for each list entry, in list order: the 1-based position and whether a file
     * was written. It then completes. A failing entry becomes false and never ends the stream, so
     * progress can be shown as "k of n" for every entry.
     */
    @Override
    public Observable<Pair<Integer, Boolean>> convertSvgFiles(final Activity activity,
                                                              final ArrayList<SvgFile> svgFiles, final String fileName,
                                                              final String path, final String type, final boolean hasBackground,
                                                              final int backgroundColor, final GenericRequestBuilder<Uri,
            InputStream, SVG, SVG> requestBuilder) {
        return Observable.create(new Observable.OnSubscribe<Pair<Integer, Boolean>>() {
            @Override
            public void call(final Subscriber<? super Pair<Integer, Boolean>> subscriber) {
                for (int i = 0; i < svgFiles.size(); i++) {
                    // The index is 1-based, so the first SVG reports 1 and the last reports
                    // svgFiles.size().
                    int fileConvertedIndex = i + 1;
                    try {
                        SvgFile svgFile = svgFiles.get(i);
                        if (svgFile.getOriginalUri() != null) {
                            // toBlocking().first() waits on this thread until the Glide listener
                            // in getSVGFile emits. If that listener calls onError, first()
                            // rethrows it and the catch below turns it into false.
                            SVG SVGItem = getSVGFile(svgFile.getOriginalUri(), requestBuilder).toBlocking().first();
                            if (SVGItem != null) {
                                // Every entry shares fileName, path and type. Separate output
                                // names come only from the timestamp and the random number that
                                // generateFile adds.
                                generateFile(activity, SVGItem, fileName, path, type, hasBackground, backgroundColor);
                                subscriber.onNext(Pair.create(fileConvertedIndex, true));
                            } else {
                                subscriber.onNext(Pair.create(fileConvertedIndex, false));
                            }
                        } else {
                            subscriber.onNext(Pair.create(fileConvertedIndex, false));
                        }
                    } catch (Throwable e) {
                        // Throwable is caught, so errors such as OutOfMemoryError while drawing
                        // one large SVG also mark only that entry as false.
                        subscriber.onNext(Pair.create(fileConvertedIndex, false));
                    }
                }
                // Reached after every entry has reported. For an empty list nothing is emitted
                // before completion.
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Puts every SVG that loads into one multi-page PDF in pathToSave, one page per SVG. A Pair
     * goes out for each entry as it is processed, and the document is written only after the loop.
     */
    public Observable<Pair<Integer, Boolean>> saveImagesToOnePDF(final ArrayList<SvgFile> svgFiles, final String pathToSave,
                                                                 final boolean hasBackground, final int backgroundColor,
                                                                 final GenericRequestBuilder<Uri, InputStream, SVG, SVG>
                                                                         requestBuilder) {
        return Observable.create(new Observable.OnSubscribe<Pair<Integer, Boolean>>() {
            @Override
            public void call(Subscriber<? super Pair<Integer, Boolean>> subscriber) {
                String fileName = "svg_file_pdf";
                // One document is shared by the whole loop. Each success appends a page through
                // addImageToPdf, so the pages follow list order with failures left out. For
                // example, if entries 1 and 3 succeed and 2 fails, the PDF has two pages: entry 1,
                // then entry 3.
                PDDocument document = new PDDocument();
                for (int i = 0; i < svgFiles.size(); i++) {
                    int fileConvertedIndex = i + 1;
                    try {
                        SvgFile svgFile = svgFiles.get(i);
                        if (svgFile.getOriginalUri() != null) {
                            SVG SVGItem = getSVGFile(svgFile.getOriginalUri(), requestBuilder).toBlocking().first();
                            if (SVGItem != null) {
                                // Drawn at the SVG's declared document size. hasBackground fills
                                // the canvas before the SVG is drawn.
                                Bitmap bitmap = generateBitmap(SVGItem, hasBackground, backgroundColor);
                                ByteArrayOutputStream bosData = new ByteArrayOutputStream();
                                // JPEGFactory below reads only JPEG data, so the bitmap is encoded
                                // as JPEG at quality 100. JPEG has no alpha, so transparent areas
                                // are not kept on the page.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
                                byte[] bitmapData = bosData.toByteArray();
                                ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                                addImageToPdf(document, inputStream);
                                // The bitmap is no longer needed once its JPEG bytes are in
                                // bitmapData, so it is recycled here to free memory before the
                                // next SVG is drawn.
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                subscriber.onNext(Pair.create(fileConvertedIndex, true));
                            } else {
                                subscriber.onNext(Pair.create(fileConvertedIndex, false));
                            }
                        } else {
                            subscriber.onNext(Pair.create(fileConvertedIndex, false));
                        }
                    } catch (Throwable e) {
                        subscriber.onNext(Pair.create(fileConvertedIndex, false));
                    }
                }

                // mkdir creates only the last folder level. If a parent is missing the folder is
                // not made, and the save below fails with an IOException.
                File dir = new File(pathToSave);

                if (!dir.exists()) {
                    dir.mkdir();
                }
                // The file name is "svg_file_pdf", then TIME_SAVE_FORMAT, then a number from 0 to
                // 999, for example svg_file_pdf_yyyy_MM_dd_HH_mm_ss_417.pdf. The number keeps two
                // PDFs made in the same second apart in most cases.
                String randomValue = String.valueOf(new Random().nextInt(1000));
                // SimpleDateFormat treats underscores as literal text, so only the date and time
                // letters are replaced.
                SimpleDateFormat formatter = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                String dateString = formatter.format(new Date()) + randomValue;
                File file = new File(dir, fileName + dateString + ".pdf");
                try {
                    // The document is written only after all entries are done. Pages are held in
                    // memory until then, so a long list keeps all of them at once.
                    document.save(file);
                } catch (IOException e) {
                    subscriber.onError(e);
                } finally {
                    // close runs in finally, so the document is released whether or not the save
                    // worked. A failure to close is ignored.
                    try {
                        document.close();
                    } catch (IOException ignored) {
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Writes bitmap as PNG into the caller's file, shaped by cropShape. When saveImageOnHardDrive
     * is true it also saves a copy under path in the given type. It emits the Uri of the first
     * file.
     */
    public Observable<Uri> saveBitmapToFile(final Context context, final boolean saveImageOnHardDrive,
                                            final String path, final String fileName, final String type,
                                            final File file, final Bitmap bitmap, final CropImageView.CropShape
                                                    cropShape, final Float roundValue) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                    // OVAL writes the bitmap from CropImage.toOvalBitmap, and ROUND_CORNER writes
                    // one made by getRoundedCornerBitmap. Any other shape, null included, writes
                    // the bitmap unchanged. The shaped copies are recycled at once, and the
                    // caller's bitmap is kept for the optional second save.
                    if (cropShape == CropImageView.CropShape.OVAL) {
                        final Bitmap circleBitmap = CropImage.toOvalBitmap(bitmap);
                        circleBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        circleBitmap.recycle();
                    } else if (cropShape == CropImageView.CropShape.ROUND_CORNER) {
                        // roundValue is a Float unboxed for this call, so it must not be null when
                        // the shape is ROUND_CORNER.
                        final Bitmap roundValueBitmap = getRoundedCornerBitmap(bitmap, roundValue);
                        roundValueBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        roundValueBitmap.recycle();
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    }
                    // Flushing and closing before the second save makes sure the first file is
                    // complete even if the second save throws.
                    bos.flush();
                    bos.close();
                    // The second copy is made from the original bitmap, not the oval or rounded
                    // one.
                    if (saveImageOnHardDrive) {
                        File dir = new File(path);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        SimpleDateFormat formatter = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());
                        String dateString = formatter.format(new Date());
                        // Only the timestamp follows the base name here, with no random number.
                        // For example, base name "icon" and type "webp" give icon followed by the
                        // formatted time and ".webp".
                        File saveImageFile = new File(dir, fileName + dateString + "." + type);
                        if (!type.equals("pdf")) {
                            FileOutputStream fileOutputStreamSave = new FileOutputStream(saveImageFile);
                            BufferedOutputStream saveStream = new BufferedOutputStream(fileOutputStreamSave);
                            try {
                                // The private saveBitmap is called with recycle true, so the
                                // caller's bitmap is recycled after this write and must not be
                                // drawn again.
                                saveBitmap(bitmap, saveStream, type, true);
                                saveStream.flush();
                            } finally {
                                saveStream.close();
                            }
                            // Only the non-pdf copy is announced to the media scanner.
                            galleryAddPic(context, saveImageFile);
                        } else {
                            // For pdf the copy is JPEG data at quality 100 placed on one page by
                            // generatePdf.
                            ByteArrayOutputStream bosData = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
                            byte[] bitmapData = bosData.toByteArray();
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                            generatePdf(inputStream, saveImageFile);
                        }
                    }
                    // The emitted Uri is always the caller's file, even when a second copy was
                    // saved.
                    subscriber.onNext(Uri.fromFile(file));
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Encodes bitmap into bos at quality 100: JPEG for "jpeg", WEBP for "webp", and PNG for any
     * other type, "pdf" included. A null bitmap writes nothing. The caller still owns the stream
     * and must flush and close it.
     */
    private void saveBitmap(final Bitmap bitmap, final BufferedOutputStream bos, String type, boolean recycle) {
        if (bitmap != null) {
            switch (type) {
                case "jpeg":
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    break;
                case "webp":
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bos);
                    break;
                default:
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    break;
            }
            // An exception from recycle is swallowed, so a failure while freeing memory never
            // hides a write that already succeeded.
            if (recycle) {
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The single-file form of convertSvgFiles. It emits false for a null Uri or a null SVG, but
     * unlike the batch form it sends thrown errors to onError instead of emitting false.
     */
    @Override
    public Observable<Boolean> convertSvgFile(final Activity activity, final SvgFile svgFile, final String fileName,
                                              final String path, final String type, final boolean hasBackground,
                                              final int backgroundColor, final GenericRequestBuilder<Uri, InputStream,
            SVG, SVG> requestBuilder) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    if (svgFile.getOriginalUri() != null) {
                        // Blocks this thread until Glide delivers the SVG, as in convertSvgFiles.
                        // A Glide failure is rethrown here and reaches onError below.
                        SVG SVGItem = getSVGFile(svgFile.getOriginalUri(), requestBuilder).toBlocking().first();
                        if (SVGItem != null) {
                            generateFile(activity, SVGItem, fileName, path, type, hasBackground, backgroundColor);
                            subscriber.onNext(true);
                        } else {
                            subscriber.onNext(false);
                        }
                    } else {
                        subscriber.onNext(false);
                    }
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Draws one SVG at its document size and writes it as a one-page PDF under path. It emits true
     * on success and false when there is no Uri or no SVG.
     */
    public Observable<Boolean> convertSvgFileToPdf(final SvgFile svgFile, final String fileName, final String path,
                                                   final boolean hasBackground, final int backgroundColor, final GenericRequestBuilder<Uri,
            InputStream, SVG, SVG> requestBuilder) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    if (svgFile.getOriginalUri() != null) {
                        SVG SVGItem = getSVGFile(svgFile.getOriginalUri(), requestBuilder).toBlocking().first();
                        if (SVGItem != null) {
                            File dir = new File(path);
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            // A number from 0 to 999 is appended after the timestamp, so two PDFs
                            // made in the same second seldom share a name.
                            String randomValue = String.valueOf(new Random().nextInt(1000));
                            // android.text.format.DateFormat fills in the date and time fields and
                            // leaves the underscores as they are.
                            String dateFormat = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString() + randomValue;
                            File file = new File(dir, fileName + dateFormat + ".pdf");
                            // The bitmap must exist only until its JPEG bytes are taken, which is
                            // why it is recycled right after generatePdf.
                            Bitmap bitmap = generateBitmap(SVGItem, hasBackground, backgroundColor);
                            ByteArrayOutputStream bosData = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
                            byte[] bitmapData = bosData.toByteArray();
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                            generatePdf(inputStream, file);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            subscriber.onNext(true);
                        } else {
                            subscriber.onNext(false);
                        }
                    } else {
                        subscriber.onNext(false);
                    }
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Wraps one Glide load into an Observable that emits the decoded SVG once and completes, or
     * fails with Glide's exception. The emission comes from Glide's callback, not from the
     * subscribing call itself.
     */
    @Override
    public Observable<SVG> getSVGFile(final Uri uri, final GenericRequestBuilder<Uri, InputStream, SVG, SVG>
            requestBuilder) {
        return Observable.create(new Observable.OnSubscribe<SVG>() {
            @Override
            public void call(final Subscriber<? super SVG> subscriber) {
                try {
                    // DiskCacheStrategy.SOURCE keeps the source data in Glide's disk cache, so
                    // later loads of the same Uri, such as a preview followed by an export, skip
                    // reading the original again. SIZE_ORIGINAL asks Glide not to resize the
                    // result.
                    requestBuilder
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .load(uri)
                            .listener(new RequestListener<Uri, SVG>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<SVG> target,
                                                           boolean isFirstResource) {
                                    subscriber.onError(e);
                                    // Returning false leaves Glide's own handling of the failure
                                    // in place, and the error has already gone to the subscriber.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(SVG resource, Uri model, Target<SVG> target,
                                                               boolean isFromMemoryCache, boolean isFirstResource) {
                                    try {
                                        // onNext and onCompleted are paired, so a blocking first()
                                        // upstream gets exactly one value.
                                        subscriber.onNext(resource);
                                        subscriber.onCompleted();
                                    } catch (Exception e) {
                                        subscriber.onError(e);
                                    }
                                    // Returning false lets Glide go on with its normal delivery
                                    // after the subscriber has its value.
                                    return false;
                                }
                            }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Loads the SVG at mUri through Glide and saves it with the full generateFile, which reads
     * type, quality and scaleFactor. It emits the written file's path.
     */
    @Override
    public Observable<String> saveBitmap(final Activity activity, final PictureDrawable pictureDrawable,
                                         final Uri mUri, final String fileName, final String pathName, final String
                                                 type, final int quality, final float scaleFactor,
                                         final GenericRequestBuilder<Uri, InputStream, SVG, SVG> requestBuilder,
                                         final boolean hasBackground, final int backgroundColor) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    requestBuilder
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .load(mUri)
                            .listener(new RequestListener<Uri, SVG>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<SVG> target, boolean
                                        isFirstResource) {
                                    subscriber.onError(e);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(SVG svg, Uri model, Target<SVG> target, boolean
                                        isFromMemoryCache, boolean isFirstResource) {
                                    try {
                                        // The drawable's intrinsic width and height are used only
                                        // when the SVG lacks a declared document width or height.
                                        // The drawable must be non-null anyway, because both
                                        // getters are called before generateFile runs.
                                        String path = generateFile(activity, svg, pictureDrawable.getIntrinsicWidth(),
                                                pictureDrawable.getIntrinsicHeight(), fileName, pathName, type,
                                                quality, scaleFactor, hasBackground, backgroundColor);
                                        // Emission happens inside Glide's callback, so the
                                        // subscriber gets the path on whatever thread Glide calls
                                        // back on.
                                        subscriber.onNext(path);
                                        subscriber.onCompleted();
                                    } catch (Exception e) {
                                        subscriber.onError(e);
                                    }
                                    return false;
                                }
                            }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Renders the SVG scaled by scaleFactor percent, writes it under path as jpeg, webp, pdf or
     * PNG, and returns the file path. For pdf, quality is ignored and the JPEG bytes are always
     * encoded at 100.
     */
    public String generateFile(final Activity activity, SVG svg, final int optionalWidth, final int optionalHeight,
                               final String fileName, final String path, final String type, final int quality,
                               float scaleFactor, final boolean hasBackground, final int backgroundColor) throws
            IOException {
        Bitmap bitmap = null;
        // Drawn before the name is built. Added after the timestamp, it keeps two exports in the
        // same second apart in most cases.
        String randomValue = String.valueOf(new Random().nextInt(1000));
        // A width or height of -1 is taken as undeclared. Only when both are known does the SVG's
        // own size drive the bitmap.
        if (svg.getDocumentHeight() != -1 && svg.getDocumentWidth() != -1) {
            // scaleFactor is a percentage. For example, a 1000 by 500 document with scaleFactor 50
            // becomes 500 by 250. The new size is written into svg itself, so renderToCanvas below
            // draws at that size.
            svg.setDocumentHeight((svg.getDocumentHeight() * scaleFactor) / 100);
            svg.setDocumentWidth((svg.getDocumentWidth() * scaleFactor) / 100);
            // With a background every pixel is opaque, so RGB_565 halves the memory. Without one,
            // ARGB_8888 keeps the transparent areas.
            bitmap = Bitmap.createBitmap(Math.round(svg.getDocumentWidth()),
                    Math.round(svg.getDocumentHeight()),
                    hasBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        } else {
            // Fallback sizing from the drawable. For example, optionalWidth 300 at scaleFactor 150
            // gives round(450.0) = 450 pixels. A result of 0 makes createBitmap throw.
            int calculatedWidth = Math.round((optionalWidth * scaleFactor) / 100);
            int calculatedHeight = Math.round((optionalHeight * scaleFactor) / 100);
            bitmap = Bitmap.createBitmap(calculatedWidth, calculatedHeight,
                    hasBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        }
        if (bitmap != null) {
            // The background is drawn first so the SVG paints over it. Reversing the two steps
            // would cover the image.
            Canvas canvas = new Canvas(bitmap);
            if (hasBackground) {
                canvas.drawColor(backgroundColor);
            }
            svg.renderToCanvas(canvas);
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String dateFormat = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString() + randomValue;
        File file = new File(dir, fileName + dateFormat + "." + type);
        // Any type other than "jpeg", "webp" or "pdf" is written as PNG data, while the file keeps
        // whatever extension type names.
        if (!type.equals("pdf")) {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            if (bitmap != null) {
                if (type.equals("jpeg")) {
                    // quality applies to JPEG and WEBP. PNG is lossless and ignores it.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                } else if (type.equals("webp")) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, quality, bos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                }
            }
            bos.flush();
            bos.close();
            // Announced to the media scanner only after the stream is closed, so the scanner sees
            // the complete file.
            galleryAddPic(activity, file);
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else {
            if (bitmap != null) {
                // pdf output goes through JPEG bytes because generatePdf reads JPEG only. The
                // bitmap is not recycled on this branch.
                ByteArrayOutputStream bosData = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
                byte[] bitmapData = bosData.toByteArray();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                generatePdf(inputStream, file);
            }
        }
        // For pdf the returned path ends in ".pdf", the same as the file generatePdf saved.
        return file.getPath();
    }

    /**
     * Renders at the SVG's declared document size, unscaled, with quality fixed at 100. The SVG
     * must declare a width and a height. A missing one reads as -1, becomes a -1 pixel dimension
     * and makes createBitmap throw. type picks the output: jpeg, webp, a one-page pdf, or PNG for
     * any other value.
     */
    public String generateFile(final Activity activity, SVG svg, final String fileName, final String path,
                               final String type, final boolean hasBackground, final int backgroundColor) throws
            IOException {
        String randomValue = String.valueOf(new Random().nextInt(1000));
        Bitmap bitmap = Bitmap.createBitmap(Math.round(svg.getDocumentWidth()),
                Math.round(svg.getDocumentHeight()),
                hasBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        // createBitmap throws rather than return null on bad sizes, so an exception leaves this
        // method before any file is opened.
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            if (hasBackground) {
                canvas.drawColor(backgroundColor);
            }
            svg.renderToCanvas(canvas);
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String dateFormat = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString() + randomValue;
        File file = new File(dir, fileName + dateFormat + "." + type);

        // Same type rules as the scaled overload, except that quality is fixed at 100.
        if (!type.equals("pdf")) {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            if (bitmap != null) {
                if (type.equals("jpeg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                } else if (type.equals("webp")) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                }
            }
            bos.flush();
            bos.close();
            // Announced to the scanner after the stream is closed, so the indexed file is
            // complete.
            galleryAddPic(activity, file);
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else if (bitmap != null) {
            // As in the overload above: the image goes into a one-page pdf as JPEG at quality 100.
            ByteArrayOutputStream bosData = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
            generatePdf(new ByteArrayInputStream(bosData.toByteArray()), file);
        }
        return file.getPath();
    }

    /**
     * Draws the SVG at its declared document size, with the optional background first, and returns
     * the bitmap without writing anything. The caller owns the result and must recycle it, as
     * saveImagesToOnePDF and convertSvgFileToPdf do.
     */
    public Bitmap generateBitmap(SVG svg, final boolean hasBackground, final int backgroundColor) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(svg.getDocumentWidth()),
                Math.round(svg.getDocumentHeight()),
                hasBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            if (hasBackground) {
                canvas.drawColor(backgroundColor);
            }
            svg.renderToCanvas(canvas);
        }
        return bitmap;
    }

    /**
     * Saves what the WebView currently shows at its on-screen size under path in the given type.
     * It emits the directory path, not the file path.
     */
    @Override
    public Observable<String> saveViewBitmap(final Activity activity, final WebView webView, final String fileName,
                                             final String path, final String type) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                try {
                    // The view's current pixel size is used. Before layout both are 0,
                    // createBitmap throws, and the error reaches onError.
                    Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // draw paints the view's current content into the bitmap. ARGB_8888 keeps any
                    // transparent areas for PNG and WEBP.
                    webView.draw(canvas);
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    String randomValue = String.valueOf(new Random().nextInt(1000));
                    String dateFormat = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString() + randomValue;
                    File file = new File(dir, fileName + dateFormat + "." + type);
                    if (!type.equals("pdf")) {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                        if (type.equals("jpeg")) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        } else if (type.equals("webp")) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bos);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        }
                        bos.flush();
                        bos.close();
                        // Only non-pdf output is announced to the media scanner, after the file is
                        // closed.
                        galleryAddPic(activity, file);
                        bitmap.recycle();
                    } else {
                        ByteArrayOutputStream bosData = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
                        byte[] bitmapData = bosData.toByteArray();
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                        generatePdf(inputStream, file);
                    }
                    // path is the folder, so callers that need the exact file name cannot get it
                    // from this value.
                    subscriber.onNext(path);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Reads the image at uri through the content resolver and writes it again under path in the
     * given type, then emits the Uri of the new file.
     */
    @Override
    public Observable<Uri> saveCroppedImage(final Activity activity, final Uri uri, final String fileName,
                                            final String path, final String type) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(final Subscriber<? super Uri> subscriber) {
                try {
                    // The whole image is decoded at full size, so a very large source can fail
                    // here with an out-of-memory error, which the catch sends to onError.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    String randomValue = String.valueOf(new Random().nextInt(1000));
                    String dateFormat = DateFormat.format(TIME_SAVE_FORMAT, new Date()).toString() +
                            randomValue;
                    // The name is fileName, then the timestamp, then the random 0 to 999 number,
                    // then "." and type.
                    File file = new File(dir, fileName + dateFormat + "." + type);
                    if (!type.equals("pdf")) {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                        if (type.equals("jpeg")) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        } else if (type.equals("webp")) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bos);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        }
                        bos.flush();
                        bos.close();
                        galleryAddPic(activity, file);
                        bitmap.recycle();
                    } else {
                        ByteArrayOutputStream bosData = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
                        byte[] bitmapData = bosData.toByteArray();
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                        // pdf output is the image as JPEG at quality 100 on one page, and the file
                        // is not announced to the media scanner.
                        generatePdf(inputStream, file);
                    }
                    subscriber.onNext(Uri.fromFile(file));
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Captures the WebView's current content into a PNG temp file in the app cache directory and
     * emits its file Uri, for example to pass on to a cropping screen.
     */
    @Override
    public Observable<Uri> getUriFileFromWebView(final Activity activity, final WebView webView) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(final Subscriber<? super Uri> subscriber) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(),
                            Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    webView.draw(canvas);

                    File outputDir = activity.getCacheDir();
                    // createTempFile puts a unique part between the prefix and the suffix, so
                    // repeated captures never overwrite each other. The files are not deleted
                    // here.
                    File cropped = File.createTempFile("web_view_cropped_file",
                            "web_view_cropped_file", outputDir);
                    FileOutputStream fileOutputStream = new FileOutputStream(cropped);
                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.flush();
                    bos.close();
                    bitmap.recycle();
                    subscriber.onNext(Uri.fromFile(cropped));
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Loads the SVG at mUri through Glide, draws it scaled by scaleFactor percent into a PNG temp
     * file, and emits that file's Uri. pictureDrawable supplies the size only when the SVG
     * declares none.
     */
    @Override
    public Observable<Uri> getUriFileFromSvgLibrary(final Activity activity, final PictureDrawable pictureDrawable,
                                                    final Uri mUri, final float scaleFactor,
                                                    final GenericRequestBuilder
                                                            <Uri, InputStream, SVG, SVG> requestBuilder,
                                                    final boolean hasBackground, final int backgroundColor) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {
                    requestBuilder
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .load(mUri)
                            .listener(new RequestListener<Uri, SVG>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<SVG> target, boolean
                                        isFirstResource) {
                                    subscriber.onError(e);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(SVG svg, Uri model, Target<SVG> target, boolean
                                        isFromMemoryCache, boolean isFirstResource) {
                                    try {
                                        // Runs inside Glide's callback. Any exception from drawing
                                        // or writing goes to onError, and Glide is still told the
                                        // result was not consumed.
                                        Uri uri = generateImageTempFile(activity, svg,
                                                pictureDrawable.getIntrinsicWidth(),
                                                pictureDrawable.getIntrinsicHeight(), scaleFactor, hasBackground,
                                                backgroundColor);
                                        subscriber.onNext(uri);
                                        subscriber.onCompleted();
                                    } catch (Exception e) {
                                        subscriber.onError(e);
                                    }
                                    return false;
                                }
                            }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The sizing and drawing match the scaled generateFile, but the output is always a PNG temp
     * file in the cache directory, returned as a file Uri. Like there, the scaled size is written
     * back into svg.
     */
    public Uri generateImageTempFile(final Activity activity, SVG svg, final int optionalWidth, final int optionalHeight,
                                     float scaleFactor, final boolean hasBackground, final int backgroundColor) throws
            IOException {
        Bitmap bitmap = null;
        // Uses the SVG's own size scaled by percent when both dimensions are declared, and the
        // drawable's size otherwise. For example, a 400 by 200 document at scaleFactor 25 becomes
        // 100 by 50.
        if (svg.getDocumentHeight() != -1 && svg.getDocumentWidth() != -1) {
            svg.setDocumentHeight((svg.getDocumentHeight() * scaleFactor) / 100);
            svg.setDocumentWidth((svg.getDocumentWidth() * scaleFactor) / 100);
            bitmap = Bitmap.createBitmap(Math.round(svg.getDocumentWidth()),
                    Math.round(svg.getDocumentHeight()),
                    hasBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        } else {
            int calculatedWidth = Math.round((optionalWidth * scaleFactor) / 100);
            int calculatedHeight = Math.round((optionalHeight * scaleFactor) / 100);
            bitmap = Bitmap.createBitmap(calculatedWidth, calculatedHeight,
                    hasBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        }
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            if (hasBackground) {
                canvas.drawColor(backgroundColor);
            }
            svg.renderToCanvas(canvas);
        }
        File outputDir = activity.getCacheDir();
        // A fresh temp file is made on each call, so earlier results stay readable until the cache
        // is cleared.
        File file = File.createTempFile("resize", "resize", outputDir);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
        if (bitmap != null) {
            // Quality 100 has no effect on PNG. A transparent background survives when
            // hasBackground is false.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        }
        bos.flush();
        bos.close();
        if (bitmap != null) {
            bitmap.recycle();
        }
        return Uri.fromFile(file);
    }

    /**
     * Sends ACTION_MEDIA_SCANNER_SCAN_FILE with the file's Uri so the media scanner indexes the
     * new file and gallery apps can list it. It does not wait for the scan.
     */
    public void galleryAddPic(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Clears Glide's disk cache, then deletes each entry directly under Glide's photo cache
     * folder, logging with tag any entry that cannot be removed. It always emits true unless
     * something throws. clearDiskCache is a blocking disk call, so subscribe on a background
     * scheduler.
     */
    @Override
    public Observable<Boolean> clearCachedFiles(final String tag, final Activity activity) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // This has to run before the folder sweep below, so Glide releases its cache
                // before files are removed behind it.
                Glide.get(activity).clearDiskCache();
                File cacheDir = Glide.getPhotoCacheDir(activity);
                if (cacheDir.isDirectory()) {
                    for (File child : cacheDir.listFiles()) {
                        // delete removes only files and empty folders, so a non-empty subfolder is
                        // logged and left in place.
                        if (!child.delete()) {
                            Log.w(tag, "cannot delete: " + child);
                        }
                    }
                }
                try {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Reads the image at uri, shrinks it by scaleFactor percent when that is between 1 and 100,
     * and writes it to path when saveFile is true or to a cache temp file when it is not. It emits
     * an ImageInfo with the file Uri and, for non-pdf output, the written size.
     */
    public Observable<ImageInfo> scaleAndSaveImage(final Context context, final float scaleFactor, final Uri uri,
                                                   final boolean saveFile, final String path, final String fileName,
                                                   final String type) {
        return Observable.create(new Observable.OnSubscribe<ImageInfo>() {
            @Override
            public void call(final Subscriber<? super ImageInfo> subscriber) {
                try {
                    ImageInfo imageInfo = new ImageInfo();
                    // The source is fully decoded before any scaling, so memory use follows the
                    // original size, not the scaled one.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    File dir = new File(path);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault());

                    String dateString = formatter.format(new Date());
                    File file;
                    // Only saved files get the timestamped name. Temp files get the createTempFile
                    // unique name instead.
                    if (saveFile) {
                        file = new File(dir, fileName + dateString + "." + type);
                    } else {
                        File outputDir = context.getCacheDir();
                        file = File.createTempFile("resize", "resize", outputDir);
                    }
                    if (!type.equals("pdf")) {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                        // Both bounds are exclusive, so only a real shrink is done. For example,
                        // 2000 by 1000 at 25 gives 500 by 250, while 100, 150 or 1 keep the
                        // original size.
                        if (scaleFactor < 100 && scaleFactor > 1) {
                            final int width = Math.round((bitmap.getWidth() * scaleFactor) / 100);
                            final int height = Math.round((bitmap.getHeight() * scaleFactor) / 100);
                            imageInfo.setWidth(width);
                            imageInfo.setHeight(height);
                            // getResizedBitmap recycles the original and saveBitmap then recycles
                            // the resized copy, so no bitmap here is usable after this line.
                            Bitmap resizedBitmap = getResizedBitmap(bitmap, width, height);
                            saveBitmap(resizedBitmap, bos, type, true);
                        } else {
                            imageInfo.setWidth(bitmap.getWidth());
                            imageInfo.setHeight(bitmap.getHeight());
                            saveBitmap(bitmap, bos, type, true);

                        }
                        bos.flush();
                        bos.close();
                        if (saveFile) {
                            // Only files in the chosen folder are announced to the media scanner.
                            // Cache temp files are not.
                            galleryAddPic(context, file);
                        }
                    } else {
                        // The pdf branch always uses the unscaled bitmap and writes only when
                        // saveFile is true. It sets no width or height on imageInfo.
                        if (saveFile) {
                            ByteArrayOutputStream bosData = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bosData);
                            byte[] bitmapData = bosData.toByteArray();
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapData);
                            generatePdf(inputStream, file);
                        }
                    }
                    imageInfo.setUri(Uri.fromFile(file));
                    subscriber.onNext(imageInfo);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Scales bm to exactly newWidth by newHeight, which can change the aspect ratio, and recycles
     * bm. The caller must use only the returned bitmap afterwards. For example, 2000 by 1000 to
     * 500 by 250 gives scales 0.25 and 0.25. Filtering is off, so pixels are sampled without
     * smoothing.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // The float cast avoids integer division. Without it, 500 / 2000 would be 0 and the scaled
        // bitmap would have no size.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * Writes a new one-page PDF to file with the JPEG data from inputStream scaled to fit the page
     * and centred. The stream must hold JPEG data, because JPEGFactory reads nothing else.
     */
    public void generatePdf(InputStream inputStream, File file) throws IOException {
        PDDocument document = new PDDocument();
        // A PDPage built without a size uses PDFBox's default page size, and its crop box sets the
        // area the image is fitted into.
        PDPage blankPage = new PDPage();
        document.addPage(blankPage);
        PDImageXObject pdImage = JPEGFactory.createFromStream(document, inputStream);
        PDPageContentStream contentStream = new PDPageContentStream(document, blankPage);
        PDRectangle cropBox = blankPage.getCropBox();
        int heightImage = pdImage.getHeight();
        int widthImage = pdImage.getWidth();
        int cropBoxHeight = Math.round(cropBox.getHeight());
        int cropBoxWidth = Math.round(cropBox.getWidth());
        // Fitting takes two steps, each keeping the aspect ratio with integer division. With a 612
        // by 792 crop box, a 1224 by 900 image is too wide, so height becomes 612 * 900 / 1224 =
        // 450 and width 612. Since 450 is at most 792, the second step leaves it alone.
        if (widthImage > cropBoxWidth) {
            heightImage = Math.round((cropBoxWidth * heightImage) / widthImage);
            widthImage = cropBoxWidth;
        }
        // The second step handles images that are still too tall. With a 612 by 792 box, a 300 by
        // 1584 image gets width 792 * 300 / 1584 = 150 and height 792. An image that already fits
        // keeps its pixel size as points.
        if (heightImage > cropBoxHeight) {
            widthImage = (cropBoxHeight * widthImage) / heightImage;
            heightImage = cropBoxHeight;
        }

        // Both halves use integer division before Math.round, so odd sizes lose half a point. PDF
        // y runs up from the bottom. In the 612 by 792 example with a 450-high image, y = 396 -
        // 225 = 171 and x = 306 - 306 = 0.
        int yPosition = Math.round(cropBoxHeight / 2) - Math.round(heightImage / 2);
        int xPosition = Math.round(cropBoxWidth / 2) - Math.round(widthImage / 2);
        contentStream.drawImage(pdImage, xPosition, yPosition, widthImage, heightImage);
        // The content stream must be closed before save, or the page's drawing commands would not
        // be written out.
        contentStream.close();
        document.save(file);
        document.close();
    }

    /**
     * Appends one page to the caller's document with the JPEG data from inputStream, fitted and
     * centred just as in generatePdf. The caller keeps ownership of the document and must save and
     * close it after the last page, as saveImagesToOnePDF does.
     */
    public void addImageToPdf(PDDocument document, InputStream inputStream) throws IOException {
        PDPage blankPage = new PDPage();
        document.addPage(blankPage);
        // The image is added to the shared document, so every page's image goes into the one file
        // written at the end.
        PDImageXObject pdImage = JPEGFactory.createFromStream(document, inputStream);
        PDPageContentStream contentStream = new PDPageContentStream(document, blankPage);
        PDRectangle cropBox = blankPage.getCropBox();
        int heightImage = pdImage.getHeight();
        int widthImage = pdImage.getWidth();
        int cropBoxHeight = Math.round(cropBox.getHeight());
        int cropBoxWidth = Math.round(cropBox.getWidth());

        // Same two-step fit as generatePdf. For example, a 1000 by 500 image in a 612 by 792 box
        // becomes 612 by 612 * 500 / 1000 = 306, and no height step follows.
        if (widthImage > cropBoxWidth) {
            heightImage = Math.round((cropBoxWidth * heightImage) / widthImage);
            widthImage = cropBoxWidth;
        }
        if (heightImage > cropBoxHeight) {
            widthImage = (cropBoxHeight * widthImage) / heightImage;
            heightImage = cropBoxHeight;
        }
        // Centring in that example gives y = 396 - 153 = 243 and x = 0, measured from the
        // lower-left corner of the page.
        int yPosition = Math.round(cropBoxHeight / 2) - Math.round(heightImage / 2);
        int xPosition = Math.round(cropBoxWidth / 2) - Math.round(widthImage / 2);
        contentStream.drawImage(pdImage, xPosition, yPosition, widthImage, heightImage);
        // Closing the stream finishes this page. Without it, the next page or the final save would
        // miss this page's drawing.
        contentStream.close();
    }
}
