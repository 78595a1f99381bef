/*
 * Shows a dialog where the user types a width and height for a crop aspect ratio, or picks one of
 * four preset pairs, and hands the two integers to the hosting context. The factory method stores
 * the starting ratio in the fragment arguments. onCreateDialog prefills the two fields from those
 * arguments and wires the preset buttons, then setEditListeners attaches watchers that mark
 * out-of-range text with an error. The confirm button checks those error marks and the text
 * lengths before parsing, so the fields' error state is what carries the validation result from
 * the watchers to the button. The host gets the ratio only if onAttach found that it implements
 * OnRatioSelectedListener.
 */
package velvovan.svgtopngconverter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.cropper.CropImageActivity;

public class SetCustomAspectRatioFragment extends DialogFragment {

    /**
     * Argument keys read back in onCreateDialog; when a key is missing,
     * CropImageActivity.DEFAULT_RATIO is used instead.
     */
    public static final String RATIO_WIDTH_PARAM = "RATIO_WIDTH_PARAM";
    public static final String RATIO_HEIGHT_PARAM = "RATIO_HEIGHT_PARAM";
    public static final String URI = "uri";

    public static final String TAG = "SetCustomAspectRatioFragment";

    private EditText widthCrop;
    private EditText heightCrop;
    /**
     * Set in onAttach when the host context implements the interface; otherwise it stays null, and
     * confirming then only closes the dialog.
     */
    private OnRatioSelectedListener onRatioSelectedListener;

    /**
     * Called with the parsed width and height once all of the confirm button's checks pass.
     */
    public interface OnRatioSelectedListener {
        void onRatioSelected(int ratioWidth, int ratioHeight);
    }

    /**
     * Builds the dialog with the Uri and starting ratio in its arguments bundle, which survives
     * fragment recreation, so onCreateDialog can prefill from it again.
     */
    public static SetCustomAspectRatioFragment onNewIntent(Uri uri, int ratioWidth, int ratioHeight) {
        SetCustomAspectRatioFragment fragment = new SetCustomAspectRatioFragment();

        Bundle data = new Bundle();
        data.putParcelable(URI, uri);
        data.putInt(RATIO_WIDTH_PARAM, ratioWidth);
        data.putInt(RATIO_HEIGHT_PARAM, ratioHeight);
        fragment.setArguments(data);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.set_custom_ratio_size, null);

        widthCrop = view.findViewById(R.id.width_info);
        heightCrop = view.findViewById(R.id.height_info);

        // Without arguments the fields keep whatever text the inflated layout holds.
        if (getArguments() != null) {
            int widthRatio = getArguments().getInt(RATIO_WIDTH_PARAM, CropImageActivity.DEFAULT_RATIO);
            int heightRatio = getArguments().getInt(RATIO_HEIGHT_PARAM, CropImageActivity.DEFAULT_RATIO);

            // These values are written before setEditListeners runs, so they are not range-checked
            // until the user edits a field or presses a preset.
            widthCrop.setText(String.valueOf(widthRatio));
            heightCrop.setText(String.valueOf(heightRatio));

            // Moving the cursor to the end lets the user keep typing after the prefilled digits.
            widthCrop.setSelection(widthCrop.getText().length());
            heightCrop.setSelection(heightCrop.getText().length());
        }

        Button aspect_4_3     = view.findViewById(R.id.button4_3);
        Button aspect_3_4     = view.findViewById(R.id.button3_4);
        Button aspect_9_16    = view.findViewById(R.id.button9_16);
        Button aspect_16_9    = view.findViewById(R.id.button16_9);

