package com.mobile.androidapprecharge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.e_2;

import b.a.a.b.i.d_2;
import b.a.a.b.i.i;

import com.allmagicrcmobileneco.app.R;
import com.google.firebase.firestore.f_2;
import com.google.firebase.firestore.g;
import com.google.firebase.firestore.j;

public class StartActivity extends e_2 {

    private ImageView logoBlur;
    SharedPreferences prefs, urlPrefs, privacyPrefs;
    boolean splashDone = false;
    boolean urlFetched = false;
    private static int splashDelayMs = 2000;

    //Declare whatever request code you want
    private int permissionRequestCode = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        logoBlur = findViewById(R.id.logo);

        prefs = getSharedPreferences(
                "MyPrefs", MODE_PRIVATE);
        privacyPrefs = getSharedPreferences(
                "MyPrefs2", MODE_PRIVATE);
        urlPrefs = getSharedPreferences(
                "MyPrefsUrl", MODE_PRIVATE);

        f_2 docIdRef = j.f().a("Users").a("Url");
        i<g> urlTask = docIdRef.d();
        urlTask.b(new d_2<g>() {
            @Override
            public void a(i<g> task) {
                if (task.p()) {

                    try {
                        g document = task.l();
                        String urlValue = document.e("allmagicmobilecomUrl").toString();

                        SharedPreferences.Editor editor = urlPrefs.edit();
                        editor.putString("Url",
                                urlValue);

                        // Commit the edits!
                        editor.commit();

                        urlFetched = true;
                        proceedIfReady();

                    } catch (Exception e) {
                        Toast.makeText(StartActivity.this, ""+e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
        urlTask.d(new b.a.a.b.i.e_2() {
            @Override
            public void d(Exception e) {
                Toast.makeText(StartActivity.this, ""+e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashDone = true;
                proceedIfReady();
            }
        }, splashDelayMs);

        // load the animation
        Animation myanim = AnimationUtils.loadAnimation(this, R.anim.mysplashanimation);
// start the animation
        logoBlur.startAnimation(myanim);

    }

    public void proceedIfReady() {
        if (splashDone && urlFetched) {
            if ("".equalsIgnoreCase(urlPrefs.getString("Agree", ""))) {
                startActivityForResult(new Intent(StartActivity.this, ActivityPermission2.class), permissionRequestCode);
            } else {
                navigateToNextScreen();
            }
        }
    }

    public void navigateToNextScreen() {

        if (prefs.contains("Username") && prefs.getString("Remember", "").equals("On")) {
            finish();
            Intent intent = new Intent(getApplicationContext(), Dashboard.class);
            startActivity(intent);
        } else {
            finish();
            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == permissionRequestCode && resultCode == Activity.RESULT_OK) {
            SharedPreferences.Editor editor = privacyPrefs.edit();
            editor.putString("Privacy",
                    "on");

            // Commit the edits!
            editor.commit();
            navigateToNextScreen();
        } else {
            finish();
        }

    }
}
