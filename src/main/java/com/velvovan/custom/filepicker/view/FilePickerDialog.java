/*
 * Builds a full-screen picker whose constructor resolves root, inflates the layout, picks a grid
 * or list from saved preferences and wires the adapter and buttons. show lists root through
 * openDirectory, which refills the single listItem list that the adapter renders. A tap on a
 * folder row calls openDirectory again, and the adapter's check callback rebinds every row. Select
 * reads its paths first and then dismisses.
 */
package com.velvovan.custom.filepicker.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velvovan.custom.filepicker.R;
import com.velvovan.custom.filepicker.controller.DialogSelectionListener;
import com.velvovan.custom.filepicker.controller.NotifyItemChecked;
import com.velvovan.custom.filepicker.controller.adapters.FileListAdapter;
import com.velvovan.custom.filepicker.model.DialogConfigs;
import com.velvovan.custom.filepicker.model.DialogProperties;
import com.velvovan.custom.filepicker.model.FileListItem;
import com.velvovan.custom.filepicker.model.MarkedItemList;
import com.velvovan.custom.filepicker.preferences.FileExplorerPreferences;
import com.velvovan.custom.filepicker.utils.ExtensionFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the folders and accepted files under properties.root. A tap on a folder enters it, and the
 * ".." row goes back up to the parent, never above root. Select hands the marked paths (in folder
 * mode, the folder shown) to the listener. Marks are cleared whenever the dialog opens or closes.
 */
public class FilePickerDialog extends Dialog {
    private static final String PARENT_DIR = "..";
    private static final int GRID_COLUMNS = 3;

    private DialogProperties properties;
    private DialogSelectionListener selectionListener;
    private ExtensionFilter filter;
    /**
     * The adapter holds this same list object, so openDirectory clears and refills it instead of
     * assigning a new one.
     */
    private ArrayList<FileListItem> listItem = new ArrayList<>();
    private FileListAdapter adapter;
    /**
     * Kept absolute because openDirectory compares folders with File.equals, which compares path
     * strings, and every folder it gets comes from getAbsolutePath.
     */
    private File root;
    /**
     * Null until show lists root; the Select handler reads it in folder mode.
     */
    private File currentDir;
    private TextView titleView;
    private TextView pathView;

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context);
        this.properties = properties;
        // The many-files screen leaves root unset.
        root = (properties.root != null ? properties.root : Environment.getExternalStorageDirectory()).getAbsoluteFile();
        filter = new ExtensionFilter(properties);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_file_picker);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleView = findViewById(R.id.picker_title);
        pathView = findViewById(R.id.picker_path);
        titleView.setText(properties.selection_type == DialogConfigs.DIR_SELECT
                ? R.string.picker_select_folder : R.string.picker_select_file);

        // The preference is read once here, so a change to it applies only to dialogs built
        // afterwards.
        boolean isGrid = FileExplorerPreferences.newInstance(context).getSelectFileGridLayout();
        RecyclerView recyclerView = findViewById(R.id.picker_list);
        recyclerView.setLayoutManager(isGrid ? new GridLayoutManager(context, GRID_COLUMNS) : new LinearLayoutManager(context));
        adapter = new FileListAdapter(listItem, context, properties, isGrid);
        adapter.setNotifyItemCheckedListener(new NotifyItemChecked() {
            @Override
            public void notifyCheckBoxIsClicked() {
                // In single mode a new mark drops the old one, so every row is rebound.
                adapter.notifyDataSetChanged();
            }
        });
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's tag is read as its index into listItem; a tap on a file row does
                // nothing here.
                FileListItem item = listItem.get((Integer) v.getTag());
                if (item.isDirectory()) {
                    openDirectory(new File(item.getLocation()));
                }
            }
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.picker_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In folder mode the result is the folder shown, e.g.
                // ["/storage/emulated/0/Pictures"] after entering Pictures, whatever rows are
                // marked.
                List<String> paths;
                if (FilePickerDialog.this.properties.selection_type == DialogConfigs.DIR_SELECT) {
                    paths = new ArrayList<>();
                    paths.add(currentDir.getAbsolutePath());
                } else {
                    paths = MarkedItemList.getSelectedPaths();
                }
                // The paths must be read before this call because dismiss clears MarkedItemList;
                // getSelectedPaths returns a new list, so the clear leaves it intact.
                dismiss();
                if (selectionListener != null) {
                    selectionListener.onSelectedFilePaths(paths);
                }
            }
        });
    }

    private void openDirectory(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        listItem.clear();
        // listFiles returns null when dir cannot be listed, which leaves the folder empty apart
        // from any ".." row.
        File[] files = dir.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                listItem.add(new FileListItem(file.getName(), file.getAbsolutePath(), file.isDirectory(), file.lastModified()));
            }
        }
        // The list is sorted before ".." is inserted at index 0, so that row stays first whatever
        // its name compares to.
        Collections.sort(listItem);
        if (!dir.equals(root)) {
            File parent = dir.getParentFile();
            listItem.add(0, new FileListItem(PARENT_DIR, parent.getAbsolutePath(), true, parent.lastModified()));
        }
        adapter.notifyDataSetChanged();
    }

    public void setDialogSelectionListener(DialogSelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void show() {
        // Marks are cleared before the first listing so the rows bind unmarked, and the list is
        // filled before super.show makes the dialog visible.
        MarkedItemList.clearSelectionList();
        openDirectory(root);
        super.show();
    }

    @Override
    public void dismiss() {
        MarkedItemList.clearSelectionList();
        super.dismiss();
    }
}
