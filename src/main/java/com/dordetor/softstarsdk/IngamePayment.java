/*
 * Runs one in-game purchase as a full-screen, transparent activity. On create it reads the game's
 * extras and the saved login identity, then posts an MD5-signed order request to the payment
 * server. For channel "G" it sets up Google Play billing with a key from the server's reply, then
 * either resubmits a locally stored receipt for the same item or launches the purchase flow. A
 * finished purchase is saved to the local database and posted for verification. The server's reply
 * is broadcast to the game, and on success the item is consumed and revenue is reported to
 * analytics. The billing listeners read fields (strCurrentPIDKey, OrderID, Uid, mHelper, dbhelper)
 * that only the order-creation callback fills in, so they depend on that call finishing first;
 * most paths end in a dialog whose OK button closes the activity.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IngamePayment extends Activity {
    // 呼叫Google的InsApp id
    private String GoogleKey ;
    /**
     * Created only after the server accepts an order for channel "G"; it stays null before that,
     * which is why onActivityResult and onDestroy check for null.
     */
    private IabHelper mHelper;
    /**
     * Set from the server's FacPayID, copied into strCurrentPIDKey, and passed to
     * launchPurchaseFlow as both the SKU and the developer payload.
     */
    private String PID; // Google 服務器上儲存的商品ID
    /**
     * Order number returned by the order-creation call; it is the last part of the string hashed
     * for every verify request.
     */
    private String OrderID; // 遊戲廠商的交易id 不會重複
    /**
     * Starts as the saved login uid and, on the "G" path, is replaced by the Uid the server
     * returns, so later signs use the server's value.
     */
    private String Uid;
    private String Token;

    /**
     * Assigned only when a verified purchase is consumed; onDestroy clears its screen name if it
     * was set.
     */
    private Tracker mTracker;
    /**
     * Reassigned by sendPurchaseSuccessed, so the earlier "creating order" dialog reference is
     * replaced by the processing dialog.
     */
    private ProgressDialog loadingDialog;
    private Button btnCancel;
    /**
     * Created lazily in two places, whichever runs first: billing setup or sendPurchaseSuccessed.
     */
    private DBHelper dbhelper;
    /**
     * Shared by the setup check and the verify callbacks; each select overwrites it.
     */
    private Cursor cursor;
    /**
     * Rewritten before each request, using the test or production host according to debugmode.
     */
    private String url;
    private String GameID;
    /**
     * The default "G" is overwritten in onCreate from the extras; if the extra is absent the later
     * PayTag.equals throws, and the catch in setPaymentingame finishes the activity.
     */
    private String PayTag = "G";
    /**
     * Holds the auth string from the last order-creation reply; "1" means the order was created.
     */
    private String auth = "";
    /**
     * SKU looked up in inventory results and compared with owned purchases; it equals PID once the
     * order exists.
     */
    private String strCurrentPIDKey; // 目前購買的商品key值
    private String server_id;
    private String chaname;
    private AppEventsLogger logger;
    private int ingamelayout ;
    private int cancel ;
    private int layout ;
    private String item_id ;
    /**
     * Read once when the activity is created; it switches every request between the test and
     * production payment hosts.
     */
    private boolean debugmode = AnalyticsApplication.getDebug();
    /**
     * Layout id resolved by name at runtime; getIdentifier returns 0 if the resource is absent.
     */
    private int customview;
    private int idwebview ;

    private static final String MSG_SOFTSTARSDK_FB_LOGIN_CANCELED = "com.dordetorSDK.FB_LOGIN_CANCELED";
    private static final String MSG_SOFTSTARSDK_FB_LOGIN_ERROR = "com.dordetorSDK.FB_LOGIN_ERROR";
    private static final String MSG_SOFTSTARSDK_FB_LOGIN_SUCCESS = "com.dordetorSDK.FB_LOGIN_SUCCESS";
    private static final String MSG_SOFTSTARSDK_SDK_GET_FBAPP_ID = "com.dordetorSDK.GET_FBAPP_ID";
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_ERROR = "com.dordetorSDK.SDK_LOGIN_ERROR";
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS = "com.dordetorSDK.SDK_LOGIN_SUCCESS";
    // 傳送成功購買後訊息
    private static final String  MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT="com.dordetorSDK.SDK_PAYMENT_RESULT";
    /**
     * Compared with result.getResponse() in the purchase listener to tell a cancelled purchase
     * flow from other failures.
     */
    private static final int USER_CANCELLED = -1005;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must carry PayTag, GAME_ID, server_id, chaname and item_id; all of them go
        // into the order request.
        super.onCreate(savedInstanceState);
        //取消title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 取消status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle bundle = getIntent().getExtras();
        PayTag = bundle.getString("PayTag");
        GameID = bundle.getString("GAME_ID");
        // Uid and Token come from shared preferences, with the key chosen by the stored login
        // type.
        Uid = GetUID();
        Token = GetToken();
        server_id = bundle.getString("server_id");
        chaname = bundle.getString("chaname");
        logger = AppEventsLogger.newLogger(this);
        item_id = bundle.getString("item_id");
        ingamelayout = getResources().getIdentifier("ingamepay","layout",getPackageName()) ;
        customview = getResources().getIdentifier("sdk_custom","layout",getPackageName()) ;
        // requestWindowFeature has to run before setContentView, so it is repeated here just ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(customview);

        // The dialog stays up until the purchase flow launches or a result handler dismisses it;
        // onDestroy dismisses it as a last resort.
        loadingDialog = ProgressDialog.show(this, "建立訂單中", "請稍候");
        loadingDialog.setCanceledOnTouchOutside(false);
        // Keeps the activity from closing on an outside touch while the order is still pending.
        setFinishOnTouchOutside(false);

        // ColorDrawable(0) is fully transparent, so the game shows through behind the dialogs.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Starts the asynchronous order request; everything after it is driven by callbacks.
        setPaymentingame();
    }

    @Override
    public void onDestroy() {
        // Tears down billing, analytics state and the dialog so nothing outlives the activity.
        super.onDestroy();

        if (mHelper != null)
        {
            try{
                // dispose unbinds the billing service; an IllegalArgumentException is logged so
                // that teardown continues.
                mHelper.dispose();
            }catch(IllegalArgumentException error)
            {
                Log.e("paymentException", error.getMessage());
            }
        }
        // Cleared so that the consume listener, which checks mHelper, ignores callbacks that
        // arrive after destruction.
        mHelper = null;

        if(mTracker != null){

            mTracker.setScreenName(null);
        }
        if (loadingDialog != null) {
            // Dismissing here keeps a dialog from leaking its window after the activity is gone.
            loadingDialog.dismiss();
        }


    }

    /**
     * IabHelper handles only the request code of its own purchase flow (10001 here) and then calls
     * mPurchaseFinishedListener; any other result falls through to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * Runs after the server confirms a purchase. It consumes the owned item so the same SKU can be
     * bought again, then reports the sale to the Facebook, Google Analytics and AppsFlyer loggers.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Log.d("SDK", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {

                Log.d("", "Failed to query inventory: " + result);
                return;
            }
            else {

                Log.d("SDK", "Query inventory was successful.");
                Purchase mPurchase = null;

                // Do we own the current item?
                mPurchase = inventory.getPurchase(strCurrentPIDKey);
                // Because verifyDeveloperPayload accepts every purchase, the only test is whether
                // the inventory holds one for the current SKU.
                if (mPurchase != null && verifyDeveloperPayload(mPurchase)) {
                    // Consumption is asynchronous and its outcome goes to
                    // mConsumeFinishedListener; the analytics below run without waiting for it.
                    mHelper.consumeAsync(inventory.getPurchase(strCurrentPIDKey),
                            mConsumeFinishedListener);
                    double price = 0;
                    String priceStr = inventory.getSkuDetails(strCurrentPIDKey).getPrice();
                    String priceCode = inventory.getSkuDetails(strCurrentPIDKey).getCurrencyCode();

                    // The number after the "$" is taken and its commas removed: "NT$1,990" splits
                    // into ["NT", "1,990"], giving 1990.0, and "$990" gives ["", "990"], or 990.0.
                    // A price with no "$" leaves price at 0.
                    String[] AfterSplit = priceStr.split("\\$");
                    if(AfterSplit.length > 1) {
                        AfterSplit[1] = AfterSplit[1].replace(",","");
                        price = Double.parseDouble(AfterSplit[1]);
                    }
                    //"$990"
                    logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(priceCode));

                    // GameID is used as the product id and the SKU as the name and category;
                    // quantity is always 1.
                    Product product = new Product()
                            .setId(GameID)
                            .setName(strCurrentPIDKey)
                            .setCategory(strCurrentPIDKey)
                            .setBrand("ExampleGames")
                            .setVariant("Normal")
                            .setPrice(price)
                            .setQuantity(1);

                    // The transaction id is GameID, not the Google order id, so all purchases in
                    // one game share it.
                    ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                            .setTransactionId(GameID)
                            .setTransactionAffiliation("Google Store - Online")
                            .setTransactionRevenue(price);


                    // The ecommerce data rides on a screen-view hit rather than a separate event.
                    HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                            .addProduct(product)
                            .setProductAction(productAction);

                    // The tracker is looked up per GameID from the application object.
                    AnalyticsApplication application = (AnalyticsApplication)IngamePayment.this.getApplication();
                    mTracker = application.getTracker(GameID);
                    mTracker.setScreenName("SDKPurchase success");
                    // The currency is fixed to TWD here, while the Facebook log above uses the
                    // store's currency code.
                    mTracker.set("&cu", "TWD");
                    // Send the transaction data with the screenview
                    mTracker.send(builder.build());


                    // AppsFlyer gets the same parsed price, cast to float, also tagged as TWD.
                    AppsFlyerLib.getInstance().setCurrencyCode("TWD");
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put(AFInAppEventParameterName.REVENUE, (float)price);
                    eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, mPurchase.getItemType());
                    eventValue.put(AFInAppEventParameterName.CONTENT_ID, GameID);
                    eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");
                    AppsFlyerLib.getInstance().trackEvent(IngamePayment.this, AFInAppEventType.PURCHASE, eventValue);

                    // A second event, named after the SKU, repeats the same values so per-item
                    // counts can be read.
                    AppsFlyerLib.getInstance().trackEvent(IngamePayment.this, strCurrentPIDKey, eventValue);




                }
            }
        }
    };

    /**
     * Both inventory listeners check this; because it returns true, only the presence of an owned
     * purchase for strCurrentPIDKey decides the branch.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        /*
		 * The developer payload of the purchase is not verified here;
		 * every purchase is accepted.
		 *
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 *
		 * So a good developer payload has these characteristics:
		 *
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 *
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 */

        return true;
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Used when the purchase flow reports the item as already owned but returns no Purchase
        // object. It finds the owned purchase and resends it for verification, and it finishes if
        // none is owned.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d("", "Query inventory finished.");
            Log.d("", "Query inventory result : " + result);
            if (result.isFailure()) {
                Log.d("", "Failed to query inventory1: " + result);
                return;
            }
            else {
                Log.d("", "Query inventory was successful.");
                Purchase mPurchase = null;
                mPurchase = inventory.getPurchase(strCurrentPIDKey);
                // When verification later succeeds, mGotInventoryListener logs the Facebook
                // purchase a second time.
                if (mPurchase != null && verifyDeveloperPayload(mPurchase)) {


                    double price = 0;
                    String priceStr = inventory.getSkuDetails(strCurrentPIDKey).getPrice();
                    String priceCode = inventory.getSkuDetails(strCurrentPIDKey).getCurrencyCode();

                    String[] AfterSplit = priceStr.split("\\$");
                    if(AfterSplit.length > 1) {
                        AfterSplit[1] = AfterSplit[1].replace(",","");
                        price = Double.parseDouble(AfterSplit[1]);
                    }

                    logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(priceCode));

                    // Sending the purchase to the server gives it the same path as a fresh
                    // purchase, including the later consume.
                    sendPurchaseSuccessed(mPurchase);
                }else{
                    // With nothing owned for this SKU there is nothing left to verify, so the
                    // activity closes.
                    finish();
                }

            }
        }
    };

    /**
     * Only logs on success; the verify callback's dialog is what closes the activity. A failed
     * consume finishes the activity at once.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // A null mHelper means onDestroy already ran, so the callback does nothing.
            if(mHelper != null) {
                if (result.isSuccess()) {
                    Log.d("", "Consumption successful. Provisioning.");
                } else {
                    Log.d("", "Error while consuming: " + result);
                    finish();
                }
                Log.d("", "End consumption flow.");

            }
        }
    };

    /**
     * Receives the outcome of launchPurchaseFlow via onActivityResult and sorts the failure codes:
     * a store error, an already-owned item, a user cancel, or anything else.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {

            // Dismissing is harmless if the dialog was already dismissed before the flow launched.
            loadingDialog.dismiss();

            if (result.isFailure()) {
                Log.d("SDK", "Error purchasing: " + result);
                Log.d("SDK", "result.getResponse() : " + result.getResponse());

                // Response 6 shows a store-error dialog, and its OK button finishes the activity.
                if (result.getResponse() == 6) {
                    showDialog("遊戲儲值","Google儲值出現錯誤，請洽客服");
                }else if (result.getResponse() == 7) {

                    // For an already-owned item: if the returned purchase matches the current SKU
                    // it is consumed directly without contacting the server; a different SKU gets
                    // no further handling here; with no purchase object the inventory is queried
                    // instead.
                    if (purchase != null) {
                        Log.d("SDK", "item is already owned : " + purchase.getSku());
                        if(purchase.getSku().equals(strCurrentPIDKey)) {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                    } else {
                        //item is already owned 需要將商品吃掉
                        mHelper.queryInventoryAsync(mInventoryListener);
                    }

                }else if (result.getResponse() == USER_CANCELLED) {

                    // 傳送給遊戲
                    Intent intent = new Intent();
                    // Only the cancel path tells the game before closing; other failures just
                    // finish.
                    intent.putExtra("RESULT",result.getMessage());
                    intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
                    IngamePayment.this.sendBroadcast(intent);
                    finish();
                }else{
                    finish();
                }

                // Stops here so a failed result never reaches the verify step below.
                return;
            }

            // A successful purchase is handed to the server for verification and consumption.
            if (purchase != null )
                sendPurchaseSuccessed(purchase);

        }
    };

    /**
     * Login type 4 reads "Uid", 7 reads "Uid_7", and any other value (including the default 0)
     * reads "Uid_0"; a missing key yields an empty string.
     */
    private String GetUID(){
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        int LoginType = settings.getInt("LoginType", 0);
        String uid;
        if (LoginType == 4 ){
            uid = settings.getString("Uid", "");
        }else if(LoginType == 7 ){
            uid = settings.getString("Uid_7", "");
        }else{
            uid = settings.getString("Uid_0", "");
        }
        return uid;
    }

    /**
     * Uses the same login-type selection as GetUID, with the Token keys.
     */
    private String GetToken(){
        SharedPreferences settings = getSharedPreferences("Preference", 0);
        int LoginType = settings.getInt("LoginType", 0);
        String token;
        if (LoginType == 4 ){
            token = settings.getString("Token", "");
        }else if(LoginType == 7 ){
            token = settings.getString("Token_7", "");
        }else{
            token = settings.getString("Token_0", "");
        }
        return token;
    }

    /*
     MD5 雜湊，回傳小寫十六進位字串
    */
    private static final String md5(final String s) {

        // Stays empty if the digest throws, and that empty string is then sent as the sign.
        String MD5 = "";

        try {

            // Create MD5 Hash

            MessageDigest digest = java.security.MessageDigest

                    .getInstance("md5");

            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on it.
            digest.update(s.getBytes());

            byte messageDigest[] = digest.digest();

            // Create Hex String

            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < messageDigest.length; i++) {

                // %02X prints a negative byte as its unsigned value, so -1 becomes "FF" and 16
                // digest bytes become 32 hex characters.
                hexString.append(String.format("%02X", messageDigest[i]));

            }

            MD5 = hexString.toString();

            // The server compares against lowercase hex, hence the conversion after formatting.
            MD5 = MD5.toLowerCase();

            return MD5;

        } catch (Exception e) {

        }

        return MD5;

    }

    /**
     * Saves the receipt to the local database with status "0" before any network call, so an
     * unverified purchase survives a failure and setPaymentingame resubmits it on the next run. It
     * then posts the receipt for verification.
     */
    private void sendPurchaseSuccessed(Purchase purchase ){
        // A new processing dialog replaces the creating-order one for the length of the verify
        // call.
        loadingDialog = ProgressDialog.show(this, "訂單處理中", "請稍候");

        final String FacPayID = purchase.getSku();
        String PackageName = purchase.getPackageName();
        String GoogleOrderID = purchase.getOrderId();
        String Token = purchase.getToken();


        if (dbhelper ==null)
            dbhelper = new DBHelper(getApplicationContext());

        dbhelper.insert(PackageName, GoogleOrderID, Token, FacPayID,"0");

        // Desc carries the Google receipt fields the server needs to check the purchase with
        // Google.
        JSONObject json = new JSONObject();
        try {
            json.put("PackageName", PackageName);
            json.put("FacOid", GoogleOrderID);
            json.put("FacToken", Token);
            json.put("FacPayID", FacPayID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Seconds since the epoch; the same value goes into both the hash and the timecall
        // parameter, so they must match.
        long unixTime = System.currentTimeMillis() / 1000L;
        // The sign is md5(Uid + key + GameID + timecall + OrderID); for example Uid "u1", GameID
        // "g1", timecall "100" and OrderID "o1" give the concatenation of those pieces with the
        // key between Uid and GameID.
        String strAuth = Uid + "YOUR_SIGN_KEY" + GameID + String.valueOf(unixTime) + OrderID;
        String strMD5 = md5(strAuth);
        // 傳送data
        String strPost = "?Uid=" + Uid + "&GameID=" + GameID + "&OrderID=" + OrderID + "&PaySite=Mobile&timecall=" + String.valueOf(unixTime)+ "&ServerID=" + server_id;
        // Every field, including the JSON receipt, goes in the URL query of a POST that has no
        // body.
        strPost += "&sign=" + strMD5 + "&Desc=" + json.toString();

        if(debugmode) url = "https://pay-test.game-company.example/pay/google/verify/";
        else  url = "https://pay.game-company.example/pay/google/verify/";
        Ion.with(this)
                .load("POST", url +strPost)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        // Dismissed first so the result dialog is not hidden behind the progress
                        // dialog.
                        if(loadingDialog != null)loadingDialog.dismiss();
                        // 傳送給遊戲
                        Intent intent = new Intent();
                        // The game gets the raw reply even on failure; on a network error result
                        // is null, and the parse below throws into the catch.
                        intent.putExtra("RESULT",result);
                        intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
                        IngamePayment.this.sendBroadcast(intent);

                        try{
                            JSONObject obj = new JSONObject(result);
                            String auth =  obj.getString("auth");
                            // Integer.valueOf throws on a non-numeric auth, which also lands in
                            // the catch; an auth other than 0 or 1 shows no dialog.
                            if(Integer.valueOf(auth) == 1){

                                // Querying inventory leads to mGotInventoryListener, which does
                                // the consume and the analytics.
                                mHelper.queryInventoryAsync(mGotInventoryListener);

                                // Removing the row by SKU keeps the next launch from resubmitting
                                // a purchase that is already verified.
                                dbhelper.delete(FacPayID);
                                cursor = dbhelper.select("payid");
                                cursor.moveToFirst();
                                cursor.getCount();
                                String desc = obj.getString("desc");
                                showDialog("遊戲儲值",desc);
                            } else if(Integer.valueOf(auth) == 0){ // auth錯誤
                                String desc = obj.getString("desc");
                                showDialog("遊戲儲值",desc);
                            }
                        }catch(Exception e1){
                            // Any parse or network failure ends in this dialog, and its OK button
                            // closes the activity.
                            showDialog("購買","連線失敗，請洽客服");
                        }
                    }
                });
    }

    /**
     * Asks the server to create an order for item_id. For channel "G" it then prepares billing and
     * picks between resubmission and a new purchase; for "A" it hands the reply straight to the
     * game.
     */
    private void setPaymentingame(){
        long unixTime = System.currentTimeMillis() / 1000L;
        // The order sign ends with PayTag instead of OrderID, since no OrderID exists yet.
        String strAuth = Uid + "YOUR_SIGN_KEY" + GameID + String.valueOf(unixTime) + PayTag;
        String strMD5 = md5(strAuth);

        if(debugmode)  url =  "https://pay-test.game-company.example/mobile_main/api_askpay/";
        else  url =  "https://pay.game-company.example/mobile_main/api_askpay/";

        // Unlike the verify calls, these fields go as form body parameters.
        Ion.with(this)
                .load("POST", url)
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("ChannelID", PayTag)
                .setBodyParameter("GameID", GameID)
                .setBodyParameter("timecall", String.valueOf(unixTime))
                .setBodyParameter("ServerID", server_id)
                .setBodyParameter("sign", strMD5)
                .setBodyParameter("chaname", chaname)
                .setBodyParameter("CardPayID", item_id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            auth = obj.getString("auth");
                            // Only auth "1" moves on; "0" shows the server's message, and anything
                            // unparsable finishes the activity through the catch.
                            if(Integer.valueOf(auth) == 1) {//成功建立訂單
                                if (PayTag.equals("G")) {
                                    JSONObject jsonObject = obj.getJSONObject("desc");
                                    PID = jsonObject.getString("FacPayID");

                                    strCurrentPIDKey = PID;
                                    OrderID = jsonObject.getString("OrderID");
                                    // The server's Uid replaces the one read from preferences and
                                    // is used in every later sign.
                                    Uid = jsonObject.getString("Uid");
                                    GoogleKey = jsonObject.getString("GoogleKey");
                                    // The public key for checking purchase signatures comes from
                                    // the server reply, not from the app.
                                    mHelper = new IabHelper(IngamePayment.this, jsonObject.getString("GoogleKey"));
                                    mHelper.enableDebugLogging(true);
                                    // Setup is asynchronous, and the billing work in the listener
                                    // starts only once the service connects.
                                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                        public void onIabSetupFinished(IabResult result) {

                                            // After a failed setup only a log line is written, and
                                            // the loading dialog stays up.
                                            if (!result.isSuccess()) {
                                                Log.d("", "In-app Billing setup failed: " + result);
                                            } else {

                                                Log.d("", "In-app Billing is set up OK");
                                                Log.d("", "Setup successful. Querying inventory.");
                                                Log.d("", "Order PID=" + PID + ",OrderID=" + OrderID);

                                                if (dbhelper ==null)
                                                    dbhelper = new DBHelper(getApplicationContext());
                                                // Only the first returned row is looked at, so one
                                                // pending receipt is checked per launch.
                                                cursor = dbhelper.select("payid");

                                                int rownum = cursor.getCount();
                                                cursor.moveToFirst();
                                                String temp_PID="";
                                                // With no rows temp_PID stays empty and the code
                                                // goes on to a new purchase.
                                                if (rownum != 0) {
                                                    int cc = cursor.getColumnIndex("payid");
                                                    temp_PID = cursor.getString(cc);
                                                }

                                                // 本機有尚未驗證的同一商品訂單，先送驗證
                                                if(PID.equals(temp_PID)){

                                                    // The cursor is still on the first row, so these
                                                    // columns belong to the stored receipt whose payid
                                                    // matched.
                                                    final String PackageName = cursor.getString(cursor.getColumnIndex("packagename"));
                                                    final String GoogleOrderID = cursor.getString(cursor.getColumnIndex("orderid"));
                                                    final String Token = cursor.getString(cursor.getColumnIndex("token"));
                                                    final String FacPayID = cursor.getString(cursor.getColumnIndex("payid"));

                                                    JSONObject json = new JSONObject();
                                                    try {
                                                        json.put("PackageName", PackageName);
                                                        json.put("FacOid", GoogleOrderID);
                                                        json.put("FacToken", Token);
                                                        json.put("FacPayID", FacPayID);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // This resend is signed the same way as
                                                    // sendPurchaseSuccessed, but its query has no
                                                    // ServerID parameter.
                                                    long unixTime = System.currentTimeMillis() / 1000L;
                                                    String strAuth = Uid + "YOUR_SIGN_KEY" + GameID + String.valueOf(unixTime) + OrderID;
                                                    String strMD5 = md5(strAuth);
                                                    // 傳送data
                                                    String strPost = "?Uid=" + Uid + "&GameID=" + GameID +"&OrderID=" + OrderID + "&PaySite=Mobile&timecall=" + String.valueOf(unixTime);
                                                    strPost += "&sign=" + strMD5 + "&Desc=" + json.toString();


                                                    // 要先判斷 如果 mHelper 是空的 就不用 flagEndAsync
                                                    if (mHelper != null) {
                                                        // Clears the helper's async-in-progress flag so the
                                                        // queryInventoryAsync in the reply handler can
                                                        // start.
                                                        mHelper.flagEndAsync();
                                                    }
                                                    if(debugmode) url = "https://pay-test.game-company.example/pay/google/verify/";
                                                    else  url = "https://pay.game-company.example/pay/google/verify/";
                                                    // Resubmits the stored receipt instead of starting a
                                                    // new purchase for the same item.
                                                    Ion.with(IngamePayment.this)
                                                            .load("POST", url + strPost)
                                                            .asString()
                                                            .setCallback(new FutureCallback<String>() {
                                                                @Override
                                                                public void onCompleted(Exception e, String result) {
                                                                    // 傳送給遊戲
                                                                    Intent intent = new Intent();
                                                                    intent.putExtra("RESULT", result);
                                                                    intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
                                                                    IngamePayment.this.sendBroadcast(intent);

                                                                    // On auth "1" the purchase is consumed and its row
                                                                    // deleted; whatever the auth value, the server's
                                                                    // desc is shown.
                                                                    try {
                                                                        JSONObject obj = new JSONObject(result);
                                                                        String auth = obj.getString("auth");
                                                                        if (Integer.valueOf(auth) == 1) {
                                                                            mHelper.queryInventoryAsync(mGotInventoryListener);
                                                                            dbhelper.delete(FacPayID);

                                                                            cursor = dbhelper.select("payid");
                                                                            cursor.moveToFirst();

                                                                        }
                                                                        String desc = obj.getString("desc");
                                                                        showDialog("遊戲儲值", desc);

                                                                    } catch (JSONException e1) {
                                                                        e1.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                }else{
                                                    // No matching stored receipt, so a new purchase flow
                                                    // is started.
                                                    final String PackageName = getPackageName();
                                                    final long unixTime = System.currentTimeMillis() / 1000L;

                                                    JSONObject json = new JSONObject();
                                                    try {
                                                        json.put("orderId", OrderID);
                                                        json.put("packageName", PackageName);
                                                        json.put("productId", strCurrentPIDKey);
                                                        json.put("purchaseTime", String.valueOf(unixTime));
                                                        json.put("purchaseState", "0");
                                                        json.put("developerPayload", strCurrentPIDKey);
                                                        json.put("purchaseToken", GoogleKey);
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }

                                                    String SignatureBase64 = json.toString();
                                                    SignatureBase64 = SignatureBase64.substring(1, SignatureBase64.toString().length() - 1);

                                                    // Dismissed so the Google purchase screen is not
                                                    // covered by the progress dialog.
                                                    loadingDialog.dismiss();
                                                    // Request code 10001 comes back through
                                                    // onActivityResult to mPurchaseFinishedListener; PID
                                                    // is also passed as the developer payload.
                                                    mHelper.launchPurchaseFlow(IngamePayment.this, PID, 10001, mPurchaseFinishedListener, PID);
                                                }
                                            }
                                        }
                                    });
                                } else if (PayTag.equals("A")) {
                                    // Channel "A" needs no Google billing; the order reply is
                                    // broadcast to the game and its message shown.
                                    Intent intent = new Intent();
                                    intent.putExtra("RESULT", result);
                                    intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
                                    IngamePayment.this.sendBroadcast(intent);
                                    String desc = obj.getString("desc");
                                    showDialog("遊戲儲值", desc);
                                }
                            }else if(Integer.valueOf(auth) == 0){ // auth驗證錯誤
                                // A rejected order shows the server's message, and OK closes the
                                // activity.
                                String desc = obj.getString("desc");
                                showDialog("遊戲儲值",desc);
                            }

                        }catch(Exception e1){ // 出現exception直接結束
                            // Any exception, including a null reply or a missing field, closes the
                            // activity without telling the game.
                            finish();
                        }
                    }
                });
    }

    /**
     * The dialog cannot be cancelled, so the OK button, which finishes the activity, is the only
     * way to close it; this makes it the last screen of each path that uses it.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
