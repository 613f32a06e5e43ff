/*
 * Handles sign-in: on a tap it saves the username, password and service code, then posts the code
 * and the network type to the account server over HTTPS. The request runs asynchronously through
 * Retrofit. An AccountInterceptor and a ResponseCallback share one AccountManager that carries
 * this screen's settings. After enqueuing, this class does nothing more; the callbacks control the
 * progress view and what happens next.
 */
package com.pelvelor.buzz.ui.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.account.AccountInterceptor;
import com.pelvelor.buzz.account.AccountManager;
import com.pelvelor.buzz.account.ResponseCallback;
import com.pelvelor.buzz.data.networks.APIService;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.helpers.AppPrefs;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Sign in: sends the service code to the account server. ResponseCallback stores the reply and
 * registers the SIP account; RegistrationRunnable then opens Home and finishes this screen.
 */
public class Login extends AppCompatActivity implements View.OnClickListener
{
    /** Shown while signing in; ResponseCallback and RegistrationRunnable hide it. */
    public static View progressView;

    /**
     * The fields are read only when sign-in is tapped.
     */
    private EditText usernameField, passwordField, serviceCodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameField = (EditText) findViewById(R.id.edit_username);
        passwordField = (EditText) findViewById(R.id.edit_password);
        serviceCodeField = (EditText) findViewById(R.id.edit_service_code);
        progressView = findViewById(R.id.progress_view);
        Button signInButton = (Button) findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Username and service code are trimmed, but the password is kept exactly as typed.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String code = serviceCodeField.getText().toString().trim();

        // The progress view is shown before the request and hidden by the callbacks, not by this
        // method.
        progressView.setVisibility(View.VISIBLE);

        // Values are saved before the request is sent, so they stay stored even if sign-in then
        // fails.
        AppPrefs prefs = new AppPrefs(this);
        prefs.setUsername(username);
        prefs.setPassword(password);
        prefs.setApiKey(code);
        // Set now so that code running before the reply arrives sees the new code.
        AppConstants.apiKey = code;

        AccountManager accountManager = new AccountManager(this, username);
        // The manager receives this AppPrefs instance, so its saves land in the same settings
        // file.
        accountManager.settings = prefs;

        // Every request from this client passes through AccountInterceptor, built on the same
        // manager as the callback.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AccountInterceptor(accountManager))
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://" + prefs.getServerHost())
                .client(client)
                .build();
        // enqueue returns at once; ResponseCallback runs later with the reply or the failure.
        retrofit.create(APIService.class)
                .serviceCodeApiPost(code, AppConstants.networkType)
                .enqueue(new ResponseCallback(accountManager));
    }
}
