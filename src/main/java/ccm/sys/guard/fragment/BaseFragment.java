/*
 * Base for the app's fragments. While resumed, it keeps mLocation at the latest fix by listening
 * to every enabled provider, and it routes dialogs and progress to the hosting BaseActivity. The
 * listener is added in onResume and removed in onPause, so a paused fragment gets no updates but
 * keeps its last mLocation.
 */
package ccm.sys.guard.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import ccm.sys.guard.activity.BaseActivity;
import ccm.sys.guard.service.LocationService;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class BaseFragment extends Fragment implements LocationListener {

    protected Location mLocation;
    protected Observable<Response<ResponseBody>> responseObservable;
    protected Subscription subscription;

    protected Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            // This only logs. The user sees nothing when a call fails through this callback.
            Log.e(getClass().getSimpleName(), "gate call failed", throwable);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with each enabled provider. The newest last known fix replaces
        // mLocation only when one exists; otherwise the value from an earlier resume is kept.
        Location last = LocationService.requestLocationUpdates(getActivity(), this);
        if (last != null) {
            mLocation = last;
        }
    }

    @Override
    public void onPause() {
        // This pairs with the registration in onResume; without it, the providers would keep
        // calling a paused fragment.
        super.onPause();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending call so its result does not reach a destroyed fragment.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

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

    /**
     * The host must be a BaseActivity; any other host makes these casts throw ClassCastException.
     */
    public void showDialog(String content, String buttonText) {
        ((BaseActivity) getActivity()).showDialog(content, buttonText);
    }

    public void showProgressDialog() {
        ((BaseActivity) getActivity()).showProgressDialog();
    }

    public void hideProgressDialog() {
        ((BaseActivity) getActivity()).hideProgressDialog();
    }

    public void ToastMeaasge(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
