/*
 * Checks where Host.launch ends: Login on a fresh install, and Home once an account is marked
 * saved. reset runs between the two launches, and the saved flag is written before the second one
 * so the launcher sees it.
 */
package com.pelvelor.buzz;

import static org.junit.Assert.assertTrue;

import com.pelvelor.buzz.helpers.AppPrefs;
import com.pelvelor.buzz.ui.home.Home;
import com.pelvelor.buzz.ui.login.Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void freshInstallEndsOnLoginAndSavedAccountOnHome() {
        assertTrue(Host.launch() instanceof Login);
        Host.reset();
        new AppPrefs(RuntimeEnvironment.getApplication()).setAccountSaved(true);
        assertTrue(Host.launch() instanceof Home);
    }
}
