package com.galtanix.talkingcommon.dsp;

public class MouthDetector {
	
	private int lastaverage;
	private boolean mustate;
	
	// Mouth position
	private int mp=0;	
	private int mpv=0;
	
	private int quietAmplitude;
	
	public int getQuietAmplitude() {
		return quietAmplitude;
	}
	
	public int getMouthPosition() {
		return mp;
	}
	
	public void setQuietAmplitude(int quietAmplitude) {
		this.quietAmplitude = quietAmplitude;
	}

	/**
	 * A block counts as open when over half its samples are louder than the quiet amplitude and
	 * the average is rising.
	 */
	public boolean detectMouthOpen(short[] buffer, int offset, int size) {
		
		boolean hasState;
		
		if (size == 0) {
			hasState = false;
		} else {
			int loudFrames = 0;
			int quietFrames = 0;
			long totalAmplitude = 0;
			
			// Function to determine whether the mouth is open
			for (int i = 0; i < size; i++) {
				int abs = Math.abs(buffer[offset + i]);
				totalAmplitude += abs;
				if (abs > quietAmplitude) {
					loudFrames++;
				} else {
					quietFrames++;
				}
			}
			
			int average = (int) (totalAmplitude / size);
			
			int loudnessRatio = loudFrames * 100 / (loudFrames + quietFrames);
			if (loudnessRatio > 50) {
				
				// Determine how much the average has increased
				final int percentIncrease = (int) ((average - (long) lastaverage) * 100 / average);
				
				if (mustate) {
					// Make sure the signal is not decreasing
					hasState = percentIncrease >= 0;
				} else {
					// Make sure the signal actually increased
					hasState = percentIncrease > 0;
				}
			} else {
				hasState = false;
			}
			
			if (hasState) {
				// Reset or pick the target position
				if (mp >= mpv && mpv > 0) {
					mpv = 0;
				} else if (mp <= mpv && mpv < 0) {
					mpv = 0;
				} else if (mpv == mp) {
					// The parity of the ratio picks the direction of the next swing.
					mpv = (loudnessRatio % 2) == 0 ? 6 : -6;
				}

				// Update the mouth position
				if (mp < mpv) {
					mp += 3;
				} else {
					mp -= 3;
				}
			}
			
			lastaverage = average;
			mustate = hasState;				
		}
		
		return hasState;		
	}
	
	public void reset() {
		// MAX_VALUE makes the first block's increase negative, so the mouth starts closed.
		lastaverage = Integer.MAX_VALUE;
		mustate = false;
		mp = 0;
		mpv = 0;
	}
	
	public boolean advanceAnimation() {
		
		// Move the mouth position back toward closed
		if (mp < 0) {
			mp = mp + 3;
		} else if (mp > 0) {
			mp = mp - 3;
		}

		// True when closed; with steps of 3 from a multiple of 3 the second test is never true.
		return mp == 0 ? true : mp % 3 != 0; 		
	}
}
