/*
 * Single permission-name string exposed as a constant for other code.
 */
package jp.co.bririnix.android.connect;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.bririnix.eko_cb.permission.C2D_MESSAGE";
    }
}
