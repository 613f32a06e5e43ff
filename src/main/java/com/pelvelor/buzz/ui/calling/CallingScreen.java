/*
 * Shows the other party's name and number taken from the starting intent, and offers a single
 * hang-up button. Hanging up goes through CoreHolder's call engine, which Home and the launcher
 * also rely on. The screen closes whether or not a call was actually ended.
 */
package com.pelvelor.buzz.ui.calling;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.Libs.CoreHolder;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Shows the other party of the current call (the "NameofCalling" and "PhoneNumberofCalling"
 * extras that Home puts in its intent) and hangs up.
 */
public class CallingScreen extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);

        String name = getIntent().getStringExtra("NameofCalling");
        String number = getIntent().getStringExtra("PhoneNumberofCalling");
        ((TextView) findViewById(R.id.text_calling_name)).setText(name == null ? "" : name);
        ((TextView) findViewById(R.id.text_calling_number)).setText(number == null ? "" : number);

        findViewById(R.id.btn_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangUp();
            }
        });
    }

    /** Ends the current call through the engine, if there is one, and closes the screen. */
    private void hangUp()
    {
        // The engine may not exist yet, for example before the launcher has started the call
        // service.
        LinphoneCore core = CoreHolder.getCore();
        if (core != null) {
            LinphoneCall call = core.getCurrentCall();
            if (call != null) {
                // Only the engine's current call is ended; any other call it holds stays up.
                core.terminateCall(call);
            }
        }
        // Finishing happens even when there was no core or no call, so the button always leaves
        // this screen.
        finish();
    }
}
