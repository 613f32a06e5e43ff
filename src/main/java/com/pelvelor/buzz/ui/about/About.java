/*
 * Displays the application label and the package's versionName, read through the PackageManager.
 */
package com.pelvelor.buzz.ui.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelvelor.buzz.R;

/**
 * The app's name and version.
 */
public class About extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        PackageManager pm = getPackageManager();
        TextView nameView = (TextView) findViewById(R.id.text_app_name);
        // Uses the label from the manifest rather than a string resource, so it follows whatever
        // label the app is installed with.
        nameView.setText(getApplicationInfo().loadLabel(pm));

        // If the package lookup fails, the version stays "" and the formatted text is still shown.
        String version = "";
        try {
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionView = (TextView) findViewById(R.id.text_app_version);
        // The about_version format receives the version string as its only argument.
        versionView.setText(getString(R.string.about_version, version));
    }
}
