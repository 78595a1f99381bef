/*
 * Starts the app once for a person to look at rather than to assert on: it builds the launcher
 * intent, or a resolved VIEW intent for the file in the svg property. It follows one forward when
 * the first activity starts another and finishes, then gives the main looper about two seconds.
 * Afterwards it draws the window to a PNG and prints the visible text and named views of the
 * screen and of any showing dialog.
 */
package velvovan.svgtopngconverter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of starting the app, as Android does from the manifest.
 * {@code mvn test -Dtest=LaunchApp} starts the launcher activity; {@code -Dsvg=FILE} instead sends
 * a VIEW intent for the file, as another app would. The screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String svg = System.getProperty("svg");
        Intent intent;
        // An unset or empty property falls back to the launcher intent.
        if (svg == null || svg.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // The absolute path keeps the file: uri independent of the working directory.
            intent.setDataAndType(Uri.fromFile(new File(svg).getAbsoluteFile()), "image/svg+xml");
            // Resolving through the package manager picks the activity whose filter matches, and
            // setting that component explicitly lets start load its class.
            intent.setComponent(intent.resolveActivity(context.getPackageManager()));
        }
        Activity activity = start(intent);
        // A forwarder such as OpenFileActivity starts the next screen and finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Both checks are needed, since an activity can start another and still stay open.
        if (next != null && activity.isFinishing()) {
            activity = start(next);
        }
        // Forty rounds of idling with 50 ms sleeps give work posted to the main looper about two
        // seconds to run.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Activity: " + activity.getClass().getName());
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("Screen: " + out.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints its text and whether it is disabled; any other leaf prints
        // only when it has an id. A ViewGroup prints nothing itself and recurses with the same
        // indent, so the output stays flat.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \""
                    + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
