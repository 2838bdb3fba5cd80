/*
 * Shows the stored alarms as a list and lets the user open, toggle, reorder and stop them, and
 * test the alarm sound and volume. onResume loads the alarms array from MainPreferences and hands
 * it to the adapter. List positions index into that array, while each entry's slotIndex names its
 * stored slot, which is what the preference and AlarmController calls take. The adapter's menu
 * button calls onMenuClick, which builds a popup whose item ids handleMenuItem switches on. While
 * the screen is resumed, any shared preference change triggers a backup.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.alarm.AlarmPreferences;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player2.BackupHelper;

public class AlarmListFragment
        extends ClockBaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                   AlarmListAdapter.OnMenuClickListener {
    private final static String TAG = "AlarmListFragment";
    /**
     * Player for the sound test button; it is null when none has been started or the last start
     * failed, and it is released before each new test and in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Alarms in display order, as last loaded, and null until the first onResume. Row clicks and
     * menu handlers index it by list position, so it must be reloaded whenever the stored order
     * changes.
     */
    private AlarmPreferences.AlarmNextTimeCalculator[] alarms;
    private ListView listView;
    private AlarmListAdapter adapter;

    /**
     * Stops any earlier test sound by releasing its player, then plays the bundled alarm sound on
     * the alarm stream, the same stream the volume bar adjusts. prepare() is synchronous, so
     * start() follows directly; any failure is logged and leaves mediaPlayer null.
     */
    private void playAlarmSound() {
        Context context = getContext();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                LogUtil.debug(TAG, "Failed to mediaPlayer.release", e);
            }
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setDataSource(context,
                    Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            LogUtil.error(TAG, e);
            mediaPlayer = null;
        }
    }

    /**
     * Reads the alarms fresh from preferences; callers must pass the new array to the adapter
     * themselves.
     */
    private void loadAlarms() {
        Context context = getContext();
        alarms = MainPreferences.getAlarms(context, false);
    }

    // Handles the popup menu items added in onMenuClick
    private boolean handleMenuItem(MenuItem item) {
        boolean result = true;
        final Context context = getContext();
        // The position is read again from the adapter rather than passed from onMenuClick, so it
        // relies on the selection still being the row whose menu was opened.
        final int order = adapter.getSelectedPosition();
        AlarmPreferences.AlarmNextTimeCalculator alarm = alarms[order];

        switch (item.getItemId()) {
            case 0:
                // Toggles the cached entry in place and saves it. Enabling sets the stored state
                // to 0, and disabling goes through AlarmController; both paths then reschedule
                // with resetAlarms, and the list is only redrawn, not reloaded.
                alarm.enabled = !alarm.enabled;
                MainPreferences.setAlarmEnabled(context, alarm.slotIndex, alarm.enabled);
                if (alarm.enabled) {
                    MainPreferences.setAlarmState(context, alarm.slotIndex, 0);
                } else {
                    AlarmController.disableAlarm(context, getAlarmClassProvider(), alarm.slotIndex);
                }
                AlarmController.resetAlarms(context, getAlarmClassProvider());
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                break;
            case 1:
                // Moving changes the stored order, so the array is reloaded and handed to the
                // adapter; otherwise positions would point into the old order.
                MainPreferences.moveAlarmOrder(context, alarm.slotIndex, true);
                loadAlarms();
                adapter.setAlarms(alarms);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                break;
            case 2:
                MainPreferences.moveAlarmOrder(context, alarm.slotIndex, false);
                loadAlarms();
                adapter.setAlarms(alarms);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                break;
            case 3:
                // Item 3 is added by onMenuClick only when the alarm's state is 1, and item 4 only
                // when it is 2; neither reloads the list.
                AlarmController.stopAlarm(context, getAlarmClassProvider(), alarm.slotIndex);
                break;
            case 4:
                AlarmController.stopSnooze(context, getAlarmClassProvider(), alarm.slotIndex);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pref_alarm_list, container, false);
        final Context context = getContext();

        listView = (ListView) view.findViewById(R.id.list);
        adapter = new AlarmListAdapter(context);
        adapter.setOnMenuClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AlarmDetailsFragment fragment = new AlarmDetailsFragment();
                // i is the list position; the details screen is given the stored slot, not the
                // position.
                AlarmDetailsFragment.setAlarmId(fragment, alarms[i].slotIndex);
                replaceFragment(fragment, getContainerId());
            }
        });

        view.findViewById(R.id.sound_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              playAlarmSound();
            }
        });

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.volume);
        // The range and start value come from the alarm stream before the listener is attached, so
        // setting the initial progress writes no volume. Each later change sets the alarm stream
        // volume directly with no flags, e.g. moving to 5 of 7 sets volume 5.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, i, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure to set up the list order is only logged, so the screen still opens.
            MainPreferences.initAlarmListOrder(getContext());
        } catch (Exception e) {
            LogUtil.warn(TAG, e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleResId(R.string.top_button_to_alarm_pref);
    }

    @Override
    public void onMenuClick(AlarmListAdapter adapter, View view) {
        Context context = getContext();
        final int order = adapter.getSelectedPosition();
        PopupMenu menu = new PopupMenu(context, view);
        AlarmPreferences.AlarmNextTimeCalculator alarm = alarms[order];
        Menu m = menu.getMenu();

        // Item ids built here are the cases in handleMenuItem. The enable or disable label follows
        // the current flag, while the id stays 0 either way.
        if (alarm.enabled) {
            m.add(0, 0, 0, R.string.pref_context_menu_alarm_disable);
        } else {
            m.add(0, 0, 0, R.string.pref_context_menu_alarm_enable);
        }
        // Up and down are offered only when the row has a neighbour that way, e.g. with three
        // alarms row 0 gets only down and row 2 only up.
        if (order > 0) {
            m.add(0, 1, 0, R.string.pref_context_menu_alarm_up);
        }
        if (order < alarms.length - 1) {
            m.add(0, 2, 0, R.string.pref_context_menu_alarm_down);
        }
        // The state is read from preferences when the menu opens, so at most one of items 3 and 4
        // appears, and neither for any other state.
        int state = MainPreferences.getAlarmState(context, alarm.slotIndex);
        if (state == 1) {
            m.add(0, 3, 0, R.string.pref_context_menu_alarm_snooze);
        }
        if (state == 2) {
            m.add(0, 4, 0, R.string.pref_context_menu_alarm_stop_snooze);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return handleMenuItem(menuItem);
            }
        });

        menu.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Any changed key triggers a full backup; the key is not checked.
        BackupHelper.backup(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made while another screen, such as the alarm
        // details, was on top are shown.
        loadAlarms();
        adapter.setAlarms(alarms);
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        // Changes made from this screen are backed up while it is shown.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made after this screen is left are
        // not backed up by it.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sound test's player is released with the screen.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                LogUtil.debug(TAG, "Failed to mediaPlayer.release", e);
            }
            mediaPlayer = null;
        }
    }
}
