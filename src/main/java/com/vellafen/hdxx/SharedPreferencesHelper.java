/*
 * Wraps one private SharedPreferences file, named by prefsKey, with getters and putters for
 * strings, ints and longs. Each put opens a new editor and commits, so the value is on disk before
 * the method returns. Each getter returns the caller's default when the key is absent.
 */
package com.vellafen.hdxx;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    Context mContext;
    SharedPreferences mSp;
    SharedPreferences.Editor mEditor;
    public SharedPreferencesHelper(Context context, String prefsKey) {
        mContext = context;
        mSp = mContext.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        mEditor = mSp.edit();
    }
    
    public void putValue(String key, String value) {
        // commit() writes synchronously, and its boolean result is not checked.
        mEditor = mSp.edit();
        mEditor.putString(key, value);
        mEditor.commit();
    }
    
    public String getValue(String key, String dftValue) {
        return mSp.getString(key, dftValue);
    }
	public void putInt(String key, int value){
	    mEditor = mSp.edit();
	    mEditor.putInt(key, value);
	    mEditor.commit();
	}
	public int getInt(String key, int dftvalue){
	    return mSp.getInt(key, dftvalue);
	}

	public void putLong(String key, long value){
	    mEditor = mSp.edit();
	    mEditor.putLong(key, value);
	    mEditor.commit();
	}
	public long getLong(String key, long dftvalue){
	    return mSp.getLong(key, dftvalue);
	}
}
