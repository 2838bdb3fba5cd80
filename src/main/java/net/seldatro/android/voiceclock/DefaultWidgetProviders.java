/*
 * Lists this app's two widget provider classes, WidgetSmall and WidgetWide, either all together or
 * filtered by a numeric type.
 */
package net.seldatro.android.voiceclock;

import android.appwidget.AppWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import net.seldatro.android.voiceclock.widget.WidgetProviderRegistry;

/**
 * アプリウィジェットクラスのリスト
 */
class DefaultWidgetProviders implements WidgetProviderRegistry {
    @Override
    public List<Class<? extends AppWidgetProvider>> getProviders() {
        List<Class<? extends AppWidgetProvider>> result = new ArrayList<>(2);
        result.add(WidgetSmall.class);
        result.add(WidgetWide.class);
        return result;
    }

    /**
     * Type 1 gives only WidgetSmall, type 2 only WidgetWide, and any other value, such as 0, gives
     * both; each call builds a new list.
     */
    @Override
    public List<Class<? extends AppWidgetProvider>> getProvidersByType(int type) {
        List<Class<? extends AppWidgetProvider>> result = new ArrayList<>(2);
        switch (type) {
            case 1:
                result.add(WidgetSmall.class);
                break;
            case 2:
                result.add(WidgetWide.class);
                break;
            default:
                result.add(WidgetSmall.class);
                result.add(WidgetWide.class);
                break;
        }
        return result;
    }
}
