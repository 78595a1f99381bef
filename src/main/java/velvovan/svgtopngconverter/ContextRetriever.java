package velvovan.svgtopngconverter;

import android.content.Context;

/**
 * Holds the application context for classes that have no context of their own, such as
 * SvgFileOptionPreferences. The application injects it in onCreate, before any activity runs.
 */
public enum ContextRetriever {

    INSTANCE;

    private Context applicationContext;

    public void inject(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
