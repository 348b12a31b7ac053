/*
 * Feeds a grid from a list of BillItem. It inflates the given layout only when there is no view to
 * reuse, then sets name, number and logo on every call, so a recycled cell never keeps old values.
 * updateItems swaps the list reference and asks the grid to redraw; the list is never copied.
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

// The toll-free grid: an operator's logo, name and toll-free number a cell
public class OperatorAdapter extends BaseAdapter {

    private Context mContext;
    private int layoutResourceId;
    private ArrayList<BillItem> mGridData;

    public OperatorAdapter(Context mContext, int layoutResourceId, ArrayList<BillItem> mGridData) {
        this.mContext = mContext;
        this.layoutResourceId = layoutResourceId;
        this.mGridData = mGridData;
    }

    public void updateItems(ArrayList<BillItem> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public BillItem getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across updateItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);
        }
        BillItem item = mGridData.get(position);
        ((TextView) row.findViewById(R.id.tvName)).setText(item.getName());
        ((TextView) row.findViewById(R.id.tvNumber)).setText(item.getNumber());
        // Picasso loads the logo asynchronously into the ImageView; the layout must provide
        // tvName, tvNumber and imgLogo.
        Picasso.get().load(item.getLogo()).into((ImageView) row.findViewById(R.id.imgLogo));
        return row;
    }
}
