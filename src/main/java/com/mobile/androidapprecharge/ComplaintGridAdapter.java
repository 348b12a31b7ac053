/*
 * Adds the complaint type, complaint date and solved date to the parent's transaction row for each
 * ComplaintItem, so its layout needs those three views.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;

import java.util.ArrayList;

// A complaint a card: its transaction plus the complaint's type and dates
public class ComplaintGridAdapter extends TransactionAdapter {

    public ComplaintGridAdapter(Context mContext, int layoutResourceId, ArrayList<ComplaintItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
    }

    /**
     * Delegates to the parent's updateData and adds nothing else.
     */
    public void setGridData(ArrayList<ComplaintItem> mGridData) {
        updateData(mGridData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's getView fills the shared fields; string concatenation turns a null solved
        // date into "Solved Date: null".
        View row = super.getView(position, convertView, parent);
        ComplaintItem item = getItem(position);
        ((TextView) row.findViewById(R.id.tvDisputeType)).setText(item.getDisputeType());
        ((TextView) row.findViewById(R.id.tvDisputeDate)).setText("Complaint Date: " + item.getDisputeDate());
        ((TextView) row.findViewById(R.id.tvSolvedDate)).setText("Solved Date: " + item.getSolvedDate());
        return row;
    }
}
