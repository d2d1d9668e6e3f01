package me.iwf.photopicker;

/**
 * Permission declarations.
 */
public final class Manifest {

    /**
     * Each value must match the platform permission name exactly, as in
     * android.Manifest.permission.
     */
    public static final class permission {

        /**
         * Allows an application to read from the user's shared storage.
         */
        public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

        /**
         * Permission to access the camera device.
         */
        public static final String CAMERA = "android.permission.CAMERA";
    }
}
