/*
 * Stamps every outgoing OkHttp request with an X-API-Key header taken from AppConstants.apiKey,
 * replacing any header of that name; appending "" turns a null key into the text "null".
 */
package com.pelvelor.buzz.account;

import okhttp3.Interceptor;
import okhttp3.Response;

import com.pelvelor.buzz.helpers.AppConstants;

import java.io.IOException;

public final class AccountInterceptor implements Interceptor {

    final AccountManager accountManager;

    public AccountInterceptor(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {

        return chain.proceed(chain.request().newBuilder()
                .header("X-API-Key", AppConstants.apiKey + "")
                .build());
    }
}
