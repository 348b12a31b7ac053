/*
 * Shows each ComplaintItem as a card, inflating the caller's layout only when no recycled row is
 * passed in. Every field is set again on each bind. The logo loads through Picasso, and operator
 * and service share one line, so operator "X" with service "Prepaid" reads "X (Prepaid)". Money
 * values get a label and a rupee sign. updateData replaces the list and triggers a redraw.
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

// A transaction a card: what SearchTransaction sets on each ComplaintItem
public class TransactionAdapter extends BaseAdapter {

    private Context mContext;
    private int layoutResourceId;
    /**
     * Not final because updateData replaces it.
     */
    private ArrayList<ComplaintItem> mGridData;

    public TransactionAdapter(Context mContext, int layoutResourceId, ArrayList<ComplaintItem> mGridData) {
        this.mContext = mContext;
        this.layoutResourceId = layoutResourceId;
        this.mGridData = mGridData;
    }

    public void updateData(ArrayList<ComplaintItem> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public ComplaintItem getItem(int position) {
        // Returns ComplaintItem rather than Object, so callers need no cast.
        return mGridData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids don't follow an item across updateData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its previous item, so each field below must be set every time
        // or old values would leak through.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);
        }
        ComplaintItem item = mGridData.get(position);
        // There is no holder, so each bind runs findViewById twelve times, once per view.
        Picasso.get().load(item.getLogo()).into((ImageView) row.findViewById(R.id.imgLogo));
        ((TextView) row.findViewById(R.id.tvOperator)).setText(item.getOperator() + " (" + item.getService() + ")");
        ((TextView) row.findViewById(R.id.tvNumber)).setText(item.getNumber());
        ((TextView) row.findViewById(R.id.tvAmount)).setText("Amount: ₹ " + item.getAmount());
        ((TextView) row.findViewById(R.id.tvStatus)).setText(item.getStatus());
        ((TextView) row.findViewById(R.id.tvId)).setText("Id: " + item.getId());
        ((TextView) row.findViewById(R.id.tvDate)).setText(item.getDate());
        ((TextView) row.findViewById(R.id.tvCost)).setText("Cost: ₹ " + item.getCost());
        ((TextView) row.findViewById(R.id.tvCommission)).setText("Commission: ₹ " + item.getCommAmt());
        ((TextView) row.findViewById(R.id.tvClosingBal)).setText("Closing Balance: ₹ " + item.getClosingBal());
        ((TextView) row.findViewById(R.id.tvOperatorRef)).setText("Operator Ref: " + item.getOperatorRef());
        ((TextView) row.findViewById(R.id.tvDispute)).setText("Complaint: " + item.getDispute());
        return row;
    }
}
