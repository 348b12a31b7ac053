/*
 * Shows the user's complaint history in a grid, filtered by status, a from/to date range and an
 * optional complaint number. onCreate wires the date pickers and the status spinner, then requests
 * the complaint types and the complaint list through HttpTask. Each XML reply is parsed with DOM
 * and getChildText into BillItem or ComplaintItem lists. The search button repeats loadComplaints
 * with the current filters, while the menu's SearchView filters the already loaded complaintItems
 * locally. The local filter therefore only sees what the last loadComplaints put into
 * complaintItems.
 */
package com.mobile.androidapprecharge;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ComplainHistory extends AppCompatActivity {
    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * Rows of the latest complaint response; replaced by a fresh list on every loadComplaints call
     * and appended to by parseComplaints when the reply arrives.
     */
    private ArrayList<ComplaintItem> complaintItems;
    /**
     * Bound to the grid over complaintItems; the menu filter later replaces it with an adapter
     * over the matching subset.
     */
    private ComplaintGridAdapter complaintAdapter;
    Spinner statusSpinner;
    ImageView spinnerArrow;
    Button searchButton;
    SharedPreferences prefs;
    EditText fromDateInput, toDateInput, complainNoInput;
    ImageButton fromDateButton, toDateButton;
    /**
     * Complaint types in spinner order; index i here matches index i in complaintTypeNames because
     * parseComplaintTypes appends to both lists together, which onItemSelected relies on.
     */
    ArrayList<BillItem> complaintTypes;
    ArrayList<String> complaintTypeNames;
    /**
     * statusFilter is sent as the status parameter and stays All until the spinner reports a
     * selection; fromDate and toDate hold the same dd-MM-yyyy text as the date inputs.
     */
    String statusFilter = "All", fromDate = "", toDate = "";
    TextView totalSuccessText, totalPendingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_history);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Complain List");
        // Username and Password for every request are read from these preferences.
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        statusSpinner = findViewById(R.id.spUsers);
        fromDateInput = findViewById(R.id.etFrom);
        toDateInput = findViewById(R.id.etTo);
        complainNoInput = findViewById(R.id.etNo);
        spinnerArrow = findViewById(R.id.imgErrow);
        fromDateButton = findViewById(R.id.imgFrom);
        toDateButton = findViewById(R.id.imgTo);
        searchButton = findViewById(R.id.bttnSearch);
        totalSuccessText = findViewById(R.id.totalSuccess);
        totalPendingText = findViewById(R.id.totalPending);

        // Both calendars start at the current date and keep the last picked date, so each dialog
        // reopens on it.
        final Calendar fromCalendar = Calendar.getInstance(), toCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // DatePicker months are zero-based, hence the +1; single digits get a leading
                // zero, so day 5 with monthOfYear 2 gives 05-03 followed by the year.
                String monthofyear = "" + (monthOfYear + 1);
                if (monthofyear.length() == 1) {
                    monthofyear = "0" + (monthOfYear + 1);
                }
                String dayofmonth = "" + dayOfMonth;
                if (dayofmonth.length() == 1) {
                    dayofmonth = "0" + dayOfMonth;
                }
                fromDateInput.setText(dayofmonth + "-" + monthofyear + "-" + year);
                fromDate = dayofmonth + "-" + monthofyear + "-" + year;
            }
        };
        // The initial input values are today in the same dd-MM-yyyy form the listeners produce; m,
        // d, m2 and d2 only decide whether a leading zero is needed.
        String m = "" + (fromCalendar.get(Calendar.MONTH) + 1);
        String d = "" + fromCalendar.get(Calendar.DAY_OF_MONTH);
        String m2 = "" + (toCalendar.get(Calendar.MONTH) + 1);
        String d2 = "" + toCalendar.get(Calendar.DAY_OF_MONTH);
        fromDate = (d.length() == 1 ? "0" + fromCalendar.get(Calendar.DAY_OF_MONTH) : "" + fromCalendar.get(Calendar.DAY_OF_MONTH)) + "-" + (m.length() == 1 ? "0" + (fromCalendar.get(Calendar.MONTH) + 1) : "" + (fromCalendar.get(Calendar.MONTH) + 1)) + "-" + fromCalendar.get(Calendar.YEAR);
        fromDateInput.setText(fromDate);
        toDate = (d2.length() == 1 ? "0" + toCalendar.get(Calendar.DAY_OF_MONTH) : "" + toCalendar.get(Calendar.DAY_OF_MONTH)) + "-" + (m2.length() == 1 ? "0" + (toCalendar.get(Calendar.MONTH) + 1) : "" + (toCalendar.get(Calendar.MONTH) + 1)) + "-" + toCalendar.get(Calendar.YEAR);
        toDateInput.setText(toDate);
        // Mirror of the from listener, writing toCalendar, toDateInput and toDate.
        DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String monthofyear = "" + (monthOfYear + 1);
                if (monthofyear.length() == 1) {
                    monthofyear = "0" + (monthOfYear + 1);
                }
                String dayofmonth = "" + dayOfMonth;
                if (dayofmonth.length() == 1) {
                    dayofmonth = "0" + dayOfMonth;
                }

                toDateInput.setText(dayofmonth + "-" + monthofyear + "-" + year);
                toDate = dayofmonth + "-" + monthofyear + "-" + year;
            }
        };
        // The input field and its icon button both open the same dialog for each end of the range.
        fromDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ComplainHistory.this, R.style.DialogTheme, fromDateListener, fromCalendar.get(Calendar.YEAR),
                        fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        toDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ComplainHistory.this, R.style.DialogTheme, toDateListener, toCalendar.get(Calendar.YEAR),
                        toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ComplainHistory.this, R.style.DialogTheme, fromDateListener, fromCalendar.get(Calendar.YEAR),
                        fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ComplainHistory.this, R.style.DialogTheme, toDateListener, toCalendar.get(Calendar.YEAR),
                        toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The arrow image forwards its click so it opens the spinner's dropdown.
        spinnerArrow.setOnClickListener(v -> statusSpinner.performClick());
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes complaintTypes, filled from the types response; the chosen name
                // is sent as status by the next loadComplaints.
                statusFilter = complaintTypes.get(position).getName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both requests start together and do not wait on each other, so the first list load uses
        // the default All status and today's range.
        loadComplaintTypes();
        loadComplaints();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-queries the server with whatever filters are currently set.
                loadComplaints();
            }
        });
    }

    /**
     * Requests the complaint type names and fills the status spinner from them. String.valueOf
     * turns a missing preference into the text null before encoding. The progress bar is shown
     * right after the task is started and hidden in onResponse.
     */
    private void loadComplaintTypes() {
        try {
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getcomplaintypes2.aspx?UserName="
                    + URLEncoder.encode(String.valueOf(prefs.getString("Username", null)), "UTF-8")
                    + "&Password=" + URLEncoder.encode(String.valueOf(prefs.getString("Password", null)), "UTF-8");

            progressBar = ComplainHistory.this.findViewById(R.id.progressBar);
            new HttpTask(ComplainHistory.this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    Integer flag = 0;
                    parseComplaintTypes(responseData);
                    flag = 1;
                    if (flag == 1) {
                        // The spinner shows complaintTypeNames, which is in the same order as
                        // complaintTypes.
                        ArrayAdapter<String> complaintTypeAdapter = new ArrayAdapter<String>(ComplainHistory.this, android.R.layout.simple_spinner_item, complaintTypeNames);
                        complaintTypeAdapter.setDropDownViewResource(R.layout.simple_dialog);
                        statusSpinner.setAdapter(complaintTypeAdapter);
                    } else {
                        Toast.makeText(ComplainHistory.this, responseData, Toast.LENGTH_SHORT).show();
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            }).execute();
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds both type lists from the Name text of each Recharge element. The lists are replaced
     * before parsing, so if parsing throws the spinner is given an empty list; if no Recharge
     * element exists, a toast says so.
     */
    private void parseComplaintTypes(String result) {
        complaintTypes = new ArrayList<>();
        complaintTypeNames = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getBytes encodes with the platform default charset before the DOM parser reads it.
            InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));
            Document doc = db.parse(is);
            // Normalize merges adjacent text nodes so getChildText sees each value as a single
            // text child.
            doc.getDocumentElement().normalize();
            final NodeList listOfPersons = doc.getElementsByTagName("Recharge");
            if (listOfPersons.getLength() > 0) {
                for (int i = 0; i < listOfPersons.getLength(); i++) {
                    Node firstPersonNode = listOfPersons.item(i);
                    if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element firstPersonElement = (Element) firstPersonNode;
                        BillItem item = new BillItem();
                        String Title = getChildText("Name", firstPersonElement);
                        item.setTitle(Title);
                        item.setName(Title);
                        complaintTypes.add(item);
                        complaintTypeNames.add(Title);
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "No record(s) found", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the complaints query from the current filters and binds an empty grid before the
     * request, so the previous result is cleared at once. An empty complaint number is sent as the
     * literal text null. The from and to values are read from the inputs as shown, in dd-MM-yyyy
     * form.
     */
    private void loadComplaints() {
        try {
            String searchno = "null";
            if (!complainNoInput.getText().toString().equals("")) {
                searchno = complainNoInput.getText().toString();
            }
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) + "getcomplains.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&from=" + fromDateInput.getText().toString() + "&to=" + toDateInput.getText().toString() + "&status="
                    + URLEncoder.encode(statusFilter, "UTF-8") + "&searchno=" + URLEncoder.encode(searchno, "UTF-8");

            gridView = findViewById(R.id.gridView);
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            // A fresh list per call; parseComplaints appends to this same field when the reply
            // arrives, and setGridData then hands it to the adapter.
            complaintItems = new ArrayList<>();
            complaintAdapter = new ComplaintGridAdapter(ComplainHistory.this, R.layout.grid_item_layout_complain, complaintItems);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            // Each grid cell fades in turn, delayed by 0.2 of the animation's duration per column
            // and per row.
            GridLayoutAnimationController controller
                    = new GridLayoutAnimationController(animation, .2f, .2f);
            gridView.setLayoutAnimation(controller);
            gridView.setAdapter(complaintAdapter);
            new HttpTask(ComplainHistory.this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    Integer flag = 0;
                    // parseComplaints hides the progress bar and returns found or notfound; only
                    // found pushes the list into the adapter.
                    flag = (parseComplaints(responseData).equals("found")) ? 0 : 1;
                    if (flag == 0) {
                        complaintAdapter.setGridData(complaintItems);
                    } else if (flag == 1) {
                        Toast.makeText(ComplainHistory.this, "No data found", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ComplainHistory.this, responseData, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError() {
                    // On a failed request the spinner is hidden here, since parseComplaints is
                    // never reached.
                    Toast.makeText(ComplainHistory.this, "Server Error!", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates the search menu and swaps the SearchView's built-in search icon, found by its
     * android id name, for a white filter icon. As the query text changes, the loaded complaints
     * are filtered locally without a new request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menuSearch);
        SearchView searchView = (SearchView) item.getActionView();
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView v = searchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.ic_filter);
        v.setColorFilter(getResources().getColor(R.color.white));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // happens in onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Keeps each loaded complaint whose text fields contain newText as a
                // case-sensitive substring; an empty query matches every item because any string
                // contains the empty string. The grid is rebound to a new adapter over the
                // matches, and with no loaded items the loop body never runs, so the grid is left
                // as it was.
                ArrayList<ComplaintItem> listDatatemp = new ArrayList<>();
                for (int i = 0; i < complaintItems.size(); i++) {
                    ComplaintItem temp = complaintItems.get(i);
                    if (temp.getService().contains(newText) || temp.getDispute().contains(newText) || temp.getLogo().contains(newText)
                            || temp.getId().contains(newText) || temp.getOperator().contains(newText) || temp.getNumber().contains(newText)
                            || temp.getCost().contains(newText) || temp.getCommission().contains(newText) || temp.getClosingBal().contains(newText)
                            || temp.getCommAmt().contains(newText) || temp.getStatus().contains(newText) || temp.getDate().contains(newText)
                            || temp.getOperatorRef().contains(newText)) {
                        listDatatemp.add(temp);
                    }

                    complaintAdapter = new ComplaintGridAdapter(ComplainHistory.this, R.layout.grid_item_layout_complain, listDatatemp);
                    Animation animation = AnimationUtils.loadAnimation(ComplainHistory.this, R.anim.fade_out);
                    GridLayoutAnimationController controller
                            = new GridLayoutAnimationController(animation, .2f, .2f);
                    gridView.setLayoutAnimation(controller);
                    gridView.setAdapter(complaintAdapter);
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Parses one complaints reply twice, first for the summary totals and then for the rows.
     * Returns found when at least one Recharge node exists and every row parsed, otherwise
     * notfound; rows added before a failure stay in complaintItems.
     */
    private String parseComplaints(String result) {
        try {
            // Hidden here because onResponse does not hide it on the success path.
            progressBar.setVisibility(View.GONE);
            // The pattern #.## drops trailing zeros and keeps up to two decimals: 1234.5 shows as
            // 1234.5, 10.0 as 10 and 3.456 as 3.46.
            DecimalFormat df = new DecimalFormat("#.##");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            final NodeList listOfPersons = doc.getElementsByTagName("data");

            if (listOfPersons.getLength() > 0) {
                // Only the first data element is read. A missing child or a non-numeric amount
                // throws and is caught below, leaving the totals unchanged while still letting the
                // rows parse.
                Node firstPersonNode = listOfPersons.item(0);
                Element firstPersonElement = (Element) firstPersonNode;
                String success = getChildText("success", firstPersonElement);
                String successcount = getChildText("successcount", firstPersonElement);
                String pending = getChildText("pending", firstPersonElement);
                String pendingcount = getChildText("pendingcount", firstPersonElement);
                double successAmount = Double.parseDouble(success);
                double pendingAmount = Double.parseDouble(pending);
                // For example, success 250 with successcount 4 displays as ₹ 250 (4).
                totalSuccessText.setText("₹ " + df.format(successAmount) + " (" + successcount + ")");
                totalPendingText.setText("₹ " + df.format(pendingAmount) + " (" + pendingcount + ")");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            final NodeList listOfPersons = doc.getElementsByTagName("Recharge");
            if (listOfPersons.getLength() > 0) {
                for (int i = 0; i < listOfPersons.getLength(); i++) {
                    Node firstPersonNode = listOfPersons.item(i);
                    if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element firstPersonElement = (Element) firstPersonNode;

                        ComplaintItem item = new ComplaintItem();
                        // These tags are required: getChildText throws when one is absent, which
                        // ends parsing through the outer catch with notfound.
                        String Logo = getChildText("Logo", firstPersonElement);
                        String Service = getChildText("Service", firstPersonElement);
                        String Id = getChildText("Id", firstPersonElement);
                        String Operator = getChildText("Operator", firstPersonElement);
                        String Number = getChildText("Number", firstPersonElement);
                        String Cost = getChildText("Cost", firstPersonElement);
                        String Amount = getChildText("Amount", firstPersonElement);
                        String ClosingBal = getChildText("ClosingBal", firstPersonElement);
                        String Status = getChildText("Status", firstPersonElement);
                        String CommAmt = getChildText("CommAmt", firstPersonElement);
                        String User = getChildText("User", firstPersonElement);
                        String Date = getChildText("Date", firstPersonElement);
                        String OperatorRef = getChildText("OperatorRef", firstPersonElement);
                        String Dispute = getChildText("Dispute", firstPersonElement);

                        try {
                            // The dispute detail tags are optional and default to empty text;
                            // getElementsByTagName counts all descendants, not only direct
                            // children.
                            String DisputeType = firstPersonElement.getElementsByTagName("DisputeType").getLength() > 0 ? getChildText("DisputeType", firstPersonElement) : "";
                            String DisputeDate = firstPersonElement.getElementsByTagName("DisputeDate").getLength() > 0 ? getChildText("DisputeDate", firstPersonElement) : "";
                            String SolvedDate = firstPersonElement.getElementsByTagName("SolvedDate").getLength() > 0 ? getChildText("SolvedDate", firstPersonElement) : "";
                            item.setService(Service);
                            item.setDispute(Dispute);
                            item.setDisputeType(DisputeType);
                            item.setDisputeDate(DisputeDate);
                            item.setSolvedDate(SolvedDate);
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
                            complaintItems.add(item);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return "notfound";
                        }
                    }
                }
                // Returned whenever the Recharge list was non-empty, even if none of its nodes was
                // an element.
                return "found";
            } else {
                return "notfound";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "notfound";
        }
    }

    /**
     * Returns the value of the first child node of the first descendant element named tag, or
     * empty text when that element has no children. Because callers normalize the document first,
     * a plain text body comes back whole. A missing tag makes item(0) null and the call throws a
     * NullPointerException, which the callers' catch blocks absorb.
     */
    private static String getChildText(String tag, Element element) {
        String text = "";
        NodeList list = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node data = list.item(0);
        if (data != null) text = list.item(0).getNodeValue();
        return text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow, enabled in onCreate, closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
