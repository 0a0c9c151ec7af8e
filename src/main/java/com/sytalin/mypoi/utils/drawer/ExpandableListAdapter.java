/*
 * Feeds a list of GroupNavItem, each holding NavItem children, to an ExpandableListView. Counts
 * and items are read straight from the list, and ids are plain positions. Group and child rows are
 * both filled by fill from the nav_item layout. Child rows differ only by a larger left padding.
 */
package com.sytalin.mypoi.utils.drawer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytalin.mypoi.R;

import java.util.List;

/**
 * Drawer rows: each group and each of its children shows its icon, title and subtitle.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Activity activity;
    /**
     * Held by reference, not copied; every count and item is read from it on each call.
     */
    private final List<GroupNavItem> groups;

    public ExpandableListAdapter(Activity activity, List<GroupNavItem> groups) {
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public GroupNavItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public NavItem getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChild(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, not item identities. Because hasStableIds is false, the list does not
        // rely on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in each group, so they are unique only within one group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return fill(getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = fill(getChild(groupPosition, childPosition), convertView, parent);
        // 48 raw pixels of left padding indent a child under its group; the top, right and bottom
        // keep the row's own padding.
        view.setPadding(48, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View fill(NavItem item, View convertView, ViewGroup parent) {
        // A convertView is reused when one is given; otherwise a row is inflated from nav_item.
        // Either way the three views are filled from the item.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.nav_item, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(item.mTitle);
        ((TextView) view.findViewById(R.id.subTitle)).setText(item.mSubtitle);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.mIcon);
        return view;
    }
}
