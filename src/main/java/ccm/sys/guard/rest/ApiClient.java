/*
 * Builds the Retrofit instance for the gate server with RxJava call adapters, so that ApiInterface
 * methods return Observables.
 */
package ccm.sys.guard.rest;

import android.content.Context;

import ccm.sys.guard.Constant;
import ccm.sys.guard.MyApplication;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public class ApiClient {

    /**
     * Retrofit on the server setting "url", by default MyApplication.GATE_URL.
     */
    public static Retrofit getClient(Context context) {
        // A new instance is built on each call, and TAG_URL is read each time, so a changed server
        // applies to the next request. The tests point it at a mock server.
        return new Retrofit.Builder()
                .baseUrl(MyApplication.prefs(context).getString(Constant.TAG_URL, MyApplication.GATE_URL))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    public static Retrofit getUploadClient() {
        // Works only after MyApplication.onCreate has set the instance.
        return getClient(MyApplication.getInstance());
    }
}
