/*
 * Plays the swipe and undo sounds from a SoundPool that load creates only when sound is enabled.
 * While the pool is null, before load, with sound off or after release, both play methods do
 * nothing.
 */
package com.galtanix.talkingcommon.settings;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.galtanix.talkingsmileyclassic.R;

/**
 * Class for playing the swipe and undo sounds.
 */
public class SwipeSoundPlayer {
	
	private SoundPool soundPool;
	private int swipeSoundId;
	private int undoSoundId;
	
	public void release() {
		if (soundPool != null) {
			// Nulling the pool makes later play calls skip, and a later load can build a new one.
			soundPool.release();
			soundPool = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void load(Context context) {
		if (SettingsReader.isSoundEnabled(context)) {
			// Allows up to two sounds to play at once.
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			swipeSoundId = soundPool.load(context, R.raw.swipe, 1);
			undoSoundId = soundPool.load(context, R.raw.undo, 1);
		}
	}
	
	public void playSwipe() {
		if (soundPool != null) {
			// Plays at full volume on both channels, once, at normal speed.
			soundPool.play(swipeSoundId, 1, 1, 0, 0, 1);			
		}
	}
	
	public void playUndo() {
		if (soundPool != null) {
			soundPool.play(undoSoundId, 1, 1, 0, 0, 1);			
		}
	}	
}
