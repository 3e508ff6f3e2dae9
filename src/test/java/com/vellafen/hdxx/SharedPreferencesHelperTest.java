/*
 * Checks that SharedPreferencesHelper returns the default before any write, and that string, int
 * and long values survive into a new helper with the same name. It also checks that a helper with
 * a different name does not see them.
 */
package com.vellafen.hdxx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {
    @Test
    public void storesAndReadsStringIntAndLongUnderItsKey() {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "game");
        assertEquals("none", helper.getValue("name", "none"));
        helper.putValue("name", "hero");
        helper.putInt("level", 12);
        // 5000000000 is beyond the int range, so this checks that the long is stored without being
        // cut down.
        helper.putLong("gold", 5000000000L);
        SharedPreferencesHelper again = new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "game");
        assertEquals("hero", again.getValue("name", "none"));
        assertEquals(12, again.getInt("level", 0));
        assertEquals(5000000000L, again.getLong("gold", 0));
        assertEquals(0, new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "other").getInt("level", 0));
    }
}
