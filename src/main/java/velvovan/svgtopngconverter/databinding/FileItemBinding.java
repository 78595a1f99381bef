/*
 * Binds one file_item row layout to a file's data. Setters store a name, saved and cropped flags,
 * a position, an SvgFile and two click listeners, and each marks its own bit in mDirtyFlags and
 * requests a rebind. executeBindings later snapshots and clears those bits, then updates only the
 * views whose inputs changed: the label text, the crop and saved icon visibilities, and the click
 * handlers that SharedFilesAdapter installs on the row body and the more button. The static
 * inflate and bind methods build an instance from the file_item layout, and the constructor sets
 * the invalidate-all bit so the first pass writes every view.
 */
package velvovan.svgtopngconverter.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.DynamicUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import velvovan.svgtopngconverter.BR;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.adapters.SharedFilesAdapter;
import velvovan.svgtopngconverter.model.SvgFile;

public class FileItemBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // svgPreview and unlockMoreRecentFiles are located by view id into binding slots 6 and 7,
        // while slots 0 to 5 are found through their binding tags. The id-located views have no
        // expressions, so executeBindings never touches them.
        sViewsWithIds.put(R.id.svg_preview, 6);
        sViewsWithIds.put(R.id.unlockMoreRecentFiles, 7);
    }
    // views
    @NonNull
    public final android.widget.ImageView cropIcon;
    @NonNull
    public final android.widget.ImageView imageWasSaved;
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
    private SvgFile mSvgFile;
    @Nullable
    private SharedFilesAdapter.OnItemClickListener mMoreClick;
    @Nullable
    private SharedFilesAdapter.OnItemClickListener mFileItemClick;
    @Nullable
    private Boolean mSaved;
    @Nullable
    private String mName;
    @Nullable
    private Boolean mCropped;
    @Nullable
    private Integer mPosition;

    public FileItemBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // mapBindings walks the view tree and fills an array of 8 slots, and the casts below read
        // it by index. The slot count and these indexes have to agree with the layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.cropIcon = (android.widget.ImageView) bindings[2];
        // Each tag that was used to find a view is cleared once the view is captured; the two
        // id-located views below need no such reset.
        this.cropIcon.setTag(null);
        this.imageWasSaved = (android.widget.ImageView) bindings[3];
        this.imageWasSaved.setTag(null);
        this.layerLabel = (android.widget.TextView) bindings[4];
        this.layerLabel.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.moreButton = (android.widget.ImageButton) bindings[5];
        this.moreButton.setTag(null);
        this.svgPreview = (velvovan.svgtopngconverter.ui.SquareImageView) bindings[6];
        this.unlockMoreRecentFiles = (android.widget.RelativeLayout) bindings[7];
        // Attaches this binding to the root view so that DataBindingUtil can retrieve it from that
        // view later.
        setRootTag(root);
        // Schedules a pass that covers every binding, so the views are written even if no setter
        // is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing is enough, because 0x80 is part of every mask
                // tested in executeBindings, so all views are rewritten whatever the other bits
                // hold.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Bits are cleared only at the start of executeBindings, so this reports true after
            // any setter call or invalidateAll until the next pass runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // variable ids: 1 cropped, 2 fileItemClick, 3 moreClick, 4 name, 5 position, 6 saved, 7 svgFile
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches a variable id to its typed setter and returns false for an id this layout
        // does not declare. A value of the wrong type throws ClassCastException at the cast, and
        // null is passed through to the setter.
        boolean variableSet = true;
            if (BR.cropped == variableId) {
                setCropped((Boolean) variable);
            }
            else if (BR.position == variableId) {
                setPosition((Integer) variable);
            }
            else if (BR.fileItemClick == variableId) {
                setFileItemClick((SharedFilesAdapter.OnItemClickListener) variable);
            }
            else if (BR.svgFile == variableId) {
                setSvgFile((SvgFile) variable);
            }
            else if (BR.saved == variableId) {
                setSaved((Boolean) variable);
            }
            else if (BR.name == variableId) {
                setName((String) variable);
            }
            else if (BR.moreClick == variableId) {
                setMoreClick((SharedFilesAdapter.OnItemClickListener) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    /**
     * Every setter follows the same order: store the field, set its bit under the lock that
     * executeBindings uses to read and clear the flags, notify property observers, then request a
     * rebind. Bits from several setters called in a row accumulate until the next pass reads them.
     */
    public void setFileItemClick(@Nullable SharedFilesAdapter.OnItemClickListener FileItemClick) {
        this.mFileItemClick = FileItemClick;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.fileItemClick);
        super.requestRebind();
    }
    @Nullable
    public SharedFilesAdapter.OnItemClickListener getFileItemClick() {
        return mFileItemClick;
    }
    public void setMoreClick(@Nullable SharedFilesAdapter.OnItemClickListener MoreClick) {
        this.mMoreClick = MoreClick;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.moreClick);
        super.requestRebind();
    }
    @Nullable
    public SharedFilesAdapter.OnItemClickListener getMoreClick() {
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
    public void setCropped(@Nullable Boolean Cropped) {
        this.mCropped = Cropped;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.cropped);
        super.requestRebind();
    }
    @Nullable
    public Boolean getCropped() {
        return mCropped;
    }
    public void setPosition(@Nullable Integer Position) {
        this.mPosition = Position;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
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
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.name);
        super.requestRebind();
    }
    @Nullable
    public String getName() {
        return mName;
    }
    public void setSaved(@Nullable Boolean Saved) {
        this.mSaved = Saved;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.saved);
        super.requestRebind();
    }
    @Nullable
    public Boolean getSaved() {
        return mSaved;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, because the constructor passes 0 to the superclass
        // for them, so no field change is ever handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking and zeroing the flags under the lock means that a setter running during this pass
        // sets fresh bits for the following pass instead of having them lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // fileItemClick
        SharedFilesAdapter.OnItemClickListener fileItemClick = mFileItemClick;
        // moreClick
        SharedFilesAdapter.OnItemClickListener moreClick = mMoreClick;
        // svgFile
        SvgFile svgFile = mSvgFile;
        // cropped
        Boolean cropped = mCropped;
        // position
        Integer position = mPosition;
        // name
        String name = mName;
        // saved
        Boolean saved = mSaved;
        // cropped ? VISIBLE : GONE
        int croppedVisibility = 0;
        // saved ? VISIBLE : GONE
        int savedVisibility = 0;

        // 0x88 is the cropped bit 0x8 plus invalidate-all 0x80. safeUnbox turns a null cropped
        // into false, so an unset value hides the crop icon with GONE.
        if ((dirtyFlags & 0x88L) != 0) {
            // read cropped.booleanValue()
            boolean croppedBoolean = DynamicUtil.safeUnbox(cropped);
            // read (cropped.booleanValue()) ? (VISIBLE) : (GONE)
            croppedVisibility = ((croppedBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            // read saved.booleanValue()
            boolean savedBoolean = DynamicUtil.safeUnbox(saved);
            // read(saved.booleanValue()) ? (VISIBLE) : (GONE)
            savedVisibility = ((savedBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // The same mask guards both computing and applying the visibility, so the default of 0
        // above is never written to the view without first being computed.
        if ((dirtyFlags & 0x88L) != 0) {
            this.cropIcon.setVisibility(croppedVisibility);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            this.imageWasSaved.setVisibility(savedVisibility);
        }
        // 0xa0 is the name bit 0x20 plus invalidate-all, and a null name is passed straight to the
        // text adapter.
        if ((dirtyFlags & 0xa0L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.layerLabel, name);
        }
        // 0x95 combines fileItemClick 0x1, svgFile 0x4, position 0x10 and invalidate-all 0x80,
        // since the row handler takes all three. For example, setPosition alone yields 0x10, which
        // reruns both click bindings but neither visibility nor the label.
        if ((dirtyFlags & 0x95L) != 0) {
            velvovan.svgtopngconverter.adapters.SharedFilesAdapter.setItemClick(this.mboundView1, fileItemClick, svgFile, position);
        }
        // 0x96 swaps fileItemClick for moreClick 0x2, so a new more-button listener does not
        // reinstall the row handler, and a new row listener does not reinstall this one.
        if ((dirtyFlags & 0x96L) != 0) {
            velvovan.svgtopngconverter.adapters.SharedFilesAdapter.setMoreClick(this.moreButton, moreClick, svgFile, position);
        }
    }

    @NonNull
    public static FileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Overloads without a component use the default from DataBindingUtil. When a parent is
        // given, DataBindingUtil inflates and binds in one step.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.file_item, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FileItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Without a parent, the layout is inflated detached and then checked and bound through
        // bind.
        return bind(inflater.inflate(R.layout.file_item, null, false), bindingComponent);
    }
    @NonNull
    public static FileItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FileItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view whose root tag marks it as this layout is accepted. Any other view,
        // including one with a null tag, throws a RuntimeException that names the tag it found.
        if (!"layout/file_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FileItemBinding(bindingComponent, view);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): fileItemClick
        flag 1 (0x2L): moreClick
        flag 2 (0x4L): svgFile
        flag 3 (0x8L): cropped
        flag 4 (0x10L): position
        flag 5 (0x20L): name
        flag 6 (0x40L): saved
        flag 7 (0x80L): invalidate all
    flag mapping end*/
}
