package net.seldatro.android.voiceclock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.TimeFormatter;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * Helper class for updating widget.<br>
 *
 */
public class WidgetUpdater {

    /**
     * Tag for logging.
     */
    private static final String TAG = "WidgetS";

    /**
     * Context used for preferences, resources and the click intent of every update.
     */
    protected final Context context;
    private final Class<?> widgetClass;
    private final int layoutId;
    private final int widgetType;

    /**
     * Constructs instance.
     *
     * @param context     context
     * @param widgetClass class of AppWidgetProider
     * @param widgetType  type of widget
     */
    public WidgetUpdater(Context context, Class<?> widgetClass, int widgetType) {
        this.context = context;
        this.widgetClass = widgetClass;
        // The layout is chosen once here, so a change to the small icon preference only takes
        // effect in a new WidgetUpdater.
        layoutId = MainPreferences.isWidgetUsingSmallIcon(context) ?
                R.layout.widget_pad : R.layout.widget_default;
        this.widgetType = widgetType;
    }

    /**
     * Sets time string as widget label.<br>
     *
     * @param context context
     * @param views   views
     * @param is24    is 24 hour time style
     */
    private void setTimeLabel(Context context, RemoteViews views, boolean is24) {
        // The time is taken when update() runs and does not advance until the next update. If
        // formatting fails, the label keeps the layout text.
        try {
            Calendar calendar = Calendar.getInstance();
            String time = TimeFormatter.formatTime(
                    context,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    is24);
            views.setTextViewText(R.id.widget_label, time);
        } catch (Exception e) {
            LogUtil.warn(TAG, e);
        }
    }

    /**
     * Sets pending intent to remoteView.<br>
     *
     * @param views remoteView
     */
    private void setClickIntent(RemoteViews views) {
        Intent intent = new Intent(IntentActions.buildActionName(context, "WidgetIsClicked"));
        // Restricts the broadcast to receivers in this package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("WidgetClass", widgetType);
        // Extras do not make a PendingIntent distinct, so the widget type is also the request code:
        // each widget type keeps its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Both icon views get the same intent because setIconBackground shows only one of them at
        // a time.
        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_icon_without_bg, pendingIntent);
    }

    /**
     * Sets label style to remoteViews.<br>
     *
     * @param views      remoteView
     * @param labelStyle label style
     */
    private void setLabelStyle(RemoteViews views, String labelStyle) {
        try {
            int labelViewId = R.id.widget_label;
            // A null labelStyle makes the String switch throw NullPointerException. The catch
            // below absorbs it and the label visibility stays as in the layout.
            switch (labelStyle) {
                case "time":
                    // setTimeLabel catches its own errors, so visibility is still set after a
                    // failed format.
                    setTimeLabel(context, views, false);
                    views.setViewVisibility(labelViewId, View.VISIBLE);
                    break;
                case "time24":
                    setTimeLabel(context, views, true);
                    views.setViewVisibility(labelViewId, View.VISIBLE);
                    break;
                case "none":
                    views.setViewVisibility(labelViewId, View.GONE);
                    break;
                default:
                    // other styles show the default label text.
                    views.setViewVisibility(labelViewId, View.VISIBLE);
                    views.setTextViewText(labelViewId, context.getString(R.string.widget_label));
                    break;
            }
            LogUtil.verbose(TAG, "labelStyle->" + labelStyle);
        } catch (Exception e) {
            LogUtil.warn(TAG, e);
        }
    }

    /**
     * Sets background mode of icon to remoteViews.<br>
     *
     * @param views    remoteView
     * @param isWithBg is using background
     */
    private void setIconBackground(RemoteViews views, boolean isWithBg) {
        try {
            // Exactly one of the two icon views is visible. Both carry the click intent.
            views.setViewVisibility(R.id.widget_icon, isWithBg ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_icon_without_bg, isWithBg ? View.GONE : View.VISIBLE);
            LogUtil.verbose(TAG, "bg->" + (isWithBg ? "enabled" : "disabled"));
        } catch (Exception e) {
            LogUtil.warn(TAG, e);
        }
    }

    /**
     * Check to exist widget instances.
     *
     * @param context     context
     * @param manager     app widget manager
     * @param widgetClass class of AppWidgetProider
     * @return is widget exists
     */
    public static boolean hasWidgetInstances(Context context, AppWidgetManager manager, Class<?> widgetClass) {
        final int[] appWidgetIds =
                manager.getAppWidgetIds(new ComponentName(context, widgetClass));
        return appWidgetIds.length > 0;
    }

    /**
     * Update all existing widgets.
     */
    public void update() {
        LogUtil.verbose(TAG, "update: start.");
        try {
            ComponentName widgetComp = new ComponentName(context, widgetClass);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The views are built from scratch each time, so background, label and click intent
            // must all be applied on every update.
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            setIconBackground(views, !MainPreferences.isWidgetBackgroundDisabled(context));
            setLabelStyle(views, MainPreferences.getWidgetLabelStyle(context));
            setClickIntent(views);
            // Replaces the views of every instance of widgetClass with this one RemoteViews.
            manager.updateAppWidget(widgetComp, views);
        } catch (Exception e) {
            // On failure the widgets keep showing their previous views.
            LogUtil.warn(TAG, e);
        }
        LogUtil.verbose(TAG, "update: end.");
    }
}
