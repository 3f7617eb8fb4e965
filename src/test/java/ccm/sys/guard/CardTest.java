/*
 * Robolectric tests of the visitor card screen, run against a MockWebServer whose base URL
 * replaces the gate URL. Each test opens the screen with a TAG_ANALOG_IN status and a fixed
 * position, then checks the requests the save button produces. The cases are a card in with a
 * photo sent as a multipart upload, a card in without a photo sent as a plain gate call, a
 * cancelled camera, and a card out.
 */
package ccm.sys.guard;

import android.app.Activity;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import ccm.sys.guard.activity.MainActivity;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Visitor cards in, with or without a photo, and out. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh server.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity main;

    private void openCard(String number) {
        // The card screen opens only in this state; otherwise the drawer shows the check-in
        // prompt, as InOutTest.drawerGuards shows.
        Screen.guard(Constant.TAG_ANALOG_IN);
        main = Screen.start(server.url("/").toString());
        Screen.drawer(main, R.id.nav_card);
        // Latitude 13.75 and longitude 100.5 come back as the latitude and longitude query values.
        Screen.fix(13.75, 100.5);
        ((EditText) main.findViewById(R.id.etNumber)).setText(number);
        ((EditText) main.findViewById(R.id.etDetail)).setText("ช่างแอร์");
    }

    @Test
    public void inWithPhotoUploadsTheStampedPhoto() throws Exception {
        openCard("A12");
        Screen.takePhoto(main, main.findViewById(R.id.imgThump), ExifInterface.ORIENTATION_NORMAL);
        Screen.answerUploads(server);
        main.findViewById(R.id.btnSave).performClick();
        assertEquals(main.getString(R.string.app_success), Screen.answer());
        // ISO-8859-1 maps each byte to one char, so the JPEG bytes pass through the regular
        // expressions unchanged.
        String body = Screen.request(server).getBody().readString(StandardCharsets.ISO_8859_1);
        // Pulls the generated file name out of the multipart header, to check later that it is
        // also sent as Text2.
        String name = body.replaceAll("(?s).*filename=\"(IMG_\\d+\\.jpg)\".*", "$1");
        // After the part's headers, the data must begin with bytes FF D8, the JPEG start-of-image
        // marker.
        assertTrue(body, body.matches("(?s).*name=\"uploadedfile\"; filename=\"IMG_\\d+\\.jpg\"\r\nContent-Type: image/jpeg\r\nContent-Length: \\d+\r\n\r\n\u00ff\u00d8.*"));
        // Text1 is the number, a colon and the detail, UTF-8 percent-encoded. Analog1 is 710 here,
        // and Text2 names the uploaded file.
        assertTrue(body, body.matches("(?s).*gpsgate\\.aspx\\?longitude=100\\.5&latitude=13\\.75.*&username=guard1&pw=321cba&Button1=0&Button2=0&Button3=0&Analog1=710&Text1=A12%3A%E0%B8%8A%E0%B9%88%E0%B8%B2%E0%B8%87%E0%B9%81%E0%B8%AD%E0%B8%A3%E0%B9%8C&Text2=" + Pattern.quote(name) + "\r\n.*"));
        // The Guard folder under public Pictures must exist, since list() gives null otherwise,
        // and must hold no files after the upload.
        assertEquals(0, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Guard").list().length);
    }

    @Test
    public void inWithoutPhotoSendsNumberAndDetail() throws Exception {
        openCard("A12");
        server.enqueue(new MockResponse().setBody("OK"));
        main.findViewById(R.id.btnSave).performClick();
        HttpUrl url = Screen.request(server).getRequestUrl();
        // Without a photo, the save is one plain gate GET, and queryParameter decodes the Thai
        // detail.
        assertEquals(Constant.TAG_ANALOG_CARD_IN, url.queryParameter("Analog1"));
        assertEquals("A12:ช่างแอร์", url.queryParameter("Text1"));
        assertEquals(main.getString(R.string.app_success), Screen.answer());
        // A successful save clears the number field.
        assertEquals("", ((EditText) main.findViewById(R.id.etNumber)).getText().toString());
    }

    @Test
    public void cancelledCameraLeavesTheCardWithoutPhoto() throws Exception {
        openCard("A12");
        // Delivers RESULT_CANCELED with no data to the camera request, as when the user backs out
        // of the camera.
        shadowOf(main).receiveResult(Screen.camera(main, main.findViewById(R.id.imgThump)).intent, Activity.RESULT_CANCELED, null);
        server.enqueue(new MockResponse().setBody("OK"));
        main.findViewById(R.id.btnSave).performClick();
        assertEquals(Constant.TAG_ANALOG_CARD_IN, Screen.request(server).getRequestUrl().queryParameter("Analog1"));
        assertEquals(main.getString(R.string.app_success), Screen.answer());
    }

    @Test
    public void outSendsTheCardNumber() throws Exception {
        openCard("A12");
        // Switching to out hides the in fields, shows the out fields and clears the in number.
        main.findViewById(R.id.rbOut).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.llIn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llOut).getVisibility());
        assertEquals("", ((EditText) main.findViewById(R.id.etNumber)).getText().toString());
        ((EditText) main.findViewById(R.id.etOutNumber)).setText("A12");
        server.enqueue(new MockResponse().setBody("OK"));
        main.findViewById(R.id.btnSave).performClick();
        HttpUrl url = Screen.request(server).getRequestUrl();
        assertEquals(Constant.TAG_ANALOG_CARD_OUT, url.queryParameter("Analog1"));
        // Only the out number is sent as Text1, with no detail.
        assertEquals("A12", url.queryParameter("Text1"));
        assertEquals(main.getString(R.string.app_success), Screen.answer());
    }
}
