/*
 * Shows the signed-in game account's uid, creation date, last login and binding state, and lets
 * the player bind an account, change a password, log out or close. onResume reads the "Preference"
 * shared preferences on every return to the screen, fills the text views by login type and chooses
 * which buttons to show from the stored binding flag. Logout clears the Facebook session when
 * there is one, sets SDK_LOGIN to false, broadcasts a logout intent and finishes with
 * RESULT_CANCELED, while close and back finish with RESULT_OK, so the caller can tell the two
 * apart. For one game and some login types, logout first asks for confirmation in a dialog.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class AccountManager extends Activity{
    private int layout;
    private String uID;
    private String GameID;
    private TextView uid,createdate,lastlogin,logintype;
    private Button bindaccount,changepwd,logout,close;
    private SharedPreferences settings;
    /**
     * Broadcast action sent on logout; receivers must register for this exact string.
     */
    private static final String MSG_SOFTSTARSDK_SDK_LOGOUT = "com.dordetorSDK.SDK_LOOUT";
    
    /**
     * Builds the full-screen, transparent, title-less window, looks up views by name through
     * getIdentifier and wires the buttons; the displayed data is filled in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layout = this.getResources().getIdentifier("accountmanager", "layout", this.getPackageName());
        setContentView(layout);
        this.setFinishOnTouchOutside(false);  //設定螢幕點擊不關閉原Activity
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));   //設定Activity背景透明
        int btnbindaccount = this.getResources().getIdentifier("bindaccount", "id", this.getPackageName());
        int btnchangepwd = this.getResources().getIdentifier("changepwd", "id", this.getPackageName());
        int btnlogout = this.getResources().getIdentifier("logout", "id", this.getPackageName());
        int textuid = this.getResources().getIdentifier("UID", "id", this.getPackageName());
        int textcreatedate = this.getResources().getIdentifier("createdate", "id", this.getPackageName());
        int textlastlogin = this.getResources().getIdentifier("lastlogin", "id", this.getPackageName());
        int textlogintype = this.getResources().getIdentifier("logintype", "id", this.getPackageName());
        int btnclose = this.getResources().getIdentifier("close", "id", this.getPackageName());
        uid = (TextView)findViewById(textuid);
        createdate= (TextView)findViewById(textcreatedate);
        lastlogin = (TextView)findViewById(textlastlogin);
        logintype = (TextView)findViewById(textlogintype);
        bindaccount = (Button)findViewById(btnbindaccount);
        changepwd = (Button)findViewById(btnchangepwd);
        logout = (Button)findViewById(btnlogout);
        close = (Button)findViewById(btnclose);

        bindaccount.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(AccountManager.this,AccountBind.class);
                startActivity(intent);
                AccountManager.this.finish();
            }
        });
        changepwd.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(AccountManager.this,ChangePwd.class);
                startActivity(intent);
                AccountManager.this.finish();
            }
        });
        logout.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                // The settings and GameID fields used here are set in onResume, which always runs
                // before the screen can take a click.
                if (GameID.equals("NAF") && (settings.getInt("LoginType", 0) == 0 || settings.getInt("LoginType", 0) == 3 || settings.getInt("LoginType", 0) == 6)){
                    // For GameID "NAF" with LoginType 0, 3 or 6 the logout only happens after the
                    // user confirms in showDialog.
                    String warning = getString(getResources().getIdentifier("logoutwarning", "string", getPackageName()));
                    showDialog(warning);
                } else {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
                    settings.edit().putBoolean("SDK_LOGIN", false).commit();
                    Intent intent = new Intent();
                    intent.putExtra("LogOut", "Success");
                    intent.setAction(MSG_SOFTSTARSDK_SDK_LOGOUT);
                    sendBroadcast(intent);
                    // RESULT_CANCELED together with the intent tells the calling activity that the
                    // player logged out, unlike close and back, which return RESULT_OK.
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            }
        });
        close.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Runs again on each return to the screen, so values written by AccountBind or another screen
     * show up without restarting it.
     */
    protected void onResume(){
        super.onResume();
        settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        GameID = settings.getString("GameID", "");
        // LoginType 4 reads the unsuffixed keys, 7 reads the "_7" keys, and 0, 3 or 6 read the
        // "_0" keys; any other value leaves the text views as they were.
        if (settings.getInt("LoginType", 0) == 4 || settings.getInt("LoginType", 0) == 7){
            if (settings.getInt("LoginType", 0) == 4){
                uID = settings.getString("Uid", "");
                uid.setText(uID);
                createdate.setText(settings.getString("CreateDate", ""));
                lastlogin.setText(settings.getString("LastLogin", ""));
            } else {
                uID = settings.getString("Uid_7", "");
                uid.setText(uID);
                createdate.setText(settings.getString("CreateDate_7", ""));
                lastlogin.setText(settings.getString("LastLogin_7", ""));
            }
        } else if (settings.getInt("LoginType", 0) == 0 || settings.getInt("LoginType", 0) == 3 || settings.getInt("LoginType", 0) == 6){
            uID = settings.getString("Uid_0", "");
            uid.setText(uID);
            createdate.setText(settings.getString("CreateDate_0", ""));
            lastlogin.setText(settings.getString("LastLogin_0", ""));
        }
        Log.e("SDK AccountManager", "AccWSGFlag : " + settings.getString("AccWSGFlag", ""));
        // An AccWSGFlag of 1 marks the account as bound: bind and change password are hidden and
        // logout is shown.
        if (Integer.valueOf(settings.getString("AccWSGFlag", ""))==1){
            bindaccount.setVisibility(View.INVISIBLE);
            changepwd.setVisibility(View.INVISIBLE);
            logout.setVisibility(View.VISIBLE);
            String bindname = settings.getString("PartnerName", "");
            // "0" is the value AccountBind stores when the server sends no partner name, so only
            // the plain bound label is shown.
            if (bindname.equals("0")) {
                logintype.setText("已綁定");
            } else{
                logintype.setText("已綁定(" + bindname + ")");
            }
        } else {
            bindaccount.setVisibility(View.VISIBLE);
            changepwd.setVisibility(View.VISIBLE);
            // On an unbound account, logout is offered only for GameID "NAF".
            if (GameID.equals("NAF")) {
                logout.setVisibility(View.VISIBLE);
            } else {
                logout.setVisibility(View.INVISIBLE);
            }
            logintype.setText("未綁定");
        }
    }

    /**
     * Back behaves like the close button and returns RESULT_OK.
     */
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Shows a non-cancelable confirmation, so the user must pick a button; confirm runs the same
     * logout steps as the direct path and cancel just dismisses. The message is shown in orange by
     * wrapping it in an HTML font tag.
     */
    private void showDialog(final String message){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("登出遊戲帳號")
        .setMessage(Html.fromHtml("<font color='#FF7F27'>"+message+"</font>"))
        .setCancelable(false)
        .setNegativeButton("確認", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id){
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
                settings.edit().putBoolean("SDK_LOGIN", false).commit();
                Intent intent = new Intent();
                intent.putExtra("LogOut", "Success");
                intent.setAction(MSG_SOFTSTARSDK_SDK_LOGOUT);
                sendBroadcast(intent);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        })
        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id){}
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

}
