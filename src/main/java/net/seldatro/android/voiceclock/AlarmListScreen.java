/*
 * Alarm list screen: it shows the stored alarms through AlarmAdapter, and a long-press context
 * menu toggles an alarm, moves it up or down, or sends snooze actions to VoiceClockService. The
 * alarms array is reloaded from AlarmPrefs in onResume and after each move. Both menu callbacks
 * index it by list position, so it must stay in the adapter's order. A test button plays a bundled
 * sound on the alarm stream, and a seek bar starts at the alarm stream's current volume.
 */
package net.seldatro.android.voiceclock;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import net.seldatro.android.util.DebugLog;
import net.seldatro.android.voiceclock.core.Alarm;
import net.seldatro.android.voiceclock.core.AlarmPrefs;

/**
 * アラーム一覧の管理画面です．<br />
 * このアクティビティでは，アラームの有効状態の制御と並べ替えを出来ます．
 * 
 */
public class AlarmListScreen extends Activity {

	private ListView listView;

	private AlarmAdapter adapter;

	Alarm[] alarms;

	private final void reloadAlarms() {
		// Refreshes the array the menus index into; callers then pass it to the adapter so both
		// share the same order.
		this.alarms = AlarmPrefs.loadAlarms(this, false);
	}

	/** テスト再生に使用する音声データプレイヤー */
	private MediaPlayer mediaPlayer = null;

	/**
	 * テスト再生を行います．<br />
	 * ALARMストリームで再生します．再生回数は1回です．
	 */
	final void playTestSound() {
		// A player left from an earlier tap is released before a new one is made, so repeated taps
		// don't stack players.
		if (this.mediaPlayer != null) {
			try {
				this.mediaPlayer.release();
			} catch (Exception ex) {
			}
		}
		try {
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			this.mediaPlayer.setDataSource(this, Uri.parse("android.resource://"
					+ this.getPackageName() + "/" + R.raw.rraville_electronic1));
			this.mediaPlayer.prepare();
			this.mediaPlayer.start();
		} catch (Exception ex) {
			DebugLog.error("AlarmListScr", ex);
			// Cleared on failure, so onDestroy and the next tap skip a player that never started.
			this.mediaPlayer = null;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean discarded = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Alarm alarm = this.alarms[info.position];
		switch (item.getItemId()) {
		// Item 0 is both the disable item and the enable item, since menu.add(titleRes) in
		// onCreateContextMenu uses item id 0. Enabling clears the snooze state to 0 and disabling
		// asks the service to dismiss the alarm; either way the next alarm is rescheduled.
		case 0:
			alarm.enabled = !alarm.enabled;
			AlarmPrefs.setAlarmEnabled(AlarmListScreen.this, alarm.id,
					alarm.enabled);

			if (alarm.enabled) {
				AlarmPrefs.setSnoozeState(this, alarm.id, 0);
			} else {
				VoiceClockService.sendAlarmDismiss(this,
						alarm.id);
			}
			VoiceClockService.setupNextAlarm(AlarmListScreen.this.getApplicationContext());
			this.adapter.notifyDataSetChanged();
			this.listView.invalidateViews();
			break;
		case 1:
			AlarmPrefs.moveAlarm(this, alarm.id, true);
			// The order is changed in stored prefs, so the array is reloaded rather than edited in
			// place.
			this.reloadAlarms();
			this.adapter.setAlarms(this.alarms);
			this.adapter.notifyDataSetChanged();
			this.listView.invalidateViews();
			break;
		case 2:
			AlarmPrefs.moveAlarm(this, alarm.id, false);
			this.reloadAlarms();
			this.adapter.setAlarms(this.alarms);
			this.adapter.notifyDataSetChanged();
			this.listView.invalidateViews();
			break;
		case 3:
			VoiceClockService.sendAlarmAction(this, alarm.id);
			break;
		case 4:
			VoiceClockService.sendAlarmStop(this, alarm.id);
			break;
		// Unknown ids return false, so other handlers may take the item.
		default:
			discarded = true;
		}
		return !discarded;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pref_alarm_list);
		this.listView = (ListView) this.findViewById(R.id.list);
		this.adapter = new AlarmAdapter(this);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new ListItemClickListener(this));
		this.registerForContextMenu(this.listView);

		// テストボタン
		((View) this.findViewById(R.id.sound_test))
				.setOnClickListener(new SoundTestClickListener(this));

		// 音量設定
		AudioManager manager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volumeSeek = (SeekBar) this.findViewById(R.id.volume);
		// The bar's range is 0 to the alarm stream's maximum, so its progress maps directly to a
		// stream volume index.
		volumeSeek.setMax(manager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		volumeSeek.setProgress(manager
				.getStreamVolume(AudioManager.STREAM_ALARM));
		volumeSeek.setOnSeekBarChangeListener(new VolumeSeekListener(this,
				manager));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Alarm alarm = this.alarms[info.position];

		if (alarm.enabled) {
			menu.add(0, 0, 0, R.string.pref_contextmenu_alarm_disable);
		} else {
			menu.add(R.string.pref_contextmenu_alarm_enable);
		}
		menu.add(0, 1, 0, R.string.pref_contextmenu_alarm_up);
		menu.add(0, 2, 0, R.string.pref_contextmenu_alarm_down);
		// Snooze state 1 offers the snooze item (id 3) and state 2 the stop-snooze item (id 4);
		// any other value adds neither.
		int snoozeState = AlarmPrefs.getSnoozeState(this, alarm.id);
		if (snoozeState == 1) {
			menu.add(0, 3, 0, R.string.pref_contextmenu_alarm_snooze);
		}
		if (snoozeState == 2) {
			menu.add(0, 4, 0, R.string.pref_contextmenu_alarm_stop_snooze);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.reloadAlarms();
		this.adapter.setAlarms(this.alarms);
		this.adapter.notifyDataSetChanged();
		this.listView.invalidateViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The test sound's player is released with the screen. Errors from release are ignored.
		if (this.mediaPlayer != null) {
			try {
				this.mediaPlayer.release();
			} catch (Exception ex) {
			}
			this.mediaPlayer = null;
		}
	}
}
