/*
 * Robolectric tests that log in through the shared login helper, then drive the Dashboard's home
 * grid, navigation drawer, back handling, logout dialog and the profile, PIN and password screens.
 * The private helpers find a grid tile by its label or fire a drawer menu item, then return the
 * Intent the Dashboard started, so each check compares a target class or extra. State flows
 * through the backend's user records, its request log and the "MyPrefs" preferences, which later
 * steps and later logins read back. Each test starts from a fresh login, because the base class
 * resets the backend before every test.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allmagicrcmobileneco.app.R;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// The Dashboard (drawer, home tiles, logout) and the account screens
public class DashboardJobTest extends JobTestBase {

    /**
     * Sets the text directly, with no key events, and fails with a ClassCastException if the id is
     * not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns only once a my_dialog message is showing, because dialogText polls the main looper
     * for up to ten seconds. This covers both backend answers and local validation messages.
     */
    private static String submit(Activity a) {
        click(a.findViewById(R.id.bttnSubmit));
        return dialogText();
    }

    /**
     * Matches adapter items by equality with the label and clicks with a null view. The result can
     * be null when the tile opens a dialog or waits on a network call. getNextStartedActivity
     * consumes the intent, so each call sees only intents started since the last one.
     */
    private static Intent tile(Dashboard dashboard, String name) {
        GridView grid = dashboard.findViewById(R.id.gridHome);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i).equals(name)) {
                grid.performItemClick(null, i, i);
                return shadowOf(dashboard).getNextStartedActivity();
            }
        }
        // A missing label fails the test here instead of returning null, which would be mistaken
        // for a tile that starts nothing.
        throw new AssertionError("no tile " + name);
    }

    private static Intent drawerItem(Dashboard dashboard, int id) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        // Runs the item's handler as if tapped, without opening the drawer first.
        nav.getMenu().performIdentifierAction(id, 0);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    private static String header(Dashboard dashboard, int id) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        // The drawer's single header view sits at index 0, and the user fields are looked up
        // inside it.
        return ((TextView) nav.getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsUserAndOpensEveryTileAndDrawerItem() {
        Dashboard dashboard = login("9000000001", "pass123");
        assertEquals("Ravi Kumar", header(dashboard, R.id.tvName));
        assertEquals("ravi@example.com", header(dashboard, R.id.tvSubtitle));
        assertEquals("Retailer", header(dashboard, R.id.tvUsertype));
        assertEquals("9000000001", header(dashboard, R.id.tvUserName));
        // The profile image URL is stored after a later asynchronous call, so it is polled for
        // instead of read at once.
        waitUntil(() -> prefs.contains("ProfileImage"));
        assertTrue(prefs.getString("ProfileImage", "").endsWith("/logo/profile1.png"));

        // Every one of these sixteen labels opens the same operator screen, and only the
        // "rechargetype" extra, equal to the label, tells them apart.
        for (String type : new String[]{"Prepaid", "FASTag", "DTH", "Data Card", "Postpaid", "Electricity",
                "Book A Cylinder", "Piped Gas", "Insurance", "Landline", "Broadband", "DTH Connection", "Water",
                "Loan", "Cable TV", "Municipal Tax"}) {
            Intent intent = tile(dashboard, type);
            assertEquals(SelectOperatorFilter.class.getName(), intent.getComponent().getClassName());
            assertEquals(type, intent.getStringExtra("rechargetype"));
        }
        assertEquals(ActivityGooglePlay.class.getName(), tile(dashboard, "Google Play").getComponent().getClassName());
        assertEquals(SearchTransaction.class.getName(), tile(dashboard, "Search Transaction").getComponent().getClassName());
        assertEquals(ComplainHistory.class.getName(), tile(dashboard, "Complaints").getComponent().getClassName());
        assertEquals(ActivitySetComm.class.getName(), tile(dashboard, "Set Commission").getComponent().getClassName());
        assertEquals(ActivityDmtSlabDetails.class.getName(), tile(dashboard, "DMT Slab").getComponent().getClassName());

        assertEquals(EditProfile.class.getName(), drawerItem(dashboard, R.id.nav_profile).getComponent().getClassName());
        // The header's edit link is a second route to EditProfile besides the menu item.
        click(((NavigationView) dashboard.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.editprofilelink));
        assertEquals(EditProfile.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ChangePwd.class.getName(), drawerItem(dashboard, R.id.nav_changepwd).getComponent().getClassName());
        assertEquals(ChangePin.class.getName(), drawerItem(dashboard, R.id.nav_changepin).getComponent().getClassName());
        Intent toll = drawerItem(dashboard, R.id.nav_mobile_toll_free);
        assertEquals(SelectOperatorTollfree.class.getName(), toll.getComponent().getClassName());
        assertEquals("Mobile", toll.getStringExtra("rechargetype"));
        // The DTH item starts the same toll-free screen as the mobile one, so only its extra is
        // checked.
        assertEquals("DTH", drawerItem(dashboard, R.id.nav_dth_toll_free).getStringExtra("rechargetype"));
        assertEquals(AboutUs.class.getName(), drawerItem(dashboard, R.id.nav_about).getComponent().getClassName());
        assertEquals(ActivityTermAndPrivacy.class.getName(), drawerItem(dashboard, R.id.nav_privacy_policy).getComponent().getClassName());
        // ContactUs is built from the exact intent the drawer started, so it sees the same extras.
        ContactUs contact = Robolectric.buildActivity(ContactUs.class, drawerItem(dashboard, R.id.nav_contact)).setup().get();
        assertEquals("Mobile: 9000012345", ((TextView) contact.findViewById(R.id.tvMobile)).getText().toString());
        assertEquals("WhatsApp: 9000012345", ((TextView) contact.findViewById(R.id.tvWhatsapp)).getText().toString());
    }

    @Test
    public void setCommissionTileAndTollFreeItemsFollowTheUserType() {
        Dashboard admin = login("9000000002", "admin123");
        // For this user type the tile starts nothing at once. ActivitySetCommAdmin opens only
        // after the backend answers, which next waits for.
        assertNull(tile(admin, "Set Commission"));
        next(admin, ActivitySetCommAdmin.class);

        // leaving the Dashboard before the tile's call answers opens nothing, and does not crash
        ActivityController<Dashboard> left = Robolectric.buildActivity(Dashboard.class).setup();
        // The tile's call is in flight when the activity is paused, stopped and destroyed just
        // below.
        assertNull(tile(left.get(), "Set Commission"));
        left.pause().stop().destroy();
        // Idles the looper for one second of wall-clock time, so a late answer reaches the
        // destroyed Dashboard before the check that nothing was started.
        long answered = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > answered);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        Dashboard user2 = login("9000000003", "user123");
        NavigationView nav = user2.findViewById(R.id.nav_view);
        // For this third user the toll-free items are removed from the menu, so findItem returns
        // null, while contact stays.
        assertNull(nav.getMenu().findItem(R.id.nav_mobile_toll_free));
        assertNull(nav.getMenu().findItem(R.id.nav_dth_toll_free));
        assertNotNull(nav.getMenu().findItem(R.id.nav_contact));
    }

    @Test
    public void addBeneficiaryTileLooksUpTheSender() {
        Dashboard dashboard = login("9000000001", "pass123");
        // This tile opens an AlertDialog whose view is a mobile number field and starts no screen.
        assertNull(tile(dashboard, "Add Beneficiary"));
        AlertDialog ask = (AlertDialog) latestDialog();
        EditText mobile = (EditText) shadowOf(ask).getView();
        mobile.setText("9899999999");
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        // An unknown sender ends at a message dialog, and the assertion below confirms no screen
        // opened.
        assertEquals("Sender not found", dialogText());
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // The second attempt uses a known sender. The sender's mobile and id are stored in
        // preferences alongside opening ActivityAddbene2.
        tile(dashboard, "Add Beneficiary");
        ask = (AlertDialog) latestDialog();
        ((EditText) shadowOf(ask).getView()).setText("9811111111");
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        next(dashboard, ActivityAddbene2.class);
        assertEquals("9811111111", prefs.getString("sendermobile", null));
        assertEquals("S101", prefs.getString("senderid", null));
    }

    @Test
    public void backClosesTheDrawerFirstAndLogoutForgetsTheUser() {
        Dashboard dashboard = login("9000000001", "pass123");
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer with no animation, so it is open as soon as the looper
        // idles.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // With the drawer open, back closes it instead of finishing the activity, as the asserts
        // below check.
        dashboard.onBackPressed();
        // Robolectric draws no frames: let the closing slide finish as a frame would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's settle step, which a drawn frame would otherwise
        // call.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(dashboard.isFinishing());

        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Cancelling the logout confirmation keeps the stored username.
        click(latestDialog(), R.id.bttnCancel);
        assertFalse(dashboard.isFinishing());
        assertEquals("9000000001", prefs.getString("Username", null));
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Confirming clears the stored credentials, opens ActivityLogin and finishes the
        // Dashboard.
        click(latestDialog(), R.id.bttnSubmit);
        next(dashboard, ActivityLogin.class);
        assertTrue(dashboard.isFinishing());
        assertFalse(prefs.contains("Username"));
        assertFalse(prefs.contains("Password"));

        dashboard = login("9000000001", "pass123");
        // With the drawer closed, back finishes the Dashboard.
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void accountScreensChangeWhatTheBackendHolds() {
        Dashboard dashboard = login("9000000001", "pass123");
        waitUntil(() -> prefs.contains("ProfileImage"));
        // Drops the image from Picasso's memory cache, so EditProfile must fetch it again and the
        // request shows in the backend log.
        com.squareup.picasso.Picasso.get().invalidate(prefs.getString("ProfileImage", ""));

        EditProfile profile = Robolectric.buildActivity(EditProfile.class).setup().get();
        waitUntil(() -> backend.requests().contains("/logo/profile1.png"));
        assertEquals("Ravi Kumar", ((EditText) profile.findViewById(R.id.etName)).getText().toString());
        assertEquals("ravi@example.com", ((EditText) profile.findViewById(R.id.etEmail)).getText().toString());
        type(profile, R.id.etName, "Ravi K");
        type(profile, R.id.etEmail, "ravik@example.com");
        // The update reaches both the backend record and the cached email in preferences.
        assertEquals("Profile updated", submit(profile));
        assertEquals("Ravi K", backend.user("9000000001").get("Name"));
        assertEquals("ravik@example.com", prefs.getString("Email", null));

        ChangePin pin = Robolectric.buildActivity(ChangePin.class).setup().get();
        type(pin, R.id.etOldPin, "9999");
        type(pin, R.id.etNewPin, "5678");
        // The backend rejects a wrong old PIN, and the stored PIN changes only after the retry
        // with the right one.
        assertEquals("Invalid old PIN", submit(pin));
        type(pin, R.id.etOldPin, "1234");
        assertEquals("PIN changed", submit(pin));
        assertEquals("5678", backend.user("9000000001").get("PIN"));

        ChangePwd pwd = Robolectric.buildActivity(ChangePwd.class).setup().get();
        type(pwd, R.id.etNewPassword, "secret9");
        type(pwd, R.id.etConfirmPassword, "secret8");
        // A request count taken before the mismatch shows that the mismatch is caught on the
        // device, with no request sent.
        int before = backend.requests().size();
        assertEquals("Password and confirm password do not match", submit(pwd));
        assertEquals(before, backend.requests().size());
        type(pwd, R.id.etConfirmPassword, "secret9");
        assertEquals("Password changed", submit(pwd));
        assertEquals("secret9", prefs.getString("Password", null));

        // Logging in with the new password proves the backend holds it, and the header shows the
        // edited name.
        Dashboard again = login("9000000001", "secret9");
        assertEquals("Ravi K", header(again, R.id.tvName));
    }
}
