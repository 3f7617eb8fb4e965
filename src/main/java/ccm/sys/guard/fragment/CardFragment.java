/*
 * Captures an optional camera photo and sends a card entry or exit record, tagged with the current
 * location and the stored username and password, to a remote gate service. A tap on the thumbnail
 * launches the camera into a file in the public Pictures album. onActivityResult re-encodes that
 * capture with its rotation corrected and keeps the new path in mPath. The Save button then picks
 * one of three modes: an entry with a photo goes through generateRubberStamp, saveImage and a
 * multipart upload, while an entry without a photo, or an exit, sends setGate fields directly.
 * FeedData builds the request for each mode, and its observer closes the progress dialog and
 * judges success from the response body.
 */
package ccm.sys.guard.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import ccm.sys.guard.BitmapUtils;
import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;

import com.bumptech.glide.Glide;
import com.vinaygaba.rubberstamp.RubberStamp;
import com.vinaygaba.rubberstamp.RubberStampConfig;
import com.vinaygaba.rubberstamp.RubberStampPosition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class CardFragment extends BaseFragment {
    private ImageView imgThump;
    private EditText etNumber, etDetail, etOutNumber;
    private RadioButton rbIn, rbOut;
    private LinearLayout llIn, llOut;
    private Button btnSave;
    private Uri uri;
    /**
     * Path of the re-encoded photo. An empty string means no photo, which sends an entry through
     * MODE_IN_NOT instead of the upload.
     */
    private String mPath = "";
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private int REQUEST_CAMERA = 11;
    /**
     * Modes passed to FeedData: MODE_IN uploads a stamped photo, while MODE_IN_NOT and MODE_OUT
     * call setGate with text fields only.
     */
    private int MODE_IN = 0, MODE_OUT = 1, MODE_IN_NOT = 2;
    private MyApplication myApplication;
    /**
     * Built once in init and reused for every stamp that generateRubberStamp applies.
     */
    private RubberStamp mRubberStamp;

    public static CardFragment newInstance() {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so uri is already restored when the views are wired.
        init(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card, container, false);
        bindView(v);
        setupView();
        return v;
    }

    private void init(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restores the capture URI written by onSaveInstanceState, because the fragment can be
            // recreated while the camera activity is in front.
            uri = savedInstanceState.getParcelable("uri");
        }
        mRubberStamp = new RubberStamp(getActivity());
    }

    private void bindView(View v) {
        myApplication = new MyApplication();
        imgThump = (ImageView) v.findViewById(R.id.imgThump);
        rbIn = (RadioButton) v.findViewById(R.id.rbIn);
        rbOut = (RadioButton) v.findViewById(R.id.rbOut);
        llIn = (LinearLayout) v.findViewById(R.id.llIn);
        llOut = (LinearLayout) v.findViewById(R.id.llOut);
        etNumber = (EditText) v.findViewById(R.id.etNumber);
        etDetail = (EditText) v.findViewById(R.id.etDetail);
        etOutNumber = (EditText) v.findViewById(R.id.etOutNumber);
        btnSave = (Button) v.findViewById(R.id.btnSave);
    }

    private void setupView() {
        imgThump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        dispatchTakePictureIntent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File f = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("IMG_%d.jpg", System.currentTimeMillis()));
                    // Stored in the field so that onActivityResult reads the same file the camera
                    // writes to.
                    uri = Uri.fromFile(f);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                }
            }
        });

        rbIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llIn.setVisibility(View.VISIBLE);
                llOut.setVisibility(View.GONE);
                // Switching mode wipes all inputs and the photo, so values entered for one mode
                // are never sent with the other.
                clearData();
            }
        });

        rbOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llIn.setVisibility(View.GONE);
                llOut.setVisibility(View.VISIBLE);
                clearData();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbIn.isChecked()) {
                    // An entry needs a location fix. With a photo, it is decoded here and stamped
                    // before upload; the progress dialog stays open until FeedData's observer or
                    // the stamping error handler closes it.
                    if (!mPath.equals("") && mLocation != null) {
                        showProgressDialog();
                        Bitmap bitmap = BitmapFactory.decodeFile(mPath);
                        generateRubberStamp(bitmap);
                    } else if(mPath.equals("") && mLocation != null){
                        FeedData(MODE_IN_NOT,"","");
                    }
                } else {
                    if (mLocation != null) {
                        FeedData(MODE_OUT, "", "");
                    }
                }
            }
        });
    }

    private void dispatchTakePictureIntent() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {
                photoFile = createImageFile();
                if (photoFile == null) {
                    return;
                }
            } catch (IOException ex) {
                // Error occurred while creating the File
                return;
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "ccm.sys.guard.provider", photoFile));
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    private File createImageFile() throws IOException {
        // Named IMG_ followed by the current epoch milliseconds, in the app-named album under
        // Pictures.
        File image = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("IMG_%d.jpg", System.currentTimeMillis()));
        uri = Uri.fromFile(image);
        return image;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in init.
        outState.putParcelable("uri", uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled capture, leaves mPath and the thumbnail unchanged.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Reads the full-size capture from the file the camera wrote through the
                    // field's file URI.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    // Writes a second, rotation-corrected file. mPath then points to that copy,
                    // not to the raw capture.
                    File file = addJpgToGallery(uri, bitmap);
                    if (file != null) {
                        mPath = file.getPath();
                        setImage(mPath);
                    } else {
                        Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                }
            } else {
                // On older versions, observers of the URI are notified before the bitmap is read
                // back.
                getActivity().getContentResolver().notifyChange(uri, null);
                ContentResolver cr = getActivity().getContentResolver();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                    File file = addJpgToGallery(uri, bitmap);
                    if (file != null) {
                        mPath = file.getPath();
                        setImage(mPath);
                    } else {
                        Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Unable to store the image", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void setImage(String url) {
        // Glide decodes and displays the file path asynchronously as a bitmap in the thumbnail.
        Glide.with(getActivity())
                .load(url)
                .asBitmap()
                .into(imgThump);
    }

    public void FeedData(final int mode, final String txtPath, final String txtGate) {
        // Only MODE_IN uses this file. The other modes pass an empty path.
        final File file = new File(txtPath);

        if (mode == MODE_IN) {
            ApiInterface serviceAPI = ApiClient.getUploadClient().create(ApiInterface.class);

            // Multipart body: the JPEG under the form field "uploadedfile", plus a text/plain part
            // holding the gate URL built by generateRubberStamp.
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            MultipartBody.Part formData = MultipartBody.Part.createFormData("uploadedfile", file.getName(), requestBody);
            RequestBody gate = RequestBody.create(MediaType.parse("text/plain"), txtGate);

            // The progress dialog for this mode was already shown by the Save button before
            // stamping began.
            responseObservable = serviceAPI.getUploadImage(formData, gate)
                    .doOnError(errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else if (mode == MODE_IN_NOT) {
            showProgressDialog();
            ApiInterface serviceAPI = ApiClient.getClient(getActivity()).create(ApiInterface.class);
            // Each location value is turned into a string by concatenation. Text1 carries the card
            // number and detail joined by a colon.
            responseObservable = serviceAPI.setGate("" + mLocation.getLongitude(), ""
                    + mLocation.getLatitude(), "" + mLocation.getAltitude(), ""
                    + mLocation.getSpeed(), "" + mLocation.getBearing(), MyApplication.prefs(getActivity()).getString("username", ""),
                    MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password", "")), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_CARD_IN,
                    etNumber.getText().toString() + ":" + etDetail.getText().toString(), "")
                    .doOnError(errorAction)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread());

        } else if (mode == MODE_OUT) {
            showProgressDialog();
            ApiInterface serviceAPI = ApiClient.getClient(getActivity()).create(ApiInterface.class);
            // Exit records send only the out number, with the card-out analog tag in place of
            // card-in.
            responseObservable = serviceAPI.setGate("" + mLocation.getLongitude(), ""
                    + mLocation.getLatitude(), "" + mLocation.getAltitude(), ""
                    + mLocation.getSpeed(), "" + mLocation.getBearing(), MyApplication.prefs(getActivity()).getString("username", ""),
                    MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password", "")), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_CARD_OUT,
                    etOutNumber.getText().toString(), "")
                    .doOnError(errorAction)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread());

        }

        // The subscription is kept in the inherited field. Both callbacks run on the main thread
        // because of observeOn.
        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                showDialog(e.getMessage(), getString(R.string.app_cancel));
            }

            @Override
            public void onNext(Response<ResponseBody> response) {
                // The dialog is closed before the body is read, so it also closes when the read
                // fails.
                hideProgressDialog();
                try {
                    String s = response.body().string();
                    if (mode == MODE_IN) {
                        // An upload counts as successful only when the server echoes back the
                        // uploaded file name, for example IMG_ followed by the milliseconds .jpg.
                        if (s.equals(file.getName())) {
                            showDialog(getString(R.string.app_success), getString(R.string.app_ok));
                            // With the app name, deleteFile clears every file in the album
                            // directory, including the stamped upload and any raw captures.
                            deleteFile(getString(R.string.app_name));
                            clearData();
                        } else {
                            showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                        }
                    } else if (mode == MODE_IN_NOT || mode == MODE_OUT) {
                        // Success needs the exact body "OK". Any other body is shown as the error
                        // message.
                        if (s.equals("OK")) {
                            showDialog(getString(R.string.app_success), getString(R.string.app_ok));
                            clearData();
                        } else {
                            showDialog(s, getString(R.string.app_cancel));
                        }
                    }
                } catch (IOException e) {
                    showDialog(e.getMessage(), getString(R.string.app_cancel));
                }
            }
        });
    }

    private void clearData() {
        etNumber.setText("");
        etDetail.setText("");
        etOutNumber.setText("");
        mPath = "";
        // Resetting mPath to empty makes the next entry go through MODE_IN_NOT unless a new photo
        // is taken.
        imgThump.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_account_card_details));
    }

    public File addJpgToGallery(Uri uri, Bitmap bitmap) {
        File photo = null;
        try {
            // A fresh timestamped name, so the re-encoded copy does not overwrite the camera's own
            // file.
            photo = new File(getAlbumStorageDir(getString(R.string.app_name)), String.format("IMG_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(uri, bitmap, photo);
            // Broadcasts the new file so the system media scanner indexes it for the gallery.
            scanMediaFile(photo);
        } catch (IOException e) {
            e.printStackTrace();
            photo = null;
        }
        return photo;
    }

    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs returns false when the directory already exists as well as on failure, so this
        // log line alone does not mean the directory is missing.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    public void saveBitmapToJPG(Uri uri, Bitmap bitmap, File photo) throws IOException {
        // The rotation read from the capture URI is applied when it is positive. For example, 90
        // degrees turns a 4000x3000 bitmap into 3000x4000.
        if (BitmapUtils.getRotationFromFileUri(uri) > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(BitmapUtils.getRotationFromFileUri(uri));
            // Scaling to the bitmap's own width and height yields a same-size copy, which is then
            // rotated.
            Bitmap mScaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            bitmap = Bitmap.createBitmap(mScaledBitmap, 0, 0, mScaledBitmap.getWidth(), mScaledBitmap.getHeight(), matrix, true);
        }
        // JPEG holds no alpha, so the bitmap is drawn onto a white ARGB canvas and any transparent
        // pixel comes out white.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // Encoded at quality 80. The stream is closed only when compress returns without throwing.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    public void generateRubberStamp(Bitmap bitmap) {
        // Tiles the fixed stamp text across the whole photo at -45 degrees, black on white with a
        // blue shadow.
        final RubberStampConfig config = new RubberStampConfig.RubberStampConfigBuilder()
                .base(bitmap)
                .alpha(100)
                .rotation(-45)
                .rubberStampPosition(RubberStampPosition.TILE)
                .rubberStamp("ใช้เพื่อแลกบัตรเข้าสถานที่เท่านั้น")
                .textColor(Color.BLACK)
                .textBackgroundColor(Color.WHITE)
                .textShadow(0.1f, 5, 5, Color.BLUE)
                .textSize(90)
                .build();

        Observable<Bitmap> observable = getBitmap(mRubberStamp, config);

        // Stamping runs on the computation scheduler and the result is handled on the main thread.
        observable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .single()
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        // The stamped image becomes a new album file, which is indexed before the
                        // upload starts.
                        File path = saveImage(bitmap);
                        scanMediaFile(path);
                        deleteFile(mPath);
                        // txtGate is a complete gate URL with query parameters. Text1 is
                        // URL-encoded, and Text2 names the file the server is expected to echo
                        // back.
                        FeedData(MODE_IN, path.getPath(), MyApplication.prefs(getActivity()).getString("url", MyApplication.GATE_URL) + "gg3my/gpsgate.aspx?longitude="
                                + mLocation.getLongitude() + "&latitude=" + mLocation.getLatitude() + "&altitude="
                                + mLocation.getAltitude() + "&speed=" + mLocation.getSpeed()
                                + "&heading=" + mLocation.getBearing()
                                + "&username=" + MyApplication.prefs(getActivity()).getString("username", "")
                                + "&pw=" + MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password", ""))
                                + "&Button1=0&Button2=0&Button3=0&Analog1=" + Constant.TAG_ANALOG_CARD_IN + "&Text1="
                                + Uri.encode(etNumber.getText().toString() + ":" + etDetail.getText().toString(), "utf-8")
                                + "&Text2=" + path.getName());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A stamping failure closes the dialog opened by the Save button and shows
                        // the error instead.
                        hideProgressDialog();
                        showDialog(throwable.getMessage(), getString(R.string.app_cancel));
                    }
                });
    }

    public Observable<Bitmap> getBitmap(final RubberStamp rubberStamp, final RubberStampConfig config) {
        // defer postpones addStamp until subscription, so the stamping runs on the scheduler
        // chosen by subscribeOn and not on the caller's thread.
        return Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                return Observable.just(rubberStamp.addStamp(config));
            }
        });
    }

    private File saveImage(Bitmap finalBitmap) {
        File imagePath;
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        // mkdir creates only the album level, so it relies on the Pictures directory already
        // existing.
        if (!file.exists()) {
            file.mkdir();
        }
        imagePath = new File(file, String.format("IMG_%d.jpg", System.currentTimeMillis()));
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            // Encoded at quality 50. Write errors are only printed, and the path is returned even
            // if the file was not written.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imagePath;
    }

    private void deleteFile(String path) {
        // The argument is resolved relative to the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);
        // Acts only when the resolved path is a directory, deleting its direct children. A path to
        // a plain file leaves everything untouched.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }
}
