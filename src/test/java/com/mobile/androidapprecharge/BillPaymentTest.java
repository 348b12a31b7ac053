/*
 * Exercises the Cable TV, FASTag and Municipal Tax screens on top of RechargeTestBase. Each test
 * logs in, opens a screen for an operator, fetches a bill by number and pays it through the PIN
 * dialog. A success is checked in four places: the balance on screen, the Balance pref, the
 * backend user record and the last backend transaction. The failure tests cover field errors,
 * unknown numbers and a wrong PIN, then use assertNothingPaid to show the balance still at 5000.00
 * and the transaction count still at four. The last test points the stored base URL at a closed
 * port once the bills are fetched, then checks the error shown and that no progress dialog stays
 * up.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Cable TV, FASTag and Municipal Tax bills: fetch, pay with PIN, the balance after
public class BillPaymentTest extends RechargeTestBase {

    private static void fetch(android.app.Activity screen, String number) {
        type(screen, R.id.etMobile, number);
        // Callers follow this with waitForBill when a bill is expected, or read the message when a
        // failure is.
        click(screen.findViewById(R.id.bttnFetch));
    }

    private static void waitForBill(android.app.Activity screen) {
        // The bill details block turning visible is the sign that the fetch reply has been
        // handled.
        waitUntil(() -> screen.findViewById(R.id.liBilldetails).getVisibility() == View.VISIBLE);
    }

    private static int billRows(android.app.Activity screen) {
        // Number of rows in the bill details list. Each bill fetched in these tests shows 5.
        return ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    private void assertPaid(android.app.Activity screen, String type, String number, String amount, String balance) {
        // The screen shows a rupee sign and a space before the figure. For example, 5000.00 less a
        // 350.00 cable bill shows "₹ 4650.00".
        assertEquals("\u20b9 " + balance, ((TextView) screen.findViewById(R.id.tvBalance)).getText().toString());
        // The same figure must also be stored in prefs and agree with the backend's user record.
        assertEquals(balance, prefs.getString("Balance", null));
        assertEquals(balance, backend.user(USER).get("Balance"));
        Map<String, String> txn = lastTransaction();
        assertEquals(type, txn.get("RechargeType"));
        assertEquals(number, txn.get("Number"));
        assertEquals(amount, txn.get("Amount"));
    }

    @Test
    public void cableTvBillIsFetchedAndPaidWithItsAmount() {
        login(USER, "pass123");
        CableTV screen = open(CableTV.class, "Hathway", "HATHWAY");
        assertEquals("Hathway", ((TextView) screen.findViewById(R.id.tvOperator)).getText().toString());
        fetch(screen, "5001001");
        waitForBill(screen);
        assertEquals(5, billRows(screen));
        // The cable bill has a fixed amount, so the amount field is hidden and 350.00 is paid as
        // fetched.
        assertEquals("\u20b9 350.00", ((TextView) screen.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.etAmount).getVisibility());

        click(screen.findViewById(R.id.bttnRecharge));
        // PIN 1234 is accepted. The failure tests use 0000, which the backend rejects.
        assertEquals("Recharge successful, Txn Id 1005", confirm(R.id.bttnSubmit, "1234"));
        assertPaid(screen, "Cable TV", "5001001", "350.00", "4650.00");
        // After payment Fetch is shown again, ready for another number.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bttnFetch).getVisibility());
    }

    @Test
    public void fastagIsRechargedWithTheAmountEntered() {
        login(USER, "pass123");
        FastagRecharge screen = open(FastagRecharge.class, "ICICI Bank FASTag", "ICICIF");
        fetch(screen, "MH12AB1234");
        waitForBill(screen);
        assertEquals(5, billRows(screen));
        // FASTag has no fixed amount. The typed 500 is recorded as 500.00, leaving 4500.00.
        type(screen, R.id.etAmount, "500");

        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Recharge successful, Txn Id 1005", confirm(R.id.bttnSubmit, "1234"));
        assertPaid(screen, "FASTag", "MH12AB1234", "500.00", "4500.00");
    }

    @Test
    public void municipalTaxWithoutAutoAmountIsPaidWithTheAmountEntered() {
        login(USER, "pass123");
        MunicipalTax screen = open(MunicipalTax.class, "Pune Municipal Corporation", "PMC");
        fetch(screen, "7002001");
        waitForBill(screen);
        assertEquals(5, billRows(screen));
        // The PMC bill has no auto amount, so the amount field stays visible. 950 typed leaves
        // 4050.00.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.etAmount).getVisibility());
        type(screen, R.id.etAmount, "950");

        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Recharge successful, Txn Id 1005", confirm(R.id.bttnSubmit, "1234"));
        assertPaid(screen, "Municipal Tax", "7002001", "950.00", "4050.00");
    }

    private static String error(android.app.Activity screen, int id) {
        // getError is null when no error is set. Passing null through lets an assert tell "no
        // error" from a message.
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private void assertNothingPaid() {
        // The login balance is 5000.00 and the backend holds four transactions, so any payment
        // would change at least one of these.
        assertEquals("5000.00", backend.user(USER).get("Balance"));
        assertEquals("5000.00", prefs.getString("Balance", null));
        assertEquals(4, backend.transactions().size());
    }

    @Test
    public void cableTvEmptyFieldsUnknownNumberAndWrongPin() {
        login(USER, "pass123");
        CableTV screen = open(CableTV.class, "Den Networks", "DEN");
        click(screen.findViewById(R.id.bttnFetch));
        // Cable TV reports an empty number as an error on the field rather than in a dialog.
        assertEquals("Please Enter Subscriber Number", error(screen, R.id.etMobile));
        fetch(screen, "999");
        assertEquals("No bill found for this number", message());

        fetch(screen, "6001001");
        waitForBill(screen);
        // DEN's bill has no fixed amount, so the amount field is shown and must be filled.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.etAmount).getVisibility());
        click(screen.findViewById(R.id.bttnRecharge));
        // The amount error appears while the number is still filled. Clearing the number then
        // gives the number's own error.
        assertEquals("Please enter amount", error(screen, R.id.etAmount));
        type(screen, R.id.etMobile, "");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter Subscriber Number", error(screen, R.id.etMobile));

        type(screen, R.id.etMobile, "6001001");
        type(screen, R.id.etAmount, "299");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Invalid PIN", confirm(R.id.bttnSubmit, "0000"));
        assertNothingPaid();
    }

    @Test
    public void fastagEmptyFieldsBadAmountUnknownNumberAndWrongPin() {
        login(USER, "pass123");
        FastagRecharge screen = open(FastagRecharge.class, "ICICI Bank FASTag", "ICICIF");
        click(screen.findViewById(R.id.bttnFetch));
        // FASTag reports empty fields in a message dialog, not as field errors.
        assertEquals("Please Enter Vehicle number", message());
        fetch(screen, "XX00");
        assertEquals("No bill found for this number", message());

        fetch(screen, "MH12AB1234");
        waitForBill(screen);
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter amount", message());
        // "0100" is numeric but still rejected as an amount, while "100" below passes.
        type(screen, R.id.etAmount, "0100");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter valid amount", message());

        type(screen, R.id.etAmount, "100");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Invalid PIN", confirm(R.id.bttnSubmit, "0000"));
        assertNothingPaid();
    }

    @Test
    public void municipalTaxEmptyFieldsUnknownNumberAndWrongPin() {
        login(USER, "pass123");
        MunicipalTax screen = open(MunicipalTax.class, "Municipal Corporation of Delhi", "MCD");
        click(screen.findViewById(R.id.bttnFetch));
        assertEquals("Please Enter Property ID", error(screen, R.id.etMobile));
        fetch(screen, "999");
        assertEquals("No bill found for this number", message());

        fetch(screen, "7001001");
        waitForBill(screen);
        // MCD's bill has a fixed 1200.00, so the amount field is hidden and only the number is
        // checked.
        assertEquals("\u20b9 1200.00", ((TextView) screen.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.etAmount).getVisibility());
        type(screen, R.id.etMobile, "");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter Property ID", error(screen, R.id.etMobile));

        type(screen, R.id.etMobile, "7001001");
        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Invalid PIN", confirm(R.id.bttnSubmit, "0000"));
        assertNothingPaid();
    }

    private static void assertNoLoader() {
        // A ProgressDialog still showing means the loader outlived the failure. Other dialogs,
        // such as the Error message, may still be open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void billsFetchedThenBackendDownShowAnErrorAndHideTheLoader() {
        login(USER, "pass123");
        // All three bills are fetched while the backend answers, so the payment step is the first
        // request to meet the dead address.
        CableTV cable = open(CableTV.class, "Hathway", "HATHWAY");
        fetch(cable, "5001001");
        waitForBill(cable);
        MunicipalTax tax = open(MunicipalTax.class, "Pune Municipal Corporation", "PMC");
        fetch(tax, "7002001");
        waitForBill(tax);
        type(tax, R.id.etAmount, "950");
        FastagRecharge fastag = open(FastagRecharge.class, "ICICI Bank FASTag", "ICICIF");
        fetch(fastag, "MH12AB1234");
        waitForBill(fastag);
        type(fastag, R.id.etAmount, "500");
        // Nothing listens on port 1 of localhost, so every later request fails to connect.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsUrl", 0).edit()
                .putString("Url", "http://127.0.0.1:1/").commit();

        click(cable.findViewById(R.id.bttnRecharge));
        assertEquals("Error", confirm(R.id.bttnSubmit, "1234"));
        assertNoLoader();
        click(tax.findViewById(R.id.bttnRecharge));
        assertEquals("Error", confirm(R.id.bttnSubmit, "1234"));
        assertNoLoader();
        click(fastag.findViewById(R.id.bttnRecharge));
        // FASTag shows this failure as a toast rather than a dialog, so the toast text is polled.
        submit(R.id.bttnSubmit, "1234");
        waitUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertNoLoader();
        assertNothingPaid();

        // Fetching on a fresh screen also fails once the URL is bad, and that failure comes as a
        // message dialog.
        fetch(open(CableTV.class, "Den Networks", "DEN"), "6001001");
        assertEquals("Error", message());
        assertNoLoader();
        fetch(open(MunicipalTax.class, "Municipal Corporation of Delhi", "MCD"), "7001001");
        assertEquals("Error", message());
        assertNoLoader();
    }
}
