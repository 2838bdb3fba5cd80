/*
 * Backs a list of alarms with a single row layout. Each row shows its 1-based position, the alarm
 * label or a placeholder, and a summary built from the alarm time and repeat setting. The array
 * passed to setAlarms is used as is, and setAlarms does not notify the list itself. Clicking a
 * row's menu button records that row's position, readable later through getSelectedPosition, and
 * forwards the click to the registered OnMenuClickListener.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.ResourceCompat;
import net.seldatro.android.util.TimeFormatter;
import net.seldatro.android.voiceclock.common.alarm.AlarmPreferences;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.preference2.AlarmDayOfWeekPreferenceView;

/**
 * アラームリスト用ListView用のAdapter
 */
class AlarmListAdapter extends BaseAdapter
        implements View.OnClickListener {

    /**
     * Implemented by the owner to react to a row's menu button. The adapter's selected position is
     * already updated when it is called.
     */
    public interface OnMenuClickListener {
        /**
         * アラームListItemのメニュークリックイベント
         *
         * @param adapter          AlarmListAdapter
         * @param menuButtonOfItem メニューボタンView
         */
        void onMenuClick(AlarmListAdapter adapter, View menuButtonOfItem);
    }

    private final Context context;

    private final LayoutInflater inflater;

    /**
     * May be null, in which case getCount reports zero rows.
     */
    private AlarmPreferences[] alarms;

    private OnMenuClickListener menuClickListener = null;

    /**
     * Starts at 0 and changes only when a menu button is clicked.
     */
    private int selectedPosition = 0;

    AlarmListAdapter(Context context) {
        // Only the application context is kept and used for inflating rows and reading resources.
        this.context = context.getApplicationContext();
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * アラームの設定サマリテキストを作成
     *
     * @param context Context
     * @param alarm   アラームの設定
     * @return サマリテキスト
     */
    private String formatSummary(Context context, AlarmPreferences alarm) {
        // Mode 2 formats the time in 24-hour form, the same test the details screen uses.
        int clockMode = MainPreferences.getClockReadingMode(context);
        String time = TimeFormatter.formatTime(context,
                alarm.startHour, alarm.startMinute, clockMode == 2);

        String repeat = formatRepeatType(context, alarm);

        // The #TIME# and #REPEAT# placeholders in the template are replaced with the formatted
        // time and repeat text to form the row summary.
        String s = context.getString(R.string.pref_summary_alarm_list_item_format);
        s = s.replace("#TIME#", time);
        s = s.replace("#REPEAT#", repeat);

        return s;
    }

    /**
     * メニューボタンの ImageDrawable を色味付けします
     *
     * @param menu メニューボタン
     */
    private void tintMenuButton(ImageButton menu) {

        //ImageDrawableのリソースを捕捉
        Drawable drawable = ResourceCompat.getDrawableCompat(context,
                R.drawable.ic_more_vert_white_24dp);

        // 色味付けしたImageDrawble作成
        int color = ResourceCompat.getColorCompat(context, R.color.pref_item_summary_text_normal);
        // MULTIPLY combines each pixel of the icon with the summary text colour.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        menu.setImageDrawable(drawable);
    }

    /**
     * アラーム繰り返し種別をフォーマット
     *
     * @param context Context
     * @param alarm   アラーム
     * @return フォーマット済みテキスト
     */
    private String formatRepeatType(Context context, AlarmPreferences alarm) {
        Resources resources = context.getResources();
        // repeatType indexes the labels array directly, so its value must lie within that array's
        // bounds.
        String value = resources.getStringArray(
                R.array.pref_alarm_repeat_type_labels)[alarm.repeatType];
        switch (alarm.repeatType) {
            // Only type 2 expands into the weekly format with the selected days. Every other type
            // shows just its label.
            case 2:
                // 毎週 ⇒ （曜日）毎週
                String s = context.getString(R.string.pref_summary_alarm_list_item_repeat_type_weekly_format);
                s = s.replace("#TYPE#", value);
                s = s.replace("#DAY_OF_WEEK#",
                        AlarmDayOfWeekPreferenceView.getDayOfWeekSummary(
                                resources,
                                alarm.dayOfWeek,
                                alarm.repeatByDayOfWeek));
                value = s;
                break;
        }
        return value;
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * アイテム項目のメニュークリックイベントの通知先Listenerを設定する
     *
     * @param listener OnMenuClickListener
     */
    public void setOnMenuClickListener(OnMenuClickListener listener) {
        menuClickListener = listener;
    }

    /**
     * アラームリストをセット
     *
     * @param alarms アラームリスト
     */
    public void setAlarms(AlarmPreferences[] alarms) {
        this.alarms = alarms;
    }

    @Override
    public int getCount() {
        // A null array yields an empty list instead of an error.
        return (alarms == null) ? 0 : alarms.length;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null array both return null.
        return ((alarms == null) || (position < 0) || (position >= alarms.length)) ?
                null :
                alarms[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so an ID follows the row's position, not the alarm.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every field below is set on each call to keep a reused row from
        // showing another alarm's data.
        View row = (convertView != null)
                ? convertView
                : inflater.inflate(R.layout.pref_alarm_list_item, parent, false);

        // アラームデータをセット
        final AlarmPreferences alarm = alarms[position];

        // アラームID
        TextView textView = row.findViewById(R.id.id);
        // Shows the position plus one, so position 0 shows 1. The enabled state follows
        // alarm.enabled.
        textView.setText(String.valueOf(position + 1));
        textView.setEnabled(alarm.enabled);

        // タイトル
        textView = row.findViewById(R.id.title);
        if (alarm.label != null) {
            textView.setText(alarm.label);
        } else {
            textView.setText(R.string.pref_value_alarm_label_null);
        }

        // サマリテキスト
        textView = row.findViewById(R.id.summary);
        textView.setText(formatSummary(context, alarm));

        // メニューボタン
        ImageButton menu = row.findViewById(R.id.menu);
        // Only newly inflated rows are tinted, because a recycled row keeps the drawable tinted
        // when it was created.
        if (convertView == null) {
            // 生成時のみ着色する
            tintMenuButton(menu);
        }
        menu.setOnClickListener(this);
        // The tag carries the row's position to onClick. It is rewritten on every bind because
        // recycled buttons move between positions.
        menu.setTag(position);

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onClick(View v) {
        // The tag is always the Integer position set in getView.
        selectedPosition = ((Integer) v.getTag());
        LogUtil.debug("AlarmListAdapter", "onClick: position = " + selectedPosition);

        if (menuClickListener != null) {
            menuClickListener.onMenuClick(this, v);
        }
    }
}
