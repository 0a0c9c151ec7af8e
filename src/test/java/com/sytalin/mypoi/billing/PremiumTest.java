/*
 * Tests the premium part of MapsActivity. Each test resets the own and ads-free flags, starts the
 * app through TestApp and waits until the background inventory query has filled the fasade's
 * inventory. Drawer subtitles are read by asking the drawer's adapter for the child rows of group
 * 2. The tests follow a refused purchase into its error dialog, a purchase marked on
 * PlayStoreStandIn hiding the ad banner after a new query, and a finished purchase recorded
 * through PurchaseFinishedListener.
 */
package com.sytalin.mypoi.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.TestApp;
import com.sytalin.mypoi.ui.map.MapsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The premium items of the drawer (group 2) and the ad banner, with the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private MapsActivity maps;

    @Before
    public void start() throws InterruptedException {
        // These static flags would otherwise carry over from an earlier test, so they are reset
        // before the app starts.
        PoiApplication.setOwn(false);
        ProductUtils.setAdsFree(false);
        maps = TestApp.startMaps(null);
        awaitInventory();
    }

    /** The inventory query runs off the main thread; QueryListener then rebuilds the drawer and loads the banner. */
    private void awaitInventory() throws InterruptedException {
        // Up to 200 rounds of 10 ms, about 2 s. An inventory with no details yet counts as not
        // answered.
        for (int i = 0; i < 200; i++) {
            TestApp.idle();
            Inventory inventory = maps.getMiabFasade().inventory;
            if (inventory != null && !inventory.getAllDetails().isEmpty()) return;
            Thread.sleep(10);
        }
        fail("no inventory");
    }

    /** Subtitle of the drawer's premium items: full version, all content. */
    private String subtitle(int child) {
        ExpandableListView drawer = (ExpandableListView) maps.findViewById(R.id.navList);
        // Without a convertView the row is freshly inflated, so its text comes only from the
        // adapter's current items.
        View row = drawer.getExpandableListAdapter().getChildView(2, child, false, null, drawer);
        return ((TextView) row.findViewById(R.id.subTitle)).getText().toString();
    }

    @Test
    public void unpaidPurchaseFromTheDrawerEndsInTheErrorDialog() {
        // Before any purchase, each subtitle ends with the item's price in parentheses.
        assertEquals("All premium features, no ads. (4.99 USD)", subtitle(0));
        assertEquals("Every POI file on the server. (9.99 USD)", subtitle(1));

        TestApp.clickDrawer(maps, 2, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the question starts the purchase. The store does not complete it, so a
        // different dialog with the error follows.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, error);
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Error purchasing: "));
        // The failed purchase leaves poi_premium not owned.
        assertFalse(maps.getMiabFasade().checkIfOwn("poi_premium"));
    }

    @Test
    public void bannerShownUnpaidAndGoneOnceTheFullVersionIsBought() throws Exception {
        View banner = maps.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // a test's own call owns the full version; then the inventory is queried again as at start
        ((PlayStoreStandIn) maps.getMiabFasade().getmHelper().mService).markBought("poi_premium");
        List<String> skus = new ArrayList<>();
        for (ProductUtils.Products product : ProductUtils.Products.values()) skus.add(product.getProduct().getSku());
        // Clearing the inventory makes awaitInventory wait for this new answer instead of
        // returning on the old one.
        maps.getMiabFasade().inventory = null;
        // QueryListener is the same kind of listener used at start, so the drawer and the banner
        // are rebuilt from the new inventory.
        maps.getMiabFasade().getmHelper().queryInventoryAsync(true, skus, null, new QueryListener(maps.getMiabFasade()));
        awaitInventory();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("All premium features, no ads. (purchased)", subtitle(0));
    }

    @Test
    public void finishedPurchaseIsRecordedAndOffersTheDownload() throws Exception {
        // The listener is called directly with a successful result for poi_export, without going
        // through the store.
        new PurchaseFinishedListener().onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase("{\"productId\":\"poi_export\"}", ""));
        TestApp.idle();
        assertTrue(maps.getMiabFasade().checkIfOwn("poi_export"));
        // Owning poi_export hides the banner as well.
        assertEquals(View.GONE, maps.findViewById(R.id.adView).getVisibility());
        assertEquals("Download", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
