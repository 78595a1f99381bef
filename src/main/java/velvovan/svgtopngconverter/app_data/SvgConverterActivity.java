package velvovan.svgtopngconverter.app_data;

import android.support.v7.app.AppCompatActivity;

import velvovan.svgtopngconverter.analytics.AnalyticsTracker;

/**
 * Base of every screen: reports each start and stop to analytics.
 */
public abstract class SvgConverterActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.INSTANCE.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.INSTANCE.trackActivityStop(this);
    }
}
