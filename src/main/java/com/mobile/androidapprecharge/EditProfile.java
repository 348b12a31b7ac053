/*
 * Profile editor: it fills name and email from "MyPrefs" and loads the stored ProfileImage with
 * Picasso. Submit sends editprofile.aspx with the stored credentials and the edited fields. The
 * onSuccess override writes the two fields back under the same keys, so the next time the screen
 * opens it shows the new values.
 */
package com.mobile.androidapprecharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

public class EditProfile extends AccountForm {

    EditText nameInput, emailInput;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Edit Profile");

        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        nameInput = findViewById(R.id.etName);
        emailInput = findViewById(R.id.etEmail);
        ImageView profileImageView = findViewById(R.id.imageView);
        // The default "" leaves the fields empty when nothing has been stored yet.
        nameInput.setText(prefs.getString("Name", ""));
        emailInput.setText(prefs.getString("Email", ""));
        String profileImage = prefs.getString("ProfileImage", "");
        // An empty string means there is no stored image, and Picasso is not called, so the
        // ImageView keeps its layout default.
        if (!profileImage.equals("")) {
            Picasso.get().load(profileImage).into(profileImageView);
        }
        Button submitButton = findViewById(R.id.bttnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The name and email are sent as typed, UTF-8 encoded, including empty values.
                    sendRequest(ServerConfig.getBaseUrl(getApplicationContext()) + "editprofile.aspx?UserName="
                            + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                            + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8")
                            + "&name=" + URLEncoder.encode(nameInput.getText().toString(), "UTF-8")
                            + "&email=" + URLEncoder.encode(emailInput.getText().toString(), "UTF-8"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    void onSuccess() {
        // These are the same keys read in onCreate, so the saved profile round-trips. commit
        // writes synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Name", nameInput.getText().toString());
        editor.putString("Email", emailInput.getText().toString());
        editor.commit();
    }
}
