/*
 * Starts the account server on its default port and launches the app under Robolectric through
 * Host. It then prints the name of the screen the app ends on and every visible text. The finally
 * block stops the server and resets Host, even if the launch fails.
 */
package com.pelvelor.buzz;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import accountserver.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the account-server stand-in, then launches the app under
 * Robolectric as its host and prints what the screen it ends on shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The keystore and data paths come from system properties, so they are supplied with the
        // run command.
        AccountServer server = AccountServer.start(AccountServer.DEFAULT_PORT,
                System.getProperty("accountServer.keystore"), System.getProperty("accountServer.data"));
        try {
            Activity screen = Host.launch();
            // Prints the simple class name of the screen the app ended on.
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
            Host.reset();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, for example "[Password]" for an empty
            // field whose hint is Password.
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            // Recursion walks the tree depth-first, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
