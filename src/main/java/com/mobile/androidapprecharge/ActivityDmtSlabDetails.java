/*
 * Shows the DMT slab table. On creation it requests slab details from the server using the stored
 * credentials, shows a progress bar while the request runs, and parses the XML reply.
 * parseSlabDetails fills the items list and the verificationCharge field as side effects, and the
 * response callback reads both only after it returns "found". It then binds items to a one-column
 * list through SlabAdapter. A reply with no Recharge element, or one that throws while parsing,
 * ends in a "No data found" toast.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityDmtSlabDetails extends AppCompatActivity {

    SharedPreferences preferences;
    RecyclerView statementList;

    private ArrayList<BillItem> items;
    private ProgressBar progressBar;
    TextView verificationChargeText;
    String verificationCharge ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmt_slab);

        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle(Html.fromHtml("DMT Slab Details"));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        verificationChargeText = findViewById(R.id.tv_verification_charge);
        statementList = findViewById(R.id.rvstatement2);

        // A grid with a span count of 1 lays the rows out as a single vertical list;
        // setHasFixedSize tells the list that its own size does not change with the adapter
        // contents.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        statementList.setLayoutManager(layoutManager);
        statementList.setHasFixedSize(true);

        // Runs only after the views are looked up, because the response callback writes to
        // verificationChargeText and statementList.
        fetchSlabDetails();
    }

    private void fetchSlabDetails() {
        String FEED_URL = null;
        try {
            // Both stored values are URL-encoded as UTF-8. If either is missing, getString returns
            // null and encode throws, so the catch below only logs it: no request is made and the
            // progress bar is never made visible.
            FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getdmtslabdetails.aspx?UserName=" +
                    URLEncoder.encode(preferences.getString("Username", null), "UTF-8") +
                    "&Password=" + URLEncoder.encode(preferences.getString("Password", null), "UTF-8");

            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            new HttpTask(this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    Integer responseCode = 0;
                    // Parsing must come first, because it rebuilds items and sets
                    // verificationCharge, and the success branch below reads both.
                    String str = parseSlabDetails(result);
                    progressBar.setVisibility(View.GONE);

                    if (str.equals("found")) {
                        responseCode = 0;
                    } else {
                        responseCode = 1;
                    }

                    if (responseCode == 0) {
                        // Holds the charge1 value of the last Recharge element parsed, since each
                        // element overwrites the field; with three elements, the third one's value
                        // is shown.
                        verificationChargeText.setText(""+verificationCharge);
                        SlabAdapter mGridAdapter = new SlabAdapter(ActivityDmtSlabDetails.this, items);
                        statementList.setAdapter(mGridAdapter);

                    } else if (responseCode == 1) {
                        Toast.makeText(ActivityDmtSlabDetails.this, "No data found", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ActivityDmtSlabDetails.this, result, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError() {
                    Toast.makeText(ActivityDmtSlabDetails.this, "Error!", Toast.LENGTH_SHORT).show();
                    // The progress bar is hidden on both outcomes, so the reply path and the error
                    // path each end with it gone.
                    progressBar.setVisibility(View.GONE);
                }
            }).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "found" only when at least one Recharge element exists and the whole loop finishes
     * without throwing; otherwise it returns "notfound". Example: a reply with two Recharge
     * elements yields two BillItems and "found". A non-XML reply throws inside parse before items
     * is reassigned, so items keeps its previous value and "notfound" is returned. str.getBytes
     * uses the platform default charset.
     */
    private String parseSlabDetails(String str) {
        String result = "notfound";
        System.out.println(str);

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new ByteArrayInputStream(str.getBytes()));
            Document doc = db.parse(is);
            // Merges adjacent text nodes so that each tag's first child holds its whole text for
            // getElementValue.
            doc.getDocumentElement().normalize();

            NodeList listOfPersons = doc.getElementsByTagName("Recharge");
            items = new ArrayList<BillItem>();

            if (listOfPersons.getLength() > 0) {
                for (int s = 0; s < listOfPersons.getLength(); s++) {
                    Node firstPersonNode = listOfPersons.item(s);
                    if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element firstPersonElement = (Element) firstPersonNode;

                        String VerificationCharge = getElementValue("charge1", firstPersonElement);
                        String Amount = getElementValue("Amount", firstPersonElement);
                        String Amount2 = getElementValue("Amount2", firstPersonElement);
                        String Charge = getElementValue("Charge", firstPersonElement);
                        String ChargeType = getElementValue("Chargetype", firstPersonElement);

                        verificationCharge = VerificationCharge;

                        BillItem item = new BillItem();
                        item.setCharge(Charge);
                        item.setChargeType(ChargeType);
                        item.setAmount(Amount);
                        item.setAmount2(Amount2);

                        items.add(item);
                    }
                }
                result = "found";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the value of the first child of the first descendant named Tag, or "" when that
     * element has no children, so <Amount/> gives "". A missing tag makes item(0) return null and
     * the call throws; parseSlabDetails catches that and returns "notfound".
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the action bar carries only the Up arrow
        // handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
