/*
 * Shows a grid of toll-free numbers for the recharge type passed in the starting intent, and opens
 * the phone dialer on the one the user picks. onCreate builds a request URL from the server base
 * and the encoded type, starts an HttpTask, and passes the reply text to parseOperators through
 * the callback. parseOperators turns each Recharge element of the XML into a BillItem, collects
 * them in the operators list and binds that list to the grid through an OperatorAdapter. The
 * progress bar stays visible from the request until parsing ends, fails or finds no rows.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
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

public class SelectOperatorTollfree extends AppCompatActivity {

    Intent rechargeIntent;

    private ArrayList<BillItem> operators;

    private GridView operatorGrid;

    private OperatorAdapter adapter;
    ProgressBar progressBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_operator_toll);

        overridePendingTransition(R.anim.right_move, R.anim.move_left);

        rechargeIntent = getIntent();

        // The type Prepaid gets the fixed title Mobile Toll Free; any other type is used as given,
        // so DTH gives the title DTH Toll Free.
        if(rechargeIntent.getStringExtra("rechargetype").equalsIgnoreCase("Prepaid"))
        {
            setTitle("Mobile Toll Free");
        }
        else
        {
            setTitle(rechargeIntent.getStringExtra("rechargetype") + " Toll Free");
        }

        String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getollfree.aspx";

        // The type is URL-encoded so spaces or symbols survive in the query; if encoding fails the
        // exception is only logged and the request goes out without the type parameter.
        try {
            FEED_URL += "?type=" +
                    URLEncoder.encode(rechargeIntent.getStringExtra("rechargetype"),
                            "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        operatorGrid = findViewById(R.id.gridView);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // The list must exist before the request starts, because parseOperators fills it once the
        // reply arrives.
        operators = new ArrayList<>();

        // The request runs asynchronously; a reply goes to parseOperators, while a failure shows a
        // short Error toast and hides the progress bar.
        new HttpTask(this, FEED_URL, new ResponseCallback() {
            @Override
            public void onResponse(String responseData) {
                parseOperators(responseData);
            }

            @Override
            public void onError() {
                Toast.makeText(SelectOperatorTollfree.this, "Error", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        }).execute();


        operatorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The grid item at the tapped position is read back as a BillItem, and ACTION_DIAL
                // only fills the dialer with tel: plus its number, placing no call.
                BillItem item = (BillItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + item.getNumber()));
                startActivity(intent);

            }
        });

    }


    /**
     * Each Recharge element yields one BillItem from its Logo, Name, Number and Id children. Any
     * exception while parsing or reading lands in the catch, which hides the progress bar and
     * shows an Error toast, so no grid is bound even if some items were already added.
     */
    private void parseOperators(String result) {

        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The reply string is turned into bytes with the platform default charset before
            // parsing.
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(result.getBytes())));
            doc.getDocumentElement().normalize();

            NodeList listOfPersons = doc.getElementsByTagName("Recharge");

            // Zero Recharge elements counts as an empty result, reported with a No record(s) found
            // toast instead of an empty grid.
            if (listOfPersons.getLength() > 0) {

                for (int s = 0; s < listOfPersons.getLength(); s++) {

                    Node firstPersonNode = listOfPersons.item(s);
                    // The node type check guards the cast to Element below.
                    if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element firstPersonElement = (Element) firstPersonNode;

                        BillItem item = new BillItem();

                        String Logo = readTagValue("Logo", firstPersonElement);
                        String Name = readTagValue("Name", firstPersonElement);
                        String Number = readTagValue("Number", firstPersonElement);
                        String Id = readTagValue("Id", firstPersonElement);


                        item.setName(Name);
                        item.setLogo(Logo);
                        item.setNumber(Number);
                        item.setId(Id);

                        operators.add(item);

                    }
                }

                progressBar.setVisibility(View.GONE);

                // The adapter is built after the loop so the grid is bound once, with the complete
                // list.
                adapter = new OperatorAdapter(this, R.layout.grid_item_layout_tollfree,
                        operators);

                operatorGrid.setAdapter(adapter);
                adapter.updateItems(operators);

            } else {
                Toast.makeText(getApplicationContext(), "No record(s) found", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // The inner try keeps a failure during error reporting from escaping the handler.
            try {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SelectOperatorTollfree.this, "Error", Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    }


    /**
     * Returns the text of the first child of the first descendant named tag, so <Name>ABC</Name>
     * gives ABC, and an empty element gives an empty string. A missing tag makes item(0) return
     * null and the call throws, which parseOperators catches.
     */
    private static String readTagValue(String tag, Element element) {
        NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String value = "";
        if (node != null) {
            value = nodeList.item(0).getNodeValue();
        }
        return value;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
        // screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
