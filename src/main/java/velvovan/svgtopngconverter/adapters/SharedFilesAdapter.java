/*
 * Feeds a RecyclerView with one row per SvgFile from a list shared with the caller. Each row is
 * inflated from file_item through data binding and its variables are filled in onBindViewHolder.
 * Its preview loads asynchronously through the Glide SVG request builder supplied at construction.
 * Row clicks reach the two OnItemClickListener fields through the static binding adapters, which
 * the layout calls with the listener, file and position set as binding variables. Set the
 * listeners before rows are bound, since each bind copies the current listener into the row.
 */
package velvovan.svgtopngconverter.adapters;

import android.content.Context;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import velvovan.svgtopngconverter.BR;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.model.SvgFile;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SharedFilesAdapter
        extends RecyclerView.Adapter<SharedFilesAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getSvgFiles returns this same list, so changes to it must be
     * followed by the adapter's notify calls.
     */
    private ArrayList<SvgFile> mSvgFiles;

    private SimpleDateFormat simpleDateFormat;

    private OnItemClickListener mOnFileClickListener;

    private OnItemClickListener mOnMoreClickListener;

    /**
     * Decodes a Uri into a PictureDrawable; this one builder serves the preview load of every row.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> mRequestBuilder;

    public SharedFilesAdapter(ArrayList<SvgFile> svgFiles, GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder) {
        mSvgFiles = svgFiles;
        mRequestBuilder = requestBuilder;
        // Gives day, abbreviated month, year and 24-hour time; month names follow the device
        // locale at construction time.
        simpleDateFormat = new SimpleDateFormat("d MMM, yyyy HH:mm", Locale.getDefault());
    }

    /**
     * Called by data binding for views that carry all three attributes. The listener, file and
     * position are captured when the row is bound, so a later setOnFileClickListener only reaches
     * rows bound after it. A null listener leaves the view clickable but silent.
     */
    @BindingAdapter({"bind:itemClick", "bind:svgFile", "bind:position"})
    public static void setItemClick(View view, final OnItemClickListener itemClick,
                                    final SvgFile svgFile, final Integer position) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (null != itemClick) {
                    itemClick.onItemClick(v, svgFile, position);
                }
            }
        });
    }

    /**
     * Same wiring as setItemClick for the moreClick attribute, so a row can route file taps and
     * menu taps to different listeners.
     */
    @BindingAdapter({"bind:moreClick", "bind:svgFile", "bind:position"})
    public static void setMoreClick(View view, final OnItemClickListener itemClick,
                                    final SvgFile svgFile, final Integer position) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (null != itemClick) {
                    itemClick.onItemClick(v, svgFile, position);
                }
            }

        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        // Every type falls to the default branch, so any viewType gets a file_item row.
        switch (viewType) {

            default: {
                ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.file_item,
                        parent, false);
                return new ViewHolder(binding);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The constant type keeps all rows in one pool; onBindViewHolder only binds case 1, so any
        // other value here would leave rows unbound.
        return 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final int itemType = holder.getItemViewType();

        switch (itemType) {

            case 1: {
                // Guards against a list that shrank without a notify call; the holder then keeps
                // whatever it showed before.
                if (position >= mSvgFiles.size()) return;
                SvgFile svgFile = mSvgFiles.get(position);
                ViewDataBinding binding = holder.getBinding();
                Uri mUri = svgFile.getOriginalUri();
                String dateInfo;
                // A file without a creation time shows the moment of binding, so its label changes
                // on each rebind.
                if (svgFile.getCreatedAt() != null) {
                    dateInfo = simpleDateFormat.format(svgFile.getCreatedAt());
                } else {
                    dateInfo = simpleDateFormat.format(new Date());
                }

                // Generated data binding variable ids of the file_item layout
                binding.setVariable(BR.name, dateInfo);
                binding.setVariable(BR.position, position);
                binding.setVariable(BR.svgFile, svgFile);
                binding.setVariable(BR.saved, svgFile.isSaved());
                binding.setVariable(BR.cropped, false);
                binding.setVariable(BR.fileItemClick, this.mOnFileClickListener);
                binding.setVariable(BR.moreClick, this.mOnMoreClickListener);

                // SOURCE caching keeps the raw SVG bytes, which the builder's source encoder
                // writes. Glide also cancels the holder's earlier load when the ImageView is
                // reused.
                mRequestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.svg_bg)
                        .load(mUri)
                        .error(R.drawable.broken_doc)
                        .into(holder.mSVGImagePreview);

                // Applies the variables now instead of on the next frame, so a recycled row does
                // not briefly show the previous file.
                binding.executePendingBindings();
                break;
            }
        }
    }

    public void setOnMoreClickListener(OnItemClickListener onMoreClickListener) {
        mOnMoreClickListener = onMoreClickListener;
    }

    public ArrayList<SvgFile> getSvgFiles() {
        return mSvgFiles;
    }

    public void setOnFileClickListener(OnItemClickListener onFileClickListener) {
        mOnFileClickListener = onFileClickListener;
    }

    @Override public int getItemCount() {
        return mSvgFiles.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mSVGImagePreview;
        private ViewDataBinding viewDataBinding;

        public ViewHolder(View view) {
            super(view);
            // Uses a software layer because older Android versions do not support Picture drawing
            // on hardware-accelerated canvases.
            this.mSVGImagePreview = view.findViewById(R.id.svg_preview);
            if (mSVGImagePreview != null) {
                this.mSVGImagePreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        /**
         * Only this constructor sets the binding; a holder built with the View constructor returns
         * null from getBinding.
         */
        public ViewHolder(ViewDataBinding viewDataBinding) {
            this(viewDataBinding.getRoot());
            this.viewDataBinding = viewDataBinding;
        }

        public ViewDataBinding getBinding() {
            return viewDataBinding;
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, SvgFile svgFile, int position);
    }
}
