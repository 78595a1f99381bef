/*
 * Lets the user pick, open or receive one SVG file and render it in one of two ways: a Glide
 * pipeline that decodes it to a PictureDrawable, or a WebView. The rendered file can then be
 * cropped or exported in a chosen format. Every entry path (view intent, shared file extra, file
 * picker, recent list, restored state, crop result) ends in openSVG or openCroppedImage. Those set
 * the shared uri, pictureDrawable, croppedImageUri, imageCropped and scaleFactor fields that the
 * crop and save paths later read. The convert and crop buttons stay disabled until a load callback
 * enables them, so crop and export normally start only after a render has finished. Background
 * renders and saves run as RxJava subscriptions on the io scheduler, report back on the main
 * thread and are collected in one CompositeSubscription that onDestroy clears.
 */
package velvovan.svgtopngconverter;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.adapters.SelectAdapter;
import velvovan.svgtopngconverter.analytics.AnalyticsTracker;
import velvovan.svgtopngconverter.app_data.AbstractActivity;
import velvovan.svgtopngconverter.cropper.CropImageActivity;
import velvovan.svgtopngconverter.fragment.ImageSizeDialogFragment;
import velvovan.svgtopngconverter.model.Image;
import velvovan.svgtopngconverter.model.Select;
import velvovan.svgtopngconverter.model.SvgFile;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;
import velvovan.svgtopngconverter.svgDecoder.SvgDecoder;
import velvovan.svgtopngconverter.svgDecoder.SvgDrawableTranscoder;
import velvovan.svgtopngconverter.svgFileGeneration.SvgFileGeneration;
import velvovan.svgtopngconverter.svgFileGeneration.SvgFileGenerationImp;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;
import com.velvovan.custom.filepicker.controller.DialogSelectionListener;
import com.velvovan.custom.filepicker.model.DialogConfigs;
import com.velvovan.custom.filepicker.model.DialogProperties;
import com.velvovan.custom.filepicker.view.FilePickerDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows a single svg file and converts it to another image format.
 */
