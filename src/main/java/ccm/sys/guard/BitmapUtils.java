/*
 * Turns the EXIF orientation tag of an image file into the rotation in degrees that the image
 * needs to stand upright.
 */
package ccm.sys.guard;

import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

public class BitmapUtils {

    /**
     * The rotation in degrees (0, 90, 180 or 270) that the photo's EXIF orientation asks for.
     */
    public static int getRotationFromFileUri(Uri uri) throws IOException {
        // The file is read through uri.getPath(), so the URI must carry a plain file path. A
        // missing tag reads as ORIENTATION_NORMAL and gives 0.
        int orientation = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Flipped and transposed orientations land here too and also give 0.
            default:
                return 0;
        }
    }
}
