package com.pelvelor.buzz.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.model.CallRecord;
import com.pelvelor.buzz.ui.launcher.LauncherActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * The call-log page: the calls in LauncherActivity.callItems, or "No calls yet" when there are
 * none. Home clears the list through the static adapter and shows emptyView.
 */
public class SettingsFragment extends Fragment
{
    public static BaseAdapter adapter;
    public static View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_call_log);
        emptyView = view.findViewById(R.id.empty_call_log);

        adapter = new CallLogAdapter(inflater);
        // The list shows emptyView (and hides itself) whenever the adapter is empty, and hides
        // emptyView again when rows come back; this is also checked on notifyDataSetChanged.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        emptyView.setVisibility(LauncherActivity.callItems.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Reads LauncherActivity.callItems itself, not a copy, so changes to that list show after
     * notifyDataSetChanged.
     */
    static class CallLogAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;
        private final DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        CallLogAdapter(LayoutInflater inflater)
        {
            this.inflater = inflater;
        }

        @Override
        public int getCount()
        {
            return LauncherActivity.callItems.size();
        }

        @Override
        public CallRecord getItem(int position)
        {
            return LauncherActivity.callItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.item_call_log, parent, false);
            }
            CallRecord record = getItem(position);
            ((TextView) row.findViewById(R.id.log_name)).setText(record.name);
            ((TextView) row.findViewById(R.id.log_number)).setText(record.number);
            ((TextView) row.findViewById(R.id.log_time)).setText(timeFormat.format(new Date(record.time)));
            return row;
        }
    }
}
