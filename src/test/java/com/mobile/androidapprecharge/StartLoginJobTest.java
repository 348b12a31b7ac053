/*
 * Walks the app's entry flow under Robolectric: StartActivity's consent check and routing, then
 * ActivityLogin's field checks, password toggle and login. It also covers the OTP step and the
 * Forgot, ForgotPin and register screens reached from the login links. start() builds
 * StartActivity and advances the main looper three seconds so any delayed work it posts has run.
 * The tests then follow started activities with next(), read dialog text with dialogText() and
 * check the preferences and backend state a login leaves.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Start, consent, login and the login screen's links
public class StartLoginJobTest extends JobTestBase {

    private static StartActivity start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Without idling the main looper, work that StartActivity posts with a delay would not
        // run, and no next activity would be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return start;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the dialog's text but leaves the dialog open; callers close it with its OK button
     * where that matters.
     */
    private static String submit(Activity a) {
        click(a.findViewById(R.id.bttnSubmit));
        return dialogText();
    }

    // Opens what the first (and second) clickable span of the text starts
    private static void clickSpans(Activity a, int textId, Class<? extends Activity> opens) {
        TextView tv = a.findViewById(textId);
        // Expects exactly two links. next() takes each started activity in turn, so the second
        // span's launch is checked on its own.
        ClickableSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.getText().length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (ClickableSpan span : spans) {
            span.onClick(tv);
            next(a, opens);
        }
    }

    @Test
    public void firstStartAsksConsentOnceThenLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears both preference files so that StartActivity behaves as on a first install.
        context.getSharedPreferences("MyPrefs2", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("MyPrefsUrl", Context.MODE_PRIVATE).edit().clear().commit();

        // Declining (Back on the consent screen) closes the app and asks again next time
        StartActivity start = start();
        // The consent screen is started for a result, and that result decides whether the app goes
        // on.
        Intent consent = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(StartPrivacyActivity.class.getName(), consent.getComponent().getClassName());
        // A cancelled result finishes StartActivity. The next start() must ask again, which the
        // following lines check.
        shadowOf(start).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());

        start = start();
        // After a start, the base URL points at the backend on the local loopback address.
        assertTrue(ServerConfig.getBaseUrl(context).startsWith("http://127.0.0.1:"));
        consent = shadowOf(start).getNextStartedActivityForResult().intent;
        StartPrivacyActivity privacy = Robolectric.buildActivity(StartPrivacyActivity.class, consent).setup().get();
        clickSpans(privacy, R.id.tvtandc, ActivityTermAndPrivacy.class);
        // With the checkbox unticked, the start button leaves the consent screen open.
        click(privacy.findViewById(R.id.startbtn));
        assertFalse(privacy.isFinishing());
        ((CheckBox) privacy.findViewById(R.id.start_checkbox1)).setChecked(true);
        click(privacy.findViewById(R.id.startbtn));
        assertTrue(privacy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        // Handing RESULT_OK back to StartActivity makes it open the login screen.
        shadowOf(start).receiveResult(consent, Activity.RESULT_OK, null);
        next(start, ActivityLogin.class);

        // A third start goes straight to login, so the consent is remembered.
        next(start(), ActivityLogin.class);
    }

    @Test
    public void rememberedUserStartsAtDashboard() {
        // Saved credentials with Remember set to "On" skip the login screen.
        prefs.edit().putString("Username", "9000000001").putString("Password", "pass123")
                .putString("Usertype", "Retailer").putString("Remember", "On").commit();
        next(start(), Dashboard.class);
    }

    @Test
    public void loginChecksFieldsAndPasswordThenStoresProfile() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        click(login.findViewById(R.id.bttnLogin));
        CustomTextInputLayout userLayout = login.findViewById(R.id.CustomTextInputLayout);
        CustomTextInputLayout passLayout = login.findViewById(R.id.CustomTextInputLayout2);
        // An empty username shows its error on the layout. Typing clears it before the password is
        // checked.
        assertEquals("Please enter username", userLayout.getError());
        type(login, R.id.etUsername, "9000000001");
        assertNull(userLayout.getError());
        click(login.findViewById(R.id.bttnLogin));
        assertEquals("Please enter password", passLayout.getError());

        // the eye shows the password, and hides it again
        EditText password = login.findViewById(R.id.etPassword);
        // Each click on the eye toggles between showing the password and masking it.
        click(login.findViewById(R.id.imgPassword));
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login.findViewById(R.id.imgPassword));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        type(login, R.id.etPassword, "wrong");
        click(login.findViewById(R.id.bttnLogin));
        // A rejected login shows the backend's message and starts no activity.
        assertEquals("Invalid username or password", dialogText());
        assertNull(shadowOf(login).peekNextStartedActivity());

        type(login, R.id.etPassword, "pass123");
        ((CheckBox) login.findViewById(R.id.chkRemember)).setChecked(true);
        click(login.findViewById(R.id.bttnLogin));
        next(login, Dashboard.class);
        // requests() holds each call's decoded parameters, including a form body, while uris()
        // holds only the path and URL query. Together these show that the password and token are
        // sent, but never in the URL.
        assertTrue(backend.requests().contains("/login.aspx?UserName=9000000001&Password=pass123&update=true&token="
                + FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken()));
        assertTrue(backend.uris().stream().noneMatch(uri -> uri.contains("Password")));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // update=true makes the backend store this device's token on the user.
        assertEquals(token, backend.user("9000000001").get("Token"));
        assertEquals("Ravi Kumar", prefs.getString("Name", null));
        assertEquals("ravi@example.com", prefs.getString("Email", null));
        assertEquals("Retailer", prefs.getString("Usertype", null));
        assertEquals("5000.00", prefs.getString("Balance", null));
        // pinsecurity, mobile and whatsapp come from the login reply, not from what was typed.
        assertEquals("on", prefs.getString("pinsecurity", null));
        assertEquals("9000012345", prefs.getString("mobile", null));
        assertEquals("9000012345", prefs.getString("whatsapp", null));
        assertEquals("pass123", prefs.getString("Password", null));
        assertEquals("On", prefs.getString("Remember", null));
    }

    @Test
    public void otpUserVerifiesThenLogsIn() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.etUsername, "9000000004");
        type(login, R.id.etPassword, "otp123");
        click(login.findViewById(R.id.bttnLogin));
        // This user needs an OTP, so login opens OtpClass instead of the Dashboard.
        OtpClass otp = next(login, OtpClass.class);

        type(otp, R.id.etOTP, "111111");
        // A wrong OTP shows "Invalid OTP" and keeps the screen open for another try.
        assertEquals("Invalid OTP", submit(otp));
        click(latestDialog(), R.id.buttonOk);
        assertFalse(otp.isFinishing());

        type(otp, R.id.etOTP, "654321");
        assertEquals("OTP verified", submit(otp));
        click(latestDialog(), R.id.buttonOk);
        assertTrue(otp.isFinishing());

        // After the OTP is verified for this device's token, the same login is accepted.
        click(login.findViewById(R.id.bttnLogin));
        next(login, Dashboard.class);
        assertEquals("Meena Iyer", prefs.getString("Name", null));
    }

    @Test
    public void loginLinksOpenTheirScreensAndEachDoesItsJob() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        clickSpans(login, R.id.tvtandc, ActivityTermAndPrivacy.class);

        click(login.findViewById(R.id.tvForgot));
        Forgot forgot = next(login, Forgot.class);
        type(forgot, R.id.etUsername, "9999999999");
        // A username the backend doesn't know is refused; a known one gets the password message.
        assertEquals("User not found", submit(forgot));
        type(forgot, R.id.etUsername, "9000000001");
        assertEquals("Password sent to your registered mobile", submit(forgot));

        click(login.findViewById(R.id.tvForhotPin));
        ForgotPin forgotPin = next(login, ForgotPin.class);
        type(forgotPin, R.id.etUsername, "9000000001");
        type(forgotPin, R.id.etPassword, "wrong");
        // ForgotPin checks the password before it answers.
        assertEquals("Invalid username or password", submit(forgotPin));
        type(forgotPin, R.id.etPassword, "pass123");
        assertEquals("PIN sent to your registered mobile", submit(forgotPin));

        click(login.findViewById(R.id.tvRegister));
        AcitivityRegister register = next(login, AcitivityRegister.class);
        type(register, R.id.etName, "Kiran Das");
        type(register, R.id.etMobile, "9000000001");
        type(register, R.id.etEmail, "kiran@example.com");
        // A mobile number that is already a username cannot register again.
        assertEquals("Mobile number already registered", submit(register));
        type(register, R.id.etMobile, "9123400000");
        // The reply starts with "Registration successful" and then gives the new password and PIN,
        // so only its start is compared.
        assertTrue(submit(register).startsWith("Registration successful"));
        click(latestDialog(), R.id.buttonOk);
        assertTrue(register.isFinishing());
        assertEquals("Kiran Das", backend.user("9123400000").get("Name"));
        // "welcome1" is the password the registration gave, and logging in with it loads the email
        // typed at registration.
        login("9123400000", "welcome1");
        assertEquals("kiran@example.com", prefs.getString("Email", null));
    }
}
