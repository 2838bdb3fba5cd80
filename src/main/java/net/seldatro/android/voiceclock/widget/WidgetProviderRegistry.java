package net.seldatro.android.voiceclock.widget;

import android.appwidget.AppWidgetProvider;

import java.util.List;

/**
 * Interface to register widget providers.<br>
 *
 */
public interface WidgetProviderRegistry {

    /**
     * Get all AppWidgetProvider.
     *
     * @return AppWidgetProviders classes
     */
    List<Class<? extends AppWidgetProvider>> getProviders();

    /**
     * Get AppWidgetProvider filtered by widget type.
     *
     * @param widgetType type of widget
     * @return AppWidgetProvider classes
     */
    List<Class<? extends AppWidgetProvider>> getProvidersByType(int widgetType);
}
