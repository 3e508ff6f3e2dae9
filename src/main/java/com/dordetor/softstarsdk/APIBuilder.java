/*
 * Builds and sends the platform login request for the SDK, then applies the server's answer. The
 * constructor reads GameID and the SDK version from the "Preference" store, captures the app
 * version, device model, OS release and a single Unix timestamp, and looks up the analytics
 * tracker. LoginAPIBuilder signs the parameters with md5 and posts them with Ion. Its asynchronous
 * callback saves the returned account data under keys that depend on the login type, records
 * analytics, and then either opens InstantLogin or broadcasts a success action before finishing
 * the calling Activity. Failures broadcast an error action and show alertDialog.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class APIBuilder {

    /**
     * Guid is set by the login callback to "G." plus the server's Guid. For a login type that has
     * no branch setting it, Guid keeps its previous value.
     */
    String Guid,APIresult;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Values sent with every login. phoneModel, PhoneID and OSVersion are stored already
     * URL-encoded, and sign and strMD5 hold the last signature input and its hash.
     */
    String GameID,sdkVersion,apkVersion,PhoneID,phoneModel,OSVersion,Password,sign,strMD5;
    SharedPreferences settings;
    Context mContext;
    /**
     * Seconds since the epoch, taken once in the constructor, so every login made through one
     * instance sends and signs the same timecall.
     */
    long unixTime;
    private Tracker mTracker;

    APIBuilder(Context context) {
        mContext = context;
        settings = mContext.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        GameID = settings.getString("GameID","");
        sdkVersion = settings.getString("Version","");
        // The stored version is expected as prefix:version_suffix. For "sdk:1.2_b", the split on
        // "_" gives "sdk:1.2" and the split on ":" gives "1.2". A value with no colon before the
        // first underscore makes index 1 out of range and throws.
        String[] AfterSplit = sdkVersion.split("_");
        sdkVersion = AfterSplit[0].split(":")[1];
        int appVersion = 0;
        PackageManager manager = mContext.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrash.log(e.getMessage());
            e.printStackTrace();
        }
        // versionCode stays 0 if the package lookup fails, which gives "G_0".
        apkVersion = "G_"+appVersion;

        try{
            unixTime = System.currentTimeMillis() / 1000L;
            phoneModel = URLEncoder.encode(getDeviceName(), "UTF-8"); //手機型號
            // PhoneID and OSVersion both receive the same URL-encoded OS release string.
            PhoneID= android.os.Build.VERSION.RELEASE;
            PhoneID = URLEncoder.encode(PhoneID, "UTF-8");
            OSVersion= android.os.Build.VERSION.RELEASE; //Android版本
            OSVersion = URLEncoder.encode(OSVersion, "UTF-8");

        }catch(UnsupportedEncodingException e) {
            FirebaseCrash.log(e.getMessage());
            e.printStackTrace();
        }
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) mContext.getApplicationContext();
        // The application context must be an AnalyticsApplication, or this cast throws
        // ClassCastException.
        mTracker = application.getTracker(GameID);
    }

    /**
     * Posts the login asynchronously and returns at once with the current APIresult field. The
     * outcome arrives later through saved preferences, broadcasts, a started Activity or an alert
     * dialog. mContext must be an Activity, because the success paths cast it in order to finish
     * it.
     */
    public  String LoginAPIBuilder(String AccID,final int LoginType,String Pwd,String Email ){
        int cookieLogintype=LoginType;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        // Type 7 with an AccID_7 already saved is sent as type 3, while the sign below still uses
        // 7. So with a saved AccID_7, the body says LoginType=3 but the signed string ends in "7".
        if(LoginType==7){
            if(!settings.getString("AccID_7","").isEmpty()){
                cookieLogintype=3;
            }
        }


        String Password = "";
        try {
            Password = URLEncoder.encode(Pwd, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FirebaseCrash.log(e.getMessage());
            Password="";
            e.printStackTrace();
        }
        // Concatenates AccID, the URL-encoded password, the timestamp, GameID, the key and the
        // requested type, in that order. Reordering any part, or changing how a part is encoded,
        // changes the hash that is sent.
        sign = AccID+Password+String.valueOf(unixTime)+GameID+"YOUR_SIGN_KEY"+String.valueOf(LoginType);
        strMD5 = md5(sign);

        // Each parameter maps to a single-element list, the shape setBodyParameters takes for a
        // form-encoded POST body.
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        params.put("LoginType", Arrays.asList(String.valueOf(cookieLogintype)));
        params.put("AccID",Arrays.asList(AccID));
        params.put("SdkNo",Arrays.asList(sdkVersion));
        params.put("ApkNo",Arrays.asList(apkVersion));
        params.put("Pwd",Arrays.asList(Password));
        params.put("GameID",Arrays.asList(GameID));
        params.put("timecall",Arrays.asList(String.valueOf(unixTime)));
        params.put("Email",Arrays.asList(Email));
        params.put("sign",Arrays.asList(strMD5));
        params.put("PhoneID",Arrays.asList(PhoneID));
        params.put("PhoneModel",Arrays.asList(phoneModel));
        params.put("OsVersion",Arrays.asList(OSVersion));
        // The timeout is fifteen seconds. If it expires, the callback receives a TimeoutException
        // as e.
        Ion.with(mContext) //Context
                .load("POST","https://login-server.example/auth_login/auth_game/") //URL
                .setTimeout(15000) //設定讀取API逾時
                .setBodyParameters(params) //上傳的參數
                .asString()
                .setCallback(new FutureCallback<String>() {
                    public void onCompleted(Exception e, String result)
                    {
                        try{
                            // Rethrowing the transport error sends it to the catch blocks at the
                            // end, which choose the dialog text by exception type.
                            if (e != null) throw e;
                            JSONObject obj = new JSONObject(result);
                            String auth = obj.getString("auth");
                            // auth must be numeric text. A non-number throws
                            // NumberFormatException, which ends in the generic error dialog.
                            if (Integer.valueOf(auth) == 1){
                                JSONObject data = obj.getJSONObject("desc");
                                // Type 4 stores the account under unsuffixed keys, sets SDK_LOGIN
                                // and LoginType, logs its own sign_up event, broadcasts success
                                // and finishes the Activity. finish() does not stop this method,
                                // so the shared steps below still run for type 4.
                                if (LoginType == 4) { // FB 登入
                                    /* 儲存 SettingFile */
                                    Guid = "G." + data.getString("Guid");
                                    // Each put is committed separately, so every key is written
                                    // synchronously before the next line runs.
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
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("登入")
                                            .setAction("FB登入成功")
                                            .build());
                                    mTracker.setScreenName(null);
                                    settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                                    Log.d("","綁定:"+data.getString("AccWSGFlag"));
                                    settings.edit().putBoolean("SDK_LOGIN", true).commit();
                                    settings.edit().putInt("LoginType", LoginType).commit();
                                    mFirebaseAnalytics.setUserId(data.getString("Uid"));

                                    Bundle bundle = new Bundle();
                                    bundle.putString("sign_up_method","Facebook");
                                    mFirebaseAnalytics.logEvent("sign_up", bundle);

                                    Intent intent = new Intent();
                                    intent.putExtra("Guid",Guid);
                                    intent.putExtra("Token",data.getString("Token"));
                                    intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS);
                                    intent.setPackage(mContext.getPackageName());
                                    mContext.sendBroadcast(intent);
                                    ((Activity) mContext).finish();

                                }
                                // Types 0, 3 and 6 share the "_0" key set, so a later login of any
                                // of them overwrites the account saved by the others.
                                if (LoginType == 0 || LoginType == 3 || LoginType == 6) { // 馬上玩 登入
                                    /* 儲存 SettingFile */
                                    Guid = "G." + data.getString("Guid");
                                    settings.edit().putString("Uid_0", data.getString("Uid")).commit();
                                    settings.edit().putString("Guid_0", Guid).commit();
                                    settings.edit().putString("AccID_0", data.getString("AccID")).commit();
                                    settings.edit().putString("SGAccID_0", data.getString("SGAccID")).commit();
                                    settings.edit().putString("RecoveryID_0", data.getString("RecoveryID")).commit();
                                    settings.edit().putString("Token_0", data.getString("Token")).commit();
                                    settings.edit().putString("ProjectID_0", data.getString("ProjectID")).commit();
                                    settings.edit().putString("CreateDate_0", data.getString("CreateDate")).commit();
                                    settings.edit().putString("LastLogin_0", data.getString("LastLogin")).commit();

                                    settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();

                                    mTracker.setScreenName("SDKLogin start");
                                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("登入")
                                            .setAction("馬上玩登入成功")
                                            .build());
                                    mTracker.setScreenName(null);



                                }
                                // Type 7 keeps its own "_7" keys. The AccID_7 saved here is what
                                // turns the next type 7 request into type 3.
                                if (LoginType == 7) { // 手機 登入
                                    /* 儲存 SettingFile */
                                    Guid = "G." + data.getString("Guid");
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
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("登入")
                                            .setAction("手機登入成功")
                                            .build());
                                    mTracker.setScreenName(null);
                                }

                                // This part runs for every successful login, including types with
                                // no branch above.
                                mFirebaseAnalytics.setUserId(data.getString("Uid"));
                                Bundle bundle = new Bundle();
                                if(LoginType==7){
                                    bundle.putString("sign_up_method","PhoneLogin");
                                }else{
                                    bundle.putString("sign_up_method","InstantLogin");
                                }
                                if(LoginType!=4){ // FB 登入已記錄
                                    mFirebaseAnalytics.logEvent("sign_up", bundle);
                                }
                                mTracker.set("&uid", data.getString("Uid"));
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("Account").setAction("User Sign In").build());
                                // The Float_ flags are read from the response for every type. If
                                // one is missing, JSONException is thrown after the earlier keys
                                // have already been saved.
                                settings.edit().putString("Float_Acc", data.getString("Float_Acc")).commit();
                                settings.edit().putString("Float_Order", data.getString("Float_Order")).commit();
                                settings.edit().putString("Float_Service", data.getString("Float_Service")).commit();
                                settings.edit().putString("Float_Fans", data.getString("Float_Fans")).commit();
                                settings.edit().putString("Float_News", data.getString("Float_News")).commit();
                                settings.edit().putString("Float_Award", data.getString("Float_Award")).commit();
                                settings.edit().putBoolean("SDK_LOGIN", true).commit();
                                settings.edit().putInt("LoginType", LoginType).commit();

                                // Type 0 passes Uid, RecoveryID, Guid and Token to InstantLogin
                                // instead of broadcasting. Types 3, 6 and 7 broadcast the success
                                // action, limited to this app's package. Any other type, type 4
                                // included, starts nothing here.
                                if (LoginType == 0) {
                                    Intent intent = new Intent();
                                    intent.putExtra("Uid",data.getString("Uid"));
                                    intent.putExtra("RecoveryID",data.getString("RecoveryID"));
                                    intent.putExtra("Guid",Guid);
                                    intent.putExtra("Token",data.getString("Token"));
                                    intent.setClass(mContext, InstantLogin.class);
                                    mContext.startActivity(intent);
                                    ((Activity) mContext).finish();
                                } else if (LoginType == 3 || LoginType == 6 || LoginType == 7) {
                                    Intent intent = new Intent();
                                    intent.putExtra("Guid",Guid);
                                    intent.putExtra("Token",data.getString("Token"));
                                    intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS);
                                    intent.setPackage(mContext.getPackageName());
                                    mContext.sendBroadcast(intent);
                                    ((Activity) mContext).finish();
                                }

                            }else {
                                // When auth is not 1, the server's desc is broadcast with the
                                // error action and also shown in a dialog.
                                settings.edit().putBoolean("SDK_LOGIN", false).commit();

                                String desc = obj.getString("desc");
                                Intent intent = new Intent();
                                intent.putExtra("desc",desc);
                                intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_ERROR);
                                mContext.sendBroadcast(intent);
                                alertDialog("平台登入",desc);
                            }


                        }catch (JSONException exc){
                            // Reached for a malformed body or any missing field, including fields
                            // read after some preferences were already written.
                            alertDialog("平台登入","資料庫讀取資料錯誤");
                            FirebaseCrash.log(exc.getMessage());
                        }
                        catch (Exception E){
                            FirebaseCrash.log(E.getMessage());
                            // The dialog text is chosen by exception class: timeout, connection
                            // failure, or anything else.
                            if(E instanceof TimeoutException){
                                Log.d("","Error:"+E.getLocalizedMessage());
                                alertDialog("平台登入","連線逾時，請確認您的網路狀態再重新嘗試");
                            }else if(E instanceof ConnectException){
                                Log.d("","Error:"+E.getLocalizedMessage());
                                alertDialog("平台登入","連線失敗，請確認您的網路狀態再重新嘗試");
                            }else{
                                Log.d("","Error:"+E.getLocalizedMessage());
                                alertDialog("平台登入","平台登入錯誤");
                            }
                        }
                    }
                });
        return APIresult;
    }

    /**
     * Broadcast action names for login success and failure. Only the success broadcast is limited
     * to the app's own package.
     */
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS = "com.dordetorSDK.SDK_LOGIN_SUCCESS";
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_ERROR = "com.dordetorSDK.SDK_LOGIN_ERROR";

    /**
     * Returns the lowercase hex MD5 of s, encoded with the platform default charset, or "" if
     * hashing fails. Each byte is formatted as two uppercase hex digits and then lowercased, so
     * 0x0A becomes "0a" and a successful result is 32 characters long.
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            return hexString.toString().toLowerCase();
        }catch(Exception e){
            FirebaseCrash.log(e.getMessage());
            return "";
        }
    }

    /**
     * For manufacturer "acme" and model "acme X1", the model starts with the manufacturer, so the
     * result is "Acme X1". For model "X1", the result is "Acme" + " " + "X1". The prefix check is
     * case-sensitive.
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
     * Uppercases only the first character and leaves the rest as given. Null or empty input gives
     * "".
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
     * Shows a dialog with one OK button whose listener does nothing, so tapping it only dismisses
     * the dialog. mContext must be able to host a dialog.
     */
    private void alertDialog(String title,String message){

        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mContext);
        MyAlertDialog.setTitle(title);
        MyAlertDialog.setMessage(message);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        MyAlertDialog.setNeutralButton("OK",OkClick);
        MyAlertDialog.show();
    }
}
