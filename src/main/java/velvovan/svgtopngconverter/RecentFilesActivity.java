/*
 * Shows the recent-files list in ShowRecentFilesFragment and reports the user's choice back to the
 * activity that started it. A grid selection returns result code 104 with the chosen URI, and
 * leaving by home or up returns RESULT_CANCELED. A filter choice only asks the attached fragment
 * to re-sort its list.
 */
package velvovan.svgtopngconverter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import velvovan.svgtopngconverter.app_data.AbstractActivity;
import velvovan.svgtopngconverter.dialogs.FilterDialogFragment;
import velvovan.svgtopngconverter.fragment.ShowRecentFilesFragment;

public class RecentFilesActivity extends AbstractActivity
    implements ShowRecentFilesFragment.OnGridViewSelectedListener, FilterDialogFragment.OnFilterSelectedListener {


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // After recreation the fragment manager may already hold the fragment under this tag, so it is
    // reused rather than added twice.
    Fragment recentFilesFragment = getSupportFragmentManager()
        .findFragmentByTag("ShowRecentFilesFragment");

    if (recentFilesFragment == null) {
      recentFilesFragment = new ShowRecentFilesFragment();
    }

    replaceFragment(getString(R.string.recent_files_info), recentFilesFragment, "ShowRecentFilesFragment",
        R.string.recent_files_info);
  }

  @Override
  public void homeButtonPressed() {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    setResult(RESULT_CANCELED);
    finish();
    return true;
  }

  @Override
  public void onStart() {
    super.onStart();
    onBackStackChanged();
  }

  @Override
  public void onGridFileSelected(Uri uri) {
    Intent returnIntent = new Intent();
    returnIntent.setData(uri);
    // Code 104 is how the caller tells a picked file apart from RESULT_CANCELED; the chosen file
    // travels as the intent data.
    setResult(104, returnIntent);

    finish();
  }


  @Override
  public void onFilterSelected(boolean isAscFilter) {
    // The lookup uses the same tag as onCreate; if no fragment is attached under that tag, the
    // filter choice is ignored.
    ShowRecentFilesFragment recentFilesFragment = (ShowRecentFilesFragment) getSupportFragmentManager()
        .findFragmentByTag("ShowRecentFilesFragment");

    if (recentFilesFragment != null) {
      recentFilesFragment.sortRecentFiles();
    }
  }
}
