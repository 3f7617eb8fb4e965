package ccm.sys.guard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import ccm.sys.guard.activity.MainActivity;
import ccm.sys.guard.activity.RegisterActivity;
import ccm.sys.guard.activity.SeverActivity;
import ccm.sys.guard.rest.ApiClient;

import com.afollestad.materialdialogs.DialogAction;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final MockWebServer server = new MockWebServer();
    private final SharedPreferences prefs = MyApplication.prefs(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before
    public void openSettings() {
        main = Screen.start(server.url("/").toString());
        Screen.drawer(main, R.id.nav_setting);
        assertEquals("ตั้งค่า", main.getTitle().toString());
    }

    /** Clicks a setting and types the password into the admin dialog. */
    private void setting(int button, String password) {
        main.findViewById(button).performClick();
        Screen.dialog().getInputEditText().setText(password);
        Screen.idle();
    }

    private <T extends android.app.Activity> T open(Class<T> type, int button, int password) {
        setting(button, main.getString(password));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void wrongAdminPasswordOpensNothing() {
        // the password is typed hidden and must match exactly, case included
        setting(R.id.btnUserPass, main.getString(R.string.txt_password_admin_1).toUpperCase());
        assertTrue(Screen.dialog().getInputEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(main.getString(R.string.txt_password), Screen.dialog().getContentView().getText().toString());
        assertTrue(Screen.dialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void registerSendsTheInvertedPasswordAndStoresTheUser() throws Exception {
        server.enqueue(new MockResponse().setBody("OK"));
        RegisterActivity register = open(RegisterActivity.class, R.id.btnUserPass, R.string.txt_password_admin_2);
        ((EditText) register.findViewById(R.id.edtUser)).setText("guard1");
        ((EditText) register.findViewById(R.id.edtPass)).setText("abc123");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("/gg3my/register.aspx?username=guard1&pw=321cba", Screen.request(server).getPath());
        Screen.until(register::isFinishing);
        assertEquals("guard1", prefs.getString(Constant.USERNAME, ""));
        assertEquals("abc123", prefs.getString(Constant.PASSWORD, ""));
    }

    @Test
    public void serverSettingIsStoredAndUsedByTheUploadClient() {
        SeverActivity sever = open(SeverActivity.class, R.id.btnSever, R.string.txt_password_admin_3);
        ((EditText) sever.findViewById(R.id.edtSever)).setText("http://127.0.0.1:9/");
        sever.findViewById(R.id.btnRegister).performClick();
        assertTrue(sever.isFinishing());
        assertEquals("http://127.0.0.1:9/", ApiClient.getUploadClient().baseUrl().toString());
    }

    @Test
    public void trackingIntervalIsStoredInMinutes() {
        setting(R.id.btnTracking, main.getString(R.string.txt_password_admin_1));
        ((EditText) Screen.dialog().getCustomView().findViewById(R.id.edtTime)).setText("5");
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(5, prefs.getLong(Constant.TAG_TRACKING, 1));
    }

    @Test
    public void versionAndHelp() {
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.txtVersion)).getText().toString());
        main.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(MyApplication.HELP_URL), help.getData());
    }

    @Test
    public void refusalsAndEmptyFields() throws Exception {
        Screen.guard(Constant.TAG_ANALOG_IN);
        SeverActivity sever = open(SeverActivity.class, R.id.btnSever, R.string.txt_password_admin_3);
        sever.findViewById(R.id.btnRegister).performClick();
        assertEquals(main.getString(R.string.app_check_out), Screen.toast());
        assertFalse(sever.isFinishing());
        setting(R.id.btnTracking, main.getString(R.string.txt_password_admin_1));
        ((EditText) Screen.dialog().getCustomView().findViewById(R.id.edtTime)).setText("9");
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.app_check_out), Screen.toast());
        assertEquals(1, prefs.getLong(Constant.TAG_TRACKING, 1));

        Screen.guard(Constant.TAG_ANALOG_OUT);
        ((EditText) sever.findViewById(R.id.edtSever)).setText(" ");
        sever.findViewById(R.id.btnRegister).performClick();
        assertEquals(main.getString(R.string.txt_input_detail), Screen.toast());
        setting(R.id.btnTracking, main.getString(R.string.txt_password_admin_1));
        ((EditText) Screen.dialog().getCustomView().findViewById(R.id.edtTime)).setText("");
        Screen.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, prefs.getLong(Constant.TAG_TRACKING, 1));
        assertEquals(main.getString(R.string.txt_input_detail), Screen.toast());

        RegisterActivity register = open(RegisterActivity.class, R.id.btnUserPass, R.string.txt_password_admin_2);
        ((EditText) register.findViewById(R.id.edtPass)).setText("");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals(main.getString(R.string.txt_input_detail), Screen.toast());
        server.enqueue(new MockResponse().setBody("user exists"));
        ((EditText) register.findViewById(R.id.edtPass)).setText("pw");
        ((EditText) register.findViewById(R.id.edtUser)).setText("other");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("user exists", Screen.answer());
        assertEquals("guard1", prefs.getString(Constant.USERNAME, ""));
    }
}
