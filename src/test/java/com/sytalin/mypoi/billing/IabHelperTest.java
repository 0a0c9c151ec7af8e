/*
 * Tests IabHelper under Robolectric. startHelper calls startSetup and idles the main looper, so
 * the setup callback has stored its result in the setup array before the test reads it. Without
 * PlayStore.register the billing bind finds no service, and setup fails as billing unavailable.
 * With it, the tests check the async inventory query, the blocking query, purchases marked on
 * PlayStoreStandIn and use after safeDispose.
 */
package com.sytalin.mypoi.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.sytalin.mypoi.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {

    /**
     * A one-slot array lets the setup lambda hand its result back to the test; JUnit makes a fresh
     * instance for each test, so no result carries over.
     */
    private final IabResult[] setup = new IabResult[1];

    private IabHelper startHelper() {
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
        helper.startSetup(result -> setup[0] = result);
        // The service connection and the setup callback are delivered on the main looper, so
        // without this idle setup[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    @Test
    public void setupFailsWithoutPlayStore() {
        startHelper();
        assertTrue(setup[0].isFailure());
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, setup[0].getResponse());
    }

    @Test
    public void asyncQueryAnswersOnMainThreadAndRefusesASecondOne() throws Exception {
        PlayStore.register(RuntimeEnvironment.getApplication());
        IabHelper helper = startHelper();
        assertTrue(setup[0].isSuccess());
        Inventory[] answer = new Inventory[1];
        List<String> skus = Arrays.asList("poi_premium", "poi_export");
        // The listener checks that the answer, produced off the main thread, is delivered back on
        // the main looper.
        helper.queryInventoryAsync(true, skus, null, (result, inventory) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answer[0] = inventory;
        });
        // The first query has not finished, so a second one is refused with an exception rather
        // than queued.
        assertThrows(IabHelper.IabAsyncInProgressException.class, () -> helper.queryInventoryAsync(true, skus, null, (r, i) -> { }));
        // Polls up to 500 times at 10 ms, about 5 s, idling the looper so the posted answer can
        // run.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both requested SKUs come back with details, and neither is bought yet.
        assertEquals(2, answer[0].getAllDetails().size());
        assertFalse(answer[0].hasPurchase("poi_premium"));
    }

    @Test
    public void queryInventoryReadsDetailsAndMarkedPurchase() throws Exception {
        PlayStoreStandIn store = PlayStore.register(RuntimeEnvironment.getApplication());
        IabHelper helper = startHelper();
        Inventory inventory = helper.queryInventory(true, Arrays.asList("poi_premium"), null);
        SkuDetails details = inventory.getSkuDetails("poi_premium");
        assertEquals("Full version", details.getTitle());
        assertEquals(4.99, Double.parseDouble(details.getPrice()), 0);
        // Details come back only for the SKUs that were asked for.
        assertNull(inventory.getSkuDetails("poi_export"));
        assertFalse(inventory.hasPurchase("poi_premium"));
        store.markBought("poi_premium");
        // The no-argument query sees the purchase marked on the store after the first query.
        assertTrue(helper.queryInventory().hasPurchase("poi_premium"));
        helper.safeDispose();
        // After safeDispose the helper refuses any query with IllegalStateException.
        assertThrows(IllegalStateException.class, helper::queryInventory);
    }
}
