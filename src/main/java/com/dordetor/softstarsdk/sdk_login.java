/*
 * Runs the login screen of a game SDK and signs the player in against a remote auth endpoint by
 * one of four routes: Facebook, quick play with an account kept on the device, account recovery by
 * ID and password, or replay of a stored phone login. On first run it shows a terms screen
 * instead, and accepting it restarts the activity. Every route ends in SDKLogin, which posts a
 * signed form with Ion. On success it stores the returned account fields in the "Preference"
 * SharedPreferences, sends analytics events, and either opens InstantLogin or broadcasts success
 * and finishes. SetLoginProcessing and SetLoginEnd disable and re-enable the buttons around each
 * attempt, and onResume uses the stored SDK_LOGIN flag and LoginType to retry the last route
 * without user input.
 */
package com.dordetor.softstarsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that swaps between several content views (first-run terms, policy text, main login
 * buttons, account recovery) by calling setContentView again rather than starting new activities,
 * so the view fields hold whichever screen was bound last.
 */
public class sdk_login  extends Activity {
    /**
     * Broadcast actions sent by SDKLogin: the error action carries a "desc" extra from the server,
     * and the success action carries "Guid" and "Token" and is limited to this app's package.
     */
    final private static String MSG_SOFTSTARSDK_SDK_LOGIN_ERROR = "com.dordetorSDK.SDK_LOGIN_ERROR";
    final private static String MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS = "com.dordetorSDK.SDK_LOGIN_SUCCESS";
    final private static String MSG_SOFTSTARSDK_FB_LOGIN_SUCCESS = "com.dordetorSDK.FB_LOGIN_SUCCESS";
    final private static String MSG_SOFTSTARSDK_FB_LOGIN_ERROR = "com.dordetorSDK.FB_LOGIN_ERROR";
    final private static String MSG_SOFTSTARSDK_FB_LOGIN_CANCELED = "com.dordetorSDK.FB_LOGIN_CANCELED";
    final private static String MSG_SOFTSTARSDK_SDK_GET_FBAPP_ID = "com.dordetorSDK.GET_FBAPP_ID";
    final private static String MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT = "com.dordetorSDK.SDK_PAYMENT_RESULT";
    /**
     * Created anew on each FBLogin call and null before the first one, so onActivityResult
     * forwards results to it only after a Facebook attempt has started.
     */
    private CallbackManager callbackManager = null;
    private LoginManager loginManager = null;
    /**
     * Taken from the GAME_ID extra or the stored "GameID" value. It decides whether the phone
     * button shows and whether Guid gets a prefix, and it is part of the request signature.
     */
    private String GameID;
    private String server_id;
    private String chaname;
    /**
     * Sent as SdkNo and ApkNo in every login request, each in the form "G_" followed by a version
     * part worked out in onCreate.
     */
    private String sdkVersion;
    private String apkVersion;
    /**
     * Set again on each SDKLogin call from debugmod; it is not read anywhere else.
     */
    private String url;
    private EditText typeAccount;
    private EditText typePwd;
    private Button btnclose, btnlogin;
    private Button btnFBLogin, btnSDKLogin, btnPhoneLogin, btnRecover;
    /**
     * Resource ids found by name at runtime, not constants; nullview is looked up only in
     * landscape.
     */
    private int layout, nullview;
    private TextView nullView;
    private Button btncontract, btnprivacy, btnregulation;
    private int contractstring, privacystring, regulationstring, mainlayout;
    private TextView tvshowcontent;
    private ScrollView scrollview;
    /**
     * Read from preferences with a default of true, so a fresh install sees the terms screen
     * first.
     */
    private boolean firstRun;
    private CheckBox agreecheck;
    private SharedPreferences settings;
    private Intent starterintent;
    private AppEventsLogger logger;
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Server-issued Guid, with "G." added in front for some game IDs. It is put into the success
     * intents and the stored account fields.
     */
    private String Guid;

    /**
     * Read once when the instance is built; it chooses the test or production auth endpoint in
     * SDKLogin.
     */
    private boolean debugmod = AnalyticsApplication.getDebug();


