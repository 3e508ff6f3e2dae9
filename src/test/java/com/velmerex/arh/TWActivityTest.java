/*
 * Drives the game's activity through the same calls its Unity scripts make and checks each answer.
 * The answers checked are messages in UnityPlayer.messages, written as "object|method|argument",
 * along with toasts, log lines, stored preferences and the floating button's visibility. Most
 * tests begin with Game.start() and log in with Game.playNow. Debug mode is a static flag, so it
 * is reset after every test.
 */
package com.velmerex.arh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordetor.softstarsdk.AnalyticsApplication;
import com.dordetor.softstarsdk.IngamePayment;
import com.dordetor.softstarsdk.NewsPage;
import com.dordetor.softstarsdk.dordetorCoreKit;
import com.dordetor.softstarsdk.sdk_login;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

/** The calls that the game's Unity scripts make on the game's activity, its life cycle, and the game-side helpers. */
@RunWith(RobolectricTestRunner.class)
public class TWActivityTest {
    /**
     * A role-login payload with all three fields; its playerZone "3" is the value that comes back
     * as the server_id extra.
     */
    private static final String ROLE = "{\"playerName\":\"p\",\"playerZone\":\"3\",\"playerID\":\"9\"}";

    @After
    public void leaveDebug() {
        // setDebug is static, so without this reset the debug test would send every request in the
        // tests after it to the test hosts.
        AnalyticsApplication.setDebug(false);
    }

    @Test
    public void theGameStartsAndLoginOpensTheSdkLoginWithTheGamesExtras() throws Exception {
        TWActivity game = Game.start();
        // The role is posted before Login(), so the Intent that Login() builds already has
        // server_id "3" from the role's playerZone.
        game.PostEvent("onLoginRole", ROLE);
        game.Login();
        Intent login = Game.started();
        assertEquals(sdk_login.class.getName(), login.getComponent().getClassName());
        assertEquals("NAP", login.getStringExtra("GAME_ID"));
        assertEquals("3", login.getStringExtra("server_id"));
    }

    @Test
    public void theUserCenterAndSwitchUserCallsAnswerAsTheCodeSays() throws Exception {
        TWActivity game = Game.start();
        game.PostEvent("getUserCenter", "");
        assertEquals("SingleMono|OnUserCenterResult|0", Game.nextMessage());
        // Before any login, showUCenter only shows a toast and does nothing else.
        game.PostEvent("showUCenter", "");
        assertEquals("Please execute this operation after logging in", ShadowToast.getTextOfLatestToast());

        Game.playNow(game);
        ShadowToast.reset();
        // Once playNow and a successful user switch have run, showUCenter no longer shows the
        // toast.
        game.OnSwitchUserSuccess();
        game.PostEvent("showUCenter", "");
        assertNull(ShadowToast.getTextOfLatestToast());
        // switchUser is posted twice, but only one OnSDKLoginOut message arrives, with an empty
        // argument.
        game.PostEvent("switchUser", "");
        game.PostEvent("switchUser", "");
        assertEquals("[SingleMono|OnSDKLoginOut|]", UnityPlayer.messages.toString());

        UnityPlayer.messages.clear();
        // Each of these event types, including a type the game does not know, is given the same
        // JSON, and none of them sends a message to Unity.
        for (String type : new String[]{"onPay", "onReward", "onConsume", "onBeginBattle", "onLogout", "onGameStart", "unknown"}) {
            game.PostEvent(type, "{\"onPayItem\":\"a\",\"battleID\":\"1\"}");
        }
        // The role callback sends no message; its role name appears in the log under the tag
        // "roleName".
        game.getGameRolecallback(9, "hero", 0, "男", 3, "S3", 10, 0, 0, 0, 0, 0, 0, 0, "", 0, "", "", 0, "", 0, 0);
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals("hero", ShadowLog.getLogsForTag("roleName").get(0).msg);
        game.Exit();
        assertTrue(shadowOf(game).isTaskMovedToBack());
    }

    @Test
    public void aRoleLoginMissingAFieldIsIgnored() throws Exception {
        TWActivity game = Game.start();
        Game.playNow(game);
        // The payload has no playerID, so no server_id is stored and the floating button stays
        // GONE.
        game.PostEvent("onLoginRole", "{\"playerName\":\"p\",\"playerZone\":\"3\"}");
        assertEquals("", game.getSharedPreferences("Preference", 0).getString("server_id", ""));
        assertEquals(View.GONE, Game.floatingButton(game).getVisibility());
    }

