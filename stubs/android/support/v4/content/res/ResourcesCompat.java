/*
 * Stand-in for the Android support library's ResourcesCompat (not served here): it hands on to the
 * platform's Resources.getDrawable(id, theme).
 */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
