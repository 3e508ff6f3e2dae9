/*
 * Fetches the player's payment history from the portal's payTracking endpoint and lists it in a
 * full-screen, translucent activity. Credentials come from the "Preference" SharedPreferences,
 * where LoginType decides which keyed set of Uid, AccID and Token is read. PayTag there decides
 * the CardID label. The request is signed with an MD5 over the URL-encoded AccID, Uid, a fixed key
 * string, the Unix time and the Token; the same time is also sent as "timecall". On success, each
 * entry of the "desc" array becomes an OrderData shown through OrderAdapter; otherwise an alert
 * explains the failure. Both close and back finish with RESULT_OK.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderRecords extends Activity {
	
	private ListView list;
	private List<OrderData> orderdatalist;
	/**
	 * OrderID, PayDate, Point and ServerName are scratch values, overwritten for each entry in the
	 * response loop.
	 */
	private String GameID,PayTag,url,OrderID,PayDate,Point,ServerName;
	private SharedPreferences settings;
	private ProgressDialog loadingDialog;
	private boolean debugmod = AnalyticsApplication.getDebug();
	private Button btnclose;
	private int layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		layout = getResources().getIdentifier("orderrecords", "layout", getPackageName());
		
		setContentView(layout);
		setFinishOnTouchOutside(false);
		
		//Translucent activity background.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    
	    Bundle extras = getIntent().getExtras();
	    GameID = extras.getString("GAME_ID");
	    
	    settings = getSharedPreferences("Preference", MODE_PRIVATE);
	    // A missing PayTag reads as "", which sends an empty CardID.
	    PayTag = settings.getString("PayTag", "");
	    
	    int order_list = getResources().getIdentifier("orderList", "id", getPackageName());
	    int close = getResources().getIdentifier("close", "id", getPackageName());
	    btnclose = (Button)findViewById(close);
	    list = (ListView)findViewById(order_list);
	    
	    btnclose.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v) {
	    		setResult(RESULT_OK);
	    		finish();
	    	}
	    });
	    
	    orderdatalist=new ArrayList<OrderData>();
	    // The callback dismisses it first thing, before parsing the response.
	    loadingDialog = ProgressDialog.show(OrderRecords.this, "讀取中", "請稍候");
	    payTracking();

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
    public void onBackPressed() {
    	setResult(RESULT_OK);
		finish();
    }

	private void payTracking(){
		String Uid = GetUID();
		String AccID = GetAccID();
		String Token = GetToken();
		// Seconds since the epoch; one value feeds both the sign and the timecall parameter, so
		// they always match.
		long unixTime = System.currentTimeMillis() / 1000L;
		// Encoded before signing, so the hash covers the encoded AccID, and that encoded form is
		// also what gets posted.
		AccID = java.net.URLEncoder.encode(AccID);
		// The order of the concatenation is part of the signed format; any reordering changes the
		// hash.
		String md5sign = AccID + Uid + "YOUR_SIGN_KEY" + String.valueOf(unixTime) + Token;
		String strMD5 = md5(md5sign);
		String CardID="";
		// Only "G" and "A" are mapped; any other tag leaves CardID empty.
		if(PayTag.equals("G")){
			CardID = "Google";
		}else if(PayTag.equals("A")){
			CardID = "APK";
		}
		if(debugmod){
			url = "https://api-test.portal.example/auth_sdk/payTracking/";
		}else{
			url = "https://api.portal.example/auth_sdk/payTracking/";
		}
		Ion.with(OrderRecords.this).load("POST",url).setBodyParameter("AccID", AccID).setBodyParameter("Uid", Uid)
		.setBodyParameter("CardID", CardID).setBodyParameter("Token", Token).setBodyParameter("timecall", String.valueOf(unixTime))
		.setBodyParameter("GameID", GameID).setBodyParameter("sign", strMD5).asString().setCallback(new FutureCallback<String>() {
		    @Override
		    public void onCompleted(Exception e, String result) {
		    	if(loadingDialog!=null){
		    		loadingDialog.dismiss();
		    	}
		        try {
                    JSONObject obj = new JSONObject(result);
                    String auth = obj.getString("auth");
                    // Read as a string for the alert text; getString also succeeds when "desc" is
                    // an array, so the success branch can still read it below.
                    String desc = obj.getString("desc");
                    // Only auth 1 counts as success; any other number shows desc in a
                    // non-cancelable alert whose OK closes the activity.
                    if (Integer.valueOf(auth) == 1) {
                        JSONArray jArray = obj.getJSONArray("desc");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject stringObject = jArray.getJSONObject(i);

                            OrderID = stringObject.getString("OrderID");
                            PayDate = stringObject.getString("PayDate");
                            Point = stringObject.getString("Point");
                            // An entry missing any of these keys throws into the catch, and orders
                            // already collected are never shown because the adapter is not yet
                            // set.
                            ServerName = stringObject.getString("ServerName");

                            orderdatalist.add(new OrderData(OrderID, PayDate, Point, ServerName));
                        }

                        ColorDrawable divider = new ColorDrawable(Color.BLACK);
                        list.setDivider(divider);
                        list.setDividerHeight(1);
                        // The adapter is attached only after the whole array has parsed; an empty
                        // array gives an empty list.
                        list.setAdapter(new OrderAdapter(OrderRecords.this, orderdatalist));

                    } else {
                        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
                                OrderRecords.this);
                        MyAlertDialog.setTitle("訂單查詢");
                        MyAlertDialog.setMessage(desc);
                        MyAlertDialog.setCancelable(false);
                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        };
                        MyAlertDialog.setNeutralButton("OK", OkClick);
                        MyAlertDialog.show();

                    }
                } catch (Exception ex) {

                    Log.d("", "Error:" + ex.getLocalizedMessage());

                    // In this branch OK only closes the alert, leaving the activity open with an
                    // empty list.
                    final String errorDesc = "錯誤:訂單查詢出現錯誤";
                    AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(OrderRecords.this);
                    MyAlertDialog.setTitle("訂單查詢");
                    MyAlertDialog.setMessage(errorDesc);
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    MyAlertDialog.setNeutralButton("OK", OkClick);
                    MyAlertDialog.show();
                }

		    }
		});
	}
	/**
	 * LoginType 4 reads unsuffixed keys, 7 reads "_7" keys, and any other value, including the
	 * default 0, reads "_0" keys. GetAccID and GetToken use the same mapping, so all three
	 * credentials come from one set.
	 */
	private String GetUID(){
	    SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
	    int LoginType = settings.getInt("LoginType", 0);
	    String Uid;
	    
	    if(LoginType==4){
	    	Uid = settings.getString("Uid", "");
	    }else if(LoginType==7){
	    	Uid = settings.getString("Uid_7", "");
	    }else{
	    	Uid = settings.getString("Uid_0", "");
	    }
	    return Uid;
	}
	private String GetAccID(){
	    SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
	    int LoginType = settings.getInt("LoginType", 0);
	    String AccID;
	    
	    if(LoginType==4){
	    	AccID = settings.getString("AccID", "");
	    }else if(LoginType==7){
	    	AccID = settings.getString("AccID_7", "");
	    }else{
	    	AccID = settings.getString("AccID_0", "");
	    }
	    return AccID;
	}
	
	private String GetToken(){
	    SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
	    int LoginType = settings.getInt("LoginType", 0);
	    String token;
	    
	    if(LoginType==4){
	    	token = settings.getString("Token", "");
	    }else if(LoginType==7){
	    	token = settings.getString("Token_7", "");
	    }else{
	    	token = settings.getString("Token_0", "");
	    }
	    return token;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and prints each byte as two hex
	 * digits, giving 32 lowercase characters; for example, byte -16 prints as "F0" and is then
	 * lowercased to "f0". Returns "" if MD5 is unavailable.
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
	
}
