/*
 * Robolectric tests for the list screens: toll-free numbers, transaction search for a retailer and
 * an administrator, complaint history filtered by dates, status, number and a search box, DMT slab
 * charges, and the toasts shown when nothing is found or the server cannot be reached. Each test
 * logs in first, because the screens read the stored login and base URL. Robolectric does not lay
 * views out by itself, so the helpers measure and lay out the decor view at 1080 by 4000 before
 * reading grid or list children. Values are read back through small text helpers, and waits poll
 * the main looper while background calls answer.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allmagicrcmobileneco.app.R;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Toll-free numbers, transaction search, complaint history, DMT slabs
public class ListScreensTest extends JobTestBase {

    @Test
    public void tollFreeListsEntriesAndTapDials() {
        Dashboard dashboard = login("9000000001", "pass123");
        // Evicts the cached logo, so the grid's image load issues the request awaited below.
        com.squareup.picasso.Picasso.get().invalidate(ServerConfig.getBaseUrl(dashboard) + "logo/JIO.png");
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mobile_toll_free, 0);
        SelectOperatorTollfree screen = next(dashboard, SelectOperatorTollfree.class);
        GridView grid = screen.findViewById(R.id.gridView);
        // The grid fills after an asynchronous fetch, so its count is polled.
        waitUntil(() -> grid.getCount() == 3);
        assertEquals("Mobile Toll Free", screen.getTitle().toString());
        View cell = cell(screen, grid, 1);
        assertEquals("Jio", text(cell, R.id.tvName));
        assertEquals("198", text(cell, R.id.tvNumber));
        waitUntil(() -> backend.requests().contains("/logo/JIO.png"));
        // Tapping an entry starts a dial intent whose URI is "tel:" plus that entry's number, here
        // "tel:198".
        grid.performItemClick(cell, 1, 1);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:198", dial.getDataString());

        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_dth_toll_free, 0);
        // The DTH item reuses the same screen class, with its own title and a two-entry list.
        SelectOperatorTollfree dth = next(dashboard, SelectOperatorTollfree.class);
        GridView dthGrid = dth.findViewById(R.id.gridView);
        waitUntil(() -> dthGrid.getCount() == 2);
        assertEquals("DTH Toll Free", dth.getTitle().toString());
        assertEquals("18002086633", text(cell(dth, dthGrid, 0), R.id.tvNumber));
    }

    @Test
    public void retailerSearchesHisTransactionsOnTheUserCard() {
        login("9000000001", "pass123");
        SearchTransaction screen = Robolectric.buildActivity(SearchTransaction.class).setup().get();
        // An empty field is rejected with a toast, and the request log is checked to show no
        // search call was sent.
        click(screen.findViewById(R.id.bttnSearch));
        assertEquals("Please Enter Mobile No. or ID", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests().stream().noneMatch(r -> r.contains("getsearchno")));

        ((TextView) screen.findViewById(R.id.etSearch)).setText("9876543210");
        click(screen.findViewById(R.id.bttnSearch));
        GridView grid = screen.findViewById(R.id.gridView);
        waitUntil(() -> grid.getCount() == 1);
        View card = cell(screen, grid, 0);
        assertEquals("Id: 1001", text(card, R.id.tvId));
        assertEquals("Airtel (Prepaid)", text(card, R.id.tvOperator));
        assertEquals("Amount: ₹ 199.00", text(card, R.id.tvAmount));
        assertEquals("Success", text(card, R.id.tvStatus));
        assertEquals("Complaint: Pending", text(card, R.id.tvDispute));
        // The retailer card layout has no API field at all, so findViewById returns null, unlike
        // the administrator card.
        assertNull(card.findViewById(R.id.tvApi));
    }

    @Test
    public void administratorFindsAnyonesTransactionByIdOnTheAdminCard() {
        login("9000000002", "admin123");
        SearchTransaction screen = Robolectric.buildActivity(SearchTransaction.class).setup().get();
        ((TextView) screen.findViewById(R.id.etSearch)).setText("1004");
        click(screen.findViewById(R.id.bttnSearch));
        GridView grid = screen.findViewById(R.id.gridView);
        waitUntil(() -> grid.getCount() == 1);
        View card = cell(screen, grid, 0);
        assertEquals("9988776655", text(card, R.id.tvNumber));
        assertEquals("API: API1", text(card, R.id.tvApi));
    }

    @Test
    public void complaintHistorySearchesByDatesStatusAndNumber() {
        login("9000000001", "pass123");
        ComplainHistory screen = Robolectric.buildActivity(ComplainHistory.class).setup().get();
        // Both date fields default to today in dd-MM-yyyy.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertEquals(today, text(screen, R.id.etFrom));
        assertEquals(today, text(screen, R.id.etTo));
        Spinner status = screen.findViewById(R.id.spUsers);
        // The status spinner and the totals come from separate loads on setup, and both must
        // finish before counts are checked.
        waitUntil(() -> status.getAdapter() != null && !text(screen, R.id.totalSuccess).isEmpty());
        assertEquals(3, status.getCount());
        assertEquals("Pending", status.getItemAtPosition(1));

        // DatePickerDialog months are zero-based, so 11 is December: (2026, 11, 1) becomes
        // "01-12-2026".
        pickDate(screen.findViewById(R.id.etFrom), 2026, 11, 1);
        // The "to" date is picked through its icon rather than the text field.
        pickDate(screen.findViewById(R.id.imgTo), 2026, 11, 31);
        assertEquals("01-12-2026", text(screen, R.id.etFrom));
        click(screen.findViewById(R.id.bttnSearch));
        GridView grid = screen.findViewById(R.id.gridView);
        waitUntil(() -> grid.getCount() == 2);
        // Totals read as "₹ amount (count)": one success of 300 and one pending of 199.
        assertEquals("₹ 300 (1)", text(screen, R.id.totalSuccess));
        assertEquals("₹ 199 (1)", text(screen, R.id.totalPending));
        assertEquals("Wrong amount", text(cell(screen, grid, 0), R.id.tvDisputeType));

        // The query filters the loaded grid locally, with false meaning no submit, leaving only
        // transaction 1002.
        searchView(screen).setQuery("Tata", false);
        assertEquals(1, grid.getCount());
        assertEquals("Id: 1002", text(cell(screen, grid, 0), R.id.tvId));

        // Position 1 of the spinner is "Pending".
        status.setSelection(1);
        ((TextView) screen.findViewById(R.id.etNo)).setText("9876543210");
        click(screen.findViewById(R.id.bttnSearch));
        // The success total dropping to zero is the sign that the filtered results have replaced
        // the old ones.
        waitUntil(() -> text(screen, R.id.totalSuccess).equals("₹ 0 (0)"));
        assertEquals("₹ 199 (1)", text(screen, R.id.totalPending));
        assertEquals(1, grid.getCount());
        assertEquals("Id: 1001", text(cell(screen, grid, 0), R.id.tvId));
        List<String> requests = backend.requests();
        // The last request carries the picked range, the chosen status and the number as query
        // parameters.
        assertTrue(requests.get(requests.size() - 1).endsWith(
                "from=01-12-2026&to=31-12-2026&status=Pending&searchno=9876543210"));
    }

    @Test
    public void dmtSlabsAndVerificationCharge() {
        login("9000000001", "pass123");
        ActivityDmtSlabDetails screen = Robolectric.buildActivity(ActivityDmtSlabDetails.class).setup().get();
        // The charge text appears only after the fetch, so it is polled.
        waitUntil(() -> text(screen, R.id.tv_verification_charge).equals("3.00"));
        RecyclerView slabs = screen.findViewById(R.id.rvstatement2);
        assertEquals(3, slabs.getAdapter().getItemCount());
        // RecyclerView creates its rows only during layout, so getChildAt(1) needs this pass to
        // return the second slab.
        layout(screen);
        View row = slabs.getChildAt(1);
        assertEquals("1001-5000", text(row, R.id.tvAmount));
        assertEquals("1.00", text(row, R.id.tvCharge));
        assertEquals("Percentage", text(row, R.id.tvChargeType));
    }

    @Test
    public void nothingFoundAndServerDownAreReported() {
        login("9000000001", "pass123");
        SearchTransaction search = Robolectric.buildActivity(SearchTransaction.class).setup().get();
        ((TextView) search.findViewById(R.id.etSearch)).setText("1004");
        click(search.findViewById(R.id.bttnSearch));
        waitForToast("No data found");
        ComplainHistory complaints = Robolectric.buildActivity(ComplainHistory.class).setup().get();
        waitUntil(() -> !text(complaints, R.id.totalSuccess).isEmpty());
        // Clears the earlier toast so the wait below cannot match a stale one.
        ShadowToast.reset();
        ((TextView) complaints.findViewById(R.id.etNo)).setText("1004");
        click(complaints.findViewById(R.id.bttnSearch));
        waitForToast("No data found");

        // Port 1 on loopback refuses connections. The screens already open then fail, which shows
        // the URL is read on each request.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsUrl", 0).edit()
                .putString("Url", "http://127.0.0.1:1/").commit();
        click(search.findViewById(R.id.bttnSearch));
        waitForToast("Server Error!");
        click(complaints.findViewById(R.id.bttnSearch));
        waitForToast("Server Error!");
        // These two screens fetch during setup and report failure with different toast texts.
        Robolectric.buildActivity(ActivityDmtSlabDetails.class).setup();
        waitForToast("Error!");
        Robolectric.buildActivity(SelectOperatorTollfree.class,
                new Intent().putExtra("rechargetype", "Mobile")).setup();
        waitForToast("Error");
    }

    /**
     * Resets after a match so the next wait needs a fresh toast.
     */
    private static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * The click opens the picker, updateDate sets it, and the positive button writes the date back
     * into the field.
     */
    private static void pickDate(View field, int year, int month, int day) {
        click(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    // The grid's cell as shown on screen
    private static View cell(Activity screen, GridView grid, int position) {
        layout(screen);
        // Grid children are indexed from the first visible position, so the adapter position is
        // shifted before lookup.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The exact specs give a fixed 1080 by 4000 pixel window, tall enough here for every row
        // used to be laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    private static SearchView searchView(Activity screen) {
        layout(screen);
        return find(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order that returns the first SearchView found, or null when
     * there is none.
     */
    private static SearchView find(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
     * if the id is absent.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Same as above, but searches only within one grid cell or list row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
