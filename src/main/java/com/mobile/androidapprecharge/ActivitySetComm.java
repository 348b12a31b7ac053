/*
 * Lets a logged-in user view the commission rows for a user type and package, using three chained
 * server requests. onCreate starts loadUserTypes, and parseUserTypes fills the user-type spinner
 * and preselects its first real entry. That selection calls loadPackages, and parsePackages fills
 * and preselects the package spinner, which in turn calls loadCommissions. parseCommissions then
 * builds a CommissionAdapter over the returned rows and amountTypes. Each load method shows the
 * shared ProgressHelper, and the matching parse method or onError dismisses it.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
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
 * Each placeholder string that the spinner listeners compare against must match, including its
 * leading and trailing spaces, the text that the parse methods insert at index 0.
 */
public class ActivitySetComm extends AppCompatActivity {

    /**
     * Spinner labels for user types, with " - Select User Type - " always at index 0; rebuilt on
     * each parseUserTypes call.
     */
    ArrayList<String> userTypes;
    ArrayAdapter<String> userTypeAdapter;
    Spinner userTypeSpinner;
    /**
     * Set to the selected user-type label, or "" when the placeholder is chosen; the requests
     * themselves use the label passed to loadPackages.
     */
    String userType;
    /**
     * Fixed labels "Select", "Percentage" and "Rs", handed to CommissionAdapter for each
     * commission row.
     */
    ArrayList<String> amountTypes;
    LinearLayout packageLayout;
    Spinner packageSpinner;
    TextView emptyText;
    ArrayList<String> packageNames;
    ArrayAdapter<String> packageAdapter;
    /**
     * Kept index-aligned with packageNames: both get the placeholder at index 0 and one entry per
     * parsed element, so a spinner position can index this list directly.
     */
    ArrayList<BillItem> packageItems;
    /**
     * Id of the selected package, sent as packageid in the commission request; "" while the
     * placeholder is selected.
     */
    String packageId="";
    RecyclerView recyclerView;
    CommissionAdapter commissionAdapter;
    /**
     * Rows for the current package, replaced on every parseCommissions call rather than appended
     * to.
     */
    private ArrayList<BillItem> commissionItems;
    /**
     * Held in a field so the OK button's listener can dismiss the dialog that was just created.
     */
    AlertDialog messageDialog;

