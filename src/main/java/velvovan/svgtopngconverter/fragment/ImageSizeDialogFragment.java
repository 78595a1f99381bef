/*
 * A dialog that lets the user pick a percentage scale for an SVG file and previews the resulting
 * pixel width and height. The file and opening scale arrive as arguments from newIntent. The
 * document size is either loaded through a Glide SVG pipeline or restored from saved state, and is
 * kept in widthValue and heightValue at that opening scale. A text field and a seek bar both
 * rescale those stored sizes as the user edits. The buttons pass the typed scale to the host if it
 * implements OnScaleFactorSetListener.
 */
package velvovan.svgtopngconverter.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.model.Image;
import velvovan.svgtopngconverter.model.SvgFile;
import velvovan.svgtopngconverter.svgDecoder.SvgDecoder;
import velvovan.svgtopngconverter.svgDecoder.SvgTranscoder;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

public class ImageSizeDialogFragment extends AbstractDialog {

    public static final String PARAM_SCALE_FACTOR = "param_scale_factor";
    public static final String SVG_FILE = "uri";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String WIDTH_VALUE = "width";
    public static final String HEIGHT_VALUE = "height";
    public static final String TAG = "FileSetupFragment";
    private EditText scaleFactorInput;
    private TextView mWidth, mHeight;
    /**
     * Set in onAttach only when the host context implements the interface; otherwise it stays null
     * and the buttons skip the callback.
     */
    private OnScaleFactorSetListener onScaleFactorSetListener;
    /**
     * Pixel size at the opening scale factor, not at the typed one; 0 means the size is not known
     * yet, which stops both listeners from recalculating.
     */
    private int widthValue, heightValue;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the computed size lets a recreated dialog show it without loading the SVG again.
        outState.putInt(WIDTH_VALUE, widthValue);
        outState.putInt(HEIGHT_VALUE, heightValue);
    }

    /**
     * Packs the arguments for a new dialog. Width and height are used only when the SVG document
     * reports no size of its own, and scaleFactor is a percentage that is divided by 100 when
     * sizes are computed.
     */
    public static ImageSizeDialogFragment newIntent(SvgFile svgFile, int width, int height, float scaleFactor) {
        ImageSizeDialogFragment imageSizeDialogFragment = new ImageSizeDialogFragment();
        Bundle data = new Bundle();
        data.putParcelable(SVG_FILE, svgFile);
        data.putInt(WIDTH, width);
        data.putInt(HEIGHT, height);
        data.putFloat(PARAM_SCALE_FACTOR, scaleFactor);
        imageSizeDialogFragment.setArguments(data);
        return imageSizeDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.image_size, null);
        super.onViewCreated(view, savedInstanceState);

        // Restored sizes are read before the check below, which decides whether the SVG must be
        // loaded at all.
        if (savedInstanceState != null) {
            widthValue = savedInstanceState.getInt(WIDTH_VALUE, 0);
            heightValue = savedInstanceState.getInt(HEIGHT_VALUE, 0);
        }

        mWidth = view.findViewById(R.id.width_data);
        mHeight = view.findViewById(R.id.height_data);
        SeekBar fileSizeSeekBar = view.findViewById(R.id.seekBar);
        scaleFactorInput = view.findViewById(R.id.scaleFactor);
        // Falls back to Image.DEFAULT_SCALE_FACTOR when the argument is absent.
        float scaleFactor = getArguments().getFloat(PARAM_SCALE_FACTOR, Image.DEFAULT_SCALE_FACTOR);

        // Both zero means nothing was restored, so dashes are shown until getImageSize fills in
        // the size asynchronously.
        if (widthValue == 0 && heightValue == 0) {
            mWidth.setText("-");
            mHeight.setText("-");
            SvgFile svgFile = getArguments().getParcelable(SVG_FILE);
            if (svgFile != null) {
                getImageSize(svgFile, scaleFactor);
            }
        } else {
            mWidth.setText(String.valueOf(widthValue));
            mHeight.setText(String.valueOf(heightValue));

        }

        // Registered before the initial setProgress and setText further down, so those calls also
        // run these listeners.
        scaleFactorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Text that is not a number throws and lands in the catch, which sets the same
                    // error as an out-of-range value.
                    float inputValue = Float.parseFloat(s.toString());
                    // Accepts values above 0 up to 5000; 0, negatives and NaN all fail this test
                    // and set the error.
                    if (!(inputValue <= 5000 && inputValue > 0)) {
                        scaleFactorInput.setError(getContext().getString(R.string.scale_factor_error));
                    } else {
                        // Clearing the error is what lets the buttons accept the typed value.
                        scaleFactorInput.setError(null);
                        if (widthValue != 0 && heightValue != 0) {
                            // The stored size is at the opening scale, so it is rescaled to the
                            // typed one: 300 px stored at 150 and 50 typed gives 100.
                            float widthCalculated = (widthValue * inputValue) / scaleFactor;
                            float heightCalculated = (heightValue * inputValue) / scaleFactor;
                            mWidth.setText(String.valueOf(Math.round(widthCalculated)));
                            mHeight.setText(String.valueOf(Math.round(heightCalculated)));
                        }
                    }
                } catch (Exception e) {
                    scaleFactorInput.setError(getContext().getString(R.string.scale_factor_error));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        fileSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is raised to 1, so a scale of zero is never written to the text
                // field.
                if (progress == 0) {
                    progress = 1;
                }
                if (widthValue != 0 && heightValue != 0) {

                    // Writing the field also runs the text watcher, which recomputes the same
                    // sizes from the same value.
                    scaleFactorInput.setText(String.valueOf(Math.round(progress)));
                    scaleFactorInput.setSelection(scaleFactorInput.getText().length());
                    // For example, a stored width of 400 at an opening scale of 100 and progress
                    // 25 gives 400 * 25 / 100 = 100.
                    float widthCalculated = (widthValue * progress) / scaleFactor;
                    float heightCalculated = (heightValue * progress) / scaleFactor;
                    mWidth.setText(String.valueOf(Math.round(widthCalculated)));
                    mHeight.setText(String.valueOf(Math.round(heightCalculated)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The bar shows the scale rounded and clamped to its range: 150.6 becomes 151, a negative
        // scale gives 0, and one above the bar's max pins it at max.
        if (scaleFactor <= fileSizeSeekBar.getMax() && scaleFactor >= 0) {
            fileSizeSeekBar.setProgress(Math.round(scaleFactor));
        } else if (scaleFactor < 0) {
            fileSizeSeekBar.setProgress(0);
        } else if (scaleFactor > fileSizeSeekBar.getMax()) {
            fileSizeSeekBar.setProgress(fileSizeSeekBar.getMax());
        }

        // Set after the seek bar so the field shows the exact opening scale, including any
        // fraction or a value beyond the bar's range, instead of the rounded progress.
        scaleFactorInput.setText(String.valueOf(scaleFactor));
        scaleFactorInput.setSelection(scaleFactorInput.getText().length());

        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The error is cleared only after the text parsed to a value in range, so
                        // a null error means parseFloat here does not throw.
                        if (onScaleFactorSetListener != null && scaleFactorInput.getError() == null) {
                            float scale = Float.parseFloat(scaleFactorInput.getText().toString());
                            // The second argument is false here and true from the set-and-generate
                            // button; that flag is the only difference between the two calls.
                            onScaleFactorSetListener.onScaleSelectedPressed(scale, false);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.set_and_generate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (onScaleFactorSetListener != null && scaleFactorInput.getError() == null) {
                            float scale = Float.parseFloat(scaleFactorInput.getText().toString());
                            onScaleFactorSetListener.onScaleSelectedPressed(scale, true);
                        } else {
                            // Shown when the value is invalid or no host listener exists, because
                            // nothing is reported to the host in either case.
                            Toast.makeText(getContext(), R.string.scaled_image_was_not_saved, Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Loads the SVG asynchronously and, once it is decoded, shows and stores its size at
     * scaleValue percent. A failed load leaves the dashes shown and the sizes at 0, so the
     * listeners never recalculate.
     */
    public void getImageSize(SvgFile svgFile, final float scaleValue) {
        // The request targets SIZE_ORIGINAL with no view, so it only decodes the file to feed the
        // listener; SOURCE caching keeps the raw file on disk for later loads.
        getSVGRequest()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .load(svgFile.getOriginalUri())
                .listener(new RequestListener<Uri, SVG>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<SVG> target, boolean isFirstResource) {
                        // Returning false leaves the failure to Glide's default handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(SVG resource, Uri model, Target<SVG> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        float documentWidth;
                        float documentHeight;
                        // If either document dimension is -1, the width and height passed as
                        // arguments are used instead.
                        if (resource.getDocumentWidth() != -1 && resource.getDocumentHeight() != -1) {
                            documentWidth = (scaleValue * resource.getDocumentWidth()) / 100.0F;
                            documentHeight = (scaleValue * resource.getDocumentHeight()) / 100.0F;
                            mWidth.setText(String.valueOf(Math.round(documentWidth)));
                            mHeight.setText(String.valueOf(Math.round(documentHeight)));
                            // The stored size includes the initial scale. The text and seek bar
                            // listeners divide it by that scale again before applying the typed
                            // one. For example, a 200 px document at an initial 150 stores 300,
                            // and typing 50 then shows 100.
                            widthValue = Math.round(documentWidth);
                            heightValue = Math.round(documentHeight);
                        } else {
                            // For example, a WIDTH argument of 400 at a scale of 50 gives 400 * 50
                            // / 100 = 200.
                            documentWidth = (scaleValue * getArguments().getInt(WIDTH)) / 100.0F;
                            documentHeight = (scaleValue * getArguments().getInt(HEIGHT)) / 100.0F;
                            mWidth.setText(String.valueOf(Math.round(documentWidth)));
                            mHeight.setText(String.valueOf(Math.round(documentHeight)));
                            widthValue = Math.round(documentWidth);
                            heightValue = Math.round(documentHeight);
                        }
                        // Returning false lets Glide continue delivering the resource to the
                        // target as usual.
                        return false;
                    }
                }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    /**
     * Ties the request to this fragment's lifecycle through Glide.with(this).
     */
    public GenericRequestBuilder<Uri, InputStream, SVG, SVG> getSVGRequest() {
        return getSVGRequest(Glide.with(this), getContext());
    }

    /**
     * The same request for any Glide request manager, such as an activity's.
     */
    public static GenericRequestBuilder<Uri, InputStream, SVG, SVG> getSVGRequest(RequestManager requestManager, Context context) {
        // Builds the pipeline. URIs are opened as streams and decoded to SVG by SvgDecoder, then
        // passed through SvgTranscoder. The raw stream is written to the disk cache with
        // StreamEncoder, and cached files are read back through FileToStreamDecoder wrapping the
        // same decoder.
        return requestManager
                .using(Glide.buildStreamModelLoader(Uri.class, context), InputStream.class)
                .from(Uri.class)
                .as(SVG.class)
                .transcode(new SvgTranscoder(), SVG.class)
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<>(new SvgDecoder()))
                .decoder(new SvgDecoder());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast fails and the listener stays
            // null.
            onScaleFactorSetListener = (OnScaleFactorSetListener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Implemented by the host activity to receive the chosen scale and the flag set by whichever
     * button was pressed.
     */
    public interface OnScaleFactorSetListener {
        void onScaleSelectedPressed(float scale, boolean save);
    }
}
