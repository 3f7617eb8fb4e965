/*
 * Shared string constants used across the app. The numeric strings are status and action codes;
 * MainActivity and SeverActivity compare the stored status against TAG_ANALOG_IN and
 * TAG_ANALOG_OUT to decide what the user may open or change. The lower group holds preference keys
 * under which login, status and server values are saved.
 */
package ccm.sys.guard;

public class Constant {
    /**
     * Status codes held under the TAG_STATUS preference key; screens check for the exact in or out
     * value with string equality.
     */
    public static final String TAG_ANALOG_IN = "100";
    public static final String TAG_ANALOG_OUT = "200";
    public static final String TAG_ANALOG_SICK = "300";
    public static final String TAG_ANALOG_LEAVE = "310";
    public static final String TAG_ANALOG_HOLIDAY = "320";

    public static final String TAG_ANALOG_QRCODE = "400";
    public static final String TAG_ANALOG_FLOOR = "402";
    public static final String TAG_ANALOG_TOILET = "401";
    public static final String TAG_ANALOG_WINDOWS = "403";
    public static final String TAG_ANALOG_FURNITURE = "404";
    public static final String TAG_ANALOG_TOOL = "405";

    public static final String TAG_ANALOG_CARD_IN = "710";
    public static final String TAG_ANALOG_CARD_OUT = "720";

    public static final String TAG_ANALOG_IMAGE = "500";
    public static final String TAG_ANALOG_ADD_LOCATION = "600";
    public static final String TAG_ANALOG_SIGNATURE = "510";
    public static final String TAG_ANALOG_IMAGE_CLOSE = "511";
    public static final String TAG_ANALOG_TRACKING = "999";

    public static final String TAG_BUTTON_1 = "0";
    public static final String TAG_BUTTON_2 = "0";
    public static final String TAG_BUTTON_3 = "0";


    /**
     * Keys into the app's shared preferences: TAG_STATUS holds a status code, USERNAME and
     * PASSWORD the registered login, and TAG_URL the server address.
     */
    public static final String TAG_STATUS = "status";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String TAG_TIME_INOUT = "timeinout";
    public static final String TAG_TIME_SICK = "timeinsick";

    public static final String TAG_URL = "url";
    public static final String TAG_TRACKING = "tracking";
}
