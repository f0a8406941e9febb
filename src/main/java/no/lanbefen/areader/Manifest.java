/*
 * Holds the C2D message permission name as a string constant.
 */
package no.lanbefen.areader;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.velrotor.reader.permission.C2D_MESSAGE";
    }
}
