/*
 * Drives the Add Beneficiary screen end to end under Robolectric against the test backend. Each
 * test logs in and stores a sender mobile and id in prefs, then builds ActivityAddbene2. The
 * helpers open the IFSC bank list dialog, narrow it with its search box, tap the single row left,
 * and then press Ok or Cancel. The tests check four things: account validation filling in the
 * holder's name, the OTP step that follows Submit, the messages for missing fields, an unknown
 * account or a bad OTP, and the beneficiary record the backend stores.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.allmagicrcmobileneco.app.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// Add Beneficiary for the sender the HomeFragment tile stored
public class AddBeneficiaryTest extends JobTestBase {

    private ActivityAddbene2 open() {
        login("9000000001", "pass123");
        // Stored before the activity is built so the screen starts with this sender. The first
        // test later expects S101 as the stored beneficiary's SenderId.
        prefs.edit().putString("sendermobile", "9811111111").putString("senderid", "S101").commit();
        return Robolectric.buildActivity(ActivityAddbene2.class).setup().get();
    }

    private static EditText field(ActivityAddbene2 a, int id) {
        return a.findViewById(id);
    }

    // Opens the IFSC list and waits for it
    private static AlertDialog openBankList(ActivityAddbene2 a) {
        // Kept so the wait below only ends on a newer dialog, not on a message dialog left over
        // from an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(a.findViewById(R.id.etIFSC));
        // Requiring the list view as well tells the bank list apart from any other dialog that may
        // show first.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Opens the IFSC list, searches it and taps the only bank left, leaving the list open
    private static AlertDialog tapBank(ActivityAddbene2 a, String search) {
        AlertDialog list = openBankList(a);
        ListView listView = list.findViewById(R.id.listView);
        // Four banks come back for this user, so a search must narrow them to one row before the
        // tap. For example, "sta" leaves the row whose IFSC is SBIN0000001.
        assertEquals(4, listView.getAdapter().getCount());
        ((EditText) list.findViewById(R.id.search)).setText(search);
        // The filtered rows may be laid out after setText returns, so the child count is polled
        // until a single row remains.
        waitUntil(() -> listView.getChildCount() == 1);
        // Tapping the row's container only marks the bank inside the dialog. The IFSC field
        // changes on Ok, and Cancel leaves it as it was, as the first test shows.
        click(listView.getChildAt(0).findViewById(R.id.llContainer));
        return list;
    }

    // Opens the IFSC list, searches it, taps the only bank left and presses Ok
    private static void pickBank(ActivityAddbene2 a, String search) {
        click(tapBank(a, search).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void closeMessage() {
        // Closes the latest message dialog through its own Ok button.
        click(latestDialog(), R.id.buttonOk);
    }

    @Test
    public void validatesAddsAndConfirmsABeneficiaryWithTheOtp() {
        ActivityAddbene2 a = open();
        field(a, R.id.etAccountNo).setText("123456789012");
        pickBank(a, "sta");
        assertEquals("SBIN0000001", field(a, R.id.etIFSC).getText().toString());
        // Tapping another bank and then Cancel keeps the bank picked before
        click(tapBank(a, "hdfc").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("SBIN0000001", field(a, R.id.etIFSC).getText().toString());

        field(a, R.id.etName).setText("R");
        // Validate looks the account up. The backend replies with the holder's name, which
        // replaces the partial name "R" typed above.
        click(a.findViewById(R.id.bttnValidate));
        assertEquals("Account verified", dialogText());
        assertEquals("Rahul Mehta", field(a, R.id.etName).getText().toString());
        closeMessage();

        // The OTP field shows only once the Submit reply is handled, so the test waits for it.
        // Submit is hidden at that point.
        click(a.findViewById(R.id.bttnSubmit));
        waitUntil(() -> a.findViewById(R.id.etOTP).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.bttnSubmit).getVisibility());
        field(a, R.id.etOTP).setText("112233");
        click(a.findViewById(R.id.bttnOTP));
        assertEquals("Beneficiary added", dialogText());
        closeMessage();
        // Closing the success message ends the activity.
        assertTrue(a.isFinishing());

        // The bank name is never typed. It comes from the row picked in the IFSC list, alongside
        // its IFSC.
        Map<String, String> bene = backend.beneficiaries().get(0);
        assertEquals("S101", bene.get("SenderId"));
        assertEquals("Rahul Mehta", bene.get("Name"));
        assertEquals("SBIN0000001", bene.get("Ifsc"));
        assertEquals("State Bank of India", bene.get("Bank"));
        assertEquals("123456789012", bene.get("AccountNo"));
    }

    @Test
    public void aBankListReplyWithNoBanksCanStillBeSearched() {
        ActivityAddbene2 a = open();
        // The password changed elsewhere: the backend answers the bank list with a failure and no banks
        prefs.edit().putString("Password", "changed").commit();
        AlertDialog list = openBankList(a);
        ((EditText) list.findViewById(R.id.search)).setText("sta");
        // idle() runs the queued search work, so the count reflects the search. Searching an
        // adapter with no banks must not fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void missingFieldsAndAnUnknownAccountShowTheirMessages() {
        ActivityAddbene2 a = open();
        // Each check is reached by filling the field named in the message before it: account
        // number first, then IFSC, then name. Each message is closed before the next click.
        click(a.findViewById(R.id.bttnValidate));
        assertEquals("Please enter account no", dialogText());
        closeMessage();
        field(a, R.id.etAccountNo).setText("999999999");
        click(a.findViewById(R.id.bttnSubmit));
        assertEquals("Please Select Bank IFSC", dialogText());
        closeMessage();
        pickBank(a, "hdfc");
        click(a.findViewById(R.id.bttnSubmit));
        assertEquals("Please enter name", dialogText());
        closeMessage();

        field(a, R.id.etName).setText("Somebody");
        click(a.findViewById(R.id.bttnValidate));
        assertEquals("Account not found", dialogText());
        // A failed validation keeps the typed name and adds no beneficiary.
        assertEquals("Somebody", field(a, R.id.etName).getText().toString());
        assertTrue(backend.beneficiaries().isEmpty());
    }

    @Test
    public void aMissingOrWrongOtpAddsNoBeneficiary() {
        ActivityAddbene2 a = open();
        field(a, R.id.etAccountNo).setText("50100123456789");
        pickBank(a, "hdfc");
        field(a, R.id.etName).setText("Priya Singh");
        click(a.findViewById(R.id.bttnSubmit));
        waitUntil(() -> a.findViewById(R.id.bttnOTP).getVisibility() == View.VISIBLE);

        // With the OTP empty the screen shows its own message. A wrong OTP then gets the backend's
        // rejection, and the screen stays open.
        click(a.findViewById(R.id.bttnOTP));
        assertEquals("Please enter otp", dialogText());
        closeMessage();
        field(a, R.id.etOTP).setText("000000");
        click(a.findViewById(R.id.bttnOTP));
        assertEquals("Invalid OTP", dialogText());
        closeMessage();
        assertFalse(a.isFinishing());
        assertTrue(backend.beneficiaries().isEmpty());
    }
}
