package net.seldatro.android.voiceclock.player2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import net.seldatro.android.res.R;
import net.seldatro.android.util.ResourceCompat;

/**
 * Warning icon generator class.<br>
 * By using this, the warning icon has same tone as action bar.<br>
 *
 */
public class WarningIconUtil {

    /**
     * Returns a warning icon which has same tone as action bar.
     *
     * @param context context
     * @return drawable of warning icon
     */
    public static Drawable createWarningIcon(Context context) {
        Drawable icon = ResourceCompat.getDrawableCompat(context, R.drawable.ic_warning_white_12dp);
        int color = ResourceCompat.getColorCompat(context, R.color.color_accent);
        // MULTIPLY turns the white pixels of the icon into the accent colour and leaves
        // transparent pixels transparent, so the shape is kept and only the tone changes.
        icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return icon;
    }
}
