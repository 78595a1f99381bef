/*
 * Robolectric tests for the settings screen: each test edits controls, then saves, goes up, resets
 * to defaults or recreates the activity. It checks the stored SvgFileOptionPreferences, the
 * settings row the DAO returns, and the result code and intent the screen hands back. Preferences
 * are pre-set in the test before the screen is built when its start-up values matter. Dialogs
 * shown as fragments are looked up by tag after a settle, because the fragment transaction runs
 * after the click returns; setRoundFactor wraps the round-corner dialog and hands back its input
 * so callers can read the error.
 */
package velvovan.svgtopngconverter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, reached from the converter's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Read back after the screen saves, so assertions see what the activity stored.
     */
    private SvgFileOptionPreferences preferences;
    private String pictures;

    @Before
    public void setUp() {
        preferences = SvgFileOptionPreferences.newInstance();
        // The default pictures folder, storage root plus Pictures, which reset must restore.
        pictures = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES;
    }

    @Test
    public void saveStoresTheChoicesAndTheConverterReopensTheFile() throws Exception {
        Uri uri = Uri.fromFile(TestSupport.file("svg", "shapes.svg", TestSupport.SHAPES));
        Intent view = new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), ImageConverterActivity.class);
        final ImageConverterActivity converter = Robolectric.buildActivity(ImageConverterActivity.class, view).setup().get();
        // Waits until the converter has loaded the file before opening settings, so the result can
        // ask it to reopen that file.
        TestSupport.settle(() -> converter.findViewById(R.id.convert_file).isEnabled());

        shadowOf(converter).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(converter).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        settings.findViewById(R.id.color_chooser).performClick();
        TestSupport.settle();
        Dialog picker = dialog(settings, "pre_dialog");
        // Seek bars are collected depth first in view order; the first three are set to 0x33, 0x66
        // and 0x99, which the label shows as "#336699".
        List<SeekBar> channels = seekBars(picker.getWindow().getDecorView(), new ArrayList<SeekBar>());
        channels.get(0).setProgress(0x33);
        channels.get(1).setProgress(0x66);
        channels.get(2).setProgress(0x99);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("#336699", text(settings, R.id.background_color));

        ((CheckBox) settings.findViewById(R.id.png_background)).performClick();
        ((Spinner) settings.findViewById(R.id.render_type)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.use_native_picker)).performClick();
        // 250 is inside the accepted 1 to 500 range.
        setRoundFactor(settings, "250");
        settings.findViewById(R.id.path_chooser).performClick();
        // The folder picker starts at the storage root, so Select picks that root.
        ShadowDialog.getLatestDialog().findViewById(R.id.picker_select).performClick();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root, text(settings, R.id.path_info));

        shadowOf(settings).clickMenuItem(R.id.action_save);
        // The picker set only red, green and blue; the stored colour carries full alpha,
        // 0xFF336699.
        assertEquals(0xFF336699, preferences.getSavedBackgroundColor());
        assertFalse(preferences.hasBackgroundColor());
        assertEquals(1, preferences.getSelectedEngine());
        assertTrue(preferences.showNativePicker());
        assertEquals(root, preferences.getPicturesPath());
        // Save writes the path and colour to the settings table as well as to preferences.
        Settings table = new FileSettingsDao(settings).getSettings().toBlocking().first();
        assertEquals(root, table.getPath());
        assertEquals(0xFF336699, table.getColor());
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        // 220 is the code the converter is given below; with it the result intent carries the
        // file's uri back.
        assertEquals(220, shadowOf(settings).getResultCode());
        assertEquals(uri, shadowOf(settings).getResultIntent().getData());

        // The converter reopens the file, now in the chosen engine (the web view).
        shadowOf(converter).receiveResult(started, 220, shadowOf(settings).getResultIntent());
        WebView webView = converter.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The web view loads the file by its uri string, proving the reopen used the saved engine.
        assertEquals(uri.toString(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void roundFactorOutside1To500IsRejectedWithTheError() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String error = settings.getString(R.string.round_factor_error);
        // 0 and 501 lie just outside the range; each keeps the label at the default 32 and sets
        // the input's error.
        for (String rejected : new String[]{"0", "501"}) {
            EditText input = setRoundFactor(settings, rejected);
            assertEquals(error, input.getError().toString());
            assertEquals("Round corner factor: 32", text(settings, R.id.info_round_corner_label));
        }
        // Both edges, 1 and 500, pass with no error and update the label.
        for (String accepted : new String[]{"1", "500"}) {
            EditText input = setRoundFactor(settings, accepted);
            assertEquals(null, input.getError());
            assertEquals("Round corner factor: " + accepted, text(settings, R.id.info_round_corner_label));
        }
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // The last accepted value, 500, is what Save stores.
        assertEquals(500f, preferences.getRoundCornerFactor(), 0f);
    }

    /** A folder chosen but not saved survives a recreation, as after a rotation; Save stores it. */
    @Test
    public void unsavedEditsSurviveRecreation() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.path_chooser).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picker_select).performClick();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // recreate destroys and rebuilds the activity; the picked folder shown afterwards comes
        // from the saved instance state, since nothing was saved yet.
        SettingsActivity settings = controller.recreate().get();
        assertEquals(root, text(settings, R.id.path_info));
        shadowOf(settings).clickMenuItem(R.id.action_save);
        assertEquals(root, preferences.getPicturesPath());
    }

    @Test
    public void upDropsTheEditsAndResetWritesTheDefaults() {
        // Non-default values are stored before the screen is built, so the fields below show them
        // and reset has something to undo.
        preferences.setSelectedFormat(3);
        preferences.saveSettingsPreferences(Color.RED, false);
        preferences.setNativePicker(true);
        preferences.setSelectedEngine(1);
        preferences.setSavePicturesPath("/elsewhere");
        preferences.setRoundCornerForAllFiles(100f);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("#FF0000", text(settings, R.id.background_color));
        assertEquals("/elsewhere", text(settings, R.id.path_info));
        assertEquals("Round corner factor: 100", text(settings, R.id.info_round_corner_label));
        ((CheckBox) settings.findViewById(R.id.png_background)).performClick();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Still false, as stored by saveSettingsPreferences(Color.RED, false) above.
        assertFalse(preferences.hasBackgroundColor());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.action_default_settings);
        // Reset finishes with the same code as Save.
        assertEquals(220, shadowOf(settings).getResultCode());
        assertEquals(0, preferences.getSelectedFormat());
        assertTrue(preferences.hasBackgroundColor());
        // Reset turns the background flag back on but keeps the stored colour, Color.RED.
        assertEquals(Color.RED, preferences.getSavedBackgroundColor());
        assertFalse(preferences.showNativePicker());
        assertEquals(0, preferences.getSelectedEngine());
        assertEquals(pictures, preferences.getPicturesPath());
        assertEquals(32f, preferences.getRoundCornerFactor(), 0f);
        Settings table = new FileSettingsDao(settings).getSettings().toBlocking().first();
        assertEquals(pictures, table.getPath());
        assertEquals(Color.RED, table.getColor());
    }

    /** Opens the round-corner dialog from its button, types value and presses OK. */
    private EditText setRoundFactor(SettingsActivity settings, String value) {
        settings.findViewById(R.id.set_round_corner_button).performClick();
        // The dialog is shown as a fragment, so it is looked up only after the transaction has
        // run.
        TestSupport.settle();
        AlertDialog dialog = (AlertDialog) dialog(settings, "SetRoundCropFactorDialog");
        EditText input = dialog.findViewById(R.id.scaleFactor);
        input.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        return input;
    }

    private static Dialog dialog(SettingsActivity settings, String tag) {
        return ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<SeekBar> seekBars(View view, List<SeekBar> found) {
        // Recursion stops at a SeekBar, so seek bars nested inside one are not collected.
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seekBars(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
