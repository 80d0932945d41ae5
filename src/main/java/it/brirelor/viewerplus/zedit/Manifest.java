package it.brirelor.viewerplus.zedit;

/**
 * The permission name is the application id followed by ".permission.C2D_MESSAGE".
 */
public final class Manifest {
    public static final class permission {
        /**
         * <p>Permission required for C2D messaging.
         * @category permission
         */
        public static final String C2D_MESSAGE="it.brirelor.viewerplus.zedit.permission.C2D_MESSAGE";
    }
}
