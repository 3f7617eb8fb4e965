/*
 * Lets the user photograph something with the device camera, keeps a re-oriented JPEG copy in the
 * public Pictures album, shows it, and uploads it with the current location through an
 * options-menu action. A tap on the save button launches the camera with an output target whose
 * file URI is held in the uri field, and that field survives recreation through
 * onSaveInstanceState and init. onActivityResult decodes the capture, writes a rotated copy via
 * addJpgToGallery and saveBitmapToJPG, and stores its path in mPath. The upload item needs both
 * mPath and the inherited mLocation, asks for a remark, then calls FeedData, which posts a
 * multipart request and reports the result in a dialog.
 */
package ccm.sys.guard.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ccm.sys.guard.BitmapUtils;
import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImageFragment extends BaseFragment {
    private ImageView imgThump;
    private Button btnSave;
    /**
     * Request code that onActivityResult must match to accept a camera result; MODE_OPEN and
     * MODE_CLOSE choose the branch in FeedData.
     */
    private int REQUEST_CAMERA = 11;
    private int MODE_OPEN = 0;
    private int MODE_CLOSE = 1;
    private EditText edtRemark;
    private MyApplication myApplication;
    /**
     * Stays empty until a capture has been saved, and the upload menu action does nothing while it
     * is empty.
     */
    private String mPath = "";
    private Uri uri;

    public static ImageFragment newInstance() {
        ImageFragment fragment = new ImageFragment();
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
        View v = inflater.inflate(R.layout.fragment_image, container, false);
        bindView(v);
        setupView();
        return v;
    }

    private void init(Bundle bundle) {
        setHasOptionsMenu(true);
        // A null bundle means a fresh start, so uri stays null until a capture is launched.
        if (bundle != null) {
            uri = bundle.getParcelable("uri");
        }
    }

    private void bindView(View v) {
        myApplication = new MyApplication();
        imgThump = (ImageView)v.findViewById(R.id.imgThump);
        btnSave = (Button)v.findViewById(R.id.btnSave);
    }

    private void setupView() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 21 and later the camera gets a FileProvider content URI; older versions
                // get the plain file URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        dispatchTakePictureIntent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The file name is IMG_ followed by the current epoch milliseconds, so two
                    // captures in the same millisecond would share a name.
                    File f = new File(getAlbumStorageDir(getString(R.string.app_name)).getAbsolutePath(), String.format("IMG_%d.jpg", System.currentTimeMillis()));
                    uri = Uri.fromFile(f);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                }
            }
        });
    }

    private void dispatchTakePictureIntent() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera activity can handle the intent, nothing is launched and no error is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                // A failure here is swallowed and leaves photoFile null, so the camera is simply
                // not started.
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            if (photoFile != null) {
                // The authority string has to match a FileProvider declared under that authority,
                // or getUriForFile throws IllegalArgumentException.
                Uri photoUri = FileProvider.getUriForFile(getActivity(), "ccm.sys.guard.provider",photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        }
    }

    private File createImageFile() throws IOException {
        File image = new File(getAlbumStorageDir(getString(R.string.app_name)).getAbsolutePath(), String.format("IMG_%d.jpg", System.currentTimeMillis()));
        uri = Uri.fromFile(image);
        return image;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture target across activity recreation while the camera app is in front, so
        // onActivityResult can still find the photo.
        outState.putParcelable("uri", uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes are ignored, leaving mPath and the shown
        // image as they were.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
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
                // Sends a change notification for the capture URI before the bitmap is read back
                // through the same ContentResolver.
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
        Glide.with(getActivity()).load(url).asBitmap().into(imgThump);
    }

    /**
     * Starts one request according to mode: MODE_OPEN uploads the JPEG at txtPath together with
     * txtGate, and MODE_CLOSE sends only location and credential fields. A progress dialog is
     * shown first and is hidden in either onError or onNext.
     */
    public void FeedData(final int mode, final String txtPath, String txtGate) {
        showProgressDialog();
        ApiInterface serviceAPI = ApiClient.getUploadClient().create(ApiInterface.class);
        final File file = new File(txtPath);
        if (mode == MODE_OPEN) {
            // The image goes in a form part named uploadedfile, under the file's own name.
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            MultipartBody.Part formData = MultipartBody.Part.createFormData("uploadedfile", file.getName(), requestBody);
            // txtGate carries the full gate query string built in onOptionsItemSelected, sent as a
            // text/plain part.
            RequestBody gate = RequestBody.create(MediaType.parse("text/plain"), txtGate);
            responseObservable = serviceAPI.getUploadImage(formData,gate)
                    .doOnError(errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else if (mode == MODE_CLOSE) {
            // This mode calls setGate with the inherited mLocation fields, the stored username and
            // the inverted stored password, and sends no image.
            responseObservable = serviceAPI.setGate("" + mLocation.getLongitude(), "" + mLocation.getLatitude(), "" + mLocation.getAltitude(), "" + mLocation.getSpeed(), "" + mLocation.getBearing(), MyApplication.prefs(getActivity()).getString("username", ""), MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password", "")), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_IMAGE_CLOSE, "", "")
                    .doOnError(errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
        // The subscription is kept in an inherited field; the request runs on the io scheduler and
        // its callbacks run on the main thread.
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
                hideProgressDialog();
                try {
                    if (mode == MODE_OPEN) {
                        // An upload counts as successful only when the whole response body equals
                        // the uploaded file's name, which the gate string also carries as Text2.
                        // The body is read once here.
                        if (response.body().string().equals(file.getName())) {
                            showDialog(getString(R.string.app_success),getString(R.string.app_ok));
                        } else {
                            showDialog(getString(R.string.app_internet), getString(R.string.app_cancel));
                        }
                    }
                } catch (IOException e) {
                    showDialog(e.getMessage(), getString(R.string.app_cancel));
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.upload, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_upload:
                // Without a saved photo or a location fix, the item does nothing at all, not even
                // a message.
                if (!mPath.equals("") && mLocation != null) {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).typeface(MyApplication.font(getActivity()), MyApplication.font(getActivity()))
                            .customView(R.layout.dialog_customview_remark, true)
                            .title("แจ้งเหตุ")
                            .theme(Theme.LIGHT)
                            .positiveText(R.string.app_ok)
                            .negativeText(R.string.app_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The gate string holds the location fields, the username, the
                                    // inverted password, button flags set to 0, the image analog
                                    // tag, the remark passed through Uri.encode, and the photo's
                                    // file name as Text2.
                                    FeedData(MODE_OPEN, mPath ,MyApplication.prefs(getActivity()).getString("url", MyApplication.GATE_URL) + "gg3my/gpsgate.aspx?longitude=" + mLocation.getLongitude() + "&latitude=" + mLocation.getLatitude() + "&altitude=" + mLocation.getAltitude() + "&speed=" + mLocation.getSpeed() + "&heading=" + mLocation.getBearing() + "&username=" + MyApplication.prefs(getActivity()).getString("username", "") + "&pw=" + MyApplication.m_InvertString(MyApplication.prefs(getActivity()).getString("password", "")) + "&Button1=0&Button2=0&Button3=0&Analog1=" + Constant.TAG_ANALOG_IMAGE + "&Text1=" + Uri.encode(edtRemark.getText().toString(),"utf-8") + "&Text2=" + new File(mPath).getName());
                                }
                            })
                            .show();
                    // Set right after show() and before the user can press OK, so the positive
                    // callback can read the remark field.
                    edtRemark = (EditText) dialog.getCustomView().findViewById(R.id.edtRemark);
                }
                // The item counts as handled even when the guard above blocked the upload.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Writes a new timestamped copy of the captured bitmap into the album and asks the media
     * scanner to index it. An IOException is logged and yields null, which the caller reports with
     * a toast. Other exceptions propagate to the caller's catch.
     */
    public File addJpgToGallery(Uri uri, Bitmap bitmap) {
        File photo = null;
        try {
            // This is a second file with a new timestamp, separate from the camera's own output
            // file.
            photo = new File(getAlbumStorageDir(getString(R.string.app_name)).getAbsolutePath(), String.format("IMG_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(uri, bitmap, photo);
            scanMediaFile(photo);
        } catch (IOException e) {
            e.printStackTrace();
            photo = null;
        }
        return photo;
    }

    /**
     * Broadcasts a scan request for the saved file so gallery apps can list it.
     */
    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * The directory is the named album under the public Pictures directory. mkdirs also returns
     * false when the directory already exists, so the log line fires then too and the method still
     * returns the path.
     */
    public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Applies the EXIF rotation reported by BitmapUtils for the URI, then flattens the result onto
     * white and encodes it as JPEG. For example, a rotation of 90 turns a 4000x3000 capture into a
     * 3000x4000 bitmap before it is saved.
     */
    public void saveBitmapToJPG(Uri uri, Bitmap bitmap, File photo) throws IOException {
        if (BitmapUtils.getRotationFromFileUri(uri) > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(BitmapUtils.getRotationFromFileUri(uri));
            // Scales to the same width and height, which yields a same-size copy that the rotated
            // bitmap is then built from.
            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        // The opaque white canvas fills any transparent pixels with white, since JPEG has no alpha
        // channel.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // Uses JPEG quality 80. If compress throws, the stream is not closed.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }
}
