/*
 * Shows one image in a crop view and lets the user pick a crop shape, aspect ratio, exact size,
 * scale and corner rounding, then writes the cropped bitmap to a file and returns its uri as the
 * activity result. onCreate takes the image and scale from the launching intent, or from the saved
 * bundle after recreation, wires every control in setButtons and starts an async load of the
 * resized uri, falling back to the original. Glide reads the real pixel size into imageWidth and
 * imageHeight, and the custom-size and max-size controls wait for it. Dialog callbacks change the
 * crop view in place. The Done and Save buttons request the cropped bitmap, and
 * onGetCroppedImageComplete saves it on an IO thread and finishes with result code 203.
 */
package velvovan.svgtopngconverter.cropper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.svgtopngconverter.ImageConverterActivity;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.SettingsActivity;
import velvovan.svgtopngconverter.app_data.AbstractActivity;
import velvovan.svgtopngconverter.dialogs.SetCustomAspectRatioFragment;
import velvovan.svgtopngconverter.dialogs.SetCustomCropDataFragment;
import velvovan.svgtopngconverter.dialogs.SetRoundFactorWithOptionsDialog;
import velvovan.svgtopngconverter.dialogs.SetScaleFactorFragment;
import velvovan.svgtopngconverter.model.Image;
import velvovan.svgtopngconverter.model.ImageInfo;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;
import velvovan.svgtopngconverter.svgFileGeneration.SvgFileGenerationImp;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.SerialSubscription;

/**
 * Receives callbacks from the crop view and from four dialogs. The three onSelectPressed overloads
 * differ only by parameters: (float, boolean) comes from the scale dialog, (int, int, CropShape)
 * from the custom size dialog, and (float) from the round corner dialog.
 */
