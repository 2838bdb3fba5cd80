/*
 * Type-one widget provider that reports this app's ControllerService as its control service class.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.widget.TypeOneWidgetProvider;

public class WidgetSmall extends TypeOneWidgetProvider {
    @Override
    protected Class<? extends CtrlService> getServiceClass() {
        return ControllerService.class;
    }
}
