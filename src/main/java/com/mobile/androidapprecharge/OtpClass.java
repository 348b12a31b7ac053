/*
 * OTP screen: it sends otpverify.aspx with the Username and Password passed in the launching
 * Intent, not from preferences, together with the typed OTP and ActivityLogin.deviceToken. The
 * request goes through AccountForm.sendRequest.
 */
package com.mobile.androidapprecharge;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allmagicrcmobileneco.app.R;

import java.net.URLEncoder;

public class OtpClass extends AccountForm {

    EditText otpInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("OTP Verification");

        otpInput = findViewById(R.id.etOTP);
        Button submitButton = findViewById(R.id.bttnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A missing "Username" or "Password" extra gives null, and URLEncoder.encode
                    // then throws; the catch below absorbs it and nothing is sent.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "otpverify.aspx?UserName="
                            + URLEncoder.encode(getIntent().getStringExtra("Username"), "UTF-8")
                            + "&Password=" + URLEncoder.encode(getIntent().getStringExtra("Password"), "UTF-8")
                            + "&OTP=" + URLEncoder.encode(otpInput.getText().toString(), "UTF-8")
                            + "&token=" + ActivityLogin.deviceToken);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
