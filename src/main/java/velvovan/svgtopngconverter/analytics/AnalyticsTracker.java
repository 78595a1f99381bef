package velvovan.svgtopngconverter.analytics;

import velvovan.svgtopngconverter.app_data.SvgConverterActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

/**
 * Contains different methods to track all the logic of the application.
 */
public enum AnalyticsTracker implements AppAnalytics {

    /**
     * Enum singleton: the JVM creates the single instance once and makes it thread-safe when the
     * class initializes.
     */
    INSTANCE;

    public static final String OPENED_RECENT_FILES_GRID_MODE =
            "Recent files grid mode";

    public static final String OPENED_USING_SHARING_FILES =
            "Files shared picker";

    /**
     * is the way to track the dialogs on Fabric
     *
     * @param dialogTag dialogTag
     */
    @Override public void trackDialogOpened(String dialogTag) {
        // Every event in this class uses the same content id, "play_store". Events differ only by
        // content name, content type or custom attribute.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentId("play_store")
                .putContentName(dialogTag));
    }

    /**
     * is the way to track when users toggle the floating element
     *
     * @param toggleButton toggleButton
     */
    @Override public void trackToggleButton(boolean toggleButton) {
        // Logs only the fixed content type. The boolean argument does not change the event, so
        // both states send the same data.
        Answers.getInstance()
                .logContentView(new ContentViewEvent().putContentId("play_store")
                        .putContentType(SvgTracking.TOGGLE_BUTTON_SWITCH));
    }

    /**
     * is the way to track when users opened successfully the svg
     */
    @Override public void trackOpenSuccess() {
        // Open success and open error share the OPEN_SVG key and differ only in value, so reports
        // can split one key by outcome.
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.OPEN_SVG,
                                SvgTracking.OPENED_SUCCESSFULLY));
    }

    /**
     * is the way to track when users opened the svg with errors
     */
    @Override public void trackOpenError() {
        // Paired with trackOpenSuccess under the same key. Changing the key here alone would
        // separate the two outcomes in reports.
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.OPEN_SVG,
                                SvgTracking.OPENED_ERROR));
    }

    /**
     * is the way to track when users generated the svg with errors
     */
    @Override public void trackFileGeneratedError() {
        // Generation outcomes share the GENERATE_IMAGE key in the same way as the open events.
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.GENERATE_IMAGE,
                                SvgTracking.GENERATED_WITH_ERROR));
    }

    /**
     * is the way to track when users generated successfully the svg
     */
    @Override public void trackFileGeneratedSuccess() {
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.GENERATE_IMAGE,
                                SvgTracking.GENERATED_SUCCESSFULLY));
    }

    /**
     * is the way to track when users start the activity
     *
     * @param picturePainterActivity A reference to picturePainterActivityType
     */
    @Override public void trackActivityStart(SvgConverterActivity picturePainterActivity) {
        // The activity argument is not read. Start and stop share the ACTIVITY content type and
        // differ only by content name.
        Answers.getInstance()
                .logContentView(new ContentViewEvent().putContentId("play_store")
                        .putContentType(SvgTracking.ACTIVITY)
                        .putContentName(SvgTracking.START_ACTIVITY));
    }

    /**
     * is the way to track when users stop the activity
     *
     * @param picturePainterActivity the activity being stopped
     */
    @Override public void trackActivityStop(SvgConverterActivity picturePainterActivity) {
        // Must keep the same content type as trackActivityStart so the two events stay grouped
        // together.
        Answers.getInstance()
                .logContentView(new ContentViewEvent().putContentId("play_store")
                        .putContentType(SvgTracking.ACTIVITY)
                        .putContentName(SvgTracking.STOP_ACTIVITY));
    }

    /**
     * is the way to track when users opened successfully the svg from web view
     */
    @Override public void trackWebViewOpenSuccess() {
        // Web view events use their own keys, separate from OPEN_SVG and GENERATE_IMAGE, so the
        // two paths are counted apart.
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.OPEN_WEB_VIEW,
                                SvgTracking.OPENED_SUCCESSFULLY_WEB_VIEW));
    }

    /**
     * is the way to track when users opened the svg with errors from web view
     */
    @Override public void trackWebViewOpenError() {
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.OPEN_WEB_VIEW,
                                SvgTracking.OPENED_ERROR_WEB_VIEW));
    }

    /**
     * is the way to track when users generated the svg with errors from web view
     */
    @Override public void trackWebViewFileGeneratedError() {
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.GENERATE_WEB_VIEW,
                                SvgTracking.GENERATED_WITH_ERROR_WEB_VIEW));
    }

    /**
     * is the way to track when users generated successfully the svg from web view
     */
    @Override public void trackWebViewFileGeneratedSuccess() {
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.GENERATE_WEB_VIEW,
                                SvgTracking.GENERATED_SUCCESSFULLY_WEB_VIEW));
    }

    /**
     * is the way to track when users cropped the svg with errors
     */
    @Override public void trackCropWithError() {
        // Crop outcomes share the CROP_IMAGE_ACTIVITY key and differ only in value.
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.CROP_IMAGE_ACTIVITY,
                                SvgTracking.CROPPED_WITH_ERROR));
    }

    /**
     * is the way to track when users cropped the svg successfully
     */
    @Override public void trackCropWithSuccess() {
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentId("play_store")
                        .putCustomAttribute(SvgTracking.CROP_IMAGE_ACTIVITY,
                                SvgTracking.CROPPED_SUCCESSFULLY));
    }

    public void inject() {

    }

    /**
     * Auxiliary class that contains the tracking parameters
     */
    public static final class SvgTracking {

        private static final String TOGGLE_BUTTON_SWITCH = "Floating button state";

        private static final String CROP_IMAGE_ACTIVITY =
                "Crop Image activity";

        private static final String CROPPED_SUCCESSFULLY =
                "Cropped successfully";

        private static final String CROPPED_WITH_ERROR =
                "Cropped with error";

        private static final String OPEN_SVG =
                "Opened SVG File";

        private static final String OPENED_SUCCESSFULLY =
                "Opened successfully";

        private static final String OPENED_ERROR =
                "Opened with error";

        private static final String GENERATE_IMAGE =
                "Generate image";

        private static final String GENERATED_SUCCESSFULLY =
                "Generated successfully";

        private static final String GENERATED_WITH_ERROR =
                "Generated with errors";

        private static final String ACTIVITY =
                "Activity";

        private static final String START_ACTIVITY =
                "Start Activity";

        private static final String STOP_ACTIVITY =
                "Stop Activity";

        private static final String OPEN_WEB_VIEW =
                "Web view open image";

        private static final String GENERATE_WEB_VIEW =
                "Web view generate image";

        private static final String OPENED_ERROR_WEB_VIEW =
                "Web View Opened with error";

        private static final String GENERATED_SUCCESSFULLY_WEB_VIEW =
                "Web View Generated successfully";

        private static final String OPENED_SUCCESSFULLY_WEB_VIEW =
                "Web View Opened successfully";

        private static final String GENERATED_WITH_ERROR_WEB_VIEW =
                "Web View Generated with errors";

        private static final String GENERATE_IMAGE_WEB_VIEW =
                "Web View Generate image";

    }
}
