/*
 * Change-password screen: it first checks locally that the new and confirm fields match, then
 * sends changepassword.aspx with the stored Username and Password and the new password. The
 * onSuccess override writes the new password back to "MyPrefs", so every later request built from
 * the stored "Password" carries the new value.
 */
package com.mobile.androidapprecharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allmagicrcmobileneco.app.R;

import java.net.URLEncoder;

public class ChangePwd extends AccountForm {

    EditText newPasswordInput, confirmPasswordInput;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Change Password");

        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        newPasswordInput = findViewById(R.id.etNewPassword);
        confirmPasswordInput = findViewById(R.id.etConfirmPassword);
        Button submitButton = findViewById(R.id.bttnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The comparison is exact and case-sensitive. Two empty fields count as a match
                // and go on to the request.
                if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    showMessageDialog("Password and confirm password do not match", false);
                    // On a mismatch the method returns here, so no request is made.
                    return;
                }
                try {
                    // The "Password" parameter is the stored current password, not anything typed;
                    // only newpassword comes from the form.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "changepassword.aspx?UserName="
                            + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                            + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8")
                            + "&newpassword=" + URLEncoder.encode(newPasswordInput.getText().toString(), "UTF-8"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    void onSuccess() {
        // It stores the field's text as it is when onSuccess runs, which is the same text that was
        // sent unless the field was edited in between.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Password", newPasswordInput.getText().toString());
        // commit writes synchronously, so the new password is saved before any following request
        // reads it.
        editor.commit();
    }
}