    @Test
    public void ipChannelAndPlatformIdGiveTheDefaultsForPlaceholdersTheManifestsRealValuesAndNothingForMissingEntries() throws Exception {
        TWActivity game = Game.start();
        // With the manifest's placeholder entries, the channel and the platform id both come back
        // as fixed default values.
        game.GetIpChannel();
        assertEquals("SingleMono|OnIpChannelResult|D8-B0-14-E7-A6-92-A5-93-C5-CB-05-E0-40-B8-74-E6-DE-E1-27-79-24-06-60-3F", Game.nextMessage());
        game.GetPlatformId();
        assertEquals("SingleMono|OnPlatformIdResult|28", Game.nextMessage());

        // This edits the package's own metadata Bundle, so the next calls read the new values,
        // which shows the entries are read on every call.
        Bundle meta = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
        meta.putString("VELLAFEN_CHANNEL", "channel-7");
        meta.putInt("VELLAFEN_PLATFORM", 31);
        game.GetIpChannel();
        assertEquals("SingleMono|OnIpChannelResult|channel-7", Game.nextMessage());
        game.GetPlatformId();
        assertEquals("SingleMono|OnPlatformIdResult|31", Game.nextMessage());
        // A platform entry that is not an int gives 0.
        meta.putString("VELLAFEN_PLATFORM", "thirty");
        game.GetPlatformId();
        assertEquals("SingleMono|OnPlatformIdResult|0", Game.nextMessage());

        // With both entries removed, the channel is empty and the platform id is 0.
        meta.remove("VELLAFEN_CHANNEL");
        meta.remove("VELLAFEN_PLATFORM");
        game.GetIpChannel();
        assertEquals("SingleMono|OnIpChannelResult|", Game.nextMessage());
        game.GetPlatformId();
        assertEquals("SingleMono|OnPlatformIdResult|0", Game.nextMessage());
    }

    @Test
    public void theFloatingButtonFollowsTheLifeCycleAndDestroyLetsGoOfTheSdk() throws Exception {
        // A full life cycle with no login must complete without failing.
        Game.launch().pause().stop().destroy();

        ActivityController<TWActivity> controller = Game.launch();
        TWActivity game = controller.get();
        Game.playNow(game);
        game.PostEvent("onLoginRole", ROLE);
        View button = Game.floatingButton(game);
        // The button appears some time after the role login, so the test waits for it before it
        // drives the life cycle.
        Game.await(() -> button.getVisibility() == View.VISIBLE);
        controller.pause().stop();
        assertEquals(View.GONE, button.getVisibility());
        controller.restart().start().resume();
        assertEquals(View.VISIBLE, button.getVisibility());

        // After destroy the button is gone and the task is moved back; a logout broadcast sent
        // after that produces no message to Unity.
        controller.pause().stop().destroy();
        assertNull(Game.floatingButton(game));
        assertTrue(shadowOf(game).isTaskMovedToBack());
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_LOOUT").putExtra("LogOut", "Success"));
        Game.await(() -> true);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void theGameLogGoesToTheGamesTrackerWithThePlayersUid() throws Exception {
        TWActivity game = Game.start();
        Game.playNow(game);
        String uid = game.getSharedPreferences("Preference", 0).getString("Uid_0", "");
        // The play-now login logs a "Game Log" event in the "Account" category, sent to the NAP
        // tracker and carrying the stored Uid_0.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.startsWith("UA-XXXXXXXX-1 ")
                && log.msg.contains("&ea=Game Log") && log.msg.contains("&ec=Account") && log.msg.contains("&uid=" + uid)));
    }

    @Test
    public void eachGameIdHasItsOwnTracker() {
        AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // A core kit created with "NAK_G" logs to a different tracker from NAP's, while NAP and
        // NAK share a single tracker.
        new dordetorCoreKit(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "NAK_G").doGameLog();
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.startsWith("UA-XXXXXXXX-11 "));
        assertTrue(application.getTracker("NAP") == application.getTracker("NAK"));
    }

    @Test
    public void inDebugEveryRequestGoesToTheTestHosts() throws Exception {
        AnalyticsApplication.setDebug(true);
        TWActivity game = Game.start();
        GameServer.requests.clear();
        Game.playNow(game);
        game.PostEvent("onLoginRole", ROLE);
        // Page 5 of the game's menu opens the news page, which makes the news request.
        Robolectric.buildActivity(NewsPage.class, Game.menuPage(game, 5)).setup();
        game.TWPay("3", "30", "30 點", "prod1", "28", "goods1", "1");
        Game.open(IngamePayment.class);
        // The login, news and payment requests are sent in the background, so the test waits for
        // all three before it checks their test-host URLs.
        Game.await(() -> GameServer.requests.size() == 3);
        assertEquals("[https://auth-test.example/auth_login/auth_game/, http://api-test.portal.example/auth_sdk/SDK_NewsUrl/NAP, "
                + "https://pay-test.game-company.example/mobile_main/api_askpay/]", GameServer.requests.toString());
    }
}
