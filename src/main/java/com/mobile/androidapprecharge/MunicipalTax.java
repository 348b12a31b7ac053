/*
 * Runs the municipal tax payment screen. The user enters a consumer number, fetches the bill, and
 * then confirms and pays it. Fetching and paying each build a query URL from stored credentials
 * and run it on a new thread through HttpTask. The reply is stored in the shared responseBody
 * field, and responseHandler is signalled with code 3 (bill info) or 1 (payment); the handler
 * parses the XML and updates the views. The bill reply decides whether the amount comes from the
 * server or is typed in, and a successful payment returns the screen to its fetch state.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MunicipalTax extends AppCompatActivity {

    TextView amountText, operatorText;
    EditText mobileInput, amountInput;
    Spinner spinner;
    LinearLayout amountLayout, billDetailsLayout;
    ImageView logoImage;
    Button rechargeButton, fetchButton;
    SharedPreferences prefs;
    ProgressHelper loader;
    /**
     * Set from the "opcode" intent extra. It is sent as operatorcode on both requests, and the HPG
     * and INDANE branches below depend on it.
     */
    String operatorCode = "";
    TextView balanceText;
    TextView remarksText;
    RecyclerView recyclerView;
    private BillItemAdapter itemAdapter;
    public ArrayList<BillItem> billItems;
    /**
     * Holds the server's bill amount when autoamount is "yes", and is used whenever amountInput is
     * hidden. It is reset to "0.000" after a successful payment.
     */
    String amount = "0.000";
    /**
     * Kept as a field so the success branch of responseHandler can close the PIN prompt once the
     * payment goes through. It stays null while pinsecurity is off.
     */
    AlertDialog pinDialog;
    /**
     * Holds only the placeholder entry, which the spinner listener ignores.
     */
    String[] bookingTypes = {" - Select Booking Type - "};
    String selectedBookingType;
    ArrayAdapter<String> spinnerAdapter;

    /**
     * Written by the HttpTask callbacks (or with an exception message) and read by
     * responseHandler. The message code alone tells the handler which reply format to expect.
     */
    String responseBody = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_municipal_tax);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        prefs = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        setTitle("Municipal Tax");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The built-in action bar is hidden, and the title_text and imgBack views act as the
        // header instead.
        getSupportActionBar().hide();
        TextView mTitleTextView = findViewById(R.id.title_text);
        ImageView imagBack = findViewById(R.id.imgBack);
        balanceText = findViewById(R.id.tvBalance);
        // Expects a Balance string in MyPrefs. The same key is rewritten and shown again after
        // each successful payment.
        balanceText.setText("\u20b9 " + prefs.getString("Balance", null).trim());
        mTitleTextView.setText("Municipal Tax");
        imagBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loader = ProgressHelper.getInstance();
        final String title = getIntent().getStringExtra("title");
        final String image = getIntent().getStringExtra("image");
        // Used as is for the HPG/INDANE checks and in both URLs, so later code expects the caller
        // to pass this extra.
        operatorCode = getIntent().getStringExtra("opcode");
        recyclerView = findViewById(R.id.recyclerview);
        amountLayout = findViewById(R.id.ll_amount);
        billDetailsLayout = findViewById(R.id.liBilldetails);
        operatorText = findViewById(R.id.tvOperator);
        amountText = findViewById(R.id.tvAmount);
        amountInput = findViewById(R.id.etAmount);
        mobileInput = findViewById(R.id.etMobile);
        fetchButton = findViewById(R.id.bttnFetch);
        rechargeButton = findViewById(R.id.bttnRecharge);

        LinearLayout layout = findViewById(R.id.lin2);
        spinner = findViewById(R.id.sp);
        remarksText = findViewById(R.id.etField1);
        // For HPG the etField1 box is shown, and its text is appended as field1 to both the bill
        // fetch and the payment request.
        if (operatorCode.equalsIgnoreCase("HPG")) {
            remarksText.setVisibility(View.VISIBLE);
        }
        // Only INDANE gets a spinner adapter; for other operators the spinner has no items and the
        // listener never fires.
        if (operatorCode.equalsIgnoreCase("INDANE")) {
            spinnerAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_spinner_item, bookingTypes);
            spinnerAdapter
                    .setDropDownViewResource(R.layout.simple_dialog);
            spinner.setAdapter(spinnerAdapter);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {

                // Picking the placeholder leaves selectedBookingType as it was, so only a real
                // booking type is ever stored.
                if (arg0.getItemAtPosition(position).toString()
                        .equalsIgnoreCase(" - Select Booking Type - ")) {


                } else {
                    selectedBookingType = arg0.getItemAtPosition(position)
                            .toString();


                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });

        fetchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fetch is refused until a consumer number is typed, and the field's own hint
                // is reused in the error text.
                if (mobileInput.getText().toString().equals("")) {
                    mobileInput.requestFocus();
                    mobileInput.setError("Please Enter " + mobileInput.getHint().toString());
                } else {

                    try {
                        // The loader is shown before the worker thread starts. It is hidden by
                        // responseHandler case 3 or by the HttpTask onError callback.
                        loader.show(MunicipalTax.this, getString(R.string.title_pleasewait), false);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    String otherUrl = "";
                                    // Example: remarks "A B" become "&field1=A+B", because
                                    // URLEncoder encodes a space as a plus sign.
                                    if (operatorCode.equalsIgnoreCase("HPG")) {
                                        otherUrl += "&field1=" + URLEncoder.encode(remarksText.getText().toString(), "UTF-8");
                                    }
                                    // The user name, password and number are URL-encoded, while
                                    // operatorCode is appended as is. The reply arrives through
                                    // fetchBillInfo and message 3.
                                    fetchBillInfo(ServerConfig.getBaseUrl(getApplicationContext()) + "billinfo.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                                            + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&operatorcode=" + operatorCode
                                            + "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8") + otherUrl);

                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                }
                            }
                        }).start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }


        });
        mobileInput.setFocusable(true);
        logoImage = findViewById(R.id.imgLogo);
        // The title extra is treated as HTML, so markup in it is rendered, not shown as text.
        operatorText.setText(Html.fromHtml(title));
        Picasso.get().load(image).into(logoImage);
        rechargeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks run in order: the number first, then the amount only when amountInput is
                // visible, meaning the bill reply did not set autoamount to "yes".
                if (mobileInput.getText().toString().equals("")) {
                    mobileInput.requestFocus();
                    mobileInput.setError("Please enter " + mobileInput.getHint().toString());
                } else if (amountInput.getVisibility() == View.VISIBLE && amountInput.getText().toString().equals("")) {
                    amountInput.requestFocus();
                    amountInput.setError("Please enter amount");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MunicipalTax.this);

                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.confirm_recharge, null);
                    ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);

                    TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
                    TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
                    TextView tvMobile = dialogView.findViewById(R.id.tvMobile);
                    tvOperator.setText(Html.fromHtml(title));
                    // Shows the same amount the request will send. Example: with autoamount "yes"
                    // and a bill amount of "450.00", this shows "₹ 450.00" even though amountInput
                    // is hidden.
                    tvAmount.setText("\u20b9 " + (amountInput.getVisibility() == View.VISIBLE ? amountInput.getText().toString() : amount));
                    tvMobile.setText(mobileInput.getText().toString());
                    Picasso.get().load(image).into(imgLogo);
                    builder.setCancelable(false);
                    builder.setView(dialogView);
                    TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                    TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);
                    final AlertDialog dialog = builder.create();
                    bttnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // PIN entry is on by default when the pinsecurity key is missing.
                            String value = prefs.getString("pinsecurity", "on");
                            if (value.equals("on")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MunicipalTax.this);

                                LayoutInflater inflater = getLayoutInflater();
                                View dialogView = inflater.inflate(R.layout.input_dailog2, null);

                                final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2);

                                builder.setCancelable(false);
                                builder.setView(dialogView);
                                Button bttnCan = dialogView.findViewById(R.id.bttnCan);
                                Button bttnOK = dialogView.findViewById(R.id.bttnOK);
                                // The PIN dialog stays open while the request runs. It is
                                // cancelled only in the success branch, so the user can retry
                                // after a failed reply.
                                pinDialog = builder.create();

                                bttnOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {


                                        // Each OK press starts a new payment request with the
                                        // typed PIN.
                                        submitRecharge(etRemarks2.getText().toString());

                                    }
                                });
                                bttnCan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        etRemarks2.getText().clear();
                                        pinDialog.dismiss();
                                    }
                                });
                                pinDialog.show();

                                // The confirmation dialog is closed once the PIN prompt has been
                                // shown, so only one dialog remains on screen.
                                dialog.cancel();
                            } else {
                                // With PIN security off, an empty PIN is sent and pinsecurity
                                // carries the stored setting.
                                submitRecharge("");
                                dialog.cancel();
                            }
                        }
                    });

                    bttnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });

                    dialog.show();
                }

            }
        });
    }

    /**
     * Shows the loader and builds the MobRecharge request on a new thread. It sends the same
     * number, operator and HPG field1 as the fetch, plus the amount, PIN and fixed extras.
     */
    private void submitRecharge(final String pin) {

        loader.show(MunicipalTax.this, getString(R.string.title_pleasewait), false);
        new Thread(new Runnable() {
            public void run() {
                try {

                    String otherUrl = "";
                    if (operatorCode.equalsIgnoreCase("HPG")) {
                        otherUrl += "&field1=" + URLEncoder.encode(remarksText.getText().toString(), "UTF-8");
                    }

                    // The amount follows the same rule as the confirmation dialog: typed text if
                    // amountInput is visible, otherwise the stored bill amount. circlecode is
                    // always 12 on this screen.
                    requestRecharge(ServerConfig.getBaseUrl(getApplicationContext()) + "MobRecharge.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&circlecode=12&operatorcode=" + operatorCode
                            + "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8") + "&amount="
                            + URLEncoder.encode(amountInput.getVisibility() == View.VISIBLE ? amountInput.getText().toString() : amount, "UTF-8") + "&PIN=" + URLEncoder.encode(pin, "UTF-8") + "&pinsecurity=" +
                            prefs.getString("pinsecurity", null) + "&rechargeType=" + "Municipal Tax" + "&dob=" + "na" + otherUrl);

                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * Runs the payment URL through HttpTask. A reply is passed to responseHandler as message 1,
     * and an error hides the loader and shows "Error" directly.
     */
    private void requestRecharge(String myurl) {
        try {

            new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    responseBody = responseData;
                    responseHandler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    loader.hide();
                    showMessage("Error");
                }
            }).execute();
        } catch (Exception ex) {
            // If starting the task throws, the exception text takes the reply's place, so the
            // handler still runs and reports it when XML parsing fails.
            responseBody = ex.getMessage();
            responseHandler.sendEmptyMessage(1);
        }

    }

    /**
     * Same flow as requestRecharge, but for the bill-info URL, with message 3 so the handler
     * parses bill details.
     */
    private void fetchBillInfo(String myurl) {
        try {

            new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    responseBody = responseData;
                    responseHandler.sendEmptyMessage(3);
                }

                @Override
                public void onError() {
                    loader.hide();
                    showMessage("Error");
                }
            }).execute();
        } catch (Exception ex) {
            responseBody = ex.getMessage();
            responseHandler.sendEmptyMessage(3);
        }

    }

    // 1: recharge response, 3: bill info response
    Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both cases parse responseBody as XML and read status and message from the first data
            // element; they differ only in what a success does to the screen.
            switch (msg.what) {
                case 1:
                    loader.hide();

                    try {

                        // getBytes() uses the platform default charset, so the reply is decoded
                        // with that encoding.
                        Document doc = DocumentBuilderFactory
                                .newInstance().newDocumentBuilder()
                                .parse(new InputSource(
                                        new ByteArrayInputStream(
                                                responseBody.getBytes())));

                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc
                                .getElementsByTagName("data");

                        // A reply with no data element produces no dialog at all; the loader is
                        // already hidden.
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);

                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = MunicipalTax.readTagValue("status", firstPersonElement);
                            String strmessage = MunicipalTax.readTagValue("message", firstPersonElement);
                            // The match is exact and case-sensitive, so "success" or "SUCCESS"
                            // takes the failure branch and only shows the message.
                            if (strstatus.equals("Success")) {

                                String strbalance = readTagValue("balance", firstPersonElement);

                                SharedPreferences.Editor edt = prefs.edit();
                                // commit() writes synchronously before the balance label is
                                // refreshed from the same key.
                                edt.putString("Balance", strbalance);

                                edt.commit();
                                balanceText.setText("\u20b9 " + prefs.getString("Balance", null).trim());
                                showMessage(strmessage);
                                // Clears the inputs and brings back the fetch button, so the next
                                // payment must fetch a bill again first.
                                mobileInput.getText().clear();
                                fetchButton.setVisibility(View.VISIBLE);
                                rechargeButton.setVisibility(View.GONE);
                                billDetailsLayout.setVisibility(View.GONE);
                                amountInput.getText().clear();
                                amountInput.setVisibility(View.GONE);
                                // The stored bill amount is dropped so it cannot carry over to the
                                // next bill.
                                amount = "0.000";
                                if (pinDialog != null) {
                                    pinDialog.cancel();
                                }

                            } else {
                                showMessage(strmessage);
                            }

                        }

                    } catch (Exception ex) {

                        // Parse errors, a missing tag in readTagValue or a null reply all end here
                        // and show the exception's message.
                        showMessage(ex.getMessage());
                    }

                    break;
                case 3:
                    loader.hide();

                    try {

                        Document doc = DocumentBuilderFactory
                                .newInstance().newDocumentBuilder()
                                .parse(new InputSource(
                                        new ByteArrayInputStream(
                                                responseBody.getBytes())));

                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc
                                .getElementsByTagName("data");

                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);

                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = MunicipalTax.readTagValue("status", firstPersonElement);
                            String strmessage = MunicipalTax.readTagValue("message", firstPersonElement);
                            if (strstatus.equals("Success")) {
                                // autoamount decides whether the user may edit the amount, and
                                // amount is the bill total shown in amountText.
                                String autoamount = MunicipalTax.readTagValue("autoamount", firstPersonElement);
                                String billAmount = MunicipalTax.readTagValue("amount", firstPersonElement);

                                billItems = new ArrayList<>();
                                try {
                                    // On success, message carries JSON text shaped as
                                    // {"data":[{"label":…,"value":…}]}. If it is malformed, the
                                    // rows read so far are kept and the rest is skipped.
                                    JSONObject obj = new JSONObject(strmessage);
                                    JSONArray m_jArry = obj.getJSONArray("data");
                                    for (int i = 0; i < m_jArry.length(); i++) {
                                        JSONObject jo_inside = m_jArry.getJSONObject(i);
                                        String label = jo_inside.getString("label");
                                        String value = jo_inside.getString("value");
                                        BillItem gridItem = new BillItem();
                                        gridItem.setLabel(label);
                                        gridItem.setValue(value);
                                        billItems.add(gridItem);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A new adapter and layout manager are set on every fetch, so the
                                // list always shows only the latest bill.
                                itemAdapter = new BillItemAdapter(MunicipalTax.this, billItems);
                                recyclerView.setAdapter(itemAdapter);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),
                                        LinearLayoutManager.VERTICAL, false));
                                amountText.setText("\u20b9 " + billAmount);
                                fetchButton.setVisibility(View.GONE);
                                rechargeButton.setVisibility(View.VISIBLE);
                                billDetailsLayout.setVisibility(View.VISIBLE);
                                // Example: autoamount "yes" with amount "450.00" stores 450.00 and
                                // shows it read-only; any other value shows amountInput for manual
                                // entry.
                                if (autoamount.equalsIgnoreCase("yes")) {
                                    amount = billAmount;
                                    amountLayout.setVisibility(View.VISIBLE);
                                    amountInput.setVisibility(View.GONE);
                                } else {
                                    amountLayout.setVisibility(View.GONE);
                                    amountInput.setVisibility(View.VISIBLE);
                                    amountInput.requestFocus();
                                }

                            } else {
                                // An empty failure message falls back to the desc tag. If desc is
                                // missing, the error is caught here and an empty dialog is shown.
                                if (strmessage.length() == 0) {
                                    String desc = "";
                                    try {
                                        desc = readTagValue("desc", firstPersonElement);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    showMessage(desc);
                                } else {
                                    showMessage(strmessage);
                                }


                            }

                        }

                    } catch (Exception ex) {

                        showMessage(ex.getMessage());
                    }

                    break;
            }
        }
    };

    /**
     * Returns the text of the first child of the first element named tag. Example:
     * <status>Success</status> gives "Success", and an empty <status/> gives "". A missing tag
     * makes item(0) return null and the call throws, which the callers' catch blocks handle.
     */
    private static String readTagValue(String tag, Element element) {
        NodeList nodeList = element.getElementsByTagName(tag).item(0)
                .getChildNodes();
        Node node = nodeList.item(0);
        String value = "";

        if (node != null) {

            value = nodeList.item(0).getNodeValue();


        }

        return value;

    }
    /**
     * Shows the text in a dialog built from my_dialog with the NewDialog style. It must be called
     * on the main thread because it creates views.
     */
    private void showMessage(final String messagetxt) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
        final TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        final Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NewDialog);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        alertDialog.show();

        // The listener is attached after show(); the OK button only closes this dialog.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }

}
