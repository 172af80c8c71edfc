/*
 * Holds two permission name strings as constants, reached as Manifest.permission.MAPS_RECEIVE and
 * C2D_MESSAGE.
 */
package jp.co.ralsanor.mypocket.tablet;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.example.mapdemo.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="jp.co.ralsanor.mypocket.tablet.permission.C2D_MESSAGE";
    }
}
