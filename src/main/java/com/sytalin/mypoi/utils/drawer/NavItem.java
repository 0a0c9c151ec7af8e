/*
 * Base entry holding a title, a subtitle and an icon resource; subclasses define the click action.
 * An icon of zero or less becomes a transparent colour resource.
 */
package com.sytalin.mypoi.utils.drawer;

/**
 * Base nav items class
 * <br/>
 *
 */
public abstract class NavItem {
    String mTitle;
    String mSubtitle;
    int mIcon;

    public NavItem(String title, String subtitle, int icon) {
        mTitle = title;
        mSubtitle = subtitle;
        mIcon = icon > 0 ? icon : android.R.color.transparent;

    }

    public boolean isHeader() {
        return false;
    }

    abstract void onItemClick();
}
