/*
 * Forgot-password screen: the typed username, UTF-8 encoded, is the only parameter of the
 * forgotpassword.aspx URL handed to AccountForm.sendRequest. It reads nothing from stored
 * preferences.
 */
package com.mobile.androidapprecharge;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allmagicrcmobileneco.app.R;

import java.net.URLEncoder;

public class Forgot extends AccountForm {

    EditText usernameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Forgot Password");

        usernameInput = findViewById(R.id.etUsername);
        Button submitButton = findViewById(R.id.bttnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // No check is made on the input, so an empty username is sent as an empty
                    // value.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "forgotpassword.aspx?UserName="
                            + URLEncoder.encode(usernameInput.getText().toString(), "UTF-8"));
                } catch (Exception ex) {
                    // An encoding or send exception is only printed, and the user gets no
                    // feedback.
                    ex.printStackTrace();
                }
            }
        });
    }
}
