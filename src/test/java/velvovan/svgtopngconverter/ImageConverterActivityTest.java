/*
 * Drives the converter screen under Robolectric the way a user and other apps would: the launch
 * and storage prompt, opening files by VIEW intent or by picker, mime type and extension checks,
 * the render error and web view engine, conversion to each format, and the image size dialog.
 * Shared helpers start whatever activity an intent names, press dialog buttons and then idle the
 * main looper so listeners run, and find the one converted file by its SVG_converted_ prefix and
 * extension under the pictures path. A test sets engine or picker choices through the shared
 * preferences object before it opens a file.
 */
package velvovan.svgtopngconverter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.cropper.CropImageActivity;
import velvovan.svgtopngconverter.model.Image;
import velvovan.svgtopngconverter.model.SvgFile;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.svgtopngconverter.TestSupport.SHAPES;
import static velvovan.svgtopngconverter.TestSupport.file;
import static velvovan.svgtopngconverter.TestSupport.settle;

/**
 * The converter screen: start, open, convert, image size, web view engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageConverterActivityTest {

    /**
     * The Robolectric application; package manager, content resolver and string lookups all go
     * through it.
     */
    private Application app;
    /**
     * Written before a file is opened so the screen reads the engine and picker choice from it,
     * and read back to check what a dialog stored.
     */
    private SvgFileOptionPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SvgFileOptionPreferences.newInstance();
    }

    @Test
    public void launcherShowsEmptyConverterAndPermissionBoxSticks() throws Exception {
        // The launcher intent that the manifest declares, so the same activity Android would start
        // is built here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Makes the rationale check return true, so starting the screen shows the storage
        // explanation dialog.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity activity = start(launch);
        assertTrue(activity instanceof ImageConverterActivity);
        // No file yet: the placeholder icon shows and both file actions are off.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_file_icon).getVisibility());
        assertFalse(activity.findViewById(R.id.convert_file).isEnabled());
        assertFalse(activity.findViewById(R.id.crop_file).isEnabled());
        // OK with the box unchecked: the explanation comes again on the next start.
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.storage_permission), message(dialog));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        start(launch);
        dialog = latestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Counts the dialogs shown before the third start; an equal count afterwards proves that
        // the checked box kept the explanation from showing again.
        int shown = ShadowDialog.getShownDialogs().size();
        start(launch);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void viewIntentOpensSvgThroughOpenFileActivity() throws Exception {
        File svg = file("in", "shapes.svg", SHAPES);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(svg), "image/svg+xml");
        boolean handled = false;
        // Checks that the manifest's intent filters route an SVG VIEW intent to OpenFileActivity,
        // as the system resolver would.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(view, 0)) {
            handled |= OpenFileActivity.class.getName().equals(info.activityInfo.name);
        }
        assertTrue(handled);
        ImageConverterActivity activity = open(svg);
        settle(() -> activity.findViewById(R.id.convert_file).isEnabled());
        assertTrue(activity.findViewById(R.id.crop_file).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.image_file_icon).getVisibility());
        // The library engine shows a PictureDrawable; the test file's intrinsic width is 40.
        PictureDrawable shown = (PictureDrawable) ((ImageView) activity.findViewById(R.id.image_file)).getDrawable();
        assertEquals(40, shown.getIntrinsicWidth());
        // Opening also records the file, as the only entry, in the recent files table.
        List<SvgFile> recent = new FileSettingsDao(activity).getImages().toBlocking().first();
        assertEquals(1, recent.size());
        assertEquals(Uri.fromFile(svg), recent.get(0).getOriginalUri());
    }

    /** The resolver's mime type decides when it reports one, else the extension; none opens. */
    @Test
    public void viewIntentChecksMimeTypeThenExtension() throws Exception {
        // Registers Types under test.files so that content uris there report a mime type taken
        // from their path.
        Robolectric.setupContentProvider(Types.class, "test.files");
        File svg = file("in", "shapes.svg", SHAPES);
        Uri xml = Uri.parse("content://test.files/drawing.xml");
        // drawing.xml has no SVG extension, but Types reports image/svg+xml for it, so it opening
        // shows that the resolver's type wins over the name.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(xml, () -> {
            try {
                return new FileInputStream(svg);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // content: the resolver's type decides, whatever the name.
        ImageConverterActivity byMime = open(xml);
        settle(() -> byMime.findViewById(R.id.convert_file).isEnabled());
        // note.txt gets text/plain from Types, and the format error quotes that type rather than
        // the extension.
        assertEquals(app.getString(R.string.format_error_message, "text/plain"),
                message(failed(Uri.parse("content://test.files/note.txt"))));
        // file: uris have no mime type here: the extension decides, and none opens.
        assertEquals(app.getString(R.string.format_error_message, "txt"),
                message(failed(Uri.fromFile(file("in", "note.txt", SHAPES)))));
        // A file: uri with no extension is not refused; it opens and enables Convert.
        ImageConverterActivity noExtension = open(file("in", "plain", SHAPES));
        settle(() -> noExtension.findViewById(R.id.convert_file).isEnabled());
    }

    @Test
    public void brokenSvgOffersWebViewWhichSwitchesEngine() throws Exception {
        // Cut off mid-element, so the library engine cannot render it.
        File broken = file("in", "broken.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect");
        ImageConverterActivity activity = open(broken);
        // Only a dialog carrying the render error message satisfies the check; any other dialog
        // showing first does not.
        settle(() -> ShadowDialog.getLatestDialog() != null
                && app.getString(R.string.render_error).equals(message(latestDialog())));
        assertFalse(activity.findViewById(R.id.convert_file).isEnabled());
        assertFalse(prefs.hasWebViewOption());
        // Accepting the offer stores the web view option and loads the same uri into the web view.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.hasWebViewOption());
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(Uri.fromFile(broken).toString(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nativePickerResultOpensSvgAndRefusesOtherTypes() throws Exception {
        // The native picker has to be on before the click, so that Add files asks for an
        // ACTION_OPEN_DOCUMENT result.
        prefs.setNativePicker(true);
        File svg = file("in", "shapes.svg", SHAPES);
        ImageConverterActivity activity = (ImageConverterActivity) start(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity.findViewById(R.id.add_files).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/svg+xml", picker.intent.getType());
        assertEquals(1, picker.requestCode);
        // Cancelled: nothing; a type other than SVG: the format error; a file: opened.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        // Types is registered only after the cancelled result, and before note.txt is returned, so
        // that note.txt resolves to text/plain.
        Robolectric.setupContentProvider(Types.class, "test.files");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.files/note.txt")));
        assertEquals(app.getString(R.string.format_error_message, "text/plain"), message(latestDialog()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(svg)));
        settle(() -> activity.findViewById(R.id.convert_file).isEnabled());
        assertNotNull(((ImageView) activity.findViewById(R.id.image_file)).getDrawable());
    }

    @Test
    public void convertWritesEachFormatAtTheScale() throws Exception {
        ImageConverterActivity activity = opened();
        // Scale 200 doubles the 40x20 picture to 80x40 for every format that follows.
        setScale(activity, "200", DialogInterface.BUTTON_POSITIVE);
        // Spinner positions in the popup: 0 png, 1 jpeg, 2 pdf, 3 webp.
        Bitmap png = decode(convert(activity, 0, "png").getPath());
        assertEquals(80, png.getWidth());
        assertEquals(40, png.getHeight());
        // At double size the test expects red at x 20, blue at x 60, and white in the top-right
        // pixel at x 79.
        assertEquals(Color.RED, png.getPixel(20, 20));
        assertEquals(Color.BLUE, png.getPixel(60, 20));
        assertEquals(Color.WHITE, png.getPixel(79, 0));
        Bitmap jpeg = decode(convert(activity, 1, "jpeg").getPath());
        assertEquals(80, jpeg.getWidth());
        assertEquals(40, jpeg.getHeight());
        // The PDF is checked only by its page count: one page for the one image.
        try (PDDocument pdf = PDDocument.load(convert(activity, 2, "pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
        }
        Bitmap webp = decode(convert(activity, 3, "webp").getPath());
        assertEquals(80, webp.getWidth());
        assertEquals(40, webp.getHeight());
        // The popup starts on the format chosen last.
        activity.findViewById(R.id.convert_file).performClick();
        assertEquals(3, ((Spinner) latestDialog().findViewById(R.id.type_spinner)).getSelectedItemPosition());
    }

    @Test
    public void imageSizeDialogChecksInputAndSetAndGenerateSavesAtScale() throws Exception {
        ImageConverterActivity activity = opened();
        AlertDialog dialog = sizeDialog(activity);
        TextView width = dialog.findViewById(R.id.width_data);
        TextView height = dialog.findViewById(R.id.height_data);
        // Once the dialog fills them in, width and height are the file's 40 by 20.
        settle(() -> "40".equals(width.getText().toString()));
        assertEquals("20", height.getText().toString());
        EditText scale = dialog.findViewById(R.id.scaleFactor);
        // Typing 150 updates the width at once: 40 × 150 / 100 = 60.
        scale.setText("150");
        assertNull(scale.getError());
        assertEquals("60", width.getText().toString());
        // Out of range, text, or nothing at all: the error, which Set and generate heeds.
        for (String bad : new String[]{"0", "5001", "abc", ""}) {
            // Setting a good value before each bad one means every bad value has to raise the
            // error itself, rather than the previous error simply staying.
            scale.setText("150");
            scale.setText(bad);
            assertNotNull(bad, scale.getError());
        }
        // The negative button with an invalid scale saves nothing and reports that in a toast.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.scaled_image_was_not_saved), ShadowToast.getTextOfLatestToast());
        // Set and generate at 300 saves right away at that scale, and the scale stays.
        int toasts = ShadowToast.shownToastCount();
        // Set and generate at 300 saves 40 × 3 = 120 by 20 × 3 = 60.
        setScale(activity, "300", DialogInterface.BUTTON_NEGATIVE);
        Bitmap png = decode(saved(toasts, "png").getPath());
        assertEquals(120, png.getWidth());
        assertEquals(60, png.getHeight());
        // Reopening shows 120, so the scale of 300 stayed after the save.
        TextView shownWidth = sizeDialog(activity).findViewById(R.id.width_data);
        settle(() -> "120".equals(shownWidth.getText().toString()));
    }

    @Test
    public void reopenedSizeDialogShowsTheSizeOfTheTypedScale() throws Exception {
        ImageConverterActivity activity = opened();
        // The stored scale of 200 makes the reopened dialog show 80.
        setScale(activity, "200", DialogInterface.BUTTON_POSITIVE);
        AlertDialog dialog = sizeDialog(activity);
        TextView width = dialog.findViewById(R.id.width_data);
        TextView height = dialog.findViewById(R.id.height_data);
        settle(() -> "80".equals(width.getText().toString()));
        EditText scale = dialog.findViewById(R.id.scaleFactor);
        // Typing 100 recomputes the size to the file's own 40x20 while the dialog stays open.
        scale.setText("100");
        assertEquals("40x20", width.getText() + "x" + height.getText());
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(25);
        assertEquals("10x5", width.getText() + "x" + height.getText());
        // At 50 the size is 20 by 10, and the negative button then saves at this last typed scale,
        // not at the stored 200.
        scale.setText("50");
        assertEquals("20x10", width.getText() + "x" + height.getText());
        int toasts = ShadowToast.shownToastCount();
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        Bitmap png = decode(saved(toasts, "png").getPath());
        assertEquals(20, png.getWidth());
        assertEquals(10, png.getHeight());
    }

    /** A screen recreated as after a rotation keeps the picked file and the scale set for it. */
    @Test
    public void recreatedScreenKeepsTheFileAndItsScale() throws Exception {
        // With the picker on, the file arrives as an activity result rather than through a VIEW
        // intent.
        prefs.setNativePicker(true);
        ActivityController<ImageConverterActivity> controller = Robolectric.buildActivity(
                ImageConverterActivity.class, new Intent(app, ImageConverterActivity.class)).setup();
        ImageConverterActivity activity = controller.get();
        activity.findViewById(R.id.add_files).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("in", "shapes.svg", SHAPES))));
        settle(() -> activity.findViewById(R.id.convert_file).isEnabled());
        setScale(activity, "200", DialogInterface.BUTTON_POSITIVE);
        // recreate runs the destroy and create cycle of a configuration change on the same
        // controller.
        ImageConverterActivity recreated = controller.recreate().get();
        settle(() -> recreated.findViewById(R.id.convert_file).isEnabled());
        // A width of 80 proves that the scale of 200 survived the recreation, and not only the
        // file.
        assertEquals(80, decode(convert(recreated, 0, "png").getPath()).getWidth());
    }

    /**
     * Back on the library engine, until its drawable is decoded, size does nothing and Convert
     * leaves no dialog up.
     */
    @Test
    public void backOnLibraryEngineWaitsForTheDrawable() throws Exception {
        // Storage is granted so that no permission dialog gets in the way of the dialog checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Engine 1 is the web view engine, as the web view test below shows.
        prefs.setSelectedEngine(1);
        Robolectric.setupContentProvider(Types.class, "test.files");
        File svg = file("in", "shapes.svg", SHAPES);
        // The latch holds the content stream until the finally block, so no decode of this uri can
        // complete while the test runs.
        CountDownLatch decode = new CountDownLatch(1);
        Uri slow = Uri.parse("content://test.files/slow.svg");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(slow, () -> {
            try {
                decode.await();
                return new FileInputStream(svg);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            ImageConverterActivity activity = open(slow);
            WebView webView = activity.findViewById(R.id.web_view);
            // Finishes the page load by hand, since Robolectric's WebView does not call its client
            // on its own.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, slow.toString());
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Switches back to engine 0 and returns the settings screen's SETTINGS_SAVED result,
            // with the slow uri as data, as the settings screen would.
            prefs.setSelectedEngine(0);
            shadowOf(activity).receiveResult(settings, ImageConverterActivity.SETTINGS_SAVED, new Intent().setData(slow));
            shadowOf(activity).clickMenuItem(R.id.action_size);
            shadowOf(Looper.getMainLooper()).idle();
            // With no decoded drawable, Size opens no size dialog fragment.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("FileSetupFragment"));
            activity.findViewById(R.id.convert_file).performClick();
            // Pressing the positive button in Convert's popup without a drawable leaves no dialog
            // showing.
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Released in finally so that the blocked stream supplier returns even when an
            // assertion fails.
            decode.countDown();
        }
    }

    @Test
    public void webViewEngineShowsConvertsAndCropsSnapshot() throws Exception {
        // Storage granted, so the only screen asked for is the crop screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Web view engine, so the file is loaded as a page rather than parsed.
        prefs.setSelectedEngine(1);
        File svg = file("in", "shapes.svg", SHAPES);
        ImageConverterActivity activity = open(svg);
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_file).getVisibility());
        assertEquals(Uri.fromFile(svg).toString(), shadowOf(webView).getLastLoadedUrl());
        // The host's part: the page finishes loading, and the view gets the size of its frame,
        // which Robolectric's WebView stand-in never takes from layout.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Uri.fromFile(svg).toString());
        // Gives the web view the frame's right and bottom bounds, so the snapshot taken from it
        // has a non-zero size.
        View frame = (View) webView.getParent();
        ReflectionHelpers.setField(webView, "mRight", frame.getWidth());
        ReflectionHelpers.setField(webView, "mBottom", frame.getHeight());
        assertNotNull(decode(convert(activity, 0, "png").getPath()));
        // The crop screen starts after the snapshot is taken, so the forward that opened the file
        // is cleared first: it must not be taken for the crop screen.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.crop_file).performClick();
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        settle(() -> (crop[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // 203 is the request code the activity uses for the crop screen.
        assertEquals(203, crop[0].requestCode);
        assertEquals(new ComponentName(app, CropImageActivity.class), crop[0].intent.getComponent());
        // The crop screen gets the snapshot as an Image extra, and its uri has to point at a
        // readable file.
        Image image = crop[0].intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM");
        assertNotNull(decode(image.getOriginalUri().getPath()));
    }

    // ---- helpers

    private static Activity start(Intent intent) throws Exception {
        // Builds whichever class the intent's component names, so launcher and forwarded intents
        // both start their real activity; the intent must therefore be explicit, and setup runs it
        // through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Sends uri to OpenFileActivity as another app would, and starts the converter it forwards to. */
    private ImageConverterActivity open(Uri uri) throws Exception {
        // The explicit component skips resolution and goes straight to the forwarder.
        Intent view = new Intent(Intent.ACTION_VIEW).setData(uri)
                .setComponent(new ComponentName(app, OpenFileActivity.class));
        Activity opener = start(view);
        // OpenFileActivity must finish after forwarding; the next activity it started is the
        // converter.
        assertTrue(opener.isFinishing());
        return (ImageConverterActivity) start(shadowOf(opener).getNextStartedActivity());
    }

    private ImageConverterActivity open(File file) throws Exception {
        return open(Uri.fromFile(file));
    }

    private ImageConverterActivity opened() throws Exception {
        ImageConverterActivity activity = open(file("in", "shapes.svg", SHAPES));
        // Returns only once Convert is enabled, when the tests treat the file as loaded.
        settle(() -> activity.findViewById(R.id.convert_file).isEnabled());
        return activity;
    }

    /** Opens uri and returns the error dialog it gives. */
    private AlertDialog failed(Uri uri) throws Exception {
        open(uri);
        return latestDialog();
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bitmap of a file (BitmapFactory.decodeFile trips over Java 17's closed java.io here). */
    private static Bitmap decode(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the message view inside the platform AlertDialog layout.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog sizeDialog(ImageConverterActivity activity) {
        // Idling lets the fragment transaction commit before the fragment is looked up by its tag.
        shadowOf(activity).clickMenuItem(R.id.action_size);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FileSetupFragment");
        return (AlertDialog) fragment.getDialog();
    }

    private static void setScale(ImageConverterActivity activity, String scale, int button) {
        AlertDialog dialog = sizeDialog(activity);
        ((EditText) dialog.findViewById(R.id.scaleFactor)).setText(scale);
        press(dialog, button);
    }

    /** Picks the format in the Convert popup and returns the file saved. */
    private File convert(ImageConverterActivity activity, int format, String extension) {
        // Counts toasts before the click so that saved can tell the new toast apart from earlier
        // ones.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.convert_file).performClick();
        AlertDialog popup = latestDialog();
        ((Spinner) popup.findViewById(R.id.type_spinner)).setSelection(format);
        press(popup, DialogInterface.BUTTON_POSITIVE);
        return saved(toasts, extension);
    }

    /** Waits for the saved message, and returns the one converted file with the extension. */
    private File saved(int toasts, String extension) {
        settle(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.file_was_converted), ShadowToast.getTextOfLatestToast());
        // Requires exactly one match, so a single test may save at most one file per extension.
        File[] files = new File(prefs.getPicturesPath()).listFiles(
                (dir, name) -> name.startsWith("SVG_converted_") && name.endsWith("." + extension));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Reports the mime type of content://test.files/ uris: .txt ones are text, others SVG. */
    public static class Types extends ContentProvider {
        @Override
        public String getType(Uri uri) {
            // Only the end of the path is checked, so drawing.xml and slow.svg both report
            // image/svg+xml.
            return uri.getPath().endsWith(".txt") ? "text/plain" : "image/svg+xml";
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        /**
         * Only getType is used by the tests; the other operations return nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }
}
