/*
 * Displays the saved username, company and balance, read once from the settings when the screen is
 * created.
 */
package com.pelvelor.buzz.ui.myprofile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.helpers.AppPrefs;

/**
 * Account info: the signed-in user's name, company and balance, as stored in the settings.
 */
public class Account extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Values are read only here, so changes made while the screen is open are not shown until
        // it is created again.
        AppPrefs prefs = new AppPrefs(this);
        ((TextView) findViewById(R.id.text_account_username)).setText(textOf(prefs.getUsername()));
        ((TextView) findViewById(R.id.text_account_company)).setText(textOf(prefs.getCompany()));
        ((TextView) findViewById(R.id.text_account_balance)).setText(textOf(prefs.getBalance()));
    }

    /** An unset value shows as empty text. */
    private static String textOf(Object value)
    {
        // The getters already return "" for unset values, so the null branch only matters for a
        // null argument.
        return value == null ? "" : String.valueOf(value);
    }
}
