/*
 * Runs dordetorCoreKit under Robolectric against a plain Activity. The tests cover the tag split
 * into preferences, the routing of each broadcast to its own listener and the silence after
 * unregistering, the floating-button calls before any view exists, and the choice of payment
 * screen by pay point.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velmerex.arh.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreKitTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh activity.
     */
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void splitsGameIdAndPayChannelIntoThePreferences() {
        new dordetorCoreKit(game, "NAK_A");
        SharedPreferences settings = game.getSharedPreferences("Preference", 0);
        assertEquals("NAK", settings.getString("GameID", ""));
        assertEquals("A", settings.getString("PayTag", ""));
        // Checks only that some text follows the colon in the stored version, so the version
        // number can change without breaking the test.
        assertFalse(settings.getString("Version", "").split("_")[0].split(":")[1].isEmpty());
    }

    @Test
    public void eachBroadcastReachesItsListener() throws Exception {
        final List<String> heard = new ArrayList<String>();
        dordetorCoreKit kit = new dordetorCoreKit(game, "NAP_G");
        kit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {
            public void onSuccess(String guid, String token) {
                heard.add("login " + guid + " " + token);
            }

            public void onError(String desc) {
                heard.add("error " + desc);
            }
        });
        kit.setOnBuyEvent(result -> heard.add("buy " + result));
        kit.setOnLogoutEvent(result -> heard.add("logout " + result));

        // The broadcasts are sent in a fixed order, so the order of the list shows each reached
        // its own listener. The test waits until the list holds four entries.
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_LOGIN_SUCCESS").putExtra("Guid", "G.1").putExtra("Token", "t"));
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_LOGIN_ERROR").putExtra("desc", "no"));
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_PAYMENT_RESULT").putExtra("RESULT", "{}"));
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_LOOUT").putExtra("LogOut", "Success"));
        Game.await(() -> heard.size() == 4);
        assertEquals("[login G.1 t, error no, buy {}, logout Success]", heard.toString());

        kit.unregisterReceiver();
        // After unregistering, this broadcast must reach no listener, so the count stays at four.
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_LOGIN_ERROR").putExtra("desc", "again"));
        Game.await(() -> true);
        assertEquals(4, heard.size());
    }

    @Test
    public void floatingButtonCallsDoNothingBeforeTheViewExists() {
        dordetorCoreKit kit = new dordetorCoreKit(game, "NAP_G");
        kit.showEasyTouchView();
        kit.hideEasyTouchView();
        kit.closeEasyTouchView();
        // Game.started returns null here, showing that none of the three calls started an
        // activity.
        assertNull(Game.started());
    }

    @Test
    public void buyingWithAPayPointPaysInGameAndWithoutOneOpensTheWebStore() {
        dordetorCoreKit kit = new dordetorCoreKit(game, "NAP_G");
        kit.setServerID("7");
        // A name containing | checks that the character name passes through the intent unchanged.
        kit.setChaname("order|7");

        kit.sdk_buy("2");
        Intent inGame = Game.started();
        assertEquals(IngamePayment.class.getName(), inGame.getComponent().getClassName());
        assertEquals("2", inGame.getStringExtra("item_id"));
        assertEquals("G", inGame.getStringExtra("PayTag"));
        assertEquals("NAP", inGame.getStringExtra("GAME_ID"));
        assertEquals("7", inGame.getStringExtra("server_id"));
        assertEquals("order|7", inGame.getStringExtra("chaname"));

        // An empty pay point switches the target to the web store activity.
        kit.sdk_buy("");
        assertEquals(dordetorPayment.class.getName(), Game.started().getComponent().getClassName());
    }
}
