/*
 * Drives the operator grid and the recharge screens under Robolectric against the backend the base
 * class holds. Each test logs in, builds an activity, types into its fields and clicks, then reads
 * the confirm dialog's reply, the saved Balance preference, the backend's copy of the user and its
 * last recorded transaction. operators() opens the grid for one recharge type and waits for rows,
 * and next() follows the activity a click started. The assertions take USER's starting balance as
 * 5000.00.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Picking an operator, Google Play, and the recharge screens SelectOperatorFilter opens
public class OperatorRechargeTest extends RechargeTestBase {

    /**
     * Opens the grid the way the app does, with the recharge type as the "rechargetype" extra, and
     * returns it only once the adapter holds at least one row. Without that wait, getCount() and
     * tile() could still see an empty list.
     */
    private static SelectOperatorFilter operators(String rechargeType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectOperatorFilter.class)
                .putExtra("rechargetype", rechargeType);
        SelectOperatorFilter screen = Robolectric.buildActivity(SelectOperatorFilter.class, intent).setup().get();
        waitUntil(() -> grid(screen).getAdapter().getCount() > 0);
        return screen;
    }

    private static GridView grid(Activity screen) {
        return screen.findViewById(R.id.gridView);
    }

    /**
     * The grid's adapter items are BillItem objects, so a tile gives the operator's name, logo URL
     * and operator code.
     */
    private static BillItem tile(Activity screen, int position) {
        return (BillItem) grid(screen).getAdapter().getItem(position);
    }

    @Test
    public void operatorsOfTheTypeAreListedSearchedAndOpened() {
        login(USER, "pass123");
        SelectOperatorFilter screen = operators("Cable TV");
        // Cable TV has exactly two operators, listed in this order.
        assertEquals(2, grid(screen).getAdapter().getCount());
        assertEquals("Hathway", tile(screen, 0).getName());
        assertEquals("Den Networks", tile(screen, 1).getName());
        assertEquals(logo("DEN"), tile(screen, 1).getLogo());

        // The search box is the action view of the options-menu item, which the Robolectric shadow
        // exposes.
        SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menuSearch).getActionView();
        search.setQuery("zz", false);
        // "zz" matches no operator. "den" matches only Den Networks, so the filter ignores case.
        assertEquals(0, grid(screen).getAdapter().getCount());
        search.setQuery("den", false);
        assertEquals(1, grid(screen).getAdapter().getCount());
        // The GridView creates its child views only during layout, so getChildAt(0) would be null
        // without measure and layout.
        grid(screen).measure(0, 0);
        grid(screen).layout(0, 0, 1080, 1920);
        android.view.View row = grid(screen).getChildAt(0);
        assertEquals("Den Networks", ((TextView) row.findViewById(R.id.grid_item_title)).getText().toString());
        // The tile's image arrives after its logo URL is fetched, so the test waits for the
        // drawable.
        waitUntil(() -> ((ImageView) row.findViewById(R.id.grid_item_image)).getDrawable() != null);

        // Position 0 of the filtered list is Den Networks, not Hathway.
        grid(screen).performItemClick(row, 0, 0);
        // The title, image and opcode extras carry the tapped tile's data to CableTV, and
        // tvOperator shows the title.
        CableTV cableTV = next(screen, CableTV.class);
        assertEquals("Den Networks", cableTV.getIntent().getStringExtra("title"));
        assertEquals(logo("DEN"), cableTV.getIntent().getStringExtra("image"));
        assertEquals("DEN", cableTV.getIntent().getStringExtra("opcode"));
        assertEquals("Den Networks", ((TextView) cableTV.findViewById(R.id.tvOperator)).getText().toString());
    }

    @Test
    public void googlePlayIsRechargedAfterConfirmAndPin() {
        login(USER, "pass123");
        ActivityGooglePlay screen = Robolectric.buildActivity(ActivityGooglePlay.class).setup().get();
        type(screen, R.id.etMobile, "9876543210");
        type(screen, R.id.etAmount, "100");
        click(screen.findViewById(R.id.bttnRecharge));
        // The Google Play dialog's submit button is bttnSubmit1, unlike bttnSubmit on the other
        // recharge screens.
        assertEquals("Recharge successful, Txn Id 1005", confirm(R.id.bttnSubmit1, "1234"));

        // 5000.00 - 100 = 4900.00, stored both in the app's preferences and on the backend.
        assertEquals("4900.00", prefs.getString("Balance", null));
        assertEquals("4900.00", backend.user(USER).get("Balance"));
        Map<String, String> txn = lastTransaction();
        assertEquals("Google Play", txn.get("RechargeType"));
        assertEquals("GPR", txn.get("OperatorCode"));
        assertEquals("9876543210", txn.get("Number"));
        // After a successful recharge the mobile field is emptied.
        assertEquals("", ((TextView) screen.findViewById(R.id.etMobile)).getText().toString());
    }

    @Test
    public void eachRechargeScreenRechargesWithItsType() {
        login(USER, "pass123");
        // Each entry pairs a recharge type with the screen its first operator opens.
        Object[][] screens = {{"Prepaid", Prepaid.class}, {"DTH", DTH.class}, {"Data Card", Datacard.class},
                {"Postpaid", Postpaid.class}, {"Electricity", Electricity.class}, {"Book A Cylinder", Gas.class},
                {"Insurance", Insurance.class}, {"Landline", LandLine.class}, {"DTH Connection", DTHConnection.class}};
        // The expected balance drops by 10 per screen: 4990, 4980, and so on.
        int balance = 5000;
        for (Object[] s : screens) {
            SelectOperatorFilter filter = operators((String) s[0]);
            BillItem operator = tile(filter, 0);
            // No row view is laid out here, so null is passed as the view and only position 0
            // matters.
            grid(filter).performItemClick(null, 0, 0);
            @SuppressWarnings("unchecked")
            BaseRecharge screen = next(filter, (Class<? extends BaseRecharge>) s[1]);
            assertEquals(operator.getName(), ((TextView) screen.findViewById(R.id.tvOperator)).getText().toString());
            type(screen, R.id.etMobile, "1234567890");
            type(screen, R.id.etAmount, "10");
            click(screen.findViewById(R.id.bttnRecharge));
            // Only the first 19 characters, "Recharge successful", are compared, because the Txn
            // Id grows with each recharge.
            assertEquals("Recharge successful", confirm(R.id.bttnSubmit, "1234").substring(0, 19));

            balance -= 10;
            Map<String, String> txn = lastTransaction();
            assertEquals(s[0], txn.get("RechargeType"));
            assertEquals(operator.getOperatorCode(), txn.get("OperatorCode"));
            // For example, after the third screen this gives 4970 + ".00" = "4970.00".
            assertEquals(balance + ".00", prefs.getString("Balance", null));
        }
        // Nine recharges of 10 each: 5000 - 90 = 4910.00.
        assertEquals("4910.00", backend.user(USER).get("Balance"));
    }

    @Test
    public void googlePlayChecksMobileAndAmountAndShowsAWrongPin() {
        login(USER, "pass123");
        ActivityGooglePlay screen = Robolectric.buildActivity(ActivityGooglePlay.class).setup().get();
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter Mobile Number", message());
        type(screen, R.id.etMobile, "9876543210");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter amount", message());

        type(screen, R.id.etAmount, "100");
        click(screen.findViewById(R.id.bttnRecharge));
        // A wrong PIN leaves both balances unchanged and records no transaction, so the count
        // stays at 4.
        assertEquals("Invalid PIN", confirm(R.id.bttnSubmit1, "0000"));
        assertEquals("5000.00", backend.user(USER).get("Balance"));
        assertEquals(4, backend.transactions().size());
    }

    @Test
    public void rechargeScreenChecksNumberAndAmountAndShowsAWrongPin() {
        login(USER, "pass123");
        // open() supplies the same extras SelectOperatorFilter would, so the grid is skipped.
        Prepaid screen = open(Prepaid.class, "Airtel", "AT");
        click(screen.findViewById(R.id.bttnRecharge));
        // Here the message reads "Please enter number", while Google Play says "Please enter
        // Mobile Number".
        assertEquals("Please enter number", message());
        type(screen, R.id.etMobile, "9876543210");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter amount", message());

        type(screen, R.id.etAmount, "10");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Invalid PIN", confirm(R.id.bttnSubmit, "0000"));
        assertEquals("5000.00", backend.user(USER).get("Balance"));
        assertEquals("5000.00", prefs.getString("Balance", null));
        assertEquals(4, backend.transactions().size());
    }

    @Test
    public void withPinSecurityOffTheRechargeGoesStraightAfterConfirm() {
        // This user has PIN security off, so the dialog is submitted with no PIN (null).
        login("9000000002", "admin123");
        DTH screen = open(DTH.class, "Dish TV", "DISHTV");
        type(screen, R.id.etMobile, "1122334455");
        type(screen, R.id.etAmount, "250");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Recharge successful, Txn Id 1005", confirm(R.id.bttnSubmit, null));
        // 100000.00 - 250 = 99750.00.
        assertEquals("99750.00", prefs.getString("Balance", null));
        assertEquals("99750.00", backend.user("9000000002").get("Balance"));
    }
}
