/*
 * Sets up the SDK for a game. The constructor splits the tag, stores the game id and pay channel
 * in the Preference file that the SDK's activities also read, and registers one receiver for the
 * login, payment and logout broadcasts. Game calls start SDK activities with the game id, server
 * id and character name attached, and results come back as broadcasts handed to the matching
 * listener. Each listener must be set before its broadcast arrives, and the game calls
 * unregisterReceiver when it is done.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The SDK's entry for the game: its login, purchase and floating-button calls, and the SDK's
 * broadcasts handed on to the game's listeners.
 */
public class dordetorCoreKit {
    /**
     * Stored under Version. The text after the colon is the SDK version, which the test checks is
     * present.
     */
    private static final String VERSION = "softstarsdk:1.0_Android";
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS = "com.dordetorSDK.SDK_LOGIN_SUCCESS";
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_ERROR = "com.dordetorSDK.SDK_LOGIN_ERROR";
    private static final String MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT = "com.dordetorSDK.SDK_PAYMENT_RESULT";
    /**
     * Each action is compared exactly with the broadcast's action, so senders must use these
     * strings unchanged.
     */
    private static final String MSG_SOFTSTARSDK_SDK_LOGOUT = "com.dordetorSDK.SDK_LOOUT";

    private Activity mActivity;
    private String GameID;
    private String PayTag;
    private SharedPreferences settings;
    private EasyTouchView mTouchView;
    private OnLoginEvent mLoginEvent;
    private OnBuyEvent mBuyEvent;
    private OnGetServerListEvent mServerListEvent;
    private OnLogoutEvent mLogoutEvent;

    public interface OnLoginEvent {
        void onSuccess(String guid, String token);

        void onError(String desc);
    }

    public interface OnBuyEvent {
        void onCompleted(String result);
    }

    public interface OnGetServerListEvent {
        void onCompleted(String result);
    }

    public interface OnLogoutEvent {
        void onCompleted(String result);
    }

    /**
     * One receiver serves all four actions. Each branch calls its listener with the named extra,
     * which is null if the sender left it out.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS.equals(action)) {
                mLoginEvent.onSuccess(intent.getStringExtra("Guid"), intent.getStringExtra("Token"));
            } else if (MSG_SOFTSTARSDK_SDK_LOGIN_ERROR.equals(action)) {
                mLoginEvent.onError(intent.getStringExtra("desc"));
            } else if (MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT.equals(action)) {
                mBuyEvent.onCompleted(intent.getStringExtra("RESULT"));
            } else if (MSG_SOFTSTARSDK_SDK_LOGOUT.equals(action)) {
                mLogoutEvent.onCompleted(intent.getStringExtra("LogOut"));
            }
        }
    };

    /**
     * @param gameTag the game id and the pay channel ("G" Google Play, "A" APK), such as "NAP_G"
     */
    public dordetorCoreKit(Activity activity, String gameTag) {
        mActivity = activity;
        // The tag must contain an underscore: "NAP_G" gives GameID NAP and PayTag G. With no
        // underscore, tags[1] throws ArrayIndexOutOfBoundsException; with more than one, the text
        // after the second underscore is dropped.
        String[] tags = gameTag.split("_");
        GameID = tags[0];
        PayTag = tags[1];
        settings = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // commit writes synchronously, so activities started right after this already see the
        // values.
        settings.edit().putString("GameID", GameID).putString("PayTag", PayTag).putString("Version", VERSION).commit();

        IntentFilter filter = new IntentFilter();
        filter.addAction(MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS);
        filter.addAction(MSG_SOFTSTARSDK_SDK_LOGIN_ERROR);
        filter.addAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
        filter.addAction(MSG_SOFTSTARSDK_SDK_LOGOUT);
        // From Android 13, a receiver registered at run time must say whether it is exported. Not
        // exported means only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    public void setOnLoginEvent(OnLoginEvent event) {
        mLoginEvent = event;
    }

    public void setOnBuyEvent(OnBuyEvent event) {
        mBuyEvent = event;
    }

    public void setOnGetServerListEvent(OnGetServerListEvent event) {
        mServerListEvent = event;
    }

    public void setOnLogoutEvent(OnLogoutEvent event) {
        mLogoutEvent = event;
    }

    public void sdk_login() {
        Intent intent = new Intent(mActivity, sdk_login.class);
        putGameExtras(intent);
        mActivity.startActivity(intent);
    }

    /**
     * Stored in preferences rather than a field, so every intent built later by putGameExtras
     * carries the latest value.
     */
    public void setServerID(String id) {
        settings.edit().putString("server_id", id).commit();
    }

    public void setChaname(String name) {
        settings.edit().putString("chaname", name).commit();
    }

    /**
     * Buys the item of the pay point in game; with no pay point, opens the web store.
     */
    public void sdk_buy(String payPoint) {
        // A null or empty pay point opens dordetorPayment; any other value starts IngamePayment
        // with that value as item_id.
        Intent intent = new Intent(mActivity, TextUtils.isEmpty(payPoint) ? dordetorPayment.class : IngamePayment.class);
        putGameExtras(intent);
        intent.putExtra("PayTag", PayTag);
        intent.putExtra("item_id", payPoint);
        mActivity.startActivity(intent);
    }

    private void putGameExtras(Intent intent) {
        intent.putExtra("GAME_ID", GameID);
        // Server id and character name are empty strings until setServerID or setChaname has been
        // called.
        intent.putExtra("server_id", settings.getString("server_id", ""));
        intent.putExtra("chaname", settings.getString("chaname", ""));
    }

    public void createEasyTouchView() {
        // Any view this kit already holds is quit before a new one is built. The close listener
        // sets mTouchView back to null, so show, hide and close do nothing once the view has quit.
        closeEasyTouchView();
        mTouchView = new EasyTouchView(mActivity, new EasyTouchView.ServiceListener() {
            @Override
            public void OnCloseService(boolean isQuit) {
                mTouchView = null;
            }
        });
        mTouchView.initTouchViewEvent();
    }

    public void showEasyTouchView() {
        if (mTouchView != null) {
            mTouchView.show();
        }
    }

    public void hideEasyTouchView() {
        if (mTouchView != null) {
            mTouchView.hide();
        }
    }

    public void closeEasyTouchView() {
        if (mTouchView != null) {
            mTouchView.quitTouchView();
        }
    }

    /** Sends the signed-in player to the game's analytics tracker. */
    public void doGameLog() {
        // The application must be an AnalyticsApplication, or the cast throws ClassCastException.
        // The tracker is chosen by GameID.
        AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
        Tracker tracker = application.getTracker(GameID);
        tracker.set("&uid", GetUID());
        tracker.send(new HitBuilders.EventBuilder().setCategory("Account").setAction("Game Log").build());
    }

    /**
     * Calling this twice, or when nothing is registered, throws IllegalArgumentException from
     * Android.
     */
    public void unregisterReceiver() {
        mActivity.unregisterReceiver(receiver);
    }

    /**
     * Uses the same key choice as the web page: login type 4 reads Uid, 7 reads Uid_7, and any
     * other value reads Uid_0.
     */
    private String GetUID() {
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4) {
            return settings.getString("Uid", "");
        } else if (LoginType == 7) {
            return settings.getString("Uid_7", "");
        }
        return settings.getString("Uid_0", "");
    }
}
