package ccm.sys.guard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ccm.sys.guard.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity on the server given by -Dgate, then prints what its first screen
 * shows. Run as the README says; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Screen.start(System.getProperty("gate", MyApplication.GATE_URL));
        System.out.println("title: " + activity.getTitle());
        print(activity.findViewById(R.id.content_main));
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
