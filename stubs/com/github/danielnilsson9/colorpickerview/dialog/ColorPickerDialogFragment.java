// Small working replacement for the colour picker dialog library (not served by a registry): a
// preview and one slider per colour channel, built in code. OK hands the chosen colour to the
// host activity through ColorPickerDialogListener.
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialogFragment extends DialogFragment {

    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final String ARG_ID = "id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_OK = "ok";
    private static final String ARG_COLOR = "color";
    private static final String ARG_ALPHA = "alpha";

    private static final String[] CHANNEL_NAMES = {"Red", "Green", "Blue", "Alpha"};
    private static final int[] CHANNEL_SHIFTS = {16, 8, 0, 24};

    private int color;

    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText,
                                                        int initialColor, boolean showAlphaSlider) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, dialogId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_OK, okButtonText);
        args.putInt(ARG_COLOR, initialColor);
        args.putBoolean(ARG_ALPHA, showAlphaSlider);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final boolean showAlpha = args.getBoolean(ARG_ALPHA);
        color = args.getInt(ARG_COLOR);
        if (!showAlpha) {
            color |= 0xFF000000;
        }

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final View preview = new View(getActivity());
        preview.setBackgroundColor(color);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));

        // The stub builds plain channel sliders in code, three or four depending on the alpha
        // flag, where the library shows its own colour picker view with hue and saturation panels.
        for (int i = 0; i < (showAlpha ? 4 : 3); i++) {
            final int shift = CHANNEL_SHIFTS[i];
            TextView label = new TextView(getActivity());
            label.setText(CHANNEL_NAMES[i]);
            layout.addView(label);

            SeekBar seekBar = new SeekBar(getActivity());
            seekBar.setMax(255);
            seekBar.setProgress((color >>> shift) & 0xFF);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xFF << shift)) | (progress << shift);
                    preview.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(seekBar);
        }

        String okText = args.getString(ARG_OK);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setView(layout)
                .setPositiveButton(okText != null ? okText : getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() instanceof ColorPickerDialogListener) {
                                    ((ColorPickerDialogListener) getActivity())
                                            .onColorSelected(getArguments().getInt(ARG_ID), color);
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof ColorPickerDialogListener) {
            ((ColorPickerDialogListener) getActivity()).onDialogDismissed(getArguments().getInt(ARG_ID));
        }
    }
}
