/*
 * Runs the login screen. It checks the two input fields, fetches a Firebase instance token, then
 * sends the credentials and the token to the server's login page on a worker thread. The reply, an
 * XML string kept in responseBody, reaches the UI through the handler as message 0. The handler
 * reads the first data element and then does one of three things: saves the account fields in the
 * MyPrefs preferences and opens Dashboard, passes the credentials on to OtpClass, or shows the
 * server message in a dialog. On create it also asks Play for an immediate update, and on each
 * resume it continues an update already in progress.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.listener.StateUpdatedListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityLogin extends AppCompatActivity {

    /**
     * Input views are looked up once in onCreate. The handler reads usernameInput and
     * passwordInput again when the reply arrives, so the saved credentials are whatever the fields
     * hold at that moment.
     */
    EditText usernameInput, passwordInput;
    ImageView passwordToggle;
    CheckBox rememberCheckBox;
    TextView forgotPinLink, registerLink, forgotLink;

    /**
     * Request code passed to startUpdateFlowForResult, so onActivityResult can tell the update
     * flow's result apart from other results.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 530;
    /**
     * Assigned in checkForUpdate, which onCreate calls. checkPendingUpdate dereferences it from
     * onResume, so it depends on onCreate having run first.
     */
    private AppUpdateManager appUpdateManager;

    Button loginButton;
    SharedPreferences prefs;
    private CustomTextInputLayout usernameLayout, passwordLayout;
    ViewFlipper mainFlipper;
    ViewFlipper secondaryFlipper;
    /**
     * Taken from ProgressHelper on each valid login click. It is dismissed by handler case 0 or by
     * the HTTP error callback.
     */
    ProgressHelper loader;
    ProgressDialog progressDialog;
    ClickableSpan termsSpan, privacySpan;

    /**
     * Turns each string in clickableValue into a link inside completeValue, using the span at the
     * same index in clickableSpan. The two arrays must be parallel and of equal length.
     */
    public void linkifyText(String completeValue, TextView textView, String[] clickableValue,
                               ClickableSpan[] clickableSpan){

        SpannableString spannableString = new SpannableString(completeValue);
        for (int i = 0; i < clickableValue.length; i++) {
            ClickableSpan clickable = clickableSpan[i];
            String strClickable = clickableValue[i];
            // indexOf finds only the first occurrence. For "Terms of Use" found at index 10, the
            // span covers characters 10 up to 22. If the text is absent, the index is -1 and
            // setSpan throws.
            int startIndexOfLink = completeValue.indexOf(strClickable);
            spannableString.setSpan(clickable, startIndexOfLink,
                    startIndexOfLink + strClickable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Makes a tapped link leave no colored highlight behind it.
        textView.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * The spans are built here, in the constructor, so they exist before onCreate passes them to
     * linkifyText.
     */
    public ActivityLogin() {

        // The returned instance is discarded. The call only sets up the default Firestore
        // instance.
        FirebaseFirestore.getInstance();//Cloud Firestore point of entry

        // Both spans open the same ActivityTermAndPrivacy screen. The only difference is which
        // piece of text they cover.
        termsSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                startActivity(new Intent(ActivityLogin.this, ActivityTermAndPrivacy.class));
            }
        };

        // Same target as termsSpan. It is attached to the "Privacy Policy" text.
        privacySpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                startActivity(new Intent(ActivityLogin.this, ActivityTermAndPrivacy.class));
            }
        };

    }

    /**
     * Last server reply, or an exception message. It is written in requestLogin just before
     * message 0 is sent, and read by handler cases 0 and 2.
     */
    String responseBody = "";
    // Message 0 handles the login response; the others only dismiss the progress dialog
    Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the activity, so
        // this runs on the UI thread and may touch views.
        @Override
        public void handleMessage(Message msg) {
            String strmessage;
            switch (msg.what) {
                case 0:
                    // The loader is dismissed before parsing, so it closes on every outcome,
                    // including parse failures and an empty reply.
                    loader.dismiss();
                    try {
                        DocumentBuilder builder = DocumentBuilderFactory.
                                newInstance().newDocumentBuilder();

                        // getBytes uses the platform default charset to turn the reply back into
                        // bytes for the XML parser.
                        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
                                responseBody.getBytes())));
                        doc.getDocumentElement().normalize();
                        // Only the first data element is read. Any further data elements in the
                        // reply are ignored.
                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        Element firstPersonElement;
                        Node firstPersonNode;

                        // With no data element the method returns quietly. The loader is already
                        // gone and no message is shown.
                        if ((listOfPersons.getLength() <= 0)) return;
                        {
                            firstPersonNode = listOfPersons.item(0);

                            firstPersonElement = (Element) firstPersonNode;

                            // getXmlValue throws if a tag is missing. The outer catch then shows
                            // that exception's message in a dialog.
                            String strstatus = getXmlValue("status", firstPersonElement);
                            strmessage = getXmlValue("message", firstPersonElement);

                            // Exact, case-sensitive match. Any other status, including "success",
                            // goes to the else branch.
                            if (strstatus.equals("Success")) {
                                String strbalance = getXmlValue("balance", firstPersonElement);
                                String strbalance2 = getXmlValue("balance2", firstPersonElement);
                                String strusertype = getXmlValue("usertype", firstPersonElement);
                                String email = getXmlValue("email", firstPersonElement);
                                String strname = getXmlValue("name", firstPersonElement);
                                // The single-letter tags f, s, p and r are saved under the keys
                                // fail, success, pending and refund.
                                String fail = getXmlValue("f", firstPersonElement);
                                String success = getXmlValue("s", firstPersonElement);
                                String pending = getXmlValue("p", firstPersonElement);
                                String refund = getXmlValue("r", firstPersonElement);
                                String color = getXmlValue("color", firstPersonElement);
                                String news = getXmlValue("news", firstPersonElement);

                                String minRet = getXmlValue("MinRet", firstPersonElement);
                                String maxRet = getXmlValue("MaxRet", firstPersonElement);
                                String minDist = getXmlValue("MinDist", firstPersonElement);
                                String maxDist = getXmlValue("MaxDist", firstPersonElement);
                                String minSd = getXmlValue("MinSd", firstPersonElement);
                                String maxSd = getXmlValue("MaxSd", firstPersonElement);
                                String minApiUser = getXmlValue("MinAPIUser", firstPersonElement);
                                String maxApiUser = getXmlValue("MaxAPIUser", firstPersonElement);
                                String minUser = getXmlValue("MinUser", firstPersonElement);
                                String maxUser = getXmlValue("MaxUser", firstPersonElement);

                                String enablegateway = getXmlValue("EnableGateway", firstPersonElement);
                                String EnableGateway2 = getXmlValue("EnableGateway2", firstPersonElement);
                                String EnableGateway3 = getXmlValue("EnableGateway3", firstPersonElement);
                                String EnableGateway4 = getXmlValue("EnableGateway4", firstPersonElement);

                                String PINStatus = getXmlValue("PINStatus", firstPersonElement);

                                String mobile = getXmlValue("mobile", firstPersonElement);
                                String whatsapp = getXmlValue("whatsapp", firstPersonElement);

                                // Saves the whole raw XML reply, not the value of one tag.
                                String images = responseBody;

                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("fail", fail);
                                    editor.putString("success", success);
                                    editor.putString("pending", pending);
                                    editor.putString("refund", refund);
                                    editor.putString("color", color);
                                    editor.putString("news", news);
                                    editor.putString("images", images);
                                    editor.putString("news", news);

                                    editor.putString("MinRet", minRet);
                                    editor.putString("MaxRet", maxRet);
                                    editor.putString("MinDist", minDist);
                                    editor.putString("MaxDist", maxDist);
                                    editor.putString("MinSd", minSd);
                                    editor.putString("MaxSd", maxSd);
                                    editor.putString("MinAPIUser", minApiUser);
                                    editor.putString("MaxAPIUser", maxApiUser);
                                    editor.putString("MinUser", minUser);
                                    editor.putString("MaxUser", maxUser);

                                    // The PINStatus tag is saved under the key pinsecurity.
                                    editor.putString("pinsecurity", PINStatus);

                                    editor.putString("EnableGateway", enablegateway);
                                    editor.putString("EnableGateway2", EnableGateway2);
                                    editor.putString("EnableGateway3", EnableGateway3);
                                    editor.putString("EnableGateway4", EnableGateway4);

                                    editor.putString("whatsapp", whatsapp);
                                    editor.putString("mobile", mobile);
                                    editor.putString("Username", usernameInput.getText().toString());
                                    editor.putString("Password", passwordInput.getText().toString());
                                    // The remember choice is stored as the strings "On" or "Off",
                                    // not as a boolean.
                                    if (rememberCheckBox.isChecked())
                                        editor.putString("Remember", "On");
                                    else
                                        editor.putString("Remember", "Off");
                                    editor.putString("Balance", strbalance);
                                    editor.putString("Balance2", strbalance2);
                                    editor.putString("Name", strname);
                                    editor.putString("Email", email);
                                    editor.putString("Usertype", strusertype);
                                    // commit writes synchronously, so every value is saved before
                                    // Dashboard is started below.
                                    editor.commit();

                                    // Subscribes to a topic named after the package. The outcome
                                    // is only shown as a toast, and login goes on without waiting
                                    // for it.
                                    FirebaseMessaging.getInstance().subscribeToTopic(getApplication().getPackageName())
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task) {
                                                    String msg = "Announcement subscribed successfully";
                                                    if (!task.isSuccessful()) {
                                                        msg = "Announcement subscription failed";
                                                    }
                                                    Toast.makeText(ActivityLogin.this, msg, Toast
                                                            .LENGTH_SHORT).show();
                                                }
                                            });

                                    Toast.makeText(ActivityLogin.this, strmessage, Toast.LENGTH_LONG).show();
                                    // Finishing before starting Dashboard removes the login screen
                                    // from the back stack, so Back from Dashboard does not return
                                    // here.
                                    finish();
                                    // The four counts, color and news go to Dashboard as extras as
                                    // well as being saved in preferences.
                                    Intent intent = new Intent(ActivityLogin.this, Dashboard.class);
                                    intent.putExtra("fail", fail);
                                    intent.putExtra("success", success);
                                    intent.putExtra("pending", pending);
                                    intent.putExtra("refund", refund);
                                    intent.putExtra("color", color);
                                    intent.putExtra("news", news);
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    showMessageDialog(ex.getMessage());
                                }
                            } else {
                                // The OTP path depends on an exact text match with the server
                                // message.
                                if (strmessage.equals("OTP verification required")) {
                                    // Unlike the success path, the login screen is not finished
                                    // here, so it stays under OtpClass.
                                    Intent intent = new Intent(ActivityLogin.this, OtpClass.class);
                                    intent.putExtra("Username", usernameInput.getText().toString());
                                    intent.putExtra("Password", passwordInput.getText().toString());
                                    if (rememberCheckBox.isChecked())
                                        intent.putExtra("Remember", "On");
                                    else
                                        intent.putExtra("Remember", "Off");

                                    startActivity(intent);
                                } else
                                    showMessageDialog(strmessage);
                            }
                        }
                    } catch (Exception ex) {
                        // Catches parser errors and missing tags. The message shown is the
                        // exception's own text, which may be null.
                        showMessageDialog(ex.getMessage());
                    }
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
                case 2:
                    progressDialog.dismiss();
                    // Case 2 renders responseBody as HTML inside a dialog instead of parsing it.
                    WebView wv = new WebView(ActivityLogin.this);
                    wv.loadData(responseBody, "text/html", "utf-8");
                    AlertDialog alert = new AlertDialog.Builder(ActivityLogin.this).create();
                    alert.setTitle(R.string.app_name);
                    alert.setView(wv);
                    alert.setIcon(R.drawable.ic_menu_gallery);
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                    break;
                case 3:
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Static, so it is shared by all instances. It is written by the instance-id listener and read
     * by the worker thread when it builds the login URL.
     */
    static String deviceToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Login - " + getString(R.string.app_name));

        // The same private preferences file that handler case 0 writes the account data to.
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        usernameInput = findViewById(R.id.etUsername);
        passwordInput = findViewById(R.id.etPassword);
        passwordToggle = findViewById(R.id.imgPassword);

        //We keep the tag as image id for later comparing
        passwordToggle.setTag(R.drawable.ic_hide_password);

        usernameLayout = findViewById(R.id.CustomTextInputLayout);
        passwordLayout = findViewById(R.id.CustomTextInputLayout2);

        forgotPinLink = findViewById(R.id.tvForhotPin);
        mainFlipper = this.findViewById(R.id.view_flipper);
        LinearLayout vView2 = findViewById(R.id.ll_view2);
        // Calling this here assigns appUpdateManager before onResume needs it.
        checkForUpdate();

        TextView tvtandc = findViewById(R.id.tvtandc);
        // Both strings must appear word for word in terms_and_policy_login, or linkifyText throws.
        linkifyText(getString(R.string.terms_and_policy_login), tvtandc,
                new String[] { "Terms of Use", "Privacy Policy"}, new ClickableSpan[]{
                        termsSpan, privacySpan});

        secondaryFlipper = this.findViewById(R.id.view_flipper1);
        LinearLayout vView21 = findViewById(R.id.ll_view21);

        rememberCheckBox = findViewById(R.id.chkRemember);

        forgotLink = findViewById(R.id.tvForgot);
        forgotLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), Forgot.class));
            }
        });

        forgotPinLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), ForgotPin.class));
            }
        });

        registerLink = findViewById(R.id.tvRegister);
        loginButton = findViewById(R.id.bttnLogin);

        registerLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(),
                        AcitivityRegister.class));

            }
        });

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                // The tag is a boxed drawable id, so both sides are compared as strings. The tag
                // starts as ic_hide_password, so the first tap takes this branch.
                if (String.valueOf(passwordToggle.getTag()).
                        equals(String.valueOf(R.drawable.ic_hide_password))) {
                    passwordInput.setInputType(
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggle.setImageResource(R.drawable.ic_show_password);
                    passwordToggle.setTag(R.drawable.ic_show_password);
                    // Keeps the cursor at the end of the text after the input type changes.
                    passwordInput.setSelection(passwordInput.length());
                } else {
                    passwordInput.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggle.setTag(R.drawable.ic_hide_password);
                    passwordToggle.setImageResource(R.drawable.ic_hide_password);
                    passwordInput.setSelection(passwordInput.length());
                }
            }
        });

        usernameInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit clears the error that a failed empty check left on this field.
                usernameLayout.setError(null);
                usernameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {


            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                usernameLayout.setEnabled(true);
                passwordLayout.setEnabled(true);

                // Only exact emptiness is checked, so whitespace passes. The username is checked
                // first, so at most one error shows per tap.
                if (usernameInput.getText().toString().equals("")) {

                    usernameLayout.setError("Please enter username");
                } else if (passwordInput.getText().toString().equals("")) {

                    passwordLayout.setError("Please enter password");
                } else {
                    // A fresh instance token is requested on every tap. If that fails, only a
                    // toast appears and no request is sent.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("Login", "getInstanceId failed", task.getException());
                                Toast.makeText(ActivityLogin.this, "Error!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Get new Instance ID token
                            deviceToken = task.getResult().getToken();
                            SharedPreferences.Editor editor = prefs.edit();

                            // Shown before the worker thread starts. It stays up until the handler
                            // or the error callback dismisses it.
                            loader = ProgressHelper.getInstance();
                            loader.show(ActivityLogin.this, getString(R.string.app_name), false);
                            Thread actionThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // URLEncoder turns spaces into plus signs and escapes
                                        // reserved characters, so a username of "ab c" is sent as
                                        // UserName=ab+c.
                                        requestLogin(ServerConfig.getBaseUrl(getApplicationContext()) +
                                                "login.aspx?UserName="
                                                + URLEncoder.encode(usernameInput.getText().toString(), "UTF-8")
                                                + "&Password="
                                                + URLEncoder.encode(passwordInput.getText().toString(), "UTF-8")
                                                + "&update=true" + "&token=" + deviceToken);
                                    } catch (Exception ex) {
                                        // An exception while building the URL or starting the
                                        // request is only printed.
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            actionThread.start();
                        }
                    });
                }
            }
        });

        mainFlipper
                .setInAnimation(this, R.anim.move);
        mainFlipper.setOutAnimation(this, R.anim.move1);
        // Each flipper moves from its first child to its second with the animations set just
        // above, so the screen animates in on launch.
        mainFlipper.showNext();

        secondaryFlipper
                .setInAnimation(
                        this,
                        R.anim.in_from_right);
        secondaryFlipper
                .setOutAnimation(
                        this,
                        R.anim.out_to_left);
        secondaryFlipper.showNext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so an update that was interrupted is picked up
        // again.
        checkPendingUpdate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK for the update request runs the check again. While an immediate
        // update stays available, the flow keeps reopening.
        if (requestCode == REQ_CODE_VERSION_UPDATE && resultCode != RESULT_OK) {
            // If the update is cancelled by the user,
            //so re-initiate the update flow.
            Toast.makeText(this, "Update flow failed!", Toast.LENGTH_SHORT).show();
            checkForUpdate();
        }
    }

    /**
     * Creates a new update manager on every call, replacing the old one. It then starts an
     * immediate update if Play reports one available and allowed.
     */
    private void checkForUpdate() {
        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // Returns a task that checks for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Install state listener; it is created but never registered.
        new StateUpdatedListener<InstallState>() {
            @Override
            public void onStateUpdate(InstallState installState) {
                installState.installStatus();
            }
        };
        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                // Only an immediate update is applied.
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // Start an update.
                    startUpdate(result);
                }
            }
        });
    }

    /**
     * Used both to start a new immediate update and to resume one in progress. The outcome arrives
     * in onActivityResult under REQ_CODE_VERSION_UPDATE.
     */
    private void startUpdate(AppUpdateInfo result) {
        try {
            // Start an update.
            appUpdateManager.startUpdateFlowForResult(result,
                    AppUpdateType.IMMEDIATE /*type*/, this,
                    REQ_CODE_VERSION_UPDATE /*reqcode*/);
        } catch (IntentSender.SendIntentException e) {
            // If the flow cannot be launched, the failure is only printed and nothing else is
            // tried.
            e.printStackTrace();
        }
    }

    /**
     * Asks again for update info, and acts only when an update that this app started is already in
     * progress.
     */
    private void checkPendingUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                if (result.updateAvailability() ==
                        UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // If an in-app update is already running, resume the update.
                    startUpdate(result);
                }
            }
        });
    }

    /**
     * Called on the login worker thread. It hands the URL to HttpTask and sends the result back to
     * the UI through responseBody and handler message 0.
     */
    private void requestLogin(String myurl) {
        try {
            HttpTask asyncTask = new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    // The field is set before the message is sent, so case 0 parses this reply and
                    // not an older one.
                    responseBody = responseData;
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onError() {
                    // On error, responseBody is left unchanged and the handler is not called. Only
                    // the toast and the loader dismissal happen.
                    Toast.makeText(ActivityLogin.this, "Error!", Toast.LENGTH_SHORT).show();
                    loader.dismiss();
                }
            });
            asyncTask.execute();
        } catch (Exception e) {
            // If building or starting HttpTask throws, the exception text goes to case 0 as if it
            // were the reply. Case 0 parses it or reports its own parse error in a dialog.
            responseBody = e.getMessage();
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Returns the first child node value of the first matching descendant tag, so
     * <status>Success</status> gives "Success". An empty tag such as <news/> has no child and
     * gives "".
     */
    private static String getXmlValue(String tag, Element element) {
        NodeList nodes = element.
                getElementsByTagName(tag).item(0).getChildNodes();
        String value = "";
        Node valueNode = nodes.item(0);

        if (valueNode != null) {
            value = nodes.item(0).getNodeValue();
        }

        return value;
    }

    private void showMessageDialog(String messagetxt) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // The content view is passed only for layout parameters. attachToRoot is false, so the
        // dialog adds the view itself.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog,
                viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The listener is set after show on the same inflated button, so it still takes effect. OK
        // only closes the dialog.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
}
