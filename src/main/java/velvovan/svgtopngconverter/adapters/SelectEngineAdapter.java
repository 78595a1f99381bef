/*
 * ArrayAdapter for a drop-down that shows each Select's icon and title, inflating
 * list_select_engine for both the selected view and the drop-down rows. It differs from
 * SelectAdapter in the row layout it uses.
 */
package velvovan.svgtopngconverter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.model.Select;

import java.util.List;

public class SelectEngineAdapter extends ArrayAdapter<Select> {

    private final Context context;
    /**
     * The list given to ArrayAdapter, read here by position; getCount follows the same list.
     */
    private List<Select> mNavigation;

    public SelectEngineAdapter(Context context, List<Select> selectList) {
        super(context, R.layout.list_select_engine, selectList);
        this.context = context;
        this.mNavigation = selectList;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is ignored.
        View rowView = inflater.inflate(R.layout.list_select_engine, parent, false);

        TextView textView = rowView.findViewById(R.id.navigation_title);
        ImageView imageView = rowView.findViewById(R.id.navigation);

        // The layout must contain navigation and navigation_title views, or findViewById returns
        // null and these calls throw.
        imageView.setImageResource(mNavigation.get(position).mDrawable);
        textView.setText(mNavigation.get(position).mName);

        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds the closed view exactly as getDropDownView builds each list row.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_select_engine, parent, false);
        TextView textView = rowView.findViewById(R.id.navigation_title);
        ImageView imageView = rowView.findViewById(R.id.navigation);
        imageView.setImageResource(mNavigation.get(position).mDrawable);
        textView.setText(mNavigation.get(position).mName);
        return rowView;
    }
}
