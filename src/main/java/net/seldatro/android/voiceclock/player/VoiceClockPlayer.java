package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.wave.ByteArrayWaveSource;
import net.seldatro.android.wave.WaveSequencer;

/**
 * 声で時刻を読み上げるプレーヤー
 */
public class VoiceClockPlayer {

    /** Context */
    private final Context context;

    /** 読み上げ前に再生する音声のリソースID (0の場合は再生しない) */
    private int introResId = 0;

    /**
     * Handed to each new player through setStreamType, not applied here.
     */
    private int streamType = AudioManager.STREAM_MUSIC;

    /** 繰り返し再生 */
    private boolean looping = false;

    /** 再生中の場合はtrue */
    private boolean playing = false;

    /** 読み上げ完了時のリスナー */
    private PlaybackCallback listener = null;

    /** 現在の再生スレッド */
    private PlayerThread currentPlayer;

    /**
     * コンストラクタ
     * @param context Context
     */
    public VoiceClockPlayer(Context context) {
        this.context = context;
    }

    /**
     * 再生方式に応じた読み上げのdelay値を取得する
     * @param context Context
     * @return delay値(ms)
     */
    private static int getVoiceDelay(Context context){
        // Player version 0 uses getVoiceDelay, and every other version uses getVoiceDelay2. Note
        // that createPlayer picks the WaveSequencer player only for version 1.
        switch(MainPreferences.getPlayerVersion(context)){
            case 0:
                return MainPreferences.getVoiceDelay(context);
            default:
                return MainPreferences.getVoiceDelay2(context);
        }
    }

	/**
	 * 指定時刻を読み上げる (例:OOO時OO分)
	 * @param hour 時
	 * @param minute 分
	 * @param delay delay設定値(ms) miliseconds
	 */
    private boolean playTime(int mode, int hour, int minute, int delay){
        // 読み上げる音声リストを作成する
        VoiceValues taskList = createTaskList(mode, hour, minute, delay);

        // 音声リストの読み上げ処理を呼び出す
        return playTaskList(taskList, delay);
    }

    /**
     * PlayerThreadを生成する
     * @param segments 読み込む音声データ
     * @return PlayerThread
     */
    private PlayerThread createPlayer(Sound [] segments){
        PlayerThread ret;
        // Any version other than 1, including 0, plays through MediaPlayer.
        switch(MainPreferences.getPlayerVersion(context)){
            case 1:
                ret = new ThreadedPlayer(context, segments);
                break;
            default:
                ret = new MediaPlayerVoicePlayer(context, segments);
                break;
        }
        return ret;
    }

	/**
	 * 指定された音声リストを読み上げる
	 * @param taskList 読み上げる音声リスト
	 * @param delay delay設定値(ms) miliseconds
	 */
	private synchronized boolean playTaskList(VoiceValues taskList, int delay){
		boolean ret = false;
        LogUtil.verbose("VoiceClockPlayer", "playVoice: start");

        // While a reading is in progress, the request is refused and false is returned. The
        // current player is left untouched.
        if(playing){
            LogUtil.verbose("VoiceClockPlayer", "playVoice: isPlaying");
        }else{
            LogUtil.verbose("VoiceClockPlayer", "playVoice: setup players.");
            List<Sound> segmentList = new ArrayList<>(5);

            // intro音声を先頭に追加
            if(introResId != 0) {
                // This becomes the intro's own wait before it starts.
                int silentMs = 0; //この値を変えると開始時刻の微調整ができる
                segmentList.add(new ResourceSound(introResId, silentMs));
            }

            try{
                // 各音声要素を取得し再生リストを作成する
                Sound [] source = taskList.getSounds();

                boolean firstItem = true;
                for(Sound segment: source){
                    // Only the first spoken segment is shifted, and only when an intro was added.
                    // With delay 300 and a first segment whose own delay is 0, it waits 300 ms
                    // after the intro ends.
                    if(introResId != 0 && firstItem){
                        // intro音声を挿し込んだ場合、最初の音声のdelayを
                        // delay分だけずらす
                        segment.delay += delay;
                        firstItem = false;
                    }
                    segmentList.add(segment);
                }
            }catch(Exception e){
                // getSounds indexes arrays by hour and minute, so an out-of-range time throws
                // here. Nothing has been changed yet, so the existing player keeps running.
                LogUtil.error("VoiceClockPlayer", "playVoice: ERROR: Illegal time. " + taskList.getTitle() , e);
                return ret;
            }

            // The previous player is cancelled before it is replaced, so two players never read
            // aloud at once.
            if(currentPlayer != null){
                currentPlayer.cancel();
            }
            currentPlayer = createPlayer(segmentList.toArray(new Sound[segmentList.size()]));
            currentPlayer.setStreamType(streamType);
            currentPlayer.setLooping(looping);
            PlaybackListener l = new PlaybackListener();
            // The listener must be set before start(). run() calls listener.onPrepare to hand over
            // the prepared player, and play() is only called from there.
            currentPlayer.setListener(l);
            // Set before start() because the player thread clears it from onError or onCompletion.
            // Setting it afterwards could overwrite a failure that is reported quickly.
            playing = true;
            currentPlayer.start();
            ret = true;
        }

		return ret;
	}

