/*
 * Runs a two-step FASTag payment screen: the user enters a vehicle number, fetches bill details
 * from the server, then confirms an amount and submits the recharge. The fetch goes through
 * fetchBillInfo, an HttpTask callback and parseBillInfo, which fills a RecyclerView with
 * label/value rows, swaps the Fetch button for the Recharge button and locks the number field. The
 * recharge goes through a confirmation dialog, an optional PIN dialog, submitRecharge on a worker
 * thread and requestResponse, whose callback stores the reply in responseBody and posts message 1
 * to the handler. The handler parses the XML reply, and on success stores and shows the new
 * balance and resets the form to the fetch step. Both server replies are XML whose first data
 * element carries status and message texts, read by getNodeText.
 */
package com.mobile.androidapprecharge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class FastagRecharge extends AppCompatActivity {
    SharedPreferences prefs;

    RecyclerView billList;
    LinearLayout billDetailsLayout;
    private BillItemAdapter billAdapter;
    ImageView logoView;
    TextView operatorText, balanceText;
    EditText mobileInput, amountInput;
    Button fetchButton, rechargeButton;
    ProgressHelper progress;
    /**
     * Holds the last recharge reply between the HttpTask callback in requestResponse and the
     * handler, which reads it when message 1 arrives; it is overwritten on each submit.
     */
    String responseBody = "";
    /**
     * Rebuilt as a new list on each successful bill fetch and handed to BillItemAdapter for
     * display.
     */
    public ArrayList<BillItem> billItems;
    /**
     * Taken from the opcode intent extra and appended as given to both the bill-info and recharge
     * URLs.
     */
    String operatorCode="";
    /**
     * Kept as a field so the handler can cancel the PIN dialog after a successful recharge; it
     * stays null while PIN security is off.
     */
    AlertDialog pinDialog;
    /**
     * Created during activity construction, so it is bound to the main thread's looper; both cases
     * read the XML from responseBody rather than from the message itself.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    progress.hide();
                    try {

                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document dom = builder.parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
                        dom.getDocumentElement().normalize();

                        NodeList listOfPersons = dom.getElementsByTagName("data");
                        String strstatus,strmessage;

                        if(listOfPersons.getLength() > 0)
                        {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element)firstPersonNode;

                            strstatus = getNodeText("status", firstPersonElement);
                            strmessage = getNodeText("message", firstPersonElement);
                            if(strstatus.equals("Success")) {
                                showMessage(strmessage);
                            }
                            else{
                                showMessage(strmessage);

                            }
                        }
                    }
                    catch (Exception ex){
                        showMessage(ex.getMessage());
                    }
                    break;
                // Recharge result: the progress dialog shown by submitRecharge is hidden before
                // parsing, so it closes even when parsing throws.
                case 1:
                    progress.hide();
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document dom = builder.parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
                        dom.getDocumentElement().normalize();


                        // Only the first data element is read; if the reply has none, nothing is
                        // shown and the form stays as it was.
                        NodeList listOfPersons = dom.getElementsByTagName("data");
                        String strstatus,strbalance,strmessage;
                        if(listOfPersons.getLength() > 0)

                        {
                            Node firstPersonNode = listOfPersons.item(0);

                            Element firstPersonElement = (Element)firstPersonNode;

                            strstatus = getNodeText("status", firstPersonElement);
                            strmessage = getNodeText("message", firstPersonElement);
                            try {
                                getNodeText("rechargestatus", firstPersonElement);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Compared without regard to case, so Success, SUCCESS and success all
                            // take this branch.
                            if(strstatus.equalsIgnoreCase("Success")) {
                                // A success reply must also carry a balance element, otherwise
                                // getNodeText throws and the catch below shows the exception text
                                // instead of the success message.
                                strbalance = getNodeText("balance", firstPersonElement);

                                SharedPreferences.Editor editor;
                                editor = prefs.edit();
                                editor.putString("Balance", strbalance);
                                // commit writes synchronously, and the label is then refreshed
                                // from preferences with the rupee sign in front, so a stored
                                // balance of 250.00 shows as ₹ 250.00.
                                editor.commit();
                                balanceText.setText("\u20b9 " + prefs.getString("Balance",null).trim());

                                showMessage(strmessage);

                                // Returns the screen to the fetch step: the number field is
                                // unlocked because parseBillInfo disabled it, both inputs are
                                // cleared, and the Fetch button and bill panel swap back.
                                mobileInput.setEnabled(true);
                                amountInput.setEnabled(true);
                                mobileInput.getText().clear();
                                amountInput.getText().clear();

                                fetchButton.setVisibility(View.VISIBLE);
                                rechargeButton.setVisibility(View.GONE);
                                billDetailsLayout.setVisibility(View.GONE);

                                // pinDialog is only created when PIN security is on, hence the
                                // null check.
                                if(pinDialog!=null)
                                    pinDialog.cancel();


                            }
                            else{
                                showMessage(strmessage);
                            }

                        }
                    }
                    catch (Exception ex){
                        // Any parse failure or missing element lands here, and its text is shown
                        // in the same dialog used for server messages.
                        showMessage(ex.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastag_recharge);
        // Plays the slide transition when this screen opens.
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        // The same preferences file supplies Username, Password, pinsecurity and Balance used
        // below.
        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        setTitle("FASTag");
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        progress= ProgressHelper.getInstance();

        String title = getIntent().getStringExtra("title");
        String image = getIntent().getStringExtra("image");
        operatorCode =getIntent().getStringExtra("opcode");



        operatorText = findViewById(R.id.tvOperator);
        balanceText = findViewById(R.id.tvBalance);

        mobileInput = findViewById(R.id.etMobile);
        amountInput = findViewById(R.id.etAmount);
        rechargeButton = findViewById(R.id.bttnRecharge);
        fetchButton = findViewById(R.id.bttnFetch);
        billList = findViewById(R.id.recyclerview);
        billDetailsLayout=findViewById(R.id.liBilldetails);
        logoView= findViewById(R.id.imgLogo);

        // The title extra may contain HTML markup, so it is rendered through Html.fromHtml; the
        // same text is reused in the confirm dialog.
        operatorText.setText(Html.fromHtml(title));
        // Picasso loads the operator logo from the image extra asynchronously into the header.
        Picasso.get().load(image).into(logoView);


        fetchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only an empty field is rejected; any other text, including spaces, is sent for
                // bill lookup.
                if(mobileInput.getText().toString().equals("")){
                    showMessage("Please Enter Vehicle number");
                    mobileInput.requestFocus();
                }else{
                    fetchBillInfo();
                }

            }
        });

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, moving focus to the field
                // that failed.
                if(mobileInput.getText().toString().equals(""))
                {
                    showMessage("Please enter vehicle number");
                    mobileInput.requestFocus();
				}
				else if(amountInput.getText().toString().equals(""))
                {
                    showMessage("Please enter amount");
                    amountInput.requestFocus();
                }

                else if(amountInput.getText().toString().startsWith("0")){
                    showMessage("Please enter valid amount");
                    amountInput.requestFocus();
                }
                else {

                    // Create an AlertDialog.Builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(FastagRecharge.this);

                    // Inflate the layout for the dialog
                    @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.confirm_recharge, null);

                    // The confirm dialog repeats the operator, amount and number so the user can
                    // check them before paying.
                    ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);
                    TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
                    TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
                    TextView tvMobile = dialogView.findViewById(R.id.tvMobile);

                    tvOperator.setText(Html.fromHtml(title));
                    tvAmount.setText("\u20b9 " + amountInput.getText().toString());
                    tvMobile.setText(mobileInput.getText().toString());
                    Picasso.get().load(image).into(imgLogo);

                    // Not cancelable, so it closes only through its Cancel or Submit buttons.
                    builder.setCancelable(false);

                    // Set the inflated layout as the dialog's view
                    builder.setView(dialogView);

                    // Find the "Cancel" and "Submit" buttons from the inflated layout
                    @SuppressLint({"CutPasteId", "LocalSuppress"}) TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                    @SuppressLint({"CutPasteId", "LocalSuppress"}) TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);
                    // Create the AlertDialog
                    final AlertDialog dialog = builder.create();

                    // Set a click listener for the "Submit" button
                    bttnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ask for the PIN only when PIN security is on
                            String value = prefs.getString("pinsecurity", "on");
                            // pinsecurity defaults to on when unset, so the PIN prompt appears
                            // unless preferences hold some other value.
                            if (value.equalsIgnoreCase("on")) {
                                // Create an AlertDialog.Builder
                                AlertDialog.Builder builder = new AlertDialog.Builder(FastagRecharge.this);

                                // Inflate the layout for the dialog
                                @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.input_dailog2, null);

                                // Whatever is typed here is passed to submitRecharge as the PIN.
                                final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2);

                                builder.setCancelable(false);

                                // Set the inflated layout as the dialog's view
                                builder.setView(dialogView);

                                // Find the "Cancel" and "OK" buttons from the inflated layout
                                Button bttnCan = dialogView.findViewById(R.id.bttnCan);
                                Button bttnOK = dialogView.findViewById(R.id.bttnOK);
                                // On failure this dialog stays open so the user can retry; only a
                                // successful reply makes the handler cancel it.
                                pinDialog = builder.create();

                                bttnOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Each OK press starts a new submission with the current
                                        // field text.
                                        submitRecharge(etRemarks2.getText().toString());
                                    }
                                });

                                bttnCan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancelling clears the PIN and closes the dialog; the
                                        // confirm dialog is already gone, leaving the user on the
                                        // form.
                                        etRemarks2.getText().clear();
                                        pinDialog.dismiss();
                                    }
                                });
                                pinDialog.show();
                                // Dismiss the main dialog
                                dialog.dismiss();
                            } else {
                                // With PIN security off an empty PIN is sent.
                                submitRecharge("");
                                // Dismiss the main dialog
                                dialog.dismiss();
                            }
                        }
                    });

                    // Set a click listener for the "Cancel" button
                    bttnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismiss the dialog
                            dialog.dismiss();
                        }
                    });

                    // Show the dialog
                    dialog.show();

                }
            }
        });

    }
    /**
     * Builds the recharge request on a new thread and hands it to requestResponse; the progress
     * dialog shown here is hidden by the handler or by the error callback.
     */
    private void submitRecharge(final String pin) {
        progress.show(this, this.getString(R.string.title_pleasewait), false);
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    // User name, password, number, amount and PIN are URL-encoded, while
                    // operatorCode, the stored pinsecurity value and the fixed circlecode,
                    // rechargeType and dob values are appended as they are.
                    String requestUrl=ServerConfig.getBaseUrl(getApplicationContext()) +
                            "MobRecharge.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username",null), "UTF-8") +
                            "&Password=" + URLEncoder.encode(prefs.getString("Password",null), "UTF-8") +
                            "&circlecode=12&operatorcode=" + operatorCode +
                            "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8") +
                            "&amount=" + URLEncoder.encode(amountInput.getText().toString(), "UTF-8") +
                            "&PIN=" + URLEncoder.encode(pin, "UTF-8") +
                            "&pinsecurity=" + prefs.getString("pinsecurity",null) +
                            "&rechargeType=FASTag&dob=na";

                    requestResponse(requestUrl);
                }
                catch (Exception ex){
                    // If building the URL throws, for example when Username or Password is absent
                    // so URLEncoder receives null, the exception is only printed and no request is
                    // sent.
                    ex.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * Looks up bill details for the entered vehicle number; the reply goes straight to
     * parseBillInfo through the callback rather than through the handler.
     */
    private void fetchBillInfo() {
        try
        {
            progress.show(this, this.getString(R.string.title_pleasewait), false);
            // Only user name, password and number are encoded; operatorCode is appended as given.
            String feedUrl = ServerConfig.getBaseUrl(getApplicationContext())+"billinfo.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username",null), "UTF-8") +
                    "&Password=" + URLEncoder.encode(prefs.getString("Password",null), "UTF-8") + "&operatorcode=" + operatorCode + "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8");

            HttpTask task = new HttpTask(getApplicationContext(), feedUrl, new ResponseCallback(){
                @Override
                public void onResponse(String responseData){
                    parseBillInfo(responseData);
                }
                @Override
                public void onError() {
                    // On a failed request a short Error toast appears and the progress dialog is
                    // hidden, leaving the form in the fetch step.
                    Toast.makeText(FastagRecharge.this,"Error",Toast.LENGTH_SHORT).show();
                    progress.hide();
                }
            });
            task.execute();

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Turns a bill-info reply into bill rows and moves the screen to the recharge step.
     */
    private void parseBillInfo(final String result) {
        progress.hide();
        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(new InputSource(new ByteArrayInputStream(result.getBytes())));
            dom.getDocumentElement().normalize();

            NodeList listOfPersons = dom.getElementsByTagName("data");
            String strstatus,strmessage;

            if(listOfPersons.getLength() > 0)
            {
                Node firstPersonNode = listOfPersons.item(0);
                Element firstPersonElement = (Element)firstPersonNode;

                strstatus = getNodeText("status", firstPersonElement);
                strmessage = getNodeText("message", firstPersonElement);
                // Unlike the recharge reply, this status match is case-sensitive.
                if(strstatus.equals("Success"))
                {
                    billItems = new ArrayList<>();
                    try {
                        // On success the message text is itself JSON whose data array holds label
                        // and value pairs; a message of {"data":[{"label":"Owner","value":"A"}]}
                        // yields one row, Owner and A.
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
                        // Malformed JSON stops the loop but keeps the rows already parsed, and the
                        // screen still switches to the recharge step below.
                        e.printStackTrace();
                    }
                    // A new adapter and layout manager are set on every fetch, replacing the
                    // previous list.
                    billAdapter = new BillItemAdapter(FastagRecharge.this, billItems);
                    billList.setAdapter(billAdapter);
                    billList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

                    fetchButton.setVisibility(View.GONE);
                    rechargeButton.setVisibility(View.VISIBLE);
                    billDetailsLayout.setVisibility(View.VISIBLE);

                    // The number is locked so the recharge goes to the vehicle whose bill was
                    // shown; the handler unlocks it after a successful recharge.
                    mobileInput.setEnabled(false);


                }
                else
                {
                    showMessage(strmessage);

                }

            }
        }
        catch (Exception ex){
            showMessage(ex.getMessage());
        }
    }

    /**
     * Called on the thread started by submitRecharge; the reply reaches the main-thread handler as
     * message 1.
     */
    private void requestResponse(String url) {
        try
        {
            HttpTask task = new HttpTask(this, url, new ResponseCallback(){
                @Override
                public void onResponse(String responseData){
                    // The reply is stored before posting so the handler reads this exact text.
                    responseBody = responseData;
                    handler.sendEmptyMessage(1);
                }
                @Override
                public void onError() {
                    Toast.makeText(FastagRecharge.this,"Error",Toast.LENGTH_SHORT).show();
                    progress.hide();
                }
            });
            task.execute();
        }catch (Exception ex)
        {
            // If creating or starting the task throws, the exception text takes the same handler
            // path, which tries to parse it as XML and shows any resulting failure.
            responseBody = ex.getMessage();
            handler.sendEmptyMessage(1);

        }
    }

    /**
     * Returns the text of the first child of the first element named tag inside the given element,
     * or an empty string when that element has no children; a missing tag makes item(0) null and
     * throws NullPointerException, which each caller's catch turns into a shown message.
     */
    @SuppressLint("SuspiciousIndentation")
    private static String getNodeText(String tag, Element firstPersonElement)
    {

        // Selecting the inside node
        NodeList nodeList = firstPersonElement.getElementsByTagName(tag).item(0).getChildNodes();
        String value = "";
        Node node = nodeList.item(0);
        if(node != null) {
            value = nodeList.item(0).getNodeValue();
        }
        return  value;
    }

    /**
     * Shows text in the app's custom dialog layout, used for validation errors, server messages
     * and exception messages alike.
     */
    private void showMessage(String messagetxt) {

        ViewGroup root = findViewById(android.R.id.content);
        // Inflate the layout for the dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, root, false);

        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);

        Button buttonOk = dialogView.findViewById(R.id.buttonOk);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            // The action bar up arrow, enabled in onCreate, closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything keeps the options menu empty.
        return true;
    }
}
