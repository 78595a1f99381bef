package velvovan.svgtopngconverter.app_data;

import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.SettingsActivity;
import velvovan.svgtopngconverter.fragment.ImageSizeDialogFragment;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * What the screens share: the SVG requests, the database, messages, settings and navigation.
 */
public abstract class AbstractActivity extends SvgConverterActivity
        implements FragmentManager.OnBackStackChangedListener {

    /**
     * Request code of the settings screen; its result code is 220 whoever asked.
     */
    public static final int OPEN_SETTINGS = 220;

    private FileSettingsDao fileSettingsDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * Decodes an SVG Uri into an SVG, both from the source and from the cached file.
     */
    public GenericRequestBuilder<Uri, InputStream, SVG, SVG> getSVGRequest() {
        // Saving resizes the SVG it gets, so each load decodes its own instead of sharing one
        // from the memory cache.
        return ImageSizeDialogFragment.getSVGRequest(Glide.with(this), this).skipMemoryCache(true);
    }

    /**
     * Decodes an SVG Uri into a PictureDrawable.
     */
    public GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> getSVGRequestBuilder() {
        return new ImageOperationsImpl(this).getSVGRequestBuilder(this);
    }

    /**
     * One DAO for the screen, so its queries hear of the changes it makes.
     */
    public FileSettingsDao getFileSettingsDao() {
        if (fileSettingsDao == null) {
            fileSettingsDao = new FileSettingsDao(this);
        }
        return fileSettingsDao;
    }

    public void showErrorMessage(String message) {
        showErrorMessage(message, getString(R.string.error_title));
    }

    public void showErrorMessage(String message, String title) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton(R.string.ok_string, null)
                .show();
    }

    public void showSavedImageStatus() {
        Toast.makeText(this, R.string.file_was_converted, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the settings screen; it hands the file back with its result.
     */
    public void openSettings(Uri uri) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, OPEN_SETTINGS);
    }

    /**
     * Shows the fragment as the whole content of the screen, under the title. It goes on no back
     * stack, so back closes the screen.
     */
    public void replaceFragment(String title, Fragment fragment, String tag, int titleRes) {
        setTitle(title);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, tag)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            homeButtonPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void homeButtonPressed() {
        onSupportNavigateUp();
    }

    @Override
    public void onBackStackChanged() {
        // The up arrow shows while a fragment can be popped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
        super.onBackPressed();
    }

    /**
     * Called before the screen closes, to set its result.
     */
    public void finishActivity() {
    }
}
