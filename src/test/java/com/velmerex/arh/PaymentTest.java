/*
 * Buys the point30 item through the game's TWPay and through a second core kit. Each purchase is
 * followed through the payment activities, the IabHelper billing helper and the server, and the
 * test checks the result text that reaches the game. logIn leaves the account logged in with role
 * zone 5 and opens the DBHelper table in which unverified purchases wait. It also clears the
 * server's request list, so request checks see only the test's own calls. Purchases are put into
 * the billing account with IabHelper.givePaidPurchase or giveOwnedPurchase before a buy, and
 * storeAccount reads what the account still owns afterwards.
 */
package com.velmerex.arh;

import static com.velmerex.arh.Game.await;
import static com.velmerex.arh.Game.click;
import static com.velmerex.arh.Game.dialogMessage;
import static com.velmerex.arh.Game.menuPage;
import static com.velmerex.arh.Game.open;
import static com.velmerex.arh.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.dordetor.softstarsdk.DBHelper;
import com.dordetor.softstarsdk.IngamePayment;
import com.dordetor.softstarsdk.OrderRecords;
import com.dordetor.softstarsdk.dordetorCoreKit;
import com.dordetor.softstarsdk.dordetorPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.GameServer;

/** The game's purchases, from TWPay through the SDK's payment screens and the servers' stand-in back to the game. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The item every test buys, which storeAccount looks up and which is emptied from the billing
     * account after each test.
     */
    private static final String POINT30 = "com.velmerex.arh.point30";
    private TWActivity game;
    /**
     * Its payid count is the number of purchases still waiting for verification.
     */
    private DBHelper waiting;

    @Before
    public void logIn() throws Exception {
        game = Game.start();
        Game.playNow(game);
        game.PostEvent("onLoginRole", "{\"playerName\":\"p\",\"playerZone\":\"5\",\"playerID\":\"9\"}");
        waiting = new DBHelper(game);
        GameServer.requests.clear();
    }

    /** What a test leaves in the billing stand-in's store account (an unverified purchase) is not the next test's. */
    @After
    public void emptyStoreAccount() {
        Purchase left = storeAccount().getPurchase(POINT30);
        if (left != null) {
            // The consume result is ignored, since this only removes the item.
            new IabHelper(null, "").consumeAsync(left, (purchase, result) -> { });
        }
    }

    private void buy(String payPoint) {
        // Zone 5, amount 30 and the item details stay fixed, and payPoint picks the route. The
        // value 1 opens IngamePayment, while the value the web store test passes opens
        // dordetorPayment.
        game.TWPay("5", "30", "30 點", "prod1", "28", "goods1", payPoint);
    }

    /** The results that reached the game's OnBuyEvent. */
    private static long buyResults(String containing) {
        // The game logs each OnBuyEvent result under DEMO with the prefix "payment : ", and
        // matching lines are counted.
        return ShadowLog.getLogsForTag("DEMO").stream().filter(log -> log.msg.startsWith("payment : ") && log.msg.contains(containing)).count();
    }

    private static Inventory storeAccount() {
        Inventory[] owned = new Inventory[1];
        // owned[0] is read right after the call, so it holds a result only if the callback ran
        // before queryInventoryAsync returned. Otherwise null is returned.
        new IabHelper(null, "").queryInventoryAsync((result, inventory) -> owned[0] = inventory);
        return owned[0];
    }

    @Test
    public void anUnpaidPurchaseCreatesTheOrderAndTellsTheGameItWasCancelled() throws Exception {
        buy("1");
        IngamePayment payment = open(IngamePayment.class);
        // With nothing paid in the billing account, the purchase ends as cancelled after the order
        // was created through askpay. The payment screen then closes, and the button shows again.
        await(() -> buyResults("User canceled.") == 1);
        assertTrue(GameServer.requests.contains("https://pay.game-company.example/mobile_main/api_askpay/"));
        assertTrue(payment.isFinishing());
        assertEquals(View.VISIBLE, Game.floatingButton(game).getVisibility());
    }

    @Test
    public void aPaidPurchaseIsVerifiedConsumedAndShownInTheOrderRecords() throws Exception {
        // Queues a paid purchase for the next buy.
        IabHelper.givePaidPurchase(POINT30, "NT$30", "TWD", "GPA.1001", "token-1001");
        buy("1");
        open(IngamePayment.class);
        assertEquals("儲值成功，已發送 30 點", dialogMessage());
        // There is one verified result, and the item is consumed without leaving a waiting row.
        // The purchase is also logged to AppEventsLogger in TWD.
        assertEquals(1, buyResults("\"auth\":\"1\""));
        assertNull(storeAccount().getPurchase(POINT30));
        assertEquals(0, waiting.select("payid").getCount());
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(log -> log.msg.equals("purchase 30.0 TWD")));

        // Place 2 opens the order records, which list this single order of 30 in zone 5.
        OrderRecords records = Robolectric.buildActivity(OrderRecords.class, menuPage(game, 2)).setup().get();
        ListView list = view(records, "orderList");
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("30", ((TextView) row.findViewById(Game.id("orderAmount"))).getText().toString());
        assertEquals("伺服器 5", ((TextView) row.findViewById(Game.id("orderServername"))).getText().toString());

        // The same order and token again: the server reports the purchase as already used, and it
        // is kept as one waiting row.
        IabHelper.givePaidPurchase(POINT30, "NT$30", "TWD", "GPA.1001", "token-1001");
        buy("1");
        open(IngamePayment.class);
        assertEquals("此筆購買已使用", dialogMessage());
        assertEquals(1, waiting.select("payid").getCount());
    }

    @Test
    public void aStoredUnverifiedPurchaseIsVerifiedFirstWhenTheItemIsBoughtAgain() throws Exception {
        // A waiting row for the same item, inserted before the buy, is verified first, and the
        // helper logs nothing.
        waiting.insert(game.getPackageName(), "GPA.2002", "token-2002", POINT30, "0");
        buy("1");
        open(IngamePayment.class);
        assertEquals("儲值成功，已發送 30 點", dialogMessage());
        assertEquals(0, waiting.select("payid").getCount());
        assertTrue(ShadowLog.getLogsForTag("IabHelper").isEmpty());
    }

    @Test
    public void anItemAlreadyOwnedIsVerifiedFromTheStoreAccount() throws Exception {
        // The item is owned in the billing account before the buy, so that purchase is verified
        // and then consumed.
        IabHelper.giveOwnedPurchase(game, POINT30, "NT$30", "TWD", "GPA.3003", "token-3003");
        buy("1");
        open(IngamePayment.class);
        assertEquals("儲值成功，已發送 30 點", dialogMessage());
        assertNull(storeAccount().getPurchase(POINT30));
    }

    @Test
    public void theWebStorePagesBridgeStartsThePurchaseAndItsCancelButtonCloses() throws Exception {
        // The web store page's URL is fetched and its link ending in CardPayID=1 is followed. The
        // argument of that page's showResult call is then passed to the JavaScript bridge by hand,
        // since Robolectric's WebView runs no script.
        buy("");
        dordetorPayment store = open(dordetorPayment.class);
        WebView web = view(store, "webView");
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith("https://mpay.payhost.example/mobile_main/index/?Uid="));
        Matcher link = Pattern.compile("href=\"([^\"]*CardPayID=1)\"").matcher(Game.fetch(page));
        assertTrue(link.find());
        Matcher bridgeCall = Pattern.compile("objResult.showResult\\('([^']*)'\\)")
                .matcher(Game.fetch(page.substring(0, page.indexOf('?')) + link.group(1)));
        assertTrue(bridgeCall.find());

        Object bridge = shadowOf(web).getJavascriptInterface("objResult");
        Method showResult = bridge.getClass().getMethod("showResult", String.class);
        showResult.setAccessible(true);
        showResult.invoke(bridge, bridgeCall.group(1));
        await(() -> buyResults("User canceled.") == 1);

        // A fresh activity is built from the same intent so the cancel button can be tested on its
        // own.
        store = Robolectric.buildActivity(dordetorPayment.class, store.getIntent()).setup().get();
        click(store, "btnCancel");
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
    }

    @Test
    public void channelAHandsTheServersAnswerToTheGame() throws Exception {
        String[] heard = new String[1];
        // A second core kit for channel NAP_A, whose buy result is captured by its own listener
        // rather than by the game's log.
        dordetorCoreKit apk = new dordetorCoreKit(game, "NAP_A");
        apk.setOnBuyEvent(result -> heard[0] = result);
        apk.sdk_buy("1");
        open(IngamePayment.class);
        assertTrue(dialogMessage().endsWith("已建立，請依網頁指示完成付款"));
        // This channel hands the server's answer, with auth 1, to the listener.
        assertTrue(heard[0].contains("\"auth\":\"1\""));

        // The unknown item number 99 is refused and never reaches the verify request.
        apk.sdk_buy("99");
        open(IngamePayment.class);
        assertEquals("查無此商品", dialogMessage());
        assertFalse(GameServer.requests.contains("https://pay.game-company.example/pay/google/verify/"));
    }
}
