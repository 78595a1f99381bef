/*
 * Shows a dialog for picking a resize percentage for the image at a Uri, with a text field and a
 * seek bar kept in step and two labels showing the resulting pixel width and height. getImageInfo
 * loads the bitmap with Glide while the dialog is built and stores its size in imageWidth and
 * imageHeight, which the text and seek bar handlers then use to recompute the labels. scaleFactor
 * holds the last accepted percentage and is saved together with the pixel size across recreation.
 * The buttons hand scaleFactor to the host's listener, with a flag telling whether the resized
 * image should also be saved, and the resize buttons act only while the text field has no error.
 */
package velvovan.svgtopngconverter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.model.Image;

/**
 * Dialog used to set the scale factor for resizing an image.
 */

public class SetScaleFactorFragment extends DialogFragment {
    public static final String TAG = "SetScaleFactorFragment";
    /**
     * Set in onAttach only when the host context implements the interface; otherwise it stays null
     * and no button reports anything.
     */
    private OnScaleFactorSelectedListener mOnScaleFactorSelectedListener;

    public static final String URI = "uri";
    /**
     * Argument key for whether the "resize and save" button appears; the two-argument onNewIntent
     * always sets it to true.
     */
    public static final String SHOW_SAVE_BUTTON = "show_save_button";
    public static final String IMAGE_HEIGHT="image_height";
    public static final String IMAGE_WIDTH="image_width";
    public static final String SCALE_FACTOR_DEFAULT="scale_factor";
    /**
     * Key used both in the arguments and in saved instance state for the percentage.
     */
    public static final String SCALE_FACTOR="scale_factor";

    public float scaleFactor;
    private int imageWidth ;
    private int imageHeight;
    public Uri uri;
    /**
     * Handle to the Glide load started in getImageInfo, kept so onDestroyView can clear it.
     */
    private FutureTarget<Bitmap> bitmapInfoTarget;

    private EditText scaleFactorInput;
    private TextView widthInfo;
    private TextView heightInfo;

