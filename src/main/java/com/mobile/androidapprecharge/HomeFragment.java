/*
 * Builds a grid from TILES and routes each tap by position and name. The first RECHARGE_TYPES
 * tiles open SelectOperatorFilter with the tile text as "rechargetype"; the rest open fixed
 * screens. "Set Commission" branches on the stored Usertype: an administrator first fetches
 * getapi.aspx and stores the reply as "APIData" before ActivitySetCommAdmin opens. "Add
 * Beneficiary" asks for a sender mobile, looks it up with getsender.aspx, stores the sender and
 * then opens ActivityAddbene2. Both server calls go through request, which adds the stored
 * credentials, parses the <data> element and calls the SuccessHandler only on a "Success" status.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.allmagicrcmobileneco.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// The Dashboard's home: a tile per recharge type (SelectOperatorFilter) and one per other screen
public class HomeFragment extends Fragment {

    /**
     * Order matters: indices 0 to 15 (Prepaid through Municipal Tax) are recharge types passed on
     * as written. Indices 16 to 21 are matched by name, giving 22 tiles in all.
     */
    static final String[] TILES = {"Prepaid", "FASTag", "DTH", "Data Card", "Postpaid", "Electricity",
            "Book A Cylinder", "Piped Gas", "Insurance", "Landline", "Broadband", "DTH Connection", "Water",
            "Loan", "Cable TV", "Municipal Tax", "Google Play", "Search Transaction", "Complaints",
            "Set Commission", "DMT Slab", "Add Beneficiary"};
    /**
     * This must equal the number of leading recharge tiles. A recharge tile inserted without
     * raising it would match no name check and fall into the last else, which opens the
     * sender-mobile dialog.
     */
    static final int RECHARGE_TYPES = 16;

    SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // getActivity() is non-null while onCreateView runs, so the preferences are captured here
        // for the click handlers.
        prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        GridView homeGrid = view.findViewById(R.id.gridHome);
        // The adapter is backed by the same TILES array, so a grid position is also an index into
        // TILES.
        homeGrid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, TILES));
        homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String tile = TILES[position];
                Intent intent;
                // Example: position 15 "Municipal Tax" opens SelectOperatorFilter with
                // rechargetype "Municipal Tax", while position 16 "Google Play" goes on to the
                // name checks.
                if (position < RECHARGE_TYPES) {
                    intent = new Intent(getActivity(), SelectOperatorFilter.class);
                    intent.putExtra("rechargetype", tile);
                } else if (tile.equals("Google Play")) {
                    intent = new Intent(getActivity(), ActivityGooglePlay.class);
                } else if (tile.equals("Search Transaction")) {
                    intent = new Intent(getActivity(), SearchTransaction.class);
                } else if (tile.equals("Complaints")) {
                    intent = new Intent(getActivity(), ComplainHistory.class);
                } else if (tile.equals("Set Commission")) {
                    // The match is exact; a missing Usertype reads as "" and takes the non-admin
                    // path.
                    if (prefs.getString("Usertype", "").equals("Administrator")) {
                        loadApiData();
                        // It returns here because loadApiData starts ActivitySetCommAdmin itself
                        // once the reply arrives.
                        return;
                    }
                    intent = new Intent(getActivity(), ActivitySetComm.class);
                } else if (tile.equals("DMT Slab")) {
                    intent = new Intent(getActivity(), ActivityDmtSlabDetails.class);
                } else {
                    // This branch catches "Add Beneficiary" and any tile whose name none of the
                    // checks above match.
                    askSenderMobile();
                    return;
                }
                startActivity(intent);
            }
        });
        return view;
    }

    // ActivityAddbene2 works for the sender stored in "sendermobile" and "senderid"
    private void askSenderMobile() {
        final EditText mobileInput = new EditText(getActivity());
        mobileInput.setHint("Sender Mobile");
        mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(getActivity())
                .setTitle("Add Beneficiary")
                .setView(mobileInput)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is not checked, so an empty mobile is still looked up.
                        findSender(mobileInput.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void findSender(final String mobile) {
        // Uri.encode percent-encodes the mobile, because request appends params as given after the
        // encoded credentials.
        request("getsender.aspx", "&mobile=" + Uri.encode(mobile), new SuccessHandler() {
            @Override
            public void onSuccess(String responseData, Element data) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sendermobile", mobile);
                // getXmlValue throws if the reply has no id, and request's catch then shows the
                // message. commit is never reached, so neither key is saved.
                editor.putString("senderid", getXmlValue("id", data));
                editor.commit();
                // commit runs synchronously before startActivity, so ActivityAddbene2 reads the
                // new sender values.
                startActivity(new Intent(getActivity(), ActivityAddbene2.class));
            }
        });
    }

    // ActivitySetCommAdmin offers the APIs of the reply stored in "APIData"
    private void loadApiData() {
        request("getapi.aspx", "", new SuccessHandler() {
            @Override
            public void onSuccess(String responseData, Element data) {
                // The whole raw XML reply is stored, not just the <data> element.
                prefs.edit().putString("APIData", responseData).commit();
                startActivity(new Intent(getActivity(), ActivitySetCommAdmin.class));
            }
        });
    }

    /**
     * Called on the main thread, and only for a reply whose status is exactly "Success".
     */
    private interface SuccessHandler {
        void onSuccess(String responseData, Element data);
    }

    // Sends the user's call; a Success reply goes to the handler, any other shows its message
    private void request(String call, String params, final SuccessHandler handler) {
        try {
            // params is appended unchanged, so it must be empty or begin with '&'.
            String url = ServerConfig.getBaseUrl(getActivity()) + call + "?UserName="
                    + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8") + params;
            new HttpTask(getActivity(), url, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    // The reply can arrive after the fragment is detached. getActivity() is then
                    // null, and the dialog and startActivity calls would fail, so the reply is
                    // dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                        // item(0) is null when there is no <data> element; getXmlValue then throws
                        // and the catch shows the exception message.
                        Element data = (Element) doc.getElementsByTagName("data").item(0);
                        // Any status other than exactly "Success" shows the server's message
                        // instead of calling the handler.
                        if (getXmlValue("status", data).equals("Success")) {
                            handler.onSuccess(responseData, data);
                        } else {
                            showMessageDialog(getXmlValue("message", data));
                        }
                    } catch (Exception ex) {
                        showMessageDialog(ex.getMessage());
                    }
                }

                @Override
                public void onError() {
                    if (getActivity() == null) {
                        return;
                    }
                    // HttpTask reports a non-200 reply or any network exception here.
                    Toast.makeText(getActivity(), "Error!", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first child node's value of the first element with this tag, or "" for an empty
     * element; a missing tag throws.
     */
    private static String getXmlValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node == null ? "" : node.getNodeValue();
    }

    private void showMessageDialog(String messagetxt) {
        // With a null parent, the layout root's own layout parameters are not applied; the dialog
        // sizes the view.
        View dialogView = getLayoutInflater().inflate(R.layout.my_dialog, null);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        alertDialog.show();
        // The listener captures its own final dialog, so each OK button closes the dialog it
        // belongs to.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
}
