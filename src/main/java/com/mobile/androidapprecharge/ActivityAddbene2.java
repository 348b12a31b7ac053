/*
 * Lets a user add a bank beneficiary for the sender kept in shared preferences, by calling server
 * pages through GET URLs built from the stored login. Each button or IFSC tap checks the fields,
 * shows a progress dialog and starts a thread that calls one of three request methods. Each of
 * those gives an HttpTask a callback that saves the reply in responseBody and posts a code to
 * responseHandler. The handler parses the XML reply by that code: 1 opens a searchable bank
 * picker, 5 fills in the name from a verification, and 0 drives a two-step add, where an OTP reply
 * shows the OTP field and a success reply clears the form and closes the screen. The bank choice
 * lives in bankId, ifscCode and bankName: the picker sets them and the add request reads them.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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

public class ActivityAddbene2 extends AppCompatActivity {

    SharedPreferences prefs;
    Button submitButton;
    Button otpButton;
    Button validateButton;
    EditText accountNoEdit;
    EditText nameEdit;
    EditText ifscEdit;
    ImageView ifscImage;
    TextView ifscText;
    EditText otpEdit;
    ProgressHelper progressHelper;
    /**
     * Raw body of the latest server reply. The request callbacks write it and responseHandler
     * reads it, so a reply is parsed under whatever message code the callback posted.
     */
    String responseBody = "";
    /**
     * Id from the "OTP sent" reply. The OTP button sends it back with the code the user typed to
     * finish the add.
     */
    String otpSenderId = "";
    /**
     * Set when a bank row is tapped in the picker. The add request appends it without URL
     * encoding.
     */
    String bankId = "";
    String bankName = "";
    /**
     * IFSC of the tapped bank row. The picker's Ok button copies it into ifscEdit, and the add
     * request sends this field, not the text box.
     */
    String ifscCode = "";
    String beneName = "";
    AlertDialog messageDialog;
    AlertDialog successDialog;
    /**
     * Rebuilt each time a bank list reply arrives, so the search filter always works on the latest
     * list.
     */
    private BankAdapter bankAdapter;
    private ArrayList<BankEntry> bankList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_bene);
        // Plays the slide-in animation pair when this screen opens.
        overridePendingTransition(R.anim.right_move, R.anim.move_left);

        // Username, Password, sendermobile and senderid are read from this store to build every
        // request URL.
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        progressHelper = ProgressHelper.getInstance();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Add Beneficiary");

        accountNoEdit = findViewById(R.id.etAccountNo);
        nameEdit = findViewById(R.id.etName);
        ifscEdit = findViewById(R.id.etIFSC);
        otpEdit = findViewById(R.id.etOTP);
        ifscImage = findViewById(R.id.imgIfsc);
        submitButton = findViewById(R.id.bttnSubmit);
        otpButton = findViewById(R.id.bttnOTP);
        validateButton = findViewById(R.id.bttnValidate);

        ifscEdit.setHint("IFSC");
        // Tapping the IFSC box loads the bank list instead of taking typed input, so the box is
        // filled through the picker dialog.
        ifscEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressHelper.show(ActivityAddbene2.this, getString(R.string.title_pleasewait), false);
                new Thread(new Runnable() {
                    public void run() {
                        try {

                            // Runs off the main thread. The reply reaches responseHandler with
                            // code 1, which builds the bank picker.
                            fetchIfsc(ServerConfig.getBaseUrl(getApplicationContext()) + "getifsc.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8"));


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                }).start();
            }
        });
        // The image next to the IFSC box does the same bank list load as tapping the box.
        ifscImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressHelper.show(ActivityAddbene2.this, getString(R.string.title_pleasewait), false);
                new Thread(new Runnable() {
                    public void run() {
                        try {

                            fetchIfsc(ServerConfig.getBaseUrl(getApplicationContext()) + "getifsc.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8"));

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in the order account number, IFSC, then name. Only the first
                // empty field is reported, and nothing is sent until all three are filled.
                if (accountNoEdit.getText().toString().equals("")) {
                    showMessage("Please enter account no");
                    accountNoEdit.requestFocus();
                    return;
                }
                if (ifscEdit.getText().toString().equals("")) {
                    showMessage("Please Select Bank IFSC");
                    return;
                }
                if (nameEdit.getText().toString().equals("")) {
                    showMessage("Please enter name");
                    nameEdit.requestFocus();
                    return;
                }

                progressHelper.show(ActivityAddbene2.this, getString(R.string.title_pleasewait), false);
                new Thread(new Runnable() {
                    public void run() {
                        try {

                            // Verification sends the IFSC text shown in the box and the bank name
                            // from the picker. Its reply comes back as code 5, which can fill in
                            // the name.
                            verifyBeneficiary(ServerConfig.getBaseUrl(getApplicationContext()) + "beneverify.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&mobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8") + "&name=" + URLEncoder.encode(nameEdit.getText().toString(), "UTF-8") + "&bank=" + URLEncoder.encode(bankName, "UTF-8") + "&ifsc=" + URLEncoder.encode(ifscEdit.getText().toString(), "UTF-8") + "&accountno=" + URLEncoder.encode(accountNoEdit.getText().toString(), "UTF-8"));


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                }).start();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accountNoEdit.getText().toString().equals("")) {
                    showMessage("Please enter account no");
                    accountNoEdit.requestFocus();
                    return;
                }
                if (ifscEdit.getText().toString().equals("")) {
                    showMessage("Please Select Bank IFSC");
                    return;
                }
                if (nameEdit.getText().toString().equals("")) {
                    showMessage("Please enter name");
                    nameEdit.requestFocus();
                    return;
                }

                progressHelper.show(ActivityAddbene2.this, getString(R.string.title_pleasewait), false);
                new Thread(new Runnable() {
                    public void run() {
                        try {

                            // The add request uses the sender mobile twice, as both benemobile and
                            // mobile. A reply of "OTP sent" switches the screen into OTP entry
                            // through code 0.
                            sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "addbene.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&benemobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8") + "&mobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8") + "&senderid=" + URLEncoder.encode(prefs.getString("senderid", null), "UTF-8") + "&benename=" + URLEncoder.encode(nameEdit.getText().toString(), "UTF-8") + "&beneifsc=" + URLEncoder.encode(ifscCode, "UTF-8") + "&accountno=" + URLEncoder.encode(accountNoEdit.getText().toString(), "UTF-8") + "&BankId=" + bankId);


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                }).start();
            }
        });

        // Second step of the add: this button only becomes visible after an "OTP sent" reply, and
        // it sends the stored otpSenderId with the typed code.
        otpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (otpEdit.getText().toString().equals("")) {
                    showMessage("Please enter otp");
                    otpEdit.requestFocus();
                    return;
                }
                progressHelper.show(ActivityAddbene2.this, getString(R.string.title_pleasewait), false);
                new Thread(new Runnable() {
                    public void run() {
                        try {

                            // Shares sendRequest and message code 0 with the add request, so the
                            // same handler branch tells an OTP prompt apart from a final
                            // "Beneficiary added" success.
                            sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "getsender2.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&senderid=" + URLEncoder.encode(otpSenderId, "UTF-8") + "&OTP=" + URLEncoder.encode(otpEdit.getText().toString(), "UTF-8"));

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                }).start();
            }
        });


    }

    /**
     * Built along with the activity, so handleMessage runs on that thread's looper and may touch
     * views. Each case hides the progress dialog before parsing, so the spinner closes even when
     * parsing fails.
     */
    Handler responseHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Handles replies from both addbene and getsender2. It reads status and message
                // from the first data element. If there is no data element, nothing is shown.
                case 0:
                    progressHelper.hide();
                    try {

                        System.out.println("Response: " + responseBody);
                        Document doc = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder()
                                .parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));

                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;
                            String strstatus = getTagValue("status", firstPersonElement);
                            String strmessage = getTagValue("message", firstPersonElement);
                            // Both strings must match exactly. Example: status "Success" with
                            // message "OTP sent" hides Submit, shows the OTP box and button, and
                            // locks the name field.
                            if (strstatus.equals("Success") && strmessage.equals("OTP sent")) {
                                otpSenderId = getTagValue("id", firstPersonElement);

                                submitButton.setVisibility(View.GONE);
                                otpButton.setVisibility(View.VISIBLE);
                                otpEdit.setVisibility(View.VISIBLE);
                                nameEdit.setEnabled(false);
                            } else if (strstatus.equals("Success") && strmessage.equalsIgnoreCase("Beneficiary added")) {
                                accountNoEdit.getText().clear();
                                ifscEdit.getText().clear();
                                nameEdit.getText().clear();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("data", responseBody);
                                editor.commit();
                                showMessageAndFinish(strmessage);
                            } else {
                                showMessage(strmessage);
                            }
                        }

                    } catch (Exception ex) {
                        // Parse errors and missing tags from getTagValue end up here and are shown
                        // as a message dialog.
                        showMessage(ex.getMessage());
                    }
                    break;

                // Builds the bank list from every "Recharge" element, using its Bank, Code and Id
                // children. It then shows the list in a dialog with a search box above it.
                case 1:
                    progressHelper.hide();
                    try {

                        bankList = new ArrayList<>();

                        Document doc = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder()
                                .parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));

                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("Recharge");

                        if (listOfPersons.getLength() > 0) {

                            for (int s = 0; s < listOfPersons.getLength(); s++) {


                                Node firstPersonNode = listOfPersons.item(s);
                                // Skips any node that is not an element before casting.
                                // getElementsByTagName returns only elements, so this is a guard
                                // only.
                                if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                                    Element firstPersonElement = (Element) firstPersonNode;
                                    String Bank = getTagValue("Bank", firstPersonElement);
                                    String IFSCode = getTagValue("Code", firstPersonElement);
                                    String Id = getTagValue("Id", firstPersonElement);
                                    bankList.add(new BankEntry(Id, Bank, IFSCode));
                                }
                            }

                        }
                        bankAdapter = new BankAdapter(ActivityAddbene2.this, bankList);
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(ActivityAddbene2.this);

                        LayoutInflater inflater = getLayoutInflater();

                        View dialog = inflater.inflate(R.layout.list_view, null);
                        final EditText search = dialog.findViewById(R.id.search);
                        final ListView listView = dialog.findViewById(R.id.listView);
                        // Held in a field so the adapter's row click can show the chosen IFSC
                        // inside this dialog.
                        ifscText = dialog.findViewById(R.id.tvIfsc);
                        // Snapshot of the current bank choice, taken before the dialog opens, so
                        // Cancel can undo row taps made in the dialog.
                        final String keptBankId = bankId, keptIfscCode = ifscCode, keptBankName = bankName;


                        listView.setAdapter(bankAdapter);

                        search.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each keystroke runs a new filter pass over the full list. The
                                // adapter swaps in the result when the pass is published.
                                bankAdapter.getFilter().filter(s.toString());
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        // Not cancelable, so the dialog closes only through Ok or Cancel and the
                        // choice is either kept or undone.
                        builder.setCancelable(false);

                        builder.setView(dialog);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Copies the last tapped row's IFSC into the box. If no row was
                                // tapped, the value from before the dialog is written back.
                                ifscEdit.setText(ifscCode);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Puts back the values saved when the dialog was built, undoing
                                // any row taps made while it was open.
                                bankId = keptBankId;
                                ifscCode = keptIfscCode;
                                bankName = keptBankName;
                                dialog.cancel();
                            }
                        });


                        final AlertDialog dialog2 = builder.create();
                        // The button colors are set on show because getButton returns the buttons
                        // only after the dialog is shown.
                        dialog2.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface arg0) {
                                dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                                dialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                            }
                        });

                        dialog2.show();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showMessage(ex.getMessage());
                    }
                    break;
                // Verification reply: on "Success" the name from benename is written into the name
                // box and the message is shown. Any other status shows only the message.
                case 5:
                    progressHelper.hide();
                    try {
                        System.out.println("rrrr" + responseBody);
                        Document doc = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder()
                                .parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));

                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("data");

                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;
                            String strstatus = getTagValue("status", firstPersonElement);
                            String strmessage = getTagValue("message", firstPersonElement);
                            if (strstatus.equals("Success")) {
                                beneName = getTagValue("benename", firstPersonElement);
                                nameEdit.setText(beneName);
                                showMessage(strmessage);

                            } else {
                                showMessage(strmessage);
                            }
                        }

                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                    break;
            }
        }
    };

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Returns true without inflating anything, so the bar shows no menu items besides the up
     * arrow.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }


    /**
     * Starts an HttpTask whose success callback posts code 0. onError only hides the progress
     * dialog and toasts, and no handler message is sent.
     */
    private void sendRequest(String myurl) {
        try {
            new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    responseBody = responseData;
                    responseHandler.sendEmptyMessage(0);
                }

                @Override
                public void onError() {
                    progressHelper.hide();
                    Toast.makeText(ActivityAddbene2.this, "Error!", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } catch (Exception ex) {
            // If starting the task throws, the exception text becomes the reply, and the handler's
            // parse failure reports it through its catch.
            responseBody = ex.getMessage();
            responseHandler.sendEmptyMessage(0);

        }
    }

    /**
     * Same pattern as sendRequest, but replies are routed to the verification branch, code 5.
     */
    private void verifyBeneficiary(String myurl) {
        try {
            new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    responseBody = responseData;
                    responseHandler.sendEmptyMessage(5);
                }

                @Override
                public void onError() {
                    progressHelper.hide();
                    Toast.makeText(ActivityAddbene2.this, "Error!", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } catch (Exception ex) {
            responseBody = ex.getMessage();
            responseHandler.sendEmptyMessage(5);

        }
    }


    /**
     * Same pattern again, routed to the bank picker branch, code 1.
     */
    private void fetchIfsc(String myurl) {
        try {
            new HttpTask(this, myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    responseBody = responseData;
                    responseHandler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    progressHelper.hide();
                    Toast.makeText(ActivityAddbene2.this, "Error!", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } catch (Exception ex) {
            responseBody = ex.getMessage();
            responseHandler.sendEmptyMessage(1);

        }
    }


    /**
     * Reads the text of the first element named sTag under eElement. For example,
     * <status>Success</status> gives "Success" and an empty <id/> gives "". If the tag is missing,
     * item(0) is null and the call throws, so callers rely on the handler's catch.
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
     * Builds a fresh message dialog on each call. Only the newest is kept in messageDialog, and
     * its Ok button dismisses it. It can also be closed with Back.
     */
    private void showMessage(String messagetxt) {

        ViewGroup viewGroup = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialog = inflater.inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialog.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialog.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialog);
        messageDialog = builder.create();
        messageDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
            }
        });
    }

    /**
     * Not cancelable: the only way out is Ok, which dismisses the dialog and closes the screen. It
     * is used only after a beneficiary is added.
     */
    private void showMessageAndFinish(String messagetxt) {

        ViewGroup viewGroup = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialog = inflater.inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialog.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialog.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialog);
        successDialog = builder.create();
        successDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * List adapter for the bank picker. allBanks keeps the full list, and shownBanks holds
     * whatever the last filter pass published. Positions in getCount and getView always refer to
     * shownBanks.
     */
    public class BankAdapter extends BaseAdapter implements Filterable {
        LayoutInflater inflater;
        private ArrayList<BankEntry> allBanks;
        private ArrayList<BankEntry> shownBanks;

        /**
         * Both lists start as the same list object. Filtering later replaces only shownBanks, so
         * the full list stays available to reset to.
         */
        public BankAdapter(Context context, ArrayList<BankEntry> banks) {
            allBanks = banks;
            shownBanks = banks;
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return shownBanks.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the entry. Row data is read straight from
            // shownBanks in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row view and its holder when one is given, and inflates ifsc_row only
         * for new rows. The click listener is set again on each bind, so a reused row acts on its
         * current position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.ifsc_row, null);
                holder.container = view.findViewById(R.id.llContainer);
                holder.nameText = view.findViewById(R.id.tvName);

                view.setTag(holder);
            } else {

                holder = (ViewHolder) view.getTag();
            }

            holder.nameText.setText(shownBanks.get(position).name);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads from shownBanks at the moment of binding, so a tap while filtered
                    // picks the filtered entry. It also updates the activity-level choice used by
                    // Ok and by the add request.
                    ifscText.setText(shownBanks.get(position).code);
                    bankId = shownBanks.get(position).id;
                    ifscCode = shownBanks.get(position).code;
                    bankName = shownBanks.get(position).name;
                }
            });
            return view;
        }

        @Override
        public Filter getFilter() {
            // Case-insensitive prefix match on the bank name. For example, typing "ax" keeps names
            // starting with "Axis" or "AXIS" but not "Bank Axis". An empty query restores the full
            // list.
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Swaps the published result into shownBanks and refreshes the list, so the
                    // row count and clicks follow the filtered list.
                    shownBanks = (ArrayList<BankEntry>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<BankEntry> FilteredArrList = new ArrayList<BankEntry>();
                    if (allBanks == null) {
                        allBanks = new ArrayList<>(shownBanks);
                    }

                    if (constraint == null || constraint.length() == 0) {

                        results.count = allBanks.size();
                        results.values = allBanks;
                    } else {
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < allBanks.size(); i++) {
                            String data = allBanks.get(i).name;
                            if (data.toLowerCase().startsWith(constraint.toString())) {
                                // Adds a copy of each match built from its id, name and code, so
                                // the full list itself is never changed.
                                FilteredArrList.add(new BankEntry(allBanks.get(i).id, allBanks.get(i).name, allBanks.get(i).code));
                            }
                        }
                        results.count = FilteredArrList.size();
                        results.values = FilteredArrList;
                    }
                    return results;
                }

            };
            return filter;
        }

        /**
         * Caches the row's views in the view tag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView nameText;
            LinearLayout container;


        }

    }
}
