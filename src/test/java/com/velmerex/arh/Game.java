package com.velmerex.arh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.sdk_login;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.GameServer;

/** What the tests and the start example share: the game and the SDK's screens run as Android would. */
public final class Game {
    private Game() {
    }

    /** Starts the servers' stand-in and the game's activity, with no message sent to the game yet. */
    public static TWActivity start() throws Exception {
        return launch().get();
    }

    public static ActivityController<TWActivity> launch() throws Exception {
        // sentCodes and the Unity messages are static and outlive the activity. They are cleared
        // here so one test's codes and messages never reach the next.
        GameServer.start();
        GameServer.sentCodes.clear();
        UnityPlayer.messages.clear();
        // Granted before setup(), which runs the activity's create, start and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(TWActivity.class).setup();
    }

    /** The login screen that the game's Login() opens, past the first run. */
    public static sdk_login loginScreen(TWActivity game) throws Exception {
        // With firstRun false, Login() skips the agreement and opens sdk_login at its login
        // buttons.
        game.getSharedPreferences("Preference", 0).edit().putBoolean("firstRun", false).commit();
        game.Login();
        return open(sdk_login.class);
    }

    /** The next message sent to the game's Unity scripts. */
    public static String nextMessage() throws Exception {
        // Messages are taken from index 0, so they come out in the order they were sent.
        await(() -> !UnityPlayer.messages.isEmpty());
        return UnityPlayer.messages.remove(0);
    }

    /** Logs the game in with a new play-now account; returns the UID and password that it shows. */
    public static String[] playNow(TWActivity game) throws Exception {
        click(loginScreen(game), "btnSDKLogin");
        InstantLogin shown = open(InstantLogin.class);
        String[] account = {((TextView) view(shown, "showUID")).getText().toString(), ((TextView) view(shown, "showPwd")).getText().toString()};
        click(shown, "btnSDKLogin");
        // Waits for the login callback, so the account is stored in the preferences when playNow
        // returns.
        nextMessage();
        return account;
    }

    /**
     * Runs the main thread until done holds (Ion and the stand-ins answer on it), for 15 s at most. Each round also wakes Ion's
     * network thread: AndroidAsync's loop can lose a wakeup that lands between its queue check and its selectNow(), and then
     * sleeps in select() with a posted step (a resolved address, a request to start) left unrun.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        AsyncServer ion = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
        while (true) {
            // Runs everything posted to the main looper so far. Work those tasks post is run on
            // the next round.
            shadowOf(Looper.getMainLooper()).idle();
            // An empty task, posted only to wake the network thread.
            ion.post(() -> { });
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after done, so a condition that turns true on the last round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The next activity that was started, or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next activity to be started, and creates it as Android does. */
    public static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent from the queue. The assignment keeps the one
        // that ended the wait, because calling started() again would return the next one.
        await(() -> (intent[0] = started()) != null);
        // An activity of another class fails here instead of being built as the wrong type.
        if (intent[0].getComponent() == null || !intent[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent[0]);
        }
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    public static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.velmerex.arh");
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Activity activity, String name) {
        return (V) activity.findViewById(id(name));
    }

    public static void click(Activity activity, String name) {
        View button = view(activity, name);
        // performClick returns false when the view has no click listener. A button without a
        // handler therefore fails the test instead of passing silently.
        if (!button.performClick()) {
            throw new AssertionError(name + " did nothing");
        }
    }

    /** The floating button, as the window manager holds it, or null. */
    public static View floatingButton(Activity game) {
        for (View added : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            // The button is found by its image view, since the window manager can hold other added
            // views.
            if (added.findViewById(id("easy_touch_view_imageview")) != null) {
                return added;
            }
        }
        return null;
    }

    /** A finger put down at (x, y) on the screen, moved to (toX, toY) and lifted there. */
    public static void drag(View view, float x, float y, float toX, float toY) {
        // Event times 0, 10 and 20 ms keep down, move and up in order. The coordinates are used as
        // given, with no window offset.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Taps the floating button, then the menu's button at that place (1 is the first), and returns the page it starts. */
    public static Intent menuPage(Activity game, int place) {
        // A tap in place opens the menu. The latest popup is then taken as the menu, so a popup
        // opened after it would be picked instead.
        drag(floatingButton(game), 40, 40, 40, 40);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(place).performClick();
        // null when the click started no activity.
        return started();
    }

    /** What the servers' stand-in answers for a page's address, as a browser would fetch it. */
    public static String fetch(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The next dialog that the SDK shows, past its progress dialogs; it is then forgotten. */
    public static AlertDialog dialog() throws InterruptedException {
        // ProgressDialog is an AlertDialog, so it is skipped explicitly. reset() makes the next
        // call wait for a new dialog instead of returning this one again.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    public static String dialogMessage() throws InterruptedException {
        return shadowOf(dialog()).getMessage().toString();
    }
}
