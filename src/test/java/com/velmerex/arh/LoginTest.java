/*
 * Drives each login route of the SDK's screens from the game's Login(): the first-run agreement,
 * play-now, account recovery, phone code, Facebook, the automatic login on a later start, and a
 * server that cannot be reached. Screens are opened with Game.open once their start is recorded,
 * and buttons are pressed with Game.click. Results are read from the shared Preference file that
 * the SDK writes, mainly LoginType and the Uid, Guid and Token keys, and are compared with the
 * message the Unity side receives. signOut clears the Facebook user after each test, since it is
 * set through a static call that Game.start does not reset.
 */
package com.velmerex.arh;

import static com.velmerex.arh.Game.await;
import static com.velmerex.arh.Game.click;
import static com.velmerex.arh.Game.dialogMessage;
import static com.velmerex.arh.Game.open;
import static com.velmerex.arh.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.PhoneLogin;
import com.dordetor.softstarsdk.sdk_login;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import server.GameServer;

/** The login jobs, from the game's Login() through the SDK's screens and the servers' stand-in back to the game. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TWActivity game;
    private SharedPreferences settings;

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        // The same file and mode 0 that the SDK and the Game helpers use.
        settings = game.getSharedPreferences("Preference", 0);
    }

    @After
    public void signOut() {
        LoginManager.setSignedInUser(null, null);
    }

    @Test
    public void firstRunShowsTheAgreementAndItsPoliciesBeforeTheLoginScreen() throws Exception {
        // Login() is called without first setting firstRun to false, unlike Game.loginScreen, so
        // the agreement screen comes first.
        game.Login();
        sdk_login firstRun = open(sdk_login.class);
        click(firstRun, "login");
        // getBoolean defaults to true here, so an absent key also reads as not yet agreed.
        assertTrue("the start waits for the agreement", settings.getBoolean("firstRun", true));
        assertEquals(null, Game.started());
        CheckBox agree = view(firstRun, "agree");
        // Checking and then unchecking shows that the start button follows the checkbox, rather
        // than staying enabled once it has ever been checked.
        agree.setChecked(true);
        agree.setChecked(false);
        assertFalse(((Button) view(firstRun, "login")).isEnabled());

        // Each policy button replaces the text of the one content view, which is checked by its
        // opening words.
        click(firstRun, "memberrule");
        TextView content = view(firstRun, "showcontent");
        assertTrue(content.getText().toString().startsWith("會員合約"));
        click(firstRun, "privacy");
        assertTrue(content.getText().toString().startsWith("隱私權政策"));
        click(firstRun, "regulation");
        assertTrue(content.getText().toString().startsWith("使用者規範"));
        click(firstRun, "close");

        assertTrue("closing the policies keeps the agreement checked", ((CheckBox) view(firstRun, "agree")).isChecked());
        assertTrue("and the start open", ((Button) view(firstRun, "login")).isEnabled());
        // The second start clears firstRun and opens a fresh sdk_login, on which the play-now
        // button is shown.
        click(firstRun, "login");
        assertFalse(settings.getBoolean("firstRun", true));
        sdk_login login = open(sdk_login.class);
        assertTrue(((Button) view(login, "btnSDKLogin")).isShown());
    }

    @Test
    public void playNowCreatesAnAccountOnceAndThenLogsInWithIt() throws Exception {
        // The Pictures folder is made first. Game.launch granted the write permission, and the
        // play-now screenshot is expected as the single file in its Screenshots folder.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        click(Game.loginScreen(game), "btnSDKLogin");
        InstantLogin shown = open(InstantLogin.class);
        assertEquals("帳號、密碼截圖已存至您的相簿", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(pictures, "Screenshots").list().length);
        String[] account = {((TextView) view(shown, "showUID")).getText().toString(), ((TextView) view(shown, "showPwd")).getText().toString()};
        click(shown, "btnSDKLogin");
        String message = Game.nextMessage();
        // Play-now keys end in _0. The message joins the stored Guid and Token with '|' after the
        // SingleMono and OnSDKLoginCallBack parts.
        assertEquals("SingleMono|OnSDKLoginCallBack|" + settings.getString("Guid_0", "") + "|" + settings.getString("Token_0", ""), message);
        assertEquals(account[0], settings.getString("Uid_0", ""));
        // Generated passwords are expected to be 6 to 12 characters long, which the recovery test
        // relies on.
        assertTrue(account[1].length() >= 6 && account[1].length() <= 12);

        // With the account stored, the play-now button logs in at once without opening
        // InstantLogin, and LoginType becomes 3.
        click(Game.loginScreen(game), "btnSDKLogin");
        Game.nextMessage();
        assertEquals(3, settings.getInt("LoginType", 0));
        assertEquals(account[0], settings.getString("Uid_0", ""));

        // There is one login-success broadcast per login, here the first play-now and the repeated
        // one.
        List<Intent> logins = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "com.dordetorSDK.SDK_LOGIN_SUCCESS".equals(sent.getAction())).collect(Collectors.toList());
        assertEquals(2, logins.size());
        assertTrue("the token goes to the game alone", logins.stream().allMatch(sent -> "com.velmerex.arh".equals(sent.getPackage())));
    }

    @Test
    public void recoverLogsInWithTheAccountAndPasswordAndChecksThePasswordLength() throws Exception {
        String[] account = Game.playNow(game);
        // The stored UID is removed here, so the check at the end proves that the recovery login
        // writes it again.
        settings.edit().remove("Uid_0").putBoolean("SDK_LOGIN", false).commit();
        sdk_login login = Game.loginScreen(game);
        click(login, "btnRecover");
        ((EditText) view(login, "typeAccount")).setText(account[0]);
        ((EditText) view(login, "typePwd")).setText("12345");
        // The typed password has five characters, one fewer than the shortest play-now password,
        // so the length check answers with a toast.
        click(login, "findaccountlogin");
        assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());

        ((EditText) view(login, "typePwd")).setText(account[1] + "x");
        // Appending a character keeps the length acceptable but makes the password wrong, so this
        // tests the server's rejection, which shows as a dialog and is also logged.
        click(login, "findaccountlogin");
        assertEquals("帳號或密碼錯誤", dialogMessage());
        assertTrue(ShadowLog.getLogsForTag("").stream().anyMatch(log -> log.msg.equals("Login error:帳號或密碼錯誤")));

        ((EditText) view(login, "typePwd")).setText(account[1]);
        click(login, "findaccountlogin");
        Game.nextMessage();
        // Recovery records LoginType 6.
        assertEquals(6, settings.getInt("LoginType", 0));
        assertEquals(account[0], settings.getString("Uid_0", ""));
    }

    @Test
    public void phoneLoginSendsACodeAndLogsInWithIt() throws Exception {
        // The landscape qualifier applies to the screen built next, in which textView4 is expected
        // to be visible.
        RuntimeEnvironment.setQualifiers("+land");
        sdk_login login = Game.loginScreen(game);
        assertTrue(view(login, "textView4").getVisibility() == View.VISIBLE);
        click(login, "btnPhoneLogin");
        PhoneLogin phone = open(PhoneLogin.class);
        ((EditText) view(phone, "phonefield")).setText("0912345678");
        click(phone, "verify");
        // Sent codes are keyed by the prefix 886, a space and the number as typed.
        await(() -> GameServer.sentCodes.containsKey("886 0912345678"));
        // The button counts down from 119s. Idling the main looper for one second moves it to
        // 118s, so the countdown runs on the looper's clock.
        await(() -> ((Button) view(phone, "verify")).getText().equals("119s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("118s", ((Button) view(phone, "verify")).getText());

        ((EditText) view(phone, "typeverification")).setText("000000".equals(GameServer.sentCodes.get("886 0912345678")) ? "111111" : "000000");
        // The code typed is one that cannot match: 111111 when the sent code is 000000, otherwise
        // 000000.
        click(phone, "phonelogin");
        assertEquals("驗證碼錯誤", dialogMessage());
        assertTrue(ShadowLog.getLogsForTag("").stream().anyMatch(log -> log.msg.equals("Login error:驗證碼錯誤")));

        ((EditText) view(phone, "typeverification")).setText(GameServer.sentCodes.get("886 0912345678"));
        click(phone, "phonelogin");
        String message = Game.nextMessage();
        // Phone login keys end in _7, matching LoginType 7.
        assertEquals("SingleMono|OnSDKLoginCallBack|" + settings.getString("Guid_7", "") + "|" + settings.getString("Token_7", ""), message);
        assertEquals(7, settings.getInt("LoginType", 0));
        assertEquals("1", settings.getString("AccWSGFlag", ""));
    }

    @Test
    public void facebookCancelsWithoutASignInAndLogsInWithASignedInUser() throws Exception {
        sdk_login login = Game.loginScreen(game);
        // With no signed-in user the Facebook login is cancelled, and the button stays usable.
        click(login, "btnFBLogin");
        assertEquals("取消", dialogMessage());
        assertTrue(((Button) view(login, "btnFBLogin")).isEnabled());

        LoginManager.setSignedInUser("1001", "player@example.com");
        click(login, "btnFBLogin");
        // Runs main-looper tasks one at a time until the token exists, then logs out before the
        // next step, so that step fails with the token error checked below.
        while (AccessToken.getCurrentAccessToken() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        LoginManager.getInstance().logOut();
        assertEquals("錯誤:Error validating access token", dialogMessage());
        assertTrue("a failed profile request leaves the buttons enabled", ((Button) view(login, "btnFBLogin")).isEnabled());

        // This third tap completes the login. Facebook keys carry no suffix, and LoginType is 4.
        click(login, "btnFBLogin");
        String message = Game.nextMessage();
        assertEquals("SingleMono|OnSDKLoginCallBack|" + settings.getString("Guid", "") + "|" + settings.getString("Token", ""), message);
        assertEquals(4, settings.getInt("LoginType", 0));
        assertEquals("1001", settings.getString("FBID", ""));
    }

    @Test
    public void theNextStartLogsInAgainByItselfWithTheLastLoginType() throws Exception {
        // After a play-now login, a later Login() needs no tap: the sdk_login it opens logs in by
        // itself with the stored type 3.
        Game.playNow(game);
        game.Login();
        open(sdk_login.class);
        Game.nextMessage();
        assertEquals(3, settings.getInt("LoginType", 0));
    }

    @Test
    public void aLoginOrAPhoneCodeThatCannotConnectSaysSoAndLeavesTheButtonsEnabled() throws Exception {
        sdk_login login = Game.loginScreen(game);
        // The server is stopped after the login screen is open, and the finally block restarts it
        // even when an assertion fails.
        GameServer.stop();
        try {
            click(login, "btnSDKLogin");
            assertEquals("連線失敗，請確認您的網路狀態再重新嘗試", dialogMessage());
            assertTrue(((Button) view(login, "btnSDKLogin")).isEnabled());

            click(login, "btnPhoneLogin");
            PhoneLogin phone = open(PhoneLogin.class);
            ((EditText) view(phone, "phonefield")).setText("0912345678");
            click(phone, "verify");
            assertEquals("錯誤:取得驗證碼出現錯誤", dialogMessage());
        } finally {
            GameServer.start();
        }
        // Neither failure sends a login message to the game.
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
