package com.ixvetor.util;

import static org.junit.Assert.assertEquals;

import com.ixvetor.myteam2k26v2.gameactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** vcgooglebilling on Play Billing 8.0.0 with no store on the machine: every answer is unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {

    @Test
    public void storeLessBillingAnswersUnavailable() {
        vcgooglebilling.disconnectBillingSystem();
        Robolectric.buildActivity(gameactivity.class).setup();
        assertEquals(0, EngineProbe.lastPurchaseStatus());

        // Before connect there is no client.
        assertEquals(-1, vcgooglebilling.queryProductPrices(new String[] {"gem_pack"}));
        assertEquals(-1, vcgooglebilling.consumePurchase("gem_pack", "token"));
        assertEquals(-1, vcgooglebilling.startPurchase("gem_pack"));

        vcgooglebilling.connectBillingSystem();
        ShadowLooper.idleMainLooper();

        // The store never connects: queries start a new connection and ask the engine to retry.
        assertEquals(-2, vcgooglebilling.queryProductPrices(new String[] {"gem_pack", "", "gem_pack"}));
        assertEquals(-2, vcgooglebilling.consumePurchase("gem_pack", "token"));
        assertEquals(-1, vcgooglebilling.startPurchase("gem_pack"));
        assertEquals(0, vcgooglebilling.checkPurchase(""));
        assertEquals(0, vcgooglebilling.checkPurchase("gem_pack"));
        // A failed setup sends no status, so nothing is reported as purchased or running.
        assertEquals(0, EngineProbe.lastPurchaseStatus());

        vcgooglebilling.disconnectBillingSystem();
        assertEquals(-1, vcgooglebilling.queryProductPrices(new String[] {"gem_pack"}));
    }
}
