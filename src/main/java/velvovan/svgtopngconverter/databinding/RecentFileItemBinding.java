/*
 * Binds one recent_file_item row layout to a file's data. Setters store a name, a position, an
 * SvgFile and two RecentFilesAdapter click listeners, and each sets its own bit in mDirtyFlags and
 * requests a rebind. executeBindings snapshots and clears the bits, then updates the label text
 * and reinstalls the row and more-button click handlers through RecentFilesAdapter, each only when
 * its inputs changed. The static inflate and bind methods produce instances from the
 * recent_file_item layout, and the constructor sets the invalidate-all bit so the first pass
 * writes everything.
 */
package velvovan.svgtopngconverter.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import velvovan.svgtopngconverter.BR;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.adapters.RecentFilesAdapter;
import velvovan.svgtopngconverter.model.SvgFile;

public class RecentFileItemBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // Slots 4 and 5 are found by view id, and slots 0 to 3 come from binding tags. The
        // id-located views carry no expressions and are never updated.
        sViewsWithIds.put(R.id.svg_preview, 4);
        sViewsWithIds.put(R.id.unlockMoreRecentFiles, 5);
    }
    // views
    @NonNull
    public final android.widget.TextView layerLabel;
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    public final android.widget.ImageButton moreButton;
    @NonNull
    public final velvovan.svgtopngconverter.ui.SquareImageView svgPreview;
    @NonNull
    public final android.widget.RelativeLayout unlockMoreRecentFiles;
    // variables
    @Nullable
    private RecentFilesAdapter.OnItemClickListener mFileItemClick;
    @Nullable
    private RecentFilesAdapter.OnItemClickListener mMoreClick;
    @Nullable
    private SvgFile mSvgFile;
    @Nullable
    private String mName;
    @Nullable
    private Integer mPosition;

    public RecentFileItemBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // mapBindings fills 6 slots, which must match the indexes read by the casts below.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.layerLabel = (android.widget.TextView) bindings[2];
        // Each tag that was used for lookup is cleared once its view is captured; svgPreview and
        // unlockMoreRecentFiles were found by id and need no reset.
        this.layerLabel.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.moreButton = (android.widget.ImageButton) bindings[3];
        this.moreButton.setTag(null);
        this.svgPreview = (velvovan.svgtopngconverter.ui.SquareImageView) bindings[4];
        this.unlockMoreRecentFiles = (android.widget.RelativeLayout) bindings[5];
        // Lets DataBindingUtil retrieve this binding from the root view.
        setRootTag(root);
        // Schedules an initial pass so that every binding is written even if no setter is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Here invalidate-all is 0x20 rather than 0x80 as in FileItemBinding, because this
                // layout's five variables occupy bits 0 to 4. Every mask in executeBindings
                // includes 0x20.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from any setter or invalidateAll call until executeBindings clears the
            // bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // variable ids: 2 fileItemClick, 3 moreClick, 4 name, 5 position, 7 svgFile
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The cropped and saved ids fall through to false here because this row declares no such
        // variables, which tells the caller the value was not applied.
        boolean variableSet = true;
            if (BR.position == variableId) {
                setPosition((Integer) variable);
            }
            else if (BR.fileItemClick == variableId) {
                setFileItemClick((RecentFilesAdapter.OnItemClickListener) variable);
            }
            else if (BR.svgFile == variableId) {
                setSvgFile((SvgFile) variable);
            }
            else if (BR.name == variableId) {
                setName((String) variable);
            }
            else if (BR.moreClick == variableId) {
                setMoreClick((RecentFilesAdapter.OnItemClickListener) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    /**
     * Every setter here stores the field, sets its bit under the lock, notifies, then requests a
     * rebind. In this class position is bit 0x8 and name is 0x10, unlike FileItemBinding.
     */
    public void setFileItemClick(@Nullable RecentFilesAdapter.OnItemClickListener FileItemClick) {
        this.mFileItemClick = FileItemClick;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.fileItemClick);
        super.requestRebind();
    }
    @Nullable
    public RecentFilesAdapter.OnItemClickListener getFileItemClick() {
        return mFileItemClick;
    }
    public void setMoreClick(@Nullable RecentFilesAdapter.OnItemClickListener MoreClick) {
        this.mMoreClick = MoreClick;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.moreClick);
        super.requestRebind();
    }
    @Nullable
    public RecentFilesAdapter.OnItemClickListener getMoreClick() {
        return mMoreClick;
    }
    public void setSvgFile(@Nullable SvgFile SvgFile) {
        this.mSvgFile = SvgFile;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.svgFile);
        super.requestRebind();
    }
    @Nullable
    public SvgFile getSvgFile() {
        return mSvgFile;
    }
    public void setPosition(@Nullable Integer Position) {
        this.mPosition = Position;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.position);
        super.requestRebind();
    }
    @Nullable
    public Integer getPosition() {
        return mPosition;
    }
    public void setName(@Nullable String Name) {
        this.mName = Name;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.name);
        super.requestRebind();
    }
    @Nullable
    public String getName() {
        return mName;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a field change is always reported as unhandled.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Reading and zeroing under the lock keeps bits set by setters that run during this pass
        // for the next one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // fileItemClick
        RecentFilesAdapter.OnItemClickListener fileItemClick = mFileItemClick;
        // moreClick
        RecentFilesAdapter.OnItemClickListener moreClick = mMoreClick;
        // svgFile
        SvgFile svgFile = mSvgFile;
        // position
        Integer position = mPosition;
        // name
        String name = mName;

        // 0x30 is the name bit 0x10 plus invalidate-all 0x20.
        if ((dirtyFlags & 0x30L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.layerLabel, name);
        }
        // 0x2d combines fileItemClick 0x1, svgFile 0x4, position 0x8 and invalidate-all 0x20. For
        // example, setSvgFile alone gives 0x4, which reruns both click bindings but leaves the
        // label alone.
        if ((dirtyFlags & 0x2dL) != 0) {
            velvovan.svgtopngconverter.adapters.RecentFilesAdapter.setItemClick(this.mboundView1, fileItemClick, svgFile, position);
        }
        // 0x2e replaces fileItemClick with moreClick 0x2, so changing one listener reinstalls only
        // its own handler.
        if ((dirtyFlags & 0x2eL) != 0) {
            velvovan.svgtopngconverter.adapters.RecentFilesAdapter.setMoreClick(this.moreButton, moreClick, svgFile, position);
        }
    }

    @NonNull
    public static RecentFileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The overloads that use the default component delegate here, and with a parent
        // DataBindingUtil inflates and binds together.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RecentFileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.recent_file_item, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static RecentFileItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RecentFileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates detached, then relies on the tag check in bind.
        return bind(inflater.inflate(R.layout.recent_file_item, null, false), bindingComponent);
    }
    @NonNull
    public static RecentFileItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RecentFileItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view tagged as this layout's root is accepted. Any other view, including one with
        // a null tag, gets a RuntimeException that names the tag it found.
        if (!"layout/recent_file_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RecentFileItemBinding(bindingComponent, view);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fileItemClick
        flag 1 (0x2L): moreClick
        flag 2 (0x4L): svgFile
        flag 3 (0x8L): position
        flag 4 (0x10L): name
        flag 5 (0x20L): invalidate all
    flag mapping end*/
}
