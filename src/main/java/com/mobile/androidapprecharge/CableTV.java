/*
 * Runs the cable TV bill screen: the user enters a number, fetches the bill from the server, then
 * confirms and submits a payment, with a PIN dialog when PIN security is on. The fetch and
 * recharge clicks each start a background thread that builds a query URL from stored credentials
 * and the inputs and hands it to HttpTask. Its callback stores the reply in the shared
 * responseData field and posts code 3 (bill) or 1 (recharge) to responseHandler. The handler
 * parses the first XML data element and, on Success, either shows the bill and switches buttons or
 * saves the new balance and resets the form. The amount sent is the typed one when the amount
 * input is visible, otherwise the amount the bill fetch stored.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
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

public class CableTV extends AppCompatActivity {

    /**
     * Opened in onCreate as "MyPrefs"; supplies Balance, Username, Password and pinsecurity to the
     * requests and the header, and receives the updated Balance after a successful recharge.
     */
    SharedPreferences prefs;
    ImageView logoView;
    TextView operatorText, amountText, balanceText, extraFieldText;
    EditText amountInput, mobileInput;
    Button rechargeButton, fetchButton;
    LinearLayout autoAmountLayout, billDetailsLayout;
    Spinner bookingSpinner;
    ArrayAdapter<String> bookingTypeAdapter;
    /**
     * Holds only the placeholder entry; the spinner listener skips that text, so
     * selectedBookingType keeps its previous value, null at first, until another entry is picked.
     */
    String[] bookingTypes = new String[]{" - Select Booking Type - "};
    String selectedBookingType;
    ProgressHelper progressHelper;
    /**
     * Shared hand-off between the HTTP callbacks and responseHandler: each callback writes the
     * reply here just before posting, and the handler reads whatever was written last, for either
     * request.
     */
    String responseData = "";
    String operatorCode = "";
    /**
     * Server-fixed bill amount, copied from the bill reply only when autoamount is yes; reset to
     * "0.000" after a successful recharge.
     */
    String amount = "0.000";
    /**
     * Kept as a field so the recharge success branch can cancel the PIN dialog; it stays null
     * while pinsecurity is off.
     */
    AlertDialog pinDialog;

    // 1: recharge response, 3: bill info response
    Handler responseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    progressHelper.dismiss();
                    try {
                        // Both branches parse responseData as XML in the platform default charset;
                        // a null, empty or malformed reply throws, and the catch at the end of the
                        // branch shows the exception message.
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        int totalPersons = listOfPersons.getLength();

                        // A reply with no data element shows nothing; the progress dialog has
                        // already been dismissed.
                        if (totalPersons > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            // getTagValue throws when a tag is missing, so a reply without status
                            // or message ends in the outer catch dialog.
                            String strstatus = getTagValue("status", firstPersonElement);
                            String strmessage = getTagValue("message", firstPersonElement);
                            // Status is compared case-sensitively; any other value, including
                            // "success", only shows the server message.
                            if (strstatus.equals("Success")) {
                                String strbalance = getTagValue("balance", firstPersonElement);
                                // commit writes synchronously, so the read-back on the next line
                                // already sees the new balance.
                                SharedPreferences.Editor localEditor = prefs.edit();
                                localEditor.putString("Balance", strbalance);
                                localEditor.commit();
                                balanceText.setText("₹ " + prefs.getString("Balance",null).trim());
                                showMessageDialog(strmessage);
                                // Returns the form to its pre-fetch state: Fetch visible, Recharge
                                // and bill details hidden, amount cleared, so the next payment
                                // must fetch a bill again.
                                mobileInput.getText().clear();
                                fetchButton.setVisibility(View.VISIBLE);
                                rechargeButton.setVisibility(View.GONE);
                                billDetailsLayout.setVisibility(View.GONE);
                                amountInput.getText().clear();
                                amountInput.setVisibility(View.GONE);
                                amount = "0.000";
                                if(pinDialog != null){
                                    pinDialog.cancel();
                                }
                            }
                            else{
                                showMessageDialog(strmessage);
                            }

                        }
                    }
                    catch (Exception ex){
                        showMessageDialog(ex.getMessage());
                    }
                    break;

                case 3:
                    progressHelper.dismiss();
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        int totalPersons = listOfPersons.getLength();

                        if (totalPersons > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getTagValue("status", firstPersonElement);
                            String strmessage = getTagValue("message", firstPersonElement);

                            if (strstatus.equals("Success")) {
                                String autoamount = getTagValue("autoamount", firstPersonElement);
                                // This local shadows the amount field; the field is only updated
                                // further down when autoamount is yes.
                                String amount = getTagValue("amount", firstPersonElement);
                                billItems = new ArrayList<BillItem>();

                                try {
                                    // On success the message tag carries JSON like
                                    // {"data":[{"label":"Name","value":"X"}]}; each entry becomes
                                    // one BillItem row. A JSON error is only printed, and the rows
                                    // parsed before it are still shown.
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

                                // A new adapter and layout manager are set on every fetch,
                                // replacing the previous bill's rows.
                                billItemAdapter = new BillItemAdapter(CableTV.this, billItems);
                                billRecyclerView.setAdapter(billItemAdapter);
                                billRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),
                                        LinearLayoutManager.VERTICAL, false));

                                amountText.setText("₹ " + amount);
                                fetchButton.setVisibility(View.GONE);
                                rechargeButton.setVisibility(View.VISIBLE);
                                billDetailsLayout.setVisibility(View.VISIBLE);
                                // "yes" in any case means the server fixes the amount: it is
                                // stored for the recharge and the manual input is hidden;
                                // otherwise the user must type the amount.
                                if(autoamount.equalsIgnoreCase("yes")){
                                    CableTV.this.amount = amount;
                                    autoAmountLayout.setVisibility(View.VISIBLE);
                                    amountInput.setVisibility(View.GONE);
                                }
                                else{
                                    autoAmountLayout.setVisibility(View.GONE);
                                    amountInput.setVisibility(View.VISIBLE);
                                    amountInput.requestFocus();
                                }
                            }
                            else if(strmessage.length() == 0){
                                String desc = "";
                                try{
                                    desc = getTagValue("desc", firstPersonElement);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                                showMessageDialog(desc);
                            }
                            else{
                                showMessageDialog(strmessage);
                            }
                        }
                    }
                    catch (Exception ex){
                        showMessageDialog(ex.getMessage());
                    }
                    break;
            }
        }
    };

    RecyclerView billRecyclerView;
    public ArrayList<BillItem> billItems;
    private BillItemAdapter billItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cable_tv);
        overridePendingTransition(R.anim.right_move,R.anim.move_left);
        // Must be opened before the balance is read a few lines below.
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        this.setTitle("Cable TV");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The action bar is hidden; the layout's own title text and back image act as the header.
        getSupportActionBar().hide();
        TextView mTitleTextView = findViewById(R.id.title_text);
        ImageView imagBack = findViewById(R.id.imgBack);
        balanceText = findViewById(R.id.tvBalance);
        // Assumes a Balance entry was stored earlier; a null value would make trim throw here.
        balanceText.setText("₹ " + prefs.getString("Balance",null).trim());
        mTitleTextView.setText("Cable TV");
        imagBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        progressHelper = ProgressHelper.getInstance();
        // title, image and opcode come from the launching intent; opcode is used in
        // equalsIgnoreCase calls below and in both URLs, so it must be present.
        String title = getIntent().getStringExtra("title");
        String image = getIntent().getStringExtra("image");
        operatorCode = getIntent().getStringExtra("opcode");

        billRecyclerView = findViewById(R.id.recyclerview);
        autoAmountLayout = findViewById(R.id.ll_amount);
        billDetailsLayout = findViewById(R.id.liBilldetails);
        operatorText = findViewById(R.id.tvOperator);
        amountText = findViewById(R.id.tvAmount);
        amountInput = findViewById(R.id.etAmount);
        mobileInput = findViewById(R.id.etMobile);
        fetchButton = findViewById(R.id.bttnFetch);
        rechargeButton = findViewById(R.id.bttnRecharge);
        LinearLayout layout = findViewById(R.id.lin2);
        bookingSpinner = findViewById(R.id.sp);
        extraFieldText = findViewById(R.id.etField1);
        // For HPG the extra field is shown, and both requests append its text as field1.
        if(operatorCode.equalsIgnoreCase("HPG")){
            extraFieldText.setVisibility(View.VISIBLE);
        }
        // Only INDANE gets an adapter for the booking spinner; for other operators it has no
        // entries.
        if(operatorCode.equalsIgnoreCase("INDANE")){
            bookingTypeAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, bookingTypes);
            bookingTypeAdapter.setDropDownViewResource(R.layout.simple_dialog);
            bookingSpinner.setAdapter(bookingTypeAdapter);
        }

        bookingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Select Booking Type - ")){
                    selectedBookingType = parent.getItemAtPosition(position).toString();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is required before a fetch; the error text reuses the input's hint.
                if (mobileInput.getText().toString().equals("")) {
                    mobileInput.requestFocus();
                    mobileInput.setError("Please Enter " + mobileInput.getHint().toString());
                    return;
                }

                try{
                    // The progress dialog is shown before the thread starts and is dismissed by
                    // the handler or by onError.
                    progressHelper.show(CableTV.this, getString(R.string.title_pleasewait), false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                String otherUrl = "";
                                if(operatorCode.equalsIgnoreCase("HPG")){
                                    otherUrl += "&field1=" + URLEncoder.encode(extraFieldText.getText().toString(), "UTF-8");
                                }

                                // Example: operator HPG, number 12345, extra field "A B" gives
                                // ...&operatorcode=HPG&number=12345&field1=A+B, since URLEncoder
                                // turns spaces into "+"; operatorcode itself is not encoded.
                                fetchBillInfo(ServerConfig.getBaseUrl(getApplicationContext()) + "billinfo.aspx?UserName=" +
                                        URLEncoder.encode(prefs.getString("Username",null),"UTF-8") + "&Password=" +
                                        URLEncoder.encode(prefs.getString("Password",null),"UTF-8")
                                        + "&operatorcode=" + operatorCode + "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8") + otherUrl);
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }).start();

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        mobileInput.setFocusable(true);
        logoView = findViewById(R.id.imgLogo);
        // The title extra may contain HTML markup, which fromHtml renders into styled text.
        operatorText.setText(Html.fromHtml(title));
        // Picasso loads the image URL asynchronously into the logo view.
        Picasso.get()
                .load(image)
                .into(logoView);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mobileInput.getText().toString().equals("")) {
                    mobileInput.requestFocus();
                    mobileInput.setError("Please enter " + mobileInput.getHint().toString());
                    return;
                }
                // The typed amount is checked only while its input is visible; when hidden, the
                // fetched amount field is used instead.
                if (amountInput.getVisibility() == View.VISIBLE) {
                    if (amountInput.getText().toString().equals("")) {
                        amountInput.requestFocus();
                        amountInput.setError("Please enter amount");
                        return;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(CableTV.this);
                View dialogView = getLayoutInflater().inflate(R.layout.confirm_recharge, null);
                ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);
                TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
                TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
                TextView tvMobile = dialogView.findViewById(R.id.tvMobile);
                tvOperator.setText(Html.fromHtml(title));
                // Shows the same amount choice that submitRecharge sends, so the confirmation
                // matches the request.
                tvAmount.setText("₹ " + (amountInput.getVisibility() == View.VISIBLE ? amountInput.getText().toString() : amount));
                tvMobile.setText(mobileInput.getText().toString());
                Picasso.get()
                        .load(image)
                        .into(imgLogo);
                builder.setCancelable(false);
                builder.setView(dialogView);
                TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);
                final AlertDialog dialog = builder.create();
                bttnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Defaults to "on", so the PIN is asked for unless pinsecurity was saved
                        // with another value.
                        String value = prefs.getString("pinsecurity","on");
                        if(value.equals("on")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(CableTV.this);
                            View dialogView = getLayoutInflater().inflate(R.layout.input_dailog2, null);
                            final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2);
                            builder.setCancelable(false);
                            builder.setView(dialogView);
                            Button bttnCan = dialogView.findViewById(R.id.bttnCan);
                            Button bttnOK = dialogView.findViewById(R.id.bttnOK);
                            // OK does not close the PIN dialog; it stays open for another try
                            // until a successful recharge cancels it or the user presses cancel.
                            pinDialog = builder.create();
                            bttnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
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
                            // The confirmation dialog is closed once the PIN dialog replaces it.
                            dialog.cancel();
                        }
                        else{
                            // With PIN security off, an empty PIN is sent.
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
     * Shows the progress dialog, then builds and sends the recharge URL on a new thread; the reply
     * is handled by code 1 of responseHandler.
     */
    private void submitRecharge(String pin){
        progressHelper.show(CableTV.this, getString(R.string.title_pleasewait), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String otherUrl = "";
                    if(operatorCode.equalsIgnoreCase("HPG")){
                        otherUrl += "&field1=" + URLEncoder.encode(extraFieldText.getText().toString(), "UTF-8");
                    }
                    // circlecode is fixed at 12 and rechargeType and dob are literals; example:
                    // amount input hidden and fetched amount "350" gives &amount=350, while the
                    // PIN and number are URL-encoded.
                    sendRechargeRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "MobRecharge.aspx?UserName=" +
                            URLEncoder.encode(prefs.getString("Username",null),"UTF-8") + "&Password=" +
                            URLEncoder.encode(prefs.getString("Password",null),"UTF-8")
                            + "&circlecode=12&operatorcode=" + operatorCode + "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8") +
                            "&amount=" + URLEncoder.encode(amountInput.getVisibility() == View.VISIBLE ? amountInput.getText().toString() : amount, "UTF-8") +
                            "&PIN=" + URLEncoder.encode(pin, "UTF-8") + "&pinsecurity=" + prefs.getString("pinsecurity",null) +
                            "&rechargeType=Cable TV&dob=na" + otherUrl);
                }
                catch (Exception ex){
                    // A failure while building the URL is only printed and posts nothing to the
                    // handler.
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs the request through HttpTask; a reply is stored in responseData and posted as code 1,
     * while onError dismisses progress and shows "Error" without the handler.
     */
    private void sendRechargeRequest(String url){
        try{
            HttpTask task = new HttpTask(CableTV.this, url, new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    responseData = data;
                    responseHandler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    progressHelper.dismiss();
                    showMessageDialog("Error");
                }
            });
            task.execute();
        }
        catch (Exception ex){
            // If creating or starting the task throws, its message is passed on as the reply, and
            // the handler's XML parse of that text then fails into its error dialog.
            responseData = ex.getMessage();
            responseHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Same flow as sendRechargeRequest but posts code 3, so the reply is read as bill information.
     */
    private void fetchBillInfo(String url){
        try{
            HttpTask task = new HttpTask(CableTV.this, url, new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    responseData = data;
                    responseHandler.sendEmptyMessage(3);
                }

                @Override
                public void onError() {
                    progressHelper.dismiss();
                    showMessageDialog("Error");
                }
            });
            task.execute();
        }
        catch (Exception ex){
            // The exception text goes through the same XML parse path as a real reply.
            responseData = ex.getMessage();
            responseHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Returns the text of the first child of the first sTag element under eElement:
     * <status>Success</status> gives "Success", and <message/> gives "". With no sTag element,
     * item(0) is null and the call throws NullPointerException.
     */
    private static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        String value = "";
        if (nValue != null) {
            value = nlList.item(0).getNodeValue();
        }
        return value;
    }

    /**
     * Shows messagetxt in the custom my_dialog layout; the content view is passed only for layout
     * parameters, since attachToRoot is false.
     */
    private void showMessageDialog(String messagetxt){
        ViewGroup viewGroup = findViewById(android.R.id.content);
        Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        View dialogView = LayoutInflater.from(CableTV.this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(CableTV.this, R.style.NewDialog);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The listener is set after show, but before any tap can reach it; OK only dismisses the
        // dialog.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
}
