package com.dordetor.softstarsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests and the start example share: running the SDK's screens as Android would. */
public final class Sdk {
    private Sdk() {
    }

    /** Runs the main thread until done holds (Ion and the stand-ins answer on it), for 15 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The next activity that was started, or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next activity to be started, and creates it as Android does. */
    public static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        await(() -> (intent[0] = started()) != null);
        if (!intent[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    public static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.velmerex.arh");
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Activity activity, String name) {
        return (V) activity.findViewById(id(name));
    }

    public static void click(Activity activity, String name) {
        View button = view(activity, name);
        if (!button.performClick()) {
            throw new AssertionError(name + " did nothing");
        }
    }
}