    /**
     * Picks the first-run terms screen or the main login screen. The main branch binds the four
     * login buttons, loads the game context from extras or preferences, and works out the version
     * strings that every login request sends.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that the recovery screen's back button and a successful EDIT result can restart
        // this activity with the same extras.
        starterintent = getIntent();

        // A window feature must be requested before any setContentView, which is why this comes
        // ahead of both branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //set no title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //全螢幕
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        logger = AppEventsLogger.newLogger(this);
        // Every method and callback here reads and writes this same "Preference" file, so it is
        // the shared state between screens, launches and onResume.
        settings = getSharedPreferences("Preference", MODE_PRIVATE);
        firstRun = settings.getBoolean("firstRun", true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The first-run branch never binds the login buttons. Clearing SDK_LOGIN keeps onResume
        // out of its auto-login block, which would otherwise touch those unbound buttons.
        if (firstRun)//if the app is first open
        {
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("SDK_LOGIN", false).commit();
            showFirstRunDialog();
        } else {
            // The layout and view ids are looked up by name in the app's own package. A missing
            // name gives id 0, and findViewById then returns null.
            layout = getResources().getIdentifier("logindialog", "layout", getPackageName());
            setContentView(layout);

            // The screen uses a dialog-like transparent window. Touching outside it must not
            // finish the activity in the middle of a login.
            setFinishOnTouchOutside(false);
            //dialog背景透明
            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int btnfb = getResources().getIdentifier("btnFBLogin", "id", getPackageName());
            int btnlg = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
            int btnphonelg = getResources().getIdentifier("btnPhoneLogin", "id", getPackageName());
            getResources().getIdentifier("version", "id", getPackageName());
            int recover = getResources().getIdentifier("btnRecover", "id", getPackageName());

            btnFBLogin = (Button) findViewById(btnfb);
            btnSDKLogin = (Button) findViewById(btnlg);
            btnPhoneLogin = (Button) findViewById(btnphonelg);
            btnRecover = (Button) findViewById(recover);

            // textView4 exists as a spacer only in the landscape layout, so nullView stays null in
            // portrait. Its later use is guarded by the same orientation check.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nullview = getResources().getIdentifier("textView4", "id", getPackageName());
                nullView = (TextView) findViewById(nullview);
            }

            Bundle extras = getIntent().getExtras();

            // Extras win when present. Without any extras the values saved earlier are used, with
            // "" for any that were never stored.
            if (extras != null) {
                GameID = extras.getString("GAME_ID");
                server_id = extras.getString("server_id");
                chaname = extras.getString("chaname");
            } else {
                GameID = settings.getString("GameID", "");
                server_id = settings.getString("server_id", "");
                chaname = settings.getString("chaname", "");
            }
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            // The analytics tracker is chosen per game, so GameID must be set before this call.
            mTracker = application.getTracker(GameID);

            // Only these game IDs show the phone login button. For the others it keeps the
            // visibility set in the layout.
            if (GameID.equals("NAF") || GameID.equals("NAK") || GameID.equals("TST") || GameID.equals("NAN") || GameID.equals("NAP") || GameID.equals("NAO")) {
                btnPhoneLogin.setVisibility(View.VISIBLE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    nullView.setVisibility(View.VISIBLE);
                }
            }

            //FB登入監聽
            btnFBLogin.setOnClickListener(new doFBLogin());
            //馬上玩登入監聽
            btnSDKLogin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // With no stored Uid_0, quick play registers a new account as type 0 with an
                    // empty ID and password. Otherwise it replays the stored AccID_0, with the
                    // stored Token_0 as the password, as type 3.
                    if (settings.getString("Uid_0", "").isEmpty()) { // first time use playnow
                        SDKLogin("", 0, "", "");
                    } else {
                        SDKLogin(settings.getString("AccID_0", ""), 3, settings.getString("Token_0", ""), "");
                    }
                    // The request is asynchronous, so disabling the buttons right after starting
                    // it still blocks a second tap before the reply comes.
                    SetLoginProcessing();
                }
            });
            //重新登入
            btnRecover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Replaces this screen with the recovery form inside the same activity.
                    findaccountDialog();
                }
            });
            //手機登入監聽
            btnPhoneLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PhoneLogin receives the game ID and takes over, and this activity finishes
                    // so the user cannot come back to it by going back.
                    Intent intent = new Intent();
                    intent.putExtra("GameID", GameID);
                    intent.setClass(sdk_login.this, PhoneLogin.class);
                    sdk_login.this.startActivity(intent);
                    finish();
                }
            });

            //抓取SDK版本資訊
            sdkVersion = settings.getString("Version", "");
            // The stored "Version" is cut at the first "_" and then at ":", and the second piece
            // is kept. For example, "SDK:1.2_x" gives "SDK:1.2", then ["SDK","1.2"], then "G_1.2".
            // A value with no ":" before the first "_" throws ArrayIndexOutOfBoundsException here.
            String AfterSplit[] = sdkVersion.split("_")[0].split(":");
            sdkVersion = "G_" + AfterSplit[1];

            //抓取APK版本資訊
            PackageManager manager = getPackageManager();
            // Stays 0 if the package lookup fails, which gives an apkVersion of "G_0".
            int appVersion = 0;
            try {
                appVersion = manager.getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            apkVersion = "G_" + appVersion;

        }
    }

    @Override
    //back監聽
    public void onBackPressed() {
        // super is never called, so Back does nothing except log. The screen can only be left
        // through a login, the phone route, or the recovery screen's back button.
        Log.e("sdklogin", "onBackPressed called");
    }


    /**
     * Logs in again without user input when the last login succeeded, using the route saved in
     * LoginType.
     */
    public void onResume() {
        super.onResume();
        // This local variable hides the field but reads the same preference file.
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        Log.e("sdklogin", "onResume called");
        // SDK_LOGIN is true only after a successful SDKLogin. FBLogin and every failure path set
        // it false, so a failed or pending attempt is not retried here.
        if (settings.getBoolean("SDK_LOGIN", false)) {
            // All four buttons are enabled only when no attempt is running. This stops a second
            // request when the activity resumes while one is pending, for example on return from
            // the Facebook login activity.
            if (btnFBLogin.isEnabled() && (btnSDKLogin.isEnabled()) && (btnRecover.isEnabled()) && (btnPhoneLogin.isEnabled())) {
                SetLoginProcessing();
                // Types 0, 3 and 6 all come back as quick play: a saved account is replayed as
                // type 3, and a new one is created as type 0 when no Uid_0 exists.
                if ((settings.getInt("LoginType", 0) == 0) || (settings.getInt("LoginType", 0) == 3) || (settings.getInt("LoginType", 0) == 6)) {
                    //最後一次是馬上玩或重新登入則進行馬上玩
                    if (settings.getString("Uid_0", "").isEmpty()) { // first time use playnow
                        SDKLogin("", 0, "", "");
                    } else {
                        SDKLogin(settings.getString("AccID_0", ""), 3, settings.getString("Token_0", ""), "");
                    }
                } else if (settings.getInt("LoginType", 0) == 4) {
                    //最後一次是FB登入則進行FB登入
                    FBLogin();
                } else if (settings.getInt("LoginType", 0) == 7) {
                    //最後一次是手機登入則進行手機登入
                    SDKLogin(settings.getString("AccID_7", ""), 7, settings.getString("Token_7", ""), "");
                } else {
                    // An unrecognised stored type starts no request, so the buttons disabled just
                    // above are turned back on.
                    SetLoginEnd();
                }
            }
        }
    }


