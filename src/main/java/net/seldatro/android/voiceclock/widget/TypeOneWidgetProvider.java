package net.seldatro.android.voiceclock.widget;

/**
 * AppWidgetProvider which is followed to type1.<br>
 *
 */
public abstract class TypeOneWidgetProvider extends BaseWidgetProvider {

    @Override
    protected int getWidgetType() {
        // Type number sent as the "WidgetClass" extra, telling this widget kind apart from type 2.
        return 1;
    }
}
