/*
 * Robolectric tests of the QR patrol fragment, opened from the drawer with a TAG_ANALOG_IN status.
 * Results are passed straight to handleResult. A QR result with a fix opens a note dialog whose
 * positive button sends the code and the note. With no fix or with another barcode format, nothing
 * is sent.
 */
package ccm.sys.guard;

import android.widget.EditText;

import ccm.sys.guard.activity.MainActivity;
import ccm.sys.guard.fragment.ScanFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** QR patrol from the drawer; the test hands results to the fragment as the scanner view does. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final MockWebServer server = new MockWebServer();

    /**
     * Returns the fragment that the drawer put into content_main.
     */
    private ScanFragment openScan() {
        Screen.guard(Constant.TAG_ANALOG_IN);
        MainActivity main = Screen.start(server.url("/").toString());
        Screen.drawer(main, R.id.nav_qrcode);
        return (ScanFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void qrResultIsSentWithTheNote() throws Exception {
        ScanFragment scan = openScan();
        Screen.fix(13.75, 100.5);
        // The result goes straight to the fragment; no camera frames are involved.
        scan.handleResult(new Result("CP-01", null, null, BarcodeFormat.QR_CODE));
        server.enqueue(new MockResponse().setBody("OK"));
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        HttpUrl url = Screen.request(server).getRequestUrl();
        assertEquals(Constant.TAG_ANALOG_QRCODE, url.queryParameter("Analog1"));
        assertEquals("CP-01", url.queryParameter("Text1"));
        // With no option changed, the default note is sent as Text2.
        assertEquals("ปกติ", url.queryParameter("Text2"));
        assertEquals(scan.getString(R.string.app_success), Screen.answer());

        scan.handleResult(new Result("CP-02", null, null, BarcodeFormat.QR_CODE));
        // Choosing the other option and typing a note sends that text as Text2 instead.
        Screen.dialog().getCustomView().findViewById(R.id.radioEtc).performClick();
        ((EditText) Screen.dialog().getCustomView().findViewById(R.id.edtInput)).setText("ประตูไม่ได้ล็อก");
        server.enqueue(new MockResponse().setBody("OK"));
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("ประตูไม่ได้ล็อก", Screen.request(server).getRequestUrl().queryParameter("Text2"));
    }

    @Test
    public void scanningGoesOnWhileThereIsNoFix() throws Exception {
        ScanFragment scan = openScan();
        ZXingScannerView view = (ZXingScannerView) scan.getView();
        // Clears the handler first, so the final check proves that the fragment registers itself
        // again.
        view.setResultHandler(null); // as the view does when it hands on a result
        // No Screen.fix is made in this test, so there is no location.
        scan.handleResult(new Result("CP-01", null, null, BarcodeFormat.QR_CODE));
        assertNull(Screen.dialog());
        // The field is private in the scanner view, so it is read by reflection.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        assertSame(scan, handler.get(view));
    }

    @Test
    public void otherBarcodeFormatIsRefused() {
        ScanFragment scan = openScan();
        Screen.fix(13.75, 100.5);
        // An EAN-13 result is refused with a toast and opens no dialog.
        scan.handleResult(new Result("5901234123457", null, null, BarcodeFormat.EAN_13));
        assertEquals("ประเภทของ Qr-Code ไม่ถูกต้อง", Screen.toast());
        assertNull(Screen.dialog());
    }
}
