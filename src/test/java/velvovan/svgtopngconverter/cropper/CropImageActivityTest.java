/*
 * Robolectric tests that reach the crop screen the way a user does: the setup opens a generated
 * SVG in ImageConverterActivity, presses Crop and starts CropImageActivity from the very intent
 * the converter asked for, with request code 203. Each test then drives the crop screen through
 * its buttons, its dialog fragments and raw touch events on the overlay. The tests read the
 * results from the crop rectangle, the size labels, the activity result and the PNG files left in
 * the pictures folder. The helpers share the activity, controller and intent fields, and every
 * asynchronous step is waited out with TestSupport.settle.
 */
package velvovan.svgtopngconverter.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import velvovan.svgtopngconverter.ImageConverterActivity;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.TestSupport;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.svgtopngconverter.TestSupport.settle;

/**
 * Cropping: from the converter's Crop button through the crop screen and back, then the
 * crop rules: fixed ratio, custom size bounds, rotation, oval and round-corner clipping, Save,
 * resize, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * The converter stays alive for the whole test, so a crop result can be fed back to it with
     * receiveResult.
     */
    private ImageConverterActivity converter;

    /**
     * The intent that the converter built, kept so that startCrop can launch a fresh crop screen
     * with the same input and output Uris.
     */
    private Intent cropIntent;

    /**
     * Reassigned by startCrop and by recreate, so the helpers always act on the current crop
     * screen.
     */
    private CropImageActivity crop;

    /**
     * Kept so that a test can recreate the activity as a configuration change would.
     */
    private ActivityController<CropImageActivity> controller;

    /**
     * The folder where Save and Convert write their PNGs, which list() searches by file-name
     * prefix.
     */
    private File pictures;

    /** Opens SHAPES (40x20) in the converter, presses Crop and starts the crop screen it asks for. */
    @Before
    public void openCropScreen() throws Exception {
        // Storage granted, so the converter asks for nothing before Crop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File svg = TestSupport.file("svg", "shapes.svg", TestSupport.SHAPES);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(svg));
        view.setClass(RuntimeEnvironment.getApplication(), ImageConverterActivity.class);
        converter = Robolectric.buildActivity(ImageConverterActivity.class, view).setup().get();
        final View convert = converter.findViewById(R.id.convert_file);
        // The convert button is only checked here as the sign that the SVG has finished loading,
        // before Crop is pressed.
        settle(() -> convert.isEnabled());
        converter.findViewById(R.id.crop_file).performClick();
        // The converter starts the crop screen from background work, so the test waits until the
        // start request shows up.
        settle(() -> shadowOf(converter).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(converter).getNextStartedActivityForResult();
        assertEquals(203, started.requestCode);
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        cropIntent = started.intent;
        crop = startCrop();
        // Read from the same preferences the app uses, so the test looks in the folder the app
        // writes to.
        pictures = new File(SvgFileOptionPreferences.newInstance().getPicturesPath());
    }

    private CropImageActivity startCrop() {
        // setup() runs create, start and resume; each call replaces the previous controller.
        controller = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup();
        final CropImageActivity activity = controller.get();
        // Both labels reading 40 x 20 show that the full, uncropped SVG raster has loaded into the
        // crop view.
        settle(() -> text(activity, R.id.original_picture_size).equals("Image: 40 x 20 px")
                && text(activity, R.id.picture_size_crop).equals("Crop: 40 x 20 px"));
        return activity;
    }

    @Test
    public void cropJobFromConverterAndBackThenConvert() throws Exception {
        // On the 40x20 image a square crop is centred at full height: the width is 20 and the left
        // edge is (40-20)/2 = 10, which gives 10..30 by 0..20.
        crop.findViewById(R.id.button_square).performClick();
        assertEquals(new Rect(10, 0, 30, 20), cropView().getCropRect());
        // Done alone only hands back the crop, so file_saved is false and no image_crop_ file
        // appears.
        Intent data = done(R.id.buttonDone);
        assertFalse(data.getBooleanExtra("file_saved", true));
        assertEquals(0, list("image_crop_").length);

        // Passing the result back under code 203 lets the converter treat it as its own crop
        // result.
        shadowOf(converter).receiveResult(cropIntent, 203, data);
        final ImageView shown = (ImageView) converter.findViewById(R.id.image_file);
        // The wait ends only once the view shows something other than a PictureDrawable, so a
        // drawable left over from before the crop cannot pass.
        settle(() -> shown.getDrawable() != null && !(shown.getDrawable() instanceof PictureDrawable));
        Drawable drawable = shown.getDrawable();
        assertEquals(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        assertEquals(View.GONE, converter.findViewById(R.id.image_file_icon).getVisibility());

        converter.findViewById(R.id.convert_file).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog());
        final String converted = converter.getString(R.string.file_was_converted);
        settle(() -> converted.equals(ShadowToast.getTextOfLatestToast()));
        File[] files = list("SVG_converted");
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        Bitmap out = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(20, out.getWidth());
        assertEquals(20, out.getHeight());
        // Output pixel (3,10) comes from source x = 13, which lies in the red square (x 0..20);
        // pixel (17,10) comes from source x = 27, 3 px from the circle's centre at x 30, so it is
        // inside the blue circle.
        assertEquals(Color.RED, out.getPixel(3, 10));
        assertEquals(Color.BLUE, out.getPixel(17, 10));
    }

    @Test
    public void fixedRatioIsKeptWhileDraggingUntilFree() {
        crop.findViewById(R.id.custom_ratio).performClick();
        AlertDialog ratio = dialog("SetCustomAspectRatioFragment");
        ratio.findViewById(R.id.button3_4).performClick();
        press(ratio);
        // A 3:4 ratio on 40x20 is limited by the height: 20 tall gives 20*3/4 = 15 wide.
        assertCrop(15, 20);
        dragRightEdge(-3);
        // Dragging the right edge in by 3 px gives a width of 12, and the ratio pulls the height
        // down to 12*4/3 = 16.
        assertCrop(12, 16);

        crop.findViewById(R.id.button_square).performClick();
        // Switching to square keeps the smaller side of the 12x16 window.
        assertCrop(12, 12);
        dragRightEdge(-3);
        assertCrop(9, 9);

        crop.findViewById(R.id.buttonFree).performClick();
        dragRightEdge(6);
        // In free mode only the width changes, 9 + 6 = 15, and the height stays at 9.
        assertCrop(15, 9);
    }

    @Test
    public void customSizeRejectsTooLargeAndZeroThenSetsCentredShape() {
        crop.findViewById(R.id.custom_value).performClick();
        AlertDialog size = dialog("SetCustomCropDataFragment");
        final TextView max = (TextView) size.findViewById(R.id.max_size_label);
        // The label is filled in after the dialog shows, so the test waits for it.
        settle(() -> "Max size: 40 x 20 px".contentEquals(max.getText()));
        EditText width = (EditText) size.findViewById(R.id.width_info);
        EditText height = (EditText) size.findViewById(R.id.height_info);
        assertEquals("40", width.getText().toString());
        assertEquals("20", height.getText().toString());
        width.setText("41");
        assertEquals("Max crop width: 40 px", width.getError().toString());
        width.setText("0");
        assertEquals("Invalid data", width.getError().toString());
        height.setText("21");
        assertEquals("Max crop height: 20 px", height.getError().toString());
        // The errors stay in the fields and pressing OK leaves the crop at 40x20.
        press(size);
        assertCrop(40, 20);

        crop.findViewById(R.id.custom_value).performClick();
        size = dialog("SetCustomCropDataFragment");
        final TextView max2 = (TextView) size.findViewById(R.id.max_size_label);
        settle(() -> max2.getText().length() > 0);
        ((EditText) size.findViewById(R.id.width_info)).setText("10");
        ((EditText) size.findViewById(R.id.height_info)).setText("10");
        size.findViewById(R.id.circle_button).performClick();
        press(size);
        // A 10x10 crop centred on 40x20 starts at ((40-10)/2, (20-10)/2) = (15,5) and ends at
        // (25,15).
        assertEquals(new Rect(15, 5, 25, 15), cropView().getCropRect());
        assertEquals(CropImageView.CropShape.OVAL, cropView().getCropShape());
        assertCrop(10, 10);
    }

    @Test
    public void rotateRightTurnsTheCrop() {
        crop.findViewById(R.id.buttonRotateRight).performClick();
        // A quarter turn swaps the sides, so the full 40x20 crop becomes 20x40.
        assertCrop(20, 40);
        Bitmap out = decode(done(R.id.buttonDone));
        assertEquals(20, out.getWidth());
        assertEquals(40, out.getHeight());
        // Turned clockwise: the red square (left) is now on top, the blue circle below.
        assertEquals(Color.RED, out.getPixel(10, 5));
        assertEquals(Color.BLUE, out.getPixel(10, 30));
    }

    @Test
    public void ovalAndRoundCornersClipTheCropAndSaveWritesIt() {
        crop.findViewById(R.id.buttonOval).performClick();
        // The oval crop comes out 20x20. Its corners fall outside the ellipse and are transparent.
        // Pixel (5,10) maps back into the red square.
        Bitmap oval = decode(done(R.id.buttonDone));
        assertEquals(20, oval.getWidth());
        assertEquals(20, oval.getHeight());
        assertEquals(0, Color.alpha(oval.getPixel(0, 0)));
        assertEquals(0, Color.alpha(oval.getPixel(19, 19)));
        assertEquals(Color.RED, oval.getPixel(5, 10));

        // Round corners with factor 5 from its dialog, then Save.
        crop = startCrop();
        crop.findViewById(R.id.round_corner).performClick();
        AlertDialog factor = dialog("SetRoundFactorWithOptionsDialog");
        ((EditText) factor.findViewById(R.id.scaleFactor)).setText("5");
        press(factor);
        // Save returns the same result as Done, sets file_saved to true and also writes a copy
        // into pictures.
        Intent data = done(R.id.buttonSave);
        assertTrue(data.getBooleanExtra("file_saved", false));
        assertEquals("File was saved", ShadowToast.getTextOfLatestToast());
        Bitmap round = decode(data);
        assertEquals(40, round.getWidth());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(39, 19)));
        // Inside a 5 px corner, outside the default 32 px one.
        assertEquals(Color.RED, round.getPixel(2, 2));
        // That copy keeps the uncut 40x20 size of the round-corner crop.
        File[] saved = list("image_crop_");
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        Bitmap copy = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(40, copy.getWidth());
        assertEquals(20, copy.getHeight());
    }

    @Test
    public void resizeReloadsAScaledImage() {
        crop.findViewById(R.id.resize_image).performClick();
        AlertDialog scale = dialog("SetScaleFactorFragment");
        ((EditText) scale.findViewById(R.id.scaleFactor)).setText("50");
        press(scale);
        // At 50% the 40x20 image reloads as 20x10, and the crop resets to the whole new image.
        settle(() -> text(crop, R.id.original_picture_size).equals("Image: 20 x 10 px")
                && text(crop, R.id.picture_size_crop).equals("Crop: 20 x 10 px"));
        assertEquals("Generated successfully", ShadowToast.getTextOfLatestToast());
        Bitmap out = decode(done(R.id.buttonDone));
        assertEquals(20, out.getWidth());
        assertEquals(10, out.getHeight());
    }

    @Test
    public void resizeUnchangedKeepsTheScaleItShows() {
        crop.findViewById(R.id.resize_image).performClick();
        ((EditText) dialog("SetScaleFactorFragment").findViewById(R.id.scaleFactor)).setText("50");
        press(dialog("SetScaleFactorFragment"));
        crop.findViewById(R.id.resize_image).performClick();
        // Pressing OK with the field untouched must not reset the scale, so the next opening still
        // shows 50.0.
        press(dialog("SetScaleFactorFragment"));
        crop.findViewById(R.id.resize_image).performClick();
        assertEquals("50.0", ((EditText) dialog("SetScaleFactorFragment").findViewById(R.id.scaleFactor)).getText().toString());
    }

    @Test
    public void rotationAfterResizeKeepsTheResizedImageAndScale() {
        crop.findViewById(R.id.resize_image).performClick();
        AlertDialog scale = dialog("SetScaleFactorFragment");
        ((EditText) scale.findViewById(R.id.scaleFactor)).setText("50");
        press(scale);
        settle(() -> text(crop, R.id.original_picture_size).equals("Image: 20 x 10 px"));
        // recreate() destroys and rebuilds the activity, as a screen rotation does; the resized
        // image and the scale must both survive it.
        crop = controller.recreate().get();
        settle(() -> text(crop, R.id.picture_size_crop).length() > 0);
        assertCrop(20, 10);
        crop.findViewById(R.id.resize_image).performClick();
        assertEquals("50.0", ((EditText) dialog("SetScaleFactorFragment").findViewById(R.id.scaleFactor)).getText().toString());
    }

    @Test
    public void backAndCloseCancel() {
        // The output file the converter named in its request, which a cancel must leave uncreated.
        File target = new File(((Uri) cropIntent.getParcelableExtra("CROP_IMAGE_URI_RESULT")).getPath());
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // Back cancels with no result intent at all.
        assertNull(shadowOf(crop).getResultIntent());

        crop = startCrop();
        crop.findViewById(R.id.button_close).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // Nothing signals the end of the clean-up, so the looper is simply run for a fixed 500 ms.
        settle();
        assertFalse(target.exists());
        assertEquals(0, list("image_crop_").length);
    }

    /** Presses Done or Save and returns the crop screen's result, which must be 203 with a Uri. */
    private Intent done(int button) {
        crop.findViewById(button).performClick();
        // The result is set from background work, so the test waits until the activity is
        // finishing before reading it.
        settle(() -> crop.isFinishing());
        // The crop screen answers with result code 203, the same number as the request code.
        assertEquals(203, shadowOf(crop).getResultCode());
        Intent data = shadowOf(crop).getResultIntent();
        assertNotNull(data.getData());
        return data;
    }

    private static Bitmap decode(Intent data) {
        // The returned Uri is a file Uri, so its path can be decoded directly.
        Bitmap bitmap = BitmapFactory.decodeFile(data.getData().getPath());
        assertNotNull(bitmap);
        return bitmap;
    }

    private CropImageView cropView() {
        return (CropImageView) crop.findViewById(R.id.cropImageView);
    }

    private void assertCrop(int width, int height) {
        Rect rect = cropView().getCropRect();
        // Width and height are compared as one string, so a failure shows both values at once.
        assertEquals(width + "x" + height, rect.width() + "x" + rect.height());
        assertEquals("Crop: " + width + " x " + height + " px", text(crop, R.id.picture_size_crop));
    }

    /** Drags the crop window's right edge by dx image pixels, as a finger on the overlay would. */
    private void dragRightEdge(float dx) {
        CropOverlayView overlay = cropView().getCropOverlayView();
        // mRect is the crop window in image pixels, and mMatrix maps it to view coordinates, where
        // touches land.
        RectF window = new RectF(overlay.mRect);
        overlay.mMatrix.mapRect(window);
        float x = window.right;
        float y = window.centerY();
        // Image pixels are scaled to view pixels by the ratio of the two widths. At 10 view px per
        // image px, dx = -3 moves the finger 30 px left.
        float to = x + dx * window.width() / overlay.mRect.width();
        long now = SystemClock.uptimeMillis();
        // Down, move and up all share one timestamp, so the overlay sees a single drag with no
        // fling or long-press timing.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The showing dialog of the crop screen's dialog fragment with that tag. */
    private AlertDialog dialog(final String tag) {
        // Dialog fragments are shown through a fragment transaction, so the test waits until the
        // fragment exists and its dialog is showing.
        settle(() -> {
            DialogFragment fragment = (DialogFragment) crop.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) crop.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses the dialog's positive button; the dialog hands the click on through the looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this idle, the dialog's listener has not yet run when the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] list(final String prefix) {
        File[] files = pictures.listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles gives null when the folder does not exist, for example before anything has
        // been saved, so null counts as no files.
        return files == null ? new File[0] : files;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
