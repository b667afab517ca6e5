/*
 * Static checks on the external storage state reported by Environment. Writing needs
 * MEDIA_MOUNTED, while reading also accepts a read-only mount.
 */
package com.mivorio.dev245803.app668938;

import android.os.Environment;

/**
 * What the external storage that holds the cache folder allows.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Same as write access, so a read-only mount turns the cache off.
     */
    public static boolean isCacheEnabled() {
        return canWriteStorage();
    }

    public static boolean isExternalStorageAvailable() {
        return canWriteStorage();
    }

    /**
     * True for a read-only mount too, unlike the two checks above.
     */
    public static boolean canReadStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canWriteStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