    SharedPreferences prefs;
    /**
     * One shared progress indicator: every load method shows it and every response or error path
     * hides it.
     */
    ProgressHelper loader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_comm);
        // Slide-in animation for entering this screen.
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        prefs = getSharedPreferences("MyPrefs",MODE_PRIVATE);
        loader = ProgressHelper.getInstance();
        setTitle("Set Commission");
        prefs = getSharedPreferences("MyPrefs",MODE_PRIVATE);
        // Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        androidx.appcompat.app.ActionBar actionBar =getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        emptyText = findViewById(R.id.tvEmptyList);
        recyclerView = findViewById(R.id.recyclerview);
        userTypeSpinner = findViewById(R.id.spUsertype);
        packageLayout = findViewById(R.id.ll_comm_package);
        packageSpinner = findViewById(R.id.spCommPackage);
        // Starts the chain; the spinners get their listeners below, and the first real selection
        // arrives after the user-type response has filled the adapter.
        loadUserTypes();
        // Fills amountTypes, which is read only in parseCommissions when the adapter is built.
        setupAmountTypes();

        // Picking a user type hides the package row and the commission list, so stale results from
        // the old type are not shown while the new packages load.
        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder is detected by text, not position, so changing the placeholder
                // string in parseUserTypes requires the same change here.
                if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Select User Type - ")) {
                    userType = parent.getItemAtPosition(position).toString();
                    packageLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    // Passes the label itself; loadPackages URL-encodes it as the Usertype
                    // parameter.
                    loadPackages(parent.getItemAtPosition(position).toString());
                }else{
                    userType = "";
                    packageLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Picking a real package loads its commissions; picking the placeholder clears packageId
        // and hides the list.
        packageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Select Package - ")) {
                    // Safe only because packageItems and packageNames are built in step; for
                    // example, position 2 is the second package in the response.
                    packageId = packageItems.get(position).getItemId();
                    loadCommissions(packageId);
                }else{
                    packageId = "";
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Requests the commission rows for one package with commandtype=get; the response goes to
     * parseCommissions together with the same PackageId.
     */
    private void loadCommissions(String PackageId) {
        // Shown here and dismissed in parseCommissions or onError, so the indicator stays up for
        // the whole round trip.
        loader.show(ActivitySetComm.this, getString(R.string.app_name), false);
        try{
            // Username and Password come from the "MyPrefs" preferences and are URL-encoded, while
            // PackageId is appended as received.
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext())+"setcomm.aspx?UserName="+ URLEncoder.encode(prefs.getString("Username",null),"UTF-8") +
                    "&Password="+ URLEncoder.encode(prefs.getString("Password",null),"UTF-8") +"&packageid="+ PackageId + "&commandtype=get";
            HttpTask httpTask = new HttpTask(ActivitySetComm.this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    // PackageId is passed through so every parsed row records which package it
                    // belongs to.
                    parseCommissions(responseData,PackageId);
                }
                @Override
                public void onError() {
                    Toast.makeText(ActivitySetComm.this, "Error", Toast.LENGTH_SHORT).show();

                    // On failure the lists keep their current state; only a toast is shown.
                    loader.dismiss();
                }
            });
            httpTask.execute();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Requests the packages available for the given user type; the response is handled by
     * parsePackages.
     */
    private void loadPackages(String Usertype) {

        try{
            loader.show(ActivitySetComm.this, getString(R.string.app_name), false);
            // Unlike loadCommissions, every query value here, including the user type, goes
            // through URLEncoder.
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext())+"getpackage.aspx?UserName="+ URLEncoder.encode(prefs.getString("Username",null),"UTF-8") +
                    "&Password="+ URLEncoder.encode(prefs.getString("Password",null),"UTF-8") +"&Usertype="+ URLEncoder.encode(Usertype,"UTF-8");
            HttpTask httpTask = new HttpTask(ActivitySetComm.this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    parsePackages(responseData);
                }
                @Override
                public void onError() {
                    Toast.makeText(ActivitySetComm.this, "Error", Toast.LENGTH_SHORT).show();

                    loader.dismiss();
                }
            });
            httpTask.execute();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Parses package XML, where each Recharge element holds a Service title and an Id, into the
     * two parallel lists, then binds them to the package spinner.
     */
    private void parsePackages(String result) {
        try{
            // Dismissed first so the indicator is hidden even if the parsing below throws.
            loader.dismiss();
            packageItems = new ArrayList<>();
            packageNames = new ArrayList<>();
            // The placeholder item uses id "0" so that packageItems keeps the same length and
            // order as packageNames.
            BillItem item = new BillItem();
            item.setTitle(" - Select Package - ");
            item.setItemId("0");
            packageItems.add(item);
            packageNames.add(" - Select Package - ");
            try {
                DocumentBuilder db;
                db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc  = db.parse(new InputSource( new ByteArrayInputStream( result.getBytes() )) );
                doc.getDocumentElement().normalize();
                // Every Recharge element becomes one package; nodes of any other type are skipped.
                NodeList listOfPersons  = doc.getElementsByTagName("Recharge");
                // With no Recharge elements, the package row stays hidden because the user-type
                // listener set it to GONE before the request.
                if(listOfPersons.getLength()>0) {

                    for (int i = 0; i < listOfPersons.getLength(); i++) {
                        Node firstPersonNode = listOfPersons.item(i);
                        if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element firstPersonElement = (Element) firstPersonNode;
                            item = new BillItem();

                            String Title = getElementText("Service", firstPersonElement);
                            String Id = getElementText("Id", firstPersonElement);
                            item.setTitle(Title);
                            item.setItemId(Id);
                            packageItems.add(item);
                            packageNames.add(Title);
                        }
                    }

                    // The row is shown only once at least one package element was found.
                    packageLayout.setVisibility(View.VISIBLE);
                    packageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, packageNames);
                    packageAdapter.setDropDownViewResource(R.layout.simple_dialog);
                    packageSpinner.setAdapter(packageAdapter);

                    // Selecting index 1 picks the first real package automatically, which fires
                    // the package listener and starts loadCommissions without user input.
                    if (packageNames.size() >= 2) {
                        packageSpinner.setSelection(1);
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(),"No Package found",Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses commission XML, one Recharge element per row, into BillItems and shows either the
     * list or the empty-state text.
     */
    private void parseCommissions(String result, String PackageId) {
        loader.dismiss();
        try{
            // A grid with a span of 1 in the vertical direction lays the rows out as a single
            // column.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setHasFixedSize(true);
            // Reset before parsing, so a response with no Recharge elements leaves it empty and
            // shows the empty text.
            commissionItems = new ArrayList<>();
            try {
                DocumentBuilder db;
                db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc  = db.parse(new InputSource( new ByteArrayInputStream( result.getBytes() )) );
                doc.getDocumentElement().normalize();
                NodeList listOfPersons  = doc.getElementsByTagName("Recharge");
                if(listOfPersons.getLength()>0) {

                    for (int i = 0; i < listOfPersons.getLength(); i++) {
                        Node firstPersonNode = listOfPersons.item(i);
                        if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element firstPersonElement = (Element) firstPersonNode;

                            String Id = getElementText("Id", firstPersonElement);
                            String OperatorName = getElementText("Operator1", firstPersonElement);
                            String Service = getElementText("ServiceName", firstPersonElement);
                            // The setper value is stored as the row's amount, alongside its
                            // Chargetype and yourprofit values.
                            String Amount = getElementText("setper", firstPersonElement);
                            String ChargeType = getElementText("Chargetype", firstPersonElement);
                            String YourProfit = getElementText("yourprofit", firstPersonElement);


                            BillItem item = new BillItem();
                            item.setId(Id);
                            // Each row carries the package id, which CommissionAdapter receives
                            // together with the rows.
                            item.setPackageId(PackageId);
                            item.setOperatorName(OperatorName);
                            item.setServiceName(Service);
                            item.setAmount(Amount);
                            item.setChargeType(ChargeType);
                            item.setYourProfit(YourProfit);
                            commissionItems.add(item);

                        }
                    }

                }
                // The empty and non-empty cases toggle emptyText and the list in opposite
                // directions, so only one of them is visible.
                if(commissionItems.size()==0){
                    emptyText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }else {
                    emptyText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // A new adapter is built for each response, so rows from a previously selected
                    // package are not kept.
                    commissionAdapter = new CommissionAdapter(ActivitySetComm.this,this, commissionItems,amountTypes);
                    recyclerView.setAdapter(commissionAdapter);
                }

            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first child of the first descendant named tag; an element with no
     * children gives "".
     */
    private static String getElementText(String tag, Element element) {
        // If the tag is absent, item(0) is null and this line throws; the callers' catch blocks
        // then stop parsing that response.
        NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String value = "";
        // A null first child means the element is empty, for example <Id/>, so the default "" is
        // returned.
        if(node!=null){
            value = nodeList.item(0).getNodeValue();
        }
        return value;
    }
    /**
     * The order matters because CommissionAdapter receives the list as built: index 0 "Select", 1
     * "Percentage", 2 "Rs".
     */
    private void setupAmountTypes() {

        try{
            amountTypes = new ArrayList<>();
            amountTypes.add("Select");
            amountTypes.add("Percentage");
            amountTypes.add("Rs");
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Requests the list of user types for the logged-in account; the response goes to
     * parseUserTypes.
     */
    private void loadUserTypes() {
        loader.show(ActivitySetComm.this, getString(R.string.app_name), false);

        try{
            // Only the stored credentials are sent, URL-encoded as UserName and Password.
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext())+"getusertype.aspx?UserName="+ URLEncoder.encode(prefs.getString("Username",null),"UTF-8") +
                    "&Password="+ URLEncoder.encode(prefs.getString("Password",null),"UTF-8");
            HttpTask httpTask = new HttpTask(ActivitySetComm.this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    parseUserTypes(responseData);
                }
                @Override
                public void onError() {
                    Toast.makeText(ActivitySetComm.this, "Error", Toast.LENGTH_SHORT).show();

                    loader.dismiss();
                }
            });
            httpTask.execute();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Reads a data element whose status and message fields wrap a JSON payload, and fills the
     * user-type spinner on success.
     */
    private void parseUserTypes(String result) {
        loader.dismiss();
        try{

            userTypes = new ArrayList<>();
            // The placeholder goes in before parsing, so even a failed parse leaves a list with
            // one entry.
            userTypes.add(" - Select User Type - ");
            try {
                DocumentBuilder db ;
                db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc  = db.parse(new InputSource( new ByteArrayInputStream( result.getBytes() )) );
                doc.getDocumentElement().normalize();
                // The response is XML whose message text is itself JSON; only data elements are
                // examined here.
                NodeList listOfPersons  = doc.getElementsByTagName("data");
                if(listOfPersons.getLength()>0) {

                    // Only the first data element is read, even if more are present.
                    for (int i = 0; i < 1; i++) {
                        Node firstPersonNode = listOfPersons.item(i);
                        if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getElementText("status",firstPersonElement);
                            String strmessage = getElementText("message",firstPersonElement);

                            String uType;

                            // The comparison is exact and case-sensitive; any other status sends
                            // message to a dialog instead of filling the spinner.
                            if(strstatus.equals("Success")) {
                                JSONArray m_jArry;
                                try {
                                    // Expects an object with a usertypes array of objects that
                                    // each have a Type string, for example
                                    // {"usertypes":[{"Type":"Retailer"}]}.
                                    JSONObject j = new JSONObject(strmessage);
                                    m_jArry = j.getJSONArray("usertypes");
                                    for (int iA = 0; iA < m_jArry.length(); iA++) {
                                        JSONObject jo_inside = m_jArry.getJSONObject(iA);
                                        uType = jo_inside.getString("Type");
                                        userTypes.add(uType);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The adapter is still bound if the JSON fails to parse, leaving
                                // only the placeholder entry.
                                userTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, userTypes);
                                userTypeAdapter.setDropDownViewResource(R.layout.simple_dialog);
                                userTypeSpinner.setAdapter(userTypeAdapter);
                                // setting default spinner items (2nd position)
                                if (userTypes.size() >= 2) {
                                    userTypeSpinner.setSelection(1);
                                }
                            }else{
                                // Shows the server's message text as-is when status is not
                                // "Success".
                                showMessageDialog(strmessage);
                            }
                        }
                    }
                }
            }

            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a single-button dialog with the given text, built from the my_dialog layout.
     */
    private void showMessageDialog(String messagetxt) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // The content root is passed only for layout parameters; the false argument keeps the view
        // unattached so the dialog can own it.
        View dialogView = LayoutInflater.from(ActivitySetComm.this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySetComm.this);
        builder.setView(dialogView);
        // Shown before the listener is set; this still works because the click handler only runs
        // after a later tap.
        messageDialog = builder.create();
        messageDialog.show();
        // OK only dismisses the dialog and leaves the screen state unchanged.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }


    /**
     * Returns true without inflating a menu, so the action bar gets no options items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Only the up arrow is handled here; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                ActivitySetComm.this.finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    }
