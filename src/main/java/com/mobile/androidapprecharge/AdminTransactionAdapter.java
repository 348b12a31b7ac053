/*
 * Reuses the parent adapter's row for each ComplaintItem and only adds the API line, so the row
 * layout must contain tvApi.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;

import java.util.ArrayList;

// The administrator's transaction card: the user's card plus the API that served it
public class AdminTransactionAdapter extends TransactionAdapter {

    public AdminTransactionAdapter(Context mContext, int layoutResourceId, ArrayList<ComplaintItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's getView returns the row with its shared fields filled; this override then
        // writes e.g. "API: X" into tvApi.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.tvApi)).setText("API: " + getItem(position).getApi());
        return row;
    }
}
