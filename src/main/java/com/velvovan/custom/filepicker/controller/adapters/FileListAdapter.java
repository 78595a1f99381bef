/*
 * Shows the picker's FileListItem entries in a RecyclerView, inflating a grid cell or a list cell
 * according to a flag that can change at runtime. Binding reads the static MarkedItemList to
 * restore each cell's checkbox and the item's marked flag, because cells are recycled. Tapping a
 * checkbox, or tapping a file row while a row click listener is set, toggles the mark in
 * setCheckedItem. That method updates MarkedItemList according to the selection mode and then
 * calls the NotifyItemChecked listener.
 */
package com.velvovan.custom.filepicker.controller.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovan.custom.filepicker.R;
import com.velvovan.custom.filepicker.controller.NotifyItemChecked;
import com.velvovan.custom.filepicker.model.DialogConfigs;
import com.velvovan.custom.filepicker.model.DialogProperties;
import com.velvovan.custom.filepicker.model.FileListItem;
import com.velvovan.custom.filepicker.model.MarkedItemList;
import com.velvovan.custom.filepicker.utils.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    private ArrayList<FileListItem> listItem;
    private NotifyItemChecked notifyItemChecked;
    private View.OnClickListener onClickListener;
    private Context context;
    private DialogProperties properties;
    private boolean isGridType;

    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder.
     */
    private int GRID_TYPE = 0;
    private int LIST_TYPE = 1;

    public FileListAdapter(ArrayList<FileListItem> listItem, Context context, DialogProperties properties, boolean isGridType) {
        this.listItem = listItem;
        this.context = context;
        this.properties = properties;
        this.isGridType = isGridType;
    }

    @Override
    public int getItemViewType(int position) {
        return isGridType ? GRID_TYPE : LIST_TYPE;
    }

    /**
     * Changes only what getItemViewType reports; cells already inflated keep their layout until
     * RecyclerView creates new holders.
     */
    public void setGridType(boolean isGridType) {
        this.isGridType = isGridType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        ViewHolder holder;
        // Both layouts are wrapped in the same ViewHolder, so each must define all five view ids
        // it looks up.
        if (viewType == GRID_TYPE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_file_item_grid, parent, false);
            holder = new ViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_file_list_item, parent, false);
            holder = new ViewHolder(v);
        }
        return holder;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final int adapterPosition = holder.getAdapterPosition();
        final FileListItem item = listItem.get(adapterPosition);

        if (item.isDirectory()) {
            holder.type_icon.setImageResource(R.drawable.ic_folder_icon);
            holder.fmark.setVisibility(View.GONE);
            holder.fileSize.setVisibility(View.GONE);
        } else {
            // The match is case-sensitive and needs no dot: "a.svg" gets the svg icon, "a.SVG"
            // does not.
            if (item.getFilename().endsWith("svg")) {
                holder.type_icon.setImageResource(R.drawable.svg_file);
                // In directory-selection mode files show no checkbox, so they cannot be marked
                // from the checkbox.
                if (properties.selection_type == DialogConfigs.DIR_SELECT) {
                    holder.fmark.setVisibility(View.GONE);
                } else {
                    holder.fmark.setVisibility(View.VISIBLE);
                }
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(Utility.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
            } else {
                holder.type_icon.setImageResource(R.drawable.ic_file);
                if (properties.selection_type == DialogConfigs.DIR_SELECT) {
                    holder.fmark.setVisibility(View.GONE);
                } else {
                    holder.fmark.setVisibility(View.VISIBLE);
                }
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(Utility.getFileSize(holder.itemView.getContext(), new File(item.getLocation())));
            }
        }
        holder.type_icon.setContentDescription(item.getFilename());
        holder.name.setText(item.getFilename());

        int itemViewType = holder.getItemViewType();
        // Only list cells show the date line: "hh" is a 12-hour clock and "aa" adds the AM/PM
        // marker, both in the device locale.
        if (itemViewType == LIST_TYPE) {
            SimpleDateFormat sDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat sTime = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            Date date = new Date(item.getTime());
            holder.type.setText(context.getString(R.string.last_edited) + sDate.format(date) + ", " + sTime.format(date));
            holder.type.setVisibility(View.VISIBLE);
        } else {
            holder.type.setVisibility(View.GONE);
        }

        //life cycle of checkbox in grid view is unpredictable so use this to re-check the checkbox
        if (holder.fmark.getVisibility() == View.VISIBLE) {
            if (MarkedItemList.hasItem(item.getLocation()))
                holder.fmark.setChecked(true);
            else
                holder.fmark.setChecked(false);
        }
        // Both the checkbox and the item's flag are reset from MarkedItemList, so that
        // setCheckedItem, which flips item.isMarked(), toggles from the current state and not a
        // stale one left by a recycled cell.
        holder.fmark.setChecked(MarkedItemList.hasItem(item.getLocation()));
        item.setMarked(MarkedItemList.hasItem(item.getLocation()));
        holder.fmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCheckedItem(item);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    // The tag carries the position captured at bind time, which the outside
                    // listener can read from the view.
                    v.setTag(adapterPosition); // set's current position for use in listener
                    onClickListener.onClick(v);
                    // Directories only reach the outside listener; files are also toggled. Nothing
                    // happens at all when no row listener is set.
                    if (!item.isDirectory())
                        setCheckedItem(item);
                }
            }
        });
    }

    /**
     * Flips the item's flag. A newly marked item goes to MarkedItemList through addSelectedItem in
     * MULTI_MODE and through addSingleFile otherwise; an unmarked item is removed by its location.
     * The NotifyItemChecked listener is called without a null check, so it must be set before the
     * first toggle.
     */
    private void setCheckedItem(FileListItem item) {
        item.setMarked(!item.isMarked());
        if (item.isMarked()) {
            if (properties.selection_mode == DialogConfigs.MULTI_MODE) {
                MarkedItemList.addSelectedItem(item);
            } else
                MarkedItemList.addSingleFile(item);

        } else
            MarkedItemList.removeSelectedItem(item.getLocation());

        notifyItemChecked.notifyCheckBoxIsClicked();
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    /**
     * The id equals the position, so ids follow positions and do not stay with an item when the
     * list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, type, fileSize;
        CheckBox fmark;
        ImageView type_icon;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.fname);
            type = itemView.findViewById(R.id.ftype);
            type_icon = itemView.findViewById(R.id.image_type);
            fmark = itemView.findViewById(R.id.file_mark);
            fileSize = itemView.findViewById(R.id.file_size);
        }
    }

    /**
     * Returns the adapter's own list reference, so changes made through it alter what the adapter
     * shows.
     */
    public ArrayList<FileListItem> getListItem() {
        return listItem;
    }

    public void setNotifyItemCheckedListener(NotifyItemChecked notify) {
        this.notifyItemChecked = notify;
    }
}
