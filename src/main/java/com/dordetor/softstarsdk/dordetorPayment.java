/*
 * Runs an in-app payment screen: a WebView loads a signed payment page, and the page reports back
 * through a JavaScript bridge. For a Google order ("G"), the bridge sets up an IabHelper. It then
 * either re-sends a stored, unverified purchase or starts the billing flow. A completed purchase
 * is saved to a local DBHelper table and POSTed to a verify endpoint. When the server accepts it,
 * the purchase is consumed, revenue is reported to the analytics SDKs and the saved row is
 * deleted. Every outcome is broadcast with the SDK_PAYMENT_RESULT action, and most end in a dialog
 * whose OK button finishes the activity.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared state that the bridge, the billing listeners and the verify
 * callbacks read and overwrite in sequence, so each step depends on values set by an earlier one.
 */
public class dordetorPayment extends Activity {
	private WebView webView;
	private int idwebview;
	private Button btnCancel;
	private int cancel;
	private int layout;
	private int ingamelayout;
	private String Token;
	private String Uid;
	private String PID;
	private String OrderID;
	private String PayTag="G";
	private String auth="";
	
	private IabHelper mHelper;

	private DBHelper dbhelper;
	private Cursor cursor;
	private AppEventsLogger logger;
	private Tracker mTracker;
	private String GameID;
	private ProgressDialog loadingDialog;
	private static final String MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT="com.dordetorSDK.SDK_PAYMENT_RESULT";

	private static final String MSG_SOFTSTARSDK_FB_LOGIN_CANCELED		= "com.dordetorSDK.FB_LOGIN_CANCELED";

	private static final String MSG_SOFTSTARSDK_FB_LOGIN_ERROR			= "com.dordetorSDK.FB_LOGIN_ERROR";

	private static final String MSG_SOFTSTARSDK_FB_LOGIN_SUCCESS		= "com.dordetorSDK.FB_LOGIN_SUCCESS";
	
	private static final String MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS		= "com.dordetorSDK.SDK_LOGIN_SUCCESS";
	
	
	private static final String MSG_SOFTSTARSDK_SDK_LOGIN_ERROR		= "com.dordetorSDK.SDK_LOGIN_ERROR";

	private static final String MSG_SOFTSTARSDK_SDK_GET_FBAPP_ID    	= "com.dordetorSDK.GET_FBAPP_ID";

	private static final int	USER_CANCELLED							= -1005;
	private String 		 SDKGcid;
	
