/*
 * Shows a live clock with the current day and date, and lets a registered user clock in or out by
 * sending the location and credentials to the gate service. The stored status preference decides
 * the button label and whether LocationService runs. After clock-in the button reads out and the
 * service is started; after clock-out it reads in and the service is stopped. A successful request
 * stores the new status and the shown time, then setBtnCheckIn refreshes the view. The clock
 * runnable ticks only between onResume and onPause.
 */
package ccm.sys.guard.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.R;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;
import ccm.sys.guard.service.LocationService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InOutFragment extends BaseFragment {
    private Button btnCheckIn;
    private TextView txtTime, txtDay, txtYear, txtStatus;
    private Handler handler;
    public static InOutFragment newInstance() {
        InOutFragment fragment = new InOutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inout, container, false);
        bindView(v);
        setupView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Handler is made on each resume, before the first post, so the runnable always has
        // a handler to reschedule itself on.
        handler = new Handler();
        handler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending callback stops the one-second loop while the fragment is not
        // visible.
        handler.removeCallbacks(runnable);
    }

    private void bindView(View v) {
        txtStatus = (TextView)v.findViewById(R.id.txtStatus);
        txtTime = (TextView)v.findViewById(R.id.txtTime);
        txtDay = (TextView)v.findViewById(R.id.txtDay);
        txtYear = (TextView)v.findViewById(R.id.txtYear);
        btnCheckIn = (Button) v.findViewById(R.id.btnCheckIn);
    }

    private void setupView() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();

        // EEEE gives the full weekday name in the device locale.
        DateFormat dateFormat = new SimpleDateFormat("EEEE",Locale.getDefault());
        txtDay.setText(dateFormat.format(date.getTime()));

        // dd MMMM yyyy gives the date, for example 05 March 2024 in an English locale.
        dateFormat = new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault());
        txtYear.setText(dateFormat.format(date.getTime()));

        setBtnCheckIn();
        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored username means the user is not registered, so a prompt is shown
                // instead of a request.
                if (!MyApplication.prefs(getActivity()).getString("username", "").equals("")) {
                    if (mLocation != null) {
                        // The analog value comes from the button label: txt_in sends TAG_ANALOG_IN
                        // and any other label sends TAG_ANALOG_OUT. The raw stored password is
                        // passed here because FeedData inverts it. Without a location fix the tap
                        // does nothing.
                        FeedData(""+mLocation.getLongitude(), ""+mLocation.getLatitude(), ""+mLocation.getAltitude(), ""+mLocation.getSpeed(), ""+mLocation.getBearing(), MyApplication.prefs(getActivity()).getString("username", ""), MyApplication.prefs(getActivity()).getString("password", ""), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, btnCheckIn.getText().toString().equals(getString(R.string.txt_in)) ? Constant.TAG_ANALOG_IN : Constant.TAG_ANALOG_OUT, "", "");
                    }
                } else {
                    showDialog(getString(R.string.app_register), getString(R.string.app_cancel));
                }
            }
        });
    }

    /**
     * Maps the status preference to one of three states. Empty means never clocked, with label in.
     * TAG_ANALOG_IN means working, with label out and the service started if not running. Any
     * other value means clocked out, with label in and the service stopped.
     */
    private void setBtnCheckIn() {
        if (MyApplication.prefs(getActivity()).getString("status","").equals("")) {
            btnCheckIn.setText(getString(R.string.txt_in));
            txtStatus.setText("เข้างานเมื่อ " + MyApplication.prefs(getActivity()).getString("timeinout",""));
        } else if (MyApplication.prefs(getActivity()).getString("status","").equals(Constant.TAG_ANALOG_IN)) {
            btnCheckIn.setText(getString(R.string.txt_out));
            txtStatus.setText("เข้างานเมื่อ " + MyApplication.prefs(getActivity()).getString("timeinout",""));
            if (!isMyServiceRunning(getActivity(), LocationService.class)) {
                getActivity().startService(new Intent(getActivity(), LocationService.class));
            }
        } else {
            btnCheckIn.setText(getString(R.string.txt_in));
            txtStatus.setText("เลิกงานเมื่อ " + MyApplication.prefs(getActivity()).getString("timeinout",""));
            getActivity().stopService(new Intent(getActivity(), LocationService.class));
        }
    }

    /**
     * Sends one setGate request and applies the result on the main thread. analog1 is final
     * because onNext stores it as the new status.
     */
    public void FeedData(String longitude, String latitude, String altitude, String speed, String heading, String username, String pw, String button1, String button2, String button3, final String analog1, String text1, String text2) {
        showProgressDialog();
        ApiInterface serviceAPI = ApiClient.getClient(getActivity()).create(ApiInterface.class);
        // MyApplication.m_InvertString is applied to the password here, so callers must pass the
        // stored value unchanged.
        responseObservable = serviceAPI.setGate(longitude, latitude, altitude, speed, heading, username, MyApplication.m_InvertString(pw), button1, button2, button3, analog1, text1, text2)
                .doOnError(errorAction)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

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
            public void onNext(Response<ResponseBody> bodyResponse) {
                hideProgressDialog();
                // Any HTTP status other than 200 shows the generic connectivity message without
                // reading the body.
                if (bodyResponse.code() == 200) {
                    try {
                        // the body can be read only once
                        String result = bodyResponse.body().string();
                        if (result.equals("OK")) {
                            // timeinout is built from the three labels currently shown, time then
                            // weekday then date, not from the server reply.
                            MyApplication.prefs(getActivity()).edit().putString("status", analog1).putString("timeinout", txtTime.getText().toString() + " " + txtDay.getText().toString() + " " + txtYear.getText().toString()).apply();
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

    /**
     * Puts the current HH:mm:ss into txtTime and reposts itself after one second, so the clock
     * keeps running until onPause removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
            txtTime.setText(dateFormat.format(date.getTime()));
            handler.postDelayed(this,1000L);
        }
    };

    /**
     * Compares class names across every running service the ActivityManager reports, and returns
     * false when none matches.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
