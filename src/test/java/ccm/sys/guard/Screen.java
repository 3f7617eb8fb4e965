package ccm.sys.guard;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import android.support.design.widget.NavigationView;

import ccm.sys.guard.activity.MainActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does and drives its main looper for the tests.
 */
public class Screen {
    private static final Path STORAGE = Paths.get("target", "storage").toAbsolutePath();

    /** Grants the app's permissions, points the server setting at url and opens MainActivity. */
    public static MainActivity start(String url) {
        return launch(url).get();
    }

    /** As start, keeping the controller that can recreate the activity. */
    public static ActivityController<MainActivity> launch(String url) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyApplication.prefs(app).edit().putString(Constant.TAG_URL, url).apply();
        // as on a device, the public Pictures folder lies in the external storage; one folder for
        // all tests, since FileProvider keeps the first root it finds
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Gives the device a GPS fix. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
        return location;
    }

    /** Stores a registered guard, and the check-in status when status isn't null. */
    public static void guard(String status) {
        MyApplication.prefs(RuntimeEnvironment.getApplication()).edit().putString(Constant.USERNAME, "guard1")
                .putString(Constant.PASSWORD, "abc123").putString(Constant.TAG_STATUS, status).apply();
    }

    /** Taps a drawer entry. */
    public static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Plays the device's camera: the button's ACTION_IMAGE_CAPTURE is answered by writing a
     * 320x240 JPEG with the given EXIF orientation to the given output.
     */
    public static void takePhoto(MainActivity activity, View button, int exifOrientation) throws Exception {
        photo(activity, camera(activity, button), exifOrientation);
    }

    /** Clicks the button and returns the ACTION_IMAGE_CAPTURE that it starts. */
    public static IntentForResult camera(Activity activity, View button) {
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        button.performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Writes the capture's photo and hands the result to the activity. */
    public static void photo(Activity activity, IntentForResult capture, int exifOrientation) throws Exception {
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String path = STORAGE + "/Pictures" + output.getPath().substring("/pictures".length());
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation);
        exif.saveAttributes();
        // Robolectric's MediaStore.Images.Media.getBitmap decodes nothing: give it the photo's size
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(new File(path)), 320, 240);
        shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        idle();
    }

    /** Answers uploads as the gate server does, with the uploaded file's name; read the body after the answer. */
    public static void answerUploads(MockWebServer server) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(request.getBody().clone().readUtf8());
                return new MockResponse().setBody(name.find() ? name.group(1) : "no file");
            }
        });
    }

    /** The next request that reached the server, waiting ten seconds at most. */
    public static RecordedRequest request(MockWebServer server) throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        if (request == null) {
            throw new AssertionError("no request reached the server");
        }
        return request;
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until a dialog other than the progress one shows, and returns its text. */
    public static String answer() throws Exception {
        until(() -> dialog().isShowing() && dialog().getProgressBar() == null);
        return dialog().getContentView().getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done is true, for about ten seconds at most. */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }
}
