package com.velmerex.arh;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dordetor.softstarsdk.sdk_login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TWActivityTest {
    @Test
    public void theGameStartsAndLoginOpensTheSdkLoginWithTheGamesExtras() {
        TWActivity game = Robolectric.buildActivity(TWActivity.class).setup().get();
        game.PostEvent("onLoginRole", "{\"playerName\":\"p\",\"playerZone\":\"3\",\"playerID\":\"9\"}");
        game.Login();
        Intent login = Game.started();
        assertEquals(sdk_login.class.getName(), login.getComponent().getClassName());
        assertEquals("NAP", login.getStringExtra("GAME_ID"));
        assertEquals("3", login.getStringExtra("server_id"));
    }
}
