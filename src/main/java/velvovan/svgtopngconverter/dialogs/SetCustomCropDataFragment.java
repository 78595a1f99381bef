/*
 * Shows a dialog for entering a crop width and height in pixels and choosing a crop shape, then
 * hands them to the hosting context. onCreate seeds the crop rectangle and shape from the
 * arguments or from saved state. onCreateDialog prefills the fields from that rectangle and starts
 * getImageInfo, whose Glide callback learns the image size and only then installs watchers that
 * flag values at or below zero or above that size. The radio buttons and the confirm button share
 * the cropShape field, and the confirm button checks the watchers' error marks before parsing.
 * Results reach the host only if onAttach found that it implements OnSizeSelectedListener.
 */
package velvovan.svgtopngconverter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.cropper.CropImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class SetCustomCropDataFragment extends DialogFragment {
    public static final String URI = "uri";
    public static final String RECTANGLE = "rectangle";
    public static final String IMAGE_WIDTH = "scale_factor";
    public static final String IMAGE_HEIGHT = "scale_factor";
    public static final String EDITED_RECTANGLE = "edited_rectangle";
    public static final String CROP_SHAPE = "crop_shape";

    public static final String TAG = "SetCustomCropDataFragment";

    private EditText widthCrop;
    private EditText heightCrop;
    private TextView maxSizeInfo;
    /**
     * Shape sent with the confirmed size. It starts as RECTANGLE on a fresh start, is restored
     * from saved state otherwise, and is changed by the radio buttons.
     */
    private CropImageView.CropShape cropShape;
    private OnSizeSelectedListener mOnSizeSelectedListener;
    /**
     * Crop rectangle whose width and height prefill the fields; it comes from the arguments or,
     * after recreation, from saved state.
     */
    private Rect rect;
    /**
     * Pixel size of the decoded image, set when Glide delivers the bitmap; 0 on a fresh start
     * until then.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * onSelectPressed gets the parsed size and the current shape; onCancelPressed is called only
     * from the cancel button.
     */
    public interface OnSizeSelectedListener {
        void onSelectPressed(int newWidth, int newHeight, CropImageView.CropShape cropShape);
        void onCancelPressed();
    }

    /**
     * Puts the image Uri and the current crop rectangle in the arguments; getImageInfo loads the
     * Uri and onCreate reads the rectangle.
     */
    public static SetCustomCropDataFragment onNewIntent(Uri uri, Rect rect) {
        SetCustomCropDataFragment setCustomCropDataFragment = new SetCustomCropDataFragment();

        Bundle data = new Bundle();
        data.putParcelable(URI, uri);
        data.putParcelable(RECTANGLE, rect);
        setCustomCropDataFragment.setArguments(data);

        return setCustomCropDataFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so state comes from the arguments; otherwise the
        // values written by onSaveInstanceState are used.
        if (savedInstanceState == null) {
            imageWidth = 0;
            imageHeight = 0;

            if (getArguments() != null) {
                rect = getArguments().getParcelable(RECTANGLE);
            } else {
                // Without arguments an empty rectangle is used, which later skips the prefill
                // because its width and height are 0.
                rect = new Rect();
            }
            cropShape = CropImageView.CropShape.RECTANGLE;
        } else {
            rect = savedInstanceState.getParcelable(EDITED_RECTANGLE);
            imageWidth = savedInstanceState.getInt(IMAGE_WIDTH);
            imageHeight = savedInstanceState.getInt(IMAGE_HEIGHT);
            cropShape = (CropImageView.CropShape) savedInstanceState.getSerializable(CROP_SHAPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the rectangle and shape so onCreate can restore them when the fragment is
        // recreated.
        outState.putParcelable(EDITED_RECTANGLE, rect);
        outState.putSerializable(CROP_SHAPE, cropShape);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.set_custom_size_crop, null);

        widthCrop  = view.findViewById(R.id.width_info);
        heightCrop = view.findViewById(R.id.height_info);
        maxSizeInfo = view.findViewById(R.id.max_size_label);

        RadioButton buttonRectangle = view.findViewById(R.id.button_rectangle);
        RadioButton buttonRoundCorner = view.findViewById(R.id.round_corner);
        RadioButton circleButton = view.findViewById(R.id.circle_button);

        // The radio buttons only change cropShape; the value is read when the confirm button is
        // pressed.
        buttonRectangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropShape = CropImageView.CropShape.RECTANGLE;
            }
        });
        buttonRoundCorner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropShape = CropImageView.CropShape.ROUND_CORNER;
            }
        });
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropShape = CropImageView.CropShape.OVAL;

            }
        });

        // The image is loaded only when arguments exist; without them, no size limit or watchers
        // are ever set.
        if (getArguments() != null) {
            Uri uri = getArguments().getParcelable(URI);
            getImageInfo(uri);
        }

        builder.setView(view)
                .setPositiveButton(R.string.resize_and_crop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming needs both fields to be non-empty, free of errors and within
                        // the int range. Otherwise the dialog closes without a callback.
                        if(mOnSizeSelectedListener != null)
                            if (widthCrop.getError() == null && heightCrop.getError() == null
                                    && widthCrop.getText().length() > 0 && heightCrop.getText().length() > 0) {
                                try {
                                    int width = Integer.parseInt(widthCrop.getText().toString());
                                    int height = Integer.parseInt(heightCrop.getText().toString());
                                    // The shape passed is the one from the radio button clicked
                                    // last, or the initial or restored value if none was clicked.
                                    mOnSizeSelectedListener.onSelectPressed(width, height, cropShape);
                                } catch (NumberFormatException e) {
                                }
                            }
                        // The dialog closes whether or not the callback ran.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Unlike confirm, cancel always notifies the host, when there is one,
                        // before closing.
                        if(mOnSizeSelectedListener != null)
                            mOnSizeSelectedListener.onCancelPressed();
                        dialog.dismiss();
                    }
                });

        // Fields are prefilled only when both sides are positive: a 300x200 rectangle shows 300
        // and 200, while an empty one leaves both blank.
        if(rect.width() > 0 && rect.height() > 0) {
            widthCrop.setText(String.valueOf(rect.width()));
            widthCrop.setSelection(widthCrop.getText().length());

            heightCrop.setText(String.valueOf(rect.height()));
        }

        return builder.create();
    }

    /**
     * Decodes the image at full size to learn its pixel dimensions, then installs the range
     * checks. The load belongs to this fragment, so it is dropped once the dialog goes. On failure
     * no limits are set, and returning false leaves the error to Glide's default handling.
     */
    public void getImageInfo(Uri uri) {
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
                        // Kept in the fields as well; the watchers use the copies passed to
                        // setEditListeners.
                        imageWidth = resource.getWidth();
                        imageHeight = resource.getHeight();
                        setEditListeners(imageWidth, imageHeight);
                        // Returning false lets Glide go on with its normal delivery to the target.
                        return false;
                    }
                })
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    @SuppressLint("SetTextI18n")
    public void setEditListeners(final int imageWidth, final int imageHeight) {
        // Without arguments, neither the label nor the watchers are set.
        if (getArguments() != null) {
            String maxImageSize = getString(R.string.max_size_width_and_height, imageWidth, imageHeight);
            maxSizeInfo.setText(maxImageSize);
            widthCrop.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Empty text is skipped, so clearing the field keeps its last error. The text
                    // is parsed as a double, so a fractional value such as 12.5 can pass here; the
                    // confirm button's integer parse then throws, and no callback is sent.
                    if (widthCrop.getText().toString().length() > 0) {
                        double cropWidth = Double.parseDouble(widthCrop.getText().toString());
                        if (cropWidth > imageWidth) {
                            widthCrop.setError("Max crop width: " + imageWidth + " px");
                            widthCrop.setError(getString(R.string.max_crop_width, imageWidth));
                        } else if (cropWidth <= 0) {
                            widthCrop.setError(getString(R.string.invalid_data));
                        } else {
                            widthCrop.setError(null);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            heightCrop.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Same rules as the width watcher, bounded by imageHeight instead.
                    if (heightCrop.getText().toString().length() > 0) {

                        double cropHeight = Double.parseDouble(heightCrop.getText().toString());
                        // A height above imageHeight gets the max-height message, and 0 the
                        // invalid one.
                        if (cropHeight > imageHeight) {
                            heightCrop.setError(getString(R.string.max_crop_height, imageHeight));
                        } else if (cropHeight <= 0) {
                            heightCrop.setError(getString(R.string.invalid_data));
                        } else {
                            heightCrop.setError(null);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host without the interface raises ClassCastException, which is ignored; the
            // listener stays null, and both buttons only dismiss.
            mOnSizeSelectedListener = (OnSizeSelectedListener) context;
        } catch (ClassCastException e) {
        }
    }

}
