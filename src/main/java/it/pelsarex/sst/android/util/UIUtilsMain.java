/*
 * Static version checks and a locale-aware upper-casing helper sit beside abstract file operations
 * that subclasses implement for each app, keyed by an entry's file-cache name. getStorageIcon
 * combines the two sides by asking the subclass whether the file exists.
 */
package it.pelsarex.sst.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import it.pelsarex.sst.android.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Version checks, text helpers and the stored-file operations each app's UIUtils provides.
 */
public abstract class UIUtilsMain {

    public static boolean hasFroyo() {
        // FROYO is API 8 and GINGERBREAD is API 9.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static String toUpperCase(String text) {
        // Null passes through unchanged; the device locale decides the letter mapping, as with the
        // Turkish dotted i.
        return text == null ? null : text.toUpperCase(Locale.getDefault());
    }

    /**
     * The icon telling whether the entry's file is stored on the device.
     */
    public Drawable getStorageIcon(Context context, String infoLinkForFileCache) {
        // Calls staticFileExists every time, so its cost is paid each time the icon is requested.
        return context.getResources().getDrawable(staticFileExists(context, infoLinkForFileCache)
                ? R.drawable.ic_storage_stored : R.drawable.ic_storage_not_stored);
    }

    public abstract String getStoredFileSize(Context context, String infoLinkForFileCache);

    public abstract boolean staticFileExists(Context context, String infoLinkForFileCache);

    public abstract List<String> getStaticFilesList(Context context);

    public abstract boolean deleteStaticFile(Context context, String infoLinkForFileCache)
            throws IOException;

    public abstract String getLocalizedDomain(PartnersManager partnersManager, String domain);
}
