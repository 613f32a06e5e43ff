/*
 * Runs the main screen of a calling app built on the Linphone core: a three-page pager with
 * dialer, contacts and call-log fragments, a side drawer, a popup menu and a balance line. When
 * CoreHolder is not ready, onCreate hands the launch intent to LauncherActivity; otherwise it
 * wires the views, adds a call-state listener to the core and publishes itself through a static
 * field. FetchBalanceTask reads the balance over HTTP. onStart, and the drawer's refresh item,
 * post to the service-code API, decrypt the reply and copy changed server settings into AppPrefs
 * and SipManager. Calls are shown in CallingScreen, and an orientation listener passes the device
 * rotation to the core while a call screen has been opened.
 */
package com.pelvelor.buzz.ui.home;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvelor.buzz.R;
import com.pelvelor.buzz.Libs.BluetoothManager;
import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.Libs.OdioLibService;
import com.pelvelor.buzz.Libs.SipManager;
import com.pelvelor.buzz.crypto.CryptoUtils;
import com.pelvelor.buzz.data.local.CallLogDbHelper;
import com.pelvelor.buzz.data.networks.APIService;
import com.pelvelor.buzz.fragments.ContactsFragment;
import com.pelvelor.buzz.fragments.DialerFragment;
import com.pelvelor.buzz.fragments.SettingsFragment;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.helpers.AppPrefs;
import com.pelvelor.buzz.helpers.LoadingDialog;
import com.pelvelor.buzz.helpers.NetworkChecker;
import com.pelvelor.buzz.model.CallRecord;
import com.pelvelor.buzz.ui.about.About;
import com.pelvelor.buzz.ui.calling.CallingScreen;
import com.pelvelor.buzz.ui.launcher.LauncherActivity;
import com.pelvelor.buzz.ui.myprofile.Account;
import com.pelvelor.buzz.utils.menu.MenuItem;
import com.pelvelor.buzz.utils.menu.PopupMenu;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Home extends AppCompatActivity implements View.OnClickListener
{
    // Static Members
    private static Home instance;
    /**
     * Assigned in onCreate, so it points at the latest created Home until another one replaces it.
     */
    public static Context context;
    public static ArrayList<CallRecord> recentCalls = new ArrayList<>();
    public static String sharedText = "";
    public static boolean isRegistered = false;
    public static boolean isResumed = false;
    public static String statusText = "";
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private LinphoneCoreListenerBase coreListener;
    private boolean isLoading = false;

    private OrientationEventListener orientationListener;
    private int deviceRotation = -1;
    TextView brandNameView, clearLogView;
    LinearLayout  settingContainer;
    PopupMenu popupMenu;

    Boolean isFirstResume = false;

    /**
     * Values from the last decrypted service-code reply. Each sync overwrites them before they are
     * compared with the stored preferences.
     */
    String switchStatus = null, mediatorServer = null, accessToken = null,
            callMode = null, serverUrl = null, serverNumber=null, serverIp=null, serverMode=null;
    /**
     * Keeps its previous value when a reply has no "ad_status" key, and that value is still
     * written to preferences at the end of the sync.
     */
    boolean adEnabled  = false;
    String pendingNumber = null, pendingName=null, pendingImage=null;
    /**
     * Written only when a reply has "overhead_status". overheadDomain is taken only when that
     * status is true and the domain key is present.
     */
    boolean overheadEnabled = false;
    String overheadDomain = null, balance = null;

    private ImageView settingIcon;

    AppPrefs preferences;
    private RelativeLayout accountInfoLayout, aboutLayout, logoutLayout;
    private DrawerLayout drawerLayout;
    private LinearLayout refreshLayout;
    SipManager sipManager;

    /**
     * Returns the activity that onCreate stores and onDestroy clears, so callers reach the running
     * screen without holding a reference to it.
     */
    public static Home getInstance() {
        if (instance == null) {
            instance = new Home();
        }
        return instance;
    }

    /**
     * When the core is not ready the whole else branch is skipped, so views, preferences and
     * popupMenu stay null for this instance. Later callbacks meet those nulls, and some of them
     * catch NullPointerException for that reason.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getIntent().setClass keeps the intent's extras and data and only retargets it, so
        // LauncherActivity receives what Home was started with. finish() runs first so Home leaves
        // the back stack.
        if (!CoreHolder.isReady())
        {
            finish();
            startActivity(getIntent().setClass(this, LauncherActivity.class));
        }
        else
        {
            // Sets up Bluetooth headset listening only when no headset link is up and the manager
            // reports ready. The receiver is registered on the manager's own context, and the
            // manager object itself is the receiver.
            if (!BluetoothManager.getInstance().isConnected())
            {
                BluetoothManager bm = BluetoothManager.getInstance();

                if (bm.isReady())
                {
                    // The filter takes SCO audio state updates, adapter connection state changes
                    // and vendor-specific headset events, limited to one vendor category.
                    final IntentFilter filter = new IntentFilter();
                    filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
                    filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                    filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
                    filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");

                    bm.context.registerReceiver(bm, filter);
                    bm.startListening();
                }
            }

            // setStatusBarColor exists only from API 21, so older devices keep the theme's status
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
            }

            setContentView(R.layout.activity_home);
            context = this;
            brandNameView = (TextView) findViewById(R.id.textview_brandName);
            // The balance TextView goes into a static field on AppConstants. That lets
            // FetchBalanceTask and the page listener reach it without a reference to this
            // activity.
            AppConstants.balanceView = (TextView) findViewById(R.id.textview_balance);
            settingContainer = (LinearLayout) findViewById(R.id.image_setting);
            clearLogView  = (TextView) findViewById(R.id.textview_clear_log);

            preferences = new AppPrefs(this);
            settingIcon = (ImageView) findViewById(R.id.img_setting);
            accountInfoLayout = (RelativeLayout) findViewById(R.id.layout_home);
            aboutLayout = (RelativeLayout) findViewById(R.id.layout_profile);
            logoutLayout = (RelativeLayout) findViewById(R.id.logout);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            refreshLayout = (LinearLayout) findViewById(R.id.linear_refresh);

            settingIcon.setOnClickListener(this);

            accountInfoLayout.setOnClickListener(this);
            aboutLayout.setOnClickListener(this);
            logoutLayout.setOnClickListener(this);
            refreshLayout.setOnClickListener(this);


            // Fetches the balance only when a base URL is stored. The empty string and the literal
            // text "null" both count as unset and blank the balance view. Any exception, including
            // one from an unset preference, is swallowed so the screen still loads.
            NetworkChecker checker = new NetworkChecker(this);
            if (checker.isNetworkAvailable()) {
                try {
                    if (preferences.getBaseUrl().trim().equalsIgnoreCase("")
                            || preferences.getBaseUrl().trim().equalsIgnoreCase("null")) {
                        AppConstants.balanceView.setText("");
                    }else {
                     new FetchBalanceTask().execute();
                    }
                } catch (Exception e){}
            }else {
                Toast.makeText(this, "Oops! something went wrong. We couldn't connect to Kestrel network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }

            // A singleton, so the same SipManager is used by the sync code in the callbacks below.
            sipManager = SipManager.getInstance();

            preferences.setDialerState("1");

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // With three pages, a limit of 2 keeps every page attached. Code here uses
            // SettingsFragment.adapter, SettingsFragment.emptyView and
            // ContactsFragment.contactsAdapter through static fields.
            viewPager.setOffscreenPageLimit(2);
            // Pages keep the order they are added: 0 dialer, 1 contacts, 2 the page backed by
            // SettingsFragment, which the clear-log action treats as the call log.
            FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
            adapter.addFragment(new DialerFragment());
            adapter.addFragment(new ContactsFragment());
            adapter.addFragment(new SettingsFragment());
            viewPager.setAdapter(adapter);
            // Menu ids 1 to 3 are matched by the switch in onItemSelected. Adding an item needs a
            // matching case there.
            MenuItem accountItem = new MenuItem(1, "Account info", ContextCompat.getDrawable(this, R.drawable.ic_contact_mail));
            MenuItem aboutItem = new MenuItem(2, "About", ContextCompat.getDrawable(this, R.drawable.ic_contact_mail));
            MenuItem exitItem = new MenuItem(3, "Exit", ContextCompat.getDrawable(this, R.drawable.ic_exit_to_app));
            popupMenu =
                    new PopupMenu(this);
            popupMenu.addItem(accountItem);
            popupMenu.addItem(aboutItem);
            popupMenu.addItem(exitItem);

            popupMenu.itemClickListener = new PopupMenu.OnItemClickListener() {
                @Override
                public void onItemSelected(int itemId) {
                    switch (itemId) {
                        case 1:
                            Intent accIntent = new Intent(Home.this, Account.class);
                            startActivity(accIntent);
                            break;
                        case 2:
                            Intent aboutIntent = new Intent(Home.this, About.class);
                            startActivity(aboutIntent);
                            break;
                        case 3:
                            showExitDialog();
                            break;
                    }
                }
            };

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Each tab gets its own inflated custom view. setupWithViewPager must run first,
            // because it creates the three tabs that getTabAt fills.
            View dialerTab = getLayoutInflater().inflate(R.layout.custom_tab, null);
            dialerTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.selector_tab_home);
            tabLayout.getTabAt(0).setCustomView(dialerTab);
            View contactsTab = getLayoutInflater().inflate(R.layout.custom_tab, null);
            contactsTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.selector_tab_contacts);
            tabLayout.getTabAt(1).setCustomView(contactsTab);
            View callLogTab = getLayoutInflater().inflate(R.layout.custom_tab, null);
            callLogTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.selector_tab_settings);
            tabLayout.getTabAt(2).setCustomView(callLogTab);

            // Tapping the header container shows the popup menu anchored to that view.
            settingContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupMenu.show(view);
                }
            });

            // The work is done in onPageScrolled, which fires continuously during a drag. position
            // is the leftmost visible page, so while dragging between pages 1 and 2 the page-1
            // setup applies until page 2 settles.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                    // Dialer page: balance and menu shown, clear-log action hidden. The contacts
                    // search text is left as it is.
                    if(position == 0) {
                        hideKeyboard();
                        settingContainer.setVisibility(View.VISIBLE);
                        AppConstants.balanceView.setVisibility(View.VISIBLE);
                        clearLogView.setVisibility(View.GONE);
                    }else if (position == 1){
                        // Leaving or arriving at contacts clears a non-empty search box and resets
                        // the contacts filter with an empty query, so the full list returns next
                        // time.
                        if (AppConstants.searchInput.length() != 0) {
                            AppConstants.searchInput.setText("");
                            ContactsFragment.contactsAdapter.filter("");
                        }

                        settingContainer.setVisibility(View.VISIBLE);
                        AppConstants.balanceView.setVisibility(View.VISIBLE);
                        clearLogView.setVisibility(View.GONE);
                        hideKeyboard();
                    }else if (position == 2){
                        if (AppConstants.searchInput.length() != 0) {
                            AppConstants.searchInput.setText("");
                            ContactsFragment.contactsAdapter.filter("");
                        }

                        hideKeyboard();
                        settingContainer.setVisibility(View.GONE);
                        AppConstants.balanceView.setVisibility(View.GONE);
                        clearLogView.setVisibility(View.VISIBLE);
                    }

                }

                @Override public void onPageSelected(final int position) {}

                @Override public void onPageScrollStateChanged(final int state) {}
            });

            AppConstants.balanceView.setVisibility(View.VISIBLE);

            // From here getInstance returns this activity.
            instance = this;

            // OutgoingInit opens CallingScreen for a call just being placed. On end, error or
            // release the screen is opened again when calls remain, for example when one of two
            // calls hangs up.
            coreListener = new LinphoneCoreListenerBase()
            {
                @Override
                public void callState(final LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State state, final String message) {
                    if (state == LinphoneCall.State.OutgoingInit)
                    {
                        openCallingScreen();
                    }else if(state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased) {
                        if (CoreHolder.isReady() && CoreHolder.getCallController().getCallsNb() > 0) {
                            openCallingScreen();
                        }
                    }
                }
            };
            // CoreHolder.isReady() was true at the top of onCreate, but the core is still
            // null-checked before the listener is added. onDestroy removes the same listener
            // object.
            LinphoneCore core = CoreHolder.getCore();
            if (core != null)
            {
                core.addListener(coreListener);
            }

            // Converts the Surface rotation constant to degrees, for example ROTATION_90 to 90.
            // The value is stored in deviceRotation so OrientationListener reacts only to real
            // changes.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0: rotation = 0; break;
                case Surface.ROTATION_90: rotation = 90; break;
                case Surface.ROTATION_180: rotation = 180; break;
                case Surface.ROTATION_270: rotation = 270; break;
            }
            CoreHolder.getCallController().setDeviceRotation(rotation);
            deviceRotation = rotation;


            // Does nothing when the in-memory call list is empty. Otherwise it asks for
            // confirmation in the layout also used by the exit dialog, with its text replaced.
            clearLogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (LauncherActivity.callItems.size() > 0) {
                        final Dialog dialog = new Dialog(Home.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setContentView(R.layout.popup_warnings_logout);
                        dialog.setCanceledOnTouchOutside(true);
                        //for dismissing anywhere you touch
                        dialog.show();
                        Button yesButton = (Button) dialog.findViewById(R.id.btn_logout_yes);
                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_logout_no);
                        TextView logoutMsg = (TextView) dialog.findViewById(R.id.txt_logout);
                        logoutMsg.setText("Do you want to delete all the call log?");

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Clears the in-memory list and refreshes the list view first, so
                                // the page empties at once, then deletes the stored rows.
                                dialog.dismiss();
                                LauncherActivity.callItems.clear();
                                SettingsFragment.adapter.notifyDataSetChanged();
                                SettingsFragment.emptyView.setVisibility(View.VISIBLE);

                                // delete with a null where clause removes every row of the
                                // call_log table. The helper is closed right after the single
                                // statement.
                                CallLogDbHelper databaseHelper = new CallLogDbHelper(Home.this);

                                databaseHelper.getWritableDatabase().delete("call_log", null, null);
                                databaseHelper.close();

                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Handles the drawer toggle and the drawer items. Each item closes the drawer after starting
     * its action.
     */
    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.img_setting:
                if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.layout_home:
                Intent accountIntent = new Intent(this, Account.class);
                startActivity(accountIntent);
                closeDrawer();
                break;
            case R.id.layout_profile:
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
                closeDrawer();
                break;
            case R.id.logout:
                showExitDialog();
                closeDrawer();
                break;
            // Manual sync. With no network nothing is sent and the drawer just closes. The loading
            // dialog stays up until one of the callbacks dismisses it.
            case R.id.linear_refresh:
                NetworkChecker checker = new NetworkChecker(this);
                if (checker.isNetworkAvailable()) {
                    try {
                        final LoadingDialog loadingDialog = new LoadingDialog(this);
                        loadingDialog.show();

                        // Every request from this client carries the X-API-Key header built from
                        // AppConstants.apiKey. The string concatenation means a null key is sent
                        // as the text "null".
                        OkHttpClient okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                                Request originalRequest = chain.request();
                                Request.Builder builder = originalRequest.newBuilder()
                                        .header("X-API-Key", "" + AppConstants.apiKey);
                                Request newRequest = builder.build();
                                return chain.proceed(newRequest);
                            }
                        }).build();

                        // The base URL is the stored server host with an https scheme. Retrofit
                        // rejects a base URL without a trailing slash, and the surrounding catch
                        // only logs that.
                        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://" + preferences.getServerHost()).client(okHttpClient).build();
                        APIService service = retrofit.create(APIService.class);
                        // Runs before the request is built, because serviceCodeApiPost reads
                        // AppConstants.networkType as an argument.
                        updateNetworkType();
                        Call<ResponseBody> call = service.serviceCodeApiPost(preferences.getApiKey(), AppConstants.networkType);
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // Retrofit delivers this callback on the main thread, so the
                                // dialog, toasts and text views below can be touched directly.
                                loadingDialog.dismiss();
                                String result;
                                try {
                                    // body() is null for an unsuccessful HTTP status, so this
                                    // throws and result becomes "NULL". That text is not empty,
                                    // fails JSON parsing, and the catch below clears the syncing
                                    // flag and tells the user.
                                    result = new String(response.body().bytes());
                                }catch (Exception e){
                                    e.printStackTrace();
                                    result = "NULL";
                                }
                                try {
                                    // The reply is an outer JSON object whose "status" gates an
                                    // encrypted "data" string. The decrypted text is a second JSON
                                    // object with its own "status" and the settings. getString
                                    // throws JSONException for any missing key, which ends the
                                    // whole update.
                                    if (!TextUtils.isEmpty(result)) {
                                        try {
                                            String encryptedData;

                                            JSONObject jsonResponse = new JSONObject(result);
                                            // When the outer status is not "true" nothing is
                                            // updated and no message is shown. The dialog has
                                            // already been dismissed.
                                            if (jsonResponse.getString("status").equalsIgnoreCase("true")) {
                                                encryptedData = jsonResponse.getString("data");
                                                String decryptedData = CryptoUtils.decrypt(encryptedData);

                                                try {
                                                    JSONObject dataJson = new JSONObject(decryptedData);
                                                    if (dataJson.getString("status").equalsIgnoreCase("true")) {
                                                        switchStatus = dataJson.getString("switch");
                                                        mediatorServer = dataJson.getString("mediator");
                                                        callMode = dataJson.getString("mode");
                                                        serverUrl = dataJson.getString("url");
                                                        serverNumber = dataJson.getString("serverNum");
                                                        serverIp = dataJson.getString("serverIP");
                                                        serverMode = dataJson.getString("serverMode");

                                                        // A reply without "ad_status" keeps the earlier
                                                        // field value, which is still saved below.
                                                        if (dataJson.has("ad_status")) {
                                                            adEnabled = dataJson.getBoolean("ad_status");
                                                        }

                                                        if (dataJson.has("overhead_status")) {
                                                            overheadEnabled = dataJson.getBoolean("overhead_status");
                                                            preferences.setOverheadEnabled(overheadEnabled);
                                                            if (dataJson.has("overhead_domain") && overheadEnabled) {
                                                                overheadDomain = dataJson.getString("overhead_domain");
                                                               preferences.setOverheadDomain(overheadDomain);
                                                            }
                                                        }

                                                        // "company" is read twice: once into the static
                                                        // AppConstants.companyName used for the header, once
                                                        // to persist it.
                                                        balance = dataJson.getString("balance");
                                                         AppConstants.companyName = dataJson.getString("company");
                                                        String company = dataJson.getString("company");
                                                        preferences.setCompany(company);

                                                        // Server number, IP and mode are saved, and
                                                        // SipManager updated, only when the server number
                                                        // changed. A reply that changes only the IP or the
                                                        // mode while keeping the number is not applied.
                                                        if (!preferences.getServerNumber().equals(serverNumber)) {
                                                            preferences.setServerNumber(serverNumber);
                                                            preferences.setServerIp(serverIp);
                                                            preferences.setServerMode(serverMode);

                                                            if (preferences.getServerMode().
                                                                    equalsIgnoreCase("enable")) {
                                                                SipManager.getInstance().
                                                                        setServerIp(preferences.getServerNumber());

                                                                // Integer.parseInt throws NumberFormatException for
                                                                // a non-numeric stored port. The outer catch only
                                                                // logs it, so the mediator, switch, mode, balance,
                                                                // syncing flag and base URL steps after it are
                                                                // skipped for this reply.
                                                                SipManager.getInstance().
                                                                        setServerPort(Integer.parseInt(preferences.getServerPort()));

                                                                SipManager.getInstance().setServerMode(preferences.getServerMode());
                                                            }else if (preferences.getServerMode().
                                                                    equalsIgnoreCase("disable")) {
                                                                SipManager.getInstance().setServerMode(preferences.getServerMode());
                                                            }
                                                        }

                                                        // The preference is written before SipManager is
                                                        // told, so the new value is kept even when the
                                                        // static setter throws NullPointerException.
                                                        if (!preferences.getMediatorServer().equals(mediatorServer)) {
                                                            preferences.setMediatorServer(mediatorServer);
                                                            try {
                                                                SipManager.setMediatorServer(preferences.getMediatorServer());
                                                            }catch (NullPointerException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        if (!preferences.getSwitchStatus().equals(switchStatus)) {
                                                            preferences.setSwitchStatus(switchStatus);
                                                            try {
                                                                SipManager.setSwitchStatus(preferences.getSwitchStatus());
                                                            }catch (NullPointerException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        if (!preferences.getCallMode().equals(callMode)) {
                                                            preferences.setCallMode(callMode);
                                                            try {
                                                                SipManager.setCallMode(preferences.getCallMode());
                                                            }catch (NullPointerException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        // Balance, ad flag and base URL are saved only after
                                                        // every getString above has succeeded. Syncing is
                                                        // cleared here on success and in the two JSON error
                                                        // handlers.
                                                        preferences.setBalance(balance);
                                                        preferences.setAdEnabled(adEnabled);
                                                        preferences.setSyncing(false);
                                                        brandNameView.setText(AppConstants.companyName);
                                                        preferences.setBaseUrl(serverUrl);

                                                    }

                                                } catch (JSONException e) {
                                                    // The inner catch covers a decrypted text that is
                                                    // not valid JSON or lacks a key. The user gets the
                                                    // server-reply error toast.
                                                    e.printStackTrace();
                                                    preferences.setSyncing(false);
                                                    Toast.makeText(Home.this, R.string.server_reply_error, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            preferences.setSyncing(false);
                                            Toast.makeText(Home.this, R.string.server_reply_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    // Reached only by the port parse failure above. It is logged
                                    // without clearing the syncing flag or showing a message.
                                    e.printStackTrace();
                                }

                            }

                            // A transport failure, not an HTTP error status, lands here. Syncing
                            // is cleared and the user is sent back to LauncherActivity, and this
                            // screen closes.
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                loadingDialog.dismiss();
                                AppPrefs prefs = new AppPrefs(Home.this);
                                prefs.setSyncing(false);

                                Intent intent = new Intent(Home.this, LauncherActivity.class);
                                startActivity(intent);
                                finish();

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                closeDrawer();
                break;
        }
    }

    /**
     * Only closes the drawer if it is open, so it is safe to call after any drawer item.
     */
    private void closeDrawer() {
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Runs a silent sync on each start, but only when the "launchStatus" flag in AppPrefs is true.
     * It has no loading dialog and no toasts. Failures are ignored or only logged.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // preferences is assigned only in onCreate's else branch, so this line needs onCreate to
        // have found the core ready.
        if (preferences.prefs.getBoolean("launchStatus", false)) {
            NetworkChecker checker = new NetworkChecker(this);
            if (checker.isNetworkAvailable()) {
                try {
                    // Logging interceptor is configured but never attached to the client
                    final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

                    // Same header interceptor as the refresh path. Each start builds a new client
                    // and Retrofit instance.
                    final OkHttpClient okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                            final Request originalRequest = chain.request();

                            final Request.Builder builder1 = originalRequest.newBuilder()
                                    .header("X-API-Key", "" + AppConstants.apiKey);
                            final Request newRequest = builder1.build();
                            return chain.proceed(newRequest);

                        }
                    }).build();

                    final Retrofit retrofit =
                            new Retrofit.Builder().baseUrl("https://" + preferences.getServerHost()).client(okHttpClient).build();
                    final APIService service = retrofit.create(APIService.class);
                    // Sets AppConstants.networkType before the call reads it. If there is no
                    // active network the earlier value stays and is sent.
                    updateNetworkType();

                    Call<ResponseBody> call =
                            service.serviceCodeApiPost(preferences.getApiKey(), AppConstants.networkType);
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody>
                                response) {

                            String result;
                            try {
                                // A null body from an error status throws here and becomes the
                                // text "NULL". That text then fails the outer JSON parse, whose
                                // catch is empty, so such replies change nothing.
                                result = new String(response.body().bytes());
                            }catch (Exception e){
                                e.printStackTrace();
                                result = "NULL";
                            }
                            try {
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        String encryptedData;

                                        JSONObject jsonResponse = new JSONObject(result);
                                        if (jsonResponse.getString("status").equalsIgnoreCase("true")) {
                                            encryptedData = jsonResponse.getString("data");

                                            String decryptedData = CryptoUtils.decrypt(encryptedData);
                                            try {
                                                JSONObject dataJson = new JSONObject(decryptedData);
                                                if (dataJson.getString("status").equalsIgnoreCase("true")) {
                                                    switchStatus = dataJson.getString("switch");
                                                    mediatorServer = dataJson.getString("mediator");
                                                    callMode = dataJson.getString("mode");

                                                    serverUrl = dataJson.getString("url");
                                                    serverNumber = dataJson.getString("serverNum");
                                                    serverIp = dataJson.getString("serverIP");
                                                    serverMode = dataJson.getString("serverMode");

                                                    if (dataJson.has("ad_status")) {
                                                        adEnabled = dataJson.getBoolean("ad_status");
                                                    }

                                                    if (dataJson.has("overhead_status")) {
                                                        overheadEnabled = dataJson.getBoolean("overhead_status");
                                                        preferences.setOverheadEnabled(overheadEnabled);
                                                        if (dataJson.has("overhead_domain") && overheadEnabled) {
                                                            overheadDomain = dataJson.getString("overhead_domain");
                                                            preferences.setOverheadDomain(overheadDomain);
                                                        }
                                                    }

                                                    balance = dataJson.getString("balance");
                                                    AppConstants.companyName = dataJson.getString("company");
                                                    String company = dataJson.getString("company");
                                                    preferences.setCompany(company);
                                                    // Same change-detection rules as the refresh path:
                                                    // server details only follow a new server number,
                                                    // and a bad stored port stops the remaining updates
                                                    // at the outer catch.
                                                    if (!preferences.getServerNumber().equals(serverNumber)) {
                                                        preferences.setServerNumber(serverNumber);
                                                        preferences.setServerIp(serverIp);
                                                        preferences.setServerMode(serverMode);

                                                        if (preferences.getServerMode().
                                                                equalsIgnoreCase("enable")) {
                                                            SipManager.getInstance().
                                                                    setServerIp(preferences.getServerNumber());

                                                            SipManager.getInstance().
                                                                    setServerPort(Integer.parseInt(preferences.getServerPort()));

                                                            SipManager.getInstance().setServerMode(preferences.getServerMode());
                                                        }else if (preferences.getServerMode().
                                                                equalsIgnoreCase("disable")) {
                                                            SipManager.getInstance().setServerMode(preferences.getServerMode());
                                                        }
                                                    }

                                                    if (!preferences.getMediatorServer().equals(mediatorServer)) {
                                                        preferences.setMediatorServer(mediatorServer);
                                                        try {
                                                            SipManager.setMediatorServer(preferences.getMediatorServer());
                                                        }catch (NullPointerException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (!preferences.getSwitchStatus().equals(switchStatus)) {
                                                        preferences.setSwitchStatus(switchStatus);
                                                        try {
                                                            SipManager.setSwitchStatus(preferences.getSwitchStatus());
                                                        }catch (NullPointerException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (!preferences.getCallMode().equals(callMode)) {
                                                        preferences.setCallMode(callMode);
                                                        try {
                                                            SipManager.setCallMode(preferences.getCallMode());
                                                        }catch (NullPointerException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    preferences.setBalance(balance);
                                                    preferences.setAdEnabled(adEnabled);

                                                    // Syncing is cleared only on this success path. This
                                                    // silent variant leaves the flag untouched on parse
                                                    // errors and failures.
                                                    preferences.setSyncing(false);
                                                    brandNameView.setText(AppConstants.companyName);
                                                    preferences.setBaseUrl(serverUrl);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }

                        // Unlike the refresh path, a network failure here keeps the user on this
                        // screen.
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Stops the orientation listener so sensor updates stop with the activity, then detaches the
     * core listener added in onCreate and clears the static instance.
     */
    @Override
    protected void onDestroy()
    {
        if (orientationListener != null){
            orientationListener.disable();
            orientationListener = null;
        }
        try{
            LinphoneCore core = CoreHolder.getCore();
            // Uses the same coreListener object that onCreate added. When onCreate took the
            // launcher branch the field is still null.
            if (core != null) core.removeListener(coreListener);
            instance = null;
            super.onDestroy();
            // Only a request to the runtime to collect. It returns at once whether or not anything
            // is freed.
            System.gc();

        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }


    /**
     * Each resume resets the retry counter, closes a leftover popup, restarts OdioLibService when
     * it has stopped and asks the core to refresh its registrations.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppConstants.retryCount = 0;
        try{
            // popupMenu is null when onCreate took the launcher branch, and the empty catch
            // absorbs that.
            popupMenu.dismiss();
        }catch (NullPointerException e){

        }


       // The flag toggles on each resume, so the network balance fetch runs on every other resume
       // and the stored value is shown in between. The first resume after launch also repeats the
       // fetch onCreate already started.
       if (!isFirstResume) {
           isFirstResume = true;
            NetworkChecker checker = new NetworkChecker(this);
            if (checker.isNetworkAvailable()) {
                try {
                    // Unlike onCreate, the base URL is compared without trimming, so a URL of only
                    // spaces counts as set here.
                    if (preferences.getBaseUrl().equalsIgnoreCase("")
                            || preferences.getBaseUrl().equalsIgnoreCase("null")) {
                        AppConstants.balanceView.setText("");
                    }else {
                        new FetchBalanceTask().execute();
                    }
                } catch (Exception e){}
            }else {
                Toast.makeText(this, "Oops! something went wrong. We couldn't connect to Kestrel network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }

            DialerFragment.trackEvent("pos", "0", this);
            // Reads the FCMRefresh flag from the default shared preferences, not from AppPrefs. It
            // is cleared with apply before subscribing, so the subscription is requested once per
            // raised flag.
            final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
            boolean tokenRefreshed = prefs.getBoolean("FCMRefresh", false);
            if (tokenRefreshed) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("FCMRefresh", false);
                editor.apply();

                // Subscribe to the "Android" topic
                FirebaseMessaging.getInstance().subscribeToTopic("Android");
            }
        } else {
            isFirstResume = false;
            // Shows the string stored under the "balance" key. A missing key gives null, which
            // TextView shows as empty text.
            AppConstants.balanceView.setText(preferences.prefs.getString("balance", null));
        }


        // Starts OdioLibService with an ACTION_MAIN intent pointed at the service class.
        // showExitDialog stops it with the same kind of intent.
        if (!OdioLibService.isRunning())
        {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, OdioLibService.class));
        }

        try {

            // getCore may return null when the core is gone, and the catch covers that so resume
            // goes on.
            CoreHolder.getCore().refreshRegisters();
        }catch (NullPointerException e){
            e.printStackTrace();
        }


    }

    /**
     * Any active network that is not Wi-Fi, such as mobile or ethernet, is reported as "3G".
     */
    private void updateNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {

            boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            if (isWiFi) {
                AppConstants.networkType = "Wi_Fi";
            }else {
                AppConstants.networkType = "3G";
            }
        }else {
            // Shows the offline toast without changing AppConstants.networkType. The callers still
            // send their request afterwards.
            Toast.makeText(this, "Oops! something went wrong. We couldn't connect to Kestrel network. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Stores the name and image for openCallingScreen and cleans the number before dialing. For
     * example " (555) 123-4567 " is trimmed and then loses everything but digits and '+', giving
     * "5551234567". The display name is passed unchanged.
     */
    public void prepareCall(String dialed, String displayName, String imageUrl) {
        dialedNumber = dialed;
        callerName = displayName;
        callerImageUrl = imageUrl;
        dialedNumber = dialedNumber.trim();
        dialedNumber = dialedNumber.replaceAll("[^0-9+]","");
        CoreHolder.getSipClient().placeCall(dialedNumber, displayName);
    }

    /**
     * Opens CallingScreen with request code 19. An incoming call takes its number from
     * DialerFragment.dialNumber and sends no name or image. An outgoing call uses the fields set
     * by prepareCall. Both paths turn on the orientation listener first, so rotation tracking
     * starts with the call screen.
     */
    public void openCallingScreen() {
        try{
            if (AppConstants.isIncomingCall) {

                Intent i = new Intent(Home.this, CallingScreen.class);
                i.putExtra("PhoneNumberofCalling", DialerFragment.dialNumber);
                i.putExtra("VideoEnabled", false);
                i.putExtra("openOnlyIncoming", false);
                i.putExtra("incomingOrOut", 0);
                enableOrientationListener();
                startActivityForResult(i, 19);
            } else {
                Intent i = new Intent(Home.this, CallingScreen.class);
                i.putExtra("VideoEnabled", false);
                i.putExtra("NameofCalling", callerName);
                i.putExtra("PhoneNumberofCalling", dialedNumber);
                i.putExtra("imageurl", callerImageUrl);
                i.putExtra("openOnlyIncoming", false);
                i.putExtra("incomingOrOut", 0);
                enableOrientationListener();
                startActivityForResult(i, 19);
            }

        }catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Set by prepareCall and read by openCallingScreen. They keep the last outgoing call's values
     * until the next prepareCall.
     */
    String dialedNumber;
    String callerName;
    String callerImageUrl;

    /**
     * Snaps the sensor angle to a quarter turn and passes changes to the core. It is created once
     * by enableOrientationListener and disabled in onDestroy.
     */
    private final class OrientationListener extends OrientationEventListener
    {
        OrientationListener(Context context) {
            super(context);
        }

        /**
         * Bands: below 45 or above 315 gives 0, 45 to 134 gives 90, 135 to 224 gives 180, 225 to
         * 315 gives 270. For example 100 gives 90, 300 gives 270 and 320 gives 0.
         */
        @Override
        public void onOrientationChanged(int orientation){
            // The angle is unknown when the device lies flat. The last known rotation is kept.
            if (orientation != ORIENTATION_UNKNOWN) {
                // Snap the sensor angle to the nearest quarter turn
                int newRotation = 270;
                if (orientation >= 45 && orientation <= 315) {
                    if (orientation < 135) {
                        newRotation = 90;
                    } else if (orientation < 225) {
                        newRotation = 180;
                    }
                } else {
                    newRotation = 0;
                }

                // Acts only when the snapped value changes, so small tilts inside one band cause
                // no core calls.
                if (Home.this.deviceRotation != newRotation) {
                    Home.this.deviceRotation = newRotation;
                    // The core receives the opposite turn: 90 becomes 270, 270 becomes 90, and 0
                    // stays 0 because of the modulo.
                    int coreRotation = (360 - newRotation) % 360;
                    LinphoneCore core = CoreHolder.getCore();

                    if (core != null) {
                        core.setDeviceRotation(coreRotation);
                        LinphoneCall call = core.getCurrentCall();

                        // The call is renegotiated only when it has the camera on and video in its
                        // current parameters. An audio call just keeps the new rotation on the
                        // core.
                        if (call != null && call.cameraEnabled() &&
                                call.getCurrentParamsCopy().getVideoEnabled()) {
                            core.updateCall(call, null);
                        }
                    }
                }
            }

        }
    }

    /**
     * Synchronized so two calls cannot each create a listener. enable() runs every time, so
     * calling it again while enabled just re-enables the same listener.
     */
    private synchronized void enableOrientationListener()
    {
        if (orientationListener == null)
        {
            orientationListener = new Home.OrientationListener(this);
        }
        orientationListener.enable();
    }

    /**
     * Serves fragments from a plain list in the order they were added. Adding after setAdapter
     * would change getCount without notifying the pager.
     */
    final class FragmentAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        public FragmentAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(final int position) {
            return this.fragments.get(position);
        }

        @Override public int getCount() {
            return this.fragments.size();
        }

        public void addFragment(final Fragment fragment) {
            this.fragments.add(fragment);
        }

    }
    /**
     * Uses the focused view's window token. With nothing focused there is no keyboard target and
     * it returns without action.
     */
    public void hideKeyboard(){
        if(getCurrentFocus() !=null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Back never leaves the screen directly. It always asks through the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Closes the popup so it does not stay anchored to a paused window. The catch covers a
     * popupMenu that onCreate never built.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try{
            popupMenu.dismiss();
        }catch (NullPointerException e){

        }
    }

    /**
     * An intent whose extras have "Notification" true, or any other intent, reopens CallingScreen
     * while calls exist. The second branch counts the call array and swallows any exception, for
     * example when the core is not ready.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if (extras != null && extras.getBoolean("Notification", false)) {
            if (CoreHolder.getCallController().getCallsNb() > 0) {
                openCallingScreen();
            }

        } else {
            try {
                if (CoreHolder.getCallController().getCalls().length > 0) {
                    openCallingScreen();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads the balance on a background thread in doInBackground and updates the view in
     * onPostExecute on the main thread. The raw reply string is the result. hasBalance tells
     * onPostExecute whether the request succeeded and its body was read.
     */
    public final class FetchBalanceTask extends AsyncTask
    {
        boolean hasBalance = false;
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchBalance();
        }

        /**
         * Null results, from errors or error statuses, leave the view as it was. A reply
         * containing the question-mark marker or "Invalid Account" shows 0.00. Otherwise the first
         * word is taken when the reply has spaces, stripped to digits and dots, and formatted to
         * at most two decimals.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            try {
                if (result != null) {
                    String parsedBalance = (String) result;
                    String balanceText = null;

                    if (parsedBalance != null) {
                        parsedBalance = parsedBalance.trim();
                        if(parsedBalance.length() > 0) {
                            if (hasBalance) {
                                if (parsedBalance.contains("???")) {
                                    AppConstants.balanceView.setText("0.00");
                                    preferences.setBalanceText("0.00");
                                }else if(parsedBalance.contains("Invalid Account")) {
                                    AppConstants.balanceView.setText("0.00");
                                    preferences.setBalanceText("0.00");
                                }else if (parsedBalance.contains(" ")) {
                                    // Example: "12.3456 USD" gives the first word "12.3456", which
                                    // parses and formats with "#.##" as "12.35". "10.00" formats
                                    // as "10".
                                    String modifiedBalance = parsedBalance.split("\\s+")[0];
                                    modifiedBalance = modifiedBalance.replaceAll("[^0-9.]", "");
                                    try {
                                        // An empty or malformed number, such as "" from "abc" or
                                        // "1.2.3" with two dots, throws NumberFormatException. The
                                        // stripped text is then shown and saved as it is.
                                        double dValue = Double.parseDouble(modifiedBalance);
                                        DecimalFormat dForm = new DecimalFormat("#.##");
                                        balanceText = dForm.format(dValue);
                                        AppConstants.balanceView.setText(balanceText);
                                        preferences.setBalanceText(balanceText);
                                    } catch (NumberFormatException e) {
                                        AppConstants.balanceView.setText(modifiedBalance);
                                        preferences.setBalanceText(modifiedBalance);
                                    }
                                } else {
                                    // Reply without spaces: for example "5.5" stays "5.5", and
                                    // "$7" becomes "7" before formatting.
                                    String modifiedBalance = parsedBalance.replaceAll("[^0-9.]", "");
                                    try {
                                        double dValue = Double.parseDouble(modifiedBalance);
                                        DecimalFormat dForm = new DecimalFormat("#.##");
                                        balanceText = dForm.format(dValue);
                                        AppConstants.balanceView.setText(balanceText);
                                        preferences.setBalanceText(balanceText);
                                    } catch (NumberFormatException e) {
                                        AppConstants.balanceView.setText(modifiedBalance);
                                        preferences.setBalanceText(modifiedBalance);
                                    }

                                }
                            }else {
                                // Blanks the balance when the fetch did not mark the reply as a
                                // valid balance.
                                AppConstants.balanceView.setText("");
                            }
                        }
                    }
                }
            }catch (Exception e) {
                // Any other failure, such as a non-string result, is logged and the balance view
                // blanked.
                e.printStackTrace();
                AppConstants.balanceView.setText("");
            }
        }
        /**
         * Builds the URL from the stored base URL and API path by plain concatenation, with
         * 10-second connect, write and read timeouts. It runs a blocking call. Any exception,
         * including a malformed URL, is logged and yields null.
         */
        private String fetchBalance ()
        {
            String balanceResponse = null;
            try {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

                httpBuilder.connectTimeout(10000, TimeUnit.MILLISECONDS);
                httpBuilder.writeTimeout(10000, TimeUnit.MILLISECONDS);
                httpBuilder.readTimeout(10000, TimeUnit.MILLISECONDS);

                OkHttpClient client = httpBuilder.build();
                Request request = new Request.Builder().
                        url(preferences.getBaseUrl() + preferences.getApiPath()).build();
                okhttp3.Response response = client.newCall(request).execute();
                // hasBalance is set before reading the body and reset if reading throws. It is
                // true only when a non-null reply string is returned.
                if (response.isSuccessful()) {
                    try {
                        hasBalance = true;
                        balanceResponse = response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                        hasBalance = false;
                    }
                } else {
                    // The failed response is closed here. A successful one is consumed by
                    // string(), which also closes the body.
                    hasBalance = false;
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return balanceResponse;
        }
    }

    /**
     * Confirms exit in the shared warning layout. Touching outside dismisses it with no change.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(Home.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_warnings_logout);
        dialog.setCanceledOnTouchOutside(true);
        //for dismissing anywhere you touch
        dialog.show();
        Button yesButton = (Button) dialog.findViewById(R.id.btn_logout_yes);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_logout_no);
        TextView logoutMsg = (TextView) dialog.findViewById(R.id.txt_logout);
        logoutMsg.setText("Do you really want to exit?");

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // Yes marks the user as logged out, stops OdioLibService and finishes. The core
                // listener and the static instance are released later in onDestroy.
                preferences.setLoggedOut(true);
                stopService(new Intent(Intent.ACTION_MAIN).setClass(Home.this, OdioLibService.class));
                finish();


            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

}
