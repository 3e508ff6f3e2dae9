/*
 * Drives the account pages end to end under Robolectric. Before each test the game starts and
 * signs in with a play-now account; AccountManager and the pages it opens are then used. The tests
 * check what the manager shows, that binding Facebook or a phone number lets that login reach the
 * same account, that a changed password is the one the recovery login accepts, and that logout
 * sends the game its logout message. The Facebook user is cleared after each test so it does not
 * carry over to the next.
 */
package com.velmerex.arh;

import static com.velmerex.arh.Game.await;
import static com.velmerex.arh.Game.click;
import static com.velmerex.arh.Game.dialog;
import static com.velmerex.arh.Game.dialogMessage;
import static com.velmerex.arh.Game.menuPage;
import static com.velmerex.arh.Game.open;
import static com.velmerex.arh.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordetor.softstarsdk.AccountBind;
import com.dordetor.softstarsdk.AccountManager;
import com.dordetor.softstarsdk.ChangePwd;
import com.dordetor.softstarsdk.PhoneLogin;
import com.dordetor.softstarsdk.sdk_login;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/** The floating menu's account pages: the account manager, binding, and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private TWActivity game;
    private SharedPreferences settings;
    private String[] account;

    @Before
    public void logIn() throws Exception {
        game = Game.start();
        settings = game.getSharedPreferences("Preference", 0);
        // account holds the play-now Uid at index 0 and its password at index 1, and the tests
        // below use both.
        account = Game.playNow(game);
    }

    @After
    public void signOut() {
        LoginManager.setSignedInUser(null, null);
    }

    /**
     * Built from the intent for menu entry 1. Each call gives a new page that reads the current
     * preferences.
     */
    private AccountManager accountManager() {
        return Robolectric.buildActivity(AccountManager.class, menuPage(game, 1)).setup().get();
    }



    private static String text(android.app.Activity page, String name) {
        return ((TextView) view(page, name)).getText().toString();
    }

    @Test
    public void theAccountManagerShowsTheAccountAndItsLogoutEndsInTheGamesLogout() throws Exception {
        AccountManager page = accountManager();
        // An unbound play-now account shows its Uid, its creation date, the unbound label and no
        // visible logout button.
        assertEquals(account[0], text(page, "UID"));
        assertEquals(settings.getString("CreateDate_0", "?"), text(page, "createdate"));
        assertEquals("未綁定", text(page, "logintype"));
        assertEquals(View.INVISIBLE, view(page, "logout").getVisibility());

        // The page is rebuilt after GameID becomes NAF, so it reads the new value before logout is
        // tapped.
        settings.edit().putString("GameID", "NAF").commit();
        page = accountManager();
        click(page, "logout");
        AlertDialog warning = dialog();
        assertEquals(game.getString(game.getResources().getIdentifier("logoutwarning", "string", game.getPackageName())),
                shadowOf(warning).getMessage().toString());
        // The negative button confirms the logout. The game then receives the logout message,
        // SDK_LOGIN becomes false and the floating button is gone.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("SingleMono|OnSDKLoginOut|", Game.nextMessage());
        assertFalse(settings.getBoolean("SDK_LOGIN", true));
        assertEquals(View.GONE, Game.floatingButton(game).getVisibility());
    }

    @Test
    public void facebookBindBindsTheAccountWhichAFacebookLoginThenReaches() throws Exception {
        click(accountManager(), "bindaccount");
        AccountBind bind = open(AccountBind.class);
        click(bind, "btnFBbind");
        // With no Facebook user signed in, the bind reports that it was cancelled.
        assertEquals("取消", dialogMessage());

        LoginManager.setSignedInUser("2001", "bound@example.com");
        click(bind, "btnFBbind");
        assertEquals("Facebook綁定成功", dialogMessage());
        AccountManager page = accountManager();
        assertEquals("已綁定(FaceBook)", text(page, "logintype"));
        assertEquals(View.VISIBLE, view(page, "logout").getVisibility());
        assertEquals(View.INVISIBLE, view(page, "changepwd").getVisibility());

        // Marks the SDK as logged out so the login screen can be used. Its Facebook login must
        // then reach the bound account's Uid.
        settings.edit().putBoolean("SDK_LOGIN", false).commit();
        click(Game.loginScreen(game), "btnFBLogin");
        Game.nextMessage();
        assertEquals(account[0], settings.getString("Uid", ""));

        // Starts a new play-now account by dropping Uid_0. Binding that account to the same
        // Facebook user must be refused as already bound to another game account.
        settings.edit().putInt("LoginType", 0).remove("Uid_0").putBoolean("SDK_LOGIN", false).commit();
        Game.playNow(game);
        click(accountManager(), "bindaccount");
        click(open(AccountBind.class), "btnFBbind");
        assertEquals("此帳號已綁定其他遊戲帳號", dialogMessage());
    }

    @Test
    public void phoneBindBindsTheAccountWhichAPhoneLoginThenReaches() throws Exception {
        click(accountManager(), "bindaccount");
        click(open(AccountBind.class), "btnPhonebind");
        PhoneLogin phone = open(PhoneLogin.class);
        ((EditText) view(phone, "phonefield")).setText("0987654321");
        click(phone, "verify");
        // The code is sent asynchronously, so the test waits until the server has recorded it
        // before typing it in.
        await(() -> GameServer.sentCodes.containsKey("886 0987654321"));
        ((EditText) view(phone, "typeverification")).setText("x");
        click(phone, "phonelogin");
        // A wrong code is refused first, with a code-error dialog.
        assertEquals("驗證碼錯誤", dialogMessage());
        ((EditText) view(phone, "typeverification")).setText(GameServer.sentCodes.get("886 0987654321"));
        click(phone, "phonelogin");
        // PartnerName is checked only after the success dialog has been dismissed.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("MobilePhone", settings.getString("PartnerName", ""));
        assertEquals("已綁定(MobilePhone)", text(accountManager(), "logintype"));

        settings.edit().putBoolean("SDK_LOGIN", false).commit();
        click(Game.loginScreen(game), "btnPhoneLogin");
        phone = open(PhoneLogin.class);
        ((EditText) view(phone, "phonefield")).setText("0987654321");
        // Cleared so the wait below sees the new login code and not the one sent for binding.
        GameServer.sentCodes.clear();
        click(phone, "verify");
        await(() -> GameServer.sentCodes.containsKey("886 0987654321"));
        ((EditText) view(phone, "typeverification")).setText(GameServer.sentCodes.get("886 0987654321"));
        click(phone, "phonelogin");
        Game.nextMessage();
        // Phone login stores the Uid under the _7 keys, which the kit reads when LoginType is 7.
        assertEquals(account[0], settings.getString("Uid_7", ""));
    }

    @Test
    public void aChangedPasswordIsTheOneThatTheRecoverLoginTakes() throws Exception {
        click(accountManager(), "changepwd");
        ChangePwd change = open(ChangePwd.class);
        ((EditText) view(change, "oldPwd")).setText(account[1] + "x");
        ((EditText) view(change, "newPwd")).setText("newpass1");
        click(change, "btnSend");
        // A wrong current password is refused with the current-password error.
        assertEquals("目前密碼錯誤", dialogMessage());
        ((EditText) view(change, "oldPwd")).setText(account[1]);
        click(change, "btnSend");
        assertEquals("密碼修改成功", dialogMessage());
        // Success stores the new password as RecoveryID_0, as ChangePwd does when auth is 1.
        assertEquals("newpass1", settings.getString("RecoveryID_0", ""));
        // Close must start AccountManager, and open then expects to find that page.
        click(change, "close");
        open(AccountManager.class);

        settings.edit().putBoolean("SDK_LOGIN", false).commit();
        sdk_login login = Game.loginScreen(game);
        // The recovery login must now refuse the old password and accept the new one. It then
        // sends the game its login callback with the _0 Guid and Token.
        click(login, "btnRecover");
        ((EditText) view(login, "typeAccount")).setText(account[0]);
        ((EditText) view(login, "typePwd")).setText(account[1]);
        click(login, "findaccountlogin");
        assertEquals("帳號或密碼錯誤", dialogMessage());
        ((EditText) view(login, "typePwd")).setText("newpass1");
        click(login, "findaccountlogin");
        assertEquals("SingleMono|OnSDKLoginCallBack|" + settings.getString("Guid_0", "") + "|" + settings.getString("Token_0", ""), Game.nextMessage());
    }
}
