/*
 * Runs the splash screen: it fetches a server URL from a Firestore document into the MyPrefsUrl
 * preferences while a timer holds the splash for two seconds. The timer and the URL request each
 * set their own flag and call proceedIfReady, which moves on only once both flags are set,
 * whatever order they finish in. If no privacy acceptance is stored, it first shows a privacy
 * screen for a result and records acceptance. Otherwise it goes to the dashboard for a remembered
 * login, or to the login screen.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.allmagicrcmobileneco.app.R;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class StartActivity extends AppCompatActivity {

    private ImageView logoBlur;
    /**
     * Three separate stores: MyPrefs holds the login data, MyPrefs2 the privacy acceptance, and
     * MyPrefsUrl the server URL.
     */
    SharedPreferences prefs, urlPrefs, privacyPrefs;
    /**
     * Both flags start false and are set by their own events; navigation waits for both.
     */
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

        // Reads the Url document in the Users collection and stores its field under the key Url.
        DocumentReference docIdRef = FirebaseFirestore.getInstance().collection("Users").document("Url");
        Task<DocumentSnapshot> urlTask = docIdRef.get();
        urlTask.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {

                    try {
                        DocumentSnapshot document = task.getResult();
                        // If the field is absent, get returns null and toString throws, which the
                        // catch below reports as a toast.
                        String urlValue = document.get("allmagicmobilecomUrl").toString();

                        // commit writes synchronously, so the new URL is stored before
                        // proceedIfReady can start the next screen.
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
        urlTask.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(StartActivity.this, ""+e.getMessage(), Toast.LENGTH_LONG).show();
                // go on with the URL stored last time; each call reports its own failure
                urlFetched = true;
                proceedIfReady();
            }
        });

        // The delayed runnable and the task listeners all run on the main thread, so the two flags
        // are never set concurrently.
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

    /**
     * Called by both events; only the call that finds both flags set navigates. A missing Privacy
     * value means the policy has not been accepted yet, so the privacy screen opens with
     * permissionRequestCode and its result returns to onActivityResult.
     */
    public void proceedIfReady() {
        if (splashDone && urlFetched) {
            if ("".equalsIgnoreCase(privacyPrefs.getString("Privacy", ""))) {
                startActivityForResult(new Intent(StartActivity.this, StartPrivacyActivity.class), permissionRequestCode);
            } else {
                navigateToNextScreen();
            }
        }
    }

    public void navigateToNextScreen() {

        // Dashboard is chosen only when a Username exists and Remember is exactly On; a stored
        // user with Remember Off goes to login. finish() removes the splash from the back stack so
        // Back does not return to it.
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
        // Acceptance is stored as on so later launches skip the privacy screen; any other result
        // or request code closes the splash without moving on.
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
