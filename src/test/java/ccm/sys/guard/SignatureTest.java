package ccm.sys.guard;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import ccm.sys.guard.activity.MainActivity;

import com.afollestad.materialdialogs.DialogAction;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signature screen from the drawer: sign, save, upload. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    private final MockWebServer server = new MockWebServer();

    @Test
    public void signatureIsSavedAndUploaded() throws Exception {
        Screen.guard(Constant.TAG_ANALOG_IN);
        MainActivity main = Screen.start(server.url("/").toString());
        Screen.drawer(main, R.id.nav_signature);
        assertEquals("ลายเซ็น", main.getTitle().toString());
        Screen.fix(13.75, 100.5);
        View pad = main.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 20, 30}, {MotionEvent.ACTION_MOVE, 60, 70}, {MotionEvent.ACTION_MOVE, 120, 90}, {MotionEvent.ACTION_UP, 160, 100}};
        for (int[] point : stroke) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, point[0], point[1], point[2], 0));
        }
        assertTrue(main.findViewById(R.id.clear_button).isEnabled());
        main.findViewById(R.id.save_button).performClick();
        assertEquals("Signature saved into the Gallery", Screen.toast());

        shadowOf(main).clickMenuItem(R.id.action_upload);
        ((EditText) Screen.dialog().getCustomView().findViewById(R.id.edtRemark)).setText("ส่งของ");
        Screen.answerUploads(server);
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.app_success), Screen.answer());
        String body = Screen.request(server).getBody().readUtf8();
        assertTrue(body, body.matches("(?s).*name=\"uploadedfile\"; filename=\"SIGNATURE_\\d+\\.jpg\".*"));
        assertTrue(body, body.matches("(?s).*&username=guard1&pw=321cba&Button1=0&Button2=0&Button3=0&Analog1=510&Text1=%E0%B8%AA%E0%B9%88%E0%B8%87%E0%B8%82%E0%B8%AD%E0%B8%87&Text2=SIGNATURE_\\d+\\.jpg.*"));

        main.findViewById(R.id.clear_button).performClick();
        assertTrue(!main.findViewById(R.id.save_button).isEnabled());
    }
}
