/*
 * Keeps a pitch step from -2 to 2, loads it from the default shared preferences at construction,
 * and turns it into a signed factor for the audio code. The step changes through setPitch, which
 * notifies nobody, or through a single-choice dialog, which notifies the pitch listener.
 * Persisting is up to the caller, who passes an editor to savePitch and commits it.
 */
package com.galtanix.talkingcommon.dsp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtanix.commons.listener.CancelListener;
import com.galtanix.talkingsmileyclassic.R;

public class PitchController {
	private Context context;
	private int pitch = -1;
	private CancelListener cancelListener;
	private PitchChangeListener pitchListener;
	
	public PitchController(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		applyPitch(prefs.getInt("pitch", 1), true);
	}
	
	public int getPitchFactor() {
		// Positive steps are scaled by 6 and the rest by 4, so step 2 gives 12, step -2 gives -8
		// and step 0 gives 0.
		return pitch > 0 ? pitch * 6 : pitch * 4;
	}
	
	public int getPitch() {
		return pitch;
	}
	
	public void savePitch(SharedPreferences.Editor edit) {
		edit.putInt("pitch", pitch);
	}
	
	public void setCancelListener(CancelListener listener) {
		cancelListener = listener;
	}
	
	public void setPitchListener(PitchChangeListener listener) {
		pitchListener = listener;
	}
	
	public void setPitch(int pitch) {
		applyPitch(pitch, false);
	}
	
	private void applyPitch(int pitch, boolean notify) {
		// changed compares the requested value, not the stored result, and any value outside -2..2
		// is stored as 1. For example, requesting 5 stores 1.
		boolean changed = pitch != this.pitch;
		if(changed)
			if(pitch >= -2 && pitch <= 2)
				this.pitch = pitch;
			else
				this.pitch = 1;
		// The constructor passes notify=true, but no listener can be set before it runs, so in
		// practice only dialog picks reach the listener.
		if(notify && pitchListener != null)
			pitchListener.onPitchChanged(getPitchFactor(), changed);
	}
	
	public void showPitchDialog() {
		final String[] values = context.getResources().getStringArray(R.array.pitch_values);
		// Index 3 is selected when no entry of pitch_values parses to the current step. Each
		// selected index is looked up in values, so pitch_values and pitch_keys must line up entry
		// for entry.
		int selected = 3;
		for(int i=0;i<values.length;i++)
			if(pitch == Integer.parseInt(values[i]))
				selected = i;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.pitch);
		builder.setSingleChoiceItems(R.array.pitch_keys, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyPitch(Integer.parseInt(values[which]), true);
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissing the dialog without a pick is reported through the cancel listener, if
				// one is set.
				if(cancelListener != null)
					cancelListener.onCancel();
			}
		});
		builder.show();
	}
	
	public interface PitchChangeListener {
		void onPitchChanged(int pitchFactor, boolean changed);
	}
}
