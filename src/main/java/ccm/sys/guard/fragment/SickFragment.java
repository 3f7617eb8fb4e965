/*
 * Shows a live clock with the current weekday and date, and lets the user report an absence by
 * picking one of three reasons in a dialog and sending it to the server. The button opens that
 * dialog only when the stored "status" preference is empty or equals Constant.TAG_ANALOG_OUT. The
 * dialog's positive callback passes mLocation from the base class, the stored credentials, the
 * chosen tag and its note to FeedData, which calls setGate through RxJava. On an "OK" reply the
 * report time and note are saved under "timeinsick", and the status line is redrawn from that
 * value. The clock runnable starts in onResume and is removed in onStop.
 */
package ccm.sys.guard.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SickFragment extends BaseFragment {

    private TextView txtStatus;
    private TextView txtTime;
    private TextView txtDay;
    private TextView txtYear;
    private Button btnCheckIn;
    /**
     * Created anew in each onResume on the calling thread's looper; the clock runnable reposts
     * itself through whichever instance is current.
     */
    private Handler handler;

    /**
     * These six views are assigned only when the absence dialog is built, so they stay null until
     * the dialog is first opened; the dialog's positive callback and onClickListener read them.
     */
    private RadioButton radioSick;
    private RadioButton radioLeave;
    private RadioButton radioHoliday;
    private EditText edtSick;
    private EditText edtLeave;
    private EditText edtHoliday;
    /**
     * Holds the request chain from the most recent FeedData call and is replaced on each call.
     */
    private Observable<Response<ResponseBody>> responseObservable;

    /**
     * Arguments are an empty Bundle, so the fragment needs no input to be created.
     */
    public static SickFragment newInstance() {
        SickFragment fragment = new SickFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sick, container, false);
        bindView(v);
        setupView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on the main thread, so the handler posts the clock updates to the UI
        // thread that owns txtTime.
        handler = new Handler();
        handler.post(runnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this removal the runnable would keep rescheduling itself every second after the
        // fragment stops.
        handler.removeCallbacks(runnable);
    }

    /**
     * Formats the current time as HH:mm:ss (for example 14:05:09) and reposts itself with a 1000
     * ms delay, so it ticks about once a second while posted.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            txtTime.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date.getTime()));
            handler.postDelayed(this, 1000);
        }
    };

    private void bindView(View v) {
        txtStatus = (TextView) v.findViewById(R.id.txtStatus);
        txtTime = (TextView) v.findViewById(R.id.txtTime);
        txtDay = (TextView) v.findViewById(R.id.txtDay);
        txtYear = (TextView) v.findViewById(R.id.txtYear);
        btnCheckIn = (Button) v.findViewById(R.id.btnCheckIn);
    }

    private void setupView() {

        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // "EEEE" gives the full weekday name and "dd MMMM yyyy" gives a two-digit day, the full
        // month name and a four-digit year, both in the device locale.
        txtDay.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(date.getTime()));
        txtYear.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date.getTime()));
        // Only refreshes txtStatus from the stored "timeinsick" value; the button's own text is
        // not changed.
        setBtnCheckIn();
        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty default means no status has been stored yet; any stored value other
                // than TAG_ANALOG_OUT shows the check-out prompt instead of the absence dialog.
                if (!MyApplication.prefs(getActivity()).getString("status", "").equals("") && !MyApplication.prefs(getActivity()).getString("status", "").equals(Constant.TAG_ANALOG_OUT)) {
                    showDialog(getString(R.string.app_check_out), getString(R.string.app_cancel));
                } else {
                    // The dialog is shown first and its custom view is searched afterwards. The
                    // positive callback runs only when the user taps OK, so the fields are
                    // assigned by then.
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .typeface(MyApplication.font(getActivity()), MyApplication.font(getActivity()))
                            .customView(R.layout.dialog_customview_sick, true)
                            .title(R.string.app_alert)
                            .theme(Theme.LIGHT)
                            .positiveText(R.string.app_ok)
                            .negativeText(R.string.app_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Checked in order: sick, then leave. Any other state,
                                    // including no radio checked, falls through to the holiday tag
                                    // and edtHoliday's text.
                                    if (radioSick.isChecked()) {
                                        FeedData(mLocation.getLongitude() + "",
                                                mLocation.getLatitude() + "",
                                                mLocation.getAltitude() + "",
                                                mLocation.getSpeed() + "",
                                                mLocation.getBearing() + "",
                                                MyApplication.prefs(getActivity()).getString("username", ""),
                                                MyApplication.prefs(getActivity()).getString("password", ""),
                                                Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_SICK, edtSick.getText().toString(), "");
                                    } else if (radioLeave.isChecked()) {
                                        FeedData(mLocation.getLongitude() + "",
                                                mLocation.getLatitude() + "",
                                                mLocation.getAltitude() + "",
                                                mLocation.getSpeed() + "",
                                                mLocation.getBearing() + "",
                                                MyApplication.prefs(getActivity()).getString("username", ""),
                                                MyApplication.prefs(getActivity()).getString("password", ""),
                                                Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_LEAVE, edtLeave.getText().toString(), "");
                                    } else {
                                        FeedData(mLocation.getLongitude() + "",
                                                mLocation.getLatitude() + "",
                                                mLocation.getAltitude() + "",
                                                mLocation.getSpeed() + "",
                                                mLocation.getBearing() + "",
                                                MyApplication.prefs(getActivity()).getString("username", ""),
                                                MyApplication.prefs(getActivity()).getString("password", ""),
                                                Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_HOLIDAY, edtHoliday.getText().toString(), "");
                                    }
                                }
                            }).show();

                    radioSick = (RadioButton) dialog.getCustomView().findViewById(R.id.radioSick);
                    radioLeave = (RadioButton) dialog.getCustomView().findViewById(R.id.radioLeave);
                    radioHoliday = (RadioButton) dialog.getCustomView().findViewById(R.id.radioHoliday);
                    edtSick = (EditText) dialog.getCustomView().findViewById(R.id.edtSick);
                    edtLeave = (EditText) dialog.getCustomView().findViewById(R.id.edtLeave);
                    edtHoliday = (EditText) dialog.getCustomView().findViewById(R.id.edtHoliday);
                    // All three radios share one listener, which uses the view id to tell them
                    // apart.
                    radioSick.setOnClickListener(onClickListener);
                    radioLeave.setOnClickListener(onClickListener);
                    radioHoliday.setOnClickListener(onClickListener);
                }
            }
        });
    }

    /**
     * Shows only the note field of the tapped reason and clears the text of the other two, so just
     * one note can carry text when OK is pressed.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.radioSick) {
                edtSick.setVisibility(View.VISIBLE);
                edtLeave.setVisibility(View.GONE);
                edtHoliday.setVisibility(View.GONE);
                edtLeave.setText("");
                edtHoliday.setText("");
            } else if (v.getId() == R.id.radioLeave) {
                edtSick.setVisibility(View.GONE);
                edtLeave.setVisibility(View.VISIBLE);
                edtHoliday.setVisibility(View.GONE);
                edtSick.setText("");
                edtHoliday.setText("");
            } else if (v.getId() == R.id.radioHoliday) {
                edtSick.setVisibility(View.GONE);
                edtLeave.setVisibility(View.GONE);
                edtHoliday.setVisibility(View.VISIBLE);
                edtSick.setText("");
                edtLeave.setText("");
            }
        }
    };

    private void setBtnCheckIn() {
        // Prefixes a fixed Thai label to the saved report text; it shows only the label when
        // nothing has been saved yet.
        txtStatus.setText("ลางานเมื่อ "+MyApplication.prefs(getActivity()).getString("timeinsick", ""));
    }

    /**
     * Every value is sent as a string. The callers in this class always pass "" for text2, and the
     * password is run through MyApplication.m_InvertString before it goes into the request.
     */
    public void FeedData(String longitude, String latitude, String altitude, String speed, String heading, String username, String pw, String button1, String button2, String button3, String analog1, String text1, String text2) {

        showProgressDialog();
        ApiInterface serviceAPI = ApiClient.getClient(getActivity()).create(ApiInterface.class);
        // The request runs on a new thread and results arrive on the main thread, so the observer
        // can safely touch views and dialogs.
        responseObservable = serviceAPI.setGate(longitude, latitude, altitude, speed, heading, username, MyApplication.m_InvertString(pw), button1, button2, button3, analog1, text1, text2)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
        // Stored in the base-class subscription field, which the base class can use to cancel the
        // request.
        subscription = responseObservable.subscribe(new Observer<Response<ResponseBody>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                // Network or parsing failures show the exception message raw.
                showDialog(e.getMessage(), getString(R.string.app_cancel));
            }

            @Override
            public void onNext(Response<ResponseBody> bodyResponse) {
                hideProgressDialog();
                // Only an HTTP 200 response has its body read; any other code shows the generic
                // internet-error string.
                if (bodyResponse.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // the body can only be read once
                        String result = bodyResponse.body().string();
                        // Success requires the body to be exactly "OK"; any other body text is
                        // shown to the user verbatim.
                        if (result.equals("OK")) {
                            // Records the on-screen time, weekday and date at the moment of the
                            // reply, followed by a fixed reason label and text1. setBtnCheckIn
                            // then shows this same string.
                            MyApplication.prefs(getActivity()).edit().putString("timeinsick",
                                    txtTime.getText()+" "+txtDay.getText()+" "+txtYear.getText()+" เหตุผลการลา : "+text1
                                   ).apply();
                            setBtnCheckIn();
                            showDialog(getString(R.string.app_success), getString(R.string.app_ok));
                        } else {
                            showDialog(result, getString(R.string.app_cancel));
                        }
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
