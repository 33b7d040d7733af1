package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.content.Context;
import android.preference.PreferenceManager;

/* screen measures and the settings that the track grid reads */
public class ScreenUtils {
    /**
     * Whether the grid fits its number of columns to the screen width (the settings checkbox, on by default).
     */
    @SuppressWarnings("deprecation")
    public static boolean isColumnFittingEnabled(Context context) {
        // The key comes from a string resource and must match the key in the settings XML; true
        // when unset.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_fit_columns), true);
    }

    /**
     * Width in pixels that the preferred number of columns share.
     */
    public static int getReferenceWidthPx(Context context) {
        // Converted from the dimension resource to whole pixels for this screen's density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
