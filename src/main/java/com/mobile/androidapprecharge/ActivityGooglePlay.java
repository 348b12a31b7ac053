/*
 * Runs a Google Play recharge. The button checks that both fields are filled and shows a
 * confirmation dialog. It then either asks for a PIN or, when the pinsecurity preference is not
 * "on", submits straight away. startRecharge builds the request on a background thread and passes
 * it to sendRequest, whose callback stores the reply in responseData and posts message 1 to
 * handler. handler parses the first data element and shows its message; on Success it also saves
 * the new balance, clears the inputs and closes the PIN dialog held in activeDialog. responseData
 * and activeDialog are the state shared by the click listeners, the request callback and handler.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityGooglePlay extends AppCompatActivity {
    SharedPreferences preferences;
    ProgressHelper loader;

    EditText amountInput, mobileInput;
    Button rechargeButton;
    /**
     * Holds the PIN dialog of the current attempt. handler cancels it only after a successful
     * recharge, so after a failure it stays open for another try.
     */
    AlertDialog activeDialog;

    /**
     * Raw reply of the last request. The request callback writes it just before posting message 1,
     * and handler reads it.
     */
    String responseData = "";

    // Message 1 carries a recharge response; on success the balance is stored and the inputs are cleared
    Handler handler = new Handler() {
        // The Handler is created as a field while the activity is constructed, so it binds to the
        // main thread's looper and this method runs there, where dialogs and views may be touched.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Parses the reply the same way as case 1 and shows its message whatever the
                // status, without touching the balance or the inputs.
                case 0:
                    loader.hide();
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource(new ByteArrayInputStream(responseData.getBytes()));
                        Document doc = db.parse(is);
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getElementValue("status", firstPersonElement);
                            String strmessage = getElementValue("message", firstPersonElement);

                            if (strstatus.equals("Success")) {
                                showMessageDialog(strmessage);
                            } else {
                                showMessageDialog(strmessage);
                            }
                        }

                    } catch (Exception e) {
                        showMessageDialog(e.getMessage());
                    }
                    break;
                case 1:
                    loader.hide();
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource(new ByteArrayInputStream(responseData.getBytes()));
                        Document doc = db.parse(is);
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        // A reply with no data element ends here without any dialog; only the
                        // first data element is read.
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getElementValue("status", firstPersonElement);
                            String strmessage = getElementValue("message", firstPersonElement);

                            // Only the exact, case-sensitive status "Success" counts; any other
                            // value just shows the server's message.
                            if (strstatus.equals("Success")) {
                                String strbalance = getElementValue("balance", firstPersonElement);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("Balance", strbalance);
                                // commit writes synchronously, so the new balance is stored under
                                // Balance before the dialog appears.
                                editor.commit();

                                showMessageDialog(strmessage);

                                mobileInput.getText().clear();
                                amountInput.getText().clear();

                                // The confirmation dialog was already cancelled on submit; this
                                // closes the PIN dialog, which bttnOK leaves open. activeDialog is
                                // null if no PIN dialog has been shown yet.
                                if (activeDialog != null)
                                    activeDialog.cancel();

                            } else {
                                showMessageDialog(strmessage);
                            }
                        }

                    } catch (Exception e) {
                        // Covers parse failures and a missing status, message or balance tag,
                        // which makes getElementValue throw.
                        showMessageDialog(e.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_play);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);

        preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        loader = ProgressHelper.getInstance();

        setTitle("Google Play Recharge");
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        amountInput = findViewById(R.id.etAmount);
        mobileInput = findViewById(R.id.etMobile);
        rechargeButton = findViewById(R.id.bttnRecharge);

        TextView tvOperator = findViewById(R.id.tvOperator);
        ImageView imgGoogle = findViewById(R.id.google);

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only emptiness is checked, and the number and amount are sent as typed. The
                // mobile field is checked first, so its message wins when both fields are empty.
                if (mobileInput.getText().toString().equals("")) {
                    showMessageDialog("Please enter Mobile Number");
                    mobileInput.requestFocus();
                    return;
                }

                if (amountInput.getText().toString().equals("")) {
                    showMessageDialog("Please enter amount");
                    amountInput.requestFocus();
                    return;
                }

                // The confirmation dialog echoes the amount with a rupee sign and the number, and
                // setCancelable(false) keeps it from closing on an outside tap or the back key.
                AlertDialog dialog;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityGooglePlay.this);
                LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.confirm_recharge3, null);

                ImageView img = dialogView.findViewById(R.id.imgLogo1);
                TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
                tvAmount.setText("₹ " + amountInput.getText().toString());
                TextView tvMobile = dialogView.findViewById(R.id.tvMobile);
                tvMobile.setText(mobileInput.getText().toString() + "");

                dialogBuilder.setCancelable(false);
                dialogBuilder.setView(dialogView);
                TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit1);
                dialog = dialogBuilder.create();

                bttnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pinsecurity defaults to "on" when it was never stored, so the PIN prompt
                        // appears unless the preference holds some other value.
                        String pinsecurity = preferences.getString("pinsecurity", "on");

                        if (pinsecurity.equals("on")) {
                            AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(ActivityGooglePlay.this);
                            LayoutInflater inflater = getLayoutInflater();
                            final View dialogView2 = inflater.inflate(R.layout.input_dailog2, null);

                            final EditText etRemarks2 = dialogView2.findViewById(R.id.etRemarks2);

                            dialogBuilder2.setCancelable(false);
                            dialogBuilder2.setView(dialogView2);
                            Button bttnCan = dialogView2.findViewById(R.id.bttnCan);
                            Button bttnOK = dialogView2.findViewById(R.id.bttnOK);
                            // Kept in the field rather than in a local so that handler can close
                            // it after a successful recharge.
                            activeDialog = dialogBuilder2.create();

                            bttnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String remarks2 = etRemarks2.getText().toString();

                                    // The PIN dialog is not dismissed here; it stays up while the
                                    // request runs.
                                    startRecharge(remarks2);
                                }
                            });

                            bttnCan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    etRemarks2.getText().clear();

                                    activeDialog.dismiss();
                                }
                            });

                            activeDialog.show();

                            // The confirmation dialog closes once the PIN dialog is shown, leaving
                            // only the PIN prompt.
                            dialog.cancel();
                        } else {
                            // Without PIN security an empty PIN is sent.
                            startRecharge("");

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
     * Shows the wait loader, then builds the URL on a new thread; the loader is hidden later by
     * handler or by the error callback.
     */
    private void startRecharge(final String pin) {
        loader.show(ActivityGooglePlay.this, getString(R.string.title_pleasewait), false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Credentials, number, amount and PIN are URL-encoded as UTF-8. A missing
                    // Username or Password makes encode throw, and the catch only logs it, so no
                    // request is sent.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) +
                            "MobRecharge.aspx?UserName=" +
                            URLEncoder.encode(preferences.getString("Username", null), "UTF-8") +
                            "&Password=" +
                            URLEncoder.encode(preferences.getString("Password", null), "UTF-8") +
                            "&circlecode=12" +
                            "&operatorcode=GPR" +
                            "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8") +
                            "&amount=" + URLEncoder.encode(amountInput.getText().toString(), "UTF-8") +
                            "&PIN=" + URLEncoder.encode(pin, "UTF-8") +
                            "&pinsecurity=" + preferences.getString("pinsecurity", null) +
                            "&rechargeType=Google Play" +
                            "&dob=na");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A reply is stored in responseData before message 1 is posted, because handler reads that
     * field when the message arrives.
     */
    private void sendRequest(String myurl) {
        try {
            new HttpTask(ActivityGooglePlay.this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    responseData = result;
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    // Failures bypass handler, so the loader is hidden here directly.
                    Toast.makeText(ActivityGooglePlay.this, "Error!", Toast.LENGTH_SHORT).show();
                    loader.hide();
                }
            }).execute();
        } catch (Exception e) {
            // If starting the task throws, its exception message is posted as the reply. handler
            // then tries to parse it as XML, and if that fails, handler's catch shows the parse
            // exception's message.
            responseData = e.getMessage();
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Returns the value of the first child node of the first Tag descendant, "" for an element
     * with no children, and throws when no such tag exists; the callers' catch blocks handle that.
     */
    private static String getElementValue(String Tag, Element element) {
        NodeList childNodes = element.getElementsByTagName(Tag).item(0).getChildNodes();
        Node child = childNodes.item(0);
        String value = "";
        if (child != null) {
            value = childNodes.item(0).getNodeValue();
        }
        return value;
    }

    /**
     * Builds a new message dialog on each call. The layout is inflated against the content view
     * only for layout parameters, since attachToRoot is false, and the OK button dismisses the
     * dialog.
     */
    private void showMessageDialog(String messagetxt) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's Up arrow finishes this activity, returning to whatever screen lies
        // beneath it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items inflated, leaving only the Up arrow, which is handled in
        // onOptionsItemSelected.
        return true;
    }
}
