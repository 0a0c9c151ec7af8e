/*
 * Fills the generic drawer with this app's menu: five top-level groups for collections, waypoints,
 * premium products, settings and about. Each leaf is an anonymous GroupNavItem whose onItemClick
 * opens a screen, shows a dialog, starts a purchase or runs a data action. Screens are started for
 * a result from the maps activity held by PoiApplication, using MapsActivity.RequestCodes
 * ordinals, so the results return there. Labels, prices and ownership text are read once, when the
 * drawer is built.
 */
package com.sytalin.mypoi.utils.drawer;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.data.model.Product;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.HelpDialogCreator;
import com.sytalin.mypoi.service.kml.Kml;
import com.sytalin.mypoi.service.sync.DownloadFromDriveActivity;
import com.sytalin.mypoi.service.sync.Upload2DriveActivity;
import com.sytalin.mypoi.ui.CollectionListActivity;
import com.sytalin.mypoi.ui.DatafileListActivity;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.ui.map.WaypointEditActivity;
import com.sytalin.mypoi.ui.map.WaypointsListActivity;
import com.sytalin.mypoi.ui.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class MyPoiDrawer extends DrawerUtility {

    public MyPoiDrawer(AppCompatActivity activity) {
        super(activity);
    }

    /**
     * Called from the superclass constructor, so the order of the adds sets the order of the
     * groups. Settings has no children, so its own handler runs when the group itself is tapped.
     */
    @Override
    protected void initNavItems() {
        //Collections
        mNavItems.add(new GroupNavItem(PoiApplication.getResourceString(R.string.collections), PoiApplication.getResourceString(R.string.collections_subtitles), 0, collectionsItem()));
        //Waypoints
        mNavItems.add(new GroupNavItem(PoiApplication.getResourceString(R.string.waypoints), PoiApplication.getResourceString(R.string.waypoints_subtitles), 0, waypointsItem()));
        //Premium
        mNavItems.add(new GroupNavItem(PoiApplication.getResourceString(R.string.premium), PoiApplication.getResourceString(R.string.premium_subtitles), 0, premiumItem()));
        //Settings
        mNavItems.add(new GroupNavItem(PoiApplication.getResourceString(R.string.menu_settings), "", R.drawable.ic_settings_black_48px) {
            @Override
            void onItemClick() {
                // Settings reports back to the maps activity under the list_waypoints request
                // code.
                startActivity(SettingsActivity.class, MapsActivity.RequestCodes.list_waypoints.ordinal());
            }
        });
        //About
        mNavItems.add(new GroupNavItem(PoiApplication.getResourceString(R.string.menu_about), PoiApplication.getResourceString(R.string.menu_about_section), 0, helpMenu()));
    }

    private List<? extends NavItem> helpMenu() {
        List<GroupNavItem> list = new ArrayList<>();
        // Read once and captured by the three dialogs below, so the version shown is fixed when
        // the drawer is built.
        final String versionName = PoiApplication.getPackageInfo().versionName;
        //help
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.menu_help), "", R.drawable.ic_help) {
            @Override
            void onItemClick() {
                HelpDialogCreator.helpDialog(activity, PoiApplication.getResourceString(R.string.menu_help), PoiApplication.getResourceString(R.string.app_help), PoiApplication.getResourceString(R.string.back), false);
            }
        });
        //about
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.menu_about), PoiApplication.getResourceString(R.string.menu_about_subtitle), R.mipmap.ic_launcher) {
            @Override
            void onItemClick() {
                HelpDialogCreator.helpDialog(activity, PoiApplication.getResourceString(R.string.menu_about), PoiApplication.getResourceString(R.string.app_about, versionName), PoiApplication.getResourceString(R.string.back), false);
            }
        });
        //Whats new
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.whats_new), PoiApplication.getResourceString(R.string.whats_new_subtiutle, versionName)) {
            @Override
            void onItemClick() {
                // The what's-new dialog uses the subtitle string, formatted with versionName, as
                // its title.
                HelpDialogCreator.helpDialog(activity, PoiApplication.getResourceString(R.string.whats_new_subtiutle, versionName), PoiApplication.getResourceString(R.string.app_whats_new, versionName), PoiApplication.getResourceString(R.string.back), false);
            }
        });
        return list;
    }

    /**
     * Two leaves, the waypoint list and the waypoint editor, each started for a result under its
     * own request code.
     */
    private List<? extends NavItem> waypointsItem() {
        List<GroupNavItem> list = new ArrayList<>();
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.list_waypoints), "", R.drawable.ic_poi_list) {
            @Override
            void onItemClick() {
                startActivity(WaypointsListActivity.class, MapsActivity.RequestCodes.list_waypoints.ordinal());
            }
        });
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.waypoint), "", R.drawable.ic_marker) {
            @Override
            void onItemClick() {
                startActivity(WaypointEditActivity.class, MapsActivity.RequestCodes.add_waypoint.ordinal());
            }
        });
        return list;
    }

    /**
     * Each product is checked against itself as the owned type, so each subtitle shows whether
     * that same product is owned.
     */
    private List<? extends NavItem> premiumItem() {
        List<GroupNavItem> list = new ArrayList<>();
        //full version
        addProduct(list, ProductUtils.Products.FULL, ProductUtils.Products.FULL);
        //All content
        addProduct(list, ProductUtils.Products.ALL_CONTENT, ProductUtils.Products.ALL_CONTENT);
        return list;
    }

    /**
     * The subtitle is built once from ProductUtils.isOwn: when it holds, the description is
     * followed by the purchased label; otherwise it is followed by ProductUtils.getPrice. For
     * example, description Full and price 1.99 give Full 1.99. A tap calls ProductUtils.purchase
     * whatever ownership the subtitle shows.
     */
    private void addProduct(List<GroupNavItem> list, final ProductUtils.Products productType, final ProductUtils.Products ownedProductType) {
        final Product product = productType.getProduct();
        final String description = ProductUtils.isOwn(product, ownedProductType.getProduct())
                ? product.getDescription() + " " + PoiApplication.getResourceString(R.string.purchased)
                : product.getDescription() + " " + ProductUtils.getPrice(product);
        list.add(new GroupNavItem(product.getName(), description) {
            @Override
            void onItemClick() {
                ProductUtils.purchase(product);
            }
        });
    }


    /**
     * Six leaves for working with data collections; the sync and restore entries ask for
     * confirmation before their screen opens.
     */
    private List<GroupNavItem> collectionsItem() {
        List<GroupNavItem> list = new ArrayList<>();
        //show layers
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.menu_layers), PoiApplication.getResourceString(R.string.layers_subtitle), R.drawable.ic_list) {
            @Override
            void onItemClick() {
                Intent intent = new Intent(PoiApplication.getMapsActivity(), CollectionListActivity.class);
                // The descriptions from loadUtil are wrapped in a FileData and passed under the
                // key selected, so the collection list opens with them; the result returns under
                // the display_layers request code.
                FileData selected = new FileData(loadUtil.getDescriptions(null));
                intent.putExtra("selected", selected);
                PoiApplication.getMapsActivity().startActivityForResult(intent, MapsActivity.RequestCodes.display_layers.ordinal());
            }
        });
        //export
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.export), PoiApplication.getResourceString(R.string.export_subtitle), R.drawable.ic_share) {
            @Override
            void onItemClick() {
                Kml.getInstance().exportWaypoints();
            }
        });
        //load from local dir
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.menu_local), PoiApplication.getResourceString(R.string.menu_local_subtitle), R.drawable.ic_local) {
            @Override
            void onItemClick() {
                // Passes the drawer's own activity, while the other entries go through the maps
                // activity from PoiApplication.
                loadUtil.loadData(activity);
            }
        });
        //upload2drive
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.synchronize), PoiApplication.getResourceString(R.string.synchronize_subtitle), R.drawable.ic_upload) {
            @Override
            void onItemClick() {
                // Both sync entries pass the SYNC product, so startPremiumActivity gets it along
                // with the target screen and the request code.
                startActivityWithDialog(Upload2DriveActivity.class, MapsActivity.RequestCodes.download_from_drive.ordinal(), ProductUtils.Products.SYNC.getProduct(), R.string.sync_confirm);
            }
        });
        //download from drive
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.restore), PoiApplication.getResourceString(R.string.restore_subtitle), R.drawable.ic_download) {
            @Override
            void onItemClick() {
                startActivityWithDialog(DownloadFromDriveActivity.class, MapsActivity.RequestCodes.download_from_drive.ordinal(), ProductUtils.Products.SYNC.getProduct(), R.string.restore_confirm);
            }
        });
        //download pois
        list.add(new GroupNavItem(PoiApplication.getResourceString(R.string.menu_download), PoiApplication.getResourceString(R.string.download_subtitle), R.drawable.ic_download_waypoints) {
            @Override
            void onItemClick() {
                startDownloadActivity();
            }
        });
        return list;

    }

    /**
     * show user download activity (or running download dialog)
     */
    public static void startDownloadActivity() {
        // While a download is running, only a wait message is shown, so a second download screen
        // is not opened.
        if (PoiApplication.isInDownload()) {
            Dialogs.showMessageDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.wait_for_download_to_finish));
        } else {
            startActivity(DatafileListActivity.class, MapsActivity.RequestCodes.download_files.ordinal());
        }
    }

    /**
     * Start activity with confirm dialog
     *
     * @param activityClass
     * @param requestCode
     * @param product
     * @param messageId
     */
    public static void startActivityWithDialog(final Class activityClass, final int requestCode, final Product product, int messageId) {
        // The lambda calls ProductUtils.startPremiumActivity with the captured class, code and
        // product only when the dialog invokes the listener; the dialog text comes from messageId.
        DialogInterface.OnClickListener listener = (dialog, which) -> ProductUtils.startPremiumActivity(activityClass, requestCode, product);
        HelpDialogCreator.showDialog(PoiApplication.getMapsActivity(), PoiApplication.getResourceString(R.string.attention), PoiApplication.getResourceString(messageId), PoiApplication.getResourceString(R.string.ok), PoiApplication.getResourceString(R.string.cancel), listener);
    }

    /**
     * start activity helper
     *
     * @param activityClass
     * @param requestCode
     */
    private static void startActivity(Class activityClass, int requestCode) {
        // The Intent and the call both use the maps activity rather than the drawer's activity, so
        // onActivityResult is delivered to the maps activity.
        Intent intent = new Intent(PoiApplication.getMapsActivity(), activityClass);
        PoiApplication.getMapsActivity().startActivityForResult(intent, requestCode);
    }

}
