/*
 * Base dialog fragment that reports each dialog creation to the analytics tracker, using the
 * fragment's tag as the dialog name.
 */
package velvovan.svgtopngconverter.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import velvovan.svgtopngconverter.analytics.AnalyticsTracker;

public class AbstractDialog extends AppCompatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.INSTANCE.trackDialogOpened(getTag());
    }
}
