/*
 * Shows each BillItem as a dmt_slab_row row in a RecyclerView. onCreateViewHolder inflates a row,
 * and its ViewHolder finds the three text views once. onBindViewHolder then fills them for the
 * item at each position. The list is kept as given and never swapped here, so after changing it
 * the caller must notify the adapter.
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

// The DMT slabs, a row each: amount range, charge and charge type
public class SlabAdapter extends RecyclerView.Adapter<SlabAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, so edits made by the caller show up only after a notify call.
     */
    private final ArrayList<BillItem> items;

    public SlabAdapter(Context context, ArrayList<BillItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.dmt_slab_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BillItem item = items.get(position);
        // The two bounds are joined with a dash: an amount of 100 and an amount2 of 500 show as
        // "100-500".
        holder.tvAmount.setText(item.getAmount() + "-" + item.getAmount2());
        holder.tvCharge.setText(item.getCharge());
        holder.tvChargeType.setText(item.getChargeType());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so it keeps no reference to the adapter. It caches the row's views so binding skips
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAmount, tvCharge, tvChargeType;

        ViewHolder(View view) {
            super(view);
            tvAmount = view.findViewById(R.id.tvAmount);
            tvCharge = view.findViewById(R.id.tvCharge);
            tvChargeType = view.findViewById(R.id.tvChargeType);
        }
    }
}