    protected void onPause() {
        super.onPause();

    }

    /**
     * Facebook's LoginManager delivers its callbacks only after the result is passed to the
     * CallbackManager, so this forwarding is needed for FBLogin to finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // A successful result for request code EDIT restarts the screen with the original launch
        // intent.
        if (resultCode == RESULT_OK && requestCode == EDIT) {
            startActivity(starterintent);
        }
    }

    private static final int EDIT = 1;

    /**
     * Click handler for the Facebook button. It starts the Facebook flow and then locks the
     * buttons.
     */
    class doFBLogin implements OnClickListener {

        @Override
        public void onClick(View v) {
            FBLogin();
            SetLoginProcessing();
        }

    }

    //FB登入
    private void FBLogin() {
        // A new CallbackManager is made on each attempt, and a callback is registered on the
        // shared LoginManager on each call.
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);

        // Cleared before the Facebook flow, so onResume will not fire another login while the
        // Facebook screen is open or after a cancel.
        settings.edit().putBoolean("SDK_LOGIN", false).commit();

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // After Facebook login, the profile is fetched with fields id,name,email. The id
                // becomes the AccID and the email is sent as Email, with login type 4.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                             /* handle the result */
                                if (response.getError() == null) {
                                    // optString gives "" when the user did not grant or has no
                                    // email, so Email may go out empty.
                                    String email = object.optString("email");
                                    String id = object.optString("id");
                                    SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
                                    settings.edit().putString("FBID", id).commit();
                                    settings.edit().putString("FBEmail", email).commit();
                                    Log.i("SDK", email);
                                    SDKLogin(id, 4, "", email);
                                } else {
                                    // A failed profile request ends the attempt and shows the
                                    // Graph error message. No auth request is made.
                                    SetLoginEnd();
                                    alertDialog("Facebook登入", "錯誤:" + response.getError().getErrorMessage());
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }


