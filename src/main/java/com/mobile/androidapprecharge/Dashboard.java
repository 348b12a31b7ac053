/*
 * Main screen after login: it sets up a toolbar, a navigation drawer whose header shows the stored
 * user's name, email, type, user name and profile picture, and a HomeFragment in the central
 * container. User data comes from the "MyPrefs" preferences written elsewhere. The profile picture
 * is fetched again on each start by a login request whose XML reply is parsed. Play in-app updates
 * are checked on create, start and resume, and an IMMEDIATE update flow is started whenever one is
 * available. Drawer entries open other screens, and logout wipes the preferences and the local
 * database rows before returning to the login screen.
 */
package com.mobile.androidapprecharge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allmagicrcmobileneco.app.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Dashboard extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The "MyPrefs" store, opened in onCreate before anything reads it; holds session values such
     * as Name, Email, Usertype, Username, Password and ProfileImage.
     */
    SharedPreferences prefs;

    String responseLabel = "";

    /**
     * Drawer header labels; they are bound in onCreate and filled in onStart, which the lifecycle
     * always runs after onCreate.
     */
    TextView nameText, emailText, userTypeText, userNameText;

    NavigationView navigationView;

    /**
     * Replaced on every checkForAppUpdate call; resumeUpdateCheck uses whichever instance was
     * created last.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Runs each time the screen becomes visible, so header text edited on another screen such as
     * EditProfile shows on return, and the picture is fetched again.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onStart()
    {
        checkForAppUpdate();
        nameText.setText(prefs.getString("Name", null));
        emailText.setText(prefs.getString("Email", null));
        userTypeText.setText(prefs.getString("Usertype", null));
        userNameText.setText(prefs.getString("Username", null));
        loadProfileImage();
        super.onStart();
    }

    @SuppressLint("ResourceType")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Sets the enter and exit animations for the switch into this screen.
        overridePendingTransition(R.anim.right_move, R.anim.move_left);

        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        checkForAppUpdate();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tvEarnAmount=toolbar.findViewById(R.id.tvEarnAmount);

        @SuppressLint("ResourceType") DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's menu icon to the drawer; syncState then matches the icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,  toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        TextView tveditprofilelink = navigationView.getHeaderView(0).findViewById(R.id.editprofilelink);
        if(prefs.getString("Usertype", null).equals("User2")){
        }

        tveditprofilelink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Dashboard.this, EditProfile.class));
            }
        });

        // The home content goes into the rootLayout container, the same container every
        // replaceFragment call uses.
        replaceFragment(new HomeFragment());

        ActionBar actionbar = getSupportActionBar();

        actionbar.setDisplayShowCustomEnabled(true);

        // Inflated with no parent and set as the action bar's custom view, which only shows
        // because custom display was enabled just before.
        @SuppressLint("ResourceType") View customImageLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_imageview, null);

        actionbar.setCustomView(customImageLayout);

        View headerView = navigationView.getHeaderView(0);

        nameText = headerView.findViewById(R.id.tvName);
        emailText = headerView.findViewById(R.id.tvSubtitle);
        userTypeText = headerView.findViewById(R.id.tvUsertype);
        userNameText = headerView.findViewById(R.id.tvUserName);
        ImageView profileImageView = headerView.findViewById(R.id.imageView);

        // For the "User2" type, both toll-free entries are removed from the drawer menu, so they
        // can never be selected for these users.
        if(prefs.getString("Usertype", null).equals("User2")){
            navigationView.getMenu().removeItem(R.id.nav_dth_toll_free);
            navigationView.getMenu().removeItem(R.id.nav_mobile_toll_free);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only picks up an immediate update that was already started, for example after the app
        // returns from the background mid-update.
        resumeUpdateCheck();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 530 is the request code passed in startUpdateFlow. Any result other than OK, such as the
        // user backing out, shows a toast and checks again, which restarts the flow if the update
        // is still offered.
        if (requestCode == 530 && resultCode != RESULT_OK) {

            Toast.makeText(this, "Update flow failed!", Toast.LENGTH_SHORT).show();

            checkForAppUpdate();

        }
    }

    @SuppressWarnings("deprecation")
    private void checkForAppUpdate() {

        // A fresh manager each call; getAppUpdateInfo answers asynchronously, so the decision is
        // made in the success listener.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        com.google.android.play.core.install.InstallStateUpdatedListener installListener = new com.google.android.play.core.install.InstallStateUpdatedListener() {
            public void onStateUpdate(com.google.android.play.core.install.InstallState obj) {
                handleInstallState(obj);
            }

            public void handleInstallState(com.google.android.play.core.install.InstallState installState) {
                installState.installStatus();
            }
        };

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

            // Both conditions are needed: an update must exist and Play must allow the IMMEDIATE
            // type for it, otherwise nothing happens.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                startUpdateFlow(appUpdateInfo);

            }

        });
    }

    @SuppressWarnings("deprecation")
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {

        try {

            // Shows Play's full-screen update UI; the outcome comes back to onActivityResult with
            // request code 530.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 530);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void resumeUpdateCheck() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

                    // Matches only an immediate update already in progress, which is resumed with
                    // the same flow.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                        startUpdateFlow(appUpdateInfo);
                    }
                });
    }

    /**
     * A null fragment is ignored; otherwise the rootLayout content is replaced and the transaction
     * committed.
     */
    protected void replaceFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (ft != null) {
                ft.replace(R.id.rootLayout, fragment);
                ft.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {

        @SuppressLint("ResourceType") DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else{
            super.onBackPressed();
        }
    }

    private void loadProfileImage()
    {
        try {

            // Username and password are URL-encoded as UTF-8 so characters such as spaces, '&' or
            // '=' cannot break the query string (a space becomes '+').
            String FEED_URL = ServerConfig.getBaseUrl(getApplicationContext()) +
                "login.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8") +
                "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8");
            // The reply text is handed to parseLoginResponse; a failed request shows only a short
            // "ERROR" toast.
            new HttpTask(this, FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    parseLoginResponse(response);
                }
                @Override
                public void onError() {
                    Toast.makeText(Dashboard.this, "ERROR", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void parseLoginResponse(String result)
    {
        System.out.println(result);
        try {

            System.out.println("output------"+responseLabel);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The reply is parsed as XML from its bytes, and normalize merges adjacent text nodes
            // so each tag's value is a single child node.
            Document doc = builder.parse(new InputSource(new ByteArrayInputStream(result.getBytes())));
            doc.getDocumentElement().normalize();

            NodeList listOfPersons = doc.getElementsByTagName("data");

            // Only the first <data> element is read; a reply without one leaves the stored picture
            // unchanged.
            if(listOfPersons.getLength()>0){
                Node firstPersonNode = listOfPersons.item(0);
                Element firstPersonElement = (Element) firstPersonNode;
                String strstatus = getElementValue("status", firstPersonElement);
                String strmessage = getElementValue("message", firstPersonElement);
                // Only a "Success" status updates anything; any other value, including a different
                // letter case, is ignored.
                if(strstatus.equals("Success")){
                    String ProfileImage = getElementValue("ProfileImage", firstPersonElement);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The URL is stored even when empty, so a blank value replaces an older
                    // picture URL in the preferences.
                    editor.putString("ProfileImage", ProfileImage);
                    editor.commit();
                    // An empty URL is not passed to Picasso, and the header image keeps whatever
                    // it showed before.
                    if (!ProfileImage.isEmpty()) {
                        Picasso.get().load(ProfileImage).into((ImageView) navigationView.getHeaderView(0).findViewById(R.id.imageView));
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        @SuppressLint("ResourceType") DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes before the chosen entry is handled, whichever entry it is.
        drawer.closeDrawer(GravityCompat.START);

        if (id == R.id.nav_profile)
        {
            startActivity(new Intent(this, EditProfile.class));

        }
        else if (id == R.id.nav_changepwd)
        {
            startActivity(new Intent(this, ChangePwd.class));
        }
        else if (id == R.id.nav_changepin)
        {
            startActivity(new Intent(this, ChangePin.class));
        }
        else if (id == R.id.nav_mobile_toll_free)
        {
            // Both toll-free entries open the same operator screen and differ only in the
            // "rechargetype" extra, "Mobile" or "DTH".
            Intent intent = new Intent(this, SelectOperatorTollfree.class);
            intent.putExtra("rechargetype", "Mobile");
            startActivity(intent);
        }
        else if (id == R.id.nav_dth_toll_free)
        {
            Intent intent = new Intent(this, SelectOperatorTollfree.class);
            intent.putExtra("rechargetype", "DTH");
            startActivity(intent);
        }
        else if (id == R.id.nav_contact)
        {
            startActivity(new Intent(this, ContactUs.class));
        }
        else if (id == R.id.nav_about)
        {
            startActivity(new Intent(this, AboutUs.class));
        }
        else if (id == R.id.nav_privacy_policy)
        {
            startActivity(new Intent(this, ActivityTermAndPrivacy.class));
        }
        else if (id == R.id.nav_logout) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            @SuppressLint("WrongConstant") LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.logout, null);

            final ImageView logoView=dialogView.findViewById(R.id.imgLogo);
            final TextView operatorView=dialogView.findViewById(R.id.tvOperator);
            final TextView amountView=dialogView.findViewById(R.id.tvAmount);
            final TextView mobileView=dialogView.findViewById(R.id.tvMobile);

            // With cancel disabled, touching outside or pressing back does not close the dialog;
            // only its two buttons do.
            builder.setCancelable(false);
            builder.setView(dialogView);

            TextView bttnCancel = dialogView.findViewById(R.id.bttnCancel);
            TextView bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);

            final AlertDialog dialog = builder.create();

            bttnSubmit.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(View v) {
                    // the user is forgotten only once the logout is confirmed
                    SharedPreferences pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

                    // Clearing comes first so that the "refer" value written next is the only key
                    // left after logout; in the reverse order it would be wiped too. Both editors
                    // point at the same "MyPrefs" file.
                    SharedPreferences.Editor clear = pref.edit().clear();
                    clear.commit();

                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("refer", "nodata");
                    editor.commit();

                    final DatabaseHelper dbh = new DatabaseHelper(Dashboard.this);
                    Cursor cr = dbh.getAllRows();
                    // moveToFirst is false on an empty table, so the loop is skipped; otherwise
                    // each row is deleted by its "Id" column.
                    if (cr.moveToFirst()) {
                        do {
                            String id1 = cr.getString(cr.getColumnIndex("Id"));
                            dbh.deleteRow(id1);
                        } while (cr.moveToNext());
                    }
                    cr.close();
                    dbh.close();

                    dialog.cancel();

                    Toast.makeText(Dashboard.this, "Logout successfully", Toast.LENGTH_LONG).show();
                    Intent i=new Intent(Dashboard.this,ActivityLogin.class);
                    startActivityForResult(i,2000);
                    // Finishing removes the dashboard from the back stack, so back from the login
                    // screen cannot return to the logged-out session.
                    finish();

                }
            });

            bttnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        // Returning true marks the selection as handled for every item id, including ids that
        // match no branch.
        return true;
    }

    /**
     * Returns the text of the first child of the first matching descendant, or "" when that
     * element is empty (for example <ProfileImage/>). A missing tag makes item(0) null and throws,
     * and parseLoginResponse's catch absorbs that.
     */
    private static String getElementValue(String tagName, Element element) {
        NodeList childNodes = element.getElementsByTagName(tagName).item(0).getChildNodes();
        Node node = childNodes.item(0);
        String value = "";
        if(node!=null){
            value =  childNodes.item(0).getNodeValue();
        }
        return value;
    }
}
