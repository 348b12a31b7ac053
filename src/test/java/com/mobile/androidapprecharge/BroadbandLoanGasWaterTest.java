/*
 * Drives the Broadband, LoanRepayment, PipedGas and Water screens, each built from an intent
 * carrying title, logo URL and operator code extras. One login runs before every test. Most tests
 * type a number, wait for the fetched bill's details block, pay through the confirmation dialog
 * and PIN, then compare balances on screen, in prefs and on the backend, and check the last
 * transaction. Other tests cover operator-specific inputs and confirm from the backend's request
 * log that the chosen values travel as field1 and field2. These inputs are subdivision and gas
 * agency pickers filled from a searchable list, loan payment modes, a date of birth, Indane
 * booking types and an extra field. Failure tests change the stored password to get empty lists,
 * or point the base URL at a dead port, then check the message or toast shown and that no progress
 * dialog remains.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allmagicrcmobileneco.app.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Bill payments: Broadband, Loan Repayment, Piped Gas and Water, opened as SelectOperatorFilter opens them
public class BroadbandLoanGasWaterTest extends JobTestBase {

    @Before
    public void logIn() {
        // Every test runs as this user, whose balance starts at 5000.00, as the unpaid checks
        // show.
        login("9000000001", "pass123");
    }

    @Test
    public void broadbandBillIsFetchedAndPaid() {
        Broadband screen = open(Broadband.class, "ACT Fibernet", "ACT");
        assertEquals("ACT Fibernet", text(screen, R.id.tvOperator));
        // ACT needs no subdivision, so that row stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.llSubdivision).getVisibility());
        type(screen, R.id.etMobile, "1000123");
        fetch(screen);
        assertTrue(shows(screen.findViewById(R.id.recyclerview), "Arjun Rao"));
        // Broadband's amount text carries an "Amount" prefix that the other screens lack.
        assertEquals("Amount ₹ 1050.00", text(screen, R.id.tvAmount));
        assertEquals(View.GONE, screen.findViewById(R.id.etAmount).getVisibility());

        // 5000.00 less the 1050.00 bill leaves 3950.00 in both prefs and the backend.
        assertEquals("Recharge successful, Txn Id 1005", pay(screen, "1000123", "₹ 1050.00", "1234"));
        assertEquals("3950.00", prefs.getString("Balance", null));
        assertEquals("3950.00", backend.user("9000000001").get("Balance"));
        Map<String, String> txn = lastTransaction();
        assertEquals("Broadband", txn.get("RechargeType"));
        assertEquals("ACT", txn.get("OperatorCode"));
        assertEquals("1000123", txn.get("Number"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bttnFetch).getVisibility());
        // After a successful payment the number field is cleared and Fetch is shown again.
        assertEquals("", text(screen, R.id.etMobile));
    }

    @Test
    public void loanIsFetchedAndPaidInThePaymentModeChosen() {
        LoanRepayment screen = open(LoanRepayment.class, "Bajaj Finance", "BAF");
        Spinner modes = screen.findViewById(R.id.sp);
        // For Bajaj the payment mode row shows and the number field stays hidden until a mode is
        // chosen. The chosen mode's name becomes the field's hint.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lin2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.etMobile).getVisibility());
        select(modes, "Loan Account Number");
        EditText number = screen.findViewById(R.id.etMobile);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals("Loan Account Number", number.getHint().toString());
        number.setText("4001001");
        fetch(screen);
        assertTrue(shows(screen.findViewById(R.id.recyclerview), "Nitin Desai"));
        assertEquals("₹ 2500.00", text(screen, R.id.tvAmount));

        assertEquals("Recharge successful, Txn Id 1005", pay(screen, "4001001", "₹ 2500.00", "1234"));
        assertEquals("2500.00", prefs.getString("Balance", null));
        assertEquals("2500.00", backend.user("9000000001").get("Balance"));
        Map<String, String> txn = lastTransaction();
        assertEquals("Loan", txn.get("RechargeType"));
        assertEquals("4001001", txn.get("Number"));
        // The chosen mode travels with the payment as field1. 5000.00 less 2500.00 leaves 2500.00.
        assertTrue(lastRequest("mobrecharge.aspx").contains("&field1=Loan Account Number"));
    }

    @Test
    public void pipedGasBillIsPaidAndTheNewBalanceShown() {
        PipedGas screen = open(PipedGas.class, "Mahanagar Gas", "MGL");
        // The login balance is shown before any fetch. After the 640.00 bill it becomes "₹
        // 4360.00".
        assertEquals("₹ 5000.00", text(screen, R.id.tvBalance));
        type(screen, R.id.etMobile, "8001001");
        fetch(screen);
        assertTrue(shows(screen.findViewById(R.id.recyclerview), "Rohit Joshi"));
        assertEquals("₹ 640.00", text(screen, R.id.tvAmount));

        assertEquals("Recharge successful, Txn Id 1005", pay(screen, "8001001", "₹ 640.00", "1234"));
        assertEquals("₹ 4360.00", text(screen, R.id.tvBalance));
        assertEquals("4360.00", prefs.getString("Balance", null));
        assertEquals("4360.00", backend.user("9000000001").get("Balance"));
        assertEquals("Piped Gas", lastTransaction().get("RechargeType"));
    }

    @Test
    public void waterBillWithoutFixedAmountIsPaidWithTheAmountTyped() {
        Water screen = open(Water.class, "Bangalore Water Supply", "BWSSB");
        type(screen, R.id.etMobile, "9002001");
        fetch(screen);
        assertTrue(shows(screen.findViewById(R.id.recyclerview), "Kavya Reddy"));
        // Without a fixed amount the amount row is hidden and the editable field is shown. The
        // confirm dialog then repeats the typed 275 without decimals, while prefs holds 4725.00.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_amount).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.etAmount).getVisibility());

        click(screen.findViewById(R.id.bttnRecharge));
        assertEquals("Please enter amount", error(screen, R.id.etAmount));
        type(screen, R.id.etAmount, "275");
        assertEquals("Recharge successful, Txn Id 1005", pay(screen, "9002001", "₹ 275", "1234"));
        assertEquals("4725.00", prefs.getString("Balance", null));
        assertEquals("4725.00", backend.user("9000000001").get("Balance"));
        Map<String, String> txn = lastTransaction();
        assertEquals("Water", txn.get("RechargeType"));
        assertEquals("BWSSB", txn.get("OperatorCode"));
    }

    @Test
    public void emptyFieldsAreNamedBeforeAnyRequest() {
        Broadband broadband = open(Broadband.class, "BSNL Landline", "BSNLL");
        click(broadband.findViewById(R.id.bttnFetch));
        // BSNLL asks for the account number first. Once one is typed it asks for a number with STD
        // code instead, so the two checks run in that order.
        assertEquals("Please enter Account Number", message());
        type(broadband, R.id.etMobile, "123456789");
        click(broadband.findViewById(R.id.bttnFetch));
        assertEquals("Please enter Number with STD Code (without 0)", message());

        LoanRepayment bajaj = open(LoanRepayment.class, "Bajaj Finance", "BAF");
        click(bajaj.findViewById(R.id.bttnFetch));
        // With no payment mode chosen, Bajaj stops at this message before checking any field.
        assertEquals("Please select Loan Payment Type", message());
        LoanRepayment birla = open(LoanRepayment.class, "Aditya Birla Housing Finance", "ABLRL");
        type(birla, R.id.etMobile, "4004001");
        click(birla.findViewById(R.id.bttnFetch));
        // ABLRL asks for the date of birth, then the mobile number, each only once the field
        // before it is filled.
        assertEquals("Please enter Date Of Birth", message());
        type(birla, R.id.etdate, "1990-05-15");
        click(birla.findViewById(R.id.bttnFetch));
        assertEquals("Please enter Mobile Number", message());

        PipedGas mgl = open(PipedGas.class, "Mahanagar Gas", "MGL");
        click(mgl.findViewById(R.id.bttnFetch));
        // MGL and HP Gas report empty fields as field errors, while Indane with no type chosen
        // shows a message dialog.
        assertEquals("Please Enter Consumer number/LPG Id/Mobile No.", error(mgl, R.id.etMobile));
        PipedGas hpg = open(PipedGas.class, "HP Gas", "HPG");
        type(hpg, R.id.etMobile, "8003001");
        click(hpg.findViewById(R.id.bttnFetch));
        assertEquals("Please Enter Gas Agency", error(hpg, R.id.etGascode));
        PipedGas indane = open(PipedGas.class, "Indane Gas", "INDANE");
        click(indane.findViewById(R.id.bttnFetch));
        assertEquals("Please Select Type", message());

        Water water = open(Water.class, "Delhi Jal Board", "DJB");
        click(water.findViewById(R.id.bttnFetch));
        assertEquals("Please Enter Consumer number", error(water, R.id.etMobile));
        // No request reached billinfo.aspx, so every check above ran before a fetch was sent.
        assertTrue(backend.requests().stream().noneMatch(r -> r.contains("billinfo.aspx")));
    }

    @Test
    public void unknownNumberAndWrongPinShowTheBackendsMessage() {
        Water screen = open(Water.class, "Delhi Jal Board", "DJB");
        type(screen, R.id.etMobile, "9009999");
        click(screen.findViewById(R.id.bttnFetch));
        assertEquals("No bill found for this number", message());
        // An unknown number leaves the bill details hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.liBilldetails).getVisibility());

        type(screen, R.id.etMobile, "9001001");
        fetch(screen);
        // Counted after the fetch, so only the failed payment could change the total.
        int before = backend.transactions().size();
        assertEquals("Invalid PIN", pay(screen, "9001001", "₹ 300.00", "9999"));
        assertEquals("5000.00", prefs.getString("Balance", null));
        assertEquals("5000.00", backend.user("9000000001").get("Balance"));
        assertEquals(before, backend.transactions().size());
    }

    @Test
    public void broadbandListsFillTheSubdivisionField() {
        Broadband torrent = open(Broadband.class, "Torrent Power", "TPL");
        // The image opens the city list. Torrent's rows yield a code (SUR) that differs from their
        // label (Surat).
        click(torrent.findViewById(R.id.imgSubdivisioncode));
        assertEquals("SUR", pick("Su", "Surat"));
        assertEquals("SUR", text(torrent, R.id.etSubdivisioncode));
        // The list is loaded from getcity.aspx, and no recorded request URI contains the word
        // Password.
        assertTrue(backend.uris().stream().anyMatch(u -> u.startsWith("/getcity.aspx")));
        assertTrue(backend.uris().stream().noneMatch(u -> u.contains("Password")));

        Broadband msedc = open(Broadband.class, "MSEDCL Maharashtra", "MSEDC");
        click(msedc.findViewById(R.id.imgSubdivisioncode));
        // An empty search keeps every row. pick then taps Nashik Urban and returns its code, 4620.
        assertEquals("4620", pick("", "Nashik Urban"));
        assertEquals("4620", text(msedc, R.id.etSubdivisioncode));
    }

    @Test
    public void loanSubdivisionListFillsItsField() {
        LoanRepayment jhar = open(LoanRepayment.class, "Jharkhand Bijli Vitran Nigam", "JHAR");
        assertEquals(View.VISIBLE, jhar.findViewById(R.id.llSubdivision).getVisibility());
        // JHAR shows the subdivision row with this hint, and its rows fill the field with the name
        // itself, such as Dhanbad.
        assertEquals("SubDivision Code", ((EditText) jhar.findViewById(R.id.etSubdivisioncode)).getHint().toString());
        click(jhar.findViewById(R.id.imgSubdivisioncode));
        assertEquals("Dhanbad", pick("dh", "Dhanbad"));
        assertEquals("Dhanbad", text(jhar, R.id.etSubdivisioncode));

        LoanRepayment torrent = open(LoanRepayment.class, "Torrent Power", "TPL");
        click(torrent.findViewById(R.id.imgSubdivisioncode));
        assertEquals("SUR", pick("Su", "Surat"));
        assertEquals("SUR", text(torrent, R.id.etSubdivisioncode));
        assertTrue(backend.uris().stream().anyMatch(u -> u.startsWith("/getcity.aspx")));
        assertTrue(backend.uris().stream().noneMatch(u -> u.contains("Password")));
    }

    @Test
    public void loanPaymentModesAndDateOfBirthGoWithTheBill() {
        LoanRepayment dmi = open(LoanRepayment.class, "DMI Finance", "DMI");
        select(dmi.findViewById(R.id.sp), "Pay EMI Amount");
        // The number field's hint follows the operator's mode: DMI's mode gives "Loan Account
        // Number", IDFC's Foreclosure gives "Loan Number".
        assertEquals("Loan Account Number", ((EditText) dmi.findViewById(R.id.etMobile)).getHint().toString());
        type(dmi, R.id.etMobile, "4002001");
        fetch(dmi);
        // After the DMI fetch the amount is editable and the fixed-amount row is hidden. The mode
        // goes to billinfo.aspx as field1.
        assertEquals(View.VISIBLE, dmi.findViewById(R.id.etAmount).getVisibility());
        assertEquals(View.GONE, dmi.findViewById(R.id.ll_amount).getVisibility());
        assertTrue(lastRequest("billinfo.aspx").contains("&field1=Pay EMI Amount"));

        LoanRepayment idfc = open(LoanRepayment.class, "IDFC First Bank Loan", "IDFCL");
        select(idfc.findViewById(R.id.sp), "Foreclosure");
        assertEquals("Loan Number", ((EditText) idfc.findViewById(R.id.etMobile)).getHint().toString());

        LoanRepayment birla = open(LoanRepayment.class, "Aditya Birla Housing Finance", "ABLRL");
        type(birla, R.id.etMobile, "4004001");
        click(birla.findViewById(R.id.etdate));
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // DatePicker months are zero-based, so 4 is May and the field reads 1990-05-15.
        picker.updateDate(1990, 4, 15);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals("1990-05-15", text(birla, R.id.etdate));
        // etField2 holds the mobile number ABLRL asks for after the date.
        type(birla, R.id.etField2, "9812345678");
        fetch(birla);
        assertTrue(shows(birla.findViewById(R.id.recyclerview), "Rekha Menon"));
    }

    @Test
    public void pipedGasAgencyListAndIndaneBookingTypes() {
        PipedGas hpg = open(PipedGas.class, "HP Gas", "HPG");
        assertEquals(View.VISIBLE, hpg.findViewById(R.id.llGasCode).getVisibility());
        click(hpg.findViewById(R.id.etGascode));
        // The field shows the agency name, while the code HPG001 returned by pick is what the
        // fetch sends as field1.
        assertEquals("HPG001", pick("sh", "Sharma HP Gas"));
        assertEquals("Sharma HP Gas", text(hpg, R.id.etGascode));
        type(hpg, R.id.etMobile, "8003001");
        fetch(hpg);
        assertTrue(shows(hpg.findViewById(R.id.recyclerview), "Imran Khan"));
        assertTrue(lastRequest("billinfo.aspx").contains("&field1=HPG001"));

        PipedGas indane = open(PipedGas.class, "Indane Gas", "INDANE");
        assertEquals(View.GONE, indane.findViewById(R.id.etMobile).getVisibility());
        // Choosing this Indane type shows the dealer code field and labels the number field
        // "Consumer No".
        select(indane.findViewById(R.id.sp), "Consumer No and Dealer Code");
        EditText number = indane.findViewById(R.id.etMobile);
        assertEquals("Consumer No", number.getHint().toString());
        assertEquals(View.VISIBLE, indane.findViewById(R.id.etDealerCode).getVisibility());
        number.setText("8004001");
        click(indane.findViewById(R.id.bttnFetch));
        assertEquals("Please Enter Dealer Code", error(indane, R.id.etDealerCode));
        type(indane, R.id.etDealerCode, "D42");
        fetch(indane);
        assertEquals("₹ 1103.00", text(indane, R.id.tvAmount));
        // The type name goes as field1 and the dealer code as field2.
        assertTrue(lastRequest("billinfo.aspx").contains("&field1=Consumer No and Dealer Code&field2=D42"));

        // Switching to LPG ID reuses the same EditText with a new hint and hides the dealer code
        // field again.
        select(indane.findViewById(R.id.sp), "LPG ID");
        assertEquals("LPG ID", number.getHint().toString());
        assertEquals(View.GONE, indane.findViewById(R.id.etDealerCode).getVisibility());
    }

    @Test
    public void broadbandEmptyListAndNetworkFailuresAreShown() {
        Broadband act = open(Broadband.class, "ACT Fibernet", "ACT");
        type(act, R.id.etMobile, "1000123");
        // ACT's bill is fetched while the backend answers, so later only the payment meets the
        // dead address.
        fetch(act);

        // The password was changed elsewhere: the list lookup comes back with no entries
        prefs.edit().putString("Password", "oldpass").commit();
        Broadband msedc = open(Broadband.class, "MSEDCL Maharashtra", "MSEDC");
        click(msedc.findViewById(R.id.imgSubdivisioncode));
        searchEmptyList();

        // After this, the payment, the already open MSEDC list and a new JHAR screen's list each
        // fail with an "Error" toast.
        backendDown();
        click(act.findViewById(R.id.bttnRecharge));
        submit(R.id.bttnSubmit, "1234");
        waitForToast("Error");
        click(msedc.findViewById(R.id.imgSubdivisioncode));
        waitForToast("Error");
        Broadband jhar = open(Broadband.class, "Jharkhand Bijli Vitran Nigam", "JHAR");
        click(jhar.findViewById(R.id.imgSubdivisioncode));
        waitForToast("Error");
    }

    @Test
    public void loanMobileWithCountryCodeEmptyListAndNetworkFailures() {
        LoanRepayment birla = open(LoanRepayment.class, "Aditya Birla Housing Finance", "ABLRL");
        type(birla, R.id.etMobile, "4004001");
        type(birla, R.id.etdate, "1990-05-15");
        // A mobile number with its country code reaches the backend as typed
        type(birla, R.id.etField2, "+91 98123 45678");
        click(birla.findViewById(R.id.bttnFetch));
        assertEquals("Bill details do not match", message());
        // endsWith shows field2 is the last parameter, with the plus sign and spaces logged just
        // as typed.
        assertTrue(lastRequest("billinfo.aspx").endsWith("&field2=+91 98123 45678"));

        // Password changed elsewhere: an empty list
        prefs.edit().putString("Password", "oldpass").commit();
        LoanRepayment jhar = open(LoanRepayment.class, "Jharkhand Bijli Vitran Nigam", "JHAR");
        click(jhar.findViewById(R.id.imgSubdivisioncode));
        searchEmptyList();

        backendDown();
        click(jhar.findViewById(R.id.imgSubdivisioncode));
        waitForToast("Error");
        LoanRepayment msedc = open(LoanRepayment.class, "MSEDCL Maharashtra", "MSEDC");
        click(msedc.findViewById(R.id.imgSubdivisioncode));
        waitForToast("Error");
    }

    @Test
    public void gasAgencyShownIsTheOneSentAndFailuresAreShown() {
        // The controller is kept so the same screen can be recreated later in this test.
        ActivityController<PipedGas> controller = Robolectric.buildActivity(PipedGas.class, intent(PipedGas.class, "HP Gas", "HPG")).setup();
        PipedGas hpg = controller.get();
        click(hpg.findViewById(R.id.etGascode));
        assertEquals("HPG001", pick("sh", "Sharma HP Gas"));
        // Looking at the list again and cancelling keeps the agency chosen
        click(hpg.findViewById(R.id.etGascode));
        waitUntil(() -> latestDialog().findViewById(R.id.listView) != null);
        AlertDialog list = (AlertDialog) latestDialog();
        ListView rows = list.findViewById(R.id.listView);
        // The HP Gas agency list has two rows. Tapping the second and then Cancel must leave the
        // agency picked first.
        waitUntil(() -> rows.getChildCount() == 2);
        click(rows.getChildAt(1).findViewById(R.id.llContainer));
        click(list.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("Sharma HP Gas", text(hpg, R.id.etGascode));
        type(hpg, R.id.etMobile, "8003001");
        fetch(hpg);
        assertTrue(shows(hpg.findViewById(R.id.recyclerview), "Imran Khan"));
        assertTrue(lastRequest("billinfo.aspx").contains("&field1=HPG001"));

        // The screen is recreated (turned): an agency name without its code is not kept, it is asked for again
        controller.recreate();
        hpg = controller.get();
        type(hpg, R.id.etMobile, "8003001");
        click(hpg.findViewById(R.id.bttnFetch));
        // Fetch is refused on the recreated screen until an agency is picked again.
        assertEquals("Please Enter Gas Agency", error(hpg, R.id.etGascode));

        // Password changed elsewhere: an empty agency list
        prefs.edit().putString("Password", "oldpass").commit();
        click(hpg.findViewById(R.id.etGascode));
        searchEmptyList();
        // The password is restored so the MGL fetch below succeeds before the backend is taken
        // down.
        prefs.edit().putString("Password", "pass123").commit();

        PipedGas mgl = open(PipedGas.class, "Mahanagar Gas", "MGL");
        type(mgl, R.id.etMobile, "8001001");
        fetch(mgl);
        backendDown();
        // A failed piped gas payment shows "Error" in a dialog. It is dismissed so the next
        // message() reads a new one.
        assertEquals("Error", pay(mgl, "8001001", "₹ 640.00", "1234"));
        assertFalse(loaderShown());
        latestDialog().dismiss();
        PipedGas mgl2 = open(PipedGas.class, "Mahanagar Gas", "MGL");
        type(mgl2, R.id.etMobile, "8001001");
        click(mgl2.findViewById(R.id.bttnFetch));
        assertEquals("Error", message());
        // hpg is the recreated screen. Its agency list also fails with a message once the backend
        // is down.
        click(hpg.findViewById(R.id.etGascode));
        assertEquals("Error", message());
        assertFalse(loaderShown());
    }

    @Test
    public void waterExtraFieldAndNetworkFailures() {
        // The operator that needs the extra field
        Water hpg = open(Water.class, "HP Gas", "HPG");
        // HP Gas shows field1 on the Water screen, DJB does not. Its value HPG001 is typed before
        // the fetch.
        assertEquals(View.VISIBLE, hpg.findViewById(R.id.etField1).getVisibility());
        type(hpg, R.id.etMobile, "8003001");
        type(hpg, R.id.etField1, "HPG001");
        fetch(hpg);
        assertTrue(shows(hpg.findViewById(R.id.recyclerview), "Imran Khan"));

        Water djb = open(Water.class, "Delhi Jal Board", "DJB");
        assertEquals(View.GONE, djb.findViewById(R.id.etField1).getVisibility());
        type(djb, R.id.etMobile, "9001001");
        fetch(djb);
        backendDown();
        // The water payment failure comes as a dialog too, with the loader already gone.
        assertEquals("Error", pay(djb, "9001001", "₹ 300.00", "1234"));
        assertFalse(loaderShown());
        latestDialog().dismiss();
        Water djb2 = open(Water.class, "Delhi Jal Board", "DJB");
        type(djb2, R.id.etMobile, "9001001");
        click(djb2.findViewById(R.id.bttnFetch));
        assertEquals("Error", message());
        assertFalse(loaderShown());
    }

    // ---- helpers ----

    private static <T extends Activity> T open(Class<T> cls, String title, String opcode) {
        return Robolectric.buildActivity(cls, intent(cls, title, opcode)).setup().get();
    }

    private static Intent intent(Class<? extends Activity> cls, String title, String opcode) {
        // Logo URL made from the stored base URL plus "logo/", the operator code and ".png", e.g.
        // logo/ACT.png.
        String image = ServerConfig.getBaseUrl(RuntimeEnvironment.getApplication()) + "logo/" + opcode + ".png";
        return new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("title", title).putExtra("image", image).putExtra("opcode", opcode);
    }

    // Points the app at a port where nothing listens, as if the backend were unreachable
    private static void backendDown() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsUrl", 0).edit()
                .putString("Url", "http://127.0.0.1:1/").commit();
    }

    private static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Reset so a later waitForToast cannot pass on this same toast. The loader must also be
        // gone by now.
        ShadowToast.reset();
        assertFalse(loaderShown());
    }

    // Whether the shared progress dialog is still up
    private static boolean loaderShown() {
        // Runs queued main-thread work first, so a dismiss posted on the failure path has taken
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String error(Activity screen, int id) {
        // String.valueOf turns a missing error into "null", so the assert fails with a mismatch
        // rather than an exception.
        return String.valueOf(((EditText) screen.findViewById(id)).getError());
    }

    // The message shown, then closed
    private static String message() {
        String text = dialogText();
        // Closed so the next step acts on the screen, not on this message.
        latestDialog().dismiss();
        return text;
    }

    private static void fetch(Activity screen) {
        click(screen.findViewById(R.id.bttnFetch));
        waitUntil(() -> screen.findViewById(R.id.liBilldetails).getVisibility() == View.VISIBLE);
    }

    // Recharge, check the confirmation, confirm, enter the PIN: the message shown
    private static String pay(Activity screen, String number, String amount, String pin) {
        click(screen.findViewById(R.id.bttnRecharge));
        // The confirm dialog must repeat the number and amount exactly as formatted, e.g. "₹
        // 1050.00" or "₹ 275".
        Dialog confirm = latestDialog();
        assertEquals(number, ((TextView) confirm.findViewById(R.id.tvMobile)).getText().toString());
        assertEquals(amount, ((TextView) confirm.findViewById(R.id.tvAmount)).getText().toString());
        submit(R.id.bttnSubmit, pin);
        return dialogText();
    }

    private static void select(Spinner spinner, String item) {
        // Matches by item text rather than position, since operators list different modes.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        // Advancing the clock 100 ms lets the posted selection callback update the hint and the
        // visible fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // In the list dialog that opens: search, tap the row, OK; returns the code the row chose
    private static String pick(String search, String row) {
        waitUntil(() -> latestDialog().findViewById(R.id.listView) != null);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.search)).setText(search);
        ListView list = dialog.findViewById(R.id.listView);
        // With a search, waits until the filter leaves exactly one row. With an empty search,
        // waits only until rows are laid out.
        waitUntil(() -> list.getChildCount() > 0 && (search.isEmpty() || list.getCount() == 1));
        // Only laid-out children are scanned, so the wanted row must be among those on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), row)) {
                click(list.getChildAt(i).findViewById(R.id.llContainer));
            }
        }
        // The tapped row's code is read from tvIfsc before Ok closes the dialog. This is the value
        // pick returns, e.g. SUR for Surat.
        String code = ((TextView) dialog.findViewById(R.id.tvIfsc)).getText().toString();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return code;
    }

    // In the list dialog that opens with no rows: a search keeps it empty; then Cancel
    private static void searchEmptyList() {
        waitUntil(() -> latestDialog().findViewById(R.id.listView) != null);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.search)).setText("Na");
        // idle() runs the filter, so a zero count shows a search over an empty list stays empty
        // without failing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) dialog.findViewById(R.id.listView)).getCount());
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    private static boolean shows(View view, String text) {
        // Each call first idles 100 ms so posted updates land, then matches exact text on this
        // view and, depth first, on its children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, String> lastTransaction() {
        // Callers use this only after a payment, since an empty list has no last entry.
        List<Map<String, String>> all = backend.transactions();
        return all.get(all.size() - 1);
    }

    private String lastRequest(String call) {
        // Keeps the last request whose lower-cased text contains call, so call must be lower case.
        // Returns "" when nothing matched.
        String last = "";
        for (String request : backend.requests()) {
            if (request.toLowerCase().contains(call)) {
                last = request;
            }
        }
        return last;
    }
}
