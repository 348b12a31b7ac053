/*
 * Shows the terms and privacy layout under a fixed title and has no logic beyond setting the view.
 */
package com.mobile.androidapprecharge;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

public class ActivityTermAndPrivacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_and_privacy);
        setTitle("Terms and Privacy Policy");
    }
}
