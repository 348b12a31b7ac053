/*
 * Binds each BillItem to a grid cell inflated from the layout resource the caller passes in,
 * showing its name and loading its logo with Picasso. updateData swaps in a new list and asks the
 * grid to redraw. getItem returns the item at a position, and getItemId returns the position
 * itself.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

// The operators of one recharge type: a grid of logos and names; getItem is the BillItem
public class OperatorAdapter2 extends BaseAdapter {

    private final Context context;
    private final int layoutResourceId;
    /**
     * Not final because updateData replaces the whole list rather than copying into it.
     */
    private ArrayList<BillItem> items;

    public OperatorAdapter2(Context context, int layoutResourceId, ArrayList<BillItem> items) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    public void updateData(ArrayList<BillItem> items) {
        this.items = items;
        // Without this call the grid would keep the old count and cells until something else made
        // it redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after updateData the same id can stand for a different
        // operator.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is; inflating with attachToRoot false lets the parent
        // attach it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        }
        BillItem item = items.get(position);
        ImageView imageView = convertView.findViewById(R.id.grid_item_image);
        TextView titleView = convertView.findViewById(R.id.grid_item_title);
        titleView.setText(item.getName());
        // Picasso loads in the background, so the image appears later than the title.
        Picasso.get().load(item.getLogo()).into(imageView);
        return convertView;
    }
}
