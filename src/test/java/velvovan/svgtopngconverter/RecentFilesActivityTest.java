/*
 * Robolectric tests drive the recent-files screen end to end. Each test seeds the recent-files
 * table through the DAO with one SVG per year, builds the activity, waits for the grid to bind,
 * then acts through the options menu, cell popups and dialogs. It checks grid order, result codes,
 * written PNGs and the rows left in the table. The helpers hide the view lookups; years must run
 * before a cell is touched, since cells appear only once the grid has bound. TestSupport.settle
 * follows each step whose effect is not immediate, sometimes with the condition to wait for.
 */
package velvovan.svgtopngconverter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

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
import java.util.Calendar;
import java.util.List;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.model.SvgFile;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recent-files grid, reached from the converter's Recent files button. */
@RunWith(RobolectricTestRunner.class)
public class RecentFilesActivityTest {

    /**
     * Built in setUp from the application context, so the rows seeded here are the ones the
     * activity lists, and later reads see its deletions.
     */
    private FileSettingsDao dao;

    @Before
    public void setUp() {
        dao = new FileSettingsDao(RuntimeEnvironment.getApplication());
    }

    @Test
    public void gridShowsNewestFirstAndTapOpensTheFileInTheConverter() throws Exception {
        // The returned list follows argument order, so uris.get(1) is the 2021 file, the newest,
        // which the grid shows in cell 0.
        List<Uri> uris = rows(2019, 2021);
        ImageConverterActivity converter = Robolectric.buildActivity(ImageConverterActivity.class).setup().get();
        converter.findViewById(R.id.recent_files).performClick();
        // The converter starts the recent screen for a result; building it from that same intent
        // lets the result be replayed to the converter below.
        Intent started = shadowOf(converter).getNextStartedActivityForResult().intent;
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class, started).setup().get();

        assertEquals("[2021, 2019]", years(recent).toString());
        final ImageView thumbnail = grid(recent).getChildAt(0).findViewById(R.id.svg_preview);
        // Waits until the first cell's thumbnail is drawn as a PictureDrawable, so the tap lands
        // on a fully bound cell.
        TestSupport.settle(() -> thumbnail.getDrawable() instanceof PictureDrawable);
        ((ViewGroup) grid(recent).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(recent.isFinishing());
        // The same code 104 is replayed to the converter below together with the result intent.
        assertEquals(104, shadowOf(recent).getResultCode());
        assertEquals(uris.get(1), shadowOf(recent).getResultIntent().getData());

        // Feeds the recent screen's result back to the converter as the answer to the request it
        // started.
        shadowOf(converter).receiveResult(started, 104, shadowOf(recent).getResultIntent());
        final View convert = converter.findViewById(R.id.convert_file);
        // The convert button turning enabled marks the chosen file as loaded; only then is the
        // placeholder icon checked as hidden.
        TestSupport.settle(() -> convert.isEnabled());
        assertEquals(View.GONE, converter.findViewById(R.id.image_file_icon).getVisibility());
    }

    @Test
    public void sortDialogOrdersOldestOrNewestFirstAndIsRemembered() throws Exception {
        // Inserted out of order, so neither insertion order nor its reverse matches a sorted grid.
        rows(2019, 2021, 2020);
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class).setup().get();
        assertEquals("[2021, 2020, 2019]", years(recent).toString());
        // The dialog opens checked on 0 (newest first); picking 1 re-sorts the grid oldest first.
        assertEquals(0, chooseSort(recent, 1));
        assertEquals("[2019, 2020, 2021]", years(recent).toString());
        // The choice persists in preferences; with oldest first picked the flag reads false.
        assertFalse(SvgFileOptionPreferences.newInstance().getAscFilter());

