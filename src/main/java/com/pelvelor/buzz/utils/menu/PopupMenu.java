/*
 * Builds a dropdown under an anchor view with one row per added item, in the order the items were
 * added. show() rebuilds the whole popup from the item list on every call, and dismiss() clears
 * it. A row tap passes the item's id to the listener, if one is set, and then closes the popup.
 */
package com.pelvelor.buzz.utils.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvelor.buzz.R;

import java.util.ArrayList;

/**
 * A popup window below an anchor view that lists its items, each with its icon and title. A tap
 * on a row hands the item's id to itemClickListener and closes the popup.
 */
public class PopupMenu
{
    public interface OnItemClickListener
    {
        void onItemSelected(int itemId);
    }

    /**
     * May stay null; rows still close the popup when tapped.
     */
    public OnItemClickListener itemClickListener;

    private final Context context;
    /**
     * Items added after show() appear the next time show() is called.
     */
    private final ArrayList<MenuItem> items = new ArrayList<>();
    /**
     * Null whenever no popup is showing, as dismiss() resets it.
     */
    private PopupWindow popupWindow;

    public PopupMenu(Context context)
    {
        this.context = context;
    }

    public void addItem(MenuItem item)
    {
        items.add(item);
    }

    public void show(View anchor)
    {
        // Closing any earlier popup first means repeated calls never stack windows.
        dismiss();

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // final lets each row's click listener capture its own item.
        for (final MenuItem item : items) {
            // Inflating with the list as parent but attachToRoot false applies the list's layout
            // params, and addView below attaches the row.
            View row = inflater.inflate(R.layout.popup_menu_item, list, false);
            ((ImageView) row.findViewById(R.id.popup_item_icon)).setImageDrawable(item.icon);
            ((TextView) row.findViewById(R.id.popup_item_title)).setText(item.title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemSelected(item.id);
                    }
                    dismiss();
                }
            });
            list.addView(row);
        }

        // The final argument makes the popup focusable, so it receives taps and the back key.
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        // Shows the popup directly below the anchor view.
        popupWindow.showAsDropDown(anchor);
    }

    /** Closes the popup; does nothing when it is not showing. */
    public void dismiss()
    {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Cleared even when the window was not showing, so the next show() starts fresh.
        popupWindow = null;
    }
}