    /**
	 * 指定時刻を読み上げる音声リストを作成する
	 * @param h 時
	 * @param m 分
	 * @return 読み上げる音声リスト
	 */
	private VoiceValues createTaskList(int mode, int h, int m, int delay){
		LogUtil.verbose("VoiceClockPlayer", "getTaskListFactory: mode = "+mode);
		VoiceValues ret;
		switch(mode){
			case 1://AM/PM
					// AM is chosen for hours 0 to 11 and PM for 12 and later, before the hour is
					// normalized.
					ret = new AmPmTaskList(context, (h < 12) ? AmPmTaskList.AM : AmPmTaskList.PM, h, m);
					break;
			case 2://24:00
					ret = new Hour24TaskList(context, h,m);
					break;
			default://12:00
				ret = new Hour12TaskList(context, h,m);
		}
		// getSounds adds the delay to the offsets of the later segments.
		ret.setVoiceDelay(delay);
		return ret;
	}

    /**
     * 音声読み上げを停止する
     */
    public synchronized void cancel(){
        // The current player is stopped. A cancelled player reports nothing, so playing is
        // cleared here to let the next reading start.
        if(currentPlayer != null){
            currentPlayer.cancel();
        }
        playing = false;
    }

    /**
     * 読み上げ前に再生する音声を設定する
     * @param introResId リソースID (0の場合は再生しない)
     */
    public void setIntroResId(int introResId){
        this.introResId = introResId;
    }

    /**
     * 音声読み込み完了のリスナを設定する
     * @param l リスナ
     */
    public void setListener(PlaybackCallback l){
        this.listener = l;
    }

    /**
     * 繰り返し再生するフラグを設定する
     * @param flag true:繰り返し再生する
     */
    public void setLooping(boolean flag){
        looping = flag;
    }

    /**
     * 指定した時刻を設定のモードで読み上げる
     * @param hour 時
     * @param min 分
     * @return 再生を開始した場合true
     */
    public boolean playAt(int hour, int min) {
        return playTime(MainPreferences.getClockReadingMode(context), hour, min, getVoiceDelay(context));
    }

