/*
 * Lets the user pick a user type and then a package, and lists the commission rows the server
 * returns for that package. The data flows through a chain of calls: loadUserTypes, then
 * loadPackages, then loadAdminCommissions. Each parse step fills the next spinner and selects its
 * first real entry, and that selection fires the spinner's listener, which starts the next
 * request. Every list keeps a placeholder at index 0, so spinner positions line up with the
 * parallel item lists. The API choices are parsed from a cached preference string before any
 * request is made, and they are passed to the commission adapter together with the fixed charge
 * types.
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivitySetCommAdmin extends AppCompatActivity {
    CommissionAdapter2 commAdapter;
    ArrayAdapter<String> userTypeAdapter;
    ArrayList<String> userTypes;
    /**
     * Parallel to apiItems: the same index holds an API's display name here and its BillItem (name
     * plus id) there, and index 0 is the "Select" placeholder.
     */
    ArrayList<String> apiValues;
    ArrayList<BillItem> apiItems;
    String selectedUserType;
    Spinner userTypeSpinner;
    LinearLayout packageLayout;

    ArrayAdapter<String> packageAdapter;
    /**
     * Parallel to packageItems, so a package spinner position can be used directly as an index
     * into packageItems to read the package id.
     */
    ArrayList<String> packageNames;
    ArrayList<BillItem> packageItems;
    Spinner packageSpinner;
    AlertDialog messageDialog;

    SharedPreferences prefs;
    ProgressHelper progressHelper;
    TextView emptyView;

    /**
     * Charge-type choices handed to the commission adapter, with "Select" at index 0.
     */
    ArrayList<String> commTypes;


    RecyclerView recyclerView;
    private ArrayList<BillItem> commItems;
    /**
     * Holds the id of the chosen package, or "" while the package placeholder is selected.
     */
    String selectedPackageId="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_comm);
        overridePendingTransition(R.anim.right_move,R.anim.move_left);
        prefs = getSharedPreferences("MyPrefs",
                MODE_PRIVATE);
        progressHelper = ProgressHelper.getInstance();
        setTitle("Set Commission");
        prefs = getSharedPreferences("MyPrefs",
                MODE_PRIVATE);
        androidx.appcompat.app.ActionBar actionBar =getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        emptyView =findViewById(R.id.tvEmptyList);
        recyclerView =findViewById(R.id.recyclerview);
        userTypeSpinner =findViewById(R.id.spUsertype);
        packageLayout = findViewById(R.id.ll_comm_package);
        packageSpinner = findViewById(R.id.spCommPackage);

        // The API list is read from the stored "APIData" string and parsed synchronously here, so
        // apiValues and apiItems are filled before any commission response can arrive.
        parseApiData(prefs.getString("APIData",null));
        // Starts the asynchronous request chain. The progress dialog shown here is hidden in
        // parseUserTypes or in the error callback.
        loadUserTypes();
        initCommTypes();
        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder text must match the string added in parseUserTypes exactly,
                // apart from letter case. Otherwise the placeholder would be sent to the server as
                // a user type.
                if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Select User Type - ")){
                    selectedUserType = parent.getItemAtPosition(position).toString();

                    // Hides both the package row and the commission list before reloading, so rows
                    // for the previous user type are not shown while the new packages load.
                    packageLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    loadPackages(parent.getItemAtPosition(position).toString());
                }else{
                    selectedUserType ="";

                    packageLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        packageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This placeholder string must match the one added in parsePackages.
                if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Select Package - ")){


                    // The position is safe to use with packageItems because packageItems and
                    // packageNames are built in the same order, each with the placeholder first.
                    // For example, position 2 gives the id of the second package.
                    selectedPackageId = packageItems.get(position).getId();

                    loadAdminCommissions(selectedPackageId);


                }else{
                    selectedPackageId ="";

                    recyclerView.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Requests the commission rows for one package and passes the package id on to
     * parseCommissions, which stores it in every row item.
     */
    private void loadAdminCommissions(final String PackageId){
        progressHelper.show(this,getString(R.string.app_name),false);
        try {
            // The user name and password come from preferences and are URL-encoded. The package id
            // is appended as it is, so it is expected to be URL-safe.
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext())+ "setcomm.aspx?UserName="
                    + URLEncoder.encode(prefs.getString("Username", null),"UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", null),"UTF-8")+"&packageid="+PackageId+"&commandtype=getadmin";



            new HttpTask(this, FEED_URL, new ResponseCallback() {

                @Override
                public void onResponse(String responseData) {

                    // onResponse does not hide the progress dialog itself; parseCommissions does
                    // that as its first step.
                    parseCommissions(responseData,PackageId);
                }

                @Override
                public void onError() {
                    Toast.makeText(ActivitySetCommAdmin.this, "Error", Toast.LENGTH_SHORT).show();
                    progressHelper.hide();
                }
            }).execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Fetches the packages for the chosen user type and hands the response to parsePackages.
     */
    private void loadPackages(String Usertype){
        try {
            progressHelper.show(this,getString(R.string.app_name),false);

            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getpackage.aspx?UserName="
                    + URLEncoder.encode(prefs.getString("Username", null),"UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", null),"UTF-8")+"&Usertype="+URLEncoder.encode(Usertype,"UTF-8");



            new HttpTask(this, FEED_URL, new ResponseCallback() {

                @Override
                public void onResponse(String responseData) {
                    parsePackages(responseData);
                }

                @Override
                public void onError() {
                    Toast.makeText(ActivitySetCommAdmin.this, "Error", Toast.LENGTH_SHORT).show();
                    progressHelper.hide();
                }
            }).execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Rebuilds both package lists from scratch on each response, then swaps in a new spinner
     * adapter.
     */
    private void parsePackages(String result){
        try {
            progressHelper.hide();

            packageItems = new ArrayList<>();
            packageNames =new ArrayList<>();
            // Placeholder entry with id "0", which keeps list index 0 aligned with the spinner's
            // first row.
            BillItem item=new BillItem();
            item.setName(" - Select Package - ");
            item.setId("0");
            packageItems.add(item);
            packageNames.add(" - Select Package - ");

            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));
                org.w3c.dom.Document doc = db.parse(is);

                doc.getDocumentElement().normalize();
                // Each "Recharge" element describes one package: its "Service" child gives the
                // display name and its "Id" child gives the id.
                NodeList listOfPersons = doc.getElementsByTagName("Recharge");
                if(listOfPersons.getLength()>0){
                    for (int s = 0; s < listOfPersons.getLength(); s++) {

                        Node firstPersonNode = listOfPersons.item(s);
                        if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element firstPersonElement = (Element) firstPersonNode;

                            item=new BillItem();
                            String Title = getChildText("Service",firstPersonElement);
                            String Id = getChildText("Id",firstPersonElement);


                            item.setName(Title);
                            item.setId(Id);
                            packageItems.add(item);
                            packageNames.add(Title);

                        }

                    }


                    // The package row is shown only when at least one package element arrived.
                    // With none, it stays hidden, since the user-type listener set it to GONE.
                    packageLayout.setVisibility(View.VISIBLE);
                    packageAdapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, packageNames);
                    packageAdapter.setDropDownViewResource(R.layout.simple_dialog);
                    packageSpinner.setAdapter(packageAdapter);
                    // Selecting index 1 fires the package listener, which loads the commissions
                    // right away. For example, with 3 packages the list has 4 entries and the
                    // first package is opened automatically.
                    if(packageNames.size()>=2) {
                        packageSpinner.setSelection(1);
                    }

                }else{
                    Toast.makeText(getApplicationContext(),"No Package found",Toast.LENGTH_LONG).show();
                }
            }catch(Exception ex){

                ex.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Turns the commission XML into BillItems, one per "Recharge" element, and shows them in a
     * single-column vertical grid, or shows the empty view when there are none.
     */
    private void parseCommissions(String result,String PackageId){
        progressHelper.hide();
        try {

            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);

            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setHasFixedSize(true);
            commItems=new ArrayList<>();
            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));
                org.w3c.dom.Document doc = db.parse(is);

                doc.getDocumentElement().normalize();
                NodeList listOfPersons = doc.getElementsByTagName("Recharge");
                if(listOfPersons.getLength()>0){
                    for (int s = 0; s < listOfPersons.getLength(); s++) {

                        Node firstPersonNode = listOfPersons.item(s);
                        if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element firstPersonElement = (Element) firstPersonNode;

                            String Id =getChildText("Id",firstPersonElement);

                            String OperatorName = getChildText("Operator1",firstPersonElement);
                            String Service=getChildText("ServiceName",firstPersonElement);
                            // The "setper" value is stored as the item's amount, and "Chargetype"
                            // gives its charge type. The adapter receives commTypes alongside
                            // these items.
                            String Amount =getChildText("setper",firstPersonElement);
                            String ChargeType = getChildText("Chargetype",firstPersonElement);

                            // The five "apiN" children are copied as they are into each row,
                            // together with the API lists passed to the adapter.
                            String api1=getChildText("api1",firstPersonElement);
                            String api2=getChildText("api2",firstPersonElement);
                            String api3=getChildText("api3",firstPersonElement);
                            String api4=getChildText("api4",firstPersonElement);
                            String api5=getChildText("api5",firstPersonElement);

                            BillItem item=new BillItem();
                            item.setRechargeId(Id);
                            item.setPackageId(PackageId);
                            item.setOperatorName(OperatorName);
                            item.setServiceName(Service);
                            item.setAmount(Amount);
                            item.setChargeType(ChargeType);
                            item.setApi1(api1);
                            item.setApi2(api2);
                            item.setApi3(api3);
                            item.setApi4(api4);
                            item.setApi5(api5);

                            commItems.add(item);



                        }

                    }
                }

                // An empty result, including a response with no "Recharge" elements, shows the
                // empty-list view instead of the grid.
                if(commItems.size()==0){
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // apiValues already holds the "Select" entry added in parseApiData, plus one
                    // entry for each API parsed there.
                    if(apiValues.size()!=0) {
                        commAdapter = new CommissionAdapter2(this, this, commItems, commTypes, apiValues,apiItems);

                        recyclerView.setAdapter(commAdapter);
                    }

                }
            }catch(Exception ex){

               ex.printStackTrace();
               Toast.makeText(ActivitySetCommAdmin.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // Text of the first child element with the given tag, or "" if it has no content
    private static String getChildText(String TagName,Element firstPersonElement){
        // getElementsByTagName searches all descendants, not only direct children, and item(0)
        // takes the first match in document order. The tag is expected to be present under the
        // element.
        NodeList nodeList=firstPersonElement.getElementsByTagName(TagName).item(0).getChildNodes();
        String value="";

        // An empty element has no child node, so the value stays "". The callers call normalize()
        // first, so adjacent text nodes are merged before the first child is read.
        Node node = nodeList.item(0);
        if(node!=null){
            value =nodeList.item(0).getNodeValue();
        }




        return value;
    }

    /**
     * Fills the fixed charge-type list. It is called in onCreate before any commission response
     * can be parsed.
     */
    private void initCommTypes(){
        try{
            commTypes = new ArrayList<>();
            commTypes.add("Select");
            commTypes.add("Percentage");
            commTypes.add("Rs");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    /**
     * First request of the chain. Its response goes to parseUserTypes, which fills the user-type
     * spinner.
     */
    private void loadUserTypes(){
        progressHelper.show(this,getString(R.string.app_name),false);
        try {
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getusertype.aspx?UserName="
                    + URLEncoder.encode(prefs.getString("Username", null),"UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", null),"UTF-8");



            new HttpTask(this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {

                    parseUserTypes(responseData);
                }

                @Override
                public void onError() {
                    Toast.makeText(ActivitySetCommAdmin.this, "Error", Toast.LENGTH_SHORT).show();
                    progressHelper.hide();
                }
            }).execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Expects XML whose first "data" element has a "status" child and a "message" child. When the
     * status is "Success", the message holds JSON with a "usertypes" array of objects, each
     * carrying a "Type" string.
     */
    private void parseUserTypes(String result){
        progressHelper.hide();
        try {

            userTypes = new ArrayList<>();
            // The placeholder stays at index 0 even if the response fails to parse, so the spinner
            // listener can always recognise it.
            userTypes.add(" - Select User Type - ");
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));
                org.w3c.dom.Document doc = db.parse(is);

                doc.getDocumentElement().normalize();
                NodeList listOfPersons = doc.getElementsByTagName("data");

                if (listOfPersons.getLength() > 0) {
                    Node firstPersonNode = listOfPersons.item(0);
                    Element firstPersonElement = (Element) firstPersonNode;

                    String strstatus = getChildText("status", firstPersonElement);
                    String strmessage = getChildText("message", firstPersonElement);
                    // The status check is case-sensitive. Any other status shows the message text
                    // in a dialog, and the spinner is left without a new adapter.
                    if (strstatus.equals("Success")) {
                        try {
                            JSONObject innerObj = new JSONObject(strmessage);
                            JSONArray m_jArry = innerObj.getJSONArray("usertypes");

                            for (int i = 0; i < m_jArry.length(); i++) {
                                JSONObject jo_inside = m_jArry.getJSONObject(i);

                                String uType = jo_inside.getString("Type");


                                userTypes.add(uType);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        userTypeAdapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, userTypes);
                        userTypeAdapter.setDropDownViewResource(R.layout.simple_dialog);
                        userTypeSpinner.setAdapter(userTypeAdapter);
                        // Selecting index 1 fires the user-type listener, which starts
                        // loadPackages without any user action. With only the placeholder in the
                        // list, nothing is selected and the chain stops here.
                        if(userTypes.size()>=2) {
                            userTypeSpinner.setSelection(1);
                        }
                    }else{
                        showMessageDialog(strmessage);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses the same status/message envelope as parseUserTypes, but reads "API" and "Id" from
     * each object in the "usertypes" array and fills apiValues and apiItems in step.
     */
    private void parseApiData(String result){
        try {

            apiItems = new ArrayList<>();
            apiValues = new ArrayList<>();

            // The "Select" placeholder with id "0" is added before parsing, so both lists hold it
            // even when the stored string cannot be parsed.
            BillItem item=new BillItem();
            item.setName("Select");
            item.setId("0");
            apiItems.add(item);
            apiValues.add("Select");

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));
                org.w3c.dom.Document doc = db.parse(is);

                doc.getDocumentElement().normalize();
                NodeList listOfPersons = doc.getElementsByTagName("data");

                if (listOfPersons.getLength() > 0) {
                    Node firstPersonNode = listOfPersons.item(0);
                    Element firstPersonElement = (Element) firstPersonNode;

                    String strstatus = getChildText("status", firstPersonElement);
                    String strmessage = getChildText("message", firstPersonElement);
                    if (strstatus.equals("Success")) {
                        try {
                            JSONObject innerObj = new JSONObject(strmessage);
                            JSONArray m_jArry = innerObj.getJSONArray("usertypes");

                            for (int i = 0; i < m_jArry.length(); i++) {
                                JSONObject jo_inside = m_jArry.getJSONObject(i);

                                String API = jo_inside.getString("API");
                                String Id = jo_inside.getString("Id");



                                apiValues.add(API);

                                item=new BillItem();
                                item.setName(API);
                                item.setId(Id);
                                apiItems.add(item);

                            }
                        } catch (JSONException e) {


                            e.printStackTrace();
                        }

                    }else{
                        // A non-"Success" status shows its message in a dialog while the activity
                        // is still being created, and the API lists keep only the placeholder.
                        showMessageDialog(strmessage);
                    }
                }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Shows a custom dialog containing the message and an OK button. The new dialog replaces the
     * messageDialog field, and the button's listener dismisses whatever dialog that field holds
     * when the button is clicked.
     */
    private void showMessageDialog(String messagetxt){

        ViewGroup viewGroup = findViewById(android.R.id.content);


        // The content view is passed as the parent so the layout's root parameters can be
        // resolved, and attachToRoot is false because the dialog hosts the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText =dialogView.findViewById(R.id.tvDialogText);

        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        messageDialog = builder.create();
        messageDialog.show();

        // The listener is attached after show(); this works because the view has already been
        // inflated and the click can only come later.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home closes this screen and returns to the previous one in the back stack.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true displays the options menu, but no items are added to it.
        return true;
    }
}