    /**
     * Same as the three-argument factory with showSaveButton set to true.
     */
    public static SetScaleFactorFragment onNewIntent(Uri uri,float scaleValue) {

        SetScaleFactorFragment fragment = new SetScaleFactorFragment();
        Bundle data = new Bundle();
        data.putParcelable(URI,uri);
        data.putFloat(SCALE_FACTOR,scaleValue);
        data.putBoolean(SHOW_SAVE_BUTTON,true);
        fragment.setArguments(data);
        return fragment;
    }
    public static SetScaleFactorFragment onNewIntent(Uri uri,boolean showSaveButton,float scaleValue) {

        SetScaleFactorFragment fragment = new SetScaleFactorFragment();
        Bundle data = new Bundle();
        data.putParcelable(URI,uri);
        data.putFloat(SCALE_FACTOR,scaleValue);
        data.putBoolean(SHOW_SAVE_BUTTON,showSaveButton);
        fragment.setArguments(data);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // uri is read on every creation and not put into saved state, because the arguments are
        // restored with the fragment.
        if( getArguments() != null )
            uri = getArguments().getParcelable(URI);


        // The pixel size is 0 until getImageInfo loads the bitmap. Until then the scaled size
        // labels read 0. The factor starts at the one the dialog shows.
        if(savedInstanceState==null){
            scaleFactor=getArguments()!=null?getArguments().getFloat(SCALE_FACTOR,Image.DEFAULT_SCALE_FACTOR):Image.DEFAULT_SCALE_FACTOR;
            imageWidth=0;
            imageHeight=0;
        }
        else {
            scaleFactor=savedInstanceState.getFloat(SCALE_FACTOR);
            imageWidth=savedInstanceState.getInt(IMAGE_WIDTH);
            imageHeight=savedInstanceState.getInt(IMAGE_HEIGHT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putFloat(SCALE_FACTOR,scaleFactor);
        outState.putInt(IMAGE_WIDTH,imageWidth);
        outState.putInt(IMAGE_HEIGHT,imageHeight);
    }

    /**
     * Inflate the layout for this fragment
     */

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        boolean showSaveButton=true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.set_image_size, null);
        widthInfo=dialogView.findViewById(R.id.width_data);
        heightInfo=dialogView.findViewById(R.id.height_data);
        scaleFactorInput=dialogView.findViewById(R.id.scaleFactor);

        SeekBar scaleSeekBar=dialogView.findViewById(R.id.scaleSeekBar);

        // The labels read "-" until the load started by getImageInfo finishes.
        widthInfo.setText(getString(R.string.width_px_s,"-"));
        heightInfo.setText(getString(R.string.height_px_s,"-"));

        if(getArguments()!=null){
            float scale = getArguments().getFloat(SCALE_FACTOR,Image.DEFAULT_SCALE_FACTOR);
            showSaveButton= getArguments().getBoolean(SHOW_SAVE_BUTTON, true);

            // The seek bar and text are filled before their listeners are attached further down,
            // so these calls trigger neither handler. The seek bar takes the percentage rounded to
            // a whole step, so 37.6 shows as 38 while the text keeps "37.6".
            scaleSeekBar.setProgress(Math.round(scale));
            scaleFactorInput.setText(String.valueOf(scale));
            getImageInfo(scale);
        }
        else {
            // Without arguments the field shows 100 while the labels are computed from
            // Image.DEFAULT_SCALE_FACTOR.
            scaleFactorInput.setText(String.valueOf(100));
            getImageInfo(Image.DEFAULT_SCALE_FACTOR);
        }


        scaleFactorInput.setSelection(scaleFactorInput.getText().length());

        scaleFactorInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // Accepts 1 to 7 characters and a value from 1 to 100. With a 640 by 480
                    // image, "50" sets scaleFactor to 50 and the labels to 320 and 240; "150"
                    // shows the error and leaves scaleFactor and the labels at their last accepted
                    // values. Before the bitmap has loaded both sizes are 0, so the labels read 0.
                    if (s.toString().length()>0&&s.toString().length()<8){
                        float inputValue = Float.parseFloat(s.toString());
                        if(inputValue<=100 && inputValue>=1){
                            scaleFactor = Float.parseFloat(s.toString());
                            scaleFactorInput.setError(null);

                            // Float arithmetic, so 333 * 50 / 100 gives 166.5, which Math.round
                            // turns into 167.
                            float widthCalculated=(imageWidth*inputValue/100);
                            float heightCalculated=(imageHeight*inputValue/100);
                            widthInfo.setText(getString(R.string.width_px_s,String.valueOf(Math.round(widthCalculated))));
                            heightInfo.setText(getString(R.string.height_px_s,String.valueOf(Math.round(heightCalculated))));

                        }
                        else scaleFactorInput.setError(getContext().getString(R.string.scale_factor_error));
                    }
                    else scaleFactorInput.setError(getContext().getString(R.string.invalid_data));
                }
                catch(Exception e){
                    // Text that cannot be parsed, such as ".", sets the factor back to 100 and is
                    // flagged, so the buttons report nothing.
                    scaleFactor = Image.DEFAULT_SCALE_FACTOR;
                    scaleFactorInput.setError(getContext().getString(R.string.invalid_data));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                int result;
                // A progress of 0 is raised to 1, the minimum the text watcher accepts.
                if(progress>0) result=progress;
                else result=1;
                // Setting the text also runs the text watcher above, which validates the same
                // value, clears any error and updates the labels before the lines below repeat the
                // work.
                scaleFactorInput.setText(String.valueOf(result));
                scaleFactorInput.setSelection(scaleFactorInput.getText().length());

                // imageWidth * result is integer multiplication before the float division, so 640
                // at 37 gives 23680 / 100.0f = 236.8, rounded to 237.
                float widthCalculated=(imageWidth*result/100.0f);
                float heightCalculated=(imageHeight*result/100.0f);

                widthInfo.setText(getString(R.string.width_px_s,String.valueOf(Math.round(widthCalculated))));
                heightInfo.setText(getString(R.string.height_px_s,String.valueOf(Math.round(heightCalculated))));
                scaleFactor=result;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setView(dialogView).setPositiveButton(R.string.resize_image, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Resizes without saving; the dialog closes whether or not anything was reported.
                if(mOnScaleFactorSelectedListener!=null && scaleFactorInput.getError()==null) mOnScaleFactorSelectedListener.onSelectPressed(scaleFactor, false);
                dialog.dismiss();
            }
        })

                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel notifies the listener whatever the state of the field's error.
                        if(mOnScaleFactorSelectedListener!=null) mOnScaleFactorSelectedListener.onCancelPressed();
                        dialog.dismiss();
                    }
                });

        if(showSaveButton){
            // When no listener exists or the field has an error, nothing is reported and a toast
            // tells the user the scaled image was not saved.
            builder.setNegativeButton(R.string.resize_and_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(mOnScaleFactorSelectedListener!=null && scaleFactorInput.getError()==null){
                        mOnScaleFactorSelectedListener.onSelectPressed(scaleFactor, true);
                    }
                    else {
                        Toast.makeText(getContext(), R.string.scaled_image_was_not_saved, Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });

        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Loads the bitmap at its original size and, when it arrives, records its pixel size and fills
     * the labels for scaleValue. Below 100 the labels show the scaled size, so 25 with an 800 by
     * 600 image shows 200 and 150; 100 or more shows the full size unscaled. Nothing is loaded
     * while the fragment is not added to an activity.
     */
    public void getImageInfo(final float scaleValue){
        if(isAdded()){
            bitmapInfoTarget =  Glide
                    .with(getContext())
                    .load(uri)
                    .asBitmap()
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide go on to its normal failure handling; the
                            // labels stay at "-".
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            String imageWidthInfo=String.valueOf(resource.getWidth());
                            String imageHeightInfo=String.valueOf(resource.getHeight());

                            imageWidth=resource.getWidth();
                            imageHeight=resource.getHeight();

                            if(scaleValue<100){
                                float widthCalculated=(scaleValue*imageWidth/100);
                                float heightCalculated=(scaleValue*imageHeight/100);

                                widthInfo.setText(getString(R.string.width_px_s,String.valueOf(Math.round(widthCalculated))));
                                heightInfo.setText(getString(R.string.height_px_s,String.valueOf(Math.round(heightCalculated))));

                            }
                            else{
                                widthInfo.setText(getString(R.string.width_px_s,imageWidthInfo));
                                heightInfo.setText(getString(R.string.height_px_s,imageHeightInfo));
                            }
                            // Returning false lets Glide still deliver the bitmap to the target
                            // after the sizes are taken.
                            return false;
                        }
                    }).into(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the Glide request once the views it updates are gone.
        if(bitmapInfoTarget!=null) bitmapInfoTarget.clear();
    }

    /**
     * Interface to communicate with hosting activity.
     */
    public interface OnScaleFactorSelectedListener {
        void onSelectPressed(float scale, boolean save );

        void onCancelPressed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Runs before onCreate; a failed cast is swallowed and leaves the listener null.
            mOnScaleFactorSelectedListener = (OnScaleFactorSelectedListener) context;
        } catch (ClassCastException e) {
            // The hosting context doesn't implement the listener; callbacks are skipped
        }
    }

}
