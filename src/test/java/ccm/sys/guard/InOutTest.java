/*
 * Robolectric tests of checking in and out on the main screen, of the tracking service, and of
 * which drawer entries each status allows. Requests go to a MockWebServer, and the status the
 * screens write is read back through the same default preferences.
 */
package ccm.sys.guard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import ccm.sys.guard.activity.MainActivity;
import ccm.sys.guard.service.LocationService;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check in / out, tracking while on duty, the drawer guards. */
@RunWith(RobolectricTestRunner.class)
public class InOutTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The default preferences of the Robolectric application, the same store that
     * MyApplication.prefs gives the app.
     */
    private final SharedPreferences prefs = MyApplication.prefs(RuntimeEnvironment.getApplication());

    @Test
    public void checkInAndOutSendTheGateCallAndRunTheTracking() throws Exception {
        // With a null status the guard is not checked in, so the button starts as check in.
        Screen.guard(null);
        MainActivity main = Screen.start(server.url("/").toString());
        Screen.fix(13.75, 100.5);
        Button button = main.findViewById(R.id.btnCheckIn);
        server.enqueue(new MockResponse().setBody("OK"));
        button.performClick();
        HttpUrl in = Screen.request(server).getRequestUrl();
        assertEquals("/gg3my/gpsgate.aspx", in.encodedPath());
        // Analog1 100 marks a check-in, and the same value is then expected as TAG_STATUS.
        assertEquals("100", in.queryParameter("Analog1"));
        assertEquals("guard1", in.queryParameter("username"));
        // pw arrives as 321cba, the reversed form that m_InvertString makes from the stored
        // password.
        assertEquals("321cba", in.queryParameter("pw"));
        assertEquals("13.75", in.queryParameter("latitude"));
        assertEquals("100.5", in.queryParameter("longitude"));
        assertEquals(main.getString(R.string.app_success), Screen.answer());
        assertEquals("100", prefs.getString(Constant.TAG_STATUS, ""));
        assertEquals(main.getString(R.string.txt_out), button.getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.txtStatus)).getText().toString().startsWith("เข้างานเมื่อ "));
        // Check-in starts the tracking service, and check-out below stops it.
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        server.enqueue(new MockResponse().setBody("OK"));
        button.performClick();
        // A second click on the same button checks out with Analog1 200.
        assertEquals("200", Screen.request(server).getRequestUrl().queryParameter("Analog1"));
        Screen.answer();
        assertEquals("200", prefs.getString(Constant.TAG_STATUS, ""));
        assertEquals(main.getString(R.string.txt_in), button.getText().toString());
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refusedCheckInShowsTheAnswerAndUnregisteredAsksToRegister() throws Exception {
        MainActivity main = Screen.start(server.url("/").toString());
        // Before any user is stored, the click only asks to register, so no response needs to be
        // queued.
        main.findViewById(R.id.btnCheckIn).performClick();
        assertEquals(main.getString(R.string.app_register), Screen.dialog().getContentView().getText().toString());

        Screen.guard(null);
        Screen.fix(13.75, 100.5);
        // This refusal text is shown to the user as it is, and the status stays unset.
        server.enqueue(new MockResponse().setBody("user or password is wrong"));
        main.findViewById(R.id.btnCheckIn).performClick();
        assertEquals("user or password is wrong", Screen.answer());
        assertEquals("", prefs.getString(Constant.TAG_STATUS, ""));
    }

    @Test
    public void trackingSendsTheLatestLocationEveryIntervalUntilStopped() throws Exception {
        Screen.guard(Constant.TAG_ANALOG_IN);
        // Tracking runs every 2 minutes, so the first report is due 120000 ms after startCommand.
        prefs.edit().putString(Constant.TAG_URL, server.url("/").toString()).putLong(Constant.TAG_TRACKING, 2).apply();
        // Granted before create, so requestLocationUpdates registers the service. Without it, no
        // fix would arrive and nothing would be sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, new Intent()).create().startCommand(0, 1);
        // Set after create, so the service's mLocation must come from a listener update rather
        // than the last known fix.
        Screen.fix(13.75, 100.5);
        server.enqueue(new MockResponse().setBody("OK"));
        // At one minute the timer is not due yet, so no request arrives within 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
        // At two minutes the runnable fires on the main looper and sends the tracking report.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        HttpUrl tracking = Screen.request(server).getRequestUrl();
        assertEquals(Constant.TAG_ANALOG_TRACKING, tracking.queryParameter("Analog1"));
        assertEquals("guard1", tracking.queryParameter("username"));
        assertEquals("13.75", tracking.queryParameter("latitude"));

        // destroy removes the runnable, so five more idle minutes send nothing.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void drawerGuards() {
        MainActivity main = Screen.start(MyApplication.GATE_URL);
        // Without a check-in, each of these entries shows the check-in prompt, and the title stays
        // on the check-in screen.
        for (int id : new int[]{R.id.nav_qrcode, R.id.nav_card, R.id.nav_image, R.id.nav_signature}) {
            Screen.drawer(main, id);
            assertEquals(main.getString(R.string.app_check_in), Screen.dialog().getContentView().getText().toString());
            assertEquals("เข้างาน-เลิกงาน", main.getTitle().toString());
        }
        Screen.guard(Constant.TAG_ANALOG_IN);
        // When checked in, sick leave is refused with the check-out prompt.
        Screen.drawer(main, R.id.nav_sick);
        assertEquals(main.getString(R.string.app_check_out), Screen.dialog().getContentView().getText().toString());
        assertEquals("เข้างาน-เลิกงาน", main.getTitle().toString());
        Screen.guard(Constant.TAG_ANALOG_OUT);
        // After check-out the nav_sick screen opens, and its title replaces the check-in title.
        Screen.drawer(main, R.id.nav_sick);
        assertEquals("ลางาน", main.getTitle().toString());
    }
}
