/*
 * Runs a phone-number login or account-binding screen inside a full-screen, dialog-like activity.
 * onCreate reads the GameID and Bind extras, wires the views, and derives the SDK and APK version
 * strings that later requests send. The verify button asks the server to send a code and starts a
 * 120-second countdown. The login button either logs in with login type 7 or binds the phone to
 * the current account, depending on the Bind extra. Both paths share the countrycode set by the
 * spinner, the url field, and the "Preference" SharedPreferences, where login results are written
 * and where the binding path reads the current account's Uid, AccID and Token.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLogin extends Activity {
    private SharedPreferences        settings;



    /**
     * Read once when the instance is created; each request method uses it to choose between the
     * test endpoint and the production endpoint.
     */
    private boolean debugmod=AnalyticsApplication.getDebug();


    private int layout;


    private String GameID;
    /**
     * Taken from the "Bind" extra; it switches the back button's target, the login button's action
     * and the "Type" parameter sent when requesting a code.
     */
    private boolean bind;
    /**
     * Set only by a successful login, where three game IDs get a "G." prefix; it is then saved and
     * broadcast.
     */
    private String Guid;


    private EditText phonenumberfield;
    private EditText verification;
    private Button btnverify;
    private Button btnback;
    private Button btnlogin;
    private Spinner nationcode;

    /**
     * The handler and its runnable exist only after a code request succeeds, which is why
     * onDestroy checks handler for null.
     */
    private Handler handler;
    private Runnable countdown;
    private int time;


    /**
     * Dialing code sent as "Codes"; it stays 0 until the spinner listener's onItemSelected runs.
     */
    private int countrycode;
    private ArrayAdapter<String> nationList ;


    private String phonenumber;
    private String verifynumber;


    /**
     * Holds "G_" plus the app's versionCode, built at the end of onCreate.
     */
    private String apkVersion;
    private String sdkVersion;
    /**
     * Either "AccBind" or "Login", set at the start of each code request.
     */
    private String loginType;


    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Broadcast actions that tell the hosting game whether the login failed or succeeded.
     */
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_ERROR = "com.dordetorSDK.SDK_LOGIN_ERROR";
    private static final String MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS = "com.dordetorSDK.SDK_LOGIN_SUCCESS";

    /**
     * Overwritten by each request method before it builds its request, so it only ever holds the
     * endpoint of the latest call.
     */
    private String url;

    /**
     * Layout and view ids are resolved by name through getIdentifier, which returns 0 when no
     * resource has that name, so the host package must supply these names.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; the platform throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layout = getResources().getIdentifier("phonelogin_dialog", "layout", getPackageName());
        int back = getResources().getIdentifier("back", "id", getPackageName());
        int nationspinner = getResources().getIdentifier("nationspinner", "id", getPackageName());
        int phonefield = getResources().getIdentifier("phonefield", "id", getPackageName());
        int typeverification = getResources().getIdentifier("typeverification", "id", getPackageName());
        int verify = getResources().getIdentifier("verify", "id", getPackageName());
        int phonelogin = getResources().getIdentifier("phonelogin", "id", getPackageName());


        int spinnertext=getResources().getIdentifier("spinner", "layout", getPackageName());


        // The launching intent must carry extras; without them getExtras() returns null and the
        // next line throws.
        Bundle extras = getIntent().getExtras();
        GameID = extras.getString("GameID");
        bind = extras.getBoolean("Bind");

        // The cast requires the app's Application class to be AnalyticsApplication, otherwise it
        // throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getTracker(GameID);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        setContentView(layout);
        // With outside touches ignored and onBackPressed empty, the screen closes only through the
        // back button, a successful login, or the OK button of a successful bind.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btnback = (Button) findViewById(back);
        nationcode=(Spinner)findViewById(nationspinner) ;
        phonenumberfield=(EditText) findViewById(phonefield) ;
        verification=(EditText) findViewById(typeverification) ;
        btnverify=(Button) findViewById(verify) ;
        btnlogin=(Button) findViewById(phonelogin) ;





        // Going back opens the screen that launched this flow, AccountManager when binding and
        // sdk_login otherwise, and finishes this activity so it does not stay on the stack.
        btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(bind) {
                    Intent intent = new Intent();
                    intent.setClass(PhoneLogin.this, AccountManager.class);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent();
                    intent.setClass(PhoneLogin.this, sdk_login.class);
                    startActivity(intent);
                    finish();
                }
            }
        });


        // Spinner Drop down elements
        final String[] nation = { "台灣", "香港", "澳門" };
        // Creating adapter for spinner
        nationList = new ArrayAdapter<String>(this,spinnertext,nation);
        // Drop down layout style
        nationList.setDropDownViewResource(spinnertext);
        // attaching data adapter to spinner
        nationcode.setAdapter(nationList);
        // Selecting index 0 makes the first entry, dialing code 886, the one the listener reports.
        nationcode.setSelection(0);
        nationcode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view,int position, long arg3){

                // Re-selects the position the spinner already holds, so it changes nothing.
                nationcode.setSelection(position);

                // Positions follow the order of the nation array: 0 gives 886, 1 gives 852, 2
                // gives 853; reordering that array needs this mapping changed too.
                if(position == 0){

                    countrycode = 886;

                }else if(position == 1){

                    countrycode = 852;

                }else if(position == 2){

                    countrycode = 853;

                }
            }
            public void onNothingSelected(AdapterView<?> arg0){

            }
        });


        btnverify.setTextColor(Color.parseColor("#3c8cac"));
        btnverify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The code request reads the phone field and the current countrycode at click
                // time.
                getVerifycode();

            }
        });

        // Login sends the verification code as the password with login type 7; that 7 also selects
        // the "_7" preference keys written on success and read back by GetUID, GetAccID and
        // GetToken.
        btnlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(bind){
                    if(phonenumberfield.getText()!=null && verification.getText()!=null) {
                        phonenumber = phonenumberfield.getText().toString();
                        verifynumber = verification.getText().toString();
                        doBindSetup(phonenumber,verifynumber,"MobilePhone");
                    }
                }else {
                    if(phonenumberfield.getText()!=null && verification.getText()!=null) {
                        phonenumber = phonenumberfield.getText().toString();
                        verifynumber = verification.getText().toString();
                        sendphoneLogin(phonenumber, 7, verifynumber, "");
                    }
                }
            }
        });





        // Expects "Version" in the form "<prefix>:<version>_<rest>". For example, "sdk:1.2_x"
        // splits on "_" into "sdk:1.2", and then on ":" to give "1.2". A stored value without ":"
        // makes splits[1] throw, so the preference must be written before this activity starts.
        settings       = getSharedPreferences("Preference", MODE_PRIVATE);
        sdkVersion = settings.getString("Version", "");
        String[] splits = sdkVersion.split("_");
        String vertmp = splits[0];
        splits = vertmp.split(":");
        sdkVersion = splits[1];

        // If the package lookup fails the code stays 0 and the APK version becomes "G_0".
        int appvercode =0;
        PackageManager manager = this.getPackageManager();
        try {
            appvercode = manager.getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        apkVersion = "G_"+appvercode;

    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    /**
     * Removing the pending countdown stops the runnable from touching the button after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(countdown);
        }
    }
    /**
     * Left empty so the system back key does nothing; the on-screen back button is the way out.
     */
    @Override
    public void onBackPressed() {

    }



    /**
     * Posts the request type, GameID, dialing code and phone number with a 15-second timeout. A
     * reply whose "auth" is "1" starts the countdown; any other value shows the server's "desc" in
     * a dialog.
     */
    private void getVerifycode(){

        if(bind){
            loginType = "AccBind";
        }else{
            loginType = "Login";
        }

        phonenumber = phonenumberfield.getText().toString();


        if(debugmod){
            url = "https://api-test.sdkhost.example/auth_sdk/sendPhoneAuth/";
        }else{
            url = "https://api.sdkhost.example/auth_sdk/sendPhoneAuth/";
        }


        final Builders.Any.U request = Ion.with(this)
                .load("POST", url)
                .setTimeout(15000)
                .setBodyParameter("Type", loginType)
                .setBodyParameter("GameID",GameID)
                .setBodyParameter("Codes",String.valueOf(countrycode))
                .setBodyParameter("Phone",phonenumber);


        request.asString()
                .setCallback(new FutureCallback< String >() {

                    public void onCompleted(Exception e, String result) {
                        try {

                            // On a network failure the result is null and parsing throws, so every
                            // failure, including bad JSON or a missing key, ends in the catch's
                            // generic dialog.
                            JSONObject obj = new JSONObject(result);
                            String auth = obj.getString("auth");
                            String desc = obj.getString("desc");

                            int ResultAuth = Integer.valueOf(auth);
                            if(ResultAuth == 1) {


                                // The countdown starts at 120. The first run shows "119s", and
                                // each later run a second apart shows one less. When time reaches
                                // 1, the label and clickability are restored and removeCallbacks
                                // cancels the post that was just queued above, so the loop stops
                                // after about 118 seconds.
                                time = 120;
                                handler = new Handler();
                                countdown = new Runnable() {
                                    public void run() {
                                        time--;
                                        btnverify.setText(time+"s");
                                        // Reapplied on every tick so the button cannot be pressed
                                        // while the countdown runs.
                                        btnverify.setClickable(false);
                                        handler.postDelayed(this, 1000);
                                        if (time == 1) {
                                            btnverify.setText("獲得驗證碼");
                                            btnverify.setClickable(true);
                                            handler.removeCallbacks(countdown);
                                        }
                                    }
                                };
                                handler.post(countdown);

                            }else{
                                Log.d("SDK"," desc = "+ desc);
                                showDialog("手機登入",desc);
                            }




                        } catch (Exception e1) {
                            showDialog("手機登入", "錯誤:取得驗證碼出現錯誤");
                        }
                    }
                });


    }




    /**
     * AccID is the phone number, Pwd the verification code, and Email is passed empty. The request
     * is signed with an MD5 over several fields and a timestamp in seconds.
     */
    private void sendphoneLogin(final String AccID, final int LoginType, String Pwd, String Email){

        long unixTime = System.currentTimeMillis() / 1000L;
        String phoneModel = getDeviceName();




        // Encoded before being placed in the form, so a model such as "Acme X1" is sent as
        // "Acme+X1".
        phoneModel = URLEncoder.encode(phoneModel);
        String PhoneID = "";
        PhoneID = URLEncoder.encode(PhoneID);
        String OSVersion = Build.VERSION.RELEASE;
        String Password = URLEncoder.encode(Pwd);

        // The server must rebuild this string in the same order: AccID, encoded password,
        // timestamp, GameID, key, login type. Changing the order or the encoding of any part
        // breaks the signature. The password is signed in the same encoded form that is sent as
        // Pwd.
        String s = AccID+Password+String.valueOf(unixTime)+GameID+"YOUR_SIGN_KEY"+String.valueOf(LoginType);
        String strMD5 = md5(s);

        // The dialing code goes inside a JSON string in the Desc parameter, e.g. {"Codes":886}.
        final JSONObject json = new JSONObject();
        try {
            json.put("Codes", countrycode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String desc = json.toString();


        if(debugmod){
            url = "https://api-test.sdkhost.example/auth_login/auth_game/";
        }else{
            url = "https://api.sdkhost.example/auth_login/auth_game/";
        }

        final Builders.Any.U request = Ion.with(this)
                .load("POST", url)
                .setTimeout(15000)
                .setBodyParameter("LoginType", String.valueOf(LoginType))
                .setBodyParameter("AccID", AccID)
                .setBodyParameter("Pwd",Password)
                .setBodyParameter("GameID",GameID)
                .setBodyParameter("SdkNo",sdkVersion)
                .setBodyParameter("ApkNo",apkVersion)
                .setBodyParameter("timecall",String.valueOf(unixTime))
                .setBodyParameter("Email",Email)
                .setBodyParameter("sign",strMD5)
                .setBodyParameter("PhoneID",PhoneID)
                .setBodyParameter("PhoneModel",phoneModel)
                .setBodyParameter("OsVersion",OSVersion)
                .setBodyParameter("Desc",desc);

        request.asString()
                .setCallback(new FutureCallback<String>() {

                    public void onCompleted(Exception e, String result) {
                        try {
                            // Rethrowing Ion's failure sends it to the typed catch blocks below,
                            // so timeouts and refused connections get their own messages.
                            if (e != null) {
                                throw e;
                            }
                            JSONObject obj = new JSONObject(result);
                            String auth = obj.getString("auth");
                            int ResultAuth = Integer.valueOf(auth);
                            if(ResultAuth == 1) {
                                // On success "desc" holds a nested object with the account data,
                                // while on failure it is a plain message string.
                                JSONObject data = obj.getJSONObject("desc");
                                Log.d("","login data received");
                                SharedPreferences settings= getSharedPreferences("Preference",MODE_PRIVATE);
                                settings.edit().putInt("LoginType", LoginType).commit();

                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put("login_mobile", "login_mobile");
                                AppsFlyerLib.getInstance().trackEvent(PhoneLogin.this,"login_mobile",eventValue);

                                Map<String, Object> eventValuetotal = new HashMap<String, Object>();
                                eventValuetotal.put("login_total", "login_total");
                                AppsFlyerLib.getInstance().trackEvent(PhoneLogin.this,"login_total",eventValuetotal);


                                AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));
                                // For these three game IDs the Guid is prefixed, e.g. "123"
                                // becomes "G.123"; the prefixed value is both stored and
                                // broadcast.
                                if(GameID.equals("NAK")||GameID.equals("NAP")||GameID.equals("NAO")) {

                                    Guid = "G."+data.getString("Guid");

                                }else{

                                    Guid = data.getString("Guid");

                                }
                                // Each key is committed separately, and getString throws
                                // JSONException for a missing key. That lands in the "database
                                // read" dialog with the earlier keys already saved and no
                                // broadcast sent.
                                settings.edit().putString("Uid_7", data.getString("Uid")).commit();
                                settings.edit().putString("Guid_7", Guid).commit();
                                settings.edit().putString("AccID_7", data.getString("AccID")).commit();
                                settings.edit().putString("SGAccID_7", data.getString("SGAccID")).commit();
                                settings.edit().putString("RecoveryID_7", data.getString("RecoveryID")).commit();
                                settings.edit().putString("Token_7", data.getString("Token")).commit();
                                settings.edit().putString("ProjectID_7", data.getString("ProjectID")).commit();
                                settings.edit().putString("CreateDate_7", data.getString("CreateDate")).commit();
                                settings.edit().putString("LastLogin_7", data.getString("LastLogin")).commit();


                                //Google 分析內容
                                mTracker.setScreenName("SDKLogin start");
                                // Send view hit
                                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                // Add event
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("登入").setAction("手機登入成功").build());
                                // set FireBase Analytics event;


                                mFirebaseAnalytics.setUserId(data.getString("Uid"));
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD,"PhoneLogin");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP,bundle);


                                mTracker.set("&uid",data.getString("Uid"));
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("Account").setAction("User Sign In").build());

                                // These keys carry no "_7" suffix, so any login type that writes
                                // them shares them.
                                settings.edit().putString("Float_Acc", data.getString("Float_Acc")).commit();
                                settings.edit().putString("Float_Order", data.getString("Float_Order")).commit();
                                settings.edit().putString("Float_Service", data.getString("Float_Service")).commit();
                                settings.edit().putString("Float_Fans", data.getString("Float_Fans")).commit();
                                settings.edit().putString("Float_News", data.getString("Float_News")).commit();
                                settings.edit().putString("Float_Award", data.getString("Float_Award")).commit();
                                settings.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).commit();


                                settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                                Log.e("SDK PHONELOGIN:","綁定:"+ data.getString("AccWSGFlag"));
                                // Marks the SDK as logged in; the failure branch sets it back to
                                // false.
                                settings.edit().putBoolean("SDK_LOGIN", true).commit();
                                settings.edit().putInt("LoginType", LoginType).commit();

                                // optString yields "" both for a missing key and for an empty
                                // value, and either case is stored as "0".
                                if ("".equals(data.optString("PartnerName"))) {
                                    settings.edit().putString("PartnerName", "0").commit();
                                }else {
                                    settings.edit().putString("PartnerName", data.getString("PartnerName")).commit();
                                }

                                //Add Game Callback notify binder
                                Intent intent = new Intent();
                                // setPackage limits the success broadcast to receivers in this
                                // app; it carries the possibly prefixed Guid and the Token.
                                intent.putExtra("Guid",Guid);
                                intent.putExtra("Token",data.getString("Token"));
                                intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS);
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);

                                // Closing here returns control to the game only after all state is
                                // saved and the broadcast is sent.
                                finish();

                            }else {
                                // The failure path reports the server's message by broadcast and
                                // dialog but leaves the screen open so the user can retry.
                                SharedPreferences settings= getSharedPreferences("Preference",MODE_PRIVATE);
                                settings.edit().putBoolean("SDK_LOGIN", false).commit();
                                String desc = obj.getString("desc");
                                Log.d("","SDK Login Error:" + desc);

                                //Add Game Callback notify binder
                                Intent intent = new Intent();
                                intent.putExtra("desc",desc);
                                intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_ERROR);
                                sendBroadcast(intent);

                                showDialog("平台登入", desc);
                            }

                        } catch (JSONException e1) {
                            // JSONException is caught first, so a malformed reply or a missing
                            // field shows this message rather than the generic one.
                            showDialog("平台登入", "資料庫讀取資料錯誤");
                        }catch (Exception ex){
                            if(ex instanceof TimeoutException){
                                showDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
                            }else if(ex instanceof ConnectException){
                                Log.d("","Error:"+ ex.getLocalizedMessage());
                                showDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
                            }else{
                                Log.d("","Error:"+ ex.getLocalizedMessage());
                                showDialog("平台登入", "平台登入錯誤");

                            }
                        }
                    }
                });


    }


    /**
     * The current account is identified by the Uid, AccID and Token stored for the last login
     * type. The phone number goes as BindUid, and the code travels inside the Desc JSON with
     * PartID "MobilePhone". No timeout is set, so Ion's default applies.
     */
    private void doBindSetup(final String phonenumber, final String verifynumber, final String PartID)
    {

        String Uid = GetUID();
        String AccID = GetAccID();
        String Token = GetToken();


        long unixTime = System.currentTimeMillis() / 1000L;

        // AccID is encoded before signing and sent in that same encoded form, so the signature
        // matches the parameter.
        AccID = URLEncoder.encode(AccID);
        // The field order here differs from the login signature: AccID, Uid, key, timestamp,
        // Token.
        String s = AccID + Uid + "YOUR_SIGN_KEY" + String.valueOf(unixTime) + Token;
        String strMD5 = md5(s);

        final JSONObject json = new JSONObject();
        try {
            json.put("Codes", countrycode);
            json.put("AuthCodes", verifynumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String desc = json.toString();



        if(debugmod){
            url = "https://api-test.sdkhost.example/auth_sdk/accBind/";
        }else{
            url = "https://api.sdkhost.example/auth_sdk/accBind/";
        }


        final Builders.Any.U request = Ion.with(this)
                .load("POST", url)
                .setBodyParameter("AccID", AccID)
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("Token", Token)
                .setBodyParameter("timecall",String.valueOf(unixTime))
                .setBodyParameter("GameID",GameID)
                .setBodyParameter("BindUid",phonenumber)
                .setBodyParameter("PartID", PartID)
                .setBodyParameter("sign",strMD5)
                .setBodyParameter("Desc",desc);



        request.asString()
                .setCallback(
                        new FutureCallback< String >() {

                            public void onCompleted(Exception e, String result) {
                                try{

                                    JSONObject obj = new JSONObject(result);
                                    String auth = obj.getString("auth");
                                    // Read as a string first so the failure branch can show it;
                                    // the success branch then replaces it with its own text.
                                    String desc = obj.getString("desc");
                                    int ResultAuth = Integer.valueOf(auth);

                                    if(ResultAuth == 1) {

                                        JSONObject data = obj.getJSONObject("desc");
                                        String AccWSGFlag = data.getString("AccWSGFlag");
                                        String SGAccID = data.getString("SGAccID");
                                        // Uses the settings field from onCreate and stores to
                                        // unsuffixed keys, unlike the "_7" keys written by login.
                                        settings.edit().putString("SGAccID", data.getString("SGAccID")).commit();
                                        settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();

                                        // As in login, a missing or empty PartnerName is stored as
                                        // "0".
                                        if ("".equals(data.optString("PartnerName"))) {
                                            settings.edit().putString("PartnerName", "0").commit();
                                        } else {
                                            settings.edit().putString("PartnerName", data.getString("PartnerName")).commit();
                                        }
                                        desc = "手機門號綁定成功";

                                        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(PhoneLogin.this);
                                        MyAlertDialog.setTitle("帳號綁定");
                                        MyAlertDialog.setMessage(desc);
                                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only a successful bind closes the screen, and only
                                                // once the user presses OK.
                                                finish();
                                            }
                                        };
                                        MyAlertDialog.setNeutralButton("OK", OkClick);
                                        MyAlertDialog.show();

                                    }else{
                                        Log.d("SDK_BIND","desc = "+ desc);

                                        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(PhoneLogin.this);
                                        MyAlertDialog.setTitle("帳號綁定");
                                        MyAlertDialog.setMessage(desc);
                                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {}
                                        };
                                        MyAlertDialog.setNeutralButton("OK", OkClick);
                                        MyAlertDialog.show();

                                    }

                                }catch(Exception ex){

                                    Log.d("","Error:"+ ex.getLocalizedMessage());
                                    String errorDesc = "錯誤:帳號綁定錯誤";
                                    AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(PhoneLogin.this);
                                    MyAlertDialog.setTitle("帳號綁定");
                                    MyAlertDialog.setMessage(errorDesc);
                                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {}
                                    };
                                    MyAlertDialog.setNeutralButton("OK", OkClick);
                                    MyAlertDialog.show();

                                }

                            }

                        });

    }










    // 設備類型
    private String getDeviceName() {
        // Avoids repeating the brand: manufacturer "acme" with model "acme X1" gives "Acme X1",
        // while model "X1" gives "Acme X1" as well.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    // 將字串的第一個字母改為大寫
    private String capitalize(String s) {
        // Null or empty input returns "" instead of throwing on charAt.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is changed and the rest is kept as is, e.g. "acme" becomes
            // "Acme".
            return Character.toUpperCase(first) + s.substring(1);
        }
    }



    /**
     * The key depends on the stored LoginType: 4 uses "Uid", 7 uses "Uid_7", and any other value,
     * including the default 0, uses "Uid_0". A missing key yields "".
     */
    private String GetUID(){
        String Uid;
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4) {
            Uid = settings.getString("Uid", "");
        } else if (LoginType == 7) {
            Uid = settings.getString("Uid_7", "");
        } else {
            Uid = settings.getString("Uid_0", "");
        }
        return Uid;

    }
    /**
     * Follows the same LoginType-to-key mapping as GetUID, with the "AccID" keys.
     */
    private String GetAccID(){

        String AccID;
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);

        if (LoginType == 4) {
            AccID = settings.getString("AccID", "");
        } else if (LoginType == 7) {
            AccID = settings.getString("AccID_7", "");
        } else {
            AccID = settings.getString("AccID_0", "");
        }
        return AccID;
    }
    /**
     * Follows the same LoginType-to-key mapping as GetUID, with the "Token" keys; binding signs
     * and sends this value.
     */
    private String GetToken(){
        String Token;
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4) {
            Token = settings.getString("Token", "");
        } else if (LoginType == 7) {
            Token = settings.getString("Token_7", "");
        } else {
            Token = settings.getString("Token_0", "");
        }

        return Token;
    }


    /**
     * Hashes the string's bytes in the platform default charset and writes each byte as two hex
     * digits. A negative byte is formatted as unsigned, so -1 gives "FF". The result is
     * lowercased, giving 32 characters.
     */
    private static final String md5(final String toEncrypt) {
        String re_md5 = "";
        try
        {
            MessageDigest digest = java.security.MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++)
            {
                sb.append(String.format("%02X", bytes[i]));
            }
            re_md5 = sb.toString().toLowerCase();
        }catch (Exception exception){
        }
        return re_md5;
    }

    /**
     * The dialog cannot be cancelled, so only OK dismisses it, and OK does nothing else, leaving
     * the activity open.
     */
    private void showDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }


}
