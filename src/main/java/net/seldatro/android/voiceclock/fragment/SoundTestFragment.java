/*
 * Lets the user pick a time and hear the voice clock announce it. A VoiceClockPlayer is built in
 * onResume with the configured stream type and, when notice sound is on, an intro sound; it is
 * cancelled and dropped in onPause, so play works only while resumed. The play button reads hour
 * and minute from the picker; if auto silent mode is on and the device is silent, a dialog is
 * shown instead.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Calendar;

import net.seldatro.android.dialog.MessageDialog;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.SilentModeChecker;
import net.seldatro.android.util.TimePickerCompat;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;

public class SoundTestFragment extends ClockBaseFragment {

    private VoiceClockPlayer voicePlayer = null;
    private TimePicker timePicker = null;

    /**
     * Tells the user why nothing plays when silent mode blocks the test.
     */
    private void showSilentModeDialog() {
        Context context = getContext();
        new MessageDialog.MessageBuilder(this, 1)
                .setTitleText(context.getString(R.string.is_silent_mode_dialog_title))
                .setMessageText(context.getString(R.string.is_silent_mode_toast_message))
                .show();
    }
    
    private void playSoundTest() {
        try {
            // Playback is skipped only when both hold: the auto silent mode setting is on and the
            // device is silent. Any exception from the check or from playback is logged, not
            // thrown.
            if (MainPreferences.isAutoSilentMode(getContext()) && SilentModeChecker.isSilent(getContext())) {
                showSilentModeDialog();
            } else {
                voicePlayer.playAt(
                        TimePickerCompat.getHourCompat(timePicker),
                        TimePickerCompat.getMinuteCompat(timePicker));
            }
        } catch (Exception e) {
            LogUtil.warn("SoundTestFragment", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.sound_test_fragment, container, false);
        timePicker = (TimePicker) fragmentView.findViewById(R.id.time_picker);
        // The picker shows 24-hour time only when the clock reading mode is 2; the same setting is
        // applied again in onViewCreated.
        timePicker.setIs24HourView(MainPreferences.getClockReadingMode(getContext()) == 2);

        fragmentView.findViewById(R.id.current_time)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fills the picker with the current hour of day (0 to 23) and minute, e.g.
                        // 14:05 sets hour 14 and minute 5, so play then announces the current
                        // time.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());
                        LogUtil.info("SoundTestFragment", "time = " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
                        TimePickerCompat.setHourMinute(timePicker,
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE));
                    }
                });
        fragmentView.findViewById(R.id.play)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtil.info("SoundTestFragment", "play time");
                        playSoundTest();
                    }
                });
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(MainPreferences.getClockReadingMode(getContext()) == 2);
        setTitleResId(R.string.pref_title_to_sound_test);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The player keeps the application context, so it holds no reference to the activity.
        Context context = getContext().getApplicationContext();
        voicePlayer = new VoiceClockPlayer(context);
		voicePlayer.setStreamType(MainPreferences.getAudioStreamType(context));
		// The intro sound is set only when notice sound is enabled.
		if (MainPreferences.isNoticeSound(context)) {
			voicePlayer.setIntroResId(MainPreferences.getCurrentNoticeSoundResourceId(context));
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        try {
            // The player is cancelled and dropped here; onResume() creates a new one.
            voicePlayer.cancel();
            voicePlayer = null;
        } catch (Exception e) {
            LogUtil.warn("SoundTestFragment", "onPause: Exception on releasing VoiceClockPlayer", e);
        }
    }
}
