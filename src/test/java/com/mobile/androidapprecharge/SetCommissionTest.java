package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

// Set Commission, the retailer's screen and the administrator's
public class SetCommissionTest extends JobTestBase {

    // The shown row of that operator, once the rows are there
    private static View row(Activity a, String operator) {
        return row(a, operator, 0);
    }

    // The same, scrolled to its position each round, as a reply that lands late sets the list again
    private static View row(Activity a, String operator, int position) {
        RecyclerView list = a.findViewById(R.id.recyclerview);
        waitUntil(() -> {
            if (list.getVisibility() == View.VISIBLE && find(list, operator) != null) {
                return true;
            }
            // find() searches only the rows currently attached, so a row out of view is never
            // matched until the list is scrolled to it.
            list.scrollToPosition(position);
            return false;
        });
        return find(list, operator);
    }

    /**
     * Searches only the attached child rows, not the whole adapter. Gives null when no shown row
     * has that operator.
     */
    private static View find(RecyclerView list, String operator) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvOperator)).getText().toString().equals(operator)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    // Picks the choice once the rows of the one picked before are shown
    private static void pick(Activity a, int spinnerId, String choice) {
        Spinner spinner = a.findViewById(spinnerId);
        // Also waits for the list to be visible, so a choice is not made while the rows of the
        // previous choice are still loading.
        waitUntil(() -> a.findViewById(R.id.recyclerview).getVisibility() == View.VISIBLE && index(spinner, choice) >= 0);
        spinner.setSelection(index(spinner, choice));
    }

    private static int index(Spinner spinner, String choice) {
        // A spinner with no adapter yet counts as having no choices, so the result is -1 and the
        // wait goes on.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(choice)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * chargeType is a spinner position. The saved requests show 1 sends Percentage and 2 sends Rs,
     * while 0 leaves no charge type and is refused.
     */
    private static void save(View row, String commission, int chargeType) {
        ((EditText) row.findViewById(R.id.etCommission)).setText(commission);
        spinner(row, R.id.spChargeType).setSelection(chargeType);
        click(row.findViewById(R.id.bttnSave));
    }

    @Test
    public void aRetailerSavesACommissionRowThatTheNextLoadShows() {
        login("9000000001", "pass123");
        ActivitySetComm a = Robolectric.buildActivity(ActivitySetComm.class).setup().get();
        pick(a, R.id.spUsertype, "User2");
        pick(a, R.id.spCommPackage, "User2 Basic");
        View vi = row(a, "Vi");
        assertEquals("1.00", text(vi, R.id.etCommission));
        assertEquals("Rs", spinner(vi, R.id.spChargeType).getSelectedItem());
        // Profit is margin minus commission. A commission of 1.00 with a profit of 1.00 means a
        // margin of 2.00, so the 1.25 saved below leaves 0.75.
        assertEquals("Your Profit : 1.00", text(vi, R.id.tvProfit));

        save(vi, "1.25", 1);
        assertEquals("Commission updated", dialogText());
        // requests() holds decoded parameters. packageid 3 and Id 302 are the backend's ids for
        // User2 Basic and its Vi row.
        assertTrue(backend.requests().contains("/setcomm.aspx?UserName=9000000001&Password=pass123&packageid=3"
                + "&commandtype=set&Id=302&setper=1.25&Chargetype=Percentage"));

        // A new screen loads again from the backend, so the values below prove the save reached
        // the server.
        ActivitySetComm again = Robolectric.buildActivity(ActivitySetComm.class).setup().get();
        View vi2 = row(again, "Vi");
        assertEquals("1.25", text(vi2, R.id.etCommission));
        assertEquals("Percentage", spinner(vi2, R.id.spChargeType).getSelectedItem());
        assertEquals("Your Profit : 0.75", text(vi2, R.id.tvProfit));
    }

    // The administrator's Set Commission tile: it loads the backend's APIs, then opens the screen
    private static ActivitySetCommAdmin openAdmin(Dashboard dashboard) {
        GridView grid = dashboard.findViewById(R.id.gridHome);
        // The tile is found by its name in HomeFragment.TILES, so reordering the tiles does not
        // break this.
        grid.performItemClick(null, Arrays.asList(HomeFragment.TILES).indexOf("Set Commission"), 0);
        ActivitySetCommAdmin a = next(dashboard, ActivitySetCommAdmin.class);
        pick(a, R.id.spUsertype, "Retailer");
        pick(a, R.id.spCommPackage, "Retailer Standard");
        return a;
    }

    @Test
    public void anAdministratorSavesARowWithItsApiChoices() {
        Dashboard dashboard = login("9000000002", "admin123");
        ActivitySetCommAdmin a = openAdmin(dashboard);
        assertTrue(backend.requests().contains("/getapi.aspx?UserName=9000000002&Password=admin123"));
        View airtel = row(a, "Airtel");
        // Three choices, with "Select" at position 0. The requests below show position n sends api
        // id n, and "Select" sends 0.
        assertEquals(3, spinner(airtel, R.id.spApi1).getCount());
        assertEquals("API1", spinner(airtel, R.id.spApi1).getSelectedItem());
        assertEquals("API2", spinner(airtel, R.id.spApi2).getSelectedItem());
        assertEquals("Select", spinner(airtel, R.id.spApi3).getSelectedItem());

        // Position 2 sends api1=2, which shows as API2 on the next load.
        spinner(airtel, R.id.spApi1).setSelection(2);
        save(airtel, "2.40", 1);
        assertEquals("Commission updated", dialogText());
        assertTrue(backend.requests().contains("/setcomm.aspx?UserName=9000000002&Password=admin123&packageid=1"
                + "&commandtype=setadmin&Id=101&api1=2&api2=2&api3=0&api4=0&api5=0&setper=2.40&Chargetype=Percentage"));
        // Jio is searched with position 1, so the list scrolls to it again if a late reply resets
        // the list.
        save(row(a, "Jio", 1), "1.80", 2);
        assertEquals("Commission updated", dialogText());
        assertTrue(backend.requests().contains("/setcomm.aspx?UserName=9000000002&Password=admin123&packageid=1"
                + "&commandtype=setadmin&Id=102&api1=1&api2=0&api3=0&api4=0&api5=0&setper=1.80&Chargetype=Rs"));

        ActivitySetCommAdmin again = openAdmin(dashboard);
        View airtel2 = row(again, "Airtel");
        assertEquals("2.40", text(airtel2, R.id.etCommission));
        assertEquals("API2", spinner(airtel2, R.id.spApi1).getSelectedItem());
        assertEquals("API2", spinner(airtel2, R.id.spApi2).getSelectedItem());
        View jio = row(again, "Jio", 1);
        assertEquals("Rs", spinner(jio, R.id.spChargeType).getSelectedItem());
        assertEquals("API1", spinner(jio, R.id.spApi1).getSelectedItem());
        assertEquals("Select", spinner(jio, R.id.spApi2).getSelectedItem());
    }

    @Test
    public void aRowWithoutChargeTypeIsRefusedAndKeptAsItWas() {
        login("9000000001", "pass123");
        ActivitySetComm a = Robolectric.buildActivity(ActivitySetComm.class).setup().get();
        View airtel = row(a, "Airtel");
        // Position 0 is no charge type, so the backend refuses the save.
        save(airtel, "1.90", 0);
        assertEquals("Please select charge type", dialogText());

        View airtel2 = row(Robolectric.buildActivity(ActivitySetComm.class).setup().get(), "Airtel");
        // A new screen still shows the stored 1.50 and Percentage, so the refused save changed
        // nothing.
        assertEquals("1.50", text(airtel2, R.id.etCommission));
        assertEquals("Percentage", spinner(airtel2, R.id.spChargeType).getSelectedItem());
    }
}
