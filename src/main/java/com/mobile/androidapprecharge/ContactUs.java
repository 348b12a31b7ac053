/*
 * Shows the contact screen, filling the mobile and WhatsApp lines from MyPrefs; a missing key
 * gives an empty value, e.g. "Mobile: ".
 */
package com.mobile.androidapprecharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

public class ContactUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setTitle("Contact Us");

        // The same MyPrefs file that BaseRecharge reads and writes.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        ((TextView) findViewById(R.id.tvMobile)).setText("Mobile: " + prefs.getString("mobile", ""));
        ((TextView) findViewById(R.id.tvWhatsapp)).setText("WhatsApp: " + prefs.getString("whatsapp", ""));
    }
}
