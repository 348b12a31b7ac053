/*
 * Binds each BillItem to a bill_item_row view through ViewHolder, which finds its two TextViews
 * once, so binding only sets text. The list is held by reference, so changes to it show after the
 * owner notifies this adapter.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;

import java.util.ArrayList;

// The bill's details, a label and a value a row
public class BillItemAdapter extends RecyclerView.Adapter<BillItemAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<BillItem> items;

    public BillItemAdapter(Context context, ArrayList<BillItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.bill_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvLabel.setText(items.get(position).getLabel());
        holder.tvValue.setText(items.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLabel, tvValue;

        /**
         * Caches both lookups so recycled rows skip findViewById.
         */
        ViewHolder(View view) {
            super(view);
            tvLabel = view.findViewById(R.id.tvLabel);
            tvValue = view.findViewById(R.id.tvValue);
        }
    }
}
