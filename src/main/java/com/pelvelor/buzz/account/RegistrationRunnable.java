/*
 * Attaches a one-shot registration listener to the Linphone core, if one exists, and stores it on
 * the AccountManager so the listener can remove itself. Registration success opens Home and closes
 * the Login screen; failure shows the state, deletes all SIP accounts, clears the saved-account
 * flag and hides the login progress view. Other registration states, and the other overridden
 * callbacks, only fall through to the base class.
 */
package com.pelvelor.buzz.account;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelvelor.buzz.Libs.CoreHolder;
import com.pelvelor.buzz.ui.home.Home;
import com.pelvelor.buzz.ui.login.Login;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;

final class RegistrationRunnable implements Runnable {
    final AccountManager accountManager;

    RegistrationRunnable(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public final void run() {
        LinphoneCore mLinphoneCore = CoreHolder.getCoreIfAvailable();
        if (mLinphoneCore != null) {
            // Kept in the shared field because the anonymous listener removes itself through it
            // once registration succeeds or fails.
            accountManager.listener = new LinphoneCoreListenerBase() {
                @Override
                public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State new_call_state) {
                    super.transferState(lc, call, new_call_state);
                }

                @Override
                public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
                    super.globalState(lc, state, message);
                }

                @Override
                public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {

                    if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                        Intent i = new Intent(accountManager.context, Home.class);
                        // The context must be the Login activity, since it is cast to Login to
                        // finish it after Home starts.
                        accountManager.context.startActivity(i);
                        ((Login) accountManager.context).finish();
                        LinphoneCore mLinphoneCore = CoreHolder.getCoreIfAvailable();
                        if (mLinphoneCore != null) {
                            mLinphoneCore.removeListener(accountManager.listener);
                        }
                    } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                        Toast.makeText(accountManager.context, String.valueOf(state), Toast.LENGTH_LONG).show();
                        LinphoneCore mLinphoneCore = CoreHolder.getCoreIfAvailable();
                        if (mLinphoneCore != null) {
                            mLinphoneCore.removeListener(accountManager.listener);
                        }
                        // Deleting every account and setting the saved flag to null undoes the
                        // ResponseCallback save, so the next login again sees zero accounts and
                        // takes the first-time setup path.
                        AccountManager.clearAccounts();
                        accountManager.settings.setAccountSaved(null);
                        try {
                            // progressView is static on Login and may be null; the catch keeps
                            // that case silent.
                            Login.progressView.setVisibility(View.GONE);
                        } catch (NullPointerException e) {
                        }
                    }
                }

                @Override
                public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
                    super.publishStateChanged(lc, ev, state);
                }

            };
            // The listener field is assigned before this call, so any callback already finds it
            // there to remove.
            mLinphoneCore.addListener(accountManager.listener);
        }
    }
}
