/*
 * Robolectric test that the app starts on the check-in fragment, and that the drawer header shows
 * the stored username or a not-registered text when there is none.
 */
package ccm.sys.guard;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.TextView;

import ccm.sys.guard.activity.MainActivity;
import ccm.sys.guard.fragment.InOutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** The app opens on the check-in screen; the drawer header shows who is registered. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnCheckInAndDrawerShowsTheUser() {
        MainActivity activity = Screen.start(MyApplication.GATE_URL);
        assertEquals("เข้างาน-เลิกงาน", activity.getTitle().toString());
        // At start the check-in fragment sits in content_main.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof InOutFragment);
        assertEquals("เข้างาน", ((Button) activity.findViewById(R.id.btnCheckIn)).getText().toString());

        assertEquals("ยังไม่ได้ลงทะเบียน", openDrawer(activity));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // Closing without animation and then idling lets the drawer settle closed before it is
        // opened again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The username changes while the activity runs, so the header must read it again on each
        // opening, not just once at start.
        MyApplication.prefs(RuntimeEnvironment.getApplication()).edit().putString(Constant.USERNAME, "guard7").apply();
        assertEquals("guard7", openDrawer(activity));
    }

    private static String openDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Idling runs what the drawer posted to the main looper, so the header text is current
        // when it is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return ((TextView) activity.findViewById(R.id.txtUser)).getText().toString();
    }
}
