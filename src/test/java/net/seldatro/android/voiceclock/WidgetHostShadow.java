/*
 * Extends Robolectric's ShadowAppWidgetManager with an update by provider, which is forwarded to
 * the id-array update for every widget id that provider has, and with the removal of one widget,
 * done by deleting its entry from the superclass's private "widgetInfos" map. Tests put it in
 * place with @Config(shadows = ...) and reach removeWidget through Shadow.extract on the
 * AppWidgetManager.
 */
package net.seldatro.android.voiceclock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The home screen's part for the widget tests: Robolectric's widget host lacks the update of every
 * widget of a provider and the removal of a widget.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {

    @RealObject
    private AppWidgetManager manager;

    @Implementation
    protected void updateAppWidget(final ComponentName provider, final RemoteViews views) {
        // A provider with no widgets yields an empty id array, so nothing is updated.
        manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
    }

    /** Removes the widget from the home screen. */
    public void removeWidget(final int widgetId) {
        // The field name must match the private field of Robolectric's ShadowAppWidgetManager; the
        // id is boxed as a map key, and an unknown id leaves the map unchanged.
        ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(widgetId);
    }
}
