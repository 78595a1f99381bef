/*
 * Shows a dialog where the user types one round corner factor, which is checked on every keystroke
 * and, on OK, written to SvgFileOptionPreferences for all files and passed to the hosting context.
 * roundCornerFactor is the shared value: onCreate seeds it, the text watcher updates it only with
 * accepted input, onSaveInstanceState keeps it across recreation, and the OK handler reads it. The
 * error marker on the input field doubles as the validity flag that gates OK.
 */
package velvovan.svgtopngconverter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.model.Image;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

/**
 * Dialog used to set the round corner factor applied to all files.
 */

public class SetRoundFactorWithOptionsDialog extends DialogFragment {
    public static final String TAG = "SetRoundFactorWithOptionsDialog";
    /**
     * Set in onAttach only when the host context implements the interface; otherwise it stays null
     * and OK closes the dialog without saving anything.
     */
    private OnRoundFactorSelectedListener mOnRoundFactorSelectedListener;


    /**
     * Argument key for the starting factor handed in by onNewIntent; ROUND_FACTOR is the separate
     * key used for saved instance state.
     */
    public static final String ROUND_FACTOR_FROM_INPUT = "param_round_factor_from_input";
    public static final String ROUND_FACTOR = "param_round_factor";

    public float roundCornerFactor;
    private EditText roundFactorInput;
    private SvgFileOptionPreferences svgFileOptionPreferences;


    /**
     * Stores the factor in the fragment arguments, which the framework restores when it recreates
     * the fragment.
     */
    public static SetRoundFactorWithOptionsDialog onNewIntent(float roundCropFactor) {

        SetRoundFactorWithOptionsDialog fragment = new SetRoundFactorWithOptionsDialog();
        Bundle data = new Bundle();
        data.putFloat(ROUND_FACTOR_FROM_INPUT, roundCropFactor);
        fragment.setArguments(data);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        svgFileOptionPreferences=SvgFileOptionPreferences.newInstance();

        // A fresh start reads the argument and falls back to Image.DEFAULT_ROUND_FACTOR when there
        // are no arguments or no key; a recreation takes the last accepted value from saved state
        // instead, so a factor typed before rotation is kept.
        if (savedInstanceState == null) {
            if(getArguments() != null)
                roundCornerFactor= getArguments().getFloat(ROUND_FACTOR_FROM_INPUT,Image.DEFAULT_ROUND_FACTOR);
            else roundCornerFactor=Image.DEFAULT_ROUND_FACTOR;

        } else {
            roundCornerFactor = savedInstanceState.getFloat(ROUND_FACTOR);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(ROUND_FACTOR,roundCornerFactor);
    }

    /**
     * Inflate the layout for this fragment
     */

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_round_crop_factor_crop_view, null);

        roundFactorInput = dialogView.findViewById(R.id.scaleFactor);

        // The text is set before the watcher below is attached, so this initial value is never
        // validated and leaves no error on the field.
        roundFactorInput.setText(String.valueOf(roundCornerFactor));
        roundFactorInput.setSelection(roundFactorInput.getText().length());

        roundFactorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // Accepts 1 to 4 characters, then a value from 1 to 500. For example "250"
                    // sets the factor to 250; "600" parses but is out of range, so the error is
                    // shown and the factor keeps its last accepted value; "12345" and even "500.0"
                    // fail the length test. Any rejected entry blocks OK because the error stays
                    // set.
                    if (s.toString().length() > 0 && s.toString().length() < 5) {
                        float inputValue = Float.parseFloat(s.toString());
                        if (inputValue <= 500 && inputValue >= 1) {
                            roundCornerFactor = Float.parseFloat(s.toString());
                            roundFactorInput.setError(null);
                        } else roundFactorInput.setError(getContext().getString(R.string.round_factor_error));
                    } else roundFactorInput.setError(getContext().getString(R.string.invalid_data));
                } catch (Exception e) {
                    // Text that cannot be parsed, such as ".", sets the factor back to 32 and is
                    // flagged, so OK saves nothing.
                    roundCornerFactor = Image.DEFAULT_ROUND_FACTOR;
                    roundFactorInput.setError(getContext().getString(R.string.invalid_data));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder
                .setView(dialogView)
                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The preference is written before the listener is told, and the dialog
                        // closes in every case.
                        if (mOnRoundFactorSelectedListener != null && roundFactorInput.getError()==null) {
                            svgFileOptionPreferences.setRoundCornerForAllFiles(roundCornerFactor);
                            mOnRoundFactorSelectedListener.onSelectPressed(roundCornerFactor);
                        }
                        dialog.dismiss();
                    }
                })

                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Interface to communicate with hosting activity.
     */
    public interface OnRoundFactorSelectedListener {
        void onSelectPressed(float data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs before onCreate; a failed cast is swallowed and leaves the listener null.
        try {
            mOnRoundFactorSelectedListener = (OnRoundFactorSelectedListener) context;
        } catch (ClassCastException e) {
            // The hosting context doesn't implement the listener; callbacks are skipped
        }
    }

}
