/*
 * Background service that reports the guard's position to the gate server on a period read from
 * preferences. onCreate creates a main-thread Handler and registers the service for location
 * updates. onStartCommand arms the runnable, which sends the latest fix with the stored
 * credentials and reposts itself. onDestroy cancels the runnable and the updates. BaseFragment
 * uses requestLocationUpdates too, so both pick their starting fix the same way.
 */
package ccm.sys.guard.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;
import ccm.sys.guard.rest.ApiClient;
import ccm.sys.guard.rest.ApiInterface;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * While the guard is checked in, sends the latest location every "tracking" minutes (Analog1 999).
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Created in onCreate on the main thread, so the runnable runs there as well.
     */
    private Handler handler;
    /**
     * Written by onLocationChanged and read by the runnable, both on the main thread. It stays
     * null until a first fix arrives.
     */
    private Location mLocation;

    /**
     * Asks every enabled provider for updates and returns the newest last known fix, or null.
     */
    public static Location requestLocationUpdates(Context context, LocationListener listener) {
        Location latest = null;
        // Only the fine permission is checked. Without it, nothing is registered and null is
        // returned.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // true limits the list to enabled providers; with none enabled, the result is null and
            // no listener is added.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the largest timestamp: fixes taken at 1000 ms and 4000 ms
                // give the 4000 one, whichever provider gave it.
                if (last != null && (latest == null || last.getTime() > latest.getTime())) {
                    latest = last;
                }
                // Zero time and zero distance ask for every update. The caller must call
                // removeUpdates with the same listener to stop them.
                locationManager.requestLocationUpdates(provider, 0, 0, listener);
            }
        }
        return latest;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // A last known fix lets the first report go out before any new update arrives.
        mLocation = requestLocationUpdates(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping a pending run first keeps repeated starts from stacking several timers.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, interval());
        // Asks the system to recreate the service after it is killed. The intent may then be null,
        // which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    private long interval() {
        // The stored value is in minutes, default 1, and the arithmetic is done in long: a stored
        // 2 gives 2 * 60 * 1000 = 120000 ms.
        return MyApplication.prefs(this).getLong(Constant.TAG_TRACKING, 1) * 60 * 1000L;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Without a fix nothing is sent, but the timer still reposts, so reports resume once a
            // fix arrives.
            if (mLocation != null) {
                SharedPreferences prefs = MyApplication.prefs(LocationService.this);
                // The client is rebuilt each tick, so a changed server URL or changed credentials
                // apply at the next report.
                ApiInterface serviceAPI = ApiClient.getClient(LocationService.this).create(ApiInterface.class);
                // Numbers become strings by concatenation, the password is sent reversed, and both
                // text fields are empty.
                serviceAPI.setGate("" + mLocation.getLongitude(), "" + mLocation.getLatitude(), "" + mLocation.getAltitude(), "" + mLocation.getSpeed(), "" + mLocation.getBearing(), prefs.getString(Constant.USERNAME, ""), MyApplication.m_InvertString(prefs.getString(Constant.PASSWORD, "")), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2, Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_TRACKING, "", "")
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<Response<ResponseBody>>() {
                            // subscribeOn moves the call to the io scheduler, and with no
                            // observeOn both callbacks run there too; they only log.
                            @Override
                            public void call(Response<ResponseBody> response) {
                                Log.d("LocationService", "tracking sent: " + response.code());
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.e("LocationService", "tracking failed", throwable);
                            }
                        });
            }
            // The interval is read again on each run, so a changed tracking setting applies from
            // the next period.
            handler.postDelayed(this, interval());
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
