/*
 * Base for form screens that send one request and report the result. sendRequest shows a wait
 * dialog and runs an HttpTask for the given URL. On a reply it reads status and message from the
 * first data element of the XML. An exact "Success" status runs the onSuccess hook, which
 * subclasses override, and then the message dialog appears; its OK button finishes the screen only
 * on success. A failed request shows a short "Error!" toast, and a parse failure shows the
 * exception text in the dialog.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class AccountForm extends AppCompatActivity {

    /**
     * Assigned in sendRequest before the task starts, because both callbacks dismiss it.
     */
    ProgressHelper loader;

    void sendRequest(String url) {
        loader = ProgressHelper.getInstance();
        loader.show(this, getString(R.string.title_pleasewait), false);
        new HttpTask(this, url, new ResponseCallback() {
            @Override
            public void onResponse(String responseData) {
                loader.dismiss();
                try {
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new ByteArrayInputStream(responseData.getBytes())));
                    Element data = (Element) doc.getElementsByTagName("data").item(0);
                    String strstatus = getXmlValue("status", data);
                    // This match is case-sensitive, so "success" does not count here, unlike
                    // BaseRecharge, which ignores case.
                    if (strstatus.equals("Success")) {
                        onSuccess();
                    }
                    // The dialog appears for every status, and it opens only after onSuccess has
                    // run.
                    showMessageDialog(getXmlValue("message", data), strstatus.equals("Success"));
                } catch (Exception ex) {
                    showMessageDialog(ex.getMessage(), false);
                }
            }

            @Override
            public void onError() {
                loader.dismiss();
                Toast.makeText(AccountForm.this, "Error!", Toast.LENGTH_SHORT).show();
            }
        }).execute();
    }

    void onSuccess() {
    }

    /**
     * Returns the text of the first child of the first element named tag under element, or "" when
     * that element has no children; e.g. <status>Success</status> gives "Success" and <status/>
     * gives "".
     */
    private static String getXmlValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node == null ? "" : node.getNodeValue();
    }

    void showMessageDialog(String messagetxt, final boolean close) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (close) {
                    finish();
                }
            }
        });
    }
}