            //取消FB登入
            @Override
            public void onCancel() {
                // On cancel the buttons are re-enabled and the Facebook session is dropped, so the
                // next attempt starts clean. The dialog's OK clears SDK_LOGIN again.
                SetLoginEnd();
                LoginManager.getInstance().logOut();

                String errorDesc = "取消";
                AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(sdk_login.this);
                MyAlertDialog.setTitle("Facebook登入");
                MyAlertDialog.setMessage(errorDesc);
                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
                        settings.edit().putBoolean("SDK_LOGIN", false).commit();
                    }
                };
                MyAlertDialog.setNeutralButton("OK", OkClick);
                MyAlertDialog.show();
            }

            @Override
            public void onError(FacebookException error) {
                SetLoginEnd();
                // Logs out only when a Facebook token exists. The buttons were already re-enabled
                // above.
                if (AccessToken.getCurrentAccessToken() != null) {

                    LoginManager.getInstance().logOut();

                }

                String errorDesc = "錯誤:" + error.getMessage();


                // An error whose message contains "Invalid key hash" gets a short fixed message.
                // Any other error shows its full message.
                if (error.getMessage().contains("Invalid key hash")) {
                    errorDesc = "錯誤: key hash 錯誤";
                    alertDialog("Facebook登入", errorDesc);
                    Log.i("SDK", error.getMessage());
                } else
                    alertDialog("Facebook登入", errorDesc);
            }

        });

        // Asks only for the profile and email read permissions. The result comes back through
        // onActivityResult to the callback registered above.
        Collection<String> permissions = Arrays.asList("public_profile", "email");
        loginManager.logInWithReadPermissions(this, permissions);  // ready to log in
    }


    //平台登入
    private void SDKLogin(String AccID, int LoginType, String Pwd, String Email) {
        Log.d("", "SDK Login Start");
        // A phone login (7) with an AccID_7 already stored is sent to the server as type 3. The
        // signature and the stored LoginType still use 7; for example, the second phone login
        // sends "3" but signs with "7".
        int cookielogintype = LoginType;
        if (LoginType == 7) {
            SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
            if (!settings.getString("AccID_7", "").isEmpty())
                cookielogintype = 3;
        }

        // A Unix time in seconds. The same value is sent as timecall and used in the signature, so
        // both match.
        long unixTime = System.currentTimeMillis() / 1000L;
        String PhoneModel = getDeviceName();
        // PhoneModel and Pwd are URL-encoded before use. Pwd is encoded before signing, so the
        // sign covers the encoded form, for example "a b" becomes "a+b".
        PhoneModel = URLEncoder.encode(PhoneModel);
        String PhoneID = "";
        PhoneID = URLEncoder.encode(PhoneID);
        Log.e("SDK", "PhoneID : " + PhoneID);
        String OsVersion = android.os.Build.VERSION.RELEASE;
        Pwd = URLEncoder.encode(Pwd);

        // The sign is the lowercase MD5 hex of AccID, encoded Pwd, timestamp, GameID, a fixed
        // string constant and the original LoginType joined in that order. For a new quick play
        // the first two parts are empty.
        String md5format = AccID + Pwd + String.valueOf(unixTime) + GameID + "SIGN_SECRET_PLACEHOLDER" + String.valueOf(LoginType);
        String key = md5(md5format);

        if (debugmod)
            url = "https://auth-test.example/auth_login/auth_game/";
        else
            url = "https://auth.example/auth_login/auth_game/";
        Log.d("sdklogin", "url = " + url);
        // A form POST with a 15000 ms timeout. The callback gets either an exception or the
        // response body as a string.
        Ion.with(this)
                .load("POST", url)
                .setTimeout(15000)
                .setBodyParameter("LoginType", String.valueOf(cookielogintype))
                .setBodyParameter("AccID", AccID)
                .setBodyParameter("SdkNo", sdkVersion)
                .setBodyParameter("ApkNo", apkVersion)
                .setBodyParameter("Pwd", Pwd)
                .setBodyParameter("GameID", GameID)
                .setBodyParameter("timecall", String.valueOf(unixTime))
                .setBodyParameter("Email", Email)
                .setBodyParameter("sign", key)
                .setBodyParameter("PhoneID", PhoneID)
                .setBodyParameter("PhoneModel", PhoneModel)
                .setBodyParameter("OsVersion", OsVersion)
                .asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // surface the request failure so the timeout / connection handling below sees it
                            if (e != null) {
                                throw e;
                            }
                            // "auth" is read as a string and parsed as an integer, and only 1
                            // counts as success. A non-numeric value throws NumberFormatException,
                            // which falls to the generic catch and shows the general login error.
                            JSONObject obj = new JSONObject(result);
                            String auth = obj.getString("auth");
                            if (Integer.valueOf(auth) == 1) {
                                // "desc" holds the account fields on success. Any getString below
                                // on a missing key throws JSONException and stops the rest, but
                                // preference writes already committed stay.
                                JSONObject data = obj.getJSONObject("desc");
                                Log.d("SDK", "login data received");
                                SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
                                settings.edit().putInt("LoginType", LoginType).commit();
                                //appsflyer
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                if (LoginType == 4) {
                                    eventValue.put("login_facebook", "login_facebook");
                                    AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_facebook", eventValue);
                                } else if ((LoginType == 0) || (LoginType == 3) || (LoginType == 6)) {
                                    eventValue.put("login_playnow", "login_playnow");
                                    AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_playnow", eventValue);
                                } else if (LoginType == 7) {
                                    eventValue.put("login_mobile", "login_mobile");
                                    AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_mobile", eventValue);
                                }
                                Map<String, Object> eventValuetotal = new HashMap<String, Object>();
                                eventValuetotal.put("login_total", "login_total");
                                AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_total", eventValuetotal);
                                AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));
                                // These three game IDs get "G." in front of the server Guid. The
                                // prefixed value is what gets stored and broadcast.
                                if (GameID.equals("NAK") || GameID.equals("NAP") || GameID.equals("NAO")) {
                                    Guid = "G." + data.getString("Guid");

                                } else {
                                    Guid = data.getString("Guid");

                                }
                                // A Facebook login stores its account under unsuffixed keys. Quick
                                // play uses the "_0" keys and phone login the "_7" keys, so each
                                // route keeps its own saved account.
                                if (LoginType == 4) {
                                    settings.edit().putString("Guid", Guid).commit();
                                    settings.edit().putString("Uid", data.getString("Uid")).commit();
                                    settings.edit().putString("AccID", data.getString("AccID")).commit();
                                    settings.edit().putString("SGAccID", data.getString("SGAccID")).commit();
                                    settings.edit().putString("RecoveryID", data.getString("RecoveryID")).commit();
                                    settings.edit().putString("Token", data.getString("Token")).commit();
                                    settings.edit().putString("ProjectID", data.getString("ProjectID")).commit();
                                    settings.edit().putString("CreateDate", data.getString("CreateDate")).commit();
                                    settings.edit().putString("LastLogin", data.getString("LastLogin")).commit();
                                    mTracker.setScreenName("SDKLogin start");
                                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                    // Build and send an Event.
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("登入")
                                            .setAction("FB登入成功")
                                            .build());
                                    settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                                    settings.edit().putBoolean("SDK_LOGIN", true).commit();
                                    settings.edit().putInt("LoginType", LoginType).commit();
                                }

                                // The "_0" keys written here are what the quick-play button and
                                // onResume read back to replay the account as type 3.
                                if ((LoginType == 0) || (LoginType == 3) || (LoginType == 6)) {
                                    settings.edit().putString("Uid_0", data.getString("Uid")).commit();
                                    settings.edit().putString("Guid_0", Guid).commit();
                                    settings.edit().putString("AccID_0", data.getString("AccID")).commit();
                                    settings.edit().putString("SGAccID_0", data.getString("SGAccID")).commit();
                                    settings.edit().putString("RecoveryID_0", data.getString("RecoveryID")).commit();
                                    settings.edit().putString("Token_0", data.getString("Token")).commit();
                                    settings.edit().putString("ProjectID_0", data.getString("ProjectID")).commit();
                                    settings.edit().putString("CreateDate_0", data.getString("CreateDate")).commit();
                                    settings.edit().putString("LastLogin_0", data.getString("LastLogin")).commit();
                                    // AccWSGFlag has no suffix, so whichever route logged in last
                                    // overwrites it.
                                    settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                                    mTracker.setScreenName("SDKLogin start");
                                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                    // Build and send an Event.
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("登入")
                                            .setAction("馬上玩登入成功")
                                            .build());
                                }

                                // The "_7" keys are read back by onResume and by the type 3 send
                                // rule above, so a phone account is replayed after its first
                                // success.
                                if (LoginType == 7) {
                                    settings.edit().putString("Uid_7", data.getString("Uid")).commit();
                                    settings.edit().putString("Guid_7", Guid).commit();
                                    settings.edit().putString("AccID_7", data.getString("AccID")).commit();
                                    settings.edit().putString("SGAccID_7", data.getString("SGAccID")).commit();
                                    settings.edit().putString("RecoveryID_7", data.getString("RecoveryID")).commit();
                                    settings.edit().putString("Token_7", data.getString("Token")).commit();
                                    settings.edit().putString("ProjectID_7", data.getString("ProjectID")).commit();
                                    settings.edit().putString("CreateDate_7", data.getString("CreateDate")).commit();
                                    settings.edit().putString("LastLogin_7", data.getString("LastLogin")).commit();
                                    settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                                    mTracker.setScreenName("SDKLogin start");
                                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                                    // Build and send an Event.
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("登入")
                                            .setAction("手機登入成功")
                                            .build());
                                }
                                // Firebase and the Google Analytics tracker both take the server
                                // Uid as the user id. A "sign_up" event is logged on every
                                // successful login, not only the first.
                                mFirebaseAnalytics.setUserId(data.getString("Uid"));
                                Bundle bundle = new Bundle();

                                if (LoginType == 7) {
                                    bundle.putString("sign_up_method", "PhoneLogin");
                                } else if ((LoginType == 3) || (LoginType == 0) || (LoginType == 6)) {
                                    bundle.putString("sign_up_method", "InstantLogin");
                                } else if (LoginType == 4) {
                                    bundle.putString("sign_up_method", "Facebook");
                                }

                                mFirebaseAnalytics.logEvent("sign_up", bundle);

                                mTracker.set("&uid", data.getString("Uid"));
                                // Build and send an Event.
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Account")
                                        .setAction("User Sign In")
                                        .build());
                                // optString gives "" for both a missing and an empty PartnerName,
                                // and in either case "0" is stored. Float_Award_Hami below follows
                                // the same rule, while the other Float_* keys must be present.
                                if ("".equals(data.optString("PartnerName"))) {
                                    settings.edit().putString("PartnerName", "0").commit();
                                } else {
                                    settings.edit().putString("PartnerName", data.getString("PartnerName")).commit();
                                }
                                settings.edit().putString("Float_Acc", data.getString("Float_Acc")).commit();
                                settings.edit().putString("Float_Order", data.getString("Float_Order")).commit();
                                settings.edit().putString("Float_Service", data.getString("Float_Service")).commit();
                                settings.edit().putString("Float_Fans", data.getString("Float_Fans")).commit();
                                settings.edit().putString("Float_News", data.getString("Float_News")).commit();
                                settings.edit().putString("Float_Award", data.getString("Float_Award")).commit();
                                if ("".equals(data.optString("Float_Award_Hami"))) {
                                    settings.edit().putString("Float_Award_Hami", "0").commit();
                                } else {
                                    settings.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).commit();
                                }
                                // The success flag and type are written after all account fields.
                                // onResume therefore sees SDK_LOGIN true only once the saved
                                // credentials are complete.
                                settings.edit().putBoolean("SDK_LOGIN", true).commit();
                                settings.edit().putInt("LoginType", LoginType).commit();


                                // A brand-new quick-play account (type 0) goes to InstantLogin
                                // with its recovery data. Every other success broadcasts Guid and
                                // Token and finishes.
                                if (LoginType == 0) {
                                    Intent intent = new Intent();
                                    intent.putExtra("Uid", data.getString("Uid"));
                                    intent.putExtra("RecoveryID", data.getString("RecoveryID"));
                                    intent.putExtra("Guid", Guid);
                                    intent.putExtra("Token", data.getString("Token"));
                                    intent.setClass(sdk_login.this, InstantLogin.class);
                                    sdk_login.this.startActivity(intent);

                                    finish();
                                } else if (LoginType == 4) {
                                    //FB登入成功
                                    Intent intent = new Intent();
                                    intent.putExtra("Guid", Guid);
                                    intent.putExtra("Token", data.getString("Token"));
                                    intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS);
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                    finish();
                                } else if ((LoginType == 3) || (LoginType == 6) || (LoginType == 7)) {
                                    //重新登入 或是 手機登入
                                    Intent intent = new Intent();
                                    intent.putExtra("Guid", Guid);
                                    intent.putExtra("Token", data.getString("Token"));
                                    intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS);
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                    finish();
                                }

                            } else {
                                SetLoginEnd();
                                SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
                                settings.edit().putBoolean("SDK_LOGIN", false).commit();
                                String desc = obj.getString("desc");
                                Intent intent = new Intent();
                                intent.putExtra("desc", desc);
                                intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_ERROR);
                                sendBroadcast(intent);
                                alertDialog("平台登入", desc);
                            }
                        } catch (JSONException e2) {
                            alertDialog("平台登入", "資料庫讀取資料錯誤");
                            SetLoginEnd();
                        } catch (Exception ex) {
                            SetLoginEnd();
                            if (ex instanceof TimeoutException) {
                                Log.d("", "Error:" + ex.getLocalizedMessage());
                                alertDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
                            } else if (ex instanceof ConnectException) {
                                Log.d("", "Error:" + ex.getLocalizedMessage());
                                alertDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
                            } else {
                                Log.d("", "Error:" + ex.getLocalizedMessage());
                                alertDialog("平台登入", "平台登入錯誤");
                            }
                        }
                    }
                });
    }

    /**
     * Disables every login entry point while a request runs. onResume checks these enabled states
     * to tell whether an attempt is in progress.
     */
    private void SetLoginProcessing() {
        btnFBLogin.setEnabled(false);
        btnSDKLogin.setEnabled(false);
        btnRecover.setEnabled(false);
        btnPhoneLogin.setEnabled(false);
    }

    /**
     * Turns the four buttons back on. It is called on every failure path and when onResume finds
     * no usable stored type.
     */
    private void SetLoginEnd() {
        btnFBLogin.setEnabled(true);
        btnSDKLogin.setEnabled(true);
        btnRecover.setEnabled(true);
        btnPhoneLogin.setEnabled(true);
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters. "%02X"
     * formats a negative byte as its unsigned value, so -1 becomes "FF", then "ff". Any exception
     * gives "".
     */
    private static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(String.format("%02X", bytes[i]));
            }
            return sb.toString().toLowerCase();
        } catch (Exception exc) {
            return "";
        }
    }

    /**
     * If the model name already starts with the manufacturer, only the model is used; otherwise
     * the manufacturer is joined in front with a space. For example, maker "acme" and model "Z5"
     * give "Acme Z5". The prefix check is case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns "" for null or empty input, and the string unchanged if it already starts with an
     * uppercase letter.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Shows a message with one OK button. Its handler is empty because the neutral button closes
     * the dialog by itself.
     */
    private void alertDialog(String title, String message) {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
        MyAlertDialog.setTitle(title);
        MyAlertDialog.setMessage(message);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        MyAlertDialog.setNeutralButton("OK", OkClick);
        MyAlertDialog.show();
    }


    /**
     * Recovery form shown as an AlertDialog. The typed password must be 6 to 12 characters before
     * a type 6 login is sent; otherwise a toast asks the user to check it.
     */
    @SuppressLint("NewApi")
    private void showDialog() {
        int layout = getResources().getIdentifier("customdialog", "layout", getPackageName());
        int account = getResources().getIdentifier("typeAccount", "id", getPackageName());
        int pwd = getResources().getIdentifier("typePwd", "id", getPackageName());

        View layoutview = getLayoutInflater().inflate(layout, null);

        typeAccount = (EditText) layoutview.findViewById(account);
        typePwd = (EditText) layoutview.findViewById(pwd);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("找回帳號").setView(layoutview)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (typePwd.getText().length() >= 6 && typePwd.getText().length() <= 12) {
                            SDKLogin(typeAccount.getText().toString(), 6, typePwd.getText().toString(), "");
                        } else {
                            Toast.makeText(sdk_login.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();

    }

    //找回帳號登入畫面
    private void findaccountDialog() {
        int layout = getResources().getIdentifier("customdialog", "layout", getPackageName());
        int account = getResources().getIdentifier("typeAccount", "id", getPackageName());
        int pwd = getResources().getIdentifier("typePwd", "id", getPackageName());
        int login = getResources().getIdentifier("findaccountlogin", "id", getPackageName());
        int back = getResources().getIdentifier("back", "id", getPackageName());
        // After this, the main screen's button fields still point at views no longer shown.
        // SetLoginEnd calls from a failed recovery attempt change those views, not anything
        // visible.
        setContentView(layout);
        setFinishOnTouchOutside(false);

        //dialog背景透明
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        typeAccount = (EditText) findViewById(account);
        typePwd = (EditText) findViewById(pwd);
        Button accountLogin = (Button) findViewById(login);
        Button backbtn = (Button) findViewById(back);

        accountLogin.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (typePwd.getText().length() >= 6 && typePwd.getText().length() <= 12) {
                    SDKLogin(typeAccount.getText().toString(), 6, typePwd.getText().toString(), "");
                } else {
                    Toast.makeText(sdk_login.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
                }
            }
        });

        backbtn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Finishes and then relaunches with the saved launch intent, so the main screen is
                // built again in a new instance with the original extras.
                finish();
                startActivity(starterintent);
            }
        });
    }


    /**
     * Shows a ShowFirstTime fragment tagged "dialog". Any fragment already using that tag is
     * removed in the same transaction so two never stack.
     */
    private void showPolicyFragment() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ShowFirstTime newFragment = new ShowFirstTime();
        newFragment.show(ft, "dialog");
    }

    /**
     * Set when the user leaves the policy text, so the rebuilt first-run screen comes back with
     * the box already ticked. It is cleared when the terms are accepted.
     */
    private boolean waitPolicyAgree;

    /**
     * Builds the first-run terms screen. The checkbox gates the login button, the rule text opens
     * the policy viewer, and accepting saves firstRun as false and restarts the activity.
     */
    private void showFirstRunDialog() {
        int layout = getResources().getIdentifier("firstrun_dialog", "layout", getPackageName());
        setContentView(layout);

        setFinishOnTouchOutside(false);

        //dialog背景透明
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int agree = getResources().getIdentifier("agree", "id", getPackageName());
        int memberrule = getResources().getIdentifier("memberrule", "id", getPackageName());
        int login = getResources().getIdentifier("login", "id", getPackageName());

        TextView rule = (TextView) findViewById(memberrule);

        agreecheck = (CheckBox) findViewById(agree);
        btnlogin = (Button) findViewById(login);
        // The box is ticked before the listener below is attached, so this change does not go
        // through onCheckedChanged.
        if (waitPolicyAgree) {
            agreecheck.setChecked(true);
        }

        agreecheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (agreecheck.isChecked()) {
                    btnlogin.setEnabled(true);
                } else {

                    btnlogin.setEnabled(false);
                }

            }


        });

        rule.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPolicyDialog();
            }


        });


        btnlogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The click checks the box again, so the button does nothing while the terms are
                // unticked, whatever its enabled state.
                if (agreecheck.isChecked()) {
                    // firstRun is committed before the restart, so the new onCreate takes the main
                    // login branch with the same launch intent.
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putBoolean("firstRun", false);
                    edit.commit();
                    waitPolicyAgree = false;
                    finish();
                    startActivity(getIntent());
                }

            }
        });


    }

    /**
     * Swaps in the policy viewer. Three tabs show the contract, privacy or regulation text in one
     * scrolling view, and close returns to the first-run screen.
     */
    private void showPolicyDialog() {
        int layout = getResources().getIdentifier("policiesdialog", "layout", getPackageName());
        setContentView(layout);

        setFinishOnTouchOutside(false);

        //dialog背景透明
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int contract = getResources().getIdentifier("contract", "id", getPackageName());
        int privacy = getResources().getIdentifier("privacy", "id", getPackageName());
        int showcontent = getResources().getIdentifier("showcontent", "id", getPackageName());
        int regulation = getResources().getIdentifier("regulation", "id", getPackageName());
        int close = getResources().getIdentifier("close", "id", getPackageName());
        int scroll = getResources().getIdentifier("scrollView1", "id", getPackageName());

        // String resource ids found by name. setText with an int id resolves the text from
        // resources.
        privacystring = getResources().getIdentifier("privacy", "string", getPackageName());
        contractstring = getResources().getIdentifier("contract", "string", getPackageName());
        regulationstring = getResources().getIdentifier("user_regulations", "string", getPackageName());

        btncontract = (Button) findViewById(contract);
        btnprivacy = (Button) findViewById(privacy);
        btnregulation = (Button) findViewById(regulation);
        tvshowcontent = (TextView) findViewById(showcontent);
        btnclose = (Button) findViewById(close);
        scrollview = (ScrollView) findViewById(scroll);
        // The contract text is shown first whenever the viewer opens.
        tvshowcontent.setText(contractstring);


        btncontract.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tvshowcontent.setText(contractstring);
                // Each tab switch scrolls back to the top, so a new text never opens partway down
                // from the last one.
                scrollview.scrollTo(0, 0);
            }


        });

        btnprivacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tvshowcontent.setText(privacystring);
                scrollview.scrollTo(0, 0);
            }


        });

        btnregulation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tvshowcontent.setText(regulationstring);
                scrollview.scrollTo(0, 0);
            }


        });


        btnclose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Returning rebuilds the first-run screen from scratch, and the flag makes it
                // re-tick the box. Reaching the policy text required opening the rules link, so
                // the user is taken as having seen the terms.
                waitPolicyAgree = true;
                showFirstRunDialog();
            }
        });


    }
}
