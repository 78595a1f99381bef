/*
 * Robolectric tests for the many-files screen: files reach it through SEND, SEND_MULTIPLE and VIEW
 * intents or from the converter's switch menu item. Convert-all is run as JPEG, PDF and one PDF of
 * all files, and single files are converted or deleted through a cell's popup. setUp points the
 * settings table at a fresh Out folder, so written lists exactly the outputs of the current test
 * by name prefix and extension. A round trip through the converter checks that its result marks
 * the row as saved, and the recent-files table is read back after adding.
 */
package velvovan.svgtopngconverter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.adapters.SharedFilesAdapter;
import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.model.SvgFile;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Many files at once, shared by another app or sent from the converter. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private FileSettingsDao dao;
    /**
     * Output folder stored in the settings table; written reads it back.
     */
    private File out;
    /**
     * Both sample files are written from the same shapes source, so only their uris tell them
     * apart.
     */
    private Uri first;
    private Uri second;

    @Before
    public void setUp() throws Exception {
        dao = new FileSettingsDao(RuntimeEnvironment.getApplication());
        // The output folder is the one the settings table holds.
        out = new File(Environment.getExternalStorageDirectory(), "Out");
        // The settings row is read, its path changed and written back, so the other stored
        // settings keep their values.
        Settings settings = dao.getSettings().toBlocking().first();
        settings.setPath(out.getPath());
        dao.saveOrUpdate(settings);
        first = Uri.fromFile(TestSupport.file("svg", "first.svg", TestSupport.SHAPES));
        second = Uri.fromFile(TestSupport.file("svg", "second.svg", TestSupport.SHAPES));
    }

    @Test
    public void sharedFilesAreConvertedAllInTheChosenFormat() throws Exception {
        ShareActivity share = shareBoth();
        assertEquals(2, grid(share).getChildCount());
        shadowOf(share).clickMenuItem(R.id.convert_to_image);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(1);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        TestSupport.settle(() -> "Files were converted".equals(ShadowToast.getTextOfLatestToast()));
        File[] files = written("svg_file_jpeg", ".jpeg");
        assertEquals(2, files.length);
        // The chosen format is remembered in preferences.
        assertEquals(1, SvgFileOptionPreferences.newInstance().getSelectedFormat());
        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(files[0]));
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        // JPEG is lossy, so channel thresholds are checked instead of exact colours.
        assertTrue(Color.red(bitmap.getPixel(5, 10)) > 200 && Color.blue(bitmap.getPixel(5, 10)) < 60);
        assertTrue(Color.blue(bitmap.getPixel(30, 10)) > 200 && Color.red(bitmap.getPixel(30, 10)) < 60);
    }

    @Test
    public void convertAllAsPdfWritesOnePdfPerFileWithItsImage() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(first);
        // The width and height attributes are replaced, so each of the three files has its own
        // size to find in its PDF.
        streams.add(Uri.fromFile(TestSupport.file("svg", "square.svg", TestSupport.SHAPES.replace(
                "width=\"40\" height=\"20\"", "width=\"30\" height=\"30\""))));
        streams.add(Uri.fromFile(TestSupport.file("svg", "tall.svg", TestSupport.SHAPES.replace(
                "width=\"40\" height=\"20\"", "width=\"10\" height=\"50\""))));
        ShareActivity share = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/svg+xml")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        shadowOf(share).clickMenuItem(R.id.convert_to_image);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.type_spinner)).setSelection(2);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        TestSupport.settle(() -> "Files were converted".equals(ShadowToast.getTextOfLatestToast()));
        Set<String> sizes = new HashSet<>();
        for (File pdf : written("svg_file_pdf", ".pdf")) {
            try (PDDocument document = PDDocument.load(pdf)) {
                assertEquals(1, document.getNumberOfPages());
                PDResources resources = document.getPage(0).getResources();
                // Takes the first image resource on the page; its pixel size must match the SVG it
                // came from.
                PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
                sizes.add(image.getWidth() + "x" + image.getHeight());
            }
        }
        // Compared as a set because listFiles returns names in no guaranteed order.
        assertEquals(new HashSet<>(Arrays.asList("40x20", "30x30", "10x50")), sizes);
    }

    @Test
    public void sendViewAndTheConverterEachHandOverTheirFileAndTheMenuNavigates() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/svg+xml").putExtra(Intent.EXTRA_STREAM, first);
        // SEND carries a single stream extra, VIEW carries the uri as data; both show up as a
        // single row.
        assertEquals("[" + first + "]", uris(share(send)).toString());
        Intent view = new Intent(Intent.ACTION_VIEW, second);
        assertEquals("[" + second + "]", uris(share(view)).toString());

        Intent open = new Intent(Intent.ACTION_VIEW, first, RuntimeEnvironment.getApplication(), ImageConverterActivity.class);
        ImageConverterActivity converter = Robolectric.buildActivity(ImageConverterActivity.class, open).setup().get();
        shadowOf(converter).clickMenuItem(R.id.switch_to_multiple_select);
        assertTrue(converter.isFinishing());
        // The converter starts the many-files screen with a plain start and finishes itself; the
        // next started intent carries the open file.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(converter).getNextStartedActivity()).setup().get();
        assertEquals("[" + first + "]", uris(share).toString());

        shadowOf(share).clickMenuItem(R.id.settings_action);
        assertEquals(SettingsActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        shadowOf(share).clickMenuItem(R.id.back_to_single_view);
        assertEquals(ImageConverterActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertTrue(share.isFinishing());
    }

    @Test
    public void moreMenuConvertsOneFileToImageOrPdfAndDeletes() throws Exception {
        ShareActivity share = shareBoth();
        more(share, 0, R.id.action_convert_to_image);
        // The toast count grows by one per finished conversion, so each wait is for that step's
        // own toast.
        TestSupport.settle(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(1, written("svg_file_png", ".png").length);
        more(share, 0, R.id.action_convert_to_pdf);
        TestSupport.settle(() -> ShadowToast.shownToastCount() == 2);
        // A single-file PDF from the popup has one page.
        assertEquals(1, pages(written("svg_file_pdf", ".pdf")[0]));

        more(share, 0, R.id.action_delete);
        // Deleting row 0 leaves only the second file.
        assertEquals("[" + second + "]", uris(share).toString());
        more(share, 0, R.id.action_delete);
        // The second delete empties the list and shows the empty view.
        assertEquals(View.VISIBLE, share.findViewById(R.id.no_files_container).getVisibility());
    }

    @Test
    public void theConvertersResultUpdatesTheRowThenOnePdfOfAllAndAddToRecent() throws Exception {
        ShareActivity share = shareBoth();
        // Tap the first file, convert it in the converter, go up: the row shows it was saved.
        ((ViewGroup) grid(share).getChildAt(0)).getChildAt(0).performClick();
        Intent started = shadowOf(share).getNextStartedActivityForResult().intent;
        // The row's file travels as an SvgFile parcelable extra.
        assertEquals(first, ((SvgFile) started.getParcelableExtra(ImageConverterActivity.SHARED_SVG_FILE)).getOriginalUri());
        final ImageConverterActivity converter = Robolectric.buildActivity(ImageConverterActivity.class, started).setup().get();
        TestSupport.settle(() -> converter.findViewById(R.id.convert_file).isEnabled());
        converter.findViewById(R.id.convert_file).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.settle(() -> "File was converted".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(converter).clickMenuItem(android.R.id.home);
        // Going up after a conversion sets RESULT_FILE_OK.
        assertEquals(ShareActivity.RESULT_FILE_OK, shadowOf(converter).getResultCode());

        View saved = grid(share).getChildAt(0).findViewById(R.id.image_was_saved);
        // The saved marker stays hidden until the converter's result is delivered.
        assertEquals(View.GONE, saved.getVisibility());
        shadowOf(share).receiveResult(started, ShareActivity.RESULT_FILE_OK, shadowOf(converter).getResultIntent());
        TestSupport.settle();
        assertEquals(View.VISIBLE, grid(share).getChildAt(0).findViewById(R.id.image_was_saved).getVisibility());

        shadowOf(share).clickMenuItem(R.id.convert_to_pdf_file);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.settle(() -> "Files were converted".equals(ShadowToast.getTextOfLatestToast()));
        // Converting all into one PDF gives one page per shared file, two here.
        assertEquals(2, pages(written("svg_file_pdf", ".pdf")[0]));

        shadowOf(share).clickMenuItem(R.id.action_add_recent);
        List<SvgFile> recent = dao.getImages().toBlocking().first();
        // Added to recent in the same order the files were shared.
        assertEquals(2, recent.size());
        assertEquals(first, recent.get(0).getOriginalUri());
        assertEquals(second, recent.get(1).getOriginalUri());
    }

    /** Delivers intent to the many-files screen as the host does for another app's startActivity. */
    private ShareActivity share(Intent intent) {
        // Moves EXTRA_STREAM into ClipData the way the platform does when another app calls
        // startActivity, so the screen gets the intent in that form.
        intent.migrateExtraStreamToClipData(RuntimeEnvironment.getApplication());
        intent.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Waits for the shared files to be loaded into the grid before the test acts.
        TestSupport.settle();
        return share;
    }

    private ShareActivity shareBoth() {
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(first);
        streams.add(second);
        return share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/svg+xml")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
    }

    private static RecyclerView grid(ShareActivity share) {
        return share.findViewById(R.id.shared_files);
    }

    private static List<Uri> uris(ShareActivity share) {
        RecyclerView grid = grid(share);
        List<Uri> uris = new ArrayList<>();
        // Reads the adapter's list, not child views, so rows are counted even before they are laid
        // out.
        for (SvgFile file : ((SharedFilesAdapter) grid.getAdapter()).getSvgFiles()) {
            uris.add(file.getOriginalUri());
        }
        return uris;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settles after each dialog button press, so dialogs and toasts it triggers are in place
        // before the next step.
        TestSupport.settle();
    }

    private static void more(ShareActivity share, int position, int action) {
        grid(share).getChildAt(position).findViewById(R.id.more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        // Settles after each action, so deletions are already reflected when the caller reads the
        // list.
        TestSupport.settle();
    }

    private File[] written(final String prefix, final String extension) {
        File[] files = out.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(extension);
            }
        });
        // listFiles gives null when the folder is missing, e.g. before any conversion; an empty
        // array avoids a NullPointerException.
        return files == null ? new File[0] : files;
    }

    private static int pages(File pdf) throws Exception {
        // try-with-resources closes the document once its page count is read.
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }
}
