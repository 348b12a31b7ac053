/*
 * Takes one recharge from input to result. The button checks that both fields are filled and shows
 * a confirmation with operator, amount and number. Submitting then either asks for a PIN or sends
 * at once, depending on the pinsecurity preference. submitRecharge builds the request from stored
 * credentials and the intent's operator code, and the HttpTask reply is kept in responseBody and
 * handed to handler. The handler parses the XML; on success it saves the new balance, clears the
 * inputs and closes the PIN dialog. Subclasses only supply the recharge type, which is used as the
 * title and as a request parameter.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// The recharge screen SelectOperatorFilter opens for one recharge type: number, amount, confirm, PIN, MobRecharge.aspx
public abstract class BaseRecharge extends AppCompatActivity {
    /**
     * The MyPrefs store: it is read for credentials and pinsecurity, and written with the balance
     * after a successful recharge.
     */
    SharedPreferences prefs;
    ProgressHelper progress;
    EditText mobileInput, amountInput;
    /**
     * Kept as a field so the handler can cancel it after success; it stays null while PIN security
     * is off.
     */
    AlertDialog pinDialog;
    /**
     * Carries the reply from the network callback to the handler, so it must be set before
     * sendEmptyMessage.
     */
    String responseBody = "";
    /**
     * Filled from the opcode intent extra in onCreate and sent unencoded as operatorcode.
     */
    String operatorCode = "";
    /**
     * Set by each subclass constructor, e.g. "DTH"; it is shown as the title and sent as
     * rechargeType.
     */
    final String rechargeType;

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity, the main
     * thread, so handleMessage may touch views; the message's what value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            progress.hide();
            try {
                Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
                // Merges adjacent text nodes, so the first child that getNodeText reads holds the
                // whole value.
                dom.getDocumentElement().normalize();
                NodeList listOfPersons = dom.getElementsByTagName("data");
                // With no data element nothing is shown, though the progress dialog has already
                // been hidden.
                if (listOfPersons.getLength() > 0) {
                    Element firstPersonElement = (Element) listOfPersons.item(0);
                    String strstatus = getNodeText("status", firstPersonElement);
                    String strmessage = getNodeText("message", firstPersonElement);
                    // Case is ignored, so "SUCCESS" also counts; only then are the balance stored
                    // and the form reset, while the message is shown for any status.
                    if (strstatus.equalsIgnoreCase("Success")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("Balance", getNodeText("balance", firstPersonElement));
                        // commit writes synchronously, so the stored balance is current before the
                        // message appears.
                        editor.commit();
                        mobileInput.getText().clear();
                        amountInput.getText().clear();
                        if (pinDialog != null)
                            pinDialog.cancel();
                    }
                    showMessage(strmessage);
                }
            } catch (Exception ex) {
                // A parse failure, including a body that is not XML, shows the exception's message
                // instead.
                showMessage(ex.getMessage());
            }
        }
    };

    BaseRecharge(String rechargeType) {
        this.rechargeType = rechargeType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        // The same preferences file that AccountForm's siblings and ContactUs read; MODE_PRIVATE
        // limits it to this app.
        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        setTitle(rechargeType);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        progress = ProgressHelper.getInstance();

        // The title may hold HTML, which is rendered with Html.fromHtml, and the image is passed
        // to Picasso for both logo views.
        final String title = getIntent().getStringExtra("title");
        final String image = getIntent().getStringExtra("image");
        operatorCode = getIntent().getStringExtra("opcode");

        TextView operatorText = findViewById(R.id.tvOperator);
        ImageView logoView = findViewById(R.id.imgLogo);
        mobileInput = findViewById(R.id.etMobile);
        amountInput = findViewById(R.id.etAmount);
        Button rechargeButton = findViewById(R.id.bttnRecharge);

        operatorText.setText(Html.fromHtml(title));
        Picasso.get().load(image).into(logoView);

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, so any non-empty text, even spaces, goes on to
                // confirmation.
                if (mobileInput.getText().toString().equals("")) {
                    showMessage("Please enter number");
                    mobileInput.requestFocus();
                } else if (amountInput.getText().toString().equals("")) {
                    showMessage("Please enter amount");
                    amountInput.requestFocus();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseRecharge.this);
                    @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.confirm_recharge, null);
                    ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);
                    TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
                    TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
                    TextView tvMobile = dialogView.findViewById(R.id.tvMobile);
                    tvOperator.setText(Html.fromHtml(title));
                    tvAmount.setText("\u20b9 " + amountInput.getText().toString());
                    tvMobile.setText(mobileInput.getText().toString());
                    Picasso.get().load(image).into(imgLogo);
                    // Back and outside touches do not close it; only the Cancel and Submit views
                    // do.
                    builder.setCancelable(false);
                    builder.setView(dialogView);
                    TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                    TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);
                    final AlertDialog dialog = builder.create();

                    bttnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A missing pinsecurity value counts as "on", so PIN entry is the
                            // default.
                            if (prefs.getString("pinsecurity", "on").equals("on")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BaseRecharge.this);
                                @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.input_dailog2, null);
                                final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2);
                                builder.setCancelable(false);
                                builder.setView(dialogView);
                                Button bttnCan = dialogView.findViewById(R.id.bttnCan);
                                Button bttnOK = dialogView.findViewById(R.id.bttnOK);
                                // Stored in the field so a successful reply can cancel it from the
                                // handler.
                                pinDialog = builder.create();
                                bttnOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The PIN dialog stays open while the request runs, so a
                                        // failed or rejected recharge leaves it up for another
                                        // try.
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
                            } else {
                                submitRecharge("");
                            }
                            // The confirmation closes in both branches, right after the PIN dialog
                            // is shown or the request starts.
                            dialog.dismiss();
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
     * Shows progress, then builds the GET URL. Credentials, number, amount and PIN are URL-encoded
     * as UTF-8, circlecode is fixed at 12 and dob at na. If an exception is thrown while the
     * request is built or started, no request is sent and its message goes to the handler as the
     * body.
     */
    private void submitRecharge(final String pin) {
        progress.show(this, getString(R.string.title_pleasewait), false);
        try {
            String requestUrl = ServerConfig.getBaseUrl(getApplicationContext()) +
                    "MobRecharge.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") +
                    "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") +
                    "&circlecode=12&operatorcode=" + operatorCode +
                    "&number=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8") +
                    "&amount=" + URLEncoder.encode(amountInput.getText().toString(), "UTF-8") +
                    "&PIN=" + URLEncoder.encode(pin, "UTF-8") +
                    "&pinsecurity=" + prefs.getString("pinsecurity", null) +
                    "&rechargeType=" + rechargeType + "&dob=na";
            new HttpTask(this, requestUrl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    // Stored first and signalled second, because the handler reads responseBody
                    // when it runs.
                    responseBody = responseData;
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    // A failed request only hides progress; no message appears and the inputs keep
                    // their values.
                    progress.hide();
                }
            }).execute();
        } catch (Exception ex) {
            responseBody = ex.getMessage();
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Returns the text of the first child of the first element named id, or "" when it has no
     * children; e.g. <balance>250.50</balance> gives "250.50".
     */
    private static String getNodeText(String id, Element element) {
        NodeList nodeList = element.getElementsByTagName(id).item(0).getChildNodes();
        Node node = nodeList.item(0);
        return node != null ? node.getNodeValue() : "";
    }

    /**
     * A message dialog whose OK button only dismisses; unlike AccountForm's, it never finishes the
     * screen.
     */
    private void showMessage(String messagetxt) {
        ViewGroup root = findViewById(android.R.id.content);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply finishes this
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
