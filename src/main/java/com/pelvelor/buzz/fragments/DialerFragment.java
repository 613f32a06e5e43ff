package com.pelvelor.buzz.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.ui.home.Home;

/**
 * The dialer page: a number field and a call button that places the call through Home.
 */
public class DialerFragment extends Fragment
{
    private static final String TAG = "DialerFragment";

    /** The number of the current incoming call, set by the call service. */
    public static String dialNumber;

    private EditText numberField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_dialer, container, false);
        numberField = (EditText) view.findViewById(R.id.edit_number);
        Button callButton = (Button) view.findViewById(R.id.btn_call);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberField.getText().toString().trim();
                // An empty field places no call. Home cleans the number before dialing.
                if (number.length() > 0 && getActivity() instanceof Home) {
                    ((Home) getActivity()).prepareCall(number, number, null);
                }
            }
        });
        return view;
    }

    /**
     * Records a usage event. No analytics service is used: the event is written to the log.
     */
    public static void trackEvent(String name, String value, Context context)
    {
        Log.d(TAG, "event " + name + "=" + value);
    }
}
