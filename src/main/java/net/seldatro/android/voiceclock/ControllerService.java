/*
 * Gives the shared control service this app's component classes and widget providers. One instance
 * of each is created with the service and returned on every call, so all callers see the same
 * objects.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.widget.WidgetProviderRegistry;

/**
 * アプリ制御サービスクラス
 */
public class ControllerService extends CtrlService {
    private final DefaultScreenConfig screenConfig = new DefaultScreenConfig();
    private final WidgetProviderRegistry widgetProviders = new DefaultWidgetProviders();

    @Override
    protected ComponentClasses getComponentClasses() {
        return screenConfig;
    }

    @Override
    protected WidgetProviderRegistry getWidgetClassProvider() {
        return widgetProviders;
    }
}
