/*
 * Scans barcodes with the camera and, for a QR code read while a location fix exists, asks the
 * guard to record an event, then posts it with the location and stored credentials. The camera
 * runs between onResume and onPause. After each decoded result, scanning restarts through
 * resumeCamera: at once for a wrong format, a missing fix or Cancel, and otherwise when the upload
 * answers. showDialog collects the status and FeedData sends it on an IO thread, reporting back on
 * the main thread. The dialog views are kept in fields so the positive callback can read them.
 */
package ccm.sys.guard.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.zxing.Result;

import java.io.IOException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    /**
     * Code taken from the fragment arguments and sent as analog1 with every upload.
     */
    private String mCode;
    /**
     * Dialog views that each showDialog call reassigns and that its OK callback reads.
     */
    private EditText edtInput;
    private RadioButton radioOk;
    private RadioButton radioEtc;

    /**
     * Create the fragment through this method: onCreate reads the "code" argument, and
     * getArguments() returns null for a fragment that was given no arguments.
     */
    public static ScanFragment newInstance(String code) {
        ScanFragment fragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCode = getArguments().getString("code");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every other method uses mScannerView, so they all assume onCreateView has already run.
        mScannerView = new ZXingScannerView(getActivity()); // Programmatically initialize the scanner view
        return mScannerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    public void startCamera() {
        // Registering this fragment first means decodes reach handleResult; resumeCamera then
        // registers it again the same way.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        resumeCamera();
    }

    public void stopCamera() {
        mScannerView.stopCamera();
    }

    public void resumeCamera() {
        // After a decode the scanner delivers no more results until the preview is resumed with a
        // handler, so every path out of a scan ends here.
        mScannerView.resumeCameraPreview(this);
    }

    @Override
    public void handleResult(final Result rawResult) {
        // Only QR codes open the dialog. Other formats show a toast and scanning resumes. Without
        // a location fix the result is dropped and scanning resumes, because FeedData reads
        // mLocation's fields.
        if (rawResult.getBarcodeFormat().toString().equals("QR_CODE")) {
            if (mLocation != null) showDialog(rawResult.getText());
            else resumeCamera();
        } else {
            Toast.makeText(getActivity(), "ประเภทของ Qr-Code ไม่ถูกต้อง", Toast.LENGTH_SHORT).show();
            resumeCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
    }

    /**
     * The dialog can't be cancelled, so only OK or Cancel closes it. Cancel resumes scanning at
     * once, while OK leaves the camera paused until FeedData's callbacks resume it.
     */
    public void showDialog(final String txtQr) {
        MaterialDialog mDialog = new MaterialDialog.Builder(getActivity())
                .typeface(MyApplication.font(getActivity()), MyApplication.font(getActivity()))
                .customView(R.layout.dialog_customview_maid, true)
                .title("บันทึกเหตุการณ์")
                .theme(Theme.LIGHT)
                .positiveText(R.string.app_ok)
                .negativeText(R.string.app_cancel)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Location numbers become text by concatenation, so a latitude of 13.75 is
                        // sent as "13.75". The fragment's code goes as analog1 and the QR text as
                        // text1. text2 is the fixed status string when radioOk is checked, and
                        // otherwise whatever edtInput holds, which may be empty.
                        FeedData(
                                "" + mLocation.getLongitude(),
                                "" + mLocation.getLatitude(),
                                "" + mLocation.getAltitude(),
                                "" + mLocation.getSpeed(),
                                "" + mLocation.getBearing(),
                                MyApplication.prefs(getActivity()).getString("username", ""),
                                MyApplication.prefs(getActivity()).getString("password", ""),
                                Constant.TAG_BUTTON_1,
                                Constant.TAG_BUTTON_2,
                                Constant.TAG_BUTTON_3,
                                mCode,
                                txtQr,
                                radioOk.isChecked() ? "ปกติ" : edtInput.getText().toString()
                        );
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        resumeCamera();
                    }
                })
                .show();

        // These lookups run after show(), and no button can be pressed before that returns, so the
        // positive callback always reads this dialog's views.
        radioOk = (RadioButton) mDialog.getCustomView().findViewById(R.id.radioOk);
        radioEtc = (RadioButton) mDialog.getCustomView().findViewById(R.id.radioEtc);
        edtInput = (EditText) mDialog.getCustomView().findViewById(R.id.edtInput);
        radioOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text means no earlier remark is still there if the guard switches
                // back to radioEtc.
                edtInput.setText("");
                edtInput.setVisibility(View.GONE);
            }
        });
        radioEtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtInput.setVisibility(View.VISIBLE);
            }
        });

    }


    public void FeedData(String longitude, String latitude, String altitude, String speed, String heading, String username, String pw, String button1, String button2, String button3, String analog1, String text1, String text2) {
        // onError and onNext both hide the progress dialog; onCompleted does nothing with it.
        showProgressDialog();
        ApiInterface serviceAPI = ApiClient.getClient(getActivity()).create(ApiInterface.class);
        // The password read from preferences passes through MyApplication.m_InvertString before it
        // is sent, and the other twelve values go as given. The observable is kept in an inherited
        // field, and errorAction also sees any error.
        responseObservable = serviceAPI.setGate(longitude, latitude, altitude, speed, heading, username, MyApplication.m_InvertString(pw), button1, button2, button3, analog1, text1, text2)
                .doOnError(errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // Because of observeOn, these callbacks run on the main thread, so they can update dialogs
        // and the camera view.
        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                showDialog(e.getMessage(), getString(R.string.app_cancel));
                resumeCamera();
            }

            @Override
            public void onNext(Response<ResponseBody> bodyResponse) {
                hideProgressDialog();
                // Scanning resumes before the result is shown, whatever the outcome.
                resumeCamera();
                // Only a 200 reply whose body is exactly "OK" counts as success, and any other 200
                // body is shown as the error text. Any other status, such as 500, shows the
                // app_internet message without reading the body.
                if (bodyResponse.code() == 200) {
                    try {
                        // The body can only be read once
                        String body = bodyResponse.body().string();
                        if (body.equals("OK"))
                            showDialog(getString(R.string.app_success), getString(R.string.app_ok));
                        else
                            showDialog(body, getString(R.string.app_cancel));
                    } catch (IOException e) {
                        showDialog(e.getMessage(), getString(R.string.app_cancel));
                    }
                } else {
                    showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                }
            }
        });
    }
}
