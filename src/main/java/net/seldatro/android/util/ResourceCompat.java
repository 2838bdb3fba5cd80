/*
 * Reads a color or a drawable resource through the Resources overload suited to the running API
 * level. From level 23 for colors and 21 for drawables it uses the theme-taking overload with a
 * null theme; below that it uses the older deprecated overload.
 */
package net.seldatro.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ResourceCompat {
    @SuppressWarnings("deprecation")
    public static int getColorCompat(final Context context, final int id) {
        if(Build.VERSION.SDK_INT < 23) {
            return context.getResources().getColor(id);
        }else{
            return context.getResources().getColor(id, null);
        }
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableCompat(final Context context, final int id){
        if(Build.VERSION.SDK_INT < 21) {
            return context.getResources().getDrawable(id);
        }else{
            return context.getResources().getDrawable(id, null);
        }
    }
}
