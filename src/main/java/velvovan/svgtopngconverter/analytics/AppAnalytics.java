package velvovan.svgtopngconverter.analytics;

import velvovan.svgtopngconverter.app_data.SvgConverterActivity;

/**
 * Contains different methods to track all the logic of the application.
 */
public interface AppAnalytics {

    /**
     * is the way to track the dialogs on Fabric
     *
     * @param dialogTag dialogTag
     */
    void trackDialogOpened(String dialogTag);

    /**
     * is the way to track when users toggle the floating element
     *
     * @param toggleButton toggleButton
     */
    void trackToggleButton(boolean toggleButton);

    /**
     * is the way to track when users opened successfully the svg
     */
    void trackOpenSuccess();

    /**
     * is the way to track when users opened the svg with errors
     */
    void trackOpenError();

    /**
     * is the way to track when users generated the svg with errors
     */
    void trackFileGeneratedError();

    /**
     * is the way to track when users generated successfully the svg
     */
    void trackFileGeneratedSuccess();

    /**
     * is the way to track when users start the activity
     *
     * @param picturePainterActivity the activity being started
     */
    void trackActivityStart(SvgConverterActivity picturePainterActivity);

    /**
     * is the way to track when users stop the activity
     *
     * @param activity the activity being stopped
     */
    void trackActivityStop(SvgConverterActivity activity);

    /**
     * is the way to track when users opened successfully the svg from web view
     */
    void trackWebViewOpenSuccess();

    /**
     * is the way to track when users opened the svg with errors from web view
     */
    void trackWebViewOpenError();

    /**
     * is the way to track when users generated the svg with errors from web view
     */
    void trackWebViewFileGeneratedError();

    /**
     * is the way to track when users generated successfully the svg from web view
     */
    void trackWebViewFileGeneratedSuccess();

    /**
     * is the way to track when users cropped the svg with errors
     */
    void trackCropWithError();

    /**
     * is the way to track when users cropped the svg successfully
     */
    void trackCropWithSuccess();
}
