package com.pelvelor.buzz.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvelor.buzz.R;
import com.pelvelor.buzz.helpers.AppConstants;
import com.pelvelor.buzz.ui.home.Home;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The contacts page: a search field above the phone's contacts. Typing filters the list, and a
 * tap places the call through Home.
 */
public class ContactsFragment extends Fragment
{
    private static final int REQUEST_READ_CONTACTS = 7;

    /** The list's adapter; Home calls filter("") on it to clear a search. */
    public static ContactsAdapter contactsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        EditText searchInput = (EditText) view.findViewById(R.id.edit_search);
        ListView listView = (ListView) view.findViewById(R.id.list_contacts);

        AppConstants.searchInput = searchInput;
        contactsAdapter = new ContactsAdapter(inflater);
        listView.setAdapter(contactsAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                contactsAdapter.filter(s.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Contact contact = contactsAdapter.getItem(position);
                if (getActivity() instanceof Home) {
                    ((Home) getActivity()).prepareCall(contact.number, contact.name, contact.photoUri);
                }
            }
        });

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    /**
     * Reads every phone entry (name, number, photo URI) from the contacts provider, sorted by name.
     */
    private void loadContacts()
    {
        Context context = getContext();
        if (context == null || contactsAdapter == null) {
            return;
        }
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(1);
                    if (number == null) {
                        continue;
                    }
                    String name = cursor.getString(0);
                    contacts.add(new Contact(name != null ? name : number, number, cursor.getString(2)));
                }
            } finally {
                cursor.close();
            }
        }
        contactsAdapter.setContacts(contacts);
    }

    /** One phone entry of a contact. */
    public static class Contact
    {
        public final String name;
        public final String number;
        public final String photoUri;

        public Contact(String name, String number, String photoUri)
        {
            this.name = name;
            this.number = number;
            this.photoUri = photoUri;
        }
    }

    /**
     * Holds all contacts and the ones the current search shows.
     */
    public static class ContactsAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;
        private final List<Contact> allContacts = new ArrayList<>();
        private final List<Contact> shownContacts = new ArrayList<>();
        private String filterText = "";

        public ContactsAdapter(LayoutInflater inflater)
        {
            this.inflater = inflater;
        }

        void setContacts(List<Contact> contacts)
        {
            allContacts.clear();
            allContacts.addAll(contacts);
            filter(filterText);
        }

        /**
         * Shows the contacts whose name or number contains the text, ignoring case. Empty text
         * shows them all.
         */
        public void filter(String text)
        {
            filterText = text == null ? "" : text.trim();
            String query = filterText.toLowerCase(Locale.ROOT);
            shownContacts.clear();
            for (Contact contact : allContacts) {
                if (query.length() == 0
                        || (contact.name != null && contact.name.toLowerCase(Locale.ROOT).contains(query))
                        || contact.number.toLowerCase(Locale.ROOT).contains(query)) {
                    shownContacts.add(contact);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return shownContacts.size();
        }

        @Override
        public Contact getItem(int position)
        {
            return shownContacts.get(position);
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
                row = inflater.inflate(R.layout.item_contact, parent, false);
            }
            Contact contact = getItem(position);
            ((TextView) row.findViewById(R.id.contact_name)).setText(contact.name);
            ((TextView) row.findViewById(R.id.contact_number)).setText(contact.number);
            return row;
        }
    }
}
