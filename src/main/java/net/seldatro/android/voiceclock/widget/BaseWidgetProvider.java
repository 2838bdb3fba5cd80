package net.seldatro.android.voiceclock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.common.IntentActions;

/**
 * AppWidgetProvider abstract class which is used for defining widget.<br>
 *
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * onDisabled() and onUpdate() call this service to notify widget settings.
     *
     * @return service class
     */
    protected abstract Class<? extends CtrlService> getServiceClass();

    /**
     * onDisabled() and onUpdate() extend intent with this value to distinct type of widget.
     *
     * @return widget type
     */
    protected abstract int getWidgetType();

    /**
     * Runs once, after the last instance of this provider is removed. The service learns which
     * widget type has no instances left.
     */
    @Override
    public void onDisabled(final Context context) {
        // called when deleting last widget.
        final Intent intent = new Intent(IntentActions.buildActionName(context, "WidgetIsDeleted"));
        // The "WidgetClass" extra holds the widget type number, not a class. onUpdate and
        // WidgetUpdater use the same key.
        intent.putExtra("WidgetClass", getWidgetType());
        // The explicit class sends the intent to this subclass's service instead of resolving it
        // by action.
        intent.setClass(context, getServiceClass());
        context.startService(intent);
    }

    /**
     * The appWidgetIds are not forwarded, so the service acts on every instance of this widget
     * type, not only the listed ones.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // called when adding widget or updating widget when boot device
        final Intent intent = new Intent(IntentActions.buildActionName(context, "WidgetIsAdded"));
        intent.putExtra("WidgetClass", getWidgetType());
        intent.setClass(context, getServiceClass());
        context.startService(intent);
    }
}
