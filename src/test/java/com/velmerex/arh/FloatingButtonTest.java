/*
 * Checks the floating button that appears over the game once a role has logged in, and the popup
 * menu it opens, by driving both through Robolectric's window manager and popup shadows with the
 * Game helpers. Each test starts logged in through a play-now login with the hasMessage preference
 * already set, finds the button among the window manager's views, and sends it synthetic touches.
 * A tap is a drag that ends where it began.
 */
package com.velmerex.arh;

import static com.velmerex.arh.Game.drag;
import static com.velmerex.arh.Game.floatingButton;
import static com.velmerex.arh.Game.menuPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dordetor.softstarsdk.AccountManager;
import com.dordetor.softstarsdk.BadgeView;
import com.dordetor.softstarsdk.HamiWebview;
import com.dordetor.softstarsdk.NewsPage;
import com.dordetor.softstarsdk.OrderRecords;
import com.dordetor.softstarsdk.RewardPage;
import com.dordetor.softstarsdk.sdk_service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The floating button that the coreKit puts over the game after a login, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
    private TWActivity game;

    @Before
    public void logIn() throws Exception {
        game = Game.start();
        // Committed before the login, so the button's badge starts with the count of 1 that the
        // badge test expects.
        game.getSharedPreferences("Preference", 0).edit().putBoolean("hasMessage", true).commit();
        Game.playNow(game);
    }

    /**
     * Depth-first search that checks the view itself first, then each child in index order, and
     * returns the first BadgeView met in that order, or null when the subtree holds none.
     */
    private static BadgeView badge(View view) {
        if (view instanceof BadgeView) {
            return (BadgeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView found = badge(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theRoleLoginShowsTheButtonAndItsMenuOpensEachFeaturesPage() throws Exception {
        View button = floatingButton(game);
        // After the account login alone the button exists but is GONE, and only onLoginRole shows
        // it.
        assertEquals(View.GONE, button.getVisibility());
        // The role's zone 5 comes back below as the server_id extra of several pages.
        game.PostEvent("onLoginRole", "{\"playerName\":\"p\",\"playerZone\":\"5\",\"playerID\":\"9\"}");
        // Awaited because the change arrives through the main looper.
        Game.await(() -> button.getVisibility() == View.VISIBLE);

        // Menu places 1 to 7 in order. Places 4 and 5 both open NewsPage and differ only in the
        // fansflag extra.
        Class<?>[] pages = {AccountManager.class, OrderRecords.class, sdk_service.class, NewsPage.class,
                NewsPage.class, RewardPage.class, HamiWebview.class};
        // Places are 1-based because menuPage uses the place as the menu item's view id.
        for (int place = 1; place <= pages.length; place++) {
            Intent page = menuPage(game, place);
            assertEquals(pages[place - 1].getName(), page.getComponent().getClassName());
            // An open page hides the button as INVISIBLE, and an OK result from that page shows it
            // again.
            assertEquals(View.INVISIBLE, button.getVisibility());
            shadowOf(game).receiveResult(page, Activity.RESULT_OK, null);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
        // The latest popup is the menu opened by the last menuPage call.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The menu's view with id 8 exists but stays hidden, even after all seven pages have been
        // opened.
        assertEquals(View.INVISIBLE, menu.findViewById(8).getVisibility());

        // Each call reopens the menu, so every extra is read from a fresh intent.
        assertEquals("NAP", menuPage(game, 2).getStringExtra("GAME_ID"));
        assertEquals("5", menuPage(game, 3).getStringExtra("server_id"));
        assertEquals("fansflag", menuPage(game, 4).getStringExtra("fansflag"));
        // The news place sends no fansflag, so the extra reads as null.
        assertEquals(null, menuPage(game, 5).getStringExtra("fansflag"));
        assertEquals("5", menuPage(game, 6).getStringExtra("server_id"));
        assertEquals("5", menuPage(game, 7).getStringExtra("server_id"));
    }

    @Test
    public void aDragSnapsTheButtonToTheNearestSide() {
        Point screen = new Point();
        // The full display size, used as the bounds the button snaps to.
        game.getWindowManager().getDefaultDisplay().getRealSize(screen);
        View button = floatingButton(game);
        // Worked example on a 480 by 800 screen: the finger goes down 10 pixels into the button
        // and ends at (360, 410). The y position becomes 410 minus that 10, which is 400, and
        // because 360 lies right of the middle, x snaps to 480.
        drag(button, 10, 10, screen.x * 3 / 4, screen.y / 2 + 10);
        // Read once, so the later checks expect the drags to update this same LayoutParams object.
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(screen.x, place.x);
        assertEquals(screen.y / 2, place.y);

        // A quarter of the width lies left of the middle, so x snaps to 0.
        drag(button, 10, 10, screen.x / 4, screen.y / 2 + 10);
        assertEquals(0, place.x);
        // Ending near the top snaps the button to the top edge instead. The y position becomes 0,
        // and x keeps the finger's position less the 10-pixel grip rather than moving to a side.
        drag(button, 10, 10, screen.x / 4, 50);
        assertEquals(0, place.y);
        assertEquals(screen.x / 4 - 10, place.x);
    }

    @Test
    public void aTouchOutsideClosesTheMenuAndPutsTheButtonBack() {
        View button = floatingButton(game);
        // A drag that ends where it began acts as a tap and opens the menu.
        drag(button, 40, 40, 40, 40);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // ACTION_OUTSIDE, dispatched to the popup's root view, represents a touch beyond the menu.
        menu.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 500, 500, 0));
        assertFalse(menu.isShowing());
        // The same button view is still held by the window manager.
        assertEquals(button, floatingButton(game));
    }

    @Test
    public void theBadgeShowsWhileThereIsAMessage() {
        View button = floatingButton(game);
        BadgeView badge = badge(button);
        assertNotNull(badge);
        // The count 1 comes from the hasMessage flag set in logIn.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Opening the menu hides the button's badge. The message is then marked on the menu item
        // with id 3, the customer service place, whose parent holds its own badge.
        drag(button, 40, 40, 40, 40);
        assertEquals(View.GONE, badge.getVisibility());
        View service = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(3);
        assertEquals(View.VISIBLE, badge((View) service.getParent()).getVisibility());
    }
}
