/*
 * Opens a server page in a full-screen WebView for the signed-in player. The query string carries
 * the player's Uid and Token, the game and server ids from the intent, and a signed timestamp. The
 * back key finishes with RESULT_OK instead of going back within the page.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// the Hami award page of the signed-in player
public class HamiWebview extends Activity {

    private WebView hamiPage;
    private boolean debugmod = AnalyticsApplication.getDebug();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getResources().getIdentifier("hamiwebview", "layout", getPackageName()));
        hamiPage = (WebView) findViewById(getResources().getIdentifier("hamiPage", "id", getPackageName()));

        // The starting intent must carry extras with GAME_ID and server_id; if it has no extras,
        // getExtras returns null and the next line fails.
        Bundle extras = getIntent().getExtras();
        String GameID = extras.getString("GAME_ID");
        String ServerID = extras.getString("server_id");

        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        // The key suffix follows the login type: 4 reads the unsuffixed keys, 7 reads Uid_7 and
        // Token_7, and any other value reads the _0 keys.
        String suffix = LoginType == 4 ? "" : LoginType == 7 ? "_7" : "_0";
        String Uid = settings.getString("Uid" + suffix, "");
        String Token = settings.getString("Token" + suffix, "");

        long unixTime = System.currentTimeMillis() / 1000L;
        // The signature is the MD5 of Uid, a fixed key, GameID, the time and ServerID, joined in
        // that order. Token is sent in the query but is not part of the signature.
        String strMD5 = dordetorPayment.md5(Uid + "SIGN_SECRET_PLACEHOLDER" + GameID + String.valueOf(unixTime) + ServerID);
        String strPost = "?Uid=" + Uid
                + "&GameID=" + GameID
                + "&ServerID=" + ServerID
                + "&Token=" + Token
                + "&timecall=" + String.valueOf(unixTime) + "&sign=" + strMD5;
        String url;
        if (debugmod) {
            url = "https://portal-test.example/auth_sdk/HamiAward/";
        } else {
            url = "https://portal.example/auth_sdk/HamiAward/";
        }
        hamiPage.getSettings().setJavaScriptEnabled(true);
        hamiPage.setWebViewClient(new WebViewClient());
        hamiPage.loadUrl(url + strPost);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
