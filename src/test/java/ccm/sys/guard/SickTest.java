package ccm.sys.guard;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ccm.sys.guard.activity.MainActivity;

import com.afollestad.materialdialogs.DialogAction;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Leave requests from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SickTest {
    private final MockWebServer server = new MockWebServer();

    private MainActivity openLeave(String status) {
        Screen.guard(status);
        MainActivity main = Screen.start(server.url("/").toString());
        Screen.drawer(main, R.id.nav_sick);
        Screen.fix(13.75, 100.5);
        main.findViewById(R.id.btnCheckIn).performClick();
        return main;
    }

    private static View field(int id) {
        return Screen.dialog().getCustomView().findViewById(id);
    }

    @Test
    public void leaveIsSentWithItsReasonAndStored() throws Exception {
        MainActivity main = openLeave(null);
        field(R.id.radioLeave).performClick();
        ((EditText) field(R.id.edtLeave)).setText("ธุระที่บ้าน");
        server.enqueue(new MockResponse().setBody("OK"));
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        HttpUrl url = Screen.request(server).getRequestUrl();
        assertEquals("310", url.queryParameter("Analog1"));
        assertEquals("ธุระที่บ้าน", url.queryParameter("Text1"));
        assertEquals("13.75", url.queryParameter("latitude"));
        assertEquals(main.getString(R.string.app_success), Screen.answer());
        String stored = MyApplication.prefs(RuntimeEnvironment.getApplication()).getString(Constant.TAG_TIME_SICK, "");
        assertTrue(stored.endsWith(" เหตุผลการลา : ธุระที่บ้าน"));
        assertEquals("ลางานเมื่อ " + stored, ((TextView) main.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void radiosSwitchTheReasonAndCheckedInIsRefused() {
        MainActivity main = openLeave(Constant.TAG_ANALOG_OUT);
        ((EditText) field(R.id.edtSick)).setText("ไข้");
        field(R.id.radioHoliday).performClick();
        assertEquals(View.GONE, field(R.id.edtSick).getVisibility());
        assertEquals(View.VISIBLE, field(R.id.edtHoliday).getVisibility());
        assertEquals("", ((EditText) field(R.id.edtSick)).getText().toString());
        field(R.id.radioSick).performClick();
        assertEquals(View.VISIBLE, field(R.id.edtSick).getVisibility());
        assertEquals(View.GONE, field(R.id.edtHoliday).getVisibility());

        Screen.guard(Constant.TAG_ANALOG_IN);
        main.findViewById(R.id.btnCheckIn).performClick();
        assertEquals(main.getString(R.string.app_check_out), Screen.dialog().getContentView().getText().toString());
    }
}
