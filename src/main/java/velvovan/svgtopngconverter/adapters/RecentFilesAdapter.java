/*
 * Shows the recent SVG files in a RecyclerView, one data-bound recent_file_item row per SvgFile.
 * Each bind hands the row its formatted date, position, file and both click listeners. The two
 * static binding adapters turn those listeners into view click handlers. The preview is loaded
 * into the row's ImageView by the request builder the caller supplies. Set the listeners before
 * rows are bound, because they are read only in onBindViewHolder.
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

public class RecentFilesAdapter extends RecyclerView.Adapter<RecentFilesAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied; getSvgFiles returns this same list and getItemCount reads its
     * size.
     */
    private ArrayList<SvgFile> mSvgFiles;
    /**
     * The caller configures it to decode the SVG at a Uri into a PictureDrawable; each bind adds
     * cache, placeholder and error options to it.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> mRequestBuilder;
    private OnItemClickListener mOnFileClickListener;
    private OnItemClickListener mOnMoreClickListener;
    private SimpleDateFormat simpleDateFormat;

    public RecentFilesAdapter(ArrayList<SvgFile> mSvgFiles,
                              GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder){
        this.mSvgFiles = mSvgFiles;
        this.mRequestBuilder = requestBuilder;
        // Pattern gives the day without a leading zero, the short month name in the device locale,
        // the year and 24-hour time.
        this.simpleDateFormat = new SimpleDateFormat("d MMM, yyyy HH:mm",
                Locale.getDefault());
    }

    /**
     * Binds a click listener that reports the clicked file and its position.
     */
    @BindingAdapter(value = {"bind:itemClick", "bind:svgFile", "bind:position"}, requireAll = true)
    public static void setItemClick(final View view,
                                    final OnItemClickListener itemClick,
                                    final SvgFile svgFile,
                                    final Integer position) {

        // The listener is checked at click time, so a null listener makes the click do nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClick != null) {
                    itemClick.onItemClick(view, svgFile, position);
                }
            }
        });
    }
    /**
     * Works like setItemClick, but for the moreClick attribute; requireAll means the layout must
     * set all three attributes for it to apply.
     */
    @BindingAdapter(value = {"bind:moreClick", "bind:svgFile", "bind:position"}, requireAll = true)
    public static void setMoreClick(final View view,
                                    final OnItemClickListener itemClick,
                                    final SvgFile svgFile,
                                    final Integer position) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClick != null) {
                    itemClick.onItemClick(view, svgFile, position);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mSVGImagePreview;

        private ViewDataBinding viewDataBinding;

        public ViewHolder(View view) {
            super(view);
            mSVGImagePreview = view.findViewById(R.id.svg_preview);
            if(mSVGImagePreview != null) {
                // PictureDrawable needs software rendering, because hardware acceleration does not
                // draw Pictures on older Android versions.
                mSVGImagePreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        /**
         * getBinding returns null for a holder made with the View-only constructor.
         */
        public ViewHolder(ViewDataBinding binding) {
            this(binding.getRoot());
            viewDataBinding = binding;
        }

        public ViewDataBinding getBinding() {
            return viewDataBinding;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final ViewDataBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.recent_file_item, parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so the check in onBindViewHolder always passes.
        return 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (holder.getItemViewType() == 1) {
            // A position at or past the list size leaves the row untouched.
            if(position < mSvgFiles.size()) {
                final SvgFile svgFile = mSvgFiles.get(position);
                ViewDataBinding svgViewBinding = holder.getBinding();
                Uri svgUri = svgFile.getOriginalUri();

                String formattedDate = "";
                // A file with no creation date shows the time of binding instead.
                if (svgFile.getCreatedAt() != null) {
                    formattedDate = simpleDateFormat.format(svgFile.getCreatedAt());
                } else {
                    formattedDate = simpleDateFormat.format(new Date());
                }

                // Generated binding variable ids of the item layout
                svgViewBinding.setVariable(BR.name, formattedDate);
                svgViewBinding.setVariable(BR.position, position);
                svgViewBinding.setVariable(BR.svgFile, svgFile);

                // Listeners are read at bind time, so rows already on screen keep the listener
                // that was set when they were bound.
                svgViewBinding.setVariable(BR.fileItemClick, mOnFileClickListener);
                svgViewBinding.setVariable(BR.moreClick, mOnMoreClickListener);

                // SOURCE caches the original data rather than the decoded result; svg_bg shows
                // while loading, and broken_doc shows if loading or decoding fails.
                mRequestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.svg_bg)
                        .load(svgUri).error(R.drawable.broken_doc)
                        .into(holder.mSVGImagePreview);

                // Applies the variables now rather than on the next frame, so the row has its
                // values before RecyclerView measures it.
                svgViewBinding.executePendingBindings();
            }
        }
    }

    public void setOnMoreClickListener(final OnItemClickListener onMoreListener){
        mOnMoreClickListener = onMoreListener;
    }

    public ArrayList<SvgFile> getSvgFiles(){
        return mSvgFiles;
    }

    public void setOnFileClickListener(final OnItemClickListener onFileClickListener){
        mOnFileClickListener = onFileClickListener;
    }

    @Override
    public int getItemCount() {
        return mSvgFiles.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, SvgFile svgFile, int position);
    }

}
