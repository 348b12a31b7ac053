/*
 * Runs a loan-repayment screen. It reads an operator code, title and logo from the launching
 * intent, sets up the input fields for that code, fetches the bill for the entered account, then
 * posts the payment after a confirmation dialog and an optional PIN prompt. Each network request
 * runs on a worker thread, stores the raw server text in responseData and sends a numbered message
 * to handler. The handler parses the XML on the main thread and updates the views; the message
 * number decides which parser runs. Calls go in a fixed order, fetch first and then pay: a
 * successful fetch swaps the Fetch button for the pay button and sets the amount, and a successful
 * payment swaps them back. For some codes the lookup icon loads a list into SearchableAdapter and
 * opens a searchable dialog, and the chosen entry's code is copied into the subdivision field.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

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

public class LoanRepayment extends AppCompatActivity {
    /**
     * Raw body of the latest server reply, or an exception message. Every request method writes it
     * and handler reads it. One field serves all requests, so handler parses whatever text was
     * stored last.
     */
    String responseData = "";
    /**
     * Operator code taken from the intent's "opcode" extra. Nearly every branch in this class
     * compares against it, so the extra must be present: a null value throws at the first
     * equalsIgnoreCase call in onCreate.
     */
    String opCode = "";
    /**
     * Amount sent when the amount box is hidden. A successful fetch replaces it with the server's
     * amount, and a successful payment resets it to "0.000".
     */
    String amountValue = "0.000";
    /**
     * Text of the chosen spinner entry, sent as field1 for BAF, DMI and IDFCL. It is empty while
     * the placeholder entry is selected.
     */
    String paymentMode = "";

    /**
     * Spinner choices for each operator. Index 0 is the shared placeholder label, which the
     * spinner listener and both button checks treat as no choice made.
     */
    String batchModes[] = {" - Loan Payment Mode - ", "Customer ID", "Loan Account Number", "Mobile Number", "Provisional RC No", "Registration Number"};
    String dmiModes[] = {" - Loan Payment Mode - ", "Pay EMI Amount", "Pay Total OverDue Amount"};
    String idfclModes[] = {" - Loan Payment Mode - ", "EMI", "Foreclosure"};

    EditText amountEdit, mobileEdit, field2Edit, dateEdit, subdivisionEdit;
    SharedPreferences prefs;
    TextView operatorText, amountText, ifscText;
    ProgressHelper loader;
    Button fetchButton, rechargeButton;
    LinearLayout subdivisionLayout, billDetailsLayout, amountLayout, rechargeLayout;
    ImageView logoView, subdivisionIcon;
    AlertDialog pinDialog;
    private ArrayList<BankEntry> rechargeItems;
    private BillItemAdapter gridAdapter;
    private SearchableAdapter listAdapter;
    RecyclerView recyclerView;
    public ArrayList<BillItem> billItems;
    Spinner paymentSpinner;
    ArrayAdapter<String> spinnerAdapter;
    /**
     * Starting date for the date picker, set once to today in onCreate. The parameters of
     * onDateSet use the same names and shadow these fields, so picking a date never updates them.
     */
    int day;
    int month;
    int year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_repayment);
        overridePendingTransition(R.anim.right_move,R.anim.move_left);
        setTitle("Loan Repayment");

        // Shared progress indicator. It is shown before each request and dismissed by handler or
        // by an onError callback.
        loader = ProgressHelper.getInstance();
        // Private preference store holding "Username", "Password", "pinsecurity" and, after a
        // successful payment, "Balance".
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        String image = intent.getStringExtra("image");
        opCode = intent.getStringExtra("opcode");

        billDetailsLayout = findViewById(R.id.liBilldetails);
        operatorText = findViewById(R.id.tvOperator);
        recyclerView = findViewById(R.id.recyclerview);

        amountText = findViewById(R.id.tvAmount);
        amountLayout = findViewById(R.id.ll_amount);
        amountEdit = findViewById(R.id.etAmount);
        dateEdit = findViewById(R.id.etdate);
        field2Edit = findViewById(R.id.etField2);
        mobileEdit = findViewById(R.id.etMobile);
        fetchButton = findViewById(R.id.bttnFetch);
        subdivisionEdit = findViewById(R.id.etSubdivisioncode);
        subdivisionIcon = findViewById(R.id.imgSubdivisioncode);
        subdivisionLayout = findViewById(R.id.llSubdivision);
        rechargeButton = findViewById(R.id.bttnRecharge);
        rechargeLayout = findViewById(R.id.lin2);
        paymentSpinner = findViewById(R.id.sp);

        // Only BAF, DMI and IDFCL get spinner entries, each using the same placeholder-first
        // layout. For any other code no adapter is set on the spinner.
        if (opCode.equalsIgnoreCase("BAF")) {
            spinnerAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, batchModes);
            spinnerAdapter.setDropDownViewResource(R.layout.simple_dialog);
            paymentSpinner.setAdapter(spinnerAdapter);
        } else if (opCode.equalsIgnoreCase("DMI")) {
            spinnerAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, dmiModes);
            spinnerAdapter.setDropDownViewResource(R.layout.simple_dialog);
            paymentSpinner.setAdapter(spinnerAdapter);
        } else if (opCode.equalsIgnoreCase("IDFCL")) {
            spinnerAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, idfclModes);
            spinnerAdapter.setDropDownViewResource(R.layout.simple_dialog);
            paymentSpinner.setAdapter(spinnerAdapter);
        }

        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Compares the item text, not the position, with the placeholder label that begins
                // all three arrays.
                if (!arg0.getItemAtPosition(position).toString().equalsIgnoreCase(" - Loan Payment Mode - ")) {
                    paymentMode = arg0.getItemAtPosition(position).toString();
                    // Clears the account box so a number typed under one payment mode is not sent
                    // under another.
                    mobileEdit.getText().clear();

                    // The hint doubles as the field name in "Please enter ..." messages. For BAF
                    // it is the mode name itself, so choosing "Customer ID" later produces "Please
                    // enter Customer ID".
                    if (opCode.equals("DMI")) {
                        mobileEdit.setHint("Loan Account Number");
                    } else {
                        mobileEdit.setHint("" + paymentMode);
                    }

                    // An IDFCL choice first passes through the else branch above, so this later
                    // call replaces the mode-name hint with "Loan Number".
                    if (opCode.equals("IDFCL")) {
                        mobileEdit.setHint("Loan Number");
                    }

                    mobileEdit.setVisibility(View.VISIBLE);
                } else {
                    // Returning to the placeholder clears the mode and hides the account box until
                    // a real mode is picked.
                    paymentMode = "";
                    mobileEdit.getText().clear();
                    mobileEdit.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Layout per code. JHAR and BAF22 show the subdivision row. BAF, DMI and IDFCL show the
        // spinner row and hide the account box until a mode is chosen. ABLRL adds a date-of-birth
        // box and a second number box. Other codes keep the layout defaults.
        if (opCode.equals("BAF22")) {
            subdivisionLayout.setVisibility(View.VISIBLE);
            subdivisionEdit.setHint("Loan Payment Mode");

        } else if (opCode.equals("JHAR")) {

            subdivisionEdit.setHint("SubDivision Code");
            subdivisionLayout.setVisibility(View.VISIBLE);
        } else if (opCode.equals("BAF")) {
            rechargeLayout.setVisibility(View.VISIBLE);
            mobileEdit.setVisibility(View.GONE);
        } else if (opCode.equals("DMI")) {
            rechargeLayout.setVisibility(View.VISIBLE);
            mobileEdit.setVisibility(View.GONE);
        } else if (opCode.equals("IDFCL")) {
            rechargeLayout.setVisibility(View.VISIBLE);
            mobileEdit.setVisibility(View.GONE);
        } else if (opCode.equals("ABLRL")) {
            mobileEdit.setHint("Loan Account No");
            dateEdit.setVisibility(View.VISIBLE);
            dateEdit.setHint("Date Of Birth");
            field2Edit.setVisibility(View.VISIBLE);
            field2Edit.setHint("Mobile Number");
        }

        // Shared with the date listener, which stores the picked date in it.
        final Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // monthOfYear is zero-based and both parts are zero-padded. For example,
                // monthOfYear 2 and dayOfMonth 5 become "03" and "05", so the box reads
                // year-03-05.
                String month = "" + (monthOfYear + 1);

                if (month.length() == 1) {
                    month = "0" + (monthOfYear + 1);
                }

                String day = "" + dayOfMonth;

                if (day.length() == 1) {
                    day = "0" + dayOfMonth;
                }

                dateEdit.setText(year + "-" + month + "-" + day);
            }
        };

        year = myCalendar.get(Calendar.YEAR);
        month = myCalendar.get(Calendar.MONTH);
        day = myCalendar.get(Calendar.DAY_OF_MONTH);

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog always opens on the fixed year, month and day fields, not on the last
                // picked date.
                new DatePickerDialog(LoanRepayment.this, R.style.DialogTheme, date, year, month, day).show();
            }
        });

        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the placeholder, so for the three spinner-driven codes the fetch
                // is refused until a real payment mode is selected.
                if ((opCode.equals("BAF") && paymentSpinner.getSelectedItemPosition() == 0) || (opCode.equals("DMI") && paymentSpinner.getSelectedItemPosition() == 0) || (opCode.equals("IDFCL") && paymentSpinner.getSelectedItemPosition() == 0)) {
                    showMessage("Please select Loan Payment Type");
                    paymentSpinner.requestFocus();
                    return;
                }

                if (mobileEdit.getText().toString().equals("")) {
                    showMessage("Please enter " + mobileEdit.getHint());
                    mobileEdit.requestFocus();
                    return;
                }

                // The date and second-field checks apply only when those boxes are visible, which
                // in onCreate only the ABLRL branch arranges.
                if (dateEdit.getVisibility() == View.VISIBLE && dateEdit.getText().toString().equals("")) {
                    showMessage("Please enter " + dateEdit.getHint());
                    dateEdit.requestFocus();
                    return;
                }
                if (field2Edit.getVisibility() == View.VISIBLE && field2Edit.getText().toString().equals("")) {
                    showMessage("Please enter " + field2Edit.getHint());
                    field2Edit.requestFocus();
                    return;
                }

                try {
                    // The loader is shown before the worker thread starts. Handler case 3
                    // dismisses it when the reply message arrives, and onError dismisses it on
                    // failure.
                    loader.show(LoanRepayment.this, getString(R.string.title_pleasewait), false);

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Extra query fields per code. The same rule is repeated in
                                // submitRecharge, so the fetch and the payment carry identical
                                // field1 and field2 values.
                                String otherUrl = "";

                                if (opCode.equals("BAF") || opCode.equals("DMI") || opCode.equals("IDFCL")) {
                                    otherUrl += "&field1=" + URLEncoder.encode(paymentMode, "UTF-8");
                                } else if (opCode.equals("ABLRL")) {
                                    otherUrl += "&field1=" + URLEncoder.encode(dateEdit.getText().toString(), "UTF-8") + "&field2=" + URLEncoder.encode(field2Edit.getText().toString(), "UTF-8");
                                }

                                // Credentials come from the "Username" and "Password" preferences.
                                // operatorcode is appended as is, while the other values pass
                                // through URLEncoder. The reply is parsed by handler case 3.
                                fetchBillInfo(ServerConfig.getBaseUrl(getApplicationContext()) + "billinfo.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&operatorcode=" + opCode + "&number=" + URLEncoder.encode(mobileEdit.getText().toString(), "UTF-8") + otherUrl);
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

        mobileEdit.setFocusable(true);
        logoView = findViewById(R.id.imgLogo);
        // Html.fromHtml renders any markup in the title extra; the same rendering is used in the
        // confirmation dialog.
        operatorText.setText(Html.fromHtml(title));
        // Picasso loads the logo from the "image" extra URL into the header view.
        Picasso.get().load(image).into(logoView);

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the same checks as Fetch plus an amount check. The amount box is visible
                // only when the fetch reply's autoamount was not "yes".
                if ((opCode.equals("BAF") && paymentSpinner.getSelectedItemPosition() == 0) || (opCode.equals("DMI") && paymentSpinner.getSelectedItemPosition() == 0) || (opCode.equals("IDFCL") && paymentSpinner.getSelectedItemPosition() == 0)) {
                    showMessage("Please select Loan Payment Type");
                    paymentSpinner.requestFocus();
                    return;
                }

                if (mobileEdit.getText().toString().equals("")) {
                    showMessage("Please enter " + mobileEdit.getHint());
                    mobileEdit.requestFocus();
                    return;
                }

                if (dateEdit.getVisibility() == View.VISIBLE && dateEdit.getText().toString().equals("")) {
                    showMessage("Please enter " + dateEdit.getHint());
                    dateEdit.requestFocus();
                    return;
                }

                if (field2Edit.getVisibility() == View.VISIBLE && field2Edit.getText().toString().equals("")) {
                    showMessage("Please enter " + field2Edit.getHint());
                    field2Edit.requestFocus();
                    return;
                }

                if (amountEdit.getVisibility() == View.VISIBLE && amountEdit.getText().toString().equals("")) {
                    showMessage("Please enter amount");
                    amountEdit.requestFocus();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(LoanRepayment.this);
                View dialogView = getLayoutInflater().inflate(R.layout.confirm_recharge, null);
                ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);
                TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
                final TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
                TextView tvMobile = dialogView.findViewById(R.id.tvMobile);

                tvOperator.setText(Html.fromHtml(title));
                // Shows the amount that submitRecharge will send: the typed value when the box is
                // visible, otherwise the fetched amountValue.
                tvAmount.setText("\u20b9 " + (amountEdit.getVisibility()==View.VISIBLE?amountEdit.getText().toString():amountValue));
                tvMobile.setText(mobileEdit.getText().toString());
                Picasso.get().load(image).into(imgLogo);

                subdivisionEdit.requestFocus();

                builder.setCancelable(false);
                builder.setView(dialogView);

                TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);

                final AlertDialog dialog = builder.create();

                bttnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "pinsecurity" defaults to "on", so the PIN prompt appears unless the
                        // preference holds some other value.
                        final String value = prefs.getString("pinsecurity", "on");

                        if (value.equals("on")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoanRepayment.this);
                            View dialogView = getLayoutInflater().inflate(R.layout.input_dailog2, null);

                            final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2);
                            builder.setCancelable(false);
                            builder.setView(dialogView);

                            Button bttnCan = dialogView.findViewById(R.id.bttnCan);
                            Button bttnOK = dialogView.findViewById(R.id.bttnOK);

                            // Kept in a field so handler case 1 can close it after a successful
                            // payment.
                            pinDialog = builder.create();

                            bttnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The PIN dialog stays open while the request runs. Handler
                                    // case 1 cancels it on success; on failure it only shows the
                                    // server message, so the dialog stays up for another try.
                                    submitRecharge(etRemarks2.getText().toString());
                                }
                            });

                            bttnCan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel clears the typed PIN before closing, so it is not
                                    // shown if the dialog is reopened.
                                    etRemarks2.getText().clear();
                                    pinDialog.dismiss();
                                }
                            });

                            pinDialog.show();

                            // The confirmation dialog is closed only after the PIN dialog has been
                            // shown.
                            dialog.cancel();
                        } else {
                            // With PIN security off, an empty PIN is sent and the confirmation
                            // dialog closes right away.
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

        // The lookup icon chooses a request by code: JHAR loads subdivisions (handler case 5), TPL
        // loads cities (case 2) and MSEDC loads billing units (case 4). For any other code the
        // thread starts but sends no request.
        subdivisionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Fetches the shared loader again before showing it, so the same instance is
                    // dismissed by the handler.
                    loader = ProgressHelper.getInstance();
                    loader.show(LoanRepayment.this, getString(R.string.title_pleasewait), false);

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                if (opCode.equals("JHAR")) {
                                    fetchSubdivisions(ServerConfig.getBaseUrl(getApplicationContext()) + "billparameters.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&type=subdivision");
                                } else if (opCode.equals("TPL")) {
                                    fetchCities(ServerConfig.getBaseUrl(getApplicationContext()) + "getcity.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8"));
                                } else if (opCode.equalsIgnoreCase("MSEDC")) {
                                    fetchBillingUnits(ServerConfig.getBaseUrl(getApplicationContext()) + "billparameters.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&type=billingunit");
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
        });
    }

    /**
     * Builds the payment URL on a worker thread using the PIN given by the caller. The reply
     * reaches handler case 1.
     */
    private void submitRecharge(final String pin) {
        loader = ProgressHelper.getInstance();
        loader.show(LoanRepayment.this, getString(R.string.title_pleasewait), false);

        new Thread(new Runnable() {
            public void run() {
                try {

                    String otherUrl = "";

                    // Same per-code extra fields as the fetch request, so the server receives the
                    // values that were used to fetch the bill.
                    if (opCode.equals("BAF") || opCode.equals("DMI") || opCode.equals("IDFCL")) {
                        otherUrl += "&field1=" + URLEncoder.encode(paymentMode, "UTF-8");
                    } else if (opCode.equals("ABLRL")) {
                        otherUrl += "&field1=" + URLEncoder.encode(dateEdit.getText().toString(), "UTF-8") + "&field2=" + URLEncoder.encode(field2Edit.getText().toString(), "UTF-8");
                    }
                    // Fixed parameters are circlecode=12, rechargeType=Loan and dob=na. The amount
                    // is the typed text when the box is visible, otherwise amountValue. The
                    // pinsecurity preference is appended without encoding.
                    postRecharge(ServerConfig.getBaseUrl(getApplicationContext()) + "MobRecharge.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&circlecode=12&operatorcode=" + opCode + "&number=" + URLEncoder.encode(mobileEdit.getText().toString(), "UTF-8") + "&amount=" + URLEncoder.encode(amountEdit.getVisibility()==View.VISIBLE?amountEdit.getText().toString():amountValue, "UTF-8") + "&PIN=" + URLEncoder.encode(pin, "UTF-8") + "&pinsecurity=" + prefs.getString("pinsecurity", null) + "&rechargeType=Loan&dob=na" + otherUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Hands the URL to HttpTask. On success it stores the body and sends message 1. A thrown
     * exception stores its message and also sends 1, so case 1 always has text to parse.
     */
    private void postRecharge(String myurl) {
        try {
            new HttpTask(LoanRepayment.this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    responseData = data;
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    Toast.makeText(LoanRepayment.this, "Error!", Toast.LENGTH_SHORT).show();
                    loader.dismiss();
                }
            }).execute();
        } catch (Exception ex) {
            responseData = ex.getMessage();
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Same pattern as postRecharge, but the reply goes to handler case 3, which fills the bill
     * details.
     */
    private void fetchBillInfo(String myurl) {
        try {
            new HttpTask(LoanRepayment.this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    responseData = data;
                    handler.sendEmptyMessage(3);
                }

                @Override
                public void onError() {
                    Toast.makeText(LoanRepayment.this, "Error", Toast.LENGTH_SHORT).show();
                    loader.dismiss();
                }
            }).execute();
        } catch (Exception ex) {
            responseData = ex.getMessage();
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Same pattern, with message 4, which builds the billing-unit list.
     */
    private void fetchBillingUnits(String myurl) {
        try {
            new HttpTask(LoanRepayment.this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    responseData = data;
                    handler.sendEmptyMessage(4);
                }

                @Override
                public void onError() {
                    Toast.makeText(LoanRepayment.this, "Error", Toast.LENGTH_SHORT).show();
                    loader.dismiss();
                }
            }).execute();
        } catch (Exception ex) {
            responseData = ex.getMessage();
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Same pattern, with message 5, which builds the subdivision list.
     */
    private void fetchSubdivisions(String myurl) {
        try {
            new HttpTask(LoanRepayment.this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    responseData = data;
                    handler.sendEmptyMessage(5);
                }

                @Override
                public void onError() {
                    Toast.makeText(LoanRepayment.this, "Error", Toast.LENGTH_SHORT).show();
                    loader.dismiss();
                }
            }).execute();
        } catch (Exception ex) {
            responseData = ex.getMessage();
            handler.sendEmptyMessage(5);
        }
    }

    // The query (with the account's UserName and Password) goes as a POST form body, so no URL carries it
    private void fetchCities(String myurl) {
        // Unlike the other requests, this runs synchronously on the calling worker thread using
        // HttpTask's static helpers. Every outcome sends message 2.
        HttpURLConnection urlConnection = null;
        BufferedReader buff = null;
        try {
            urlConnection = HttpTask.connection(myurl);
            HttpTask.sendForm(urlConnection, myurl);

            // The body is read only on HTTP 200, with lines joined without separators, which the
            // XML parser accepts. Any other status stores "Error in request"; case 2 then fails to
            // parse it and shows the parser's message.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream it = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamReader read = new InputStreamReader(it);
                buff = new BufferedReader(read);
                String chunks;
                StringBuilder dta = new StringBuilder();
                while ((chunks = buff.readLine()) != null) {
                    dta.append(chunks);
                }
                responseData = dta.toString();
                handler.sendEmptyMessage(2);
            } else {
                responseData = "Error in request";
                handler.sendEmptyMessage(2);
            }

        } catch (Exception ex) {
            responseData = ex.getMessage();
            handler.sendEmptyMessage(2);
        } finally {
            // Runs on every path, releasing the reader and the connection even after an exception.
            HttpTask.close(buff, urlConnection);
        }
    }

    /**
     * Shows listAdapter's entries with a search box. listAdapter must be set before the call, as
     * cases 2, 4 and 5 do just before calling this.
     */
    public void showListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.list_view, null);
        EditText search = dialogView.findViewById(R.id.search);
        ListView listView = dialogView.findViewById(R.id.listView);

        // ifscText is rebound to this dialog's TextView each time. Row clicks write the chosen
        // code into it, and the Ok button reads it back.
        ifscText = dialogView.findViewById(R.id.tvIfsc);
        listView.setAdapter(listAdapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke runs the adapter's prefix filter on the whole list again, not on
                // the previous result.
                listAdapter.getFilter().filter(s.toString());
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
                // Copies whatever ifscText holds, which is the code written by the most recent row
                // click.
                subdivisionEdit.setText(ifscText.getText().toString());

                // Moves the cursor to the end of the copied text; for example, a code "S12" leaves
                // the cursor at position 3.
                int position = subdivisionEdit.length();
                Editable etext = subdivisionEdit.getText();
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

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // getButton returns the buttons only once the dialog is shown, which is why they
                // are recoloured inside the OnShowListener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        dialog.show();
    }

    // Handles the server responses; msg.what tells which request the response belongs to
    Handler handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds the activity, the
        // main thread, so views can be changed here. Each case dismisses the loader first, then
        // parses responseData as XML.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loader.dismiss();
                    amountEdit.setVisibility(View.GONE);

                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getElementText("status", firstPersonElement);
                            String strmessage = getElementText("message", firstPersonElement);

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

                case 1:
                    loader.dismiss();

                    // Only the first <data> element is read. Its status decides between resetting
                    // the form and simply showing the message.
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);

                            Element firstPersonElement = (Element) firstPersonNode;
                            String strstatus = getElementText("status", firstPersonElement);
                            String strmessage = getElementText("message", firstPersonElement);

                            if (strstatus.equals("Success")) {
                                // The new balance is saved with commit, which writes
                                // synchronously, before the form is reset.
                                String strbalance = getElementText("balance", firstPersonElement);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("Balance", strbalance);
                                editor.commit();

                                showMessage(strmessage);
                                // Returns the screen to its fetch state: Fetch shown, pay button
                                // and bill panel hidden, amount cleared and amountValue back to
                                // "0.000".
                                fetchButton.setVisibility(View.VISIBLE);
                                rechargeButton.setVisibility(View.GONE);
                                billDetailsLayout.setVisibility(View.GONE);
                                amountEdit.getText().clear();
                                amountEdit.setVisibility(View.GONE);
                                amountValue = "0.000";

                                if (pinDialog != null) {
                                    pinDialog.cancel();
                                }

                            } else {
                                showMessage(strmessage);
                            }
                        }

                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;

                case 2:
                    loader.dismiss();

                    try {
                        // A fresh list is built each time, so entries from an earlier lookup do
                        // not mix with this reply.
                        rechargeItems = new ArrayList<>();

                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        // Each <Recharge> element becomes a BankEntry of id, display name and
                        // code. For this reply the name comes from Subdivision and the code from
                        // Code.
                        NodeList listOfPersons = doc.getElementsByTagName("Recharge");

                        if (listOfPersons.getLength() > 0) {
                            for (int s = 0; s < listOfPersons.getLength(); s++) {

                                Node firstPersonNode = listOfPersons.item(s);

                                // Only element nodes are converted; any other node type in the
                                // list is skipped.
                                if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element firstPersonElement = (Element) firstPersonNode;
                                    String Bank = getElementText("Subdivision", firstPersonElement);
                                    String IFSCode = getElementText("Code", firstPersonElement);
                                    String Id = getElementText("Id", firstPersonElement);

                                    rechargeItems.add(new BankEntry(Id, Bank, IFSCode));
                                }
                            }
                        }

                        // A new adapter is bound to the fresh list before the dialog opens.
                        listAdapter = new SearchableAdapter(LoanRepayment.this, rechargeItems);
                        showListDialog();

                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;

                case 3:
                    loader.dismiss();

                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);

                            Element firstPersonElement = (Element) firstPersonNode;
                            String strstatus = getElementText("status", firstPersonElement);
                            String strmessage = getElementText("message", firstPersonElement);

                            // On success the message field holds JSON rather than plain text. For
                            // example, {"data":[{"label":"Due ","value":" 500"}]} yields one row
                            // with label "Due" and value "500" after trimming.
                            if (strstatus.equals("Success")) {
                                String autoamount = getElementText("autoamount", firstPersonElement);
                                String amount = getElementText("amount", firstPersonElement);
                                billItems = new ArrayList<>();

                                try {
                                    JSONObject obj = new JSONObject(strmessage);
                                    JSONArray m_jArry = obj.getJSONArray("data");

                                    for (int i = 0; i < m_jArry.length(); i++) {
                                        JSONObject jo_inside = m_jArry.getJSONObject(i);
                                        String label = jo_inside.getString("label");
                                        String value = jo_inside.getString("value");

                                        BillItem gridItem = new BillItem();
                                        gridItem.setLabel(label.trim());
                                        gridItem.setValue(value.trim());

                                        billItems.add(gridItem);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The details list is shown only when at least one row was parsed.
                                if (billItems.size() != 0) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    gridAdapter = new BillItemAdapter(LoanRepayment.this, billItems);
                                    recyclerView.setAdapter(gridAdapter);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
                                } else {
                                    recyclerView.setVisibility(View.GONE);
                                }

                                // The fetched amount is stored for the confirmation dialog and for
                                // the payment request when the amount box stays hidden.
                                amountValue = amount;
                                amountText.setText("\u20b9 " + amount);
                                fetchButton.setVisibility(View.GONE);
                                rechargeButton.setVisibility(View.VISIBLE);
                                billDetailsLayout.setVisibility(View.VISIBLE);

                                // autoamount "yes", in any letter case, shows the fixed amount.
                                // Any other value hides it and focuses an editable amount box.
                                if (autoamount.equalsIgnoreCase("yes")) {
                                    amountLayout.setVisibility(View.VISIBLE);
                                    amountEdit.setVisibility(View.GONE);
                                } else {
                                    amountEdit.setVisibility(View.VISIBLE);
                                    amountLayout.setVisibility(View.GONE);

                                    amountEdit.requestFocus();
                                }
                            } else {
                                showMessage(strmessage);
                            }
                        }
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;

                case 4:
                    loader.dismiss();

                    try {
                        rechargeItems = new ArrayList<>();

                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("Recharge");

                        if (listOfPersons.getLength() > 0) {
                            for (int s = 0; s < listOfPersons.getLength(); s++) {

                                Node firstPersonNode = listOfPersons.item(s);

                                if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element firstPersonElement = (Element) firstPersonNode;
                                    // For billing units, Name is the display text and Value is the
                                    // code copied into the field.
                                    String Bank = getElementText("Name", firstPersonElement);
                                    String IFSCode = getElementText("Value", firstPersonElement);
                                    String Id = getElementText("Id", firstPersonElement);

                                    rechargeItems.add(new BankEntry(Id, Bank, IFSCode));
                                }
                            }
                        }

                        listAdapter = new SearchableAdapter(LoanRepayment.this, rechargeItems);
                        showListDialog();

                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;

                case 5:
                    loader.dismiss();

                    try {
                        rechargeItems = new ArrayList<>();

                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("Recharge");

                        if (listOfPersons.getLength() > 0) {
                            for (int s = 0; s < listOfPersons.getLength(); s++) {

                                Node firstPersonNode = listOfPersons.item(s);

                                if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element firstPersonElement = (Element) firstPersonNode;
                                    // For subdivisions, both display text and code come from Name,
                                    // so Ok copies the name itself.
                                    String Bank = getElementText("Name", firstPersonElement);
                                    String IFSCode = getElementText("Name", firstPersonElement);
                                    String Id = getElementText("Id", firstPersonElement);

                                    rechargeItems.add(new BankEntry(Id, Bank, IFSCode));
                                }
                            }
                        }

                        listAdapter = new SearchableAdapter(LoanRepayment.this, rechargeItems);
                        showListDialog();

                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;
            }
        }
    };

    /**
     * Returns the value of the first child node of the first descendant named tag, or "" when that
     * element has no children (for example <amount/>). If no descendant has that name, item(0) is
     * null and the call throws NullPointerException, which the handler's catch shows as a message.
     */
    private static String getElementText(String tag, Element element) {
        NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();

        Node node = nodeList.item(0);

        String value = "";

        if (node != null) {
            value = nodeList.item(0).getNodeValue();
        }

        return value;
    }

    /**
     * Shows the text in a custom dialog. The content view is passed as the parent only so the
     * inflated layout gets its layout parameters; it is not attached.
     */
    private void showMessage(String messagetxt) {
        ViewGroup viewGroup = findViewById(android.R.id.content);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow closes the activity, returning to the previous screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu has no entries.
        return true;
    }

    /**
     * Adapter with a search filter. items holds the full list and visibleItems holds the rows
     * shown. Both start as the same list, and filtering replaces only visibleItems, so clearing
     * the search restores every row.
     */
    public class SearchableAdapter extends BaseAdapter implements Filterable {
        LayoutInflater inflater;
        private ArrayList<BankEntry> items, visibleItems;

        public SearchableAdapter(Context context, ArrayList<BankEntry> items) {
            this.items = items;
            this.visibleItems = items;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // The count follows the filtered list, so the ListView shows only rows that match the
            // current search.
            return visibleItems.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through ViewHolder. The click listener is set again on every bind, so a
         * recycled row always reports its current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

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

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads visibleItems at click time, so the code belongs to the filtered row
                    // the user actually tapped.
                    ifscText.setText(visibleItems.get(position).code);
                }
            });

            return convertView;
        }

        public Filter getFilter() {
            // A new Filter is built on each call. Android runs performFiltering on a worker thread
            // and publishResults on the UI thread.
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleItems = (ArrayList<BankEntry>) results.values; // has the filtered values
                    notifyDataSetChanged(); // notifies the data with new filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                    ArrayList<BankEntry> FilteredArrList = new ArrayList<>();

                    // items is rebuilt from visibleItems only when it is null. Otherwise the full
                    // list set in the constructor is kept.
                    if (items == null) {
                        items = new ArrayList<>(visibleItems); // saves the original data in items
                    }

                    /********
                     *
                     * If constraint(CharSequence that is received) is null
                     * returns the original items else does the
                     * Filtering and returns FilteredArrList(Filtered)
                     *
                     ********/
                    if (constraint == null || constraint.length() == 0) {

                        // set the Original result to return
                        results.count = items.size();
                        // An empty or null search returns the full list, so every row reappears.
                        results.values = items;
                    } else {
                        // Matching is a case-insensitive prefix test. For example, "no" matches
                        // "North Block" and "Notes" but not "Annex North".
                        constraint = constraint.toString().toLowerCase();

                        for (int i = 0; i < items.size(); i++) {
                            String data = items.get(i).name;

                            if (data.toLowerCase().startsWith(constraint.toString())) {
                                // Matching entries are copied into new BankEntry objects rather
                                // than shared with the full list.
                                FilteredArrList.add(new BankEntry(
                                        items.get(i).id, items.get(i).name, items.get(i).code));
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
         * Caches a row's container and name views, so getView avoids repeated findViewById calls
         * on recycled rows.
         */
        private class ViewHolder {
            LinearLayout container;
            TextView nameText;
        }
    }
}
