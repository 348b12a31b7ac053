/*
 * Change-PIN screen: on Submit it builds a changepin.aspx URL from the Username and Password
 * stored in "MyPrefs" plus the old and new PIN typed in, and passes it to AccountForm.sendRequest.
 * Unlike ChangePwd it stores nothing afterwards, because no PIN is kept in the preferences.
 */
package com.mobile.androidapprecharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allmagicrcmobileneco.app.R;

import java.net.URLEncoder;

public class ChangePin extends AccountForm {

    EditText oldPinInput, newPinInput;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Change PIN");

        // The preferences are only opened here; the credentials are read from them at each click,
        // so a change saved elsewhere is picked up.
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        oldPinInput = findViewById(R.id.etOldPin);
        newPinInput = findViewById(R.id.etNewPin);
        Button submitButton = findViewById(R.id.bttnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // With no stored Username or Password, getString returns null and
                    // URLEncoder.encode throws a NullPointerException, which the catch below
                    // absorbs, so nothing is sent.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "changepin.aspx?UserName="
                            + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                            + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8")
                            + "&oldpin=" + URLEncoder.encode(oldPinInput.getText().toString(), "UTF-8")
                            + "&newpin=" + URLEncoder.encode(newPinInput.getText().toString(), "UTF-8"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
