/*
 * Shows a full-screen, translucent dialog with the account UID and recovery password taken from
 * the launching intent. Pressing the button broadcasts a login-success intent carrying the Guid
 * and Token, limited to this app's package, and then finishes. When a UID is present, it also
 * renders the layout's screenshot container to a bitmap and writes it as a JPEG to external
 * storage, asking first for write-storage permission on Android M and later. The capture runs
 * onCreate → saveCurrentImage → saveBitmap → writeInIO, or starts again from
 * onRequestPermissionsResult once the user grants permission.
 */
package com.dordetor.softstarsdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstantLogin extends Activity {
	
	/**
	 * Filled from the launching intent: UID and password are only displayed, while Guid and Token
	 * are only forwarded in the broadcast.
	 */
	private String UID,password,Guid,Token;
	private TextView showUID,showPwd;
	private Button btnSDKLogin;
	private LinearLayout screenshotView;
	/**
	 * Resource ids resolved by name at runtime; getIdentifier returns 0 when a name is not found.
	 */
	private int layout,screenshot;
	/**
	 * Receivers must register for this exact action string to get the Guid and Token.
	 */
	private static final String MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS = "com.dordetorSDK.SDK_LOGIN_SUCCESS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = getIntent();
		UID = intent.getStringExtra("Uid");
		password = intent.getStringExtra("RecoveryID");
		Guid = intent.getStringExtra("Guid");
		Token = intent.getStringExtra("Token");
		
		// Ids are looked up by name so the layout can come from whichever package hosts these
		// resources.
		layout = getResources().getIdentifier("showuid_dialog", "layout", getPackageName());
		screenshot = getResources().getIdentifier("screenshot", "id", getPackageName());
		int uidview = getResources().getIdentifier("showUID", "id", getPackageName());
		int pwdview = getResources().getIdentifier("showPwd", "id", getPackageName());
		int login = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
		setContentView(layout);
		// Together with the empty onBackPressed, this leaves the login button as the only way out
		// of the dialog.
		setFinishOnTouchOutside(false);
		//Translucent activity background.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		showUID =(TextView)findViewById(uidview);
		showPwd = (TextView)findViewById(pwdview);
		btnSDKLogin = (Button)findViewById(login);
		screenshotView = (LinearLayout)findViewById(screenshot);
		
		// setText accepts null, so a missing extra just shows an empty field.
		showUID.setText(UID);
		showPwd.setText(password);
		
		btnSDKLogin.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("Guid", Guid);
				intent.putExtra("Token", Token);
				intent.setAction(MSG_SOFTSTARSDK_SDK_LOGIN_SUCCESS);
				// setPackage keeps the broadcast to receivers inside this app.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				Log.e("sdklogin","instantlogin should be finish");
				finish();
			}
		});
		
		// Without a UID the dialog still works, but no screenshot is saved.
		if(UID!=null){
            // From M on, WRITE_EXTERNAL_STORAGE is a runtime permission; on earlier versions the
            // manifest grant is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            if (checkPermission()) {
	                saveCurrentImage();
	            } else {
	                // Request code 1 is the case that onRequestPermissionsResult handles by
	                // retrying the capture.
	                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	            }
            } else {
                saveCurrentImage();
            }
		}
		
	}
	/**
	 * Left empty on purpose so the back key cannot dismiss the dialog.
	 */
	@Override
    public void onBackPressed() {
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Measuring with UNSPECIFIED lets the view take its natural content size, and layout then
	 * places it at the origin, so the drawing cache covers the whole view.
	 */
	private void saveCurrentImage() 
	{ 
		screenshotView.setDrawingCacheEnabled(true);         

        screenshotView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        screenshotView.layout(0, 0, screenshotView.getMeasuredWidth(), screenshotView.getMeasuredHeight());
        
        screenshotView.buildDrawingCache(true);

        // The copy is taken before the next line disables the cache, because disabling it destroys
        // the cached bitmap.
        Bitmap temBitmap = Bitmap.createBitmap(screenshotView.getDrawingCache());
        screenshotView.setDrawingCacheEnabled(false); // clear drawing cache
 
		saveBitmap(temBitmap); 
	} 
	 
	private void saveBitmap(Bitmap bitmap) 
	{ 
		// Timestamp is day-month-year_hour_minute, so two captures in the same minute get the same
		// name and the later one overwrites the earlier.
		String  curTime = new SimpleDateFormat("dd-MM-yy_HH_mm").format(new Date());

		String ScreenPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures/Screenshots";
	
		// The leading slash joins with the folder path through File(parent, child); the app label
		// keeps files from different apps apart.
		String fileName = "/screenshot-"+getAppLabel(this)+"-"+curTime+".jpg";
		File picPath = new File(ScreenPath);
		if(picPath.exists())
		{
			writeInIO(ScreenPath,fileName,bitmap);
		}
		else
		{
			// mkdir creates only the last folder, so if Pictures itself is missing the code falls
			// back to a Screenshots folder at the storage root.
			if(picPath.mkdir())
			{
				writeInIO(ScreenPath,fileName,bitmap);
			}
			else
			{
				String otherfilePath = Environment.getExternalStorageDirectory() + File.separator + "Screenshots";
				writeInIO(otherfilePath,fileName,bitmap);
			}
		}
	} 
	
	/**
	 * Writes a JPEG at quality 100; the toast appears only when every step succeeds, and any
	 * exception skips it silently.
	 */
	private void writeInIO(String filePath,String fileName,Bitmap bitmap)
	{
		File imagePath = new File(filePath,fileName);
		FileOutputStream fos = null;
		try {
		    fos = new FileOutputStream(imagePath);
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    fos.flush();
		    fos.close();

		    Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Returns true when the permission is already held; otherwise it starts the request itself and
	 * returns false, and the capture continues in onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission() {
        boolean ret = true;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("SDK","Permission is granted");
        } else {
            Log.v("SDK","Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            ret = false;
        }
        return ret;
    }
	
	/**
	 * Returns "Unknown" when the package lookup fails; the result becomes part of the screenshot
	 * file name.
	 */
	private String getAppLabel(Context context) {

		PackageManager pm = context.getPackageManager();

		ApplicationInfo applicationInfo = null;
	
		try {

			applicationInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
	
		} catch (final PackageManager.NameNotFoundException e) {

		}

		final String applicationName = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "Unknown");

		return applicationName;

	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used by both permission requests in this class.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permission", "Granted");
                    saveCurrentImage();
                } else {
                    Log.d("Permission", "Denied");
                    // A denial skips only the screenshot; the dialog and its login button still
                    // work.
                    Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
