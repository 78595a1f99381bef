/*
 * Forwards every launch to ImageConverterActivity and then closes itself, so this activity never
 * shows a screen.
 */
package velvovan.svgtopngconverter;

import android.content.Intent;
import android.os.Bundle;

import velvovan.svgtopngconverter.app_data.AbstractActivity;

public class OpenFileActivity extends AbstractActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = new Intent(this, ImageConverterActivity.class);
    // When a VIEW intent starts this activity, its data URI and action are copied across so the
    // converter opens that file.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    final Intent intentData = getIntent();
    if (Intent.ACTION_VIEW.equals(intentData.getAction())) {
      i.setData(intentData.getData());
      i.setAction(Intent.ACTION_VIEW);
    }

    startActivity(i);
    finish();
  }


}