public class ImageConverterActivity extends AbstractActivity
        implements ImageSizeDialogFragment.OnScaleFactorSetListener {
    public static final String TAG = "ImageConverterActivity";
    public static final String FILE_NAME = "ImageUploadFragment";
    /**
     * Bundle keys under which onSaveInstanceState stores the crop flag, the cropped image Uri and
     * the saved flag; onCreate reads them back.
     */
    public static final String IMAGE_CROPPED = "imageCropped";
    public static final String IMAGE_CROPPED_URI = "imageCroppedUri";
    public static final String IMAGE_WAS_SAVED = "imageWasSaved";

    /**
     * Source of the image on screen. openSVG, openWithGlide and openWithWebView set it, and a
     * failed Glide decode clears it. It decides the menu in onCreateOptionsMenu, feeds saving and
     * cropping, and goes into the result built by finishActivity.
     */
    private Uri uri;
    /**
     * Uri of the image produced by the crop screen. While imageCropped is also true, converting
     * saves this file instead of rendering the SVG again.
     */
    private Uri croppedImageUri;
    /**
     * Last drawable decoded by openWithGlide. saveFile, cropImage on the Glide engine and
     * openImageSize all read it, and saveFile saves nothing while it is null.
     */
    private PictureDrawable pictureDrawable;
    private SvgFileGeneration svgGeneration;
    private SvgFileOptionPreferences converterPreferences;
    /**
     * Only carried across recreation under the FILE_NAME key.
     */
    private String fileName;
    private CompositeSubscription compositeSubscription;
    private Button convertButton;
    private Button cropButton;
    /**
     * Scale applied by saveFile and by the Glide branch of cropImage. openSVG resets it to
     * Image.DEFAULT_SCALE_FACTOR, and the size dialog changes it through onScaleSelectedPressed.
     */
    private float scaleFactor;
    public static final String SCALE_FACTOR = "scale_factor";

    private ImageView svgImage;
    private WebView webView;
    private View addFileImage;
    private ProgressBar imageLoadProgress;
    /**
     * True while the screen shows a crop result. openCroppedImage sets it, openSVG clears it, and
     * showConvertPopup uses it to pick the save path.
     */
    private boolean imageCropped;
    /**
     * Set after a save succeeds, or copied from a shared SvgFile; finishActivity returns it with
     * the file.
     */
    private boolean imageWasSaved;
    /**
     * Threshold for the recent list in saveUri. The check there is "size greater than", so the
     * stored list settles one above this value.
     */
    public static final int NUMBER_OF_RECENT_FILES = 100;
    /**
     * Used as the request code in recentFiles, but onActivityResult matches it against the result
     * code.
     */
    public static final int RECENT_FILE_SELECTED = 104;
    /**
     * Result code that onActivityResult treats as a settings screen having saved, with or without
     * a Uri to reopen.
     */
    public static final int SETTINGS_SAVED = 220;
    public static final String URL_DATA = "urlData";
    public static final String SHARED_SVG_FILE = "shared_svg_file";
    public static final String SHOW_PERMISSION = "show_permission";
    /**
     * Request code passed to requestPermissions for the storage permission.
     */
    public static final int WRITE_HARD_DRIVE_PERMISSION = 24;

    public static final String FILE_SAVED = "file_saved";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_image);
        // Must exist before any crop or save adds a subscription to it; onDestroy clears it.
        compositeSubscription = new CompositeSubscription();
        convertButton = findViewById(R.id.convert_file);
        cropButton = findViewById(R.id.crop_file);
        svgImage = findViewById(R.id.image_file);
        // Renders this view on a software layer, so the PictureDrawable that openWithGlide puts
        // into it is drawn through a software canvas rather than the hardware-accelerated one.
        svgImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        addFileImage = findViewById(R.id.image_file_icon);
        imageLoadProgress = findViewById(R.id.imageSpinner);
        webView = findViewById(R.id.web_view);
        // Recreation restores the name and the cropped Uri here. The crop flag, saved flag and
        // scale are restored at the end of the method, after the reopen calls below have reset
        // them.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString(FILE_NAME);
            croppedImageUri = savedInstanceState.getParcelable(IMAGE_CROPPED_URI);
        } else {
            // A fresh start uses the default scale; a recreated screen takes its scale from the
            // bundle further down.
            scaleFactor = Image.DEFAULT_SCALE_FACTOR;

        }
        svgGeneration = new SvgFileGenerationImp();
        converterPreferences = SvgFileOptionPreferences.newInstance();
        // Both flags start false; the shared-file branch below may overwrite imageWasSaved from
        // the SvgFile it receives.
        imageCropped = false;
        imageWasSaved = false;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.image_converter_label);
        toolbar.setTitleTextColor(Color.WHITE);
        ActionBar actionBar = getSupportActionBar();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The back arrow appears only when the intent carries a SHARED_SVG_FILE extra;
        // onSupportNavigateUp then hands the file back through finishActivity.
        if (actionBar != null && bundle != null) {
            boolean showBackButton = bundle.containsKey(SHARED_SVG_FILE);
            if (showBackButton) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            }
        }
        Button addFilesButton = findViewById(R.id.add_files);
        addFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFile();
            }
        });
        Button recentFiles = findViewById(R.id.recent_files);
        recentFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentFiles();
            }
        });
        String action = intent.getAction();
        // A VIEW intent brings either a Uri as data or, without data, an SvgFile extra. Without a
        // VIEW action, only a recreated screen reopens anything here.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                // When the content resolver knows the MIME type, that type decides: only
                // image/svg+xml is opened, and any other type is named in the format error.
                String mimeType = getContentResolver().getType(data);
                if (mimeType != null) {
                    if (mimeType.equals("image/svg+xml")) {
                        Answers.getInstance().logContentView(new ContentViewEvent()
                                .putContentName("Open external file"));
                        openSVG(data);
                    } else {
                        onFormatError(getString(R.string.format_error_message, mimeType));
                    }
                } else {
                    // Without a MIME type the Uri's extension decides: "svg" opens, any other
                    // extension is reported, and a Uri with no extension at all is opened and left
                    // to the decoder to accept or reject.
                    String extension = FilenameUtils.getExtension(data.toString());
                    if (!extension.equals("")) {
                        if (extension.equals("svg")) {
                            openSVG(data);
                        } else {
                            onFormatError(getString(R.string.format_error_message, extension));
                        }
                    } else {
                        openSVG(data);
                    }
                }
            } else if (intent.hasExtra(SHARED_SVG_FILE)) {
                // The shared file's saved flag and Uri are copied before the extension check. So
                // uri is set even when the extension is wrong and openSVG is not called.
                SvgFile svgFile = intent.getParcelableExtra(SHARED_SVG_FILE);
                Uri originalUri = svgFile.getOriginalUri();
                imageWasSaved = svgFile.isSaved();
                uri = svgFile.getOriginalUri();
                if (originalUri != null) {
                    String extension = FilenameUtils.getExtension(originalUri.toString());
                    if (!extension.equals("")) {
                        if (extension.equals("svg")) {
                            openSVG(originalUri);
                        } else {
                            onFormatError(getString(R.string.format_error_message,
                                    extension));
                        }
                    } else {
                        openSVG(originalUri);
                    }
                }
            }
        } else if (savedInstanceState != null) {
            // A recreated screen reopens the last shown Uri. That reset of crop and scale is
            // undone by the restore at the end of this method.
            Uri url = savedInstanceState.getParcelable(URL_DATA);
            if (url != null) {
                openSVG(url);
            }
        }
        // The runtime permission is asked only on Marshmallow and later. When the system says a
        // rationale should be shown, the explanation dialog comes first; otherwise the request is
        // sent straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeHardDrivePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeHardDrivePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionExplanation();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_HARD_DRIVE_PERMISSION);
                }
            }
        }
        // Buttons start disabled; the Glide onResourceReady or WebView onPageFinished callback
        // enables them once a render completes.
        setSaveEnabled(false);
        // Every open path hides addFileImage, so this reopens uri only when a branch above already
        // opened a file. A uri set without opening, as in the shared-file branch on a wrong
        // extension, leaves the placeholder visible and is not reopened.
        if (addFileImage.getVisibility() == View.GONE && uri != null) {
            openSVG(uri);
        }
        if (savedInstanceState != null) {
            // Each openSVG above drops the crop and sets the scale back to 100, so a recreated
            // screen restores its own afterwards.
            imageCropped = savedInstanceState.getBoolean(IMAGE_CROPPED, false);
            imageWasSaved = savedInstanceState.getBoolean(IMAGE_WAS_SAVED, false);
            scaleFactor = savedInstanceState.getFloat(SCALE_FACTOR, Image.DEFAULT_SCALE_FACTOR);
        }
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConvertPopup();
            }
        });
        // Guarded against a layout without a crop button.
        if (cropButton != null) {
            cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the source uri, not croppedImageUri. cropImage renders a fresh file
                    // from the current drawable or WebView, so each crop starts from the full SVG.
                    cropImage(uri);
                }
            });
        }
    }

    /**
     * Let the user to select the file.
     */
    public void addFile() {
        // A preference chooses between the bundled picker dialog and the system document picker.
        // An ActivityNotFoundException from the system picker, when no app handles the intent,
        // shows file_explorer_error.
        try {
            if (!converterPreferences.showNativePicker()) {
                DialogProperties properties = new DialogProperties();
                // single file selection
                properties.selection_mode = DialogConfigs.SINGLE_MODE;
                // Lists only .svg files, browsing from the root of external storage.
                properties.extensions = new String[]{"svg"};
                properties.root = Environment.getExternalStorageDirectory();
                FilePickerDialog dialog = new FilePickerDialog(this, properties);
                dialog.show();
                // Each selected path becomes a file Uri. Only the first one is opened, and an
                // empty selection opens nothing.
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(List<String> files) {
                        List<Uri> list = new ArrayList<Uri>();
                        for(String path: files) {
                            File file = new File(path);
                            list.add(Uri.fromFile(file));
                        }
                        if (list.size() > 0) {
                            openSVG(list.get(0));
                        }
                    }
                });
            } else {
                addFileUsingIntent();
            }
        } catch (ActivityNotFoundException e) {
            showErrorMessage(getString(R.string.file_explorer_error));
        }
    }

    public void addFileUsingIntent() {
        // Request code 1 routes the picked file to the first branch of onActivityResult.
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // From KitKat the document picker is used and a persistable grant is requested; older
        // versions keep ACTION_GET_CONTENT. The read grant and the SVG MIME filter apply to both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fileIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            fileIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            fileIntent.setAction(Intent.ACTION_GET_CONTENT);
        }
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileIntent.setType("image/svg+xml");
        startActivityForResult(fileIntent, 1);
    }

    public void showConvertPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.convert_popup, null);
        final Spinner typeSpinner = view.findViewById(R.id.type_spinner);
        // Builds one spinner row per entry of settings_default_image. Icons are chosen by
        // comparing each entry's text with the first four entries, so a fifth entry gets
        // ic_select_one and a repeated text gets the icon of its first match.
        String[] stringArray = getResources().getStringArray(R.array.settings_default_image);
        List<Select> list = new ArrayList<>();
        for (String message: stringArray) {
            int icon =  R.drawable.ic_select_one;
            if (message.equals(stringArray[0])) {
                icon = R.drawable.ic_select_one;
            } else if (message.equals(stringArray[1])) {
                icon = R.drawable.ic_select_two;
            } else if (message.equals(stringArray[2])) {
                icon = R.drawable.ic_select_three;
            } else if (message.equals(stringArray[3])) {
                icon = R.drawable.ic_select_four;
            }
            list.add(new Select(message, icon));
        }
        SelectAdapter selectAdapter = new SelectAdapter(this, list);
        typeSpinner.setAdapter(selectAdapter);
        // Preselects the stored format index. The save methods map it as 0 png, 1 jpeg, 2 pdf, 3
        // webp.
        typeSpinner.setSelection(converterPreferences.getSelectedFormat());
        builder.setView(view)
                .setPositiveButton(R.string.convert_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The choice is stored before saving because each save method reads the
                        // format back from the preferences, not from the spinner.
                        converterPreferences.setSelectedFormat(typeSpinner.getSelectedItemPosition());
                        // Save path: a shown crop result when there is one, else a WebView
                        // snapshot on the web view engine, else a Glide render of uri.
                        if (croppedImageUri != null && imageCropped) {
                            saveCroppedImageFile(croppedImageUri);
                        } else {
                            if (converterPreferences.hasWebViewOption()) {
                                saveWebViewFile();
                            } else {
                                saveFile(uri);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu follows the state. With no file, the upload menu. With a file, the Glide engine
        // gets the resize menu, which holds the size item for openImageSize, and the web view
        // engine gets its own menu. invalidateOptionsMenu calls throughout the class rebuild it
        // after uri changes.
        if (uri != null) {
            menu.clear();
            if (!converterPreferences.hasWebViewOption()) {
                getMenuInflater().inflate(R.menu.menu_image_resize, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_image_web_view, menu);
            }
        } else {
            menu.clear();
            getMenuInflater().inflate(R.menu.upload_image_menu, menu);
        }
        return true;

    }

    /**
     * Asks again for the storage permission, with an option to stop showing this explanation.
     */
    public void showPermissionExplanation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View renderView = layoutInflater.inflate(R.layout.permission_checkbox, null);
        final CheckBox skipCheckBox = renderView.findViewById(R.id.skip);
        final SharedPreferences settings = getSharedPreferences(SHOW_PERMISSION, MODE_PRIVATE);
        // Defaults to true, so the explanation shows until the user ticks the skip box in one of
        // these dialogs.
        boolean showPermission = settings.getBoolean(SHOW_PERMISSION, true);
        builder.setMessage(getString(R.string.storage_permission))
                .setIcon(R.drawable.ic_warning)
                .setView(renderView)
                .setNegativeButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = settings.edit();
                        // Stores the inverse of the skip box, so a ticked box suppresses every
                        // later explanation.
                        editor.putBoolean(SHOW_PERMISSION, !skipCheckBox.isChecked());
                        editor.apply();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.set_permission), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(SHOW_PERMISSION, !skipCheckBox.isChecked());
                        editor.apply();
                        // Only this button actually requests the permission; the other one just
                        // records the skip choice.
                        ActivityCompat.requestPermissions(ImageConverterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_HARD_DRIVE_PERMISSION);
                        dialog.dismiss();
                    }
                })
                .setTitle(getString(R.string.permission));
        AlertDialog dialog = builder.create();
        // When suppressed, this path neither shows a dialog nor requests the permission.
        if (showPermission) {
            dialog.show();
        }
    }

    /**
     * Opens the recent list; a pick returns with result code RECENT_FILE_SELECTED and the file Uri
     * as data.
     */
    public void recentFiles() {
        Intent intent = new Intent(this, RecentFilesActivity.class);
        startActivityForResult(intent, RECENT_FILE_SELECTED);
    }

    /**
     * shows a format error.
     *
     * @param message the error message to show.
     */
    public void onFormatError(String message) {
        // Rebuilds the menu so it matches the current uri before the error is shown.
        invalidateOptionsMenu();
        showErrorMessage(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the system file picker. A known MIME type must be image/svg+xml; an unknown
        // type is opened and left to the decoder.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String mimeType = getContentResolver().getType(uri);
                if (mimeType != null) {
                    if (mimeType.equals("image/svg+xml")) {
                        openSVG(uri);
                    } else {
                        onFormatError(getString(R.string.format_error_message, mimeType));
                    }
                } else {
                    openSVG(uri);
                }
            }
        } else if (requestCode == 203) {
            if (data != null) {
                Uri output = data.getData();
                if (output != null) {
                    openCroppedImage(output);
                }
            }
        } else if (resultCode == RECENT_FILE_SELECTED) {
            if (data != null && data.getData() != null) {
                openSVG(data.getData());
            }
        } else if (resultCode == SETTINGS_SAVED) {
            if (data != null && data.getData() != null) {
                openSVG(data.getData());
            } else {
                // Without a Uri the screen returns to the empty placeholder with the Glide request
                // cleared and the buttons off; the uri field keeps its value.
                webView.setVisibility(View.GONE);
                svgImage.setVisibility(View.GONE);
                addFileImage.setVisibility(View.VISIBLE);
                Glide.clear(svgImage);
                setSaveEnabled(false);
            }
        }
    }

    public void openWithWebView(Uri uri) {
        // Shows the file in the WebView instead of the ImageView. Clearing the Glide request on
        // svgImage keeps a late result from a previous load from repainting the hidden view.
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            svgImage.setVisibility(View.GONE);
        }
        Glide.clear(svgImage);
        this.uri = uri;
        addFileImage.setVisibility(View.GONE);
        // The zoom and cache settings are applied after loadUrl. LOAD_CACHE_ONLY makes the WebView
        // answer from its cache and never from the network.
        webView.loadUrl(uri.toString());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        // Uses the same saved background colour that openSVG gives the ImageView.
        webView.setBackgroundColor(converterPreferences.getSavedBackgroundColor());
        if (imageLoadProgress != null) {
            imageLoadProgress.setVisibility(View.VISIBLE);
        }
        // Buttons are turned off on a reported resource error and on in onPageFinished; the
        // spinner is hidden only when the page finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                setSaveEnabled(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (imageLoadProgress != null) {
                    imageLoadProgress.setVisibility(View.GONE);
                }
                setSaveEnabled(true);
                try {
                    // Failures while refreshing the menu and buttons are logged to Crashlytics
                    // instead of escaping the WebView callback.
                    invalidateOptionsMenu();
                    setSaveButtonVisibility();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    public void setSaveButtonVisibility() {
        // Enables both buttons exactly when a source uri is set, and disables them otherwise.
        if (uri != null) {
            cropButton.setEnabled(true);
            convertButton.setEnabled(true);
        } else {
            cropButton.setEnabled(false);
            convertButton.setEnabled(false);
        }
    }

    /**
     * Save the cropped file.
     */
    public void saveCroppedImageFile(Uri currentUri) {
        // ProgressDialog.show already displays the dialog. doOnSubscribe shows it again, and
        // doOnTerminate dismisses it after either success or error.
        final ProgressDialog progressDialogRender = ProgressDialog.show(
                this,
                getString(R.string.loading_text),
                getString(R.string.saving_files),
                true);
        if (webView != null) {
            // Index 0 png, 1 jpeg, 2 pdf, 3 webp; any other index falls back to png. The same
            // mapping is repeated in saveWebViewFile and saveFile.
            int defaultFormat = converterPreferences.getSelectedFormat();
            String format = "png";
            if (defaultFormat == 0) {
                format = "png";
            } else if (defaultFormat == 1) {
                format = "jpeg";
            } else if (defaultFormat == 2) {
                format = "pdf";
            } else if (defaultFormat == 3) {
                format = "webp";
            }
            String filename = "SVG_converted";
            // Writes the crop file under the base name SVG_converted in the preference's pictures
            // path. Work runs on the io scheduler and callbacks on the main thread, and the
            // subscription joins compositeSubscription so onDestroy can cancel it.
            compositeSubscription.add(svgGeneration.saveCroppedImage(this, currentUri, filename,
                    converterPreferences.getPicturesPath(), format)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            progressDialogRender.show();
                        }
                    })
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            progressDialogRender.dismiss();
                        }
                    })
                    .subscribe(new Action1<Uri>() {
                        @Override
                        public void call(Uri uri) {
                            setSaveEnabled(true);
                            // Keeps the Uri returned by the save as the crop source, so a later
                            // convert while imageCropped is still true saves from that file.
                            croppedImageUri = uri;
                            showSavedImageStatus();
                            imageWasSaved = true;
                            AnalyticsTracker.INSTANCE.trackWebViewFileGeneratedSuccess();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            AnalyticsTracker.INSTANCE.trackWebViewFileGeneratedError();
                            showErrorMessage(getString(R.string.error_save_image), getString(R.string.error_title));
                        }
                    }));
        }
    }

    /**
     * Save the file using webview.
     */
    public void saveWebViewFile() {
        final ProgressDialog progressDialogRender = ProgressDialog.show(
                this,
                getString(R.string.loading_text),
                getString(R.string.saving_files),
                true);
        if (webView != null) {
            int defaultFormat = converterPreferences.getSelectedFormat();
            String format = "png";
            if (defaultFormat == 0) {
                format = "png";
            } else if (defaultFormat == 1) {
                format = "jpeg";
            } else if (defaultFormat == 2) {
                format = "pdf";
            } else if (defaultFormat == 3) {
                format = "webp";
            }
            String filename = "SVG_converted";
            // Passes the WebView itself to saveViewBitmap with the same base name, folder and
            // format rules as the other save methods.
            compositeSubscription.add(svgGeneration.saveViewBitmap(this, webView, filename,
                    converterPreferences.getPicturesPath(), format)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            progressDialogRender.show();
                        }
                    })
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            progressDialogRender.dismiss();
                        }
                    })
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String filename) {
                            showSavedImageStatus();
                            // Marks the screen as saved for the result finishActivity returns; the
                            // button state is left as it is.
                            imageWasSaved = true;
                            AnalyticsTracker.INSTANCE.trackWebViewFileGeneratedSuccess();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            AnalyticsTracker.INSTANCE.trackWebViewFileGeneratedError();
                            showErrorMessage(getString(R.string.error_save_image), getString(R.string.error_title));
                        }
                    }));
        }
    }

    /**
     * Save the converted file.
     */
    public void saveFile(Uri currentUri) {

        final ProgressDialog progressDialogRender = ProgressDialog.show(
                this,
                getString(R.string.loading_text),
                getString(R.string.saving_files),
                true);
        // Without a decoded drawable, as when the Glide decode failed or has not yet finished,
        // nothing is saved and the dialog is closed at once in the else branch.
        if (pictureDrawable != null) {
            int defaultFormat = converterPreferences.getSelectedFormat();
            String format = "png";
            if (defaultFormat == 0) {
                format = "png";
            } else if (defaultFormat == 1) {
                format = "jpeg";
            } else if (defaultFormat == 2) {
                format = "pdf";
            } else if (defaultFormat == 3) {
                format = "webp";
            }
            String filename = "SVG_converted";
            // Renders the drawable for the source Uri at the current scaleFactor, with the request
            // from getSVGRequest and the background colour settings from the preferences. The
            // fixed 100 is passed through as given.
            compositeSubscription.add(svgGeneration.saveBitmap(this, pictureDrawable, currentUri, filename,
                    converterPreferences.getPicturesPath(), format, 100, scaleFactor, getSVGRequest(),
                    converterPreferences.hasBackgroundColor(), converterPreferences.getSavedBackgroundColor())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            progressDialogRender.show();
                        }
                    })
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            progressDialogRender.dismiss();
                        }
                    })
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String filename) {
                            setSaveEnabled(true);
                            showSavedImageStatus();
                            imageWasSaved = true;
                            AnalyticsTracker.INSTANCE.trackFileGeneratedSuccess();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            AnalyticsTracker.INSTANCE.trackFileGeneratedError();
                            // Only this save path also logs the failure to Crashlytics before
                            // showing the error.
                            Crashlytics.logException(throwable);
                            showErrorMessage(getString(R.string.error_save_image), getString(R.string.error_title));
                        }
                    }));
        } else {
            progressDialogRender.dismiss();
        }
    }

    /**
     * Enables or disables the convert and crop buttons.
     *
     * @param enabled whether the buttons are enabled.
     */
    public void setSaveEnabled(boolean enabled) {
        // Called with false when a load starts or fails, and with true when a render or save
        // completes; both buttons always change together.
        if (convertButton != null) {
            convertButton.setEnabled(enabled);
            cropButton.setEnabled(enabled);
        }
    }

    /**
     * Shows the svg file using the library loader or the webview.
     *
     * @param uri to show.
     */
    public void openSVG(Uri uri) {
        // Crop and scale are reset even for a null uri, though a null uri loads and records
        // nothing.
        imageCropped = false;
        scaleFactor = Image.DEFAULT_SCALE_FACTOR;
        if (uri != null) {
            this.uri = uri;
            // The engine preference picks the renderer: Glide with the saved background colour on
            // the ImageView, or the WebView.
            if (!converterPreferences.hasWebViewOption()) {
                if (svgImage != null) {
                    svgImage.setBackgroundColor(converterPreferences.getSavedBackgroundColor());
                }
                openWithGlide(uri);
            } else {
                openWithWebView(uri);
            }
            // Every non-null Uri is recorded in the recent list as soon as its load starts, so a
            // file that later fails to decode is still recorded.
            saveUri(uri);
        }
    }

    public void onErrorUseWebView(final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.render_error)
                .setIcon(R.drawable.ic_warning)
                .setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.web_view, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stores engine 1 and reopens the same Uri; openSVG then follows whatever
                        // engine hasWebViewOption reports for that setting.
                        converterPreferences.setSelectedEngine(1);
                        openSVG(uri);
                    }
                })
                .setTitle(R.string.error_title);
        builder.create().show();
    }

    public void saveUri(Uri uri) {
        FileSettingsDao imageDao = getFileSettingsDao();
        // Reads the stored list synchronously with toBlocking().first(), adds the Uri if no equal
        // SvgFile is present, and always writes the whole list back.
        List<SvgFile> storedFiles = imageDao.getImages().toBlocking().first();
        SvgFile image = new SvgFile();
        image.setOriginalUri(uri);
        // Membership is tested with SvgFile equality on an object holding only the Uri. A repeated
        // open leaves the existing entry where it is and does not update its date.
        if (!storedFiles.contains(image)) {
            image.setCreatedAt(new Date());
            // Trims only once the list already exceeds NUMBER_OF_RECENT_FILES. With 100 stored, a
            // new file makes 101. With 101 stored, the entry at index 0 is removed first and the
            // new one appended, so the list stays at 101.
            boolean replaceElement = storedFiles.size() > NUMBER_OF_RECENT_FILES;
            if (!replaceElement) {
                storedFiles.add(image);
            } else {
                storedFiles.remove(0);
                storedFiles.add(image);
            }
        }
        imageDao.createImageList(storedFiles);
    }

    /**
     * Shows the cropped image extracted from the crop activity.
     *
     * @param imageUri uri of the cropped image.
     */
    public void openCroppedImage(Uri imageUri) {
        // Set before loading, so a convert started from now on saves the cropped file.
        imageCropped = true;
        if (imageLoadProgress != null) {
            imageLoadProgress.setVisibility(View.GONE);
        }
        // Hides the WebView and shows the ImageView, since the crop result is always shown through
        // svgImage.
        if (webView != null && svgImage != null) {
            webView.setVisibility(View.GONE);
            svgImage.setVisibility(View.VISIBLE);
        }
        croppedImageUri = imageUri;
        // Uses Glide's default loader, not the SVG pipeline of openWithGlide. Returning false from
        // both callbacks lets Glide apply its normal resource or error handling to svgImage.
        Glide.with(this).load(croppedImageUri)
                .listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable>
                            target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Records the Uri of the image that was actually loaded.
                        croppedImageUri = model;
                        return false;
                    }
                })
                .into(svgImage);
        addFileImage.setVisibility(View.GONE);
    }

    /**
     * Loads the svg image into the image view.
     *
     * @param uri to show.
     */
    public void openWithGlide(final Uri uri) {
        // The menu is rebuilt here and in both callbacks because uri is set now and may be cleared
        // on failure.
        invalidateOptionsMenu();
        this.uri = uri;
        if (imageLoadProgress != null) {
            imageLoadProgress.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.setVisibility(View.GONE);
            svgImage.setVisibility(View.VISIBLE);
        }
        addFileImage.setVisibility(View.GONE);
        // Glide 3 generic request: the Uri is read as an InputStream, decoded by SvgDecoder into
        // an SVG and transcoded to a PictureDrawable. DiskCacheStrategy.SOURCE writes the raw
        // stream with StreamEncoder, and FileToStreamDecoder reads cached copies back through
        // SvgDecoder.
        Glide.with(this)
                .using(Glide.buildStreamModelLoader(Uri.class, this), InputStream.class)
                .from(Uri.class)
                .as(SVG.class)
                .transcode(new SvgDrawableTranscoder(), PictureDrawable.class)
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<SVG>(new SvgDecoder()))
                .decoder(new SvgDecoder())
                .animate(android.R.anim.fade_in)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .load(uri)
                .listener(new RequestListener<Uri, PictureDrawable>() {
                    @Override
                    public boolean onException(Exception error, final Uri uri, Target<PictureDrawable> target,
                                               boolean isFirstResource) {
                        // A failed decode restores the placeholder and offers the web view engine
                        // for the failing Uri. It also clears the uri field, so the menu and save
                        // paths treat the screen as empty. Returning false lets Glide still run
                        // its own error handling.
                        addFileImage.setVisibility(View.VISIBLE);
                        svgImage.setVisibility(View.GONE);
                        onErrorUseWebView(uri);
                        setSaveEnabled(false);
                        ImageConverterActivity.this.uri = null;
                        invalidateOptionsMenu();
                        svgImage.setImageDrawable(null);
                        imageLoadProgress.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final PictureDrawable pictureDrawable,
                                                   Uri uri,
                                                   Target<PictureDrawable> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        invalidateOptionsMenu();
                        // Keeps the decoded drawable for saveFile, cropImage and the size dialog;
                        // only here do the buttons become usable on the Glide engine.
                        ImageConverterActivity.this.pictureDrawable = pictureDrawable;
                        addFileImage.setVisibility(View.GONE);
                        setSaveEnabled(true);
                        imageLoadProgress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(svgImage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FILE_NAME, fileName);
        outState.putBoolean(IMAGE_CROPPED, imageCropped);
        outState.putParcelable(IMAGE_CROPPED_URI, croppedImageUri);
        outState.putBoolean(IMAGE_WAS_SAVED, imageWasSaved);
        // Lets onCreate reopen the file. The crop flag and scale saved next to it are read back
        // after that reopen, which would otherwise reset them.
        outState.putParcelable(URL_DATA, uri);
        outState.putFloat(SCALE_FACTOR, scaleFactor);
    }

    /**
     * Crops the image loaded in the library.
     *
     * @param uriToCrop uri to crop.
     */
    public void cropImage(Uri uriToCrop) {
        final ProgressDialog progressDialogRender = ProgressDialog.show(
                this,
                getString(R.string.loading_text),
                getString(R.string.rendering_file),
                true);
        Observable<Uri> generateUriFile;
        // Follows the same engine choice as openSVG. The Glide path renders pictureDrawable at the
        // current scale with the background settings, the web view path renders the WebView, and
        // either emits the Uri of the rendered file.
        if (!converterPreferences.hasWebViewOption()) {
            generateUriFile = svgGeneration.getUriFileFromSvgLibrary(this,
                    pictureDrawable, uriToCrop, scaleFactor, getSVGRequest(),
                    converterPreferences.hasBackgroundColor(), converterPreferences.getSavedBackgroundColor());
        } else {
            generateUriFile = svgGeneration.getUriFileFromWebView(this, webView);
        }
        compositeSubscription.add(generateUriFile
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        progressDialogRender.show();
                    }
                })
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        progressDialogRender.dismiss();
                    }
                })
                .subscribe(new Action1<Uri>() {
                    @Override
                    public void call(Uri uri) {
                        setSaveEnabled(true);
                        // Wraps the rendered Uri in an Image with its other fields null or false
                        // and opens the crop screen at CropImageActivity.DEFAULT_SCALE_VALUE, not
                        // at scaleFactor.
                        Image image = new Image(uri.toString(), uri,
                                null, null, false, false, null);
                        startCropActivity(image, CropImageActivity.DEFAULT_SCALE_VALUE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Hides the spinner before showing crop_error, in case a load left it
                        // visible.
                        if (imageLoadProgress != null) {
                            imageLoadProgress.setVisibility(View.GONE);
                        }
                        showErrorMessage(getString(R.string.crop_error), getString(R.string.error_title));
                    }
                }));

    }

    /**
     * Starts crop image activity.
     *
     * @param image   to crop.
     * @param scaleValue current scale value.
     */
    public void startCropActivity(Image image, float scaleValue) {
        try {
            final File outputDir = getCacheDir();
            // createTempFile reserves a unique name in the cache directory. The empty file is
            // deleted again, so only its path goes on as the crop output Uri.
            File outputFile = File.createTempFile("cropped", "cropped", outputDir);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            Uri destinationUri = Uri.fromFile(outputFile);
            final Intent cropIntent = new Intent(this, CropImageActivity.class);
            cropIntent.putExtra("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM", image);
            cropIntent.putExtra("CROP_IMAGE_URI_RESULT", destinationUri);
            cropIntent.putExtra("CROP_IMAGE_EXTRA_SCALE_VALUE", scaleValue);
            // Request code 203 routes the crop result to openCroppedImage via onActivityResult.
            startActivityForResult(cropIntent, 203);
        } catch (IOException e) {
            // An IOException while creating the temp file is reported with
            // upload_file_creation_error through onFormatError.
            onFormatError(getString(R.string.upload_file_creation_error));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes pending renders and saves so their main-thread callbacks do not run after
        // the screen is destroyed.
        compositeSubscription.clear();
    }

    @Override
    public void finishActivity() {
        // With a source uri, sets RESULT_FILE_OK with an SvgFile carrying the Uri, the current
        // date and whether a save succeeded. Without a uri it calls finish itself.
        if (uri != null) {
            SvgFile svgFile = new SvgFile(uri.toString(), uri, null,
                    new Date());
            svgFile.setWasSaved(imageWasSaved);
            Intent intent = new Intent();
            intent.putExtra("svg_file", svgFile);
            setResult(ShareActivity.RESULT_FILE_OK, intent);
        } else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With more than one fragment on the back stack, navigating up pops one and stays.
        // Otherwise it sets the result and closes the screen.
        int backStack = getSupportFragmentManager().getBackStackEntryCount();
        if (backStack > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finishActivity();
            finish();
        }
        return true;
    }

    /**
     * Handles the selected options menu item.
     *
     * @param item menu item selected.
     * @return always true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass sees the item first; unknown item ids are ignored and still reported as
        // handled.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_add) {
            addFile();
        } else if (item.getItemId() == R.id.action_settings) {
            openSettings(uri);
        } else if (item.getItemId() == R.id.action_size) {
            openImageSize();
        } else if (item.getItemId() == R.id.switch_to_multiple_select) {
            multipleSelectView();
        }
        return true;
    }

    public void multipleSelectView() {
        Intent intent = new Intent(this, ShareActivity.class);
        // CLEAR_TOP closes the activities above an existing ShareActivity in the task. The current
        // uri, when set, goes along as a VIEW intent, and this screen finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (uri != null) {
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
        }
        startActivity(intent);
        finish();
    }

    public void openImageSize() {
        // Needs both uri and pictureDrawable. The size item is only in menu_image_resize, which is
        // inflated when a uri is set and the web view engine is off; until the first drawable is
        // decoded it does nothing.
        if (pictureDrawable != null) {
            // Passes the drawable's intrinsic width and height with the current scale; the dialog
            // answers through onScaleSelectedPressed.
            SvgFile svgFile = new SvgFile(uri.toString(), uri, null, null);
            ImageSizeDialogFragment imageSizeDialogFragment = ImageSizeDialogFragment.
                    newIntent(svgFile, pictureDrawable.getIntrinsicWidth(),
                            pictureDrawable.getIntrinsicHeight(), scaleFactor);
            imageSizeDialogFragment.show(getSupportFragmentManager(), "FileSetupFragment");
        }
    }

    /**
     * Receive the scale value from the Activity or fragment.
     *
     * @param scaleFactor current Scale factor selected.
     */
    @Override
    public void onScaleSelectedPressed(float scaleFactor, boolean saveImage) {
        // The new scale holds until the next openSVG resets it. With saveImage set it exports at
        // once through saveFile, which saves nothing if no drawable is present.
        this.scaleFactor = scaleFactor;
        if (saveImage) {
            saveFile(uri);
        }
    }

}
