/*
 * Forgot-PIN screen: the username and password typed on this screen, not the stored ones, are
 * UTF-8 encoded into a forgotpin.aspx URL that goes to AccountForm.sendRequest.
 */
package com.mobile.androidapprecharge;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allmagicrcmobileneco.app.R;

import java.net.URLEncoder;

public class ForgotPin extends AccountForm {

    EditText usernameInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pin);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Forgot PIN");

        usernameInput = findViewById(R.id.etUsername);
        passwordInput = findViewById(R.id.etPassword);
        Button submitButton = findViewById(R.id.bttnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Both values come from the form, so this works without anything saved in
                    // "MyPrefs"; empty fields are sent as empty values.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "forgotpin.aspx?UserName="
                            + URLEncoder.encode(usernameInput.getText().toString(), "UTF-8")
                            + "&Password=" + URLEncoder.encode(passwordInput.getText().toString(), "UTF-8"));
                } catch (Exception ex) {
                    // Any exception is only printed, and no request or message follows.
                    ex.printStackTrace();
                }
            }
        });
    }
}
