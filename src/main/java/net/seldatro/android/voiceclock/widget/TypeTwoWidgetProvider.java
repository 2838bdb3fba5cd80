package net.seldatro.android.voiceclock.widget;

/**
 * AppWidgetProvider which is followed to type2.<br>
 *
 */
public abstract class TypeTwoWidgetProvider extends BaseWidgetProvider {

    @Override
    protected int getWidgetType() {
        // Type number sent as the "WidgetClass" extra, telling this widget kind apart from type 1.
        return 2;
    }
}
