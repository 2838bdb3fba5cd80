package net.seldatro.android.voiceclock.common;

import android.content.Context;

/**
 * Intent Action 名を生成するためのクラスです。
 */
public class IntentActions {

    /**
     * ACTION名 を生成します。
     *
     * @param context    Context
     * @param actionName パッケージ名 + ".action." に付加するaction名
     */
    public static String buildActionName(Context context, String actionName) {
        // For example, package "a.b" and "TimeSignal" give "a.b.action.TimeSignal".
        return context.getPackageName() + ".action." + actionName;
    }

    /**
     * アクション名からパッケージ名を削除したものを返します。
     *
     * @param action アクション名
     * @return 最後の '.' より後の部分。'.' で終わる場合は ""、action が null の場合は null
     */
    public static String stripPackage(String action) {
        if (action == null) {
            return null;
        }

        // With no '.', index is -1 and the whole string is returned. For example,
        // "a.b.action.PlayerAlarm" gives "PlayerAlarm".
        int index = action.lastIndexOf('.');
        if (index < action.length() - 1) {
            return action.substring(index + 1);
        } else {
            return "";
        }
    }

    /**
     * アクション名がplayer関連かどうかを判定します。
     *
     * @param action アクション名
     * @return playerに関するアクション名の場合true
     */
    public static boolean isPlayerAction(String action) {
        // Only the last segment is compared, so any package prefix matches, and null gives false.
        action = stripPackage(action);
        return ACTION_PLAYER_WIDGET_CLICKED.equals(action) ||
                ACTION_PLAYER_ALARM.equals(action) ||
                ACTION_PLAYER_STOP_ALARM.equals(action);
    }

    /**
     * 時報に対応するPendingIntent用
     */
    public static final String ACTION_TIME_SIGNAL = "TimeSignal";

    /**
     * playerのウィジェットがクリックされたことを示すアクション名です。
     */
    public static final String ACTION_PLAYER_WIDGET_CLICKED = "PlayerWidgetIsClicked";

    /**
     * playerのアラームを示すアクション名です。
     */
    public static final String ACTION_PLAYER_ALARM = "PlayerAlarm";

    /**
     * playerのアラーム停止を示すアクション名です。
     */
    public static final String ACTION_PLAYER_STOP_ALARM = "PlayerStopAlarm";

}
