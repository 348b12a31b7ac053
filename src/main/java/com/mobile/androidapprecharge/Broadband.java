/*
 * Drives a bill-payment screen for one operator: fetches the bill for an entered number, shows its
 * details and amount, and then submits the payment, with an optional PIN step. Click handlers on
 * the UI thread start worker threads that build the request URLs from stored login values and the
 * form fields. Each request callback stores the raw reply in responseBody and posts a numeric code
 * to messageHandler. The handler parses that reply as XML and updates views, so responseBody is
 * only valid between one post and its handling. For some operators, an extra lookup fills a
 * searchable list dialog whose chosen code is copied into the subdivision field.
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
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class Broadband extends AppCompatActivity {
	/**
	 * Hand-off slot between the network callbacks and messageHandler; each request overwrites it
	 * just before posting its message code, so overlapping requests can replace a reply before it
	 * is parsed.
	 */
	String responseBody = "";
	TextView operatorText;
	ImageView logoView;
	SharedPreferences prefs;
	ProgressHelper loader;
	EditText mobileField, subdivisionField, amountField,field1Field;
	LinearLayout amountLayout,billDetailsLayout;
	ImageView  subdivisionIcon;

	Button fetchButton, rechargeButton;
	AlertDialog pinDialog;
	RecyclerView recyclerView;
	TextView amountText, ifscText;
	private ArrayList<BankEntry> items;
	/**
	 * Taken from the "opcode" intent extra in onCreate; it picks the extra fields, the lookup
	 * request and the query parameters, and the string comparisons on it assume it is present.
	 */
	String operatorCode = "";
	/**
	 * Amount returned by the bill fetch (message 3) and sent when the amount field is hidden; it
	 * is reset to "0.000" after a successful payment.
	 */
	String amount = "0.000";
	Spinner paymentModeSpinner;
	ArrayAdapter<String> spinnerAdapter;
	/**
	 * The first entry is a placeholder, and the spinner listener recognises it by comparing this
	 * exact text, so the two strings must stay identical.
	 */
	String[] paymentModes = {" - Loan Payment Mode - ", "Customer ID"
									,"Loan Account Number", "Mobile Number", "Provisional RC No", "Registration Number"};
	String paymentMode = "";

	public ArrayList<BillItem> billItems;
	private BillItemAdapter billAdapter;

	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to the UI thread's looper and its view updates run there. Codes handled: 0 generic status, 1
	 * payment result, 2 city list, 3 bill details, 4 billing-unit list, 5 subdivision list.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NodeList nList;

			switch (msg.what) {
				// Bill details reply: a data element with status, message, autoamount and amount,
				// where message holds JSON rows of label/value pairs.
				case 3:
					loader.dismiss();
					try {
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						InputSource is = new InputSource(new ByteArrayInputStream(responseBody.getBytes()));
						Document doc = dBuilder.parse(is);

						doc.getDocumentElement().normalize();

						nList = doc.getElementsByTagName("data");
						if (nList.getLength() > 0) {
							Node nNode = nList.item(0);
							Element eElement = (Element) nNode;
							String strstatus = getElementText("status", eElement);
							String strmessage = getElementText("message", eElement);
							if (strstatus.equals("Success")) {
								String autoamount = getElementText("autoamount", eElement);
								String amount = getElementText("amount", eElement);
								billItems = new ArrayList<BillItem>();
								try {
									// On success the message text is JSON, shaped as an object
									// with a "data" array, each element holding string "label" and
									// "value".
									JSONObject obj = new JSONObject(strmessage);
									JSONArray m_jArry = obj.getJSONArray("data");

									for (int i = 0; i < m_jArry.length(); i++) {
										JSONObject jo_inside = m_jArry.getJSONObject(i);
										String label = jo_inside.getString("label");
										String value = jo_inside.getString("value");

										BillItem gridItem = new BillItem();
										gridItem.setLabel(label.trim());
										gridItem.setValue(value.trim());
										billItems.add(gridItem);
									}
								} catch (JSONException e) {
									// A malformed message keeps whatever rows were added before
									// the error, and the screen still switches to the payment
									// state below.
									e.printStackTrace();
								}
								billAdapter = new BillItemAdapter(Broadband.this, billItems);
								recyclerView.setAdapter(billAdapter);
								recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

								// The qualifier is needed because the local String amount declared
								// above shadows the field; without it the fetched amount would
								// never reach the field used by the confirm dialog and
								// submitRecharge.
								Broadband.this.amount = amount;
								amountText.setText("Amount ₹ " + amount);

								fetchButton.setVisibility(View.GONE);
								rechargeButton.setVisibility(View.VISIBLE);
								billDetailsLayout.setVisibility(View.VISIBLE);

								// With "yes" the fetched amount is shown read-only and later sent
								// as is. For example, amount "499.00" gives "Amount ₹ 499.00" and
								// amount=499.00 in the payment URL. Any other value shows the
								// editable field, and its text is sent instead.
								if (autoamount.equalsIgnoreCase("yes")) {
									amountLayout.setVisibility(View.VISIBLE);
									amountField.setVisibility(View.GONE);
								} else {
									amountField.setVisibility(View.VISIBLE);
									amountLayout.setVisibility(View.GONE);
									amountField.requestFocus();
								}
							} else {
								showMessageDialog(strmessage);
							}
						}
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					break;
				// City list reply: every Recharge element becomes one entry, with Subdivision as
				// the shown name and Code as the value copied on selection.
				case 2://city list
					loader.dismiss();
					try {
						//Create DOM from XML
						items = new ArrayList<BankEntry>();
						DocumentBuilderFactory dbFactory
								= DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
						doc.getDocumentElement().normalize();

						nList = doc.getElementsByTagName("Recharge");

						if (nList.getLength() > 0) {
							for (int temp = 0; temp < nList.getLength(); temp++) {
								Node nNode = nList.item(temp);
								if (nNode.getNodeType() == Node.ELEMENT_NODE) {
									Element eElement = (Element) nNode;
									// BankEntry takes (id, name, code), so Id, the display text
									// and the copied value are passed in that order.
									String BankName = getElementText("Subdivision", eElement);
									String IFSC = getElementText("Code", eElement);
									String BankCode = getElementText("Id", eElement);
									items.add(new BankEntry(BankCode, BankName, IFSC));
								}
							}
						}
						listAdapter = new SearchableListAdapter(Broadband.this, items);
						showListDialog();
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					break;
				// Payment result: on success the returned balance is cached and the form goes back
				// to its pre-fetch state; on failure only the server message is shown.
				case 1:
					loader.dismiss();
					try {
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						InputSource is = new InputSource(new ByteArrayInputStream(responseBody.getBytes()));
						Document doc = dBuilder.parse(is);

						doc.getDocumentElement().normalize();

						nList = doc.getElementsByTagName("data");
						if (nList.getLength() > 0) {
							Node nNode = nList.item(0);
							Element eElement = (Element) nNode;
							String strstatus = getElementText("status", eElement);
							String strmessage = getElementText("message", eElement);
							if (strstatus.equals("Success")) {
								String strbalance = getElementText("balance", eElement);
								// Stores the new balance under the "Balance" key in the same
								// preferences file the login values come from; commit writes
								// synchronously.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("Balance", strbalance);
								editor.commit();
								showMessageDialog(strmessage);
								fetchButton.setVisibility(View.VISIBLE);
								rechargeButton.setVisibility(View.GONE);
								billDetailsLayout.setVisibility(View.GONE);
								// Clears the inputs, hides the amount field and resets the cached
								// amount, so a second payment must fetch again first.
								amountField.getText().clear();
								mobileField.getText().clear();
								field1Field.getText().clear();
								amountField.setVisibility(View.GONE);
								amount = "0.000";
								// The PIN dialog is kept in a field so it can be closed here once
								// the payment has gone through; it stays null when PIN security is
								// off.
								if (pinDialog != null)pinDialog.cancel();
							} else {
								showMessageDialog(strmessage);

							}
						}
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					break;
				// Subdivision list: Name is read for both the shown text and the code, so choosing
				// a row copies its name into the subdivision field.
				case 5:
					loader.dismiss();
					try {
						//Create DOM from XML
						items = new ArrayList<BankEntry>();
						DocumentBuilderFactory dbFactory
								= DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
						doc.getDocumentElement().normalize();

						nList = doc.getElementsByTagName("Recharge");

						if (nList.getLength() > 0) {
							for (int temp = 0; temp < nList.getLength(); temp++) {
								Node nNode = nList.item(temp);
								if (nNode.getNodeType() == Node.ELEMENT_NODE) {
									Element eElement = (Element) nNode;
									String BankName = getElementText("Name", eElement);
									String IFSC = getElementText("Name", eElement);
									String BankCode = getElementText("Id", eElement);
									items.add(new BankEntry(BankCode, BankName, IFSC));
								}
							}
						}
						listAdapter = new SearchableListAdapter(Broadband.this, items);
						showListDialog();
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					break;
				// Billing-unit list: Name is shown and Value is copied on selection.
				case 4:
					loader.dismiss();
					try {
						//Create DOM from XML
						items = new ArrayList<BankEntry>();
						DocumentBuilderFactory dbFactory
								= DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
						doc.getDocumentElement().normalize();

						nList = doc.getElementsByTagName("Recharge");

						if (nList.getLength() > 0) {
							for (int temp = 0; temp < nList.getLength(); temp++) {
								Node nNode = nList.item(temp);
								if (nNode.getNodeType() == Node.ELEMENT_NODE) {
									Element eElement = (Element) nNode;
									String BankName = getElementText("Name", eElement);
									String IFSC = getElementText("Value", eElement);
									String BankCode = getElementText("Id", eElement);
									items.add(new BankEntry(BankCode, BankName, IFSC));
								}
							}
						}
						listAdapter = new SearchableListAdapter(Broadband.this, items);
						showListDialog();
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					break;

				// Generic status reply: it hides the amount field and shows the server message
				// whatever the status is.
				case 0:
					loader.dismiss();
					amountField.setVisibility(View.GONE);
					try {
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
						InputSource is = new InputSource(new ByteArrayInputStream(responseBody.getBytes()));
						Document doc = dBuilder.parse(is);

						doc.getDocumentElement().normalize();

						nList = doc.getElementsByTagName("data");
						if (nList.getLength() > 0) {
							Node nNode = nList.item(0);
							Element eElement = (Element) nNode;
							String strstatus = getElementText("status", eElement);
							String strmessage = getElementText("message", eElement);
							if (strstatus.equals("Success")) {
								showMessageDialog(strmessage);

							} else {

								showMessageDialog(strmessage);

							}
						}
					} catch (Exception ex) {
						showMessageDialog(ex.getMessage());
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadband);
		overridePendingTransition(R.anim.right_move, R.anim.move_left);
		// Holds Username, Password, pinsecurity and Balance, which the requests and message 1 read
		// and write.
		prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);


		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

		setTitle("Broadband");
		final String title = getIntent().getStringExtra("title");
		final String image = getIntent().getStringExtra("image");
		operatorCode = getIntent().getStringExtra("opcode");
		loader = ProgressHelper.getInstance();

		billDetailsLayout = findViewById(R.id.liBilldetails);

		operatorText = findViewById(R.id.tvOperator);
		recyclerView = findViewById(R.id.recyclerview);
		amountText = findViewById(R.id.tvAmount);
		amountLayout = findViewById(R.id.ll_amount);
		amountField = findViewById(R.id.etAmount);
		mobileField = findViewById(R.id.etMobile);
		field1Field = findViewById(R.id.etField1);
		fetchButton = findViewById(R.id.bttnFetch);

		subdivisionField = findViewById(R.id.etSubdivisioncode);
		subdivisionIcon = findViewById(R.id.imgSubdivisioncode);
		LinearLayout layout = findViewById(R.id.llSubdivision);

		rechargeButton = findViewById(R.id.bttnRecharge);

		LinearLayout ll=findViewById(R.id.lin2);
		paymentModeSpinner = findViewById(R.id.sp);

		// Only this operator gets the payment-mode choices. For the others the spinner has no
		// adapter, though its listener is still set below.
		if (operatorCode.equalsIgnoreCase("BAF")) {
			spinnerAdapter = new ArrayAdapter<String>(
					getApplicationContext(),
					android.R.layout.simple_spinner_item,
					paymentModes
			);

			spinnerAdapter.setDropDownViewResource(R.layout.simple_dialog);
			paymentModeSpinner.setAdapter(spinnerAdapter);
		}

		paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long idz) {

				// The placeholder clears the mode and hides the number field. Any real mode clears
				// the field, shows it and uses the mode text as its hint, e.g. "Customer ID".
				if (!parent.getItemAtPosition(position).toString().equalsIgnoreCase(" - Loan Payment Mode - ")) {
					paymentMode = parent.getItemAtPosition(position).toString();
					mobileField.getText().clear();
					mobileField.setHint(""+paymentMode);
					mobileField.setVisibility(View.VISIBLE);

				} else {
					paymentMode = "";
					mobileField.getText().clear();
					mobileField.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// These operator codes only change hints; BSNLL also shows field1, which both validations
		// then require and both requests send as field1.
		if(operatorCode.equals("BSNLL")){
			mobileField.setHint("Account Number");
			field1Field.setHint("Number with STD Code (without 0)");
			field1Field.setVisibility(View.VISIBLE);
		}
		else if(operatorCode.equals("ATL")){
			mobileField.setHint("Number with STD code");
		}

		fetchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The empty-field prompt reuses the field's hint, so an operator-specific hint
				// becomes the wording of the message.
				if (mobileField.getText().toString().equals("")) {
					showMessageDialog("Please enter " + mobileField.getHint());
					mobileField.requestFocus();
				} else if(field1Field.getVisibility() == View.VISIBLE && field1Field.getText().toString().equals("")){
					showMessageDialog("Please enter " + field1Field.getHint().toString());
					field1Field.requestFocus();
				}else {
					try {
						loader.show(Broadband.this, getString(R.string.title_pleasewait), false);
						// The URL is built and sent off the UI thread; URLEncoder.encode is given
						// the stored login values and the typed number, while the operator code is
						// appended unencoded.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String otherUrl = "";
								try {
									if (operatorCode.equals("BSNLL")) {
										otherUrl += "&field1="+URLEncoder.encode(field1Field.getText().toString(), "UTF-8");
									}

									sendBillInfoRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "billinfo.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&operatorcode=" + operatorCode + "&number=" + URLEncoder.encode(mobileField.getText().toString(), "UTF-8") + otherUrl);

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}}).start();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}
		});


		// The icon starts a lookup that depends on the operator: JHAR asks for subdivisions
		// (message 5), TPL for cities (message 2) and MSEDC for billing units (message 4).
		subdivisionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					loader =ProgressHelper.getInstance();
					loader.show(Broadband.this, getString(R.string.title_pleasewait), false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (operatorCode.equals("JHAR")) {
									sendSubdivisionRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "billparameters.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&type=subdivision");
								} else if (operatorCode.equals("TPL")) {
									// fetchCityList runs its HTTP exchange inline on this worker
									// thread, unlike the other lookups, which go through HttpTask.
									fetchCityList(ServerConfig.getBaseUrl(getApplicationContext()) + "getcity.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8"));
								} else if (operatorCode.equalsIgnoreCase("MSEDC")) {
									sendBillParametersRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "billparameters.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&type=billingunit");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					}).start();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		});

		mobileField.setFocusable(true);
		logoView = findViewById(R.id.imgLogo);
		operatorText.setText(Html.fromHtml(title));
		Picasso.get().load(image).into(logoView);


		rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Same checks as for the fetch, plus an amount check that applies only when the
				// editable amount field is visible, meaning the bill did not fix the amount.
				if (mobileField.getText().toString().equals("")) {
					showMessageDialog("Please enter " + mobileField.getHint());
					mobileField.requestFocus();
				} else if(field1Field.getVisibility() == View.VISIBLE && field1Field.getText().toString().equals("")){
					showMessageDialog("Please enter " + field1Field.getHint().toString());
					field1Field.requestFocus();
				}else if (amountField.getVisibility() == View.VISIBLE && amountField.getText().toString().equals("")) {
					showMessageDialog("Please enter amount");
					amountField.requestFocus();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Broadband.this);
					// Get the layout inflater
					LayoutInflater inflater = getLayoutInflater();
					final View dialogView = inflater.inflate(R.layout.confirm_recharge, null);
					ImageView imgLogo = dialogView.findViewById(R.id.imgLogo);
					TextView tvOperator = dialogView.findViewById(R.id.tvOperator);
					TextView tvAmount = dialogView.findViewById(R.id.tvAmount);
					TextView tvMobile = dialogView.findViewById(R.id.tvMobile);

					tvOperator.setText(Html.fromHtml(title));
					// Shows the same amount submitRecharge will send: the typed value if the field
					// is visible, otherwise the fetched one.
					tvAmount.setText("₹ " + (amountField.getVisibility() == View.VISIBLE ? amountField.getText().toString() : amount));
					tvMobile.setText(mobileField.getText().toString());

					Picasso.get().load(image).into(imgLogo);


					subdivisionField.requestFocus();
					// Pass null as the parent view because its going in the dialog layout
					builder.setCancelable(false);
					builder.setView(dialogView);

					final TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
					final TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);

					final AlertDialog dialog = builder.create();

					bttnSubmit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {

							// A missing pinsecurity value counts as "on", so the PIN dialog
							// appears unless the setting is explicitly something else.
							String value = prefs.getString("pinsecurity", "on");
							if (value.equals("on")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(Broadband.this);
								LayoutInflater inflater = getLayoutInflater();
								final View dialogView = inflater.inflate(R.layout.input_dailog2, null);
								final EditText etRemarks2 = dialogView.findViewById(R.id.etRemarks2); // Pass null as the parent view because its going in the dialog layout
								builder.setCancelable(false);
								builder.setView(dialogView);
								Button bttnCan = dialogView.findViewById(R.id.bttnCan);
								Button bttnOK = dialogView.findViewById(R.id.bttnOK);
								// Stored in the field, not a local, so message 1 can cancel it
								// after a successful payment.
								pinDialog= builder.create();
								bttnOK.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										submitRecharge(etRemarks2.getText().toString());
									}
								});

								bttnCan.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										etRemarks2.getText().clear();
										pinDialog.dismiss();

									}

								});

								pinDialog.show();

								// The confirm dialog is closed once the PIN dialog is showing;
								// cancelling the PIN dialog therefore returns to the form, not to
								// the confirmation.
								dialog.cancel();
							} else {
								submitRecharge("");
								dialog.cancel();
							}
						}
					});

					bttnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

					dialog.show();
				}
			}
		});


	}



	/**
	 * Shows the loader and sends the payment on a worker thread; the reply comes back through
	 * sendRechargeRequest as message 1.
	 */
	private void submitRecharge(final String pin) {
		loader = ProgressHelper.getInstance();
		loader.show(Broadband.this, getString(R.string.title_pleasewait), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String otherUrl = "";
					if (operatorCode.equals("BSNLL")) {
						otherUrl += "&field1=" + URLEncoder.encode(field1Field.getText().toString(), "UTF-8");
					}
					// The amount rule matches the confirm dialog, the PIN is encoded even when
					// empty, and pinsecurity is sent raw from preferences.
					sendRechargeRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "MobRecharge.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + "&circlecode=12&operatorcode=" + operatorCode+ "&number=" + URLEncoder.encode(mobileField.getText().toString(), "UTF-8") + "&amount=" + URLEncoder.encode(amountField.getVisibility() == View.VISIBLE ? amountField.getText().toString() : amount, "UTF-8") + "&PIN=" + URLEncoder.encode(pin, "UTF-8") + "&pinsecurity=" + prefs.getString("pinsecurity", null) + "&rechargeType=Broadband&dob=na" + otherUrl);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}).start();
	}


	/**
	 * Wraps HttpTask: a reply is routed to message 1, and an error only shows a toast and hides
	 * the loader, without reaching the handler.
	 */
	private void sendRechargeRequest(String myurl) {
		try {
			new HttpTask(this, myurl, new ResponseCallback() {
				@Override
				public void onResponse(String response) {
					responseBody = response;
					messageHandler.sendEmptyMessage(1);
				}
				@Override
				public void onError() {
					Toast.makeText(Broadband.this,"Error",Toast.LENGTH_SHORT).show();
					loader.dismiss();
				}
			}).execute();
		} catch (Exception ex) {
			// If building or starting the task throws, the exception text goes into responseBody
			// and is handed to the handler as if it were a reply, so it is parsed like one.
			responseBody = ex.getMessage();
			messageHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Same pattern as sendRechargeRequest, but the reply goes to message 3 (bill details).
	 */
	private void sendBillInfoRequest(String myurl) {
		try {
			new HttpTask(this,myurl, new ResponseCallback() {
				@Override
				public void onResponse(String response) {
					responseBody = response;
					messageHandler.sendEmptyMessage(3);
				}
				@Override
				public void onError() {
					Toast.makeText(Broadband.this,"Error",Toast.LENGTH_SHORT).show();
					loader.dismiss();
				}
			}).execute();
		} catch (Exception ex) {
			responseBody = ex.getMessage();
			messageHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Same pattern, routed to message 4 (billing-unit list).
	 */
	private void sendBillParametersRequest(String myurl) {
		try {
			new HttpTask(this, myurl, new ResponseCallback() {
				@Override
				public void onResponse(String response) {
					responseBody = response;
					messageHandler.sendEmptyMessage(4);
				}
				@Override
				public void onError() {
					Toast.makeText(Broadband.this,"Error",Toast.LENGTH_SHORT).show();
					loader.dismiss();
				}
			}).execute();
		} catch (Exception ex) {
			responseBody = ex.getMessage();
			messageHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * Same pattern, routed to message 5 (subdivision list).
	 */
	private void sendSubdivisionRequest(String myurl) {
		try {
			new HttpTask(this, myurl, new ResponseCallback() {
				@Override
				public void onResponse(String response) {
					responseBody = response;
					messageHandler.sendEmptyMessage(5);
				}
				@Override
				public void onError() {
					Toast.makeText(Broadband.this,"Error",Toast.LENGTH_SHORT).show();
					loader.dismiss();
				}
			}).execute();
		} catch (Exception ex) {
			responseBody = ex.getMessage();
			messageHandler.sendEmptyMessage(5);
		}
	}


	// The query (with the account's UserName and Password) goes as a POST form body, so no URL carries it
	private void fetchCityList(String myurl) {
		HttpURLConnection urlConnection = null;
		BufferedReader r = null;
		try {
			urlConnection = HttpTask.connection(myurl);
			HttpTask.sendForm(urlConnection, myurl);
			// Every outcome posts message 2: a 200 reply with its body, another status with the
			// fixed "Error in request" text, and an exception with its message.
			if (urlConnection.getResponseCode() == 200) {
				InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
				InputStreamReader isReader = new InputStreamReader(inStream);
				r = new BufferedReader(isReader);
				StringBuilder dta = new StringBuilder();

				String chunks;
				// Lines are joined without separators; XML parsing does not need the line breaks.
				while ((chunks = r.readLine()) != null) {
					dta.append(chunks);
				}
				responseBody = dta.toString();

				messageHandler.sendEmptyMessage(2);
			} else {
				responseBody = "Error in request";
				messageHandler.sendEmptyMessage(2);
			}
		} catch (Exception ex) {
			responseBody = ex.getMessage();
			messageHandler.sendEmptyMessage(2);
		} finally {
			// Runs on every path, including after an exception, so the reader and the connection
			// are released.
			HttpTask.close(r, urlConnection);
		}
	}

	/**
	 * Rebuilt by messages 2, 4 and 5 before each showListDialog call; both the search box and the
	 * row clicks go through it.
	 */
	private SearchableListAdapter listAdapter;

	/**
	 * Shows listAdapter with a search box. A tapped row writes its code into ifscText, and Ok
	 * copies that text into the subdivision field.
	 */
	public void showListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Broadband.this);
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.list_view, null);
		// Pass null as the parent view because its going in the dialog layout
		EditText search = dialogView.findViewById(R.id.search);
		ListView listView = dialogView.findViewById(R.id.listView);
		// Reassigned on every dialog, so row clicks in SearchableListAdapter always write into the
		// dialog that is currently shown.
		ifscText = dialogView.findViewById(R.id.tvIfsc);
		listView.setAdapter(listAdapter);
		// Each keystroke re-filters the adapter with the whole current text.
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				listAdapter.getFilter().filter(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		builder.setCancelable(false);
		builder.setView(dialogView)
				// Add action buttons
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Copies the last tapped code (empty if no row was tapped) and moves the
						// cursor to the end of the field.
						subdivisionField.setText(ifscText.getText().toString());
						int position = subdivisionField.length();
						Editable etext = subdivisionField.getText();
						Selection.setSelection(etext, position);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				// Styled in the show listener because getButton gives the buttons only after the
				// dialog is shown.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
			}
		});
		dialog.show();
	}

	/**
	 * Returns the text of the first child of the first element named tag, or "" when that element
	 * is empty. A tag that is missing makes item(0) null and throws, and the handler's catch then
	 * shows the exception message.
	 */
	private static String getElementText(String tag, Element element) {
		NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();
		Node node = nodeList.item(0);
		String value = "";
		if (node != null) {
			value = nodeList.item(0).getNodeValue();
		}
		return value;
	}

	/**
	 * Shows text in the custom dialog layout; the dialog can also be dismissed outside the OK
	 * button because no setCancelable(false) is applied.
	 */
	private void showMessageDialog(String messagetxt) {
		// Inflate the custom dialog layout
		ViewGroup viewGroup = findViewById(android.R.id.content);
		// The content view is passed as the parent with attachToRoot false, so the layout's root
		// parameters are resolved without adding the view to the activity.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);

		// Customize the content of the TextView
		TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
		tvDialogText.setText(messagetxt);

		// Get the OK button from the custom layout
		Button buttonOk = dialogView.findViewById(R.id.buttonOk);

		// Create the AlertDialog using the custom layout
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		AlertDialog alertDialog = builder.create();

		// Show the AlertDialog
		alertDialog.show();

		// Set a click listener for the OK button
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close the dialog when the OK button is clicked
				alertDialog.dismiss();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id comes from the up arrow enabled in onCreate; it finishes this screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				Broadband.this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu be displayed, though nothing is added to it.
		return true;
	}


	/**
	 * List adapter for the lookup dialog: allItems keeps the full list and shownItems is what the
	 * ListView shows, replaced by each filter result.
	 */
	public class SearchableListAdapter extends BaseAdapter implements Filterable {
		private ArrayList<BankEntry> allItems;
		private ArrayList<BankEntry> shownItems;
		LayoutInflater inflater;

		public SearchableListAdapter(Context context, ArrayList<BankEntry> list) {
			this.allItems = list;
			// Both start as the same list object; filtering only swaps shownItems for a new list,
			// so allItems keeps the full data.
			this.shownItems = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return shownItems.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position, not the entry; callers needing data read shownItems directly,
			// as getView does.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View cellView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses its ViewHolder from the tag instead of calling findViewById
			// again.
			if (cellView == null) {
				holder = new ViewHolder();
				cellView = inflater.inflate(R.layout.ifsc_row, null);

				holder.container = cellView.findViewById(R.id.llContainer);
				holder.nameText = cellView.findViewById(R.id.tvName);

				cellView.setTag(holder);
			} else {
				holder = (ViewHolder) cellView.getTag();
			}

			holder.nameText.setText(shownItems.get(position).name);

			// The listener is re-set on every bind, so a recycled row always refers to its current
			// position in the current shownItems.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ifscText.setText(shownItems.get(position).code);
				}
			});

			return cellView;
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Swaps the shown list and redraws; an empty constraint swaps back to
					// allItems.
					shownItems = (ArrayList<BankEntry>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<BankEntry> FilteredArrList = new ArrayList<BankEntry>();

					// Rebuilds the full list from the current view only if allItems is null, which
					// can happen only when the adapter was built with a null list.
					if (allItems == null) {
						allItems = new ArrayList<BankEntry>(shownItems); // saves the original data
					}

					// An empty or missing constraint returns the original data, otherwise the names starting with it
					if (constraint == null || constraint.length() == 0) {
						// set the Original result to return
						results.count = allItems.size();
						results.values = allItems;
					} else {
						// Matching is case-insensitive and by prefix: typing "ran" keeps "Ranchi"
						// but not "Baran".
						CharSequence cons1 = constraint.toString().toLowerCase();
						for (int i = 0; i < allItems.size(); i++) {
							String data = allItems.get(i).name;
							if (data.toLowerCase().startsWith(cons1.toString())) {
								// Matches are copied into new entries with the same id, name and
								// code.
								FilteredArrList.add(new BankEntry(allItems.get(i).id, allItems.get(i).name, allItems.get(i).code));
							}
						}
						// set the Filtered result to return
						results.count = FilteredArrList.size();
						results.values = FilteredArrList;
					}
					return results;
				}
			};
			return filter;
		}

		/**
		 * Caches the row container and name view so recycled rows skip the lookups.
		 */
		private class ViewHolder {
			LinearLayout container;
			TextView nameText;
		}
	}
}
