/*
 * Shows the fixed About Us screen: it inflates its layout and sets the title, and holds no state
 * or other behaviour.
 */
package com.mobile.androidapprecharge;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

public class AboutUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setTitle("About Us");
    }
}
