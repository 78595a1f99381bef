/*
 * Robolectric tests that drive the file picker from the app's screens and directly through
 * FilePickerDialog, then check what it lists and hands back. Each test clicks rows, check boxes or
 * the Select button by view id and reads file names back off the dialog's RecyclerView, calling
 * TestSupport.settle after each click before the next check. All tests start from the files made
 * in files() under the external storage directory held in root, and returned paths are compared
 * with absolute paths built from that root.
 */
package com.velvovan.custom.filepicker;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;

import com.velvovan.custom.filepicker.controller.DialogSelectionListener;
import com.velvovan.custom.filepicker.model.DialogConfigs;
import com.velvovan.custom.filepicker.model.DialogProperties;
import com.velvovan.custom.filepicker.utils.ExtensionFilter;
import com.velvovan.custom.filepicker.view.FilePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvovan.svgtopngconverter.ImageConverterActivity;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.SettingsActivity;
import velvovan.svgtopngconverter.ShareActivity;
import velvovan.svgtopngconverter.TestSupport;
import velvovan.svgtopngconverter.adapters.SharedFilesAdapter;
import velvovan.svgtopngconverter.model.SvgFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app file picker in the three screens that open it, and the rules it rests on. Storage
 * holds shapes.svg, notes.txt and the folder art with inner.svg.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {
    private File root;

    @Before
    public void files() throws IOException {
        // Kept as an absolute file so the strings from path() can be compared with the paths the
        // picker returns.
        root = Environment.getExternalStorageDirectory().getAbsoluteFile();
        // An empty folder argument puts the file at the storage root; "art" puts it in that
        // sub-folder.
        TestSupport.file("", "shapes.svg", TestSupport.SHAPES);
        // notes.txt is there to show that the .svg filter hides other files.
        TestSupport.file("", "notes.txt", "not an image");
        TestSupport.file("art", "inner.svg", TestSupport.SHAPES);
    }

    /** Add files lists folders and .svg files, and a file picked in a sub-folder opens. */
    @Test
    public void converterAddFilesOpensSvgFromSubFolder() {
        final ImageConverterActivity activity = Robolectric.buildActivity(ImageConverterActivity.class).setup().get();
        activity.findViewById(R.id.add_files).performClick();
        TestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // names reads only the rows the RecyclerView has laid out, which is enough for these few
        // files.
        List<String> names = names(dialog);
        assertTrue(names.toString(), names.contains("art") && names.contains("shapes.svg"));
        // At the storage root there is no .. row to go up.
        assertFalse(names.contains("notes.txt") || names.contains(".."));

        click(dialog, "art", R.id.fname);
        // Inside a folder the first row is .. followed by its entries.
        assertEquals(Arrays.asList("..", "inner.svg"), names(dialog));
        click(dialog, "inner.svg", R.id.fname);
        click(dialog, null, R.id.picker_select);
        assertFalse(dialog.isShowing());
        // The test waits until Convert is enabled, then expects Crop to be enabled too, showing
        // the picked file was opened.
        TestSupport.settle(() -> activity.findViewById(R.id.convert_file).isEnabled());
        assertTrue(activity.findViewById(R.id.crop_file).isEnabled());
    }

    /** The many-files screen's Add files takes three files at once into its grid. */
    @Test
    public void manyFilesAddFilesTakesThreeAtOnce() throws IOException {
        TestSupport.file("", "b.svg", TestSupport.SHAPES);
        TestSupport.file("", "c.svg", TestSupport.SHAPES);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // The many-files screen opens the picker from its action_add menu item rather than a
        // button.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        TestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, "shapes.svg", R.id.fname);
        // b.svg is marked through its check box and the others through their names, so both ways
        // of marking are covered.
        click(dialog, "b.svg", R.id.file_mark);
        click(dialog, "c.svg", R.id.fname);
        click(dialog, null, R.id.picker_select);

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.shared_files);
        assertEquals(3, grid.getAdapter().getItemCount());
        List<String> paths = new ArrayList<>();
        for (SvgFile file : ((SharedFilesAdapter) grid.getAdapter()).getSvgFiles()) {
            paths.add(file.getOriginalUri().getPath());
        }
        // containsAll ignores order, so the grid may hold the three files in any order.
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList(path("shapes.svg"), path("b.svg"), path("c.svg"))));
    }

    /** The output folder picked in settings is where the next convert writes. */
    @Test
    public void settingsOutputFolderTakesNextConvert() throws IOException {
        // The out folder must exist before the picker opens so it is listed as a row.
        final File out = new File(root, "out");
        out.mkdirs();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.path_chooser).performClick();
        TestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, "out", R.id.fname);
        click(dialog, null, R.id.picker_select);
        // Saving should finish settings with SETTINGS_SAVED as the result code, checked just
        // below.
        shadowOf(settings).clickMenuItem(R.id.action_save);
        TestSupport.settle();
        assertEquals(ImageConverterActivity.SETTINGS_SAVED, shadowOf(settings).getResultCode());

        // The converter is started with a VIEW intent for shapes.svg, as if another app had opened
        // the file.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "shapes.svg")));
        final ImageConverterActivity converter = Robolectric.buildActivity(ImageConverterActivity.class, view).setup().get();
        final View convert = converter.findViewById(R.id.convert_file);
        TestSupport.settle(() -> convert.isEnabled());
        // Convert opens a confirm dialog; its positive button starts the write.
        convert.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a file appears in out, which shows the folder chosen in settings was used.
        TestSupport.settle(() -> out.list().length > 0);
        File written = out.listFiles()[0];
        assertTrue(written.getName(), written.getName().startsWith("SVG_converted_"));
        Bitmap bitmap;
        // decodeFile needs java.io opened to Robolectric (--add-opens), so the stream is read here.
        try (FileInputStream in = new FileInputStream(written)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // The expected width and the red and blue points depend on the content of
        // TestSupport.SHAPES.
        assertEquals(40, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(5, 10));
        assertEquals(Color.BLUE, bitmap.getPixel(30, 10));
    }

    /** ExtensionFilter: lower-cased suffix test, readable folders pass, hidden ones only when shown. */
    @Test
    public void extensionFilterRules() throws IOException {
        DialogProperties properties = new DialogProperties();
        properties.extensions = new String[]{"svg"};
        ExtensionFilter filter = new ExtensionFilter(properties);
        // A folder whose name starts with a dot, used to test the hidden-folder rule.
        File hidden = new File(root, ".cache");
        hidden.mkdirs();
        assertTrue(filter.accept(new File(root, "shapes.svg")));
        // The upper-case name passes, since the suffix is compared after lower-casing.
        assertTrue(filter.accept(TestSupport.file("", "LOUD.SVG", TestSupport.SHAPES)));
        assertFalse(filter.accept(new File(root, "notes.txt")));
        // Folders pass whatever their name, so the user can walk into them.
        assertTrue(filter.accept(new File(root, "art")));
        assertFalse(filter.accept(hidden));
        filter.setShowHiddenFolders(true);
        assertTrue(filter.accept(hidden));
        // Folder mode: files never pass, folders still do.
        properties.selection_type = DialogConfigs.DIR_SELECT;
        // selection_type is changed on the same properties object after the filter was built, so
        // the test expects the filter to read it on every accept call.
        assertFalse(filter.accept(new File(root, "shapes.svg")));
        assertTrue(filter.accept(new File(root, "art")));
    }

    /** A new mark replaces the old one in single mode; marks add up in multiple mode. */
    @Test
    public void singleMarkReplacesMultipleAccumulates() throws IOException {
        TestSupport.file("", "b.svg", TestSupport.SHAPES);
        TestSupport.file("", "c.svg", TestSupport.SHAPES);
        List<String> picked = new ArrayList<>();
        // open builds a fresh dialog each time, with the chosen paths collected into picked.
        Dialog dialog = open(DialogConfigs.SINGLE_MODE, DialogConfigs.FILE_SELECT, picked);
        click(dialog, "shapes.svg", R.id.fname);
        click(dialog, "b.svg", R.id.file_mark);
        // In single mode marking b.svg clears the mark on shapes.svg.
        assertFalse(mark(dialog, "shapes.svg").isChecked());
        click(dialog, null, R.id.picker_select);
        // Only the last mark is handed back.
        assertEquals(Arrays.asList(path("b.svg")), picked);

        picked.clear();
        dialog = open(DialogConfigs.MULTI_MODE, DialogConfigs.FILE_SELECT, picked);
        // The earlier dialog's marks are gone.
        assertFalse(mark(dialog, "b.svg").isChecked());
        click(dialog, "shapes.svg", R.id.fname);
        click(dialog, "b.svg", R.id.file_mark);
        click(dialog, "c.svg", R.id.fname);
        // Tapping b.svg's row a second time clears the mark set through its box.
        click(dialog, "b.svg", R.id.fname);
        assertTrue(mark(dialog, "shapes.svg").isChecked());
        click(dialog, null, R.id.picker_select);
        // The list comparison also fixes the order of the two results.
        assertEquals(Arrays.asList(path("shapes.svg"), path("c.svg")), picked);
    }

    /** Folder mode lists no files; after going in twice and one step up, Select hands back that folder. */
    @Test
    public void folderModeHandsBackShownFolder() {
        // deep gives art a sub-folder, so going into it and back up can be tested.
        new File(root, "art/deep").mkdirs();
        List<String> picked = new ArrayList<>();
        Dialog dialog = open(DialogConfigs.SINGLE_MODE, DialogConfigs.DIR_SELECT, picked);
        List<String> names = names(dialog);
        assertTrue(names.toString(), names.contains("art"));
        // Folder mode lists folders only, so shapes.svg is not shown.
        assertFalse(names.contains("shapes.svg") || names.contains(".."));
        click(dialog, "art", R.id.fname);
        assertEquals(Arrays.asList("..", "deep"), names(dialog));
        click(dialog, "deep", R.id.fname);
        // The .. row goes back up to art, which then becomes the shown folder.
        click(dialog, "..", R.id.fname);
        click(dialog, null, R.id.picker_select);
        // Select returns the folder being shown, although no row was marked.
        assertEquals(Arrays.asList(path("art")), picked);
    }

    private Dialog open(int mode, int type, final List<String> picked) {
        // A plain Activity hosts the dialog, so no app screen takes part.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = mode;
        properties.selection_type = type;
        properties.extensions = new String[]{"svg"};
        // Starting at root gives the same top level as the app's screens, with no .. row.
        properties.root = root;
        FilePickerDialog dialog = new FilePickerDialog(host, properties);
        // The listener appends the chosen paths to the caller's list, so the test can check them
        // after Select.
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(List<String> files) {
                picked.addAll(files);
            }
        });
        dialog.show();
        TestSupport.settle();
        return dialog;
    }

    private String path(String name) {
        return new File(root, name).getAbsolutePath();
    }

    private static RecyclerView list(Dialog dialog) {
        return (RecyclerView) dialog.findViewById(R.id.picker_list);
    }

    private static List<String> names(Dialog dialog) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(dialog);
        // getChildCount counts only rows attached to the RecyclerView, not every item its adapter
        // holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fname)).getText().toString());
        }
        return names;
    }

    private static View row(Dialog dialog, String name) {
        RecyclerView list = list(dialog);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the exact shown text, so names must include the extension.
            if (name.equals(((TextView) row.findViewById(R.id.fname)).getText().toString())) {
                return row;
            }
        }
        // The failure message lists the rows that were shown, to make a missing row easy to see.
        throw new AssertionError(name + " not listed in " + names(dialog));
    }

    private static android.widget.CheckBox mark(Dialog dialog, String name) {
        return (android.widget.CheckBox) row(dialog, name).findViewById(R.id.file_mark);
    }

    /** Clicks the row of name (R.id.fname), its check box (R.id.file_mark), or a dialog button. */
    private static void click(Dialog dialog, String name, int id) {
        // A null name means a dialog-level view such as Select; the fname id clicks the whole row;
        // any other id clicks that view inside the row.
        View view = name == null ? dialog.findViewById(id) : id == R.id.fname ? row(dialog, name) : row(dialog, name).findViewById(id);
        view.performClick();
        // Each click settles before returning so later checks see the updated list.
        TestSupport.settle();
    }
}
