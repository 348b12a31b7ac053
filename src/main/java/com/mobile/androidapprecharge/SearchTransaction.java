/*
 * Lets the user look up past transactions by a mobile number or ID typed into a search box. A tap
 * on the search button builds a query URL from the stored username, password and search text. It
 * then binds a fresh empty list to the grid through an admin or regular adapter, chosen by the
 * stored user type, and starts an HttpTask. The response callback parses the XML into that same
 * shared list and pushes it into whichever adapter was bound; an empty or unparseable reply gives
 * a toast instead. The progress bar is shown when a request starts and hidden in both callbacks.
 */
package com.mobile.androidapprecharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SearchTransaction extends AppCompatActivity {

    private GridView gridView;
    /**
     * Only one of the two adapters is created per search, picked by the stored Usertype; the
     * response callback updates the one matching that same Usertype.
     */
    private TransactionAdapter userAdapter;
    private AdminTransactionAdapter adminAdapter;
    /**
     * Shared between fetchTransactions, which replaces it with a new empty list before each
     * request, and parseResponse, which appends one ComplaintItem per Recharge element; the bound
     * adapter is built over this same list object.
     */
    private ArrayList<ComplaintItem> transactions;
    /**
     * Holds the Username, Password and Usertype values that are read again on every search.
     */
    SharedPreferences prefs;
    private ProgressBar progressBar;
    EditText searchEditText;
    ImageView searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_transaction);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // The screen draws its own title bar from title_text and imgBack, so the framework action
        // bar is hidden and the back image closes the activity.
        getSupportActionBar().hide();
        final TextView mTitleTextView = findViewById(R.id.title_text);
        ImageView imagBack = findViewById(R.id.imgBack);
        mTitleTextView.setText("Search Transaction");
        imagBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        searchEditText = findViewById(R.id.etSearch);
        searchButton = findViewById(R.id.bttnSearch) ;
        gridView = findViewById(R.id.gridView);
        progressBar = findViewById(R.id.progressBar);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box keeps focus and shows a toast; any other text, even a single space,
                // starts a search.
                if (searchEditText.getText().toString().equals("")) {
                    searchEditText.requestFocus();
                    Toast.makeText(SearchTransaction.this, "Please Enter Mobile No. or ID", Toast.LENGTH_SHORT).show();
                } else {
                    fetchTransactions();
                }
            }
        });
    }


    /**
     * Sends one search request and rebinds the grid; results arrive later in the HttpTask
     * callback, not on return.
     */
    private void fetchTransactions() {
        // Show the progress bar
        try {
            progressBar.setVisibility(View.VISIBLE);
            // Each query value is URL-encoded as UTF-8, so a search text of "98 76" is sent as
            // searchno=98+76.
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getsearchno.aspx" +
                    "?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") +
                    "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") +
                    "&searchno=" + URLEncoder.encode(searchEditText.getText().toString(), "UTF-8");

            // A new list per search drops earlier results; parseResponse later appends to this
            // field, so it must be assigned before the request starts.
            transactions = new ArrayList<>();

            // Initialize the adapter
            if (prefs.getString("Usertype", null).equals("Administrator")) {
                adminAdapter = new AdminTransactionAdapter(this, R.layout.grid_item_layout_search_txn, transactions);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                // The two 0.2 values are the column and row delays as fractions of the fade_out
                // duration, so cells fade in a staggered order.
                GridLayoutAnimationController controller = new GridLayoutAnimationController(animation, .2f, .2f);
                gridView.setLayoutAnimation(controller);
                gridView.setAdapter(adminAdapter);
            } else {
                userAdapter = new TransactionAdapter(this, R.layout.grid_item_layout2, transactions);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                GridLayoutAnimationController controller = new GridLayoutAnimationController(animation, .2f, .2f);
                gridView.setLayoutAnimation(controller);
                gridView.setAdapter(userAdapter);
            }

            // Create and execute HttpTask for fetching data
            new HttpTask(this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    Integer success = 0;
                    // parseResponse fills the transactions list as a side effect before returning
                    // its "found" or "notfound" marker.
                    String result = parseResponse(responseData);

                    // "found" maps to success 0 (show rows); any other result maps to 1 (toast).
                    if (result.equals("found")) {
                        success = 0;
                    } else {
                        success = 1;
                    }

                    if (success == 0) {
                        // Data parsed successfully, update the adapter data
                        if (prefs.getString("Usertype", null).equals("Administrator")) {
                            // The adapter receives the same list object it was constructed with,
                            // now filled by parseResponse.
                            adminAdapter.updateData(transactions);
                        } else {
                            userAdapter.updateData(transactions);
                        }
                    } else if (success == 1) {
                        // Nothing matched, show a toast message
                        Toast.makeText(SearchTransaction.this, "No data found", Toast.LENGTH_SHORT).show();
                    }

                    // Hide the progress bar after the request is complete
                    progressBar.setVisibility(View.GONE);
                }

                // Called when the request fails; the grid keeps the empty list bound before the
                // request.
                @Override
                public void onError() {
                    // Handle the failure scenario
                    Toast.makeText(SearchTransaction.this, "Server Error!", Toast.LENGTH_SHORT).show();

                    // Hide the progress bar on failure
                    progressBar.setVisibility(View.GONE);
                }
            }).execute();

        } catch (Exception ex) {
            // Any exception while building the URL or the adapter is only printed, and no request
            // is sent in that case.
            ex.printStackTrace();
        }
    }

    /**
     * Parses the reply into transactions and returns "found" when at least one Recharge element
     * exists, or "notfound" when there are none or parsing throws.
     */
    private String parseResponse(String response) {

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
            doc.getDocumentElement().normalize();

            // Each Recharge element describes one transaction row, read from its child tags.
            NodeList listOfPersons = doc.getElementsByTagName("Recharge");

            if (listOfPersons.getLength() > 0) {
                for (int s = 0; s < listOfPersons.getLength(); s++) {
                    Node firstPersonNode = listOfPersons.item(s);
                    if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element firstPersonElement = (Element) firstPersonNode;

                        ComplaintItem item = new ComplaintItem();

                        String Logo = getElementText("Logo", firstPersonElement);
                        String Service = getElementText("Service", firstPersonElement);
                        String Id = getElementText("Id", firstPersonElement);
                        String Operator = getElementText("Operator", firstPersonElement);
                        String Number = getElementText("Number", firstPersonElement);
                        String Cost = getElementText("Cost", firstPersonElement);
                        String Amount = getElementText("Amount", firstPersonElement);
                        String ClosingBal = getElementText("ClosingBal", firstPersonElement);
                        String Status = getElementText("Status", firstPersonElement);
                        String CommAmt = getElementText("CommAmt", firstPersonElement);
                        String User = getElementText("User", firstPersonElement);
                        String Date = getElementText("Date", firstPersonElement);
                        String OperatorRef = getElementText("OperatorRef", firstPersonElement);
                        String Dispute = getElementText("Dispute", firstPersonElement);
                        // The API tag is optional: getElementText throws when a tag is missing, so
                        // this inner catch keeps "" instead of abandoning the row; every other tag
                        // above is required and a missing one jumps to the outer catch.
                        String API = "";
                        try {
                            API = getElementText("API", firstPersonElement);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        item.setService(Service);
                        item.setDispute(Dispute);
                        item.setLogo(Logo);
                        item.setId(Id);
                        item.setOperator(Operator);
                        item.setNumber(Number);
                        item.setCost(Cost);
                        item.setCommAmt(CommAmt);
                        item.setAmount(Amount);
                        item.setClosingBal(ClosingBal);
                        item.setStatus(Status);
                        item.setDate(Date);
                        item.setOperatorRef(OperatorRef);
                        item.setApi(API);
                        // The complaint fields are not read from the reply, so each row gets fixed
                        // values for them.
                        item.setComplainText("");
                        item.setComplainMsg("ComplainMsg");
                        item.setComplainReply("ComplainReply");
                        transactions.add(item);
                    }
                }
                return "found";
            } else {
                return "notfound";
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "notfound";
        }
    }

    /**
     * Returns the value of the first child node of the first descendant element named tagName, for
     * example "150" from <Cost>150</Cost>, or "" for an empty <Cost/>; it throws when no such
     * element exists.
     */
    private static String getElementText(String tagName, Element element) {
        NodeList nodeList = element.getElementsByTagName(tagName).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String value = (node != null) ? nodeList.item(0).getNodeValue() : "";
        return value;
    }


    /**
     * Returns true without inflating anything, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home item closes the screen, the same as the custom back image.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
