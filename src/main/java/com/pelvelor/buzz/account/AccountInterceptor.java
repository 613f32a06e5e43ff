package com.pelvelor.buzz.account;

import a.ab;
import a.t;

import com.pelvelor.buzz.config.AppConstants;

import java.io.IOException;

public final class AccountInterceptor implements t {

    final AccountManager accountManager;

    public AccountInterceptor(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public final ab a(t.a_2 chain) throws IOException {

        // The + "" passes the key as a String, so a null apiKey becomes the text "null".
        return chain.a(chain.a().a()
                .a("X-API-Key", AppConstants.apiKey + "")
                .a());
    }
}
