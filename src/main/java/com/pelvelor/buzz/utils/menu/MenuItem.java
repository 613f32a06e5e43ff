/*
 * Holds one immutable popup entry: the id passed to the listener, the title and the icon.
 */
package com.pelvelor.buzz.utils.menu;

import android.graphics.drawable.Drawable;

/**
 * An entry of the PopupMenu: the id handed to the click listener, a title and an icon.
 */
public class MenuItem
{
    public final int id;
    public final String title;
    public final Drawable icon;

    public MenuItem(int id, String title, Drawable icon)
    {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
