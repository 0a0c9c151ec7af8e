/*
 * Builds and drives a navigation drawer for an AppCompatActivity. The constructor finds the drawer
 * views, has the subclass fill mNavItems through initNavItems, binds them to an
 * ExpandableListAdapter, wires the list listeners and installs an ActionBarDrawerToggle. Clicks
 * are forwarded to the matching item's onItemClick, and then the drawer closes. The hosting
 * activity must pass options-menu selections to myOnOptionsItemSelected and call syncState so the
 * toggle stays in step.
 */
package com.sytalin.mypoi.utils.drawer;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.service.LoadDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Nav drawer menu utility
 * <br/>
 *
 */
public abstract class DrawerUtility {
    /**
     * Drawer reference
     */
    protected DrawerLayout mDrawerLayout;
    /**
     * Activity reference
     */
    protected final AppCompatActivity activity;
    /**
     * Drawer Toggle
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer menu list
     */
    ExpandableListView mDrawerList;
    /**
     * pane
     */
    RelativeLayout mDrawerPane;
    /**
     * menu items
     */
    protected List<GroupNavItem> mNavItems = new ArrayList<>();
    protected LoadDataUtil loadUtil = LoadDataUtil.getInstance();

    /**
     * Order matters here: views are looked up first, then initNavItems fills mNavItems, and only
     * then is the adapter built from that list. Because this runs inside the superclass
     * constructor, a subclass's own field initializers have not yet run when initNavItems is
     * called.
     */
    DrawerUtility(AppCompatActivity activity) {
        mDrawerPane = (RelativeLayout) activity.findViewById(R.id.drawerPane);
        this.activity = activity;
        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) activity.findViewById(R.id.navList);

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize the items list
        initNavItems();

        // fill the drawer list
        ExpandableListAdapter adapter = new ExpandableListAdapter(activity, mNavItems);
        mDrawerList.setAdapter(adapter);

        setListeners();

        //custom toggle
        initDrawerToggle();
    }

    private void setListeners() {
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // propagate to real handler
                mNavItems.get(position).onItemClick();
                // The group's handler runs first; then the row is checked and the pane closed. The
                // position the list reports is used directly as the index into mNavItems.
                selectItemFromDrawer(position);
            }
        });
        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                // propagate to real handler
                mNavItems.get(groupPosition).getChild(childPosition).onItemClick();
                // The child's row is marked as checked before the drawer pane is closed.
                selectItemFromDrawer(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)));
                // Returning false reports the click as not consumed to the ExpandableListView.
                return false;
            }
        });
        // Expanding and collapsing both go to expandableItemClicked, so a childless group acts on
        // every tap, whichever way the list toggles it.
        mDrawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandableItemClicked(groupPosition);
            }
        });
        mDrawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandableItemClicked(groupPosition);
            }
        });

    }

    /**
     * A group with an empty child list acts as a plain entry: its handler runs and all drawers
     * close. Groups with children only show or hide their rows. getChildren must not be null here.
     */
    private void expandableItemClicked(int groupPosition) {
        GroupNavItem item = mNavItems.get(groupPosition);
        if (item.getChildren().size() == 0) {
            // propagate to real handler
            item.onItemClick();
            // no children to show, close the drawer
            mDrawerLayout.closeDrawers();
        }
    }

    protected abstract void initNavItems();

    protected void initDrawerToggle() {
        mDrawerToggle = new ActionBarDrawerToggle(
                activity,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating on open and on close makes the activity rebuild its options menu
                // for the new drawer state.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                Log.d("MyPoi", "onDrawerClosed: " + activity.getTitle());
                activity.invalidateOptionsMenu();
            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Checks the flat row and closes only the pane view, whereas expandableItemClicked closes
     * every drawer.
     */
    protected void selectItemFromDrawer(int position) {
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerPane);
    }

    /**
     * Returns true when the toggle handled the item, such as the home button opening or closing
     * the drawer.
     */
    public boolean myOnOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    public void syncState() {
        mDrawerToggle.syncState();
    }

}
