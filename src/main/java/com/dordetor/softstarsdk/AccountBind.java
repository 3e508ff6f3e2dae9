/*
 * Lets a signed-in player link a Facebook account to their game account, with a second route to
 * phone binding for some games. Tapping the Facebook button registers a login callback, starts a
 * Facebook login asking for public_profile and email, fetches the user's id and email with a Graph
 * "me" request, saves them to the "Preference" shared preferences, then posts a signed bind
 * request to the account server through Ion. A successful reply stores the binding fields that
 * AccountManager reads to show the bound state. Facebook results come back through
 * onActivityResult, which forwards them to the CallbackManager created on the button tap. Close
 * and phone binding hand off to AccountManager or PhoneLogin and finish this screen.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public class AccountBind extends Activity {
    private int layout;
    private String GameID;
    /**
     * Server endpoint, picked again on every doFBSetup call from the debug flag.
     */
    private String url;
    private Button btnFBbind,btnPhonebind,close;
    private SharedPreferences settings;
    /**
     * Stays null until the Facebook button is first tapped, so onActivityResult must check it
     * before forwarding.
     */
    private CallbackManager callbackManager = null;
    private LoginManager loginManager;
    /**
     * Read once when the activity object is built, so AnalyticsApplication.setDebug must be called
     * before this screen opens for the test endpoint to be used.
     */
    private boolean debugmod = AnalyticsApplication.getDebug();

    /**
     * Sets up a full-screen, title-less, transparent window that ignores touches outside it, looks
     * up views by name through getIdentifier, and wires the three buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layout = this.getResources().getIdentifier("accountbind", "layout", this.getPackageName());
        setContentView(layout);
        this.setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int FBbind=this.getResources().getIdentifier("btnFBbind", "id", this.getPackageName());
        int Phonebind=this.getResources().getIdentifier("btnPhonebind", "id", this.getPackageName());
        int btnclose=this.getResources().getIdentifier("close", "id", this.getPackageName());
        btnFBbind=(Button)findViewById(FBbind);
        btnPhonebind=(Button)findViewById(Phonebind);
        close=(Button)findViewById(btnclose);
        settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        // An empty GameID matches none of the codes below, so the phone button keeps the
        // visibility set in the layout.
        GameID = settings.getString("GameID", "");
        // The phone bind button is made visible only for these six GameID values.
        if (GameID.equals("NAF") || GameID.equals("NAK") || GameID.equals("TST") || GameID.equals("NAN") || GameID.equals("NAP") || GameID.equals("NAO")) {
            btnPhonebind.setVisibility(View.VISIBLE);
        }

        btnFBbind.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                SharedPreferences settings=getSharedPreferences("Preference", MODE_PRIVATE);
                // PartID is saved before the login starts, so it is already set even if the login
                // is later cancelled or fails.
                settings.edit().putString("PartID", "FaceBook").commit();
                // Each tap makes a new CallbackManager and registers a fresh callback on the
                // shared LoginManager; the registration has to happen before
                // logInWithReadPermissions below so the result has a receiver.
                callbackManager= CallbackManager.Factory.create();
                loginManager=LoginManager.getInstance();
                loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    public void onSuccess(LoginResult loginResult) {
                        // On login success the token is used for a Graph "me" request; the bind
                        // call happens only inside its completion, after the Facebook id is known.
                        GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                String errorDesc;
                                AlertDialog.Builder MyAlertDialog;
                                DialogInterface.OnClickListener OkClick;
                                // A Graph error only shows a dialog with the error code, sub-code
                                // and message; nothing is stored and no bind request is sent.
                                if (response.getError() != null) {
                                    int errorCode = response.getError().getErrorCode();
                                    int subErrorCode = response.getError().getSubErrorCode();
                                    String errorMessage = response.getError().getErrorMessage();
                                    errorDesc="錯誤:CC:"+errorCode+",SC:"+subErrorCode+",Message:"+errorMessage;
                                    MyAlertDialog = new android.app.AlertDialog.Builder(AccountBind.this);
                                    MyAlertDialog.setTitle("Facebook登入");
                                    MyAlertDialog.setMessage(errorDesc);
                                    OkClick = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {}
                                    };
                                    MyAlertDialog.setNeutralButton("OK",OkClick);
                                    MyAlertDialog.show();
                                }else{
                                    Log.d("SDK_BIND", "onCompleted FBID");
                                    // optString returns an empty string for a missing field, so a
                                    // user without a shared email is stored with an empty FBEmail
                                    // rather than failing.
                                    String email = object.optString("email");
                                    String FBID = object.optString("id");
                                    SharedPreferences settings=getSharedPreferences("Preference", MODE_PRIVATE);
                                    settings.edit().putString("FBID", FBID).commit();
                                    settings.edit().putString("FBEmail", email).commit();
                                    // The Facebook id becomes BindUid in the server request, and
                                    // "FaceBook" is sent as the PartID.
                                    doFBSetup(FBID, "FaceBook");
                                }
                            }
                        });
                        // The Graph request runs asynchronously; onSuccess returns right away and
                        // the result arrives in onCompleted.
                        request.executeAsync();

                    }



                    // Cancelling only shows an alert; the PartID written before the login stays
                    // stored.
                    public void onCancel() {
                        Log.d("SDK_BIND", "FB Login onCancel");
                        String errorDesc="取消";
                        AlertDialog.Builder MyAlertDialog = new android.app.AlertDialog.Builder(AccountBind.this);
                        MyAlertDialog.setTitle("Facebook登入");
                        MyAlertDialog.setMessage(errorDesc);
                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        };
                        MyAlertDialog.setNeutralButton("OK",OkClick);
                        MyAlertDialog.show();
                    }
                    public void onError(FacebookException exception) {
                        Log.d("SDK_BIND", "FB Login onError");
                        // After an authorization error the current Facebook session is logged out
                        // if one exists, so the next tap starts a clean login, which is what the
                        // message asks the user to do.
                        if (exception instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }
                        }
                        String errorDesc="您已登入不同facebook帳號，請再按一次FB帳號綁定。";
                        AlertDialog.Builder MyAlertDialog = new android.app.AlertDialog.Builder(AccountBind.this);
                        MyAlertDialog.setTitle("Facebook登入");
                        MyAlertDialog.setMessage(errorDesc);
                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        };
                        MyAlertDialog.setNeutralButton("OK",OkClick);
                        MyAlertDialog.show();
                    }
                });
                Collection<String> permissions = Arrays.asList("public_profile", "email");
                loginManager.logInWithReadPermissions(AccountBind.this,permissions);
            }
        });
        // Hands off to PhoneLogin with the GameID and Bind=true so it runs in binding mode, then
        // closes this screen.
        btnPhonebind.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("GameID", GameID);
                intent.putExtra("Bind",true);
                intent.setClass(AccountBind.this, PhoneLogin.class);
                startActivity(intent);
                AccountBind.this.finish();
            }
        });
        // Returns to AccountManager by starting it again and finishing this screen.
        close.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(AccountBind.this,AccountManager.class);
                startActivity(intent);
                AccountBind.this.finish();
            }
        });
    }

    /**
     * Posts the bind request for the given partner id. The game account id, uid and token come
     * from shared preferences by login type, and a sign value is computed from them, a key and the
     * current time in seconds. The JSON reply decides between storing the new binding and showing
     * the server's message.
     */
    private void doFBSetup(final String fbid , final String PartID) {
        String Uid                          = GetUID();
        String AccID                        = GetAccID();
        String Token                        = GetToken();

        // Seconds since the epoch; for example 5000123 ms divides to 5000, and the same value is
        // both signed and sent as timecall.
        long unixTime = System.currentTimeMillis() / 1000L;
        // The account id is URL-encoded before it is signed and sent, so the server must check the
        // sign against the encoded form; for example "a b" becomes "a+b".
        AccID = URLEncoder.encode(AccID);
        // The order of the parts is fixed: encoded AccID, Uid, key, time, Token; changing it
        // changes the sign the server expects.
        String Str                          = AccID+Uid + "YOUR_SIGN_KEY" + String.valueOf(unixTime)+Token;
        String sign                         = md5(Str);
				if (debugmod) {
            url = "https://auth-test.example/auth_sdk/accBind/";		//for test
        } else {
            url = "https://auth.example/auth_sdk/accBind/";
        }

        Ion.with(this)
            .load("POST", url)
						.setBodyParameter("AccID", AccID)
            .setBodyParameter("Uid", Uid)
            .setBodyParameter("Token", Token)
            .setBodyParameter("timecall", String.valueOf(unixTime))
            .setBodyParameter("GameID", GameID)
            .setBodyParameter("BindUid", fbid)
            .setBodyParameter("PartID", PartID)
            .setBodyParameter("sign", sign)
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    String auth;
                    String desc;
                    try {
                        // The reply must be JSON with "auth" and "desc"; a missing key, text that
                        // is not JSON, or an auth that is not an integer all fall into the catch
                        // and show the generic error.
                        JSONObject obj=new JSONObject(result);
                        auth=obj.getString("auth");
                        desc=obj.getString("desc");
                        // auth equal to 1 means success, and desc is then an object holding the
                        // binding data rather than a message string.
                        if(Integer.valueOf(auth)==1)
                        {
                            JSONObject data=obj.getJSONObject("desc");
                            // getString throws when a key is absent, so a success reply without
                            // AccWSGFlag or SGAccID is handled by the catch.
                            data.getString("AccWSGFlag");
                            data.getString("SGAccID");
                            SharedPreferences settings=getSharedPreferences("Preference", MODE_PRIVATE);
                            settings.edit().putString("SGAccID", data.getString("SGAccID")).commit();
                            settings.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                            // A missing or empty PartnerName is stored as "0", which
                            // AccountManager reads as a binding with no partner name to show.
                            if ("".equals(data.optString("PartnerName"))){
                                settings.edit().putString("PartnerName", "0").commit();
                            } else {
                                settings.edit().putString("PartnerName", data.getString("PartnerName")).commit();
                            }
                            desc="Facebook綁定成功";
                            AlertDialog.Builder MyAlertDialog = new android.app.AlertDialog.Builder(AccountBind.this);
                            MyAlertDialog.setTitle("帳號綁定");
                            MyAlertDialog.setMessage(desc);
                            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            };
                            MyAlertDialog.setNeutralButton("OK",OkClick);
                            MyAlertDialog.show();
                        }else{
                            AlertDialog.Builder MyAlertDialog = new android.app.AlertDialog.Builder(AccountBind.this);
                            MyAlertDialog.setTitle("帳號綁定");
                            MyAlertDialog.setMessage(desc);
                            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which){
                                    LoginManager.getInstance().logOut();
                                }
                            };
                            MyAlertDialog.setNeutralButton("OK",OkClick);
                            MyAlertDialog.show();
                        }
                    }catch ( Exception ex){
                        Log.d("","Error:"+ex.getLocalizedMessage());
                        desc="錯誤:帳號綁定出現錯誤";
                        AlertDialog.Builder MyAlertDialog = new android.app.AlertDialog.Builder(AccountBind.this);
                        MyAlertDialog.setTitle("帳號綁定");
                        MyAlertDialog.setMessage(desc);
                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        };
                        MyAlertDialog.setNeutralButton("OK",OkClick);
                        MyAlertDialog.show();
                    }
                }
            });
    }

    /**
     * Chooses the stored uid by LoginType: 4 reads "Uid", 7 reads "Uid_7", and any other value,
     * including the default 0 when none is stored, reads "Uid_0". A missing key yields an empty
     * string.
     */
    private String GetUID(){
        String uID;
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4) {
            uID = settings.getString("Uid", "");
        } else if (LoginType == 7){
            uID = settings.getString("Uid_7", "");
        } else {
            uID = settings.getString("Uid_0", "");
        }
        return uID;
    }

    /**
     * Uses the same LoginType rule as GetUID: 4 reads "AccID", 7 reads "AccID_7", anything else
     * reads "AccID_0", with an empty string when absent.
     */
    private String GetAccID(){
        String AccID;
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4) {
            AccID = settings.getString("AccID", "");
        } else if (LoginType == 7){
            AccID = settings.getString("AccID_7", "");
        } else {
            AccID = settings.getString("AccID_0", "");
        }
        return AccID;
    }

    /**
     * Uses the same LoginType rule as GetUID for the token keys "Token", "Token_7" and "Token_0".
     */
    private String GetToken(){
        String sToken;
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4) {
            sToken = settings.getString("Token", "");
        } else if (LoginType == 7){
            sToken = settings.getString("Token_7", "");
        } else {
            sToken = settings.getString("Token_0", "");
        }
        return sToken;
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters, or an empty string if the digest throws.
     */
    static final String md5(final String toEncrypt) {
        String s = "";
        try{
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two hex digits, so byte -1 prints as "FF" and byte 10 as "0A",
                // before the whole string is lowercased.
                sb.append(String.format("%02X", bytes[i]));
            }
            s = sb.toString().toLowerCase();
        }
        catch(Exception exception)
        {
        }
        return s;
    }
		
    //FB callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook login results come back as an activity result; they only reach the login
        // callback once the Facebook button has created a CallbackManager.
        super.onActivityResult(requestCode, resultCode, data);
        if(callbackManager!=null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
