/*
 * Opens each page of the floating menu from its menu place, using the account that logIn creates,
 * and checks what the page shows or loads from the server. logIn keeps the play-now UID for the
 * award page and posts onLoginRole with zone 5, which the pages receive as their server ID. page()
 * taps the place through Game.menuPage and then builds the activity for the recorded intent,
 * because Robolectric records an activity start without creating the activity. Several tests stop
 * the server for one step and restart it in finally.
 */
package com.velmerex.arh;

import static com.velmerex.arh.Game.await;
import static com.velmerex.arh.Game.click;
import static com.velmerex.arh.Game.dialogMessage;
import static com.velmerex.arh.Game.menuPage;
import static com.velmerex.arh.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordetor.softstarsdk.HamiWebview;
import com.dordetor.softstarsdk.NewsPage;
import com.dordetor.softstarsdk.OrderRecords;
import com.dordetor.softstarsdk.RewardPage;
import com.dordetor.softstarsdk.sdk_service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

/** The floating menu's pages, opened from their buttons with the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private TWActivity game;
    private SharedPreferences settings;
    private String uid;

    @Before
    public void logIn() throws Exception {
        game = Game.start();
        settings = game.getSharedPreferences("Preference", 0);
        uid = Game.playNow(game)[0];
        game.PostEvent("onLoginRole", "{\"playerName\":\"p\",\"playerZone\":\"5\",\"playerID\":\"9\"}");
    }

    /**
     * menuPage reopens the menu each time, so one test can open pages repeatedly.
     */
    private <T extends Activity> T page(Class<T> type, int place) {
        return Robolectric.buildActivity(type, menuPage(game, place)).setup().get();
    }


    /**
     * Polls through Game.await, for up to 15 seconds, until the WebView has been asked to load any
     * URL, and returns that URL.
     */
    private static String loaded(Activity page, String webView) throws Exception {
        WebView web = view(page, webView);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void orderRecordsSayWhenTheAccountHasNoOrders() throws Exception {
        // Place 2 is the order records page. The new play-now account has no orders, so a dialog
        // reports that none were found.
        page(OrderRecords.class, 2);
        assertEquals("查無儲值紀錄", dialogMessage());
        // GameServer.requests holds the URLs the server was asked for.
        assertTrue("the account's token goes over TLS", GameServer.requests.contains("https://api.portal.example/auth_sdk/payTracking/"));
    }

    @Test
    public void aNewCustomerServiceReportAppearsInTheHistoryWithItsEntries() throws Exception {
        sdk_service service = page(sdk_service.class, 3);
        TextView noHistory = view(service, "noHistory");
        await(() -> noHistory.getVisibility() == View.VISIBLE);
        assertEquals("您尚未回報任何問題", noHistory.getText().toString());

        click(service, "btnNewPost");
        // Sending with an empty title and content is refused with a dialog.
        click(service, "btnSend");
        assertEquals("請填寫標題與內容", dialogMessage());
        ((EditText) view(service, "edTitle")).setText("無法進入遊戲");
        ((EditText) view(service, "edContent")).setText("登入後畫面停住");
        // Only this send runs with the server down, and the typed content stays for the next
        // attempt.
        GameServer.stop();
        try {
            click(service, "btnSend");
            assertEquals("錯誤:送出回報錯誤", dialogMessage());
        } finally {
            GameServer.start();
        }
        assertEquals("a report that could not be sent is kept", "登入後畫面停住", ((EditText) view(service, "edContent")).getText().toString());
        click(service, "btnSend");
        // This send succeeds. Its dialog's neutral button is pressed, after which the history
        // holds the report.
        Game.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        ExpandableListView history = view(service, "laptop_list");
        await(() -> history.getExpandableListAdapter().getGroupCount() == 1);
        // A group view built with no view to reuse, in which text1 carries the title and text2 the
        // status.
        View report = history.getExpandableListAdapter().getGroupView(0, false, null, history);
        assertEquals("無法進入遊戲", ((TextView) report.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("處理中", ((TextView) report.findViewById(android.R.id.text2)).getText().toString());
        history.expandGroup(0);
        // Expanding the group loads the report's entries, and the content typed above is child 1.
        await(() -> history.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals("登入後畫面停住", history.getExpandableListAdapter().getChild(0, 1));
    }

    @Test
    public void newsAndFansPagesLoadTheGamesAddressesAndAnUnknownGameToasts() throws Exception {
        // Place 5 loads the news page and place 4 the fans page, both for game NAP and in the same
        // WebView id.
        assertEquals("https://portal.example/news/NAP", loaded(page(NewsPage.class, 5), "webViewpage"));
        String fans = loaded(page(NewsPage.class, 4), "webViewpage");
        assertEquals("https://portal.example/fans/NAP", fans);
        assertTrue(Game.fetch(fans).contains("NAP 粉絲團"));

        // With an unknown game ID, the two places end in different toasts.
        settings.edit().putString("GameID", "XYZ").commit();
        page(NewsPage.class, 5);
        await(() -> "讀取粉絲團頁面失敗".equals(ShadowToast.getTextOfLatestToast()));
        page(NewsPage.class, 4);
        await(() -> "查無此遊戲".equals(ShadowToast.getTextOfLatestToast()));

        GameServer.stop();
        try {
            // ShadowToast.reset keeps the previous place's toast from satisfying the wait. The
            // wait also needs the latest dialog to exist and to have been closed.
            for (int place : new int[]{5, 4}) {
                ShadowToast.reset();
                page(NewsPage.class, place);
                await(() -> "讀取粉絲團頁面失敗".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
            }
        } finally {
            GameServer.start();
        }
    }

    @Test
    public void rewardsShowTheChosenEventAndGiveItsSerialOnce() throws Exception {
        RewardPage rewards = page(RewardPage.class, 6);
        Spinner events = view(rewards, "rewardspinner");
        // The event list fills once its request returns, and the second of its two events is
        // chosen.
        await(() -> events.getAdapter() != null && events.getAdapter().getCount() == 2);
        events.setSelection(1);
        TextView content = view(rewards, "Content");
        await(() -> content.getText().toString().startsWith("每月好禮"));

        click(rewards, "btnGetcode");
        assertEquals("領取成功", dialogMessage());
        String serial = ((TextView) view(rewards, "serialNumber")).getText().toString();
        // The serial given is 12 characters long, and the copy button puts it on the clipboard.
        assertEquals(12, serial.length());
        click(rewards, "btnCopycode");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(serial, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Asking again for the same event is refused.
        click(rewards, "btnGetcode");
        assertEquals("您已領取過此活動的序號", dialogMessage());

        settings.edit().putString("GameID", "XYZ").commit();
        RewardPage none = page(RewardPage.class, 6);
        assertEquals("目前沒有活動", dialogMessage());
        // Requests are cleared first, so any request made by the tap would show.
        GameServer.requests.clear();
        click(none, "btnGetcode");
        // A condition that is already true still idles the main looper and wakes Ion's thread
        // once, so a request queued by the tap would run before the check.
        await(() -> true);
        assertTrue("with no event there is no code to ask for", GameServer.requests.isEmpty());
    }

    @Test
    public void hamiLoadsTheAccountsAwardPage() throws Exception {
        HamiWebview hami = page(HamiWebview.class, 7);
        String address = loaded(hami, "hamiPage");
        // The award address carries the UID, game NAP, zone 5 and the account token.
        assertTrue(address.startsWith("https://portal.example/auth_sdk/HamiAward/?Uid=" + uid + "&GameID=NAP&ServerID=5&Token="));
        assertTrue(Game.fetch(address).contains("Hami 會員獎勵：帳號 " + uid));
        // Prefixing the token with x makes the server's account check fail.
        assertTrue(Game.fetch(address.replace("Token=", "Token=x")).contains("帳號驗證失敗"));
        // Going back returns RESULT_OK to the page's caller.
        hami.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(hami).getResultCode());
    }
}
