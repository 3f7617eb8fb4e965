/*
 * Robolectric tests of the incident photo screen. A photo is taken with the camera, a remark is
 * typed into a dialog, and one multipart upload is sent whose gate part holds the full report URL.
 * The second test checks that a camera result arriving after the activity is recreated still leads
 * to an upload.
 */
package ccm.sys.guard;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.widget.EditText;

import ccm.sys.guard.activity.MainActivity;

import com.afollestad.materialdialogs.DialogAction;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An incident photo with a remark, uploaded with its gate URL. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private final MockWebServer server = new MockWebServer();

    @Test
    public void photoIsUploadedWithTheRemark() throws Exception {
        Screen.guard(Constant.TAG_ANALOG_IN);
        MainActivity main = Screen.start(server.url("/").toString());
        Screen.drawer(main, R.id.nav_image);
        Screen.fix(13.75, 100.5);
        shadowOf(main).clickMenuItem(R.id.action_upload);
        // Asking to upload before any photo exists opens no remark dialog.
        assertNull(Screen.dialog());

        // The photo carries a 90 degree EXIF rotation, which is checked at the end through the
        // decoded size.
        Screen.takePhoto(main, main.findViewById(R.id.btnSave), ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(main).clickMenuItem(R.id.action_upload);
        ((EditText) Screen.dialog().getCustomView().findViewById(R.id.edtRemark)).setText("ไฟไหม้");
        // Queued before the dialog's positive button sends the upload.
        Screen.answerUploads(server);
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.app_success), Screen.answer());
        RecordedRequest upload = Screen.request(server);
        assertEquals("/gg3my/upload.aspx", upload.getPath());
        String body = upload.getBody().readString(StandardCharsets.ISO_8859_1);
        String name = body.replaceAll("(?s).*filename=\"(IMG_\\d+\\.jpg)\".*", "$1");
        assertTrue(body, body.matches("(?s).*name=\"uploadedfile\"; filename=\"IMG_\\d+\\.jpg\".*"));
        // The gate value starts with the server's base URL and repeats the report fields: Analog1
        // 500, the remark as Text1 and the file name as Text2.
        assertTrue(body, body.matches("(?s).*name=\"gate\".*" + server.url("/") + "gg3my/gpsgate\\.aspx\\?longitude=100\\.5&latitude=13\\.75.*&username=guard1&pw=321cba&Button1=0&Button2=0&Button3=0&Analog1=500&Text1=%E0%B9%84%E0%B8%9F%E0%B9%84%E0%B8%AB%E0%B8%A1%E0%B9%89&Text2=" + Pattern.quote(name) + "\r\n.*"));
        // the gallery copy that is sent stands upright: the EXIF rotation is applied
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"uploadedfile\"")) + 4;
        // The data starts after the blank line that ends the uploadedfile headers (+4 skips the
        // CRLF CRLF) and stops at the CRLF before the next boundary.
        byte[] jpeg = body.substring(start, body.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the size is read; no pixels are decoded, and decodeByteArray returns null in this
        // mode.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        // 240 wide by 320 high, so the sent image is taller than it is wide after the quarter
        // turn.
        assertEquals(240, size.outWidth);
        assertEquals(320, size.outHeight);
    }

    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        Screen.guard(Constant.TAG_ANALOG_IN);
        ActivityController<MainActivity> app = Screen.launch(server.url("/").toString());
        Screen.drawer(app.get(), R.id.nav_image);
        // The camera request is captured from the first activity instance.
        IntentForResult capture = Screen.camera(app.get(), app.get().findViewById(R.id.btnSave));
        // The result is then delivered to the recreated instance, so the pending photo must
        // survive recreation.
        app.recreate();
        Screen.photo(app.get(), capture, ExifInterface.ORIENTATION_NORMAL);
        Screen.fix(13.75, 100.5);
        shadowOf(app.get()).clickMenuItem(R.id.action_upload);
        Screen.answerUploads(server);
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.get().getString(R.string.app_success), Screen.answer());
    }
}
