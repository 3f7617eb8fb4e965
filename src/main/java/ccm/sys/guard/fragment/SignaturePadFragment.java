/*
 * Lets the user draw a signature, save it as a JPEG in a public Pictures subfolder named after the
 * app, and then upload that file to the server with location and credentials. Saving sets uri. The
 * upload menu item acts only when both uri and mLocation are set; it asks for a remark, builds a
 * gate URL with query parameters, and passes the file path and URL to FeedData. FeedData sends a
 * multipart request and counts it as a success only when the reply body equals the file name. The
 * pad's callbacks enable both buttons once something is signed and disable them on clear.
 */
package ccm.sys.guard.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignaturePadFragment extends BaseFragment {

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private MyApplication myApplication;
    /**
     * Points to the last JPEG that saved without error; it gates the upload action and supplies
     * the file path and name.
     */
    private Uri uri;
    /**
     * Looked up from the remark dialog after it is shown, and read when OK is tapped.
     */
    private EditText edtRemark;

    public static SignaturePadFragment newInstance() {
        SignaturePadFragment fragment = new SignaturePadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signature, container, false);
        bindView(v);
        setupView();
        return v;
    }

    private void init(Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is never invoked and the upload item never
        // appears.
        setHasOptionsMenu(true);
    }

    private void bindView(View v) {
        myApplication = new MyApplication();
        mClearButton = (Button) v.findViewById(R.id.clear_button);
        mSaveButton = (Button) v.findViewById(R.id.save_button);
        mSignaturePad = (SignaturePad) v.findViewById(R.id.signature_pad);
    }

    private void setupView() {
        // Save and Clear are enabled only while the pad holds a signature, so a blank pad cannot
        // be saved.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();

                if (addJpgSignatureToGallery(signatureBitmap)) {
                    Toast.makeText(getActivity(), "Signature saved into the Gallery", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Unable to store the signature", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The file name is "SIGNATURE_" plus the current millisecond count plus ".jpg". It returns
     * true and replaces uri only when writing does not throw IOException; after a failed save the
     * previous uri stays in place.
     */
    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            File photo = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("SIGNATURE_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            scanMediaFile(photo);
            uri = Uri.fromFile(photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks the media scanner to index the new file so it shows up in the gallery.
     */
    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Uses the same naming scheme with a .svg extension. The writer is closed in finally, so the
     * file handle is released even if writing fails.
     */
    public boolean addSvgSignatureToGallery(String signatureSvg) {
        boolean result = false;
        try {
            File svgFile = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("SIGNATURE_%d.svg", System.currentTimeMillis()));
            OutputStream stream = new FileOutputStream(svgFile);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            try {
                writer.write(signatureSvg);
            } finally {
                writer.close();
            }
            stream.flush();
            stream.close();
            scanMediaFile(svgFile);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);

        // mkdirs also returns false when the folder already exists, so this log line appears on
        // every save after the first; the folder is returned either way.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Draws the signature over a white canvas of the same size, because JPEG has no alpha and
     * transparent strokes would otherwise be lost. The image is compressed at quality 80.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.upload, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_upload:
                // If nothing has been saved or there is no location fix yet, the item is consumed
                // and nothing happens.
                if (uri != null && mLocation != null) {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .typeface(MyApplication.font(getActivity()), MyApplication.font(getActivity()))
                            .customView(R.layout.dialog_customview_remark, true)
                            .title(R.string.app_alert)
                            .theme(Theme.LIGHT)
                            .positiveText(R.string.app_ok)
                            .negativeText(R.string.app_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The base URL comes from the "url" preference, falling back
                                    // to MyApplication.GATE_URL. The query carries location,
                                    // username and the password passed through m_InvertString,
                                    // fixed zero buttons, the signature tag, the remark as Text1
                                    // and the file name as Text2.
                                    FeedData(uri.getPath(),
                                            MyApplication.prefs(getActivity()).getString("url", MyApplication.GATE_URL) + "gg3my/gpsgate.aspx?longitude=" + mLocation.getLongitude() + "&" +
                                                    "latitude=" + mLocation.getLatitude() + "&" +
                                                    "altitude=" + mLocation.getAltitude() + "&" +
                                                    "speed=" + mLocation.getSpeed() + "&" +
                                                    "heading=" + mLocation.getBearing() + "&" +
                                                    "username=" + MyApplication.prefs(getActivity()).getString("username", "") + "&" +
                                                    "pw=" + MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password", "")) +
                                                    "&Button1=0&Button2=0&Button3=0&Analog1=" + Constant.TAG_ANALOG_SIGNATURE + "&" +
                                                    "Text1=" + Uri.encode(edtRemark.getText().toString(), "utf-8") + "&" +
                                                    "Text2=" + uri.getLastPathSegment()
                                            );

                                }
                            }).show();
                    edtRemark = (EditText) dialog.getCustomView().findViewById(R.id.edtRemark);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the file as an image/jpeg part named "uploadedfile" and the gate URL as a text/plain
     * part, through the upload client.
     */
    public void FeedData(String txtPath, String txtGate) {

        showProgressDialog();
        ApiInterface serviceAPI = ApiClient.getUploadClient().create(ApiInterface.class);
        final File file = new File(txtPath);
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part file_body = MultipartBody.Part.createFormData("uploadedfile", file.getName(), requestBody);
        RequestBody gate = RequestBody.create(MediaType.parse("text/plain"), txtGate);
        // The base-class errorAction runs before the observer's onError; the network call runs on
        // the io scheduler and results are delivered on the main thread.
        responseObservable = serviceAPI.getUploadImage(file_body, gate)
                .doOnError(errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                // Every error is reported with the generic internet-error string, not the
                // exception message.
                showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));

            }

            @Override
            public void onNext(Response<ResponseBody> response) {
                hideProgressDialog();
                try {
                    // The body can be read once; the server is expected to echo the uploaded file
                    // name, for example SIGNATURE_123.jpg, and any other reply counts as failure.
                    if (response.body().string().equals(file.getName())) {
                        showDialog(getString(R.string.app_success), getString(R.string.app_ok));
                    } else {
                        showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                    }
                } catch (IOException e) {
                    showDialog(e.getMessage(), getString(R.string.app_cancel));
                }
            }
        });
    }
}
