/*
 * Retrofit description of the gate server's three endpoints: the gate report, registration and
 * photo upload. Each returns the raw response wrapped in an Observable, so HTTP error codes arrive
 * as values.
 */
package ccm.sys.guard.rest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiInterface {

    /**
     * Every value is sent as a URL-encoded query string in declared order. The tests see longitude
     * before latitude and Thai text as UTF-8 percent escapes.
     */
    @GET("gg3my/gpsgate.aspx")
    Observable<Response<ResponseBody>> setGate(@Query("longitude") String longitude, @Query("latitude") String latitude, @Query("altitude") String altitude, @Query("speed") String speed, @Query("heading") String heading, @Query("username") String username, @Query("pw") String pw, @Query("Button1") String button1, @Query("Button2") String button2, @Query("Button3") String button3, @Query("Analog1") String analog1, @Query("Text1") String text1, @Query("Text2") String text2);

    @GET("gg3my/register.aspx")
    Observable<Response<ResponseBody>> setRegister(@Query("username") String username, @Query("pw") String pw);

    /**
     * In the tests, the file part is named uploadedfile and gate carries a full gpsgate.aspx URL.
     */
    @Multipart
    @POST("gg3my/upload.aspx")
    Observable<Response<ResponseBody>> getUploadImage(@Part MultipartBody.Part file, @Part("gate") RequestBody gate);
}
