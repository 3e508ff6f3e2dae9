/*
 * Stand-in for the Android support library's FragmentActivity (not served here): Ion checks for it
 * at runtime and hands it on as a Context, and this project has none.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
