package com.galtanix.talkingcommon.dsp;

/**
 * Wrapper class to interact with the SoundTouch library.
 */
public final class SoundTouch {

	static {
		// Runs once when the class is first used; every native method below needs this library
		// loaded.
		System.loadLibrary("soundtouch");
	}

	// Available setting IDs for the 'setSetting' function:

	/// Enable/disable anti-alias filter in pitch transposer (0 = disable)
	public static final int SETTING_USE_AA_FILTER = 0;

	/// Pitch transposer anti-alias filter length
	public static final int SETTING_AA_FILTER_LENGTH = 1;

	/// Enable/disable quick seeking algorithm in tempo changer routine
	public static final int SETTING_USE_QUICKSEEK = 2;

	/// Time-stretch algorithm single processing sequence length in milliseconds. This determines 
	/// to how long sequences the original sound is chopped in the time-stretch algorithm. 
	public static final int SETTING_SEQUENCE_MS = 3;

	/// Time-stretch algorithm seeking window length in milliseconds for algorithm that finds the 
	/// best possible overlapping location. This determines from how wide window the algorithm 
	/// may look for an optimal joining location when mixing the sound sequences back together. 
	public static final int SETTING_SEEKWINDOW_MS = 4;

	/// Time-stretch algorithm overlap length in milliseconds. When the chopped sound sequences 
	/// are mixed back together, to form a continuous sound stream, this parameter defines over 
	/// how long period the two consecutive sequences are let to overlap each other. 
	public static final int SETTING_OVERLAP_MS = 5;

	/**
	 * Buffer size
	 */
	private int mBufferSize;

	/**
	 * Constructor
	 * 
	 * @param rate the sample rate
	 * @param channels the number of channels to use
	 * @param bufferSize the buffer size
	 */
	public SoundTouch(int rate, int channels, int bufferSize) {
		// Kept on the Java side so callers can size their receive buffers to match the native
		// setup.
		mBufferSize = bufferSize;
		// Must run before any other native call; release must be called afterwards to free the
		// native instance.
		setup(rate, channels, bufferSize);
	}

	/**
	 * Get buffer size
	 * 
	 * @return buffer size
	 */
	public int getBufferSize() {
		return mBufferSize;
	}

	/**
	 * Set new time-stretch coefficient.
	 *
	 * @param newRate the new stretch setting
	 */
	public native final void setTempoChange(final float newRate);

	/**
	 * Set new pitch -change.
	 *
	 * @param newPitch the new pitch setting
	 */
	public native final void setPitchSemiTones(final float newPitch);

	/**
	 * Set new relative playback rate.
	 *
	 * @param newRate the new playback setting
	 */
	public native final void setRateChange(final float newRate);

	/**
	 * Setup sound track and settings
	 *
	 * @param sampleRate the sample rate
	 * @param channels the number of channels to render
	 * @param bufferSize the buffer size
	 */
	private native final void setup(final int sampleRate, final int channels, final int bufferSize);

	/**
	 * Flushes all processed samples from the intermediate DSP processing buffers.
	 */
	public native final void flush();

	/**
	 * Release native resources
	 */
	public native final void release();

	/**
	 * Adds 'numsample' pcs of samples from the 'samples' input memory
	 * location into the sound processing pipeline. 
	 *
	 * @param samples an array of samples
	 * @param offset the sample offset inside the input array
	 * @param numsamples amount of samples in the buffer
	 */
	public native final void putSamples(final short[] samples, final int offset, final int numsamples);

	/**
	 * Adjusts SoundTouch's internal settings.
	 *
	 * @param settingId setting id
	 * @param value new value
	 */
	public native final void setSetting(final int settingId, final int value);

	/**
	 * Clears all the samples in the object's output and internal processing buffers.
	 */
	public native final void clear();

	/**
	 * Receives 'maxSamples' number of samples from the sound 
	 * processing pipeline
	 *
	 * @param samples an array of samples
	 * @param offset the sample offset inside the input array
	 * @param maxSamples the maximum amount of samples
	 * @return the number of samples received 
	 */
	public native final int receiveSamples(final short[] samples, final int offset, final int maxSamples);

}
