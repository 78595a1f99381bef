/*
 * Builds a single-choice dialog of two sort orders, pre-checks the one stored in
 * SvgFileOptionPreferences, and on a tap saves the new choice, passes it to the host and closes.
 * The host gets the choice only when the Context it is attached to implements
 * OnFilterSelectedListener; otherwise the choice is still stored.
 */
package velvovan.svgtopngconverter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;

/**
 * Lets the user sort the recent files newest first (asc filter on) or oldest first. The choice is
 * stored and handed to the host.
 */
public class FilterDialogFragment extends DialogFragment {

    private OnFilterSelectedListener mOnFilterSelectedListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SvgFileOptionPreferences preferences = SvgFileOptionPreferences.newInstance();
        // Index 0 is the newest-first entry and maps to asc filter true, index 1 to false; the
        // order of this array and the test in onClick must stay in step.
        final String[] choices = {getString(R.string.filter_newest_first), getString(R.string.filter_oldest_first)};

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter_title)
                .setSingleChoiceItems(choices, preferences.getAscFilter() ? 0 : 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean isAscFilter = which == 0;
                                preferences.setAscFilter(isAscFilter);
                                if (mOnFilterSelectedListener != null) {
                                    mOnFilterSelectedListener.onFilterSelected(isAscFilter);
                                }
                                // Tapping an item closes the dialog at once, so there is no
                                // confirm button.
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Interface to communicate with hosting activity.
     */
    public interface OnFilterSelectedListener {
        void onFilterSelected(boolean isAscFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFilterSelectedListener) {
            // A host that does not implement the interface leaves the field null, which onClick
            // checks before calling it.
            mOnFilterSelectedListener = (OnFilterSelectedListener) context;
        }
    }
}
