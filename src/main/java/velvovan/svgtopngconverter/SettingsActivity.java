/*
 * Lets the user edit conversion settings (background colour and whether PNGs get one, output
 * folder, corner radius, render engine and native picker use) and holds the edits in fields until
 * they are saved. onCreate fills those fields from preferences or, after recreation, from the
 * saved bundle, and wires choosers whose callbacks (onColorSelected, onSelectPressed and the
 * folder picker listener) change only the fields and their labels. The save and default-settings
 * menu items write preferences and the settings table through storeSettings. onSettingsSaved then
 * returns SETTINGS_SAVED with the caller's data URI and closes the screen, while home or up
 * returns RESULT_CANCELED and drops the edits.
 */
package velvovan.svgtopngconverter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.svgtopngconverter.adapters.SelectEngineAdapter;
import velvovan.svgtopngconverter.app_data.AbstractActivity;
import velvovan.svgtopngconverter.dialogs.SetRoundFactorWithOptionsDialog;
import velvovan.svgtopngconverter.model.Image;
import velvovan.svgtopngconverter.model.Select;
import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

import com.velvovan.custom.filepicker.controller.DialogSelectionListener;
import com.velvovan.custom.filepicker.model.DialogConfigs;
import com.velvovan.custom.filepicker.model.DialogProperties;
import com.velvovan.custom.filepicker.view.FilePickerDialog;
import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AbstractActivity
    implements ColorPickerDialogFragment.ColorPickerDialogListener, SetRoundFactorWithOptionsDialog.OnRoundFactorSelectedListener {
  public static final String TAG = "SettingsActivity";

  /**
   * Passed to the colour picker and checked in onColorSelected, so only colours from this dialog
   * reach setColor.
   */
  public static final int PREFERENCE_DIALOG_ID = 1;

  /**
   * Bundle keys under which onSaveInstanceState keeps the unsaved edits across recreation.
   */
  public static final String COLOR = "color";
  public static final String PATH = "path";
  public static final String PARAM_ROUND_FACTOR = "param_round_factor";

  private SvgFileOptionPreferences svgFileOptionPreferences;

  private View colorView;
  private TextView colorLabel;
  private TextView pathInfo;
  private TextView roundCornersInfo;

  /**
   * Pending edits; preferences change only when saveSettings runs.
   */
  private int color;
  private String path;
  private int roundFactor;

  private CheckBox pngBackground;
  private Spinner engineType;
  private CheckBox useNativeFilePicker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_settings);

    // A saved bundle takes precedence, so a rotated screen keeps the user's unsaved choices
    // instead of reloading them from preferences.
    if (savedInstanceState != null) {
      path = savedInstanceState.getString(PATH);
      color = savedInstanceState.getInt(COLOR);
      roundFactor = savedInstanceState.getInt(PARAM_ROUND_FACTOR);
    } else {
      color = Color.WHITE;
    }

    svgFileOptionPreferences = SvgFileOptionPreferences.newInstance();

    pngBackground = findViewById(R.id.png_background);
    roundCornersInfo = findViewById(R.id.info_round_corner_label);
    engineType = findViewById(R.id.render_type);
    useNativeFilePicker = findViewById(R.id.use_native_picker);
    Button roundFactorSetting = findViewById(R.id.set_round_corner_button);

    // Preferences hold the factor as a float, and it is rounded to a whole number for display,
    // e.g. 32.6 shows as 33. A recreated screen keeps its unsaved factor, color and path.
    if (savedInstanceState == null) {
      roundFactor = Math.round(svgFileOptionPreferences.getRoundCornerFactor());
    }
    roundCornersInfo.setText(getString(R.string.corner_radius, String.valueOf(roundFactor)));

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    final ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
      ab.setTitle(R.string.settings_menu_label);
    }

    colorView = findViewById(R.id.color);
    pathInfo = findViewById(R.id.path_info);
    colorLabel = findViewById(R.id.background_color);

    final String[] items = getResources().getStringArray(R.array.engine_types);

    List<Select> engineItems = new ArrayList<>();

    // The first engine name gets the custom icon and the second the web icon; any further entry
    // keeps the custom icon.
    for (String type : items) {
      int iconId = R.drawable.ic_svg_custom;

      if (type.equals(items[0])) {
        iconId = R.drawable.ic_svg_custom;
      } else if (type.equals(items[1])) {
        iconId = R.drawable.ic_web_engine;
      }

      engineItems.add(new Select(type, iconId));
    }

    SelectEngineAdapter selectEngineAdapter = new SelectEngineAdapter(this, engineItems);
    engineType.setAdapter(selectEngineAdapter);
    // The spinner position is used as the stored engine index, and saveSettings writes the
    // selected position back the same way.
    engineType.setSelection(svgFileOptionPreferences.getSelectedEngine());
    useNativeFilePicker.setChecked(svgFileOptionPreferences.showNativePicker());
    pngBackground.setChecked(svgFileOptionPreferences.hasBackgroundColor());

    if (savedInstanceState == null) {
      color = svgFileOptionPreferences.getSavedBackgroundColor();
      path = svgFileOptionPreferences.getPicturesPath();
    }
    colorView.setBackgroundColor(color);
    // Masking drops the alpha byte, so opaque 0xFF336699 is shown as "#336699".
    colorLabel.setText(String.format("#%06X", (0xFFFFFF & color)));
    pathInfo.setText(path);

    final View pathChooser = findViewById(R.id.path_chooser);
    pathChooser.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPathSelectPopup();
      }
    });

    final View colorChooser = findViewById(R.id.color_chooser);
    colorChooser.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ColorPickerDialogFragment f = ColorPickerDialogFragment
            .newInstance(PREFERENCE_DIALOG_ID, "Color Picker", null, color, false);
        f.show(getSupportFragmentManager(), "pre_dialog");
      }
    });

    invalidateOptionsMenu();

    roundFactorSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog starts from the stored factor rather than the pending one, and the chosen
        // value returns through onSelectPressed.
        SetRoundFactorWithOptionsDialog roundFactorDialog = SetRoundFactorWithOptionsDialog
            .onNewIntent(svgFileOptionPreferences.getRoundCornerFactor());
        roundFactorDialog.show(getSupportFragmentManager(), "SetRoundCropFactorDialog");
      }
    });
  }

  public void showPathSelectPopup() {
    final DialogProperties properties = new DialogProperties();
    // single selection of a directory
    properties.selection_mode = DialogConfigs.SINGLE_MODE;
    properties.selection_type = DialogConfigs.DIR_SELECT;
    // Browsing starts at the root of external storage.
    properties.root = Environment.getExternalStorageDirectory();

    FilePickerDialog dialog = new FilePickerDialog(this, properties);
    dialog.show();
    dialog.setDialogSelectionListener(new DialogSelectionListener() {
      @Override
      public void onSelectedFilePaths(List<String> files) {
        List<Uri> selectedUris = new ArrayList<>();

        for (String filePath : files) {

          selectedUris.add(Uri.fromFile(new File(filePath)));
        }

        // Only the first selected path is used; an empty selection leaves the pending path
        // unchanged.
        if (selectedUris.size() > 0 && pathInfo != null) {
          final String path = selectedUris.get(0).getPath();
          SettingsActivity.this.path = path;
          pathInfo.setText(path);
        }
      }
    });
  }


  public void setColor(int color) {
    this.color = color;

    // The views are null until onCreate binds them, but the colour is still kept so that saving
    // uses it.
    if (colorView != null && colorLabel != null) {
      colorView.setBackgroundColor(color);
      colorLabel.setText(String.format("#%06X", (0xFFFFFF & color)));
    }
  }

  public void saveSettings() {
    // roundCornersInfo is set only in onCreate, so a non-null value means the checkbox and spinner
    // below have also been bound.
    if (roundCornersInfo != null) {
      svgFileOptionPreferences.saveSettingsPreferences(color, pngBackground.isChecked());
      svgFileOptionPreferences.setSavePicturesPath(path);
      svgFileOptionPreferences.setRoundCornerForAllFiles(roundFactor);
      svgFileOptionPreferences.setSelectedEngine(engineType.getSelectedItemPosition());
      svgFileOptionPreferences.setNativePicker(useNativeFilePicker.isChecked());
      storeSettings(path);

      onSettingsSaved();
    }
  }

  /**
   * Resets preferences to fixed defaults (format 0, engine 0, PNG background on, native picker
   * off, the external Pictures folder and the default round factor). It keeps the colour currently
   * chosen on screen.
   */
  public void defaultSettings() {
    final String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES;

    svgFileOptionPreferences.setSelectedFormat(0);
    svgFileOptionPreferences.saveSettingsPreferences(color, true);
    svgFileOptionPreferences.setNativePicker(false);
    svgFileOptionPreferences.setSelectedEngine(0);
    svgFileOptionPreferences.setSavePicturesPath(path);
    svgFileOptionPreferences.setRoundCornerForAllFiles(Image.DEFAULT_ROUND_FACTOR);
    storeSettings(path);

    onSettingsSaved();
  }

  /**
   * The many-files screen and the recent-files grid read the output folder and colour from the
   * settings table, so they are written there too.
   */
  private void storeSettings(String path) {
    // Waits on the calling thread for the first settings row the observable emits, then updates
    // only path and colour.
    Settings settings = getFileSettingsDao().getSettings().toBlocking().first();
    settings.setPath(path);
    settings.setColor(color);
    getFileSettingsDao().saveOrUpdate(settings);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Without these, a rotation would reload the stored values and lose unsaved edits.
    outState.putString(PATH, path);
    outState.putInt(COLOR, color);
    outState.putInt(PARAM_ROUND_FACTOR, roundFactor);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.action_save) {
      saveSettings();
    } else if (item.getItemId() == R.id.action_default_settings) {
      defaultSettings();
    } else if (item.getItemId() == android.R.id.home) {
      setResult(RESULT_CANCELED);
      finish();
    }

    // Returns true for every item, so the event is consumed even when no branch matched.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.menu_settings_items, menu);
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    setResult(RESULT_CANCELED);
    finish();
    return true;
  }

  @Override
  public void homeButtonPressed() {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void onSettingsSaved() {
    Intent intent = new Intent();

    // The caller's data URI is handed back so the caller can return to the file it was showing.
    if (getIntent() != null && getIntent().getData() != null) {
      intent.setData(getIntent().getData());
    }

    setResult(ImageConverterActivity.SETTINGS_SAVED, intent);
    finish();

    // The toast is still shown after finish, because finish only schedules the activity to close.
    Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onStart() {
    super.onStart();
    onBackStackChanged();
  }

  @Override
  public void onColorSelected(int dialogId, int color) {
    if (dialogId == PREFERENCE_DIALOG_ID) {
      setColor(color);
    }
  }

  /**
   * Dismissing the colour picker changes nothing; the pending colour stays as it was.
   */
  @Override
  public void onDialogDismissed(int dialogId) {
  }

  @Override
  public void onSelectPressed(float round) {
    // The dialog gives a float and the label shows a whole number; Math.round rounds halves up, so
    // 12.5 becomes 13 and 12.4 becomes 12.
    this.roundFactor = Math.round(round);

    if (roundCornersInfo != null) {
      roundCornersInfo.setText(getString(R.string.corner_radius, String.valueOf(roundFactor)));
    }
  }
}
