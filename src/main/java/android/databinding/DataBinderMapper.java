package android.databinding;

import android.view.View;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.databinding.FileItemBinding;
import velvovan.svgtopngconverter.databinding.RecentFileItemBinding;

/**
 * Maps a layout id to its binding class. DataBindingUtil creates one of these when it loads and
 * calls getDataBinder after it inflates a layout; null means the layout is not data bound.
 */
public class DataBinderMapper {
    /**
     * The manifest's minSdkVersion. ViewDataBinding reads it when it loads: from 14 on it keeps
     * each binding in its root view's tag under R.id.dataBinding.
     */
    public static final int TARGET_MIN_SDK = 16;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.file_item) {
            return FileItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.recent_file_item) {
            return RecentFileItemBinding.bind(view, bindingComponent);
        }
        return null;
    }
}
