package velvovan.svgtopngconverter;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for the app's background work, and SVG files made for the purpose.
 */
public final class TestSupport {

    /** 40x20: a red square on the left half, a blue circle on the right half. */
    public static final String SHAPES = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\""
            + " viewBox=\"0 0 40 20\"><rect x=\"0\" y=\"0\" width=\"20\" height=\"20\" fill=\"#ff0000\"/>"
            + "<circle cx=\"30\" cy=\"10\" r=\"10\" fill=\"#0000ff\"/></svg>";

    private TestSupport() {
    }

    /**
     * Runs the main looper, letting Glide, Rx and SQL work finish on their threads, until done
     * holds; fails after ten seconds.
     */
    public static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for work that shows no sign of its end. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        settle(() -> System.currentTimeMillis() > end);
    }

    /** Writes text to a file under external storage, in folder (made if missing). */
    public static File file(String folder, String name, String text) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }
}