    /**
     * {@link android.media.MediaPlayer#setAudioStreamType(int)}に渡す音声ストリームタイプ値を設定する。
     * デフォルトは{@link AudioManager#STREAM_MUSIC}
     * @param streamType 音声ストリームタイプ (例: {@link AudioManager#STREAM_ALARM})
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
	 * 時刻を読み上げる
	 * @return 再生を開始した場合true
	 */
    public boolean play() {
        Calendar cal = Calendar.getInstance();
        return playTime(MainPreferences.getClockReadingMode(context), cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE), getVoiceDelay(context));
    }

	/**
	 * 時刻を読み上げる
	 * @param mode 読み上げ時に使用するモード
	 * @return 再生を開始した場合true
	 */
    public boolean playWithMode(int mode){
		Calendar cal = Calendar.getInstance();	
		return playTime(mode, cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE), getVoiceDelay(context));
	}

	/**
	 * 音声プレイヤーのリスナ
	 */
	private class PlaybackListener implements PlayerThread.PlayerListener{
			@Override
			public void onError(){
				// onError is raised on timeouts and errors. It clears playing so that a new
				// reading can start, then reports it.
				playing = false;
				if(listener!= null){
	                        try{
									listener.onError(VoiceClockPlayer.this);
							}catch(Exception e){
									LogUtil.error("VoiceClockPlayer", "ERROR at EventListener#onError", e);
							}
	            }
			}
			@Override
			public void onPrepare(PlayerThread player){
				// onPrepare arrives once the player thread has prepared, and starts playback right
				// away.
				player.play();
			}
			@Override
			public void onContinue(){
				if(listener!= null){
	                        try{
									listener.onContinue(VoiceClockPlayer.this);
							}catch(Exception e){
									LogUtil.error("VoiceClockPlayer", "ERROR at EventListener#onContinue", e);
							}
	            }
			}

			@Override
			public void onCompletion() {
				// onCompletion is raised when every set has finished without a cancel. It clears
				// playing and reports onEnd.
				playing = false;
				if(listener!= null){
	                        try{
                                    listener.onEnd(VoiceClockPlayer.this);
							}catch(Exception e){
									LogUtil.error("VoiceClockPlayer", "ERROR at EventListener#onEnd", e);
							}
	            }
			}
	}

	/**
	 * 音声読み上げ完了時のCallback
	 */
	public static interface PlaybackCallback{
		/**
		 * 次の音声の読み上げを継続する時
		 * @param voice VoiceClockPlayer
		 */
		 void onContinue(VoiceClockPlayer voice);

		/**
		 * 音声リストを最後まで読み上げ完了した時
		 * @param voice VoiceClockPlayer
		 */
		void onEnd(VoiceClockPlayer voice);

		/**
		 * 読み上げ失敗時
		 * @param voice VoiceClockPlayer
		 */
		void onError(VoiceClockPlayer voice);
	}

    /**
     * 12時間制の時刻の音声リストを作成する
     */
    private static class Hour12TaskList extends VoiceValues{
        /** 12時間制の時を格納する */
        private final int hour;
        /** 分を格納する */
        private final int minute;

        /**
         * コンストラクタ
         * @param context Context
         * @param hour 時
         * @param minute 分
         */
        private Hour12TaskList(Context context, int hour, int minute) {
            super(context);
            this.hour = normalizeHour12(hour);
            this.minute = minute;
        }

        /**
         * 引数hourを 1 以上 12 以下に正規化する
         * @param hour 時
         * @return 正規化された時
         */
        private int normalizeHour12(int hour) {
            int ret = hour;
            // 0 maps to 12 and 13 to 23 map to 1 to 11. Negative values pass through unchanged.
            if(hour == 0) {
                ret = 12;
            }
            while(ret > 12){
                ret -= 12;
            }
            return ret;
        }

        @Override
        public Sound[] getSounds() {
            List<Sound> taskList = new ArrayList<>(3);

            // On the hour, only the hour name is read, with no offset. Otherwise the hour code
            // clip comes first.
            if(minute == 0){
	            //m:00の場合
	            taskList.add(new ResourceSound(hourNameIds[hour], 0));
            }else{
	            if(minute < 10){
	            	//1-9分
	            	taskList.add(new ResourceSound(hourCodeIds[hour], 0));
		            taskList.add(new ResourceSound(minuteNameIds[minute], firstDelay+voiceDelay + thirdDelay));
	            }else{
	            	if(minute % 10 == 0){
	            		//10分,20分,,,
	            		taskList.add(new ResourceSound(hourCodeIds[hour], 0));
			            taskList.add(new ResourceSound(minuteTitleIds[minute / 10], firstDelay+voiceDelay + thirdDelay));
	            	}else{
	            		//11分以上の2桁
	            		taskList.add(new ResourceSound(hourCodeIds[hour], 0));
		            	// The tens digit, for example minute 23 reads minuteCodeIds[2] then
		            	// minuteNameIds[3]. Only the tens clip adds thirdDelay.
		            	taskList.add(new ResourceSound(minuteCodeIds[minute / 10], firstDelay+voiceDelay + thirdDelay)); //eg.20分
		            	taskList.add(new ResourceSound(minuteNameIds[minute % 10], firstDelay+voiceDelay)); //eg.3分
	            	}
	            }
            }
            return taskList.toArray(new Sound[taskList.size()]);
        }

        @Override
        public String getTitle(){
            return "h="+hour+", m="+minute;
        }
    }

    /**
     * 12時間制(AM/PM表記)の時刻の音声リストを作成する
     */
    private static class AmPmTaskList extends VoiceValues{
        /** AM または PMフラグを格納する */
        private final int amPm;

        /**　時を格納する */
        private final int hour;

        /** 分を格納する */
        private final int minute;

        /** 文字 AM に対応する音声ファイルID */
        private final int amStringId = R.raw.am;

        /** 文字 PM に対応する音声ファイルID */
        private final int pmStringId = R.raw.pm;

        /** AMを表すフラグ */
        public final static int AM = 0;

        /** PMを表すフラグ */
        public final static int PM = 1;

        /**
         * コンストラクタ
         * @param context Context
         * @param amPm amPm
         * @param hour 時
         * @param minute 分
         */
        private AmPmTaskList(Context context, int amPm, int hour, int minute) {
            super(context);
            this.amPm = amPm;
            this.hour = normalizeHour12(hour);
            this.minute = minute;
        }

        /**
         * 引数hourを 0 以上 11 以下に正規化する
         * @param hour 時
         * @return 正規化された時
         */
        private int normalizeHour12(int hour) {
            int ret = hour;
            // 12 maps to 0 and 23 maps to 11, so noon and midnight both index hourNameIds[0] or
            // hourCodeIds[0].
            while(ret > 11){
                ret -= 12;
            }
            return ret;
        }

        @Override
        public Sound[] getSounds() {
            List<Sound> taskList = new ArrayList<>(4);
            // The AM or PM clip is always read first with no offset. The hour clip after it waits
            // firstDelay plus voiceDelay plus secondDelay.
            taskList.add(new ResourceSound((amPm == AM)? amStringId : pmStringId, 0));

            if(minute == 0){
                //m:00の場合
                taskList.add(new ResourceSound(hourNameIds[hour], firstDelay+voiceDelay + secondDelay));
            }else{
                if(minute < 10){
                    //1-9分
                    taskList.add(new ResourceSound(hourCodeIds[hour], firstDelay+voiceDelay + secondDelay));
                    taskList.add(new ResourceSound(minuteNameIds[minute], firstDelay+thirdDelay+voiceDelay));
                }else{
                    if(minute % 10 == 0){
                        //10分,20分,,,
                        taskList.add(new ResourceSound(hourCodeIds[hour], firstDelay+voiceDelay + secondDelay));
                        taskList.add(new ResourceSound(minuteTitleIds[minute / 10], firstDelay+voiceDelay + thirdDelay));
                    }else{
                        //11分以上の2桁
                        taskList.add(new ResourceSound(hourCodeIds[hour], firstDelay+voiceDelay + secondDelay));
                        taskList.add(new ResourceSound(minuteCodeIds[minute / 10], firstDelay+voiceDelay + thirdDelay));
                        taskList.add(new ResourceSound(minuteNameIds[minute % 10], firstDelay+voiceDelay)); //eg.3分
                    }
                }
            }
            return taskList.toArray(new Sound[taskList.size()]);
        }

        @Override
        public String getTitle(){
            return "amPm="+amPm+"h="+hour+", m="+minute;
        }
    }

    /**
     * 24時間制の時刻の音声リストを作成する
     */
    private static class Hour24TaskList extends VoiceValues{
        /** 時 */
        private final int hour;

        /** 分 */
        private final int minute;

        /**
         * コンストラクタ
         * @param context Context
         * @param hour 時
         * @param minute 分
         */
        private Hour24TaskList(Context context, int hour, int minute) {
            super(context);
            this.hour = normalizeHour24(hour);
            this.minute = minute;
        }

        /**
         * 引数hourを 0 以上 23 以下に正規化する
         * @param hour 時
         * @return 正規化された時
         */
        private int normalizeHour24(int hour) {
            int ret = hour;
            // 24 maps to 0. Values from 0 to 23 are left unchanged.
            while(ret > 23){
                ret -= 24;
            }
            return ret;
        }

        /**
         * 与えられた時刻を読上げる音声リストを作成する
         * @return 音声リスト
         */
        @Override
        public Sound[] getSounds() {
            List<Sound> taskList = new ArrayList<>(3);
            if(minute == 0){
	            //m:00の場合
	            taskList.add(new ResourceSound(hourNameIds[hour], 0));
            } else {
	            if(minute < 10){
	            	//1-9分
	            	taskList.add(new ResourceSound(hourCodeIds[hour], 0));
		            taskList.add(new ResourceSound(minuteNameIds[minute],firstDelay+voiceDelay + thirdDelay));
	            }else{
	            	if(minute % 10 == 0){
	            		//10分,20分,,,
	            		taskList.add(new ResourceSound(hourCodeIds[hour], 0));
			            taskList.add(new ResourceSound(minuteTitleIds[minute / 10], firstDelay+voiceDelay + thirdDelay));
	            	} else {
	            		//11分以上の2桁
	            		taskList.add(new ResourceSound(hourCodeIds[hour], 0));
		            	taskList.add(new ResourceSound(minuteCodeIds[minute / 10], firstDelay+voiceDelay + thirdDelay)); //eg.20分
		            	taskList.add(new ResourceSound(minuteNameIds[minute % 10], firstDelay+voiceDelay)); //eg.3分
	            	}
	            }
            }
            return taskList.toArray(new Sound[taskList.size()]);
        }

        /**
         * デバッグ用に、タスクリスト情報を取得する
         * @return 時刻情報
         */
        @Override
        public String getTitle(){
            return "h="+hour+", m="+minute;
        }
    }

    /**
     * MediaPlayerで音声リソースを再生するPlayer
     */
    private static class MediaPlayerVoicePlayer extends PlayerThread implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
        /** 最後の音声セット以降、音声セット開始まで待機する時間 */
        private final int repeatDelay;

        /** 再生準備完了のフラグ */
        private boolean waitingForStart = true;

        /**
         * MediaPlayer
         */
        private MediaPlayer [] players;

        /**
         * 再生中の音声が終了した場合はtrue
         */
        private boolean segmentDone = false;
        /**
         * コンストラクタ
         * @param context Context
         * @param segmentList 読み込む音声データ
         */
        private MediaPlayerVoicePlayer(Context context, Sound[] segmentList) {
            super(context, segmentList);
            // The set interval is taken from entry 3 of voice_delay_values, not from the user's
            // setting.
            repeatDelay = context.getResources().getIntArray(R.array.voice_delay_values)[3];
        }

        private MediaPlayer createMediaPlayer(int segRawResId) throws IOException{
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(streamType);
            Uri uri = Uri.parse("android.resource://"+context.getPackageName()+"/"+segRawResId);
            mp.setDataSource(context, uri);
            mp.prepare();
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            return mp;
        }

        private void playSegments(){
            int n = 0;
            for(Sound seg : sounds) {
                // Cleared before each segment so that the previous segment's completion does not
                // end this one's wait.
                segmentDone = false;

                MediaPlayer mp = players[n];
                // Every segment after the first reports onContinue to the caller before its own
                // delay starts.
                if (n > 0) {
                    LogUtil.verbose("PlayerThreadV1", "[" + n + "]" + "onContinue");
                    if (listener!= null) {
                        try {
                            listener.onContinue();
                        } catch (Exception e) {
                            LogUtil.error("PlayerThreadV1", "ERROR at EventListener#onContinue", e);
                        }
                    }
                }
                // delay is the wait in ms before this segment starts. Zero or negative
                // values start it immediately.
                if(seg.delay > 0) {
                    LogUtil.verbose("PlayerThreadV1", "["+n+"]" + "delay = "+ seg.delay);
                    synchronized (this){
                        try {
                            wait(seg.delay);
                        } catch (InterruptedException e) {
                            LogUtil.debug("PlayerThreadV1", e);
                        }
                    }
                    LogUtil.verbose("PlayerThreadV1", "["+n+"]" + "end delay");
                }

                if(cancelled){
                    break;
                }

                // start() is called while holding this monitor, and onCompletion must take the
                // same monitor to set segmentDone. So completion cannot slip in between start()
                // and wait(), and the wake-up cannot be lost.
                synchronized (this) {
                    mp.start();

                    long st = System.currentTimeMillis();
                    while(!cancelled && !segmentDone) {
                        try{
                            //1セグメント10秒までしか再生しない
                            wait(1000 * 10);
                            // The limit is 10 seconds per segment. The check uses 9,900 ms so that
                            // a wake-up slightly before the full 10,000 ms still counts as a
                            // timeout. An earlier wake-up from onCompletion or onError falls
                            // through to the loop test instead.
                            if(System.currentTimeMillis() - st > 1000 * 10 - 100){
                                LogUtil.warn("PlayerThreadV1", "[" + n + "]" + "TIMEOUT!");
                                if (listener != null) {
                                    // On a timeout this calls onError, which VoiceClockPlayer
                                    // forwards to its listener; setting cancelled then stops this
                                    // set and any further loops.
                                    try {
                                        listener.onError();
                                    } catch (Exception e) {
                                        LogUtil.error("PlayerThreadV1", "ERROR at EventListener#onError", e);
                                    }
                                }
                                cancelled = true;
                                break;
                            } else {
                                LogUtil.verbose("PlayerThreadV1", "[" + n + "]" + "end or continue waiting");
                            }
                        } catch (InterruptedException e) {
                            LogUtil.debug("PlayerThreadV1", e);
                        }
                    }
                    LogUtil.verbose("PlayerThreadV1", "["+n+"]"+ "complete");
                }
                if(cancelled){
                    break;
                }
                n++;
            }
        }

        @Override
        public synchronized void play() {
            waitingForStart = false;
            notifyAll();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Once cancelled, completions are ignored, and playSegments leaves through its
            // cancelled checks.
            if(!cancelled) {
                synchronized (this){
                    segmentDone = true;
                    notifyAll();
                }
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.verbose("PlayerThreadV1", "onError: start");
            if(!cancelled) {
                if (listener != null) {
                    try {
                        listener.onError();
                    } catch (Exception e) {
                        LogUtil.error("PlayerThreadV1", "ERROR at EventListener#onError", e);
                    }
                }
                synchronized (this) {
                    cancelled = true;
                    notifyAll();
                }
            }
            // Returning true reports the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void run() {
            LogUtil.verbose("PlayerThreadV1", "start");
            try {
                // 再生準備:用意された音声ソースから再生リストを作成(MediaPlayerに格納)
                int n = 0;
                // Every segment is prepared before playback, so each start() only has to begin
                // output. Only ResourceSound segments are accepted by this cast.
                players = new MediaPlayer[sounds.length];
                for (Sound seg : sounds) {
                    MediaPlayer mp = createMediaPlayer(((ResourceSound) seg).resourceId);
                    players[n++] = mp;
                }
                // notify to start playing.
                synchronized (this) {
                    // 外部に準備完了を通知
                    try {
                        // The caller's listener calls play() from inside onPrepare on this same
                        // thread. The monitor is reentrant, so waitingForStart is already false
                        // and the loop below does not block. With no listener, the exception is
                        // logged here and the thread waits until it is cancelled.
                        listener.onPrepare(this);
                    } catch (Throwable t) {
                        LogUtil.error("PlayerThreadV1", "ERROR at listener#onPrepare", t);
                    }
                    while (waitingForStart && !cancelled) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            LogUtil.debug("PlayerThreadV1", e);
                        }
                    }
                }

                if (!cancelled) {
                    do {
                        playSegments();

                        if(looping && !cancelled) {
                            // 再生準備のために間隔をあけて次のセットを開始する
                            synchronized (this) {
                                try {
                                    this.wait(repeatDelay);
                                } catch (InterruptedException e) {
                                    LogUtil.debug("PlayerThreadV1", e);
                                }
                            }
                        }
                    } while (looping && !cancelled);
                }
                // players is cleared before the players are released, so the released array is no
                // longer reachable from the field.
                MediaPlayer [] tmpPlayers = players;
                players = null;

                // After a cancel, onCompletion is not called.
                if(!cancelled) {
                    LogUtil.verbose("PlayerThreadV1", "onCompletion");
                    if (listener != null) {
                        try {
                            listener.onCompletion();
                        } catch (Exception e) {
                            LogUtil.error("PlayerThreadV1", "ERROR at EventListener#onCompletion", e);
                        }
                    }
                    // wait for finishing 'onCompletion'
                    synchronized (this) {
                        try {
                            // Gives the onCompletion handler time to finish before the players are
                            // released.
                            this.wait(250);
                        } catch (InterruptedException e) {
                            LogUtil.debug("PlayerThreadV1", e);
                        }
                    }
                }

                // release
                if(tmpPlayers != null) {
                    for (MediaPlayer player : tmpPlayers) {
                        try {
                            player.release();
                        } catch (Exception e) {
                            LogUtil.debug("PlayerThreadV1", "Failed to mp.release", e);
                        }
                    }
                }
                LogUtil.verbose("PlayerThreadV1", "player is released");
            } catch (Throwable t) {
                // 再生準備中の例外
                LogUtil.info("PlayerThreadV1", t);
                // Reported through onError, as in the WaveSequencer player.
                if (listener != null) {
                    try {
                        listener.onError();
                    } catch (Throwable t2) {
                        LogUtil.error("PlayerThreadV1", "ERROR at EventListener#onError", t2);
                    }
                }
            }
            LogUtil.verbose("PlayerThreadV1", "end");
        }
    }

    /**
     * WaveSequencerで音声データを再生するPlayer
     */
    private static class ThreadedPlayer extends PlayerThread{
        /** 最後の音声セット以降、音声セット開始まで待機する時間 */
        private final int repeatDelay;

        private WaveSequencer sequencer;

        /** 再生準備完了のフラグ */
        private boolean waitingForStart = true;

        private RawVoiceSegment[] segments;

        /**
         * コンストラクタ
         *
         * @param context  Context
         * @param segmentList 読み込む音声データ
         */
        private ThreadedPlayer(Context context, Sound[] segmentList) {
            super(context, segmentList);
            // The same fixed entry is used as the MediaPlayer version of the player.
            this.repeatDelay = context.getResources().getIntArray(R.array.voice_delay_values)[3];
        }

        private void buildSequence(RawVoiceSegment[] segments){
            int delay = MainPreferences.getVoiceDelay2(context);
            sequencer = new WaveSequencer();
            sequencer.setStreamType(streamType);
            for(RawVoiceSegment segment: segments){
                WaveSequencer.Source source = new WaveSequencer.Source();
                // delay here is getVoiceDelay2 again, added to every segment's offset. With a segment
                // delay of 300 and a voice delay of 100, the offset is 400 ms.
                source.offsetMs = segment.delay + delay;
                source.waveSource = new ByteArrayWaveSource(segment.audioData);
                sequencer.addSource(source);
            }
        }

        @Override
        public synchronized void play() {
            waitingForStart = false;
            notifyAll();
        }

        @Override
        public void run() {
            LogUtil.verbose("PlayerThreadV2", "start");
            try {
                // 再生準備:音声データを読み込む
                segments = SoundLoader.loadSounds(context, sounds);

                // 再生準備:WaveSequencerを組み立て、音声再生を準備
                buildSequence(segments);
                // The audio data is dropped only after prepare(), once the sequencer has been
                // assembled from it.
                sequencer.prepare();

                // ロードした音声はもう再生しないので速やかにGCさせる
                for(RawVoiceSegment segment: segments){
                    segment.audioData = null;
                }

                // 再生準備完了を通知して、play()を待つ
                synchronized (this) {
                    // 外部に準備完了を通知
                    try {
                        listener.onPrepare(this);
                    } catch (Throwable t) {
                        LogUtil.warn("PlayerThreadV2", "ERROR at listener#onPrepare", t);
                    }
                    while (waitingForStart && !cancelled) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            LogUtil.debug("PlayerThreadV2", e);
                        }
                    }
                }

                // 読み上げ再生
                if (!cancelled) {
                    do {
                        // 再生
                        sequencer.play();

                        // 1セット終了
                        if(looping && !cancelled) {
                            // 再生準備のために間隔をあけて次のセットを開始する
                            synchronized (this) {
                                try {
                                    this.wait(repeatDelay);
                                } catch (InterruptedException e) {
                                    LogUtil.debug("PlayerThreadV2", e);
                                }
                            }
                        }
                    } while (looping && !cancelled);
                }

                if(!cancelled) {
                    if (listener != null) {
                        try {
                            listener.onCompletion();
                        } catch (Exception e) {
                            LogUtil.error("PlayerThreadV2", "ERROR at EventListener#onCompletion", e);
                        }
                    }
                }
            }catch (Throwable t ){
                LogUtil.info("PlayerThreadV2", t);
                // Any failure during preparation or playback is reported through onError.
                if (listener != null) {
                    try {
                        listener.onError();
                    } catch (Throwable t2) {
                        LogUtil.error("PlayerThreadV2", "ERROR at EventListener#onError", t2);
                    }
                }
            }
        }
    }
}
