/*
 * Drives the Home activity under Robolectric. Each test starts the engine through Host, builds
 * Home, then clicks views or moves the pager. It then checks the activities and services the app
 * asked for, its dialogs and preferences, and the static views it puts in AppConstants. Effects
 * that arrive later are awaited with Host.waitUntil, which pumps the main looper and pending
 * service starts. tearDown calls Host.reset so no service, engine or static field carries into the
 * next test.
 */
package com.pelvelor.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelvelor.buzz.Libs.OdioLibService;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.helpers.AppPrefs;
import com.pelvelor.buzz.ui.about.About;
import com.pelvelor.buzz.ui.home.Home;
import com.pelvelor.buzz.ui.launcher.LauncherActivity;
import com.pelvelor.buzz.ui.myprofile.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Home's screen, navigation, page swipes, push topic and resume. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The shadow of this application queues every activity and service request, and each getNext
     * call consumes one. So successive calls of nextActivity read the requests in the order they
     * were made.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.reset();
    }

    private ActivityController<Home> startHome() {
        // The engine must run before Home is built: the first test shows that Home built without
        // it finishes and asks for LauncherActivity.
        Host.startEngine();
        return Robolectric.buildActivity(Home.class).setup();
    }

    private String nextActivity() {
        // When no activity was asked for, the shadow returns null and this chained call fails with
        // a NullPointerException, which fails the test.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensWithThreePagesOrSendsToTheLauncherWithoutEngine() {
        // Only create() runs here and no engine was started, so Home is expected to bounce at
        // once.
        Home bounced = Robolectric.buildActivity(Home.class).create().get();
        assertTrue(bounced.isFinishing());
        assertEquals(LauncherActivity.class.getName(), nextActivity());

        // setup() runs create, start and resume, so the tabs and the pager adapter are in place.
        Home home = startHome().get();
        assertEquals(3, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        assertEquals(3, ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertNotNull(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).getCustomView());
        // balanceView is the static view Home registers; on the first page it must be shown.
        assertEquals(View.VISIBLE, AppConstants.balanceView.getVisibility());
    }

    @Test
    public void menuAndDrawerOpenAccountAndAboutAndExitAsks() {
        Home home = startHome().get();
        home.findViewById(R.id.image_setting).performClick();
        // The menu is the latest popup window, and its rows are the children of the content view:
        // row 0 opens Account and row 1 opens About.
        ViewGroup rows = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        rows.getChildAt(0).performClick();
        assertEquals(Account.class.getName(), nextActivity());
        // The menu is opened again, and the newest popup is read before clicking row 1.
        home.findViewById(R.id.image_setting).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        assertEquals(About.class.getName(), nextActivity());

        home.findViewById(R.id.layout_home).performClick();
        assertEquals(Account.class.getName(), nextActivity());
        home.findViewById(R.id.layout_profile).performClick();
        assertEquals(About.class.getName(), nextActivity());

        // Back asks first with a dialog; "no" must close it and leave Home running.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_logout_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout_yes).performClick();
        // Confirming logout must set the loggedOut flag, ask to stop the service (seen as a queued
        // stop) and finish Home.
        assertTrue(new AppPrefs(home).prefs.getBoolean("loggedOut", false));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(home.isFinishing());
    }

    @Test
    public void pageSwipesSetTheHeaderAndClearTheSearch() {
        Home home = startHome().get();
        ViewPager pager = home.findViewById(R.id.viewpager);
        View clearLog = home.findViewById(R.id.textview_clear_log);
        // Text is put in the search field before each swipe, so its clearing can be seen.
        AppConstants.searchInput.setText("zz");
        // false skips the smooth scroll, but the page-change effects still arrive later, hence the
        // waits.
        pager.setCurrentItem(1, false);
        Host.waitUntil(() -> AppConstants.searchInput.length() == 0);
        assertEquals(View.VISIBLE, AppConstants.balanceView.getVisibility());
        assertEquals(View.GONE, clearLog.getVisibility());

        AppConstants.searchInput.setText("zz");
        pager.setCurrentItem(2, false);
        // Page 2 is the only page that shows clear-log, and it hides the balance and the settings
        // button.
        Host.waitUntil(() -> clearLog.getVisibility() == View.VISIBLE);
        assertEquals(0, AppConstants.searchInput.length());
        assertEquals(View.GONE, AppConstants.balanceView.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.image_setting).getVisibility());

        // Back on page 0, clear-log hides again and the settings button returns.
        pager.setCurrentItem(0, false);
        Host.waitUntil(() -> clearLog.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.image_setting).getVisibility());
    }

    @Test
    public void tokenRefreshQueuesTheTopicOnce() {
        // Firebase is initialised before Home starts; the FCMRefresh flag written next sends Home
        // down its token-refresh path.
        com.google.firebase.FirebaseApp.initializeApp(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FCMRefresh", true).commit();
        ActivityController<Home> home = startHome();
        // The extra pause and resume cycles check that the topic is queued only once: the queue
        // string must hold exactly one entry, and the flag must be cleared.
        home.pause().resume().pause().resume();
        assertEquals(",S!Android", PreferenceManager.getDefaultSharedPreferences(app).getString("topic_operaion_queue", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FCMRefresh", true));
    }

    @Test
    public void resumeStartsTheStoppedService() {
        ActivityController<Home> home = startHome();
        // Destroys the service so that Home's resume has something to restart; the null check
        // confirms no start is pending beforehand.
        Host.stopService();
        assertNull(shadowOf(app).getNextStartedService());
        home.pause().resume();
        // The resume only records a start request; runServices creates the service so that
        // isRunning can report it.
        Host.runServices();
        assertTrue(OdioLibService.isRunning());
    }
}
