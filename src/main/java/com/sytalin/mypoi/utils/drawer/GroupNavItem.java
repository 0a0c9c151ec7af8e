/*
 * Navigation entry that can hold child entries. With at least one child it is an expandable
 * header; without children it is a clickable leaf whose action a subclass supplies by overriding
 * onItemClick.
 */
package com.sytalin.mypoi.utils.drawer;

import java.util.Collections;
import java.util.List;

/**
 * Container for navigation items
 * <br/>
 *
 */
public class GroupNavItem extends NavItem {

    private List<? extends NavItem> children;

    public GroupNavItem(String title, String subtitle, int icon) {
        this(title, subtitle, icon, Collections.EMPTY_LIST);
    }

    public GroupNavItem(String title, String subtitle, int icon, List<? extends NavItem> children) {
        super(title, subtitle, icon);
        this.children = children;
    }

    public GroupNavItem(String title, String subtitle) {
        this(title, subtitle, -1, Collections.EMPTY_LIST);
    }

    /**
     * Returns null instead of throwing when there are no children or the index is past the end.
     */
    public NavItem getChild(int index) {
        if (children == null || children.size() <= index) {
            return null;
        }
        return children.get(index);
    }

    public List<? extends NavItem> getChildren() {
        return children;
    }

    @Override
    public boolean isHeader() {
        return children != null && children.size() > 0;
    }

    @Override
    void onItemClick() {
        // implement this in subclass
    }
}
