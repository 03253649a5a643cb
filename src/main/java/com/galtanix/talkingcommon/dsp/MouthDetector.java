package com.galtanix.talkingcommon.dsp;

public class MouthDetector {
	
	private int lastaverage;
	private boolean wasOpen;
	
	// Mouth position and the position it moves toward
	private int mouthPosition=0;	
	private int targetPosition=0;
	
	private int quietAmplitude;
	
	public int getQuietAmplitude() {
		return quietAmplitude;
	}
	
	public int getMouthPosition() {
		return mouthPosition;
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
				
				if (wasOpen) {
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
				if (mouthPosition >= targetPosition && targetPosition > 0) {
					targetPosition = 0;
				} else if (mouthPosition <= targetPosition && targetPosition < 0) {
					targetPosition = 0;
				} else if (targetPosition == mouthPosition) {
					// The parity of the ratio picks the direction of the next swing.
					targetPosition = (loudnessRatio % 2) == 0 ? 6 : -6;
				}

				// Update the mouth position
				if (mouthPosition < targetPosition) {
					mouthPosition += 3;
				} else {
					mouthPosition -= 3;
				}
			}
			
			lastaverage = average;
			wasOpen = hasState;				
		}
		
		return hasState;		
	}
	
	public void reset() {
		// MAX_VALUE makes the first block's increase negative, so the mouth starts closed.
		lastaverage = Integer.MAX_VALUE;
		wasOpen = false;
		mouthPosition = 0;
		targetPosition = 0;
	}
	
	public boolean advanceAnimation() {
		
		// Move the mouth position back toward closed
		if (mouthPosition < 0) {
			mouthPosition = mouthPosition + 3;
		} else if (mouthPosition > 0) {
			mouthPosition = mouthPosition - 3;
		}

		// True when closed; with steps of 3 from a multiple of 3 the second test is never true.
		return mouthPosition == 0 ? true : mouthPosition % 3 != 0; 		
	}
}
