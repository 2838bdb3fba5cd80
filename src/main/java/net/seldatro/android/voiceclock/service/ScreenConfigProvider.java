package net.seldatro.android.voiceclock.service;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;

/**
 * クラスの参照情報（転送先アクティビティクラスなど）を提供
 */
public interface ScreenConfigProvider {
    /**
     * クラスの参照情報を提供する。
     * @return クラスの参照情報
     */
    ComponentClasses getScreenConfig();
}
