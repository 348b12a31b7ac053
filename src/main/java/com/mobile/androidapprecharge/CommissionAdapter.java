/*
 * Binds a list of BillItems to commission rows and saves one row at a time. Save posts
 * setcomm.aspx with the stored credentials, the item's package id, the row part from rowParams,
 * the typed commission and the chosen charge type. On a "Success" status the saved hook copies
 * those values into the item, so a later rebind shows them. The backend's message is shown in a
 * dialog whether or not the save worked. rowParams and saved are the only row-specific steps; the
 * progress, parsing and dialog handling are shared by every row.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// A row per operator: its commission (editable), charge type and profit; Save sends the row with setcomm.aspx
public class CommissionAdapter extends RecyclerView.Adapter<CommissionAdapter.ViewHolder> {

    final Context context;
    final Activity activity;
    final ArrayList<BillItem> items;
    /**
     * These are the charge-type choices offered in every row's spinner; an item's current type is
     * found in this list by indexOf.
     */
    final ArrayList<String> amountTypes;
    SharedPreferences prefs;
    /**
     * Holds the dialog most recently created by showMessage.
     */
    AlertDialog messageDialog;

    public CommissionAdapter(Context context, Activity activity, ArrayList<BillItem> items, ArrayList<String> amountTypes) {
        this.context = context;
        this.activity = activity;
        this.items = items;
        this.amountTypes = amountTypes;
        // Preferences are opened once; the Username and Password are read from them at each save.
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.set_comm_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final BillItem item = items.get(position);
        holder.tvOperator.setText(item.getOperatorName());
        holder.tvService.setText(item.getServiceName());
        // RecyclerView reuses row views, so each bind resets the text and the Save listener;
        // otherwise a recycled row would keep the previous item's edits and save to the wrong
        // item.
        holder.etCommission.setText(item.getAmount());
        // indexOf gives -1 when the item's type is not in amountTypes, and setChoices clamps that
        // to 0. For example, with choices ["A","B"] and type "C", the spinner shows "A".
        setChoices(holder.spChargeType, amountTypes, amountTypes.indexOf(item.getChargeType()));
        // findViewById returns null when the row layout has no tvProfit, so the profit line is
        // simply skipped.
        if (holder.tvProfit != null) {
            holder.tvProfit.setText("Your Profit : " + item.getYourProfit());
        }
        holder.bttnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time, so what is sent is what the user typed and
                // picked, not what the item held. getSelectedItem() is null when amountTypes is
                // empty, so at least one choice is required.
                saveCommission(item, holder, holder.etCommission.getText().toString(), holder.spChargeType.getSelectedItem().toString());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A new ArrayAdapter is built on every bind. Math.max turns the -1 from a failed indexOf into
     * the first entry.
     */
    void setChoices(Spinner spinner, ArrayList<String> choices, int selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(R.layout.simple_dialog);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(selected, 0));
    }

    // The row's own part of the request
    String rowParams(BillItem item, ViewHolder holder) {
        // The string begins with '&' because saveCommission splices it between packageid and
        // setper. The Id goes in as item.getId() prints, with no encoding.
        return "&commandtype=set&Id=" + item.getId();
    }

    // What the row holds once the backend took it
    void saved(BillItem item, ViewHolder holder, String commission, String chargeType) {
        // Only the model is updated; the row's EditText already shows the typed value. Without
        // this update, the next rebind would show the old amount again.
        item.setAmount(commission);
        item.setChargeType(chargeType);
    }

    private void saveCommission(final BillItem item, final ViewHolder holder, final String commission, final String chargeType) {
        // The progress dialog is hidden in both onResponse and onError, so each finished request
        // clears it.
        ProgressHelper.getInstance().show(activity, context.getString(R.string.title_pleasewait), false);
        try {
            // Parameter order: credentials, packageid, the row part, then setper (the commission)
            // and Chargetype, each user value UTF-8 encoded.
            String FEED_URL = ServerConfig.getBaseUrl(context) + "setcomm.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&packageid=" + item.getPackageId()
                    + rowParams(item, holder) + "&setper=" + URLEncoder.encode(commission, "UTF-8") + "&Chargetype=" + URLEncoder.encode(chargeType, "UTF-8");
            new HttpTask(activity, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    // It is hidden before parsing, so a parse failure still clears it.
                    ProgressHelper.getInstance().hide();
                    try {
                        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        // A reply with no <data> element shows no dialog at all.
                        if (listOfPersons.getLength() > 0) {
                            Element firstPersonElement = (Element) listOfPersons.item(0);
                            // getTagValue throws when the tag is absent, and the catch below then
                            // shows the exception message.
                            String strstatus = getTagValue("status", firstPersonElement);
                            String strmessage = getTagValue("message", firstPersonElement);
                            // The status must be exactly "Success". Any other status leaves the
                            // item unchanged but still shows the message.
                            if (strstatus.equals("Success")) {
                                saved(item, holder, commission, chargeType);
                            }
                            showMessage(strmessage);
                        }
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                }

                @Override
                public void onError() {
                    ProgressHelper.getInstance().hide();
                    // HttpTask calls this on a non-200 reply or any exception while sending or
                    // reading.
                    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first child node's value of the first element with this tag. An empty element
     * gives "", and a missing tag throws because item(0) is null.
     */
    private static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        String value = "";
        if (null != nValue) {
            value = nlList.item(0).getNodeValue();
        }
        return value;
    }

    /**
     * Inflating with the content root as parent but attachToRoot false gives the dialog view
     * proper layout parameters without adding it to the activity.
     */
    private void showMessage(String messagetxt) {
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        messageDialog = builder.create();
        messageDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvOperator, tvService, tvProfit;
        EditText etCommission;
        Spinner spChargeType, spApi1, spApi2, spApi3, spApi4, spApi5;
        Button bttnSave;

        /**
         * Views are looked up once per row view. Any id missing from set_comm_row leaves its field
         * null; onBindViewHolder checks only tvProfit.
         */
        ViewHolder(View view) {
            super(view);
            tvOperator = view.findViewById(R.id.tvOperator);
            tvService = view.findViewById(R.id.tvService);
            tvProfit = view.findViewById(R.id.tvProfit);
            etCommission = view.findViewById(R.id.etCommission);
            spChargeType = view.findViewById(R.id.spChargeType);
            spApi1 = view.findViewById(R.id.spApi1);
            spApi2 = view.findViewById(R.id.spApi2);
            spApi3 = view.findViewById(R.id.spApi3);
            spApi4 = view.findViewById(R.id.spApi4);
            spApi5 = view.findViewById(R.id.spApi5);
            bttnSave = view.findViewById(R.id.bttnSave);
        }
    }
}
