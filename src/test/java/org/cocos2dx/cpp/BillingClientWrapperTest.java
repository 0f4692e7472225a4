/*
 * Creates AppActivity with Robolectric, so onCreate builds the wrapper and connects it to the
 * local BillingClient. The cases then drive the wrapper only through AppActivity's statics or its
 * listener methods. The client posts every answer to the main looper, so each call is followed by
 * idle() before any check. Results are read back from ShadowLog: the wrapper's own log lines, and
 * one line under tag il2cpp for each Callback.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Billing as the game uses it: AppActivity's static calls, results read from what the native
 * stand-in logs for each AppActivity.Callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingClientWrapperTest {

    private ActivityController<AppActivity> controller;

    static boolean logged(String message) {
        // Matches the whole message exactly, so trailing spaces count. An empty debug message
        // leaves "launchBillingFlow: BillingResponse 0 " ending in a space.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }

    private static List<String> callbacks() {
        List<String> messages = new ArrayList<>();
        // Only lines under tag il2cpp count as game callbacks, kept in the order they were logged.
        ShadowLog.getLogsForTag("il2cpp").forEach(item -> messages.add(item.msg));
        return messages;
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, which is where the client delivers its
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static Purchase purchase(int purchaseState) throws Exception {
        // The JSON lists two product ids; the 100 callback carries only the first, "gem", as the
        // case below expects.
        return new Purchase("{\"productIds\":[\"gem\",\"gold\"],\"purchaseToken\":\"tok\","
                + "\"obfuscatedAccountId\":\"order-7\",\"purchaseState\":" + purchaseState + "}", "signature");
    }

    @Before
    public void startGame() {
        // setup() runs onCreate through onResume, so the wrapper exists and its connection is
        // posted; idle delivers onBillingSetupFinished.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
    }

    private void knowGem() {
        AppActivity.addSKU("gem");
        AppActivity.querySkuDetails();
        idle();
    }

    @Test
    public void addSkuQueriesEachDistinctIdOnce() {
        AppActivity.addSKU("gem");
        AppActivity.addSKU("gem");
        AppActivity.addSKU("gold");
        AppActivity.querySkuDetails();
        idle();
        Set<String> ids = AppActivity.billingClientWrapper.skusWithProductDetails.getValue().keySet();
        // Three addSKU calls with "gem" twice leave two ids, so duplicates are dropped before the
        // query.
        assertEquals(Set.of("gem", "gold"), ids);
        assertTrue(logged("onProductDetailsResponse: Found 2 SkuDetails"));
    }

    @Test
    public void purchaseOfKnownIdEndsCanceledInTheUnpaidStore() {
        knowGem();
        AppActivity.purchase("gem", "order-7");
        idle();
        assertTrue(logged("launchBillingFlow: BillingResponse 0 "));
        assertTrue(logged("purchasesUpdated: 1 unpaid store: gem for order-7"));
        // A canceled flow reaches the game as 101 with the code's name and an empty second
        // argument, hence the trailing space.
        assertEquals(List.of("Callback 101 USER_CANCELED "), callbacks());
    }

    @Test
    public void purchaseOfIdWithoutDetailsQueriesThemAgain() {
        // Clears the setup logs so only this purchase's lines are checked; gem has no details yet,
        // so the wrapper queries again instead of launching.
        ShadowLog.clear();
        AppActivity.purchase("gem", "order-7");
        idle();
        assertTrue(logged("purchase failed"));
        assertTrue(logged("querySkuDetails 0"));
        assertFalse(logged("launchBillingFlow: BillingResponse 0 "));
        assertEquals(List.of(), callbacks());
    }

    @Test
    public void purchaseUpdatesReachTheGameByResponseCode() throws Exception {
        BillingClientWrapper wrapper = AppActivity.billingClientWrapper;
        wrapper.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(0)));
        wrapper.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(4)));
        wrapper.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        wrapper.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        wrapper.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR), null);
        wrapper.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        // Of six updates, three reach the game. State 0 gives 100, state 4 gives nothing, and OK
        // with a null list gives nothing. ITEM_ALREADY_OWNED and DEVELOPER_ERROR give 101, and
        // ERROR gives nothing.
        assertEquals(Arrays.asList("Callback 100 gem tok order-7",
                "Callback 101 ITEM_ALREADY_OWNED ", "Callback 101 DEVELOPER_ERROR "), callbacks());
    }

    @Test
    public void queryPurchasesFindsNothingOwned() {
        ShadowLog.clear();
        AppActivity.queryPurchases();
        idle();
        // The owned list is empty, reported as code 0 with an empty message and no Callback.
        assertTrue(logged("purchasesUpdated: 0 "));
        assertEquals(List.of(), callbacks());
    }

    @Test
    public void consumeAnswerReachesOnConsumeResponse() {
        AppActivity.consume("tok");
        idle();
        // The consume answer is logged with code 8, the message and the token.
        assertTrue(logged("onConsumeResponse: 8 nothing owned tok"));
    }

    @Test
    public void productDetailsErrorKeepsTheMapAndNullListEmptiesIt() {
        knowGem();
        BillingClientWrapper wrapper = AppActivity.billingClientWrapper;
        wrapper.onProductDetailsResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), null);
        idle();
        // An error answer leaves the earlier map untouched.
        assertEquals(Set.of("gem"), wrapper.skusWithProductDetails.getValue().keySet());
        wrapper.onProductDetailsResponse(result(BillingResponseCode.OK), null);
        idle();
        // OK with a null list replaces the map with an empty one.
        assertEquals(Collections.emptyMap(), wrapper.skusWithProductDetails.getValue());
    }

    @Test
    public void destroyedClientLaunchesNoFlowUntilInitAgain() {
        knowGem();
        AppActivity appActivity = controller.get();
        // destroy ends the connection, and the client refuses to reconnect with code 5 when the
        // purchase below tries.
        controller.pause().stop().destroy();
        AppActivity.purchase("gem", "order-7");
        idle();
        assertTrue(logged("onBillingSetupFinished: 5 client is closed"));
        assertEquals(List.of(), callbacks());

        // init on the same wrapper builds a client that connects again, so the purchase reaches
        // the canceled flow.
        AppActivity.billingClientWrapper.init(appActivity);
        AppActivity.purchase("gem", "order-7");
        idle();
        assertEquals(List.of("Callback 101 USER_CANCELED "), callbacks());
    }
}