public class CropImageActivity extends AbstractActivity
        implements SetCustomCropDataFragment.OnSizeSelectedListener, SetCustomAspectRatioFragment.OnRatioSelectedListener,
        CropImageView.OnGetCroppedImageCompleteListener, CropImageView.OnSetImageUriCompleteListener,
        CropImageView.OnSaveCroppedImageCompleteListener, SetScaleFactorFragment.OnScaleFactorSelectedListener,
        SetRoundFactorWithOptionsDialog.OnRoundFactorSelectedListener {

    public static final String TAG = "CropImageActivity";

    /**
     * The bundle keys below are written in onSaveInstanceState and read back in onCreate, so a key
     * added to one method must be added to the other.
     */
    public static final String SCALE_VALUE = "scale_value";

    public static final String IMAGE_PARAM = "IMAGE_PARAM";

    public static final String EDITED_RECTANGLE_SIZE = "edited_rectangle_size";

    public static final String INITIAL_RECTANGLE = "initial_rectangle";

    public static final String IMAGE_WIDTH = "image_width";

    public static final String IMAGE_HEIGHT = "image_height";

    public static final String SAVE_FILE_ON_HARD = "save_file_on_hard";

    public static final String NEW_URI = "new_uri";

    public static final String WIDTH_RATIO = "WIDTH_RATIO";

    public static final String HEIGHT_RATIO = "HEIGHT_RATIO";

    public static final String SET_CROP_AREA = "SET_CROP_AREA";

    public static final String ROUND_CORNER_VALUE = "ROUND_CORNER_VALUE";

    /**
     * Request code checked in onActivityResult; an OK result carrying this code replaces the
     * displayed image with the returned uri.
     */
    public static final int RESULT_CODE = 90;

    /**
     * Fallback for both ratio terms, so the custom ratio dialog opens at 1:1 until the user picks
     * another ratio.
     */
    public static final int DEFAULT_RATIO = 1;

    /**
     * Used when neither the intent nor the bundle gives a scale, when a stored scale is negative,
     * and after an image is replaced in onActivityResult.
     */
    public static final int DEFAULT_SCALE_VALUE = 100;

    private CropImageView mCropImageView;

    /**
     * Set only in onActivityResult when a new image uri arrives, and carried across recreation
     * through the bundle.
     */
    public Uri mNewUri;

    /**
     * Source image; its resized uri, when present, takes priority over the original for display
     * and size lookup, while scaling always starts from the original uri.
     */
    private Image image;

    private ProgressDialog mProgress;

    /**
     * Holds the single save pipeline started by onGetCroppedImageComplete; setting a new
     * subscription unsubscribes the previous one, so at most one save runs at a time.
     */
    private SerialSubscription mSerialSubscription;

    /**
     * Pixel width from Glide, 0 until the first load finishes; the custom-size and max-size
     * controls do nothing while it is 0.
     */
    private int imageWidth;

    private int imageHeight;

    /**
     * Chosen by the button that started the crop: false for Done and true for Save. It is read
     * later, when the cropped bitmap arrives, to decide whether the file goes to the pictures
     * folder and whether to show the saved toast.
     */
    private boolean saveFile;

    /**
     * Last scale chosen in the scale dialog, passed back to that dialog as its starting value.
     */
    private float scaleValue;

    private TextView imageInfo;

    private TextView cropImageInfo;

    private View imageInfoContainer;

    private int heightRatio;

    private int widthRatio;

    private boolean setCropArea;

    /**
     * Corner factor for ROUND_CORNER crops. It starts from preferences, the round corner dialog
     * updates it, and it is passed to the save step so the written file matches the overlay.
     */
    private float roundCornersValue;

    /**
     * Collects the resize jobs from saveAndScaleImage; onDestroy clears it, which unsubscribes
     * them and dismisses their progress dialogs.
     */
    private CompositeSubscription compositeSubscription;

    /**
     * Last area set through the custom size dialog, reused as the starting area when that dialog
     * opens again.
     */
    private Rect croppedRect;

    /**
     * Crop rect captured right after each successful image load; unchecking the custom or max-size
     * option puts this rect back.
     */
    private Rect initialRect;

    private SvgFileOptionPreferences svgFileOptionPreferences;

    private SvgFileGenerationImp svgFileGenerationImp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        //compositeSubscription
        compositeSubscription = new CompositeSubscription();
        //textView Info for image Size
        imageInfo = findViewById(R.id.original_picture_size);
        //textView Info for Save Picture Size
        cropImageInfo = findViewById(R.id.picture_size_crop);
        //main info
        imageInfoContainer = findViewById(R.id.file_size_container);
        // Selecting the text views lets them scroll as a marquee, if the layout sets marquee
        // ellipsizing, so long size texts stay readable.
        imageInfo.setSelected(true);
        cropImageInfo.setSelected(true);
        //Shared Preferences
        svgFileOptionPreferences = SvgFileOptionPreferences.newInstance();
        //svgFileGenerationImp
        svgFileGenerationImp = new SvgFileGenerationImp();
        //Set statusBar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(Color.argb(255, 28, 28, 28));
        }
        //create SerialSubscription
        mSerialSubscription = new SerialSubscription();
        //Get Previous State
        if (savedInstanceState == null) {
            // Fresh start: empty rects, unknown size (0×0), scale 100, free 1:1 ratio, and the
            // corner factor taken from user preferences.
            croppedRect = new Rect();
            initialRect = new Rect();
            imageWidth = 0;
            imageHeight = 0;
            saveFile = false;
            mNewUri = null;
            scaleValue = DEFAULT_SCALE_VALUE;
            setCropArea = false;
            widthRatio = DEFAULT_RATIO;
            heightRatio = DEFAULT_RATIO;
            roundCornersValue = svgFileOptionPreferences.getRoundCornerFactor();
        } else {
            //previous State
            scaleValue = savedInstanceState.getFloat(SCALE_VALUE, DEFAULT_SCALE_VALUE);
            image = savedInstanceState.getParcelable(IMAGE_PARAM);
            croppedRect = savedInstanceState.getParcelable(EDITED_RECTANGLE_SIZE);
            initialRect = savedInstanceState.getParcelable(INITIAL_RECTANGLE);
            imageWidth = savedInstanceState.getInt(IMAGE_WIDTH);
            imageHeight = savedInstanceState.getInt(IMAGE_HEIGHT);
            saveFile = savedInstanceState.getBoolean(SAVE_FILE_ON_HARD, false);
            mNewUri = savedInstanceState.getParcelable(NEW_URI);
            setCropArea = savedInstanceState.getBoolean(SET_CROP_AREA, false);
            widthRatio = savedInstanceState.getInt(WIDTH_RATIO, DEFAULT_RATIO);
            heightRatio = savedInstanceState.getInt(HEIGHT_RATIO, DEFAULT_RATIO);
            // After recreation the restored size is shown at once, before Glide reports it again.
            roundCornersValue = savedInstanceState.getFloat(ROUND_CORNER_VALUE);
            //Set Photo Info
            setPhotoInfo();
        }
        //Progress dialog
        mProgress = new ProgressDialog(this);
        // Horizontal style with max 1, so the dialog reads either 0 or done; the crop path only
        // shows and dismisses it.
        mProgress.setMessage(getString(R.string.loading_label));
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.setIndeterminate(false);
        mProgress.setProgress(0);
        mProgress.setMax(1);
        //Image Container
        mCropImageView = findViewById(R.id.cropImageView);
        //set intents
        Intent intent = getIntent();
        // The intent's image and scale are taken on first creation only. After recreation the
        // image and scale restored from the bundle above are kept.
        if (savedInstanceState == null) {
            // Both extras are read by their literal key strings; a missing image extra leaves
            // image null, and the uri lookup below then fails.
            image = intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM");
            scaleValue = intent.getFloatExtra("CROP_IMAGE_EXTRA_SCALE_VALUE", DEFAULT_SCALE_VALUE);
        }
        //set buttons
        setButtons();
        //set the Image, also after recreation, since the crop view keeps no state of its own
        if (image.getResizedUri() != null) {
            mCropImageView.setImageUriAsync(image.getResizedUri());
        } else {
            mCropImageView.setImageUriAsync(image.getOriginalUri());
        }
        //Set the listeners
        mCropImageView.setOnGetCroppedImageCompleteListener(this);
        mCropImageView.setOnSetImageUriCompleteListener(this);
        //Load the image size info
        getImageInfo(image);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every field restored in onCreate is written here; the crop view's own rect and rotation
        // are not saved.
        super.onSaveInstanceState(outState);
        outState.putParcelable(IMAGE_PARAM, image);
        outState.putParcelable(EDITED_RECTANGLE_SIZE, croppedRect);
        outState.putParcelable(INITIAL_RECTANGLE, initialRect);
        outState.putInt(IMAGE_WIDTH, imageWidth);
        outState.putInt(IMAGE_HEIGHT, imageHeight);
        outState.putBoolean(SAVE_FILE_ON_HARD, saveFile);
        outState.putParcelable(NEW_URI, mNewUri);
        outState.putFloat(SCALE_VALUE, scaleValue);
        outState.putBoolean(SET_CROP_AREA, setCropArea);
        outState.putInt(WIDTH_RATIO, widthRatio);
        outState.putInt(HEIGHT_RATIO, heightRatio);
        outState.putFloat(ROUND_CORNER_VALUE, roundCornersValue);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing the save pipeline triggers its doOnUnsubscribe, which dismisses the
        // progress dialog before the window goes away; clearing the composite does the same for
        // any resize job.
        super.onDestroy();
        //mSerialSubscription
        mSerialSubscription.unsubscribe();
        //compositeSubscription
        compositeSubscription.clear();
    }

    /**
     * Loads the image at full resolution (SIZE_ORIGINAL in both directions) only to learn its
     * size. For a 1920×1080 file, onResourceReady sets imageWidth 1920 and imageHeight 1080 and
     * updates the label. On failure the fields keep their old values. Both listener methods return
     * false, so Glide carries on with its normal handling.
     */
    public void getImageInfo(Image image) {
        Uri uri = getUriFromImage(image);
        Glide.with(this)
                .load(uri)
                .asBitmap()
                .listener(new RequestListener<Uri, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        imageWidth = resource.getWidth();
                        imageHeight = resource.getHeight();
                        setPhotoInfo();
                        return false;
                    }
                })
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

    }

    /**
     * The photo_info string is formatted with width then height, so its placeholders must follow
     * that order.
     */
    private void setPhotoInfo() {
        imageInfo.setText(getString(R.string.photo_info, imageWidth, imageHeight));
    }

    /**
     * Wires every control once per creation. The free-shape option is checked at the end, so a new
     * screen always starts unconstrained.
     */
    public void setButtons() {
        //ResultImageView
        ImageView mImageView = findViewById(R.id.resultImageView);
        //Set backdrop background
        mImageView.setBackgroundResource(R.drawable.backdrop);
        //Rotate Buttons
        ImageButton rotateStart = findViewById(R.id.buttonRotateLeft);
        ImageButton rotateEnd = findViewById(R.id.buttonRotateRight);
        // The size label container is visible only when the size-info preference is on, and the
        // live touch updates are installed only in that case.
        imageInfoContainer.setVisibility(svgFileOptionPreferences.hasSizeInfo() ? View.VISIBLE : View.GONE);
        if (svgFileOptionPreferences.hasSizeInfo()) {
            //crop view TouchListener
            mCropImageView.mCropOverlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves the touch to the overlay, so dragging still moves the
                    // crop area while the label refreshes on each event.
                    setWidthAndHeightInfo(cropImageInfo);
                    return false;
                }
            });
            //set width and height info
            mCropImageView.setOnSetImageUriCompleteListener(this);
        }
        //OnClick rotate left
        rotateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation changes the crop rect's width and height, so the size label is
                // refreshed right after.
                mCropImageView.rotateImage(-90);
                setWidthAndHeightInfo(cropImageInfo);
            }
        });
        //OnClick rotate right
        rotateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropImageView.rotateImage(90);
                setWidthAndHeightInfo(cropImageInfo);
            }
        });
        //fill crop image Button
        ImageButton cropImage = findViewById(R.id.buttonDone);
        cropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done crops without saving to the pictures folder. The bitmap comes back
                // asynchronously in onGetCroppedImageComplete, which reads saveFile, so the flag
                // must be set before the request.
                saveFile = false;
                showProgress(true);
                //start get Cropped Image Async
                mCropImageView.getCroppedImageAsync();
            }
        });
        //fill Save image Button
        ImageButton saveImage = findViewById(R.id.buttonSave);
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs the same path as Done but with saveFile true, so the file also goes to
                // the pictures folder and a toast confirms it.
                saveFile = true;
                showProgress(true);
                //start get Cropped Image Async
                mCropImageView.getCroppedImageAsync();
            }
        });
        //Buttons Crop View
        RadioButton customCrop = findViewById(R.id.custom_value);
        customCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The crop view may not have a rect before the first load, and then the click is
                // ignored.
                if (mCropImageView == null || mCropImageView.getCropRect() == null) {
                    return;
                }
                //get Current Crop rect
                Rect cropArea;
                // A previous custom area is reused only when it has a positive height. For
                // example, after choosing 400×300 the dialog reopens with that rect instead of
                // whatever the user has dragged since.
                if (croppedRect == null || croppedRect.height() <= 0) {
                    cropArea = mCropImageView.getCropRect();
                } else {
                    cropArea = croppedRect;
                }
                //Disable the Auto Zoom
                mCropImageView.setAutoZoomEnabled(false);
                // The dialog opens only once Glide has reported the size, because
                // setCropWidthAndHeight centers the area on imageWidth and imageHeight. Auto zoom
                // stays off until the dialog's cancel turns it back on.
                if (image != null && imageHeight > 0 && imageWidth > 0) {
                    Uri uri = getUriFromImage(image);
                    SetCustomCropDataFragment setCustomCropDataFragment = SetCustomCropDataFragment
                            .onNewIntent(uri, cropArea);
                    setCustomCropDataFragment.show(getSupportFragmentManager(), "SetCustomCropDataFragment");
                }
            }
        });
        //Scale button resize image
        Button scaleSizeButton = findViewById(R.id.resize_image);
        scaleSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative stored scale is reset to 100 before the dialog opens.
                if (scaleValue < 0) {
                    scaleValue = DEFAULT_SCALE_VALUE;
                }
                SetScaleFactorFragment scaleFactorFragment = SetScaleFactorFragment
                        .onNewIntent(image.getOriginalUri(), false, scaleValue);
                scaleFactorFragment.show(getSupportFragmentManager(), "SetScaleFactorFragment");
            }
        });
        //Custom CheckedChange Listener
        customCrop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Leaving the custom option restores a plain rectangle. The rect is reset and then
                // set to the one captured at load time when it has a positive size, with auto zoom
                // off so the view does not zoom while the rect changes.
                if (!b) {
                    //Disable the Auto Zoom
                    mCropImageView.setAutoZoomEnabled(false);
                    //Set Rectangle Shape
                    mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                    //Reset CropRect
                    mCropImageView.resetCropRect();
                    if (initialRect.width() > 0 && initialRect.height() > 0) {
                        mCropImageView.setCropRect(initialRect);
                    }
                    //Enable the Auto Zoom
                    mCropImageView.setAutoZoomEnabled(true);
                }
            }
        });
        //OnClick might checked
        RadioButton buttonSquare = findViewById(R.id.button_square);
        buttonSquare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Square and oval both lock a 1:1 ratio and differ only in the drawn shape.
                mCropImageView.setAspectRatio(1, 1);
                mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                mCropImageView.setFixedAspectRatio(true);
                setWidthAndHeightInfo(cropImageInfo);
            }
        });
        //OnClick might checked
        RadioButton buttonOval = findViewById(R.id.buttonOval);
        buttonOval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropImageView.setAspectRatio(1, 1);
                mCropImageView.setCropShape(CropImageView.CropShape.OVAL);
                mCropImageView.setFixedAspectRatio(true);
                setWidthAndHeightInfo(cropImageInfo);
            }
        });
        //OnClick might checked
        RadioButton buttonFree = findViewById(R.id.buttonFree);
        buttonFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free keeps whatever ratio was last set but no longer enforces it.
                mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                mCropImageView.setFixedAspectRatio(false);
                setWidthAndHeightInfo(cropImageInfo);
            }
        });
        //Set Might checked
        buttonFree.setChecked(true);
        //Settings Activity start load
        Button settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsScreen();
            }
        });
        //buttonClose Activities
        ImageButton buttonClose = findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //buttonCustomRatio
        RadioButton buttonCustomAspectRatio = findViewById(R.id.custom_ratio);
        buttonCustomAspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the last chosen ratio, 1:1 at first; the result arrives in
                // onRatioSelected.
                SetCustomAspectRatioFragment setCustomAspectRatioFragment = SetCustomAspectRatioFragment
                        .onNewIntent(image.getOriginalUri(), widthRatio, heightRatio);
                setCustomAspectRatioFragment.show(getSupportFragmentManager(), "SetCustomAspectRatioFragment");
            }
        });
        //Round Corners Option
        RadioButton roundCorner = findViewById(R.id.round_corner);
        roundCorner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The round corner option switches the shape before the dialog opens, so the
                // overlay already shows corners.
                showRoundCornerDialog();
            }
        });
        //max set crop rect
        RadioButton maxSizeButton = findViewById(R.id.max_size_button);
        maxSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs the loaded image size. A 1920×1080 image gives the rect (0, 0, 1920,
                // 1080), which selects the whole image.
                if (mCropImageView == null || mCropImageView.getCropRect() == null
                        || imageHeight <= 0 || imageWidth <= 0) {
                    return;
                }
                //Disable the Auto Zoom
                mCropImageView.setAutoZoomEnabled(false);
                //get currentCropRectangles
                Rect currentCropRectangle = mCropImageView.getCropRect();
                //Set crop rect with the original image ones
                currentCropRectangle.set(0, 0, imageWidth, imageHeight);
                //Set new crop rectangle
                mCropImageView.setCropRect(currentCropRectangle);
                //Enable the Auto Zoom
                mCropImageView.setAutoZoomEnabled(true);
                setWidthAndHeightInfo(cropImageInfo);

            }
        });
        //Check listener
        maxSizeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same reset as leaving the custom option: back to a rectangle and, when known,
                // the load-time rect.
                if (!b) {
                    //Disable the Auto Zoom
                    mCropImageView.setAutoZoomEnabled(false);
                    //Set Rectangle Shape
                    mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                    //Reset CropRect
                    mCropImageView.resetCropRect();
                    if (initialRect.width() > 0 && initialRect.height() > 0) {
                        mCropImageView.setCropRect(initialRect);
                    }
                    //Enable the Auto Zoom
                    mCropImageView.setAutoZoomEnabled(true);
                }
            }
        });
    }

    public void showRoundCornerDialog() {
        // The shape is set before the dialog opens and is kept whether or not a factor is chosen.
        mCropImageView.setCropShape(CropImageView.CropShape.ROUND_CORNER);
        SetRoundFactorWithOptionsDialog setRoundFactorWithOptionsDialog =
                SetRoundFactorWithOptionsDialog.onNewIntent(roundCornersValue);
        setRoundFactorWithOptionsDialog.show(getSupportFragmentManager(), "SetRoundFactorWithOptionsDialog");
    }

    /**
     * Same resized-first rule as the initial load in onCreate, so the size Glide reports belongs
     * to the image being shown.
     */
    private Uri getUriFromImage(Image image) {
        Uri uri;
        if (image.getResizedUri() != null) {
            uri = image.getResizedUri();
        } else {
            uri = image.getOriginalUri();
        }
        return uri;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Load and save listeners are attached for the visible period and cleared in onStop; the
        // cropped-image listener set in onCreate is left attached.
        mCropImageView.setOnSetImageUriCompleteListener(this);
        mCropImageView.setOnSaveCroppedImageCompleteListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCropImageView.setOnSetImageUriCompleteListener(null);
        mCropImageView.setOnSaveCroppedImageCompleteListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with RESULT_CODE replaces the image. The returned uri becomes both the
        // original and the resized uri, so later scaling starts from it. Scale goes back to 100
        // even when the uri is null.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_CODE) {
                Uri uri = data.getData();
                scaleValue = DEFAULT_SCALE_VALUE;
                if (uri != null && mCropImageView != null) {
                    image.setOriginalUri(uri);
                    image.setResizedUri(uri);
                    mNewUri = uri;
                    mCropImageView.setImageUriAsync(uri);
                    //get image Info
                    getImageInfo(image);
                }
            }
        } else if (resultCode == ImageConverterActivity.SETTINGS_SAVED) {
            // Returning from settings with SETTINGS_SAVED only re-reads the size-info preference
            // to show or hide the label container.
            setImageInfoVisibility();
        }
    }

    @Override
    public void onBackPressed() {
        // The base class handles the back press, and then the result is marked canceled and the
        // activity finished.
        super.onBackPressed();
        setResultCancel();
    }

    @Override
    public void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error) {
        // The output file uri must come in the launching intent. Without it, or on a crop error,
        // errorEvent closes the screen.
        Uri croppedFile = getIntent().getParcelableExtra("CROP_IMAGE_URI_RESULT");
        if (error != null || croppedFile == null) {
            errorEvent();
        } else {
            File file = new File(croppedFile.getPath());
            //filename
            String filename = "image_crop_";
            //get Pictures Path
            String picturesPath = svgFileOptionPreferences.getPicturesPath();
            //get Resources Array format
            String[] resourceFormat = getResources().getStringArray(R.array.settings_default_image);
            //to access the settings Image format
            String format = "png";
            // The preference holds an index into the format array; for example, index 1 picks the
            // second entry. An index outside the array keeps png.
            try {
                format = resourceFormat[svgFileOptionPreferences.getSelectedFormat()];
            } catch (IndexOutOfBoundsException error1) {
                //keep the default format
            }
            //subscribe one time
            mSerialSubscription.set(
                    svgFileGenerationImp.saveBitmapToFile(CropImageActivity.this,
                            saveFile, picturesPath,
                            filename, format, file, bitmap, mCropImageView.getCropShape(),
                            roundCornersValue)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnUnsubscribe(new Action0() {
                                @Override
                                public void call() {
                                    // This runs after completion or error and when the activity
                                    // is destroyed, so the progress dialog is always dismissed.
                                    // After errorEvent has dismissed it, this does nothing further.
                                    showProgress(false);
                                }
                            }).subscribe(new Action1<Uri>() {
                        @Override
                        public void call(Uri uri) {
                            //notify user his file was saved
                            if (saveFile) {
                                Toast.makeText(CropImageActivity.this,
                                        R.string.file_was_saved, Toast.LENGTH_LONG).show();
                            }
                            // The saved file's uri becomes the activity result, together with
                            // whether it was also saved to the pictures folder.
                            onFileCropListener(uri, saveFile);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            errorEvent();
                        }
                    })
            );
        }
    }

    @Override
    public void onSaveCroppedImageComplete(CropImageView view, Uri uri, Exception error) {
        // Called by the crop view's own save path; the result and finish go through setResult
        // below.
        setResult(uri, error);
    }

    /**
     * Set the result with the given uri or error and finish the activity.
     */
    protected void setResult(Uri uri, Exception error) {
        // An error gives the fixed code 204 and no error gives RESULT_OK; both return the crop
        // details and finish.
        int resultCode = error == null ? RESULT_OK : 204;
        setResult(resultCode, getResultIntent(uri, error));
        finish();
    }

    /**
     * set the result with cancelled resultcode
     */
    protected void setResultCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Create the {@link CropImage.ActivityResult} intent to be returned on finish
     */
    protected Intent getResultIntent(Uri uri, Exception error) {
        // The result carries the crop points, rect and rotation read from the view at finish time.
        CropImage.ActivityResult result =
                new CropImage.ActivityResult(uri, error, mCropImageView.getCropPoints(), mCropImageView.getCropRect(), mCropImageView.getRotatedDegrees());
        Intent intent = new Intent();
        intent.putExtra("CROP_IMAGE_EXTRA_RESULT", result);
        return intent;
    }

    @Override
    public void onSelectPressed(float scaleFactor, boolean saveImage) {
        // Scaling always starts from the original uri, so choosing 50 and then 200 scales the
        // original twice, not a copy scaled before.
        scaleValue = scaleFactor;
        saveAndScaleImage(image.getOriginalUri(), scaleFactor);
    }

    @Override
    public void onCancelPressed() {
        // Turns auto zoom back on; the custom size button switched it off before opening its
        // dialog.
        mCropImageView.setAutoZoomEnabled(true);
    }

    /**
     * @param cropFileInfo sets the Crop Width and Height info
     */
    private void setWidthAndHeightInfo(TextView cropFileInfo) {
        // Does nothing while the size-info preference is off; otherwise it shows the crop rect's
        // width and height as the crop view reports them.
        if (svgFileOptionPreferences.hasSizeInfo()) {
            if (cropFileInfo != null && mCropImageView != null && mCropImageView.getCropRect() != null) {
                String text = getString(R.string.crop_file_info, mCropImageView.getCropRect().width(),
                        mCropImageView.getCropRect().height());
                cropFileInfo.setText(text);
            }
        }
    }

    /**
     * Hide the progress, notify the user that the crop failed and close.
     */
    public void errorEvent() {
        // Any crop or save failure closes the screen after the toast, so the user returns to the
        // caller.
        showProgress(false);
        Toast.makeText(this, R.string.failed_crop, Toast.LENGTH_LONG)
                .show();
        finish();
    }

    /**
     * Show progress bar loading
     */
    public void showProgress(boolean isLoading) {
        // Safe to call before onCreate has built the dialog, since a null dialog is skipped.
        if (mProgress != null) {
            if (isLoading) {
                mProgress.show();
            } else {
                mProgress.dismiss();
            }
        }
    }

    /**
     * Return the cropped file uri and its saved state as result and finish.
     */
    public void onFileCropListener(Uri uriFile, boolean saveFile) {
        // Result code 203 returns the file uri as data and a file_saved flag that tells the caller
        // whether the Save button was used.
        Intent intent = new Intent();
        intent.putExtra("file_saved", saveFile);
        intent.setData(uriFile);
        setResult(203, intent);
        finish();
    }

    /**
     * Show a Dialog Error with a message for the user
     */
    public void showError(String errorMessage) {
        // The OK button has an empty handler, so it only closes the dialog, and the activity stays
        // open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage)
                .setPositiveButton(getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setIcon(R.drawable.ic_warning)
                .setTitle(getString(R.string.error_title));
        builder.create().show();
    }

    public void settingsScreen() {
        // The settings screen's result comes back in onActivityResult, where SETTINGS_SAVED
        // refreshes the size label visibility.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, OPEN_SETTINGS);
    }

    /**
     * @param width     width of Crop View
     * @param height    height of Crop View
     * @param cropShape RECTANGLE, OVAL, ROUND_CORNER
     */
    public void setCropWidthAndHeight(int width, int height, CropImageView.CropShape cropShape) {
        // Centers a width×height area on the image center. For a 1000×600 image and a 400×300
        // request the center is (500, 300), which gives the rect (300, 150, 700, 450). An odd
        // width such as 401 gives left 300 and right 701. No clamping is done, so 1200 wide on
        // that image starts at -100. The area is kept in croppedRect for the next dialog.
        if (mCropImageView != null) {
            //Disable the Auto Zoom
            mCropImageView.setAutoZoomEnabled(false);
            //Disable Fixed Aspect Ratio
            mCropImageView.setFixedAspectRatio(false);
            //Set the Crop View Shape
            mCropImageView.setCropShape(cropShape);
            //calculate the Pivot
            int left = Math.round((float) imageWidth / 2);
            int top = Math.round((float) imageHeight / 2);
            //calculate the crop Area
            int leftRect = left - width / 2;
            int topRect = top - height / 2;
            int rightRect = leftRect + width;
            int bottomRect = topRect + height;
            //crop area rectangle
            croppedRect = new Rect(leftRect, topRect, rightRect, bottomRect);
            //draw crop area
            mCropImageView.setCropRect(croppedRect);
            //Enable the Auto Zoom
            mCropImageView.setAutoZoomEnabled(true);
            //set Crop Rectangle Info
            setWidthAndHeightInfo(cropImageInfo);
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // Every successful load, including after rotation-free reloads from scaling, captures a
        // new initialRect. A load error ends the activity with result code 204.
        if (error == null) {
            initialRect = mCropImageView.getCropRect();
            //Set width an Height Info, first Time used
            setWidthAndHeightInfo(cropImageInfo, view);
        } else {
            setResult(null, error);
        }
    }

    /**
     * @param cropFileInfo sets the Crop Width and Height info
     */
    private void setWidthAndHeightInfo(TextView cropFileInfo, CropImageView cropImageView) {
        // Reads the rect from the view passed by the callback rather than from the field.
        if (svgFileOptionPreferences.hasSizeInfo()) {
            if (cropFileInfo != null && cropImageView != null && cropImageView.getCropRect() != null) {
                String text = getString(R.string.crop_file_info, cropImageView.getCropRect().width(),
                        cropImageView.getCropRect().height());
                cropFileInfo.setText(text);
            }
        }
    }

    @Override
    public void onSelectPressed(int widthPixel, int heightPixel, CropImageView.CropShape cropShape) {
        // Callback from the custom size dialog; the chosen shape is applied together with the
        // size.
        setCropWidthAndHeight(widthPixel, heightPixel, cropShape);
    }

    /**
     * @param uri   Image Uri
     * @param scale scale value
     */
    public void saveAndScaleImage(final Uri uri, float scale) {
        //set Filename
        String filename = "image_crop_";
        //check uri
        if (uri != null) {
            //get Pictures Path
            String picturesPath = svgFileOptionPreferences.getPicturesPath();
            //get Resources Array format
            String[] resourceFormat = getResources().getStringArray(R.array.settings_default_image);
            //to access the settings Image format
            String format = "png";
            // Same format lookup as the crop path: the preference index picks an entry, and png is
            // kept when it is out of range.
            try {
                format = resourceFormat[svgFileOptionPreferences.getSelectedFormat()];
            } catch (IndexOutOfBoundsException error) {
                //keep the default format
            }

            //set Progress style
            final ProgressDialog progress = new ProgressDialog(this);
            // This dialog is cancelable, unlike the crop one. It is shown on subscribe and
            // dismissed on unsubscribe, which happens on completion, on error and when onDestroy
            // clears the composite.
            progress.setCancelable(true);
            progress.setMessage(getString(R.string.resize_image_string));
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(false);
            progress.setProgress(0);
            progress.setMax(1);
            // save bitmap and notify user
            compositeSubscription.add(svgFileGenerationImp.scaleAndSaveImage(this, scale,
                    uri, false, picturesPath, filename, format)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            progress.show();
                        }
                    })
                    .doOnUnsubscribe(new Action0() {
                        @Override
                        public void call() {
                            progress.setProgress(1);
                            progress.dismiss();

                        }
                    }).subscribe(new Action1<ImageInfo>() {
                        // The scaled file becomes the resized uri and is loaded into the view.
                        // That load fires onSetImageUriComplete again, resetting initialRect, and
                        // Glide then re-reads the new pixel size.
                        @Override
                        public void call(ImageInfo imageInfo) {
                            //set new resized uri
                            image.setResizedUri(imageInfo.getUri());
                            //set resized Image
                            mCropImageView.setImageUriAsync(imageInfo.getUri());
                            //get Image Info
                            getImageInfo(image);
                            //Show Message that this done successfully
                            Toast.makeText(CropImageActivity.this,
                                    R.string.generated_successfully, Toast.LENGTH_SHORT).show();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed resize shows a dialog and keeps the screen open, unlike a
                            // failed crop, which finishes.
                            showError(getString(R.string.image_resize_failed));
                        }
                    })
            );

        } else {
            //show message dialog
            showError(getString(R.string.image_resize_failed));
        }
    }

    @Override
    public void onRatioSelected(int widthRatio, int heightRatio) {
        // The ratio is stored so the ratio dialog reopens with it, and the view is locked to that
        // ratio at once.
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        //FixedAspectRatio
        mCropImageView.setFixedAspectRatio(true);
        //set Aspect Ratio
        mCropImageView.setAspectRatio(this.widthRatio, this.heightRatio);
        //setWidth and Height
        setWidthAndHeightInfo(cropImageInfo);
    }

    @Override
    public void onSelectPressed(float value) {
        // Updates both the stored factor used when saving and the overlay, so the preview and the
        // saved file use the same rounding.
        roundCornersValue = value;
        if (mCropImageView.getCropOverlayView() != null) {
            mCropImageView.getCropOverlayView().setRoundCornerFactor(value);
        }
    }

    public void setImageInfoVisibility() {
        // Re-reads the preference after settings change, using the same rule as setButtons.
        imageInfoContainer.setVisibility(svgFileOptionPreferences.hasSizeInfo() ? View.VISIBLE : View.GONE);
    }
}
