/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package swing.ourtime;

public final class Manifest {
        public static final class permission {
                public static final String C2D_MESSAGE = "swing.ourtime.permission.C2D_MESSAGE";
        }
}
