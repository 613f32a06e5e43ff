/*
 * Asks the Linphone core to refresh its SIP registrations; ResponseCallback posts it 1500 ms after
 * saving a new account. With no core available, the resulting NullPointerException is only
 * printed.
 */
package com.pelvelor.buzz.account;

import com.pelvelor.buzz.Libs.CoreHolder;

import org.linphone.core.LinphoneCore;

final class RefreshRunnable implements Runnable {
    final AccountManager accountManager;

    RefreshRunnable(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public final void run() {
        try {
            LinphoneCore mLinphoneCore = CoreHolder.getCoreIfAvailable();
            mLinphoneCore.refreshRegisters();
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        }
    }
}
