/*
 * Player service for this app; its simple name matches the common base, so the superclass is
 * written in full, and it keeps one config instance.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;

/**
 * 再生サービス
 */
public class PlayerService extends net.seldatro.android.voiceclock.common.PlayerService {
    final DefaultScreenConfig screenConfig = new DefaultScreenConfig();

    @Override
    protected ComponentClasses getServiceInfo() {
        return screenConfig;
    }
}