        // A fresh activity reads the stored order, so it opens oldest first and its dialog starts
        // checked on 1.
        recent = Robolectric.buildActivity(RecentFilesActivity.class).setup().get();
        assertEquals("[2019, 2020, 2021]", years(recent).toString());
        assertEquals(1, chooseSort(recent, 0));
        assertEquals("[2021, 2020, 2019]", years(recent).toString());
    }

    @Test
    public void moreMenuConvertsIntoTheFolderChosenInSettingsAndDeletes() throws Exception {
        // Settings: the folder picker starts at the storage root; Select takes it, Save stores it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.path_chooser).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picker_select).performClick();
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // The picker starts at the storage root and Select took it, so this is the folder
        // conversions must land in.
        File folder = Environment.getExternalStorageDirectory();

        List<Uri> uris = rows(2019, 2021);
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class).setup().get();
        // Called only to wait until the grid is bound.
        years(recent);
        // Cell 0 is the 2021 file under newest-first order.
        more(recent, 0, R.id.action_convert_to_image);
        TestSupport.settle(() -> "File was converted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, converted(folder).length);
        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(converted(folder)[0]));
        // Pixels at x=5 and x=30 on the middle row of the 40 by 20 output show that the drawing,
        // not just the size, was converted.
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(5, 10));
        assertEquals(Color.BLUE, bitmap.getPixel(30, 10));

        // Deletes cell 0, the 2021 row, so the table keeps only the 2019 file, uris.get(0).
        more(recent, 0, R.id.action_delete);
        TestSupport.settle();
        List<SvgFile> left = dao.getImages().toBlocking().first();
        assertEquals(1, left.size());
        assertEquals(uris.get(0), left.get(0).getOriginalUri());
        assertEquals(1, grid(recent).getAdapter().getItemCount());
    }

    @Test
    public void aCancelledConversionLeavesTheNextOneRunning() throws Exception {
        rows(2019);
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class).setup().get();
        years(recent);
        more(recent, 0, R.id.action_convert_to_image);
        // Cancels the progress dialog of the first conversion mid-run.
        ShadowDialog.getLatestDialog().cancel();
        TestSupport.settle();
        // Clears recorded toasts so the wait below can only be met by the second conversion, not
        // by a toast left from the first.
        ShadowToast.reset();
        more(recent, 0, R.id.action_convert_to_image);
        TestSupport.settle(() -> "File was converted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuConvertsAllAndClearsAllDownToTheEmptyView() throws Exception {
        rows(2019, 2021);
        RecentFilesActivity recent = Robolectric.buildActivity(RecentFilesActivity.class).setup().get();
        years(recent);
        assertEquals(View.GONE, recent.findViewById(R.id.no_files_container).getVisibility());
        // Convert-all writes into the pictures path held in preferences, not into a folder chosen
        // in this test.
        final File pictures = new File(SvgFileOptionPreferences.newInstance().getPicturesPath());
        shadowOf(recent).clickMenuItem(R.id.convert_to_image);
        TestSupport.settle(() -> "Files were converted".equals(ShadowToast.getTextOfLatestToast()));
        // One PNG per row, two rows.
        assertEquals(2, converted(pictures).length);

        shadowOf(recent).clickMenuItem(R.id.action_clear_cache);
        final View empty = recent.findViewById(R.id.no_files_container);
        // Clearing the cache empties the table asynchronously; the empty view showing marks it
        // done.
        TestSupport.settle(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid(recent).getAdapter().getItemCount());
        assertEquals(0, dao.getImages().toBlocking().first().size());
    }

    /** Writes one SVG per year into the recent-files table, opened on 1 July of that year. */
    private List<Uri> rows(int... years) throws Exception {
        List<Uri> uris = new ArrayList<>();
        List<SvgFile> files = new ArrayList<>();
        for (int year : years) {
            // Each file is named after its year, so two calls with the same year write to the same
            // file.
            Uri uri = Uri.fromFile(TestSupport.file("svg", year + ".svg", TestSupport.SHAPES));
            // getInstance starts at the current time; set replaces year, month, day, hour and
            // minute but keeps the current seconds and milliseconds, so dates differ by year while
            // only the year is compared.
            Calendar opened = Calendar.getInstance();
            opened.set(year, Calendar.JULY, 1, 12, 0);
            files.add(new SvgFile(uri, null, opened.getTime()));
            uris.add(uri);
        }
        // All rows are written in one call, after every file exists on disk.
        dao.createImageList(files);
        return uris;
    }

    private static RecyclerView grid(RecentFilesActivity recent) {
        return recent.findViewById(R.id.shared_files);
    }

    /** Waits for the grid, then gives the year in each cell's date, in grid order. */
    private static List<String> years(RecentFilesActivity recent) {
        final RecyclerView grid = grid(recent);
        // Waits until every adapter item has a child view; with an empty table this condition can
        // never be met.
        TestSupport.settle(() -> grid.getChildCount() > 0 && grid.getChildCount() == grid.getAdapter().getItemCount());
        List<String> years = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            String date = ((TextView) grid.getChildAt(i).findViewById(R.id.layer_label)).getText().toString();
            // The greedy prefix leaves the last four-digit run in the label, e.g. "Jul 1, 2021
            // 12:00" gives "2021"; a label without one is kept whole.
            years.add(date.replaceAll(".*(\\d{4}).*", "$1"));
        }
        return years;
    }

    /** Opens the sort dialog from the menu, picks choice and gives the choice it started on. */
    private static int chooseSort(RecentFilesActivity recent, int choice) {
        shadowOf(recent).clickMenuItem(R.id.action_filter);
        TestSupport.settle();
        // The menu shows the dialog as a fragment committed asynchronously, hence the settle
        // before looking it up by this tag.
        DialogFragment fragment = (DialogFragment) recent.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment");
        ListView list = ((AlertDialog) fragment.getDialog()).getListView();
        // Read before clicking, so the caller sees which order the dialog opened on.
        int checked = list.getCheckedItemPosition();
        // Passes choice as both position and id, with the row view at that position.
        list.performItemClick(list.getChildAt(choice), choice, choice);
        TestSupport.settle();
        return checked;
    }

    private static void more(RecentFilesActivity recent, int position, int action) {
        grid(recent).getChildAt(position).findViewById(R.id.more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item instead of tapping the shown
        // menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    private static File[] converted(File folder) {
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("SVG_converted") && name.endsWith(".png");
            }
        });
        // listFiles gives null when the folder is missing or not a directory; an empty array keeps
        // length checks at 0.
        return files == null ? new File[0] : files;
    }
}
