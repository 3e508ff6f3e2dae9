/*
 * Stand-in for the Android support library's Fragment (not served here): Ion's with(...) overloads
 * name it, and this project has none.
 */
package android.support.v4.app;

public class Fragment {
}
