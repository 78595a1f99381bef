/*
 * Application subclass whose attachBaseContext installs multidex support, and whose onCreate
 * starts Crashlytics crash reporting through Fabric and then hands the application to the
 * ContextRetriever and AnalyticsTracker INSTANCE objects.
 */
package velvovan.svgtopngconverter.applicationInit;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import velvovan.svgtopngconverter.ContextRetriever;
import velvovan.svgtopngconverter.analytics.AnalyticsTracker;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SvgConverterApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    Fabric.with(this, new Crashlytics());
    ContextRetriever.INSTANCE.inject(this);
    AnalyticsTracker.INSTANCE.inject();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Android calls attachBaseContext before onCreate, so multidex is installed before any of the
    // calls in onCreate run.
    MultiDex.install(this);
  }
}
