/*
 * Process-wide helpers shared by screens, the service and the REST client. onCreate publishes the
 * single Application instance in a static field so that code without a Context, such as
 * ApiClient.getUploadClient, can reach it. getInstance returns null until then.
 */
package ccm.sys.guard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class MyApplication extends Application {
    /**
     * This is the default server base. It must end in a slash because Retrofit only accepts base
     * URLs that do, and HELP_URL is built on it.
     */
    public static final String GATE_URL = "http://server01.example/";
    public static final String HELP_URL = GATE_URL + "help.html";

    private static MyApplication instance;
    private static Typeface font;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The password as the gate server expects it: the string inverted.
     */
    public static String m_InvertString(String text) {
        // For example, abc123 becomes 321cba. A null text makes the StringBuilder constructor
        // throw NullPointerException.
        return new StringBuilder(text).reverse().toString();
    }

    /**
     * The app's font, read from its assets once.
     */
    public static Typeface font(Context context) {
        // The font is loaded on the first call and kept in a static field for the life of the
        // process.
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
        }
        return font;
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned when the package manager cannot find this package.
            return "";
        }
    }
}
