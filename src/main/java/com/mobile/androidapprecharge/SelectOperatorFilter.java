/*
 * Shows the operators for one recharge or bill type, lets the user filter them by name, and opens
 * the matching payment screen when one is tapped. The type arrives as the rechargetype intent
 * extra, and onCreate appends it to the getoperator.aspx URL. It then binds an empty operators
 * list to the grid and starts an HttpTask, whose reply parseOperatorXml turns into BillItems in
 * that list before the adapter is refreshed. The menu's search view rebuilds a filtered list from
 * operators on each text change and swaps in a new adapter. A click forwards the tapped item's
 * name, logo and operator code to the screen chosen by rechargetype.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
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

public class SelectOperatorFilter extends AppCompatActivity {

   /**
    * The full fetched list; filtering copies matches into new lists, so this one stays complete
    * for later searches.
    */
   private ArrayList<BillItem> operators;
   /**
    * Starts bound to operators; each filter pass replaces it with an adapter over a filtered list.
    */
   private OperatorAdapter2 operatorAdapter;
   private GridView operatorGrid;

    /**
     * Kept so the click handler can read rechargetype again when an operator is tapped.
     */
    Intent rechargeIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_operator_electricity);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);

        rechargeIntent = getIntent();
        // A rechargetype of "DTH" gives the title "Select DTH Operator".
        setTitle("Select " + rechargeIntent.getStringExtra("rechargetype") + " Operator");

        String  FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getoperator.aspx";
        try {
            // The type is URL-encoded, so "Data Card" is sent as rechargetype=Data+Card; if
            // encoding throws, FEED_URL keeps the base URL without a query string.
            FEED_URL = (FEED_URL + "?rechargetype=" + URLEncoder.encode(rechargeIntent.getStringExtra("rechargetype"), "UTF-8"));
            System.out.println(FEED_URL);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow, which onOptionsItemSelected handles by finishing the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        operatorGrid = findViewById(R.id.gridView);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Created before the adapter so that the adapter and parseOperatorXml share one list
        // object.
        operators = new ArrayList<>();

        // Initialize the adapter
        operatorAdapter = new OperatorAdapter2(this, R.layout.grid_item_layout, operators);
        operatorGrid.setAdapter(operatorAdapter);

        // Create and execute HttpTask for fetching data
        HttpTask httpTask = new HttpTask(this, FEED_URL, new ResponseCallback() {
            @Override
            public void onResponse(String responseData) {
                Integer success = 0;


                    // Fills operators in place; an empty result or a parse failure is reported by
                    // a toast inside parseOperatorXml rather than by a return value.
                    parseOperatorXml(responseData);
                    success = 1;
                

                // updateData gets the same list the adapter was built over, now holding the parsed
                // operators.
                if (success == 1) {
                    // Data parsed successfully, update the adapter data
                    operatorAdapter.updateData(operators);
                } else {
                    // Failed to fetch data, show a toast message
                    Toast.makeText(SelectOperatorFilter.this, "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                }
            }

            // Called when the request fails; the grid keeps its empty list.
            @Override
            public void onError() {
                Toast.makeText(SelectOperatorFilter.this, "Failed to fetch data!", Toast.LENGTH_SHORT).show();
            }
        });

        httpTask.execute();

        // getItemAtPosition reads from whichever adapter is bound at the moment, so after
        // filtering, the position indexes the filtered list, not operators.
        operatorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because every adapter set on this grid is an OperatorAdapter2
                // over BillItem lists.
                BillItem itemClick = (BillItem) parent.getItemAtPosition(position);

                // rechargetype is matched by exact, case-sensitive text; each match opens a
                // different screen with the same three extras (title, image, opcode), and a type
                // matching none of these branches does nothing on click.
                if (rechargeIntent.getStringExtra("rechargetype").equals("Prepaid")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Prepaid.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("FASTag")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, FastagRecharge.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("DTH")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, DTH.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Data Card")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Datacard.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Postpaid")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Postpaid.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Electricity")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Electricity.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Book A Cylinder")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Gas.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Piped Gas")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, PipedGas.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Insurance")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Insurance.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Landline")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, LandLine.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Broadband")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Broadband.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("DTH Connection")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, DTHConnection.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Water")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, Water.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Loan")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, LoanRepayment.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Cable TV")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, CableTV.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                } else if (rechargeIntent.getStringExtra("rechargetype").equals("Municipal Tax")) {
                    Intent intent = new Intent(SelectOperatorFilter.this, MunicipalTax.class);
                    intent.putExtra("title", itemClick.getName());
                    intent.putExtra("image", itemClick.getLogo());
                    intent.putExtra("opcode", itemClick.getOperatorCode());
                    startActivity(intent);
                }
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_search, which must contain menuSearch with a SearchView as its action
        // view.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) item.getActionView();
        // Looks up the platform id of the SearchView's magnifier button by name so its icon can be
        // replaced and tinted white.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = searchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_baseline_search_24);
        v.setColorFilter(getResources().getColor(R.color.white));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit key to the SearchView's default handling;
                // filtering happens only on text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {


                // Case-insensitive substring filter: both sides are upper-cased, so typing "gas"
                // matches "City Gas", and empty text matches every operator.
                ArrayList<BillItem> listDatatemp = new ArrayList<>();
                for (int i = 0; i < operators.size(); i++) {
                    BillItem item = operators.get(i);
                    if (item.getName().toUpperCase().contains(newText.toUpperCase())) {
                        listDatatemp.add(item);
                    }
                    // The adapter is rebuilt and rebound inside the loop, once per operator, each
                    // time over the matches found so far; after the last pass the grid shows the
                    // full filtered result. When operators is empty the loop body never runs and
                    // the bound adapter is left unchanged.
                    operatorAdapter = new OperatorAdapter2(SelectOperatorFilter.this, R.layout.grid_item_layout, listDatatemp);

                    Animation animation = AnimationUtils.loadAnimation(SelectOperatorFilter.this, R.anim.fade_out);
                    operatorGrid.setAdapter(operatorAdapter);
                }

                return false;
            }
        });


        // Returns the superclass result after the search view has been configured.
        return super.onCreateOptionsMenu(menu);

    }




    /**
     * Appends one BillItem per Recharge element to operators and reports an empty reply or a parse
     * failure by a toast; it has no return value.
     */
    private void parseOperatorXml(String response) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
            doc.getDocumentElement().normalize();

            NodeList listOfPersons = doc.getElementsByTagName("Recharge");

            if (listOfPersons.getLength() > 0) {
                for (int s = 0; s < listOfPersons.getLength(); s++) {
                    Node firstPersonNode = listOfPersons.item(s);
                    // Only element nodes are turned into items; any other node type is skipped.
                    if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element firstPersonElement = (Element) firstPersonNode;

                        BillItem item = new BillItem();
                        // Logo, Name and OperatorCode are all required: a missing tag makes
                        // getElementText throw, which ends the loop in the catch below, and items
                        // appended before that remain in the list.
                        String Logo = getElementText("Logo", firstPersonElement);
                        String Name = getElementText("Name", firstPersonElement);
                        String OperatorCode = getElementText("OperatorCode", firstPersonElement);

                        item.setName(Name);
                        item.setLogo(Logo);
                        item.setOperatorCode(OperatorCode);

                        operators.add(item);
                    }
                }

            } else {
                // A well-formed reply with no Recharge elements leaves operators empty and shows
                // this longer toast.
                Toast.makeText(getApplicationContext(), "No record(s) found", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Any parse exception is printed and shown as a short toast; the inner catch keeps a
            // failure in the toast itself from escaping into the HttpTask callback.
            try {
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed to fetch data!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the first child node value of the first descendant named tagName, returns "" for an
     * empty element, and throws when the tag is absent.
     */
    private static String getElementText(String tagName, Element element) {
        NodeList nodeList = element.getElementsByTagName(tagName).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String value = (node != null) ? nodeList.item(0).getNodeValue() : "";
        return value;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate arrives here as the home id and closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
