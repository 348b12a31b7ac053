/*
 * Shows a consent screen that the user must accept before continuing. The terms text gets two
 * clickable phrases, and both open ActivityTermAndPrivacy. The checkbox listener keeps
 * termsAccepted in step with the box, and the start click reads that flag, so the start view only
 * returns RESULT_OK to the caller and closes while the box is ticked.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allmagicrcmobileneco.app.R;

public class StartPrivacyActivity extends AppCompatActivity {
    /**
     * Starts false, so tapping start does nothing until the checkbox is ticked.
     */
    boolean termsAccepted=false;


    ClickableSpan termsSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(StartPrivacyActivity.this, ActivityTermAndPrivacy.class));
        }

    };

    ClickableSpan privacySpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(StartPrivacyActivity.this, ActivityTermAndPrivacy.class));
        }

    };

    /**
     * Links only the first occurrence of each phrase, pairing clickableValue[i] with
     * clickEvents[i]. Both arrays need the same length, and each phrase must appear verbatim in
     * wholeValue.
     */
    public void linkifyText(String wholeValue, TextView textView, String[] clickableValue, ClickableSpan[] clickEvents) {
        SpannableString str = new SpannableString(wholeValue);
        for (int i = 0; i < clickableValue.length; i++) {
            ClickableSpan click = clickEvents[i];
            String value =  clickableValue[i];
            int startIndexOfLink = wholeValue.indexOf(value);
            str.setSpan(click, startIndexOfLink,
                    startIndexOfLink + value.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A transparent highlight stops a tapped link from keeping a coloured background.
        textView.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the ClickableSpans never receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(str, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_privacy_layout);

        CheckBox start_checkbox1 = findViewById(R.id.start_checkbox1);
        TextView startbtn = findViewById(R.id.startbtn);
        TextView tvtandc = findViewById(R.id.tvtandc);
        // Matching is case-sensitive, so these phrases must match the terms_and_policy string
        // exactly.
        linkifyText(getString(R.string.terms_and_policy), tvtandc, new String[]{"Terms of Service", "Privacy Policy"},
                new ClickableSpan[]{termsSpan, privacySpan});

        start_checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    termsAccepted = true;
                }
                else
                {
                    termsAccepted = false;
                }
            }
        });

        startbtn.setOnClickListener(view -> {
            if (termsAccepted) {
                // Any other way out of the screen leaves the default RESULT_CANCELED for the
                // caller.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