        // Each preset writes both fields. The watchers are attached by the time a click can
        // happen, so each write reruns the range check; 4 and 3 both fall inside 1..10000, so any
        // earlier error is cleared.
        aspect_4_3.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                widthCrop.setText("4");
                widthCrop.setSelection(widthCrop.getText().length());
                heightCrop.setText("3");
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });

        aspect_3_4.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                widthCrop.setText("3");
                widthCrop.setSelection(widthCrop.getText().length());
                heightCrop.setText("4");
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });

        aspect_9_16.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                widthCrop.setText("9");
                widthCrop.setSelection(widthCrop.getText().length());
                // The 16 comes from a string resource; setText with a resource id shows that
                // string.
                heightCrop.setText(R.string.number_16);
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });

        aspect_16_9.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                widthCrop.setText(R.string.number_16);
                widthCrop.setSelection(widthCrop.getText().length());
                heightCrop.setText("9");
                heightCrop.setSelection(heightCrop.getText().length());
            }
        });

        // Upper bounds passed to the watchers: 10001 gets the max error, while 10000 itself is
        // accepted.
        final int maxWidthRatio  = 10000;
        final int maxHeightRatio = 10000;

        setEditListeners(maxWidthRatio, maxHeightRatio);


        builder.setView(view)
                .setPositiveButton(R.string.resize_and_crop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no listener the button only dismisses.
                        if (onRatioSelectedListener != null) {
                            // An error left by a watcher blocks confirmation. Empty text never
                            // clears an error, so a field that was emptied keeps its last mark.
                            if(widthCrop.getError() == null && heightCrop.getError() == null ) {
                                // Lengths 1 to 6 keep the value at most 999999, so
                                // Integer.parseInt cannot overflow. An empty field or longer text
                                // shows the invalid-data toast instead.
                                if (widthCrop.getText().toString().length() > 0 && widthCrop.getText().toString().length() < 7 && heightCrop.getText().toString().length() > 0 && heightCrop.getText().toString().length() < 7) {
                                    int ratioWidth = Integer.parseInt(widthCrop.getText().toString());
                                    int ratioHeight = Integer.parseInt(heightCrop.getText().toString());

                                    onRatioSelectedListener.onRatioSelected(ratioWidth, ratioHeight);
                                } else {
                                    Toast.makeText(getContext(), R.string.invalid_data_crop_ratio, Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(getContext(), R.string.invalid_data_crop_ratio, Toast.LENGTH_LONG).show();
                            }
                        }
                        // The dialog closes in every case, including after a rejection toast, so
                        // the user must reopen it to retry.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel sends no callback to the host.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Attaches one watcher per field that, on every text change, sets or clears that field's error
     * according to the value's range. The confirm handler later relies on those marks.
     */
    public void setEditListeners(final int maxWidthRatio, final int maxHeightRatio) {
        widthCrop.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text of 1 to 6 characters is parsed as a long and compared. With a max of 10000,
                // 10001 gets the max-width error, 0 gets the invalid one, and 250 clears the
                // error. Seven or more characters get the max message without parsing, and empty
                // text leaves the error unchanged.
                if (widthCrop.getText().toString().length() > 0 && widthCrop.getText().toString().length() < 7  ) {
                    long ratioWidth = Long.parseLong(widthCrop.getText().toString());
                    if (ratioWidth > maxWidthRatio) {
                        widthCrop.setError(getString(R.string.max_ratio_width) + maxWidthRatio);
                    } else if (ratioWidth <= 0) {
                        widthCrop.setError(getString(R.string.invalid_ratio_width));
                    }else{
                        widthCrop.setError(null);
                    }
                }else if(widthCrop.getText().toString().length() >= 7){
                    widthCrop.setError(getString(R.string.max_ratio_width) + maxHeightRatio);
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
                // Follows the same length rules as the width watcher: 1234567 is flagged without
                // parsing, and an emptied field keeps its previous error.
                if (heightCrop.getText().toString().length() > 0 && heightCrop.getText().toString().length() < 7) {

                    long ratioHeight = Long.parseLong(heightCrop.getText().toString());
                    // A value above maxHeightRatio gets the max-height message, and 0 the
                    // invalid-height one.
                    if (ratioHeight > maxHeightRatio) {
                        heightCrop.setError(getString(R.string.max_ratio_height) + maxHeightRatio);
                    } else if (ratioHeight <= 0) {
                        heightCrop.setError(getString(R.string.invalid_ratio_height));
                    }else{
                        heightCrop.setError(null);
                    }
                }else if(heightCrop.getText().toString().length() >= 7 ){
                    heightCrop.setError(getString(R.string.max_ratio_height) + maxHeightRatio);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that doesn't implement the interface raises ClassCastException, which is
            // ignored, so the dialog still opens with a null listener.
            onRatioSelectedListener = (OnRatioSelectedListener) context;
        } catch (ClassCastException e) {
        }
    }

}
