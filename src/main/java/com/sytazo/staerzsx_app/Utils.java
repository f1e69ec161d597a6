package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;

public class Utils {

    // Characters a loco name may hold; the name is shown on the segment display of the loco tab
    public static final String allowCharacterSet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 -_.";

    // Characters a turntable name may hold
    public static final String allowCharacterSetDS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÄÖÜäöüß0123456789 -_.,/()";

    public static void tintMenuIcon(Context context, MenuItem item, int color) {
        // mutate() keeps the tint off other drawables loaded from the same resource, which
        // otherwise share state.
        Drawable wrapped = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, color));
        item.setIcon(wrapped);
    }

    // True when the system's high-contrast text setting is on
    public static boolean isHighContrast(Context context) {
        // A missing key reads as the default 0, so an unset setting counts as off.
        return Settings.Secure.getInt(context.getContentResolver(), "high_text_contrast_enabled", 0) == 1;
    }
}
