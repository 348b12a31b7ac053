/*
 * Drives a piped gas bill payment screen. The user identifies a gas connection, fetches its bill
 * from a server, confirms an amount and submits a payment that can be guarded by a PIN. The
 * "opcode" extra in the launching intent decides which inputs show: INDANE adds a booking type
 * spinner and a dealer code, and HPG adds a gas agency picker filled from a server list. Each
 * server call runs on a worker thread through HttpTask, stores the reply body in the shared
 * response field and posts a numbered message to handler. The handler parses the XML and updates
 * the views. A successful fetch switches the form to recharge mode, and a successful recharge
 * switches it back to fetch mode.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps form state in fields shared by the click listeners, worker threads and handler; onCreate
 * wires every listener once.
 */
public class PipedGas extends AppCompatActivity {

    /**
     * Label/value rows of the last fetched bill, rebuilt from scratch on each successful fetch and
     * shown through billDetailAdapter.
     */
    public ArrayList<BillItem> billDetails;
    /**
     * Name of the agency row last tapped in the agency dialog; it is copied into gasCodeInput when
     * that dialog's Ok is pressed and is null until a row is tapped.
     */
    String selectedAgency;
    /**
     * Agency code sent as field1 for HPG; it stays empty until an agency is confirmed in the
     * dialog.
     */
    String agencyCode = "";
    /**
     * Points at the code label inside the agency dialog that is currently open; each opening of
     * that dialog reassigns it, and row taps write the chosen code into it.
     */
    TextView ifscText;
    EditText gasCodeInput;
    RecyclerView recyclerView;
    LinearLayout amountLayout;
    LinearLayout billDetailsLayout;
    TextView operatorText;
    TextView amountText;
    TextView balanceText;
    EditText amountInput;
    EditText numberInput;
    ImageView logoImage;
    ImageView gasCodeIcon;
    Button fetchButton;
    Button rechargeButton;
    ProgressHelper loader;
    SharedPreferences prefs;
    LinearLayout bookingTypeLayout;
    LinearLayout gasCodeLayout;
    Spinner bookingTypeSpinner;
    EditText dealerCodeInput;
    TextView hintText;
    ArrayAdapter<String> bookingTypeAdapter;
    String bookingType = "";
    /**
     * Index 0 is the placeholder; the selection listener matches its exact text and the recharge
     * check rejects its position.
     */
    String[] bookingTypes = {" - Select Booking Type - ", "Consumer No and Dealer Code", "LPG ID", "Mobile No"};
    /**
     * Raw body of the latest server reply, written by the request callbacks and read by the
     * handler; all three request paths share it, so the handler parses whatever body was stored
     * last.
     */
    String response = "";
    /**
     * Set from the intent's "opcode" extra; it must be non-null because onCreate calls
     * equalsIgnoreCase on it straight away.
     */
    String operatorCode = "";
    /**
     * Amount used when the bill fixes it (autoamount "yes"); it goes back to "0.000" after a
     * successful recharge so a later payment cannot carry an old bill amount.
     */
    String fixedAmount = "0.000";
    /**
     * Kept as a field so the handler can close the PIN prompt once a recharge succeeds; after a
     * failure the prompt stays open for another try.
     */
    AlertDialog pinDialog;
    private BillItemAdapter billDetailAdapter;
    private ArrayList<BankEntry> agencyItems;
    private AgencyAdapter agencyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piped_gas);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        setTitle("Piped Gas");
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The action bar is hidden; the custom title_text view and back image below take its
        // place.
        getSupportActionBar().hide();
        TextView mTitleTextView = findViewById(R.id.title_text);
        ImageView imagBack = findViewById(R.id.imgBack);
        balanceText = findViewById(R.id.tvBalance);

        // Assumes a "Balance" value was stored earlier; with none, getString returns null and trim
        // throws.
        balanceText.setText("₹ " + prefs.getString("Balance", null).trim());

        mTitleTextView.setText("Piped Gas");
        imagBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loader = ProgressHelper.getInstance();

        // Launch extras: title and image feed the header and the confirm dialog, and opcode picks
        // the operator branch used throughout.
        String title = getIntent().getStringExtra("title");
        String image = getIntent().getStringExtra("image");
        operatorCode = getIntent().getStringExtra("opcode");

        recyclerView = findViewById(R.id.recyclerview);
        amountLayout = findViewById(R.id.ll_amount);
        billDetailsLayout = findViewById(R.id.liBilldetails);
        operatorText = findViewById(R.id.tvOperator);
        amountText = findViewById(R.id.tvAmount);
        amountInput = findViewById(R.id.etAmount);
        numberInput = findViewById(R.id.etMobile);
        fetchButton = findViewById(R.id.bttnFetch);
        rechargeButton = findViewById(R.id.bttnRecharge);
        gasCodeLayout = findViewById(R.id.llGasCode);
        gasCodeInput = findViewById(R.id.etGascode);
        gasCodeIcon = findViewById(R.id.imgGascode);
        hintText = findViewById(R.id.tvHint);
        dealerCodeInput = findViewById(R.id.etDealerCode);

        bookingTypeLayout = findViewById(R.id.lin2);

        bookingTypeSpinner = findViewById(R.id.sp);


        // Only INDANE gets the booking type entries; for other operators the spinner is left
        // without an adapter.
        if (operatorCode.equalsIgnoreCase("INDANE")) {
            bookingTypeAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, bookingTypes);
            bookingTypeAdapter.setDropDownViewResource(R.layout.simple_dialog);
            bookingTypeSpinner.setAdapter(bookingTypeAdapter);
        }

        // Each booking type choice clears both inputs and shows the number field with a hint
        // fitting that type. Choosing the placeholder hides the number, hint and dealer fields
        // again, and the fetch check relies on that to know no type was picked.
        bookingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Select Booking Type - ")) {
                    bookingType = parent.getItemAtPosition(position).toString();
                    numberInput.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.VISIBLE);
                    // The dealer field is hidden first so that only the "Consumer No and Dealer
                    // Code" branch below shows it again.
                    dealerCodeInput.setVisibility(View.GONE);
                    numberInput.setText("");
                    dealerCodeInput.setText("");
                    numberInput.requestFocus();
                    if (bookingType.equalsIgnoreCase("Consumer No and Dealer Code")) {
                        numberInput.setHint("Consumer No");
                        hintText.setText("Enter Consumer No. registered with Indane or proceed with Consumer No and Dealer Code");
                        dealerCodeInput.setVisibility(View.VISIBLE);
                    } else if (bookingType.equalsIgnoreCase("LPG ID")) {
                        numberInput.setHint("LPG ID");
                        hintText.setText("Enter the last 16 digits of your LPG ID. Example: Enter 705xxxxxxxxxxx82 for LPG ID 3705xxxxxxxxxxx82");
                    } else if (bookingType.equalsIgnoreCase("Mobile No")) {
                        numberInput.setHint("Mobile No");
                        hintText.setText("Enter Mobile no. Registered with Indane or proceed with LPG ID");
                    }
                } else {
                    numberInput.setText("");
                    hintText.setVisibility(View.GONE);
                    dealerCodeInput.setVisibility(View.GONE);
                    numberInput.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // INDANE hides the number field until a booking type is chosen, and HPG shows the number
        // and agency fields at once. Any other operator keeps the layout defaults.
        if (operatorCode.equalsIgnoreCase("INDANE")) {
            bookingTypeLayout.setVisibility(View.VISIBLE);
            numberInput.setVisibility(View.GONE);
        }
        else if (operatorCode.equalsIgnoreCase("HPG")) {
            numberInput.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
            numberInput.setHint("Consumer No./ Mobile No./17-digit LPG ID");
            hintText.setText("Enter Mobile No. registered with HP Gas or proceed with Consumer No./17-Digit LPG ID");
            gasCodeLayout.setVisibility(View.VISIBLE);
            gasCodeInput.setHint("Gas Agency");
        }

        // Both the icon and the field open the agency picker, and the list is fetched anew on
        // every tap.
        gasCodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchAgencies();
            }
        });

        gasCodeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchAgencies();
            }
        });

        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The booking type row is made visible only for INDANE, so this branch checks
                // INDANE input by the chosen type; a hidden number field here means the
                // placeholder is still selected.
                if(bookingTypeLayout.getVisibility() == View.VISIBLE){
                    if (numberInput.getVisibility() != View.VISIBLE) {
                        showMessage("Please Select Type");
                        return;
                    }

                    // Only the consumer number type needs a dealer code; the other two types need
                    // just the number.
                    if (bookingType.equalsIgnoreCase("Consumer No and Dealer Code")) {
                        if (numberInput.getText().toString().equals("")) {
                            numberInput.requestFocus();
                            numberInput.setError("Please Enter Consumer No");
                            return;
                        }

                        if (dealerCodeInput.getText().toString().equals("")) {
                            dealerCodeInput.requestFocus();
                            dealerCodeInput.setError("Please Enter Dealer Code");
                            return;
                        }
                    }
                    else if (bookingType.equalsIgnoreCase("LPG ID")) {
                        if (numberInput.getText().toString().equals("")) {
                            numberInput.requestFocus();
                            numberInput.setError("Please Enter LPG ID");
                            return;
                        }
                    }
                    else if (bookingType.equalsIgnoreCase("Mobile No")) {
                        if (numberInput.getText().toString().equals("")) {
                            numberInput.requestFocus();
                            numberInput.setError("Please Enter Mobile No");
                            return;
                        }
                    }
                }
                else {
                    // HPG also requires an agency name; any other operator needs only the number.
                    if (operatorCode.equalsIgnoreCase("HPG")) {
                        if (numberInput.getText().toString().equals("")) {
                            numberInput.requestFocus();
                            numberInput.setError("Please Enter Consumer No./ Mobile No./17-digit LPG ID");
                            return;
                        }
                        if (gasCodeInput.getText().toString().equals("")) {
                            gasCodeInput.requestFocus();
                            gasCodeInput.setError("Please Enter Gas Agency");
                            return;
                        }
                    }
                    else {
                        if (numberInput.getText().toString().equals("")) {
                            numberInput.requestFocus();
                            numberInput.setError("Please Enter Consumer number/LPG Id/Mobile No.");
                            return;
                        }
                    }
                }

                try {
                    // The loader is shown before the thread starts and is hidden by the handler or
                    // by the onError callback when the reply comes back.
                    loader.show(PipedGas.this, getString(R.string.title_pleasewait), false);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Builds extra query parameters per operator. Example for INDANE
                                // with type "LPG ID" and an empty dealer field: URLEncoder turns
                                // the space into a plus, giving "&field1=LPG+ID&field2=".
                                String otherUrl = "";
                                if (operatorCode.equalsIgnoreCase("INDANE")) {
                                    otherUrl += "&field1=" + URLEncoder.encode(bookingType, "UTF-8") + "&field2=" + URLEncoder.encode(dealerCodeInput.getText().toString(), "UTF-8");
                                }
                                if (operatorCode.equalsIgnoreCase("HPG")) {
                                    otherUrl += "&field1=" + URLEncoder.encode(agencyCode, "UTF-8");
                                }
                                // Username and password come from preferences and are URL-encoded,
                                // while the operator code is appended as it is; fetchBillInfo
                                // posts message 3 when the reply arrives.
                                fetchBillInfo(ServerConfig.getBaseUrl(getApplicationContext()) + "billinfo.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") +
                                        "&operatorcode=" + operatorCode + "&number=" + URLEncoder.encode(numberInput.getText().toString(), "UTF-8") + otherUrl);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        numberInput.setFocusable(true);
        logoImage = findViewById(R.id.imgLogo);

        // The title may carry HTML markup, so it is rendered through Html.fromHtml, as is the copy
        // in the confirm dialog.
        operatorText.setText(Html.fromHtml(title));
        com.squareup.picasso.Picasso.get().load(image).into(logoImage);

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejects the placeholder entry at index 0 before any other check.
                if (bookingTypeSpinner.getSelectedItemPosition() == 0) {
                    showMessage("Please select Distrct Type");
                    bookingTypeSpinner.requestFocus();
                    return;
                }
                if (numberInput.getText().toString().equals("")) {
                    numberInput.requestFocus();
                    numberInput.setError("Please enter number");
                    return;
                }
                // For these three operator codes a typed amount is mandatory and may not begin
                // with zero, so "0" or "050" is refused while "50" passes.
                if (operatorCode.equalsIgnoreCase("DGVCL") || operatorCode.equalsIgnoreCase("PGVCL") || operatorCode.equalsIgnoreCase("UGVCL")) {
                    if (amountInput.getText().toString().length() == 0) {
                        amountInput.requestFocus();
                        amountInput.setError("Please Enter Amount");
                        return;
                    }
                    if (amountInput.getText().toString().startsWith("0")) {
                        amountInput.requestFocus();
                        amountInput.setError("Please Enter Valid Amount");
                        return;
                    }
                }
                // Applies to every operator: when the bill did not fix the amount, the field is
                // shown and must not be empty.
                if (amountInput.getVisibility() == View.VISIBLE && amountInput.getText().toString().equals("")) {
                    amountInput.requestFocus();
                    amountInput.setError("Please enter amount");
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PipedGas.this);

                View dialogView = getLayoutInflater().inflate(R.layout.confirm_recharge, null);
                ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);
                TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
                TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
                TextView tvMobile = dialogView.findViewById(R.id.tvMobile);
                tvOperator.setText(Html.fromHtml(title));
                // Shows the typed amount if the field is visible, otherwise the amount fixed by
                // the bill; submitRecharge chooses the same way, so the figure confirmed here
                // matches the one sent.
                tvAmount.setText("₹ " + (amountInput.getVisibility() == View.VISIBLE ? amountInput.getText().toString() : fixedAmount));
                tvMobile.setText(numberInput.getText().toString());
                com.squareup.picasso.Picasso.get().load(image).into(imgLogo);
                builder.setCancelable(false);
                builder.setView(dialogView);

                TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);

                AlertDialog dialog = builder.create();

                bttnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PIN prompting counts as on when no preference is stored; only the exact
                        // value "on" brings up the PIN dialog.
                        String value = prefs.getString("pinsecurity", "on");
                        if (value.equals("on")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PipedGas.this);
                            View dialogView = getLayoutInflater().inflate(R.layout.input_dailog2, null);
                            final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2);
                            builder.setCancelable(false);
                            builder.setView(dialogView);
                            Button bttnCan = dialogView.findViewById(R.id.bttnCan);
                            Button bttnOK = dialogView.findViewById(R.id.bttnOK);
                            pinDialog = builder.create();
                            bttnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The PIN dialog is not closed here; the handler cancels it
                                    // after a successful recharge, so a failed attempt leaves it
                                    // open for another try.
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
                            // The confirm dialog is closed once the PIN prompt is showing, so only
                            // the prompt stays on screen.
                            dialog.cancel();
                        } else {
                            // With PIN security off an empty PIN is sent, and the stored
                            // pinsecurity value goes along in the request.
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
        });

    }

    /**
     * Builds the recharge request on a worker thread from the same per-operator extra fields as
     * the bill fetch, adds amount, PIN and pinsecurity, and passes it to executeRecharge, whose
     * reply comes back as handler message 1.
     */
    private void submitRecharge(final String pin) {
        loader = ProgressHelper.getInstance();
        loader.show(PipedGas.this, getString(R.string.title_pleasewait), false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String otherUrl = "";
                    if (operatorCode.equalsIgnoreCase("INDANE")) {
                        otherUrl += "&field1=" + URLEncoder.encode(bookingType, "UTF-8") + "&field2=" + URLEncoder.encode(dealerCodeInput.getText().toString(), "UTF-8");
                    }
                    if (operatorCode.equalsIgnoreCase("HPG")) {
                        otherUrl += "&field1=" + URLEncoder.encode(agencyCode, "UTF-8");
                    }
                    executeRecharge(ServerConfig.getBaseUrl(getApplicationContext()) + "MobRecharge.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") +
                            "&circlecode=12&operatorcode=" + operatorCode + "&number=" + URLEncoder.encode(numberInput.getText().toString(), "UTF-8") +
                            "&amount=" + URLEncoder.encode(amountInput.getVisibility() == View.VISIBLE ? amountInput.getText().toString() : fixedAmount, "UTF-8") + "&PIN=" + URLEncoder.encode(pin, "UTF-8") +
                            "&pinsecurity=" + prefs.getString("pinsecurity", null) + "&rechargeType=Piped Gas" + "&dob=na" + otherUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private void fetchAgencies() {
        try {
            loader = ProgressHelper.getInstance();
            loader.show(PipedGas.this, getString(R.string.title_pleasewait), false);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Only the HPG operator sends the agency list request; fetchAgencyList
                        // delivers its reply as handler message 5.
                        if (operatorCode.equals("HPG")) {
                            fetchAgencyList(ServerConfig.getBaseUrl(getApplicationContext()) + "billparameters.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") +
                                    "&type=gasagency");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 0: plain status, 1: recharge result, 2/4/5: agency lists, 3: bill details
    android.os.Handler handler = new Handler() {
        // Each case first hides the loader and then reads the shared response field, so it must be
        // set before the message is posted, as every callback here does.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loader.hide();
                    amountInput.setVisibility(View.GONE);
                    try {
                        // Every case builds a fresh DOM parser over the bytes of response; a parse
                        // error falls into the catch and its message is shown to the user.
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                        Document doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
                        doc.getDocumentElement().normalize();

                        // Only the first <data> element is read; a reply without one shows
                        // nothing.
                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getElementText("status", firstPersonElement);
                            String strmessage = getElementText("message", firstPersonElement);

                            // The server message is shown whatever the status says.
                            if (strstatus.equals("Success")) {
                                showMessage(strmessage);
                            } else {
                                showMessage(strmessage);
                            }
                        }
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;

                // Handles the recharge result: a success updates the balance and resets the form,
                // a failure only shows the message.
                case 1:

                    loader.hide();
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                        Document doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getElementText("status", firstPersonElement);
                            String strmessage = getElementText("message", firstPersonElement);

                            // On success the balance in the reply replaces the stored one; commit
                            // writes synchronously, so the re-read just after it already sees the
                            // new value.
                            if (strstatus.equals("Success")) {
                                String strbalance = getElementText("balance", firstPersonElement);

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("Balance", strbalance);
                                editor.commit();
                                balanceText.setText("₹ " + prefs.getString("Balance", null).trim());

                                showMessage(strmessage);
                                // Returns the form to fetch mode: number and amount cleared, fetch
                                // button back, bill hidden and the fixed amount reset.
                                numberInput.getText().clear();
                                fetchButton.setVisibility(View.VISIBLE);
                                rechargeButton.setVisibility(View.GONE);
                                billDetailsLayout.setVisibility(View.GONE);
                                amountInput.getText().clear();
                                amountInput.setVisibility(View.GONE);
                                fixedAmount = "0.000";
                                // pinDialog is null when PIN security was off, hence the check.
                                if (pinDialog != null)
                                    pinDialog.cancel();
                            } else {
                                showMessage(strmessage);
                            }
                        }
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;

                // Handles the bill fetch; a success fills the bill rows and switches the screen to
                // recharge mode.
                case 3:

                    loader.hide();
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                        Document doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getElementText("status", firstPersonElement);
                            String strmessage = getElementText("message", firstPersonElement);


                            if (strstatus.equals("Success")) {
                                // autoamount decides whether the bill fixes the amount, and amount
                                // is the bill total shown either way.
                                String autoamount = getElementText("autoamount", firstPersonElement);
                                String amount = getElementText("amount", firstPersonElement);
                                billDetails = new ArrayList<>();
                                try {
                                    // On success the message element holds JSON rather than plain
                                    // text: an object whose "data" array lists label/value pairs.
                                    // Example:
                                    // {"data":[{"label":"Name","value":"A"},{"label":"Due","value":"120"}]}
                                    // gives two rows. A JSON error keeps the rows read before it,
                                    // and the screen still switches to recharge mode.
                                    JSONObject obj = new JSONObject(strmessage);
                                    JSONArray m_jArry = obj.getJSONArray("data");

                                    for (int i = 0; i < m_jArry.length(); i++) {
                                        JSONObject jo_inside = m_jArry.getJSONObject(i);
                                        String label = jo_inside.getString("label");
                                        String value = jo_inside.getString("value");

                                        BillItem gridItem = new BillItem();
                                        gridItem.setLabel(label);
                                        gridItem.setValue(value);

                                        billDetails.add(gridItem);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A new adapter and layout manager are set on each successful
                                // fetch, replacing the previous bill.
                                billDetailAdapter = new BillItemAdapter(PipedGas.this, billDetails);
                                recyclerView.setAdapter(billDetailAdapter);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

                                amountText.setText("₹ " + amount);
                                // Switches to recharge mode: fetch is hidden, recharge and bill
                                // details are shown.
                                fetchButton.setVisibility(View.GONE);
                                rechargeButton.setVisibility(View.VISIBLE);
                                billDetailsLayout.setVisibility(View.VISIBLE);

                                // "yes" in any case fixes the amount: the total row shows and the
                                // input hides, so the recharge sends fixedAmount. Any other value
                                // hides the total row and asks the user to type an amount.
                                if (autoamount.equalsIgnoreCase("yes")) {
                                    fixedAmount = amount;
                                    amountLayout.setVisibility(View.VISIBLE);
                                    amountInput.setVisibility(View.GONE);
                                } else {
                                    amountLayout.setVisibility(View.GONE);
                                    amountInput.setVisibility(View.VISIBLE);
                                    amountInput.requestFocus();
                                }

                            } else {
                                // A failed fetch with an empty message falls back to the desc
                                // element; if that lookup throws, an empty text is shown instead.
                                if (strmessage.length() == 0) {
                                    String desc = "";
                                    try {
                                        desc = getElementText("desc", firstPersonElement);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showMessage(desc);
                                } else
                                    showMessage(strmessage);
                            }

                        }
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;

                // Cases 4 and 5 share one parser for Name/Value agency lists.
                case 4:
                case 5:

                    loader.hide();
                    try {
                        // A new list replaces the previous agencies each time, so the dialog never
                        // mixes old and new entries.
                        agencyItems = new ArrayList<>();
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                        Document doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
                        doc.getDocumentElement().normalize();

                        // Each <Recharge> element becomes one entry built from its Name, Value and
                        // Id children, and non-element nodes are skipped. A reply with no such
                        // elements still opens the dialog, with an empty list.
                        NodeList listOfPersons = doc.getElementsByTagName("Recharge");
                        if (listOfPersons.getLength() > 0) {

                            for (int s = 0; s < listOfPersons.getLength(); s++) {
                                Node firstPersonNode = listOfPersons.item(s);
                                if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element firstPersonElement = (Element) firstPersonNode;

                                    String name = getElementText("Name", firstPersonElement);
                                    String code = getElementText("Value", firstPersonElement);
                                    String id = getElementText("Id", firstPersonElement);

                                    agencyItems.add(new BankEntry(id, name, code));
                                }
                            }
                        }
                        // The adapter is given this list itself, so its allItems and visibleItems
                        // both start as this same object.
                        agencyAdapter = new AgencyAdapter(PipedGas.this, agencyItems);
                        showAgencyDialog();
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }

                    break;

                case 2:

                    loader.hide();
                    try {
                        agencyItems = new ArrayList<>();
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                        Document doc = documentBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("Recharge");
                        if (listOfPersons.getLength() > 0) {

                            for (int s = 0; s < listOfPersons.getLength(); s++) {
                                Node firstPersonNode = listOfPersons.item(s);
                                if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element firstPersonElement = (Element) firstPersonNode;

                                    // This case reads Subdivision and Code in place of Name and
                                    // Value, filling the same entry fields.
                                    String name = getElementText("Subdivision", firstPersonElement);
                                    String code = getElementText("Code", firstPersonElement);
                                    String id = getElementText("Id", firstPersonElement);

                                    agencyItems.add(new BankEntry(id, name, code));
                                }
                            }
                        }
                        agencyAdapter = new AgencyAdapter(PipedGas.this, agencyItems);
                        showAgencyDialog();
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }

                    break;

            }
        }
    };


    /**
     * Sends a bill request through HttpTask. A reply goes into response and message 3 triggers
     * parsing; an error hides the loader and shows "Error".
     */
    private void fetchBillInfo(String myurl) {
        try {
            HttpTask myTask = new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    response = responseData;
                    handler.sendEmptyMessage(3);
                }

                @Override
                public void onError() {
                    loader.hide();
                    showMessage("Error");
                }
            });
            myTask.execute();
        } catch (Exception ex) {
            // If creating or starting the task throws, the exception text is placed in response
            // and message 3 still runs, so the handler tries to parse that text as XML.
            response = ex.getMessage();
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Uses the same pattern as fetchBillInfo, but the reply is handled as message 1.
     */
    private void executeRecharge(String myurl) {
        try {
            HttpTask myTask = new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    response = responseData;
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    loader.hide();
                    showMessage("Error");
                }
            });
            myTask.execute();
        } catch (Exception ex) {
            response = ex.getMessage();
            handler.sendEmptyMessage(1);

        }
    }

    /**
     * Uses the same pattern again, with message 5 feeding the agency list parser.
     */
    private void fetchAgencyList(String myurl) {
        try {
            HttpTask myTask = new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    response = responseData;
                    handler.sendEmptyMessage(5);
                }

                @Override
                public void onError() {
                    loader.hide();
                    showMessage("Error");
                }
            });
            myTask.execute();
        } catch (Exception ex) {
            response = ex.getMessage();
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Backs the agency ListView with a searchable list: allItems keeps the full set and
     * visibleItems the rows now shown, both starting as the same list.
     */
    public class AgencyAdapter extends BaseAdapter implements Filterable {

        LayoutInflater inflater;
        private ArrayList<BankEntry> allItems;
        private ArrayList<BankEntry> visibleItems;

        public AgencyAdapter(Context context, ArrayList<BankEntry> agencyItems) {
            this.allItems = agencyItems;
            this.visibleItems = agencyItems;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the entry; a caller that wants the entry must index
            // visibleItems.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled: a new row is inflated only when no old view is passed in, and the
            // holder avoids repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.ifsc_row, null);
                holder.container = convertView.findViewById(R.id.llContainer);
                holder.nameText = convertView.findViewById(R.id.tvName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameText.setText(visibleItems.get(position).name);
            // The listener is replaced on every bind, so a recycled row always reports its current
            // position. A tap writes the code into the dialog label and remembers the name;
            // nothing reaches the form until Ok is pressed.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ifscText.setText(visibleItems.get(position).code);
                    selectedAgency = visibleItems.get(position).name;
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                    // allItems is left untouched, so clearing the search brings back every entry.
                    visibleItems = (ArrayList<BankEntry>) results.values; // has the filtered values
                    notifyDataSetChanged();  // notifies the data with new filtered values
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults results = new Filter.FilterResults();        // Holds the results of a filtering operation in values
                    ArrayList<BankEntry> FilteredArrList = new ArrayList<>();

                    // The constructor sets allItems, so this copy is made only if it was null
                    // there.
                    if (allItems == null) {
                        allItems = new ArrayList<>(visibleItems); // saves the original data
                    }

                    // An empty or null search text returns the full list.
                    if (constraint == null || constraint.length() == 0) {

                        // set the Original result to return
                        results.count = allItems.size();
                        results.values = allItems;
                    } else {
                        // Matches names case-insensitively by prefix. Example: typing "Ra" becomes
                        // "ra", which matches "Ram Gas Agency" but not "Shri Ram Gas".
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < allItems.size(); i++) {
                            String data = allItems.get(i).name;
                            if (data.toLowerCase().startsWith(constraint.toString())) {
                                // Each match is copied into a new entry instead of reusing the one
                                // from allItems.
                                FilteredArrList.add(new BankEntry(allItems.get(i).id, allItems.get(i).name, allItems.get(i).code));
                            }
                        }
                        // set the Filtered result to return
                        results.count = FilteredArrList.size();
                        results.values = FilteredArrList;
                    }
                    return results;
                }
            };
            return filter;
        }

        /**
         * Holds the row views found once at inflation and is stored in the row's tag.
         */
        private class ViewHolder {
            LinearLayout container;
            TextView nameText;
        }
    }

    /**
     * Opens the agency picker over agencyAdapter, which the handler builds just before calling
     * this. ifscText is rebound to this dialog's label so that row taps write into it.
     */
    public void showAgencyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PipedGas.this);
        View dialogView = getLayoutInflater().inflate(R.layout.list_view, null);
        EditText search = dialogView.findViewById(R.id.search);
        ListView listView = dialogView.findViewById(R.id.listView);
        ifscText = dialogView.findViewById(R.id.tvIfsc);
        listView.setAdapter(agencyAdapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters; Filter does the matching off the UI thread and
                // publishes the result on it.
                agencyAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setCancelable(false);
        builder.setView(dialogView);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies the tapped name into the field and whatever the label holds into
                // agencyCode. If no row was tapped, selectedAgency keeps its earlier value, which
                // is null at first.
                gasCodeInput.setText(selectedAgency);
                agencyCode = ifscText.getText().toString();
                int position = gasCodeInput.length();
                Editable etext = gasCodeInput.getText();
                // Moves the cursor to the end of the inserted name.
                Selection.setSelection(etext, position);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();

        // Button colours can be set only once the dialog is shown and its buttons exist, hence the
        // show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(PipedGas.this.getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(PipedGas.this.getResources().getColor(R.color.colorPrimary));
            }
        });

        dialog.show();
    }

    /**
     * Returns the text of the first child of the first descendant with the given tag. Example:
     * <status>Success</status> gives "Success", and an empty <message/> gives "". If the tag is
     * absent, item(0) is null and the call throws, which the callers' catch blocks handle.
     */
    private static String getElementText(String tag, Element element) {
        NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String data = "";
        if (node != null) {
            data = nodeList.item(0).getNodeValue();
        }
        return data;
    }

    /**
     * Shows text in a custom dialog with the NewDialog style whose only button dismisses it; each
     * call opens a new dialog, so several messages can stack up.
     */
    private void showMessage(String messagetxt) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Inflating against the content view with attachToRoot false only supplies layout params;
        // the view goes into the dialog, not the screen.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);

        Button buttonOk = dialogView.findViewById(R.id.buttonOk);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NewDialog);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
}
