/*
 * Lets a signed-in play-now account change its password. The activity finds its layout and widgets
 * by resource name. It sends the old and new passwords to the server with the stored account
 * fields and a signed timestamp, then shows the server's desc in a dialog. When the server answers
 * auth 1, the new password is saved as RecoveryID_0, which the recovery login then accepts. Close
 * goes back to AccountManager.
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
import android.widget.EditText;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;

import org.json.JSONObject;

// sets a new password for the play-now account's recovery login
public class ChangePwd extends Activity {
    private int layout;
    private String url;
    private EditText oldPwd, newPwd;
    private Button send, close;
    /**
     * Read once, when the activity is built; it chooses the test or the live endpoint below.
     */
    private boolean debugmod = AnalyticsApplication.getDebug();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Resources are looked up by name at run time, so the host package must define the layout
        // changepwd_dialog and the ids oldPwd, newPwd, btnSend and close. getIdentifier returns 0
        // for a name it cannot find.
        layout = this.getResources().getIdentifier("changepwd_dialog", "layout", this.getPackageName());
        setContentView(layout);
        this.setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        oldPwd = (EditText) findViewById(this.getResources().getIdentifier("oldPwd", "id", this.getPackageName()));
        newPwd = (EditText) findViewById(this.getResources().getIdentifier("newPwd", "id", this.getPackageName()));
        send = (Button) findViewById(this.getResources().getIdentifier("btnSend", "id", this.getPackageName()));
        close = (Button) findViewById(this.getResources().getIdentifier("close", "id", this.getPackageName()));

        send.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                doChangePwd(oldPwd.getText().toString(), newPwd.getText().toString());
            }
        });
        // Close starts a new AccountManager before finishing, so the user lands back on the
        // account page rather than on whatever screen lies underneath.
        close.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(ChangePwd.this,AccountManager.class);
                startActivity(intent);
                ChangePwd.this.finish();
            }
        });
    }

    /**
     * Reads the _0-suffixed Uid, AccID and Token that the play-now login stored. A missing key
     * becomes an empty string, and the request is still sent.
     */
    private void doChangePwd(String oldPassword, final String newPassword) {
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        String Uid = settings.getString("Uid_0", "");
        // AccID is URL-encoded before both the body and the signature use it, so the signature
        // covers the encoded form.
        String AccID = URLEncoder.encode(settings.getString("AccID_0", ""));
        String Token = settings.getString("Token_0", "");
        // Seconds since the epoch. It is sent as timecall and also goes into the signature.
        long unixTime = System.currentTimeMillis() / 1000L;
        // The sign is the MD5 of AccID, Uid, a fixed key, the time and Token, joined in that
        // order. The server's check has to join them in the same order.
        String sign = AccountBind.md5(AccID + Uid + "YOUR_SIGN_KEY" + String.valueOf(unixTime) + Token);
        if (debugmod) {
            url = "https://auth-test.example/auth_sdk/changePwd/";
        } else {
            url = "https://auth.example/auth_sdk/changePwd/";
        }
        Ion.with(this)
            .load("POST", url)
            .setBodyParameter("AccID", AccID)
            .setBodyParameter("Uid", Uid)
            .setBodyParameter("Token", Token)
            .setBodyParameter("timecall", String.valueOf(unixTime))
            .setBodyParameter("GameID", settings.getString("GameID", ""))
            .setBodyParameter("OldPwd", oldPassword)
            .setBodyParameter("NewPwd", newPassword)
            .setBodyParameter("sign", sign)
            .asString()
            .setCallback(new FutureCallback<String>() {
                // A failed request, or a body without desc and a numeric auth, falls into the
                // catch. There the server's desc is replaced by a fixed error message.
                @Override
                public void onCompleted(Exception e, String result) {
                    String desc;
                    try {
                        JSONObject obj = new JSONObject(result);
                        desc = obj.getString("desc");
                        // auth arrives as a string. Only the value 1 counts as success, and a
                        // non-numeric value throws into the catch.
                        if (Integer.valueOf(obj.getString("auth")) == 1) {
                            // commit writes at once, so the recovery login sees the new password
                            // immediately.
                            getSharedPreferences("Preference", MODE_PRIVATE).edit().putString("RecoveryID_0", newPassword).commit();
                        }
                    } catch (Exception ex) {
                        Log.d("", "Error:" + ex.getLocalizedMessage());
                        desc = "錯誤:修改密碼出現錯誤";
                    }
                    // The same dialog is shown for success and failure; its OK button only
                    // dismisses it.
                    AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(ChangePwd.this);
                    MyAlertDialog.setTitle("修改密碼");
                    MyAlertDialog.setMessage(desc);
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    MyAlertDialog.setNeutralButton("OK", OkClick);
                    MyAlertDialog.show();
                }
            });
    }
}
