package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;

// The host's part for every job test: the backend stand-in, Picasso's provider, and the backend URL
// that StartActivity stores from Firestore (consent given), so a job test can begin at login.
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    /**
     * Created fresh before each test.
     */
    protected BackendServer backend;
    protected SharedPreferences prefs;

    @Before
    public void startHost() {
        backend = BackendServer.start();
        // Reset every test so no test depends on data another one changed.
        backend.reset();
        // Picasso.get() takes its context from this provider, so it must be set up before any
        // screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Stores the backend base URL the screens read from "MyPrefsUrl".
        context.getSharedPreferences("MyPrefsUrl", Context.MODE_PRIVATE).edit()
                .putString("Url", com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("Users")
                        .document("Url").get().getResult().get("allmagicmobilecomUrl").toString()).commit();
        context.getSharedPreferences("MyPrefs2", Context.MODE_PRIVATE).edit().putString("Privacy", "on").commit();
    }

    // Runs the main looper until the condition holds (background HTTP calls post back to it),
    // moving its clock on a little each round, so delayed posts such as Picasso's batches run too
    protected static void waitUntil(BooleanSupplier condition) {
        // Wall-clock deadline of ten seconds; a condition still false by then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moves the looper clock 10 ms each round so delayed posts come due, not just queued
            // ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives background threads real time to finish their HTTP calls between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Waits for the activity to start the next screen, checks its class and starts it
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peeks so the intent stays queued for the get below.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new screen is built with the intent, so its extras reach it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // Logs in through the login screen and returns the Dashboard it opens
    protected static Dashboard login(String user, String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((TextView) login.findViewById(R.id.etUsername)).setText(user);
        ((TextView) login.findViewById(R.id.etPassword)).setText(password);
        // No idle here; next() waits for the screen the login answer starts.
        login.findViewById(R.id.bttnLogin).performClick();
        return next(login, Dashboard.class);
    }

    // Text of the my_dialog message the screens show, once one is showing
    protected static String dialogText() {
        waitUntil(() -> messageView() != null);
        return messageView().getText().toString();
    }

    private static TextView messageView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, or one without a window, counts as nothing showing, so an old
        // message is never read.
        if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null) {
            return null;
        }
        // Null when the latest dialog is not a my_dialog, which keeps waitUntil waiting.
        return dialog.getWindow().getDecorView().findViewById(R.id.tvDialogText);
    }

    protected static void click(View view) {
        assertNotNull(view);
        view.performClick();
        // Runs what the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Dialog dialog, int id) {
        click(dialog.getWindow().getDecorView().findViewById(id));
    }

    // Clicks the confirm dialog's submit button and enters the PIN (null: no PIN dialog expected)
    protected static void submit(int submitId, String pin) {
        click(latestDialog(), submitId);
        if (pin != null) {
            // The PIN dialog is the one the confirm click opened; etRemarks2 is its input.
            Dialog pinDialog = latestDialog();
            ((TextView) pinDialog.findViewById(R.id.etRemarks2)).setText(pin);
            click(pinDialog, R.id.bttnOK);
        }
    }

    protected static Dialog latestDialog() {
        // Idles first so a dialog shown through a post is already there.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
