/*
 * Registers the user with the server. The entered username and a transformed password are sent to
 * the register call. If the body comes back as exactly "OK", both fields are stored in preferences
 * and the screen closes. The fields are prefilled from those stored values. The request runs on a
 * new thread with results delivered on the main thread, and the progress dialog shown before it is
 * hidden first in both the error and result paths.
 */
package ccm.sys.guard.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends BaseActivity {

    private EditText edtUser,edtPass;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("ลงทะเบียน");
        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bindView();
        setupView();
    }

    private void bindView() {
        edtUser = (EditText) findViewById(R.id.edtUser);
        edtPass = (EditText) findViewById(R.id.edtPass);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        // Fields are prefilled from preferences, with the cursor placed at the end of each text.
        edtUser.setText(MyApplication.prefs(getApplication()).getString(Constant.USERNAME,""));
        edtUser.setSelection(edtUser.length());
        edtPass.setText(MyApplication.prefs(getApplication()).getString(Constant.PASSWORD,""));
        edtPass.setSelection(edtPass.length());
    }

    private void setupView() {
        btnRegister.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnRegister) {
                // Trimming rejects input that is only whitespace, but the untrimmed text is what
                // gets sent and stored.
                if (edtUser.getText().toString().trim().equals("") || edtPass.getText().toString().trim().equals("")) {
                    ToastMeaasge(getString(R.string.txt_input_detail));
                } else {
                    FeedData(edtUser.getText().toString(),MyApplication.m_InvertString(edtPass.getText().toString()));
                }
            }
        }
    };


    public void FeedData(String user,String pass) {
        showProgressDialog();

        ApiInterface serviceAPI = ApiClient.getClient(this).create(ApiInterface.class);
        // The request and its subscription are kept in the inherited responseObservable and
        // subscription fields.
        responseObservable = serviceAPI.setRegister(user,pass)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                hideProgressDialog();
                showDialog(throwable.getMessage(),getString(R.string.app_cancel));
            }

            @Override
            public void onNext(Response<ResponseBody> result) {
                hideProgressDialog();
                // Any HTTP code other than 200 shows the app_internet message without reading the
                // body.
                if(result.code() == 200) {
                    try {
                        // Reading the body as a string can throw IOException, which the catch
                        // below shows as a dialog.
                        String message = result.body().string();
                        // Success needs the body to equal "OK" exactly; any other text, for
                        // example "OK " with a trailing space, is shown to the user as the error
                        // message.
                        if(message.equals("OK")){
                            ToastMeaasge(getString(R.string.app_success));
                            // Values are read from the fields when the reply arrives, so edits
                            // made while the request was pending are what get saved. apply()
                            // writes in the background.
                            MyApplication.prefs(activity).edit().putString(Constant.USERNAME, edtUser.getText().toString()).putString(Constant.PASSWORD, edtPass.getText().toString()).apply();
                            finish();
                        }else{
                            showDialog(message,getString(R.string.app_cancel));
                        }
                    } catch (IOException e) {
                        showDialog(e.getMessage(),getString(R.string.app_cancel));
                    }
                }else{
                    showDialog(getString(R.string.app_internet),getString(R.string.app_cancel));
                }
            }
        });
    }

    /**
     * The toolbar's home/up button simply closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return(true);
        }
        return(super.onOptionsItemSelected(item));
    }

    public void ToastMeaasge(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
