/*
 * Registration screen: on Submit it reads the typed name, mobile and email and hands
 * AccountForm.sendRequest a register.aspx URL that carries all three. Nothing is stored locally
 * and no saved credentials are read, so the screen needs nothing from an earlier login.
 */
package com.mobile.androidapprecharge;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allmagicrcmobileneco.app.R;

import java.net.URLEncoder;

public class AcitivityRegister extends AccountForm {

    EditText nameInput, mobileInput, emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Register");

        nameInput = findViewById(R.id.etName);
        mobileInput = findViewById(R.id.etMobile);
        emailInput = findViewById(R.id.etEmail);
        Button submitButton = findViewById(R.id.bttnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Each value is URL-encoded as UTF-8, so a space, '&' or '=' typed into a
                    // field cannot split the query into extra parameters.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "register.aspx?name="
                            + URLEncoder.encode(nameInput.getText().toString(), "UTF-8")
                            + "&mobile=" + URLEncoder.encode(mobileInput.getText().toString(), "UTF-8")
                            + "&email=" + URLEncoder.encode(emailInput.getText().toString(), "UTF-8"));
                } catch (Exception ex) {
                    // If building the URL or sendRequest throws, the click only prints the stack
                    // trace and the user sees no message.
                    ex.printStackTrace();
                }
            }
        });
    }
}
