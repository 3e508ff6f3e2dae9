/*
 * Starts the game the way a player would and prints each step, so that a run can be followed from
 * the output. The response server is started first. The game's activity is then built and Login()
 * is called, and the activity that Login() started is read back as an Intent. Each later screen
 * comes from the one before it: the agreement, the login screen, then the play-now account screen.
 * The run ends once the game's Unity scripts have received a message.
 */
package com.velmerex.arh;

import static com.velmerex.arh.Game.click;
import static com.velmerex.arh.Game.open;
import static com.velmerex.arh.Game.view;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.sdk_login;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * The start (README): the game's activity created as Android does, then what the game's Unity side
 * does first, Login(), through the first run and a play-now login against the servers' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The server is started before anything else, so the login requests made later in the run
        // have a server to answer them.
        GameServer.start();
        TWActivity game = Robolectric.buildActivity(TWActivity.class).setup().get();
        game.Login();
        Intent opened = Game.started();
        System.out.println("Login() opened " + opened.getComponent().getClassName()
                + " with GAME_ID=" + opened.getStringExtra("GAME_ID"));

        // The first-run screen is built from the Intent that Login() sent, so it carries that
        // Intent's extras, GAME_ID among them.
        sdk_login firstRun = Robolectric.buildActivity(sdk_login.class, opened).setup().get();
        ((CheckBox) view(firstRun, "agree")).setChecked(true);
        click(firstRun, "login");
        System.out.println("agreement accepted: the login screen opens");

        // This is a second sdk_login, the login screen that the first-run screen opened; it is not
        // the one built from the Intent.
        sdk_login login = open(sdk_login.class);
        click(login, "btnSDKLogin");
        InstantLogin account = open(InstantLogin.class);
        System.out.println("play now: new account UID " + ((TextView) view(account, "showUID")).getText()
                + ", password " + ((TextView) view(account, "showPwd")).getText());
        click(account, "btnSDKLogin");
        // The account's messages to Unity do not arrive during the click, so the run waits until
        // UnityPlayer.messages is not empty before it prints them.
        Game.await(() -> !UnityPlayer.messages.isEmpty());
        System.out.println("messages to the game's Unity scripts: " + UnityPlayer.messages);
    }
}
