/*
 * Runs a bill-payment screen where the user enters a consumer number, fetches the bill from the
 * server, then confirms and submits a payment. Both requests are built as query-string URLs on a
 * worker thread and passed to HttpTask. Their responses land in the shared responseBody field and
 * reach responseHandler by message code: 3 for the bill fetch and 1 for the payment. The fetch
 * decides whether the amount is fixed by the server (kept in defaultAmount) or typed by the user,
 * and swaps the fetch button for the pay button. A successful payment stores the returned balance
 * and resets the form back to the fetch step.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.Picasso;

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

public class Water extends AppCompatActivity {

	
	 RecyclerView recyclerView;

	ArrayAdapter<String> bookingTypeAdapter;
	Spinner bookingTypeSpinner;
	/**
	 * The single entry is the placeholder text that the spinner listener compares against, so
	 * picking it never sets selectedBookingType.
	 */
	String[] bookingTypes = {" - Select Booking Type - "};
	String selectedBookingType;
	AlertDialog pinDialog;
	 /**
	  * Rebuilt from the JSON in each successful bill-fetch response and handed to a new
	  * BillItemAdapter.
	  */
	 public ArrayList<BillItem> billItems;

	LinearLayout amountLayout,billDetailsLayout;
	TextView operatorText, amountText, fieldOneText;
	ImageView logoImage;
	EditText amountEdit, mobileEdit;
	Button fetchButton, rechargeButton;
	
	/**
	 * responseBody is written by the network callbacks and read by responseHandler. One field
	 * serves both requests, so the message code decides which branch parses it.
	 */
	String responseBody = "", operatorCode = "";
	/**
	 * Sent as the amount whenever amountEdit is hidden. It takes the server amount when autoamount
	 * is yes, and goes back to "0.000" after a successful payment.
	 */
	String defaultAmount = "0.000";
	ProgressHelper progressHelper;
	SharedPreferences prefs;
	private BillItemAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water);
		overridePendingTransition(R.anim.right_move, R.anim.move_left);
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		this.setTitle("Water");
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		progressHelper = ProgressHelper.getInstance();

		// The title is rendered as HTML, the image URL is loaded by Picasso, and opcode picks
		// operator-specific fields and is sent in both requests.
		String title = getIntent().getStringExtra("title");
		String image = getIntent().getStringExtra("image");
		operatorCode = getIntent().getStringExtra("opcode");

		// recyclerView
		 recyclerView = findViewById(R.id.recyclerview);

		//amount linear layout

		amountLayout = findViewById(R.id.ll_amount);
		billDetailsLayout = findViewById(R.id.liBilldetails);

		operatorText = findViewById(R.id.tvOperator);
		amountText = findViewById(R.id.tvAmount);
		amountEdit = findViewById(R.id.etAmount);
		mobileEdit = findViewById(R.id.etMobile);

		fetchButton = findViewById(R.id.bttnFetch);

		rechargeButton = findViewById(R.id.bttnRecharge);
		fieldOneText = findViewById(R.id.etField1);
		// Only HPG shows the extra field, and both URL builders append field1 for this same code.
		if(operatorCode.equalsIgnoreCase("HPG"))
			fieldOneText.setVisibility(View.VISIBLE);





		LinearLayout layout = findViewById(R.id.lin2);
		bookingTypeSpinner = findViewById(R.id.sp);



		// Only INDANE gets an adapter, so for other operators the spinner has no items to select.
		if(operatorCode.equalsIgnoreCase("INDANE")){

			bookingTypeAdapter = new ArrayAdapter<String>(getApplicationContext(),
					android.R.layout.simple_spinner_item, bookingTypes);

			bookingTypeAdapter.setDropDownViewResource(R.layout.simple_dialog);
			bookingTypeSpinner.setAdapter(bookingTypeAdapter);
		}


		bookingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing the placeholder leaves selectedBookingType at its previous value, which
				// is null until a real entry is picked.
				if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Select Booking Type - ")){
					selectedBookingType = parent.getItemAtPosition(position).toString();

				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		



		fetchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a fully empty field is rejected; whitespace passes and is sent encoded.
				if(mobileEdit.getText().toString().equals("")) {
					mobileEdit.requestFocus();
					mobileEdit.setError("Please Enter Consumer number");
					return;
				}
				else {

					try{
						// The progress dialog opens here and is hidden in responseHandler case 3
						// or in the onError callback.
						progressHelper.show(Water.this,
								getString(R.string.title_pleasewait),
								false);
						// The request runs off the main thread, and the EditText and preference
						// values are read on this worker thread.
						new Thread(new Runnable() {
							public void run() {
								try {
									String otherUrl = "";	
			
									if(operatorCode.equalsIgnoreCase("HPG"))
										otherUrl = otherUrl + "&field1=" + URLEncoder.encode(fieldOneText.getText().toString(), "UTF-8");	
			
									// Each value is URL-encoded as UTF-8 except operatorCode,
									// which is inserted as is. For example, a consumer number "12
									// 34" is sent as number=12+34.
									fetchBillInfo(ServerConfig.getBaseUrl(getApplicationContext()) + "billinfo.aspx?UserName=" +
											URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" +
											URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&operatorcode="+ operatorCode +"&number=" +
											URLEncoder.encode(mobileEdit.getText().toString(), "UTF-8") + otherUrl);
			
								}
								catch (Exception ex) { ex.printStackTrace(); }
							}
						}).start();
			
					}
					catch (Exception ex) { ex.printStackTrace(); }
				}
			}
		});
		
		mobileEdit.setFocusable(true);




		logoImage = findViewById(R.id.imgLogo);

		operatorText.setText(Html.fromHtml(title));

		Picasso.get()

				.load(image)

				.into(logoImage);

		rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The number is checked first. The amount is checked only when its field is
				// visible, which after a fetch means autoamount was not yes.
				if(mobileEdit.getText().toString().equals("")) {
					mobileEdit.requestFocus();
					mobileEdit.setError("Please enter " + mobileEdit.getHint().toString());
					return;
				}
				else if(amountEdit.getVisibility() == View.VISIBLE && amountEdit.getText().toString().equals("")) {
					amountEdit.requestFocus();
					amountEdit.setError("Please enter amount");
					return;
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Water.this);
					LayoutInflater layoutInflater = getLayoutInflater();
					final View dialogView = layoutInflater.inflate(R.layout.confirm_recharge, null);

					ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);
					TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
					TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
					TextView tvMobile = dialogView.findViewById(R.id.tvMobile);

					tvOperator.setText(Html.fromHtml(title));
					// Example: after a fetch returning autoamount yes and amount 250, this shows
					// the rupee sign followed by 250; otherwise it shows the typed text.
					tvAmount.setText("\u20B9 " + (amountEdit.getVisibility() == View.VISIBLE ? amountEdit.getText().toString() : defaultAmount));
					tvMobile.setText(mobileEdit.getText().toString());



					Picasso.get()
							.load(image)
							.into(imgLogo);
					builder.setCancelable(false);
					builder.setView(dialogView);
					final TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
					final TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);
					final AlertDialog dialog = builder.create();

					bttnSubmit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {



							// A missing preference counts as "on", so the PIN prompt appears
							// unless pinsecurity is stored with another value.
							String value = prefs.getString("pinsecurity", "on");
							if (value.equals("on")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(Water.this);
								LayoutInflater layoutInflater = getLayoutInflater();
								final View dialogView = layoutInflater.inflate(R.layout.input_dailog2, null);

								final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2);
								builder.setCancelable(false);
								builder.setView(dialogView);
								Button bttnCan = dialogView.findViewById(R.id.bttnCan);

								Button bttnOK = dialogView.findViewById(R.id.bttnOK);

								// Kept in a field so that responseHandler can close it after a
								// successful payment. A failed payment leaves it open for another
								// try.
								pinDialog = builder.create();

								bttnOK.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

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


								// The confirmation dialog closes as soon as the PIN prompt is
								// shown; the PIN dialog alone carries the flow on to
								// submitRecharge.
								dialog.cancel();

							} else {
								// With PIN security off, an empty PIN is sent and the confirmation
								// closes straight away.
								submitRecharge("");
								dialog.cancel();
							}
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
	 * Shows progress, then builds the payment URL on a worker thread. pin is the typed text, or
	 * empty when PIN security is off.
	 */
	private void submitRecharge(final String pin) {
		progressHelper.show(Water.this,
				getString(R.string.title_pleasewait),
				false);
		new Thread(new Runnable() {
			public void run() {
				try {
					String otherUrl = "";	

					if(operatorCode.equalsIgnoreCase("HPG"))
						otherUrl = otherUrl + "&field1=" + URLEncoder.encode(fieldOneText.getText().toString(), "UTF-8");	


					
					// The amount is the typed text when amountEdit is visible, else defaultAmount.
					// circlecode, rechargeType and dob are fixed values, and the pinsecurity
					// preference is appended without encoding.
					sendRechargeRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "MobRecharge.aspx?UserName=" +
							URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" +
							URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&circlecode=" + 12 + "&operatorcode="+ operatorCode +"&number=" +
							URLEncoder.encode(mobileEdit.getText().toString(), "UTF-8") +
							"&amount=" + URLEncoder.encode(amountEdit.getVisibility() == View.VISIBLE ? amountEdit.getText().toString() : defaultAmount, "UTF-8") +
							"&PIN=" + URLEncoder.encode(pin, "UTF-8") + "&pinsecurity=" + prefs.getString("pinsecurity", null) + "&rechargeType=Water&dob=na" + otherUrl);

				}
				catch (Exception ex) { ex.printStackTrace(); }
			}
		}).start();
	}
	
	/**
	 * On a response, stores the body and posts code 1. If building or starting the task throws,
	 * the exception message is stored as the body instead, so the handler tries to parse that text
	 * and shows whatever error results.
	 */
	private void sendRechargeRequest(String myurl)
	{
		try {
		    HttpTask httpTask = new HttpTask(this, myurl, new ResponseCallback() {
				@Override
				public void onError() {
					progressHelper.hide();
					showMessageDialog("Error");
				}

				@Override
				public void onResponse(String responseData) {
					responseBody = responseData;
					responseHandler.sendEmptyMessage(1);
				}
			});
			httpTask.execute();
		}
	    catch (Exception ex) {
	    	responseBody = ex.getMessage(); responseHandler.sendEmptyMessage(1);
	    }
	}
	
	/**
	 * Same flow as sendRechargeRequest, but it posts code 3 so the handler runs the bill-parsing
	 * branch.
	 */
	private void fetchBillInfo(String myurl)
	{
		try {
			HttpTask httpTask = new HttpTask(this, myurl, new ResponseCallback() {
				@Override
				public void onError() {
					progressHelper.hide();
					showMessageDialog("Error");
				}

				@Override
				public void onResponse(String responseData) {
					responseBody = responseData;
					responseHandler.sendEmptyMessage(3);
				}
			});
			httpTask.execute();
		}
	    catch (Exception ex) {
	    	responseBody = ex.getMessage(); responseHandler.sendEmptyMessage(3);
	    }
	}
	
	/**
	 * Created during field initialisation on the thread that builds the activity, so messages are
	 * handled on that thread's looper, where views may be changed.
	 */
	Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				progressHelper.hide();
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder newDocumentBuilder = dbf.newDocumentBuilder();
					// getBytes uses the platform default charset before the XML parser reads the
					// bytes.
					Document doc = newDocumentBuilder.parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
					doc.getDocumentElement().normalize();
					// Only the first data element is read. If there is none, nothing is shown,
					// although the progress dialog is already hidden.
					NodeList listOfPersons = doc.getElementsByTagName("data");
					if(listOfPersons.getLength() > 0) {
						Node firstPersonNode = listOfPersons.item(0);
						Element firstPersonElement = (Element)firstPersonNode;
						String strstatus = getXmlValue("status", firstPersonElement);
						String strmessage = getXmlValue("message", firstPersonElement);
						// The comparison is exact and case-sensitive, so any other status text is
						// shown as an error message.
						if(strstatus.equals("Success")) {
							String strbalance = getXmlValue("balance", firstPersonElement);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("Balance", strbalance);
							// commit writes the new balance synchronously before the success
							// dialog appears.
							editor.commit();
							showMessageDialog(strmessage);
							// These steps return the form to its pre-fetch state, so the next
							// payment needs a new bill fetch.
							mobileEdit.getText().clear();
							fetchButton.setVisibility(View.VISIBLE);
							rechargeButton.setVisibility(View.GONE);
							billDetailsLayout.setVisibility(View.GONE);
							amountEdit.getText().clear();
							amountEdit.setVisibility(View.GONE);
							defaultAmount = "0.000";
							if(pinDialog != null)
								pinDialog.cancel();
						}
						else
							showMessageDialog(strmessage);
					}
				}
				catch(Exception ex) {
					showMessageDialog(ex.getMessage());
				}
				break;
				
			case 3:
				progressHelper.hide();
				try{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder newDocumentBuilder = dbf.newDocumentBuilder();
				Document doc = newDocumentBuilder.parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
				doc.getDocumentElement().normalize();
				NodeList listOfPersons = doc.getElementsByTagName("data");
				
				
				if(listOfPersons.getLength() > 0) {
					Node firstPersonNode = listOfPersons.item(0);
					Element firstPersonElement = (Element)firstPersonNode;
					String strstatus = getXmlValue("status", firstPersonElement);
					String strmessage = getXmlValue("message", firstPersonElement);
					
					
					if(strstatus.equals("Success")) {
						// In this branch, message carries JSON shaped like
						// {"data":[{"label":"Name","value":"X"}]}. Each entry becomes one BillItem
						// row.
						String autoamount = getXmlValue("autoamount", firstPersonElement);
						String amount = getXmlValue("amount", firstPersonElement);
					
						// Code to Parse the JSON Data
						
						
						billItems = new ArrayList<BillItem>();
			        	  
			        	//Parsing JSON to a List
			        	  
			        	try {
							JSONObject obj = new JSONObject(strmessage);
							JSONArray jsonArray = obj.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject codeJsonArray = jsonArray.getJSONObject(i);

								String label = codeJsonArray.getString("label");
								String value = codeJsonArray.getString("value");


								BillItem gridItem = new BillItem();

								gridItem.setLabel(label);
								gridItem.setValue(value);

								billItems.add(gridItem);
							}
			        	    
			        	} catch (JSONException e) {
			        	    // On malformed JSON the rows parsed so far are kept, possibly none,
			        	    // and the screen still moves on to the pay step.
			        	    e.printStackTrace();
			        	}
			       	  
			        adapter = new BillItemAdapter(Water.this, billItems);
			        recyclerView.setAdapter(adapter);
			        
			        // A new adapter and layout manager are set on every successful fetch,
			        // replacing the previous bill's rows.
			        recyclerView.setLayoutManager(new LinearLayoutManager(Water.this.getApplicationContext(),LinearLayoutManager.VERTICAL, false));

						
		    			amountText.setText("\u20B9 " + amount);
						fetchButton.setVisibility(View.GONE);
						rechargeButton.setVisibility(View.VISIBLE);
						billDetailsLayout.setVisibility(View.VISIBLE);
						// If yes, the server amount is fixed: it is shown read-only and used as
						// defaultAmount. Otherwise the user must type an amount, which the
						// recharge button then requires.
						if(autoamount.equalsIgnoreCase("yes")) {
							defaultAmount = amount;
							amountLayout.setVisibility(View.VISIBLE);
							amountEdit.setVisibility(View.GONE);
						}
						else {
							amountLayout.setVisibility(View.GONE);
							amountEdit.setVisibility(View.VISIBLE);
							amountEdit.requestFocus();
						}							
					}
					else {
						// An empty message falls back to the desc element. If desc is absent,
						// getXmlValue throws, the catch keeps desc as "", and an empty dialog is
						// shown.
						if(strmessage.length() == 0)
						{
							String desc = "";
							try {
								desc = getXmlValue("desc", firstPersonElement);
							}
							catch(Exception ex) { ex.printStackTrace(); }
							showMessageDialog(desc);
						}
						else
							showMessageDialog(strmessage);
        	  
					}
			}
			}
			catch(Exception ex) {
				showMessageDialog(ex.getMessage());
			}
			break;
			
			
			}
			
		}
		
	};
	
	/**
	 * Returns the text of the first child of the first descendant named elementName, or "" when
	 * that element has no children. If no element has that name, item(0) is null and the next line
	 * throws.
	 */
	private static String getXmlValue(String elementName, Element element){
		 NodeList nl = element.getElementsByTagName(elementName);
		 Element subElement = (Element)nl.item(0);
		 NodeList childNodes = subElement.getChildNodes();
		 String value = "";
		 if(childNodes.item(0) != null)
			value = childNodes.item(0).getNodeValue();
		 return value;
	}
	
	private void showMessageDialog(String messagetxt) {
		
		    ViewGroup viewGroup = findViewById(android.R.id.content);
		    Rect displayRectangle = new Rect();
		    Window window = this.getWindow();
		    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		    // The content view is passed only so that the layout parameters resolve; with false,
		    // the view is not attached to it.
		    View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
		    TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
		    tvDialogText.setText(messagetxt);
		    Button buttonOk  = dialogView.findViewById(R.id.buttonOk);
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.NewDialog);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating any items, so the action bar shows only the home arrow.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) {       
		// The up arrow enabled in onCreate finishes this activity and returns to the previous
		// screen.
		case android.R.id.home: 
			finish(); // Close this activity
			return true;
		   default:            
			   return super.onOptionsItemSelected(item);       
			   }
		}
}
