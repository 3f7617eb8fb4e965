/*
 * Base for the app's activities. On first creation it asks for location, camera and storage
 * permissions. It also owns the Rx subscription and the one progress dialog, which subclasses and
 * BaseFragment drive. onDestroy releases both, so a call stored in subscription is cancelled when
 * the screen goes.
 */
package ccm.sys.guard.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Subscription;

public class BaseActivity extends AppCompatActivity {

    /**
     * All five are requested together with request code 1. This class does not handle the
     * permission result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Set to this in onCreate, so inner classes can reach the activity without Outer.this.
     */
    protected BaseActivity activity;
    protected Observable<Response<ResponseBody>> responseObservable;
    protected Subscription subscription;
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Skipped on recreation, so each new instance does not ask again. One missing permission
        // is enough to request the whole array, after which the loop stops.
        if (savedInstanceState == null) {
            for (String permission : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Dismissing the dialog before super.onDestroy keeps its window from outliving the
        // activity.
        hideProgressDialog();
        super.onDestroy();
    }

    public void showDialog(String content, String buttonText) {
        // Each call builds a new dialog and keeps no reference to it, so only its button or a user
        // cancel closes it.
        new MaterialDialog.Builder(this)
                .typeface(MyApplication.font(this), MyApplication.font(this))
                .title(R.string.app_alert)
                .content(content)
                .theme(Theme.LIGHT)
                .positiveText(buttonText)
                .show();
    }

    public void showProgressDialog() {
        // Any dialog already up is dismissed first, so at most one progress dialog exists and the
        // field always points at it.
        hideProgressDialog();
        // An indeterminate spinner the user cannot cancel. It stays until hideProgressDialog or
        // onDestroy.
        progressDialog = new MaterialDialog.Builder(this)
                .typeface(MyApplication.font(this), MyApplication.font(this))
                .content("กรุณารอสักครู่...")
                .theme(Theme.LIGHT)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog was created or it is already closed, so it can be called at
        // any time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