	private String server_id;
	private String chaname;
	private String item_id;
	/**
	 * Read once when the activity is created; when true, both the payment page and the verify
	 * endpoint use the test host.
	 */
	private boolean debugmod = AnalyticsApplication.getDebug();
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle InBundle=getIntent().getExtras();		
		// Both PayTag and GAME_ID come from the launching Intent's extras, so the "G" default
		// above is replaced by whatever the caller passes.
		PayTag = InBundle.getString("PayTag");
        GameID=InBundle.getString("GAME_ID"); 
        // Uid and Token start as the saved login values; Uid is overwritten later with the value
        // the payment page returns.
        Uid=GetUID();
        Token=GetToken();
        server_id=InBundle.getString("server_id");
		chaname=InBundle.getString("chaname");
		logger = AppEventsLogger.newLogger(this);
		// The layout and view ids are looked up by name in the host package at runtime rather than
		// through a generated R class.
		layout = getResources().getIdentifier("sdk_payment_layout", "layout", getPackageName());
		this.setContentView(layout);
		idwebview = getResources().getIdentifier("webView", "id", getPackageName());
		cancel = getResources().getIdentifier("btnCancel", "id", getPackageName());
		webView = (WebView)this.findViewById(idwebview);
		btnCancel = (Button)this.findViewById(cancel);
		doShow(Uid,server_id,chaname);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Cancelling still reports RESULT_OK; payment results reach the game only through
				// the broadcasts.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// dispose can throw IllegalArgumentException, which is logged here so that teardown
		// continues and the helper is still cleared.
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException e) {
				Log.e("paymentException",e.getMessage()); 
			}
		}
		mHelper = null;
		if(mTracker!=null)
		{
			mTracker.setScreenName(null);
		}
		
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mHelper exists only after the page has reported a Google order, so results that arrive
		// before then are dropped.
		if (mHelper == null)
			return;
		// The helper gets the result first, including the request code 10001 used by
		// launchPurchaseFlow; only results it does not claim go to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	private void doShow(String uid,String ServerID,String chaname)
	{

		// The time is in seconds and is used for both the sign and timecall, so the server can
		// recompute the same hash.
		long unixTime = System.currentTimeMillis() / 1000L;
		// The sign is the MD5 of uid, a constant string, GameID, the time and PayTag, concatenated
		// with no separators.
		String s = uid + 
			"SIGN_SECRET_PLACEHOLDER" + 
			GameID + 
			String.valueOf(unixTime) + PayTag;
		String strMD5 = md5(s);
		String strPost = "?Uid=" + uid
				+ "&GameID=" + GameID
				+ "&ChannelID=" + PayTag
				+ "&ServerID=" + ServerID
				+ "&chaname=" + chaname
				+ "&PaySite=Mobile&Toek="+Token;
		strPost += "&timecall=" + String.valueOf(unixTime) + "&sign=" + strMD5;
		// Passing true clears disk-cached files too, so the page is always fetched fresh.
		webView.clearCache(true);
	
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false); 
		webView.getSettings().setJavaScriptEnabled(true);
		// The page calls objResult.showResult with its Base64-encoded JSON result; this is the
		// only way the page's answer reaches the activity.
		webView.addJavascriptInterface(new objResult(), "objResult");
		webView.setWebViewClient(new WebViewClient() {
			@Override						
			public void onPageFinished(WebView view,
						String url) {
				if (url.contains("https://mpay.payhost.example/pay/google/askpay")) {
				}
				super.onPageFinished(view, url);
			}
		});
		String webviewUrl = "";
		if(debugmod){
			webviewUrl = "https://mpay-ts.payhost.example/mobile_main/index/";
		}else{
			webviewUrl = "https://mpay.payhost.example/mobile_main/index/";
		}
		webView.loadUrl(webviewUrl+strPost);
	}
	/**
	 * Every purchase passes this check, so the inventory listeners act on any purchase found for
	 * the current key.
	 */
	boolean verifyDeveloperPayload(Purchase p) {

		p.getDeveloperPayload();
		return true;
	}
	/**
	 * Returns the digest as 32 lowercase hex characters. A %02X on a negative byte prints its
	 * unsigned value, so -1 becomes "FF" and is then lowercased to "ff". On any exception the
	 * result is an empty string.
	 */
	static final String md5(final String s) {
		final String MD5 = "md5";
		try {
			MessageDigest digest = MessageDigest.getInstance(MD5);
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02X", messageDigest[i]));

			return hexString.toString().toLowerCase();
		} catch (Exception e) {
		}
		return "";
	}
	/**
	 * Runs after the server has confirmed a purchase. It consumes the purchase of strCurrentPIDKey
	 * so the item can be bought again, then reports the price to the Facebook, Google Analytics
	 * and AppsFlyer loggers.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d("SDK", "Query inventory finished.");									

			if (result.isFailure()) {
				Log.d("", "Failed to query inventory: " + result);

			} else {
				Log.d("SDK", "Query inventory was successful.");
				Purchase mPurchase = inventory.getPurchase(strCurrentPIDKey);
				if (mPurchase != null && verifyDeveloperPayload(mPurchase)) 
				{
					
					mHelper.consumeAsync(inventory.getPurchase(strCurrentPIDKey),mConsumeFinishedListener);	
					// The price text is split on "$", and the part after it has commas removed
					// before parsing. For example, "NT$1,200" gives ["NT", "1,200"] and then
					// 1200.0. A price with no "$" leaves fid at 0.
					String price=inventory.getSkuDetails(strCurrentPIDKey).getPrice();
					String priceCode=inventory.getSkuDetails(strCurrentPIDKey).getCurrencyCode();
					double fid=0;
					String[] AfterSplit=price.split("\\$");
					if(AfterSplit.length>1){
						AfterSplit[1]=AfterSplit[1].replace(",", "");
						fid=Double.parseDouble(AfterSplit[1]);
					}
					// Facebook gets the SKU's own currency code, while Google Analytics and
					// AppsFlyer below are sent the fixed "TWD" code with the same number.
					logger.logPurchase(BigDecimal.valueOf(fid), Currency.getInstance(priceCode));
					Product product = new Product().setId(GameID).setName(strCurrentPIDKey)
			    	        .setCategory(strCurrentPIDKey).setBrand("ExampleGames").setVariant("Normal")
			    	        .setPrice(fid).setQuantity(1);
					ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
		            .setTransactionId(GameID)
		            .setTransactionAffiliation("Google Store - Online")
		            .setTransactionRevenue(fid);
					ScreenViewBuilder builder= new HitBuilders.ScreenViewBuilder()
			        	   .addProduct(product)
			        	    .setProductAction(productAction);
						
					
					AnalyticsApplication application = (AnalyticsApplication) getApplication();
	 				mTracker = application.getTracker(GameID);
	 				mTracker.setScreenName("SDKPurchase success");
	 				mTracker.set("&cu", "TWD");
	 				mTracker.send(builder.build());
					AppsFlyerLib.getInstance().setCurrencyCode("TWD");
					Map<String, Object> eventValue = new HashMap<String, Object>();
					eventValue.put(AFInAppEventParameterName.REVENUE, (float)fid);
					eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, mPurchase.getItemType());
					eventValue.put(AFInAppEventParameterName.CONTENT_ID, strCurrentPIDKey);
					eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");

					// Two AppsFlyer events are sent with the same values: the standard purchase
					// event and one named after the SKU.
					AppsFlyerLib.getInstance().trackEvent(dordetorPayment.this, AFInAppEventType.PURCHASE, eventValue);
					AppsFlyerLib.getInstance().trackEvent(dordetorPayment.this, strCurrentPIDKey, eventValue);
				}

			}

		}
	};
	/**
	 * Used when the billing flow fails with response 7 and gives no Purchase object. It finds the
	 * owned purchase in the inventory and sends it through the same verification path as a new
	 * purchase.
	 */
	IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("", "Query inventory finished.");									
			Log.d("", "Query inventory result : "+result);

			if (result.isFailure()) {
				Log.d("", "Failed to query inventory1: " + result);

			} else {
				Log.d("", "Query inventory was successful.");
				Purchase mPurchase = inventory.getPurchase(strCurrentPIDKey);
				if (mPurchase != null && verifyDeveloperPayload(mPurchase)) 
				{
					String price=inventory.getSkuDetails(strCurrentPIDKey).getPrice();
					String priceCode=inventory.getSkuDetails(strCurrentPIDKey).getCurrencyCode();
					double fid=0;
					String[] AfterSplit=price.split("\\$");
					if(AfterSplit.length>1){
						AfterSplit[1]=AfterSplit[1].replace(",", "");
						fid=Double.parseDouble(AfterSplit[1]);
					}
					logger.logPurchase(BigDecimal.valueOf(fid), Currency.getInstance(priceCode));
					sendPurchaseSuccessed(mPurchase);		
				}

			}

		}
	};
	private String strCurrentPIDKey;
	private String strKey;
	/**
	 * After dispose sets mHelper to null, late consume results are ignored. A failed consume
	 * closes the activity, while success only logs.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (mHelper == null)
				return;

			if (result.isSuccess()) 
			{									
				Log.d("", "Consumption successful. Provisioning.");
			} else {
				Log.d("", "Error while consuming: " + result);
				finish();
			}
			Log.d("", "End consumption flow.");
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// This dismisses the "order creating" dialog shown just before launchPurchaseFlow;
			// sendPurchaseSuccessed shows its own dialog afterwards.
			loadingDialog.dismiss();
			if (result.isFailure()) 
			{
				Log.d("SDK", "Error purchasing: " + result);
				Log.d("SDK", "result.getResponse() : " + result.getResponse());
				// Response 6 only shows an error dialog, and closing that dialog finishes the
				// activity.
				if (result.getResponse() == 6) {
					showDialog("遊戲儲值","Google儲值出現錯誤，請洽客服");	
				} else if (result.getResponse() == 7) {
					// This branch is logged as an already-owned item. With a purchase of the
					// current SKU, it is consumed directly. With a purchase of another SKU,
					// nothing more happens. Without a purchase, the inventory is queried instead.
					if (purchase != null) {
						Log.d("SDK", "item is already owned : " + purchase.getSku());
						if(purchase.getSku().equals(strCurrentPIDKey))
						{
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
					} else {
						mHelper.queryInventoryAsync(mInventoryListener);
					}
				}else if (result.getResponse() == USER_CANCELLED) {
					Intent intent = new Intent();
					intent.putExtra("RESULT",result.getMessage());		
					intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
					sendBroadcast(intent);
					finish();
				}else {
					finish();
				}
				return;
			}
			else
			{	
				if (purchase != null) {
					sendPurchaseSuccessed(purchase);		
				}
			}
		}
	};
	private String url;
	private String GoogleKey;
	
	/**
	 * LoginType selects the key: 4 reads "Uid", 7 reads "Uid_7", and any other value (including
	 * the default 0) reads "Uid_0". A missing key yields "".
	 */
	private String GetUID (){
		
		SharedPreferences settings=getSharedPreferences( "Preference", 0);
		String uid = null;
		int LoginType = settings.getInt("LoginType", 0);
		
		if(LoginType==4)
		{
			uid = settings.getString("Uid","");
		}else if(LoginType==7){
			uid = settings.getString("Uid_7","");
		}else{
			uid = settings.getString("Uid_0","");
		}
		return uid;
	}
	/**
	 * Uses the same LoginType-to-key mapping as GetUID, with the "Token" prefix.
	 */
	private String GetToken (){
		String token="";
		SharedPreferences settings=getSharedPreferences( "Preference", 0);
		int LoginType = settings.getInt("LoginType", 0);
		
		if(LoginType==4)
		{
			token = settings.getString("Token","");
		}else if(LoginType==7){
			token = settings.getString("Token_7","");
		}else{
			token = settings.getString("Token_0","");
		}
		return token;
	}
	/**
	 * The purchase is stored locally with status "0" before the POST. If verification never
	 * completes, the next setup finds the row by payid and re-sends it.
	 */
	private void sendPurchaseSuccessed(Purchase purchase) {
		// 購買方式為Google購買
		loadingDialog =ProgressDialog.show(dordetorPayment.this, "訂單處理中", "請稍候");
		purchase.getSku();
		String PackageName = purchase.getPackageName();
		String GoogleOrderID = purchase.getOrderId();
		String Token = purchase.getToken();
		String FacPayID = purchase.getSku();
		if(dbhelper==null){
			dbhelper = new DBHelper(getApplicationContext());
		}
		dbhelper.insert(PackageName, GoogleOrderID, Token, FacPayID,"0");
		JSONObject json = new JSONObject();
		try {
			json.put("PackageName", PackageName);
			json.put("FacOid", GoogleOrderID);
			json.put("FacToken", Token);
			json.put("FacPayID", FacPayID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		long unixTime = System.currentTimeMillis() / 1000L;
		// The sign takes the same form as the one for the page, but ends with OrderID instead of
		// PayTag. OrderID must already have been set by showResult.
		String s = Uid + 
				"SIGN_SECRET_PLACEHOLDER" + 
				GameID + 
				String.valueOf(unixTime) + OrderID;
		String strMD5 = md5(s);
		String strPost = "?Uid=" + Uid
				+ "&GameID=" + GameID
				+ "&OrderID=" + OrderID
				+ "&PaySite=Mobile"
				+ "&timecall=" + String.valueOf(unixTime)
				+ "&ServerID=" + server_id;
		strPost += "&sign=" + strMD5;
		strPost += "&Desc="+json.toString();
		if(debugmod){
			url = "https://mpay-ts.payhost.example/pay/google/verify/";
		}else{
			url = "https://mpay.payhost.example/pay/google/verify/";	
		}
		// Every parameter, including the JSON Desc, goes in the URL query; the POST itself carries
		// no body.
		Builders.Any.B build=Ion.with(this).load("POST", url+strPost);
		build.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				// The raw server reply is broadcast before it is parsed, so the game receives it
				// even when parsing fails.
				loadingDialog.dismiss();
				Log.d("","Purcher verify:" + result);
				Intent intent = new Intent();
				intent.putExtra("RESULT", result);		
				intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
				sendBroadcast(intent);
				try {
					// A failed request gives a null result, so this constructor throws and the
					// "connection failed" dialog is shown. An auth other than 0 or 1 shows
					// nothing.
					JSONObject obj = new JSONObject(result);
					
					String auth = obj.getString("auth");
					// On auth 1, the inventory is queried so mGotInventoryListener consumes the
					// item and reports revenue. The stored row for this payid is removed so it is
					// not re-sent.
					if (Integer.valueOf(auth) == 1) {
						mHelper.queryInventoryAsync(mGotInventoryListener);
						dbhelper.delete(FacPayID);
						cursor = dbhelper.select("payid");
						cursor.moveToFirst();
						cursor.getCount();
						String desc = obj.getString("desc");
						showDialog("遊戲儲值",desc);
					} else if (Integer.valueOf(auth) == 0) {
						String desc = obj.getString("desc");
						showDialog("遊戲儲值",desc);
					} 
				} catch (Exception e1) {
					showDialog("購買","連線失敗，請洽客服");
			
				}
			}
		});
	}
	/**
	 * The dialog cannot be dismissed by back or by tapping outside it, and its only button
	 * finishes the activity, so each call ends the payment screen.
	 */
	private void showDialog(String title,String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * The JavaScript bridge object. showResult decodes the page's Base64 text as UTF-8 JSON and
	 * branches on its "auth" and "desc" fields.
	 */
	class objResult
	{
		@JavascriptInterface
		public void showResult(String html)
		{
			String text="";
			byte[] data = Base64.decode(html, Base64.DEFAULT);
			try {
				text = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			try {
				JSONObject obj = new JSONObject(text);
				// A non-numeric auth makes Integer.valueOf throw; like any parse error, the outer
				// catch then finishes the activity.
				auth = obj.getString("auth");
				
				if (Integer.valueOf(auth) == 1) {
					if(PayTag.equals("G"))
					{
						JSONObject jsonObject = obj.getJSONObject("desc");
						// PID, strCurrentPIDKey, OrderID and Uid are set here, and the billing
						// listeners and verify requests later read them.
						PID = jsonObject.getString("FacPayID");	
						strCurrentPIDKey = PID;
						OrderID = jsonObject.getString("OrderID");
						Uid = jsonObject.getString("Uid");
						GoogleKey = jsonObject.getString("GoogleKey");
						// The billing key is taken from the page's response, and setup is
						// asynchronous; all remaining work happens in the setup callback.
						mHelper = new IabHelper(dordetorPayment.this, jsonObject.getString("GoogleKey"));
				    	mHelper.enableDebugLogging(true);
				    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				    		public void onIabSetupFinished(IabResult result) {
				    			if (!result.isSuccess()) {
				    				Log.d("", "In-app Billing setup failed: " + result);
				    			} else {
				    				Log.d("", "In-app Billing is set up OK");		    		    					
				    				Log.d("", "Setup successful. Querying inventory.");
									if(PayTag.equals("A")){
										btnCancel.setEnabled(false);
									}
									
									if(dbhelper==null){
										dbhelper = new DBHelper(getApplicationContext());
									}
									
									// Only the first stored row is compared with PID. With no
									// rows, payid stays empty.
									cursor = dbhelper.select("payid");
									int rows_num = cursor.getCount();
									cursor.moveToFirst();
									String payid="";
									if(rows_num!=0)
									{
										int aa= cursor.getColumnIndex("payid");	
										payid = cursor.getString(aa);
									}
									
									// a stored, not yet verified purchase of this item is re-sent for verification
									if(PID.equals(payid))
									{
										// The stored row already holds the Google order data, so
										// it is rebuilt into the same Desc JSON that
										// sendPurchaseSuccessed would send.
										String PackageName = cursor.getString(cursor.getColumnIndex("packagename"));
										String GoogleOrderID = cursor.getString(cursor.getColumnIndex("orderid"));
										String Token = cursor.getString(cursor.getColumnIndex("token"));
										String FacPayID = cursor.getString(cursor.getColumnIndex("payid"));
										JSONObject json = new JSONObject();
										try {
											json.put("PackageName", PackageName);
											json.put("FacOid", GoogleOrderID);
											json.put("FacToken", Token);
											json.put("FacPayID", FacPayID);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										long unixTime = System.currentTimeMillis() / 1000L;
										String s = Uid + 
												"SIGN_SECRET_PLACEHOLDER" + 
												GameID + 
												String.valueOf(unixTime) + OrderID;
										String strMD5 = md5(s);
										String strPost = "?Uid=" + Uid
												+ "&GameID=" + GameID
												+ "&OrderID=" + OrderID
												+ "&PaySite=Mobile"
												+ "&timecall=" + String.valueOf(unixTime);
										strPost += "&sign=" + strMD5;
										strPost += "&Desc="+json.toString();
										if(mHelper != null) 
										{
											// flagEndAsync clears the helper's in-progress flag,
											// so the queryInventoryAsync in the callback below can
											// start.
											mHelper.flagEndAsync();
										}
										
										if(debugmod){
											url = "https://mpay-ts.payhost.example/pay/google/verify/";
										}else{
											url = "https://mpay.payhost.example/pay/google/verify/";	
										}
				            			Builders.Any.B build= Ion.with(dordetorPayment.this).load("POST", url+strPost);
				            			build.asString().setCallback(new FutureCallback<String>() {
				            				@Override
				            				public void onCompleted(Exception e, String result) {	
				            					// Unlike sendPurchaseSuccessed, this path broadcasts
				            					// the reply and shows "desc" whatever auth is, and
				            					// only a JSONException is caught.
				            					Intent intent = new Intent();
				            					intent.putExtra("RESULT", result);		
				            					intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
				            					sendBroadcast(intent);
				            					try {
				            						JSONObject obj;
				            						obj = new JSONObject(result);
				            						String auth = obj.getString("auth");
				            						if (Integer.valueOf(auth) == 1) {
				            							mHelper.queryInventoryAsync(mGotInventoryListener);
				            							dbhelper.delete(FacPayID);
				            							cursor = dbhelper.select("payid");
				            							cursor.moveToFirst();
				            						}
													String desc = obj.getString("desc");
													showDialog("遊戲儲值",desc);
				            					} catch (JSONException e1) {
				            						e1.printStackTrace();
				            					}
				            				}
				            			});
									}
									else
									{
										String PackageName = getPackageName();
										long unixTime = System.currentTimeMillis() / 1000L;
										JSONObject json = new JSONObject();
										try {
											json.put("orderId", OrderID);
											json.put("packageName", PackageName);
											json.put("productId", strCurrentPIDKey);
											json.put("purchaseTime", String.valueOf(unixTime));
											json.put("purchaseState", "0");
											json.put("developerPayload", strCurrentPIDKey);
											json.put("purchaseToken", GoogleKey);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										loadingDialog =ProgressDialog.show(dordetorPayment.this, "訂單建立中", "請稍候");
										// Request code 10001 is routed through onActivityResult to
										// mPurchaseFinishedListener, and PID is passed as the
										// developer payload.
										mHelper.launchPurchaseFlow(dordetorPayment.this, PID,10001,mPurchaseFinishedListener, PID);
									}
				    			}
				    		}
				    	});
					} else if (PayTag.equals("A")) {
						Intent intent = new Intent();
						intent.putExtra("RESULT", text);		
						intent.setAction(MSG_SOFTSTARSDK_SDK_PAYMENT_RESULT);
						sendBroadcast(intent);
						String desc = obj.getString("desc");
						showDialog("遊戲儲值",desc);
					}

				} else if (Integer.valueOf(auth) == 0) {
					String desc = obj.getString("desc");
					showDialog("遊戲儲值",desc);
				} 
			} catch (Exception e2) {
				// Any failure while decoding, parsing or starting billing closes the payment
				// screen without a broadcast.
				finish();
			}
			
		}
	}
}
