/*
 * Extends the parent's commission rows with five API spinners per row. Binding selects each
 * spinner by finding the item's api1 to api5 id in apiItems. Saving reads the spinners back into
 * ids for the setadmin parameters and, in saved, into the item. apiValues and apiItems must be
 * parallel lists, because a position in one indexes the other.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.allmagicrcmobileneco.app.R;

import java.util.ArrayList;

// The administrator's rows: CommissionAdapter's plus the api1-api5 choices, saved with commandtype=setadmin
public class CommissionAdapter2 extends CommissionAdapter {

    private final ArrayList<String> apiValues;
    private final ArrayList<BillItem> apiItems;

    public CommissionAdapter2(Context context, Activity activity, ArrayList<BillItem> items, ArrayList<String> commTypes,
                              ArrayList<String> apiValues, ArrayList<BillItem> apiItems) {
        super(context, activity, items, commTypes);
        this.apiValues = apiValues;
        this.apiItems = apiItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.set_comm_admin_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        BillItem item = items.get(position);
        setChoices(holder.spApi1, apiValues, apiIndex(item.getApi1()));
        setChoices(holder.spApi2, apiValues, apiIndex(item.getApi2()));
        setChoices(holder.spApi3, apiValues, apiIndex(item.getApi3()));
        setChoices(holder.spApi4, apiValues, apiIndex(item.getApi4()));
        setChoices(holder.spApi5, apiValues, apiIndex(item.getApi5()));
    }

    /**
     * A linear search by id; an id that is null or absent from the list falls back to position 0,
     * e.g. id "7" with no match selects the first API.
     */
    private int apiIndex(String id) {
        for (int i = 0; i < apiItems.size(); i++) {
            if (apiItems.get(i).getId().equals(id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The selected position indexes apiItems directly, so position 2 yields the third entry's id.
     */
    private String apiId(Spinner spinner) {
        return apiItems.get(spinner.getSelectedItemPosition()).getId();
    }

    /**
     * Replaces the parent's parameters: the row is addressed by rechargeId and carries the five
     * chosen API ids.
     */
    @Override
    String rowParams(BillItem item, ViewHolder holder) {
        return "&commandtype=setadmin&Id=" + item.getRechargeId() + "&api1=" + apiId(holder.spApi1) + "&api2=" + apiId(holder.spApi2)
                + "&api3=" + apiId(holder.spApi3) + "&api4=" + apiId(holder.spApi4) + "&api5=" + apiId(holder.spApi5);
    }

    /**
     * Runs the parent's step first, then copies the spinner choices into the item, so a later
     * rebind shows what was saved.
     */
    @Override
    void saved(BillItem item, ViewHolder holder, String commission, String chargeType) {
        super.saved(item, holder, commission, chargeType);
        item.setApi1(apiId(holder.spApi1));
        item.setApi2(apiId(holder.spApi2));
        item.setApi3(apiId(holder.spApi3));
        item.setApi4(apiId(holder.spApi4));
        item.setApi5(apiId(holder.spApi5));
    }
}
