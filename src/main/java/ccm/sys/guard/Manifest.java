/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package ccm.sys.guard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ccm.sys.guard.permission.C2D_MESSAGE";
    }
}
