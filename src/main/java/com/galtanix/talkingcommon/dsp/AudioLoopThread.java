package com.galtanix.talkingcommon.dsp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.galtanix.talkingcommon.EmoticonData;
import com.galtanix.talkingcommon.settings.SettingsReader;

/**
 * Class implementing a state machine that uses AudioTracks and AudioRecords to run through a 
 * loop of listening, recording, and playing sounds.
 */
public class AudioLoopThread extends Thread {

	/**
	 * Handler messages use these values as their "what", so the numbers are shared with the UI
	 * side.
	 */
	private static final int STATE_INACTIVE = 6;
	private static final int STATE_LISTENING = 1;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYING = 5;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_READY = 3;

	// The array of samples that's recorded/played
	private short[] recordBuffer;

	// The number of samples recorded to the buffer (not the buffer length)
	private int recordedSamples;

	// Whether to detect the start of recording automatically
	private boolean autoVoiceDetection = false;

	/**
	 * Set from other threads and read by the loop; the reset happens later on the audio thread.
	 */
	private volatile boolean resetPending;
	private volatile boolean startPending;

	// Recording/playing parameters
	private int sampleRate = -1;
	private int channelCount = -1;
	private final int maxDurationSeconds;

	private int pitchSemiTones;

	private final Context context;

	private final Handler handler;

	private final MouthDetector mouthDetector = new MouthDetector();

	// The current state. This is accessed by multiple threads: changes are synchronized, and the
	// loop reads it without the lock.
	private volatile int state = STATE_PAUSED;

	// The quiet amplitude in the current captured voice block
	private int quietAmplitude = -1;

	/**
	 * The buffer assumes 22050 Hz mono until detection runs; listening resizes it once the real
	 * format is known.
	 */
	public AudioLoopThread(Context context, Handler handler, int maxDurationSeconds) {
		super("Audio Thread");
		this.context = context;
		this.handler = handler;
		this.maxDurationSeconds = maxDurationSeconds;

		// sampleRate and channelCount are not set, so assume the defaults
		recordBuffer = new short[maxDurationSeconds * 22050];
	}

	/**
	 * Sized for maxDurationSeconds of interleaved samples, e.g. 22050 Hz * 1 channel * 10 s =
	 * 220500 shorts.
	 */
	public short[] createBuffer() {
		return new short[getSampleRate() * getChannels() * maxDurationSeconds];
	}

	private void resetRecording() {
		resetPending = false;
		recordedSamples = 0;
	}

	public void requestReset() {
		resetPending = true;
	}

	public int getChannels() {
		return channelCount != -1 ? channelCount : 1;
	}

	public MouthDetector getMouthDetector() {
		return mouthDetector;
	}

	/**
	 * Pitch-shifts the recorded samples into the destination array.
	 * 
	 * @param destArray	array where the pitch shift samples will be copied into
	 * @return	number of samples copied into the destination array
	 */
	public int pitchShift(short[] destArray) {

		int channels = getChannels();

		// The native buffer holds half a second of interleaved samples, e.g. 22050 * 1 / 2 =
		// 11025.
		SoundTouch soundTouch = new SoundTouch(getSampleRate(), channels, getSampleRate() * channels / 2);
		soundTouch.setPitchSemiTones(pitchSemiTones);
		int outputOffset = 0;
		try {
			short[] tempBuffer = new short[soundTouch.getBufferSize()];
			int maxBufferCopy = tempBuffer.length;

			int samplesReady = recordedSamples;
			int inputOffset = 0;

			while (true) {
				// Feeds at most one buffer of input per pass so the output can be drained before
				// more is pushed.
				int samplesRead = (samplesReady > maxBufferCopy) ? maxBufferCopy : samplesReady;
				soundTouch.putSamples(recordBuffer, inputOffset, samplesRead);

				// Fill array with any remaining samples if possible
				int copied;
				// Drains all output available so far; anything past the end of destArray is
				// dropped, not kept.
				do {
					int remainingSpace = destArray.length - outputOffset;
					copied = soundTouch.receiveSamples(tempBuffer, 0, tempBuffer.length);

					if (copied > 0) {
						remainingSpace = remainingSpace < copied ? remainingSpace : copied;
						System.arraycopy(tempBuffer, 0, destArray, outputOffset, remainingSpace);
						outputOffset = outputOffset + remainingSpace;
					}
				} while (copied > 0);

				// Update remaining values
				inputOffset = inputOffset + samplesRead;
				// With no recorded samples, one empty put happens and the loop then stops.
				samplesReady = recordedSamples - inputOffset;

				if (samplesReady <= 0) {
					break;
				}
			}

			// Pushes out samples still held in the pipeline; without this the tail of the
			// recording is lost.
			soundTouch.flush();
			// The array may be mostly filled, but check for remaining data
			int copied;
			do {
				int remainingSpace = destArray.length - outputOffset;
				copied = soundTouch.receiveSamples(tempBuffer, 0, tempBuffer.length);

				if (copied > 0) {
					remainingSpace = remainingSpace < copied ? remainingSpace : copied;
					System.arraycopy(tempBuffer, 0, destArray, outputOffset, remainingSpace);
					outputOffset = outputOffset + remainingSpace;
				}
			} while (copied > 0);
		}
		finally {
			// Always frees the native instance, even if processing throws.
			if (soundTouch != null) {
				soundTouch.release();
			}
		}

		return outputOffset;
	}

	public int getSampleRate() {
		return sampleRate != -1 ? sampleRate : 22050;
	}

	/**
	 * Returns the playback block size: a twelfth of a second of samples, rounded down to an
	 * even number.
	 * 
	 * @return the block size in samples
	 */
	public int getBlockSize()
	{
		// At 22050 Hz mono this gives 1837, which is lowered to 1836.
		int blockSize = getSampleRate() * getChannels() / 12;

		// Force it to be an even number
		while (blockSize % 2 != 0) {
			blockSize--;
		}

		return blockSize;
	}

	public short[] getRecordBuffer() {
		return recordBuffer;
	}

	public int getRecordedSamples() {
		return recordedSamples;
	}

	public boolean isAutoVoiceDetection() {
		return autoVoiceDetection;
	}

	public synchronized boolean isListening() {
		return state == STATE_LISTENING;
	}

	public synchronized boolean isRecording() {
		return state == STATE_RECORDING;
	}

	public synchronized boolean isReadyToPlay() {
		// Needs recorded data and no pending reset; read together under the lock.
		return (state != STATE_RECORDING) && recordedSamples > 0 && !resetPending;
	}

	public void startListening() {
		// Just move to the listening state; the loop should start the rest
		setState(STATE_LISTENING);
	}

	/**
	 * Loads a preview buffer to play back.
	 */
	public synchronized void loadEmoticon(EmoticonData emoticon) {
		resetPending = false;
		mouthDetector.setQuietAmplitude(emoticon.qa);
		// Copies only what fits, and counts only what was copied.
		System.arraycopy(emoticon.vb, 0, recordBuffer, 0, 
				(emoticon.vb.length < recordBuffer.length) ? 
						emoticon.vb.length : recordBuffer.length);
		recordedSamples = Math.min(emoticon.vb.length, recordBuffer.length);
	}

	public synchronized void requestStart() {
		// Ignored unless listening; the loop clears this flag again when it starts capturing.
		if (state == STATE_LISTENING) {
			startPending = true;
		}
	}

	public synchronized void finishRecording() {
		// Finishing while recording cancels the take; the loop then clears it in the READY state.
		if (state == STATE_RECORDING) {
			requestReset();
		}
		setState(STATE_READY);
	}

	@Override
	public void run() {

		// Very high priority so that reads and writes keep up with the audio hardware.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		while (true) {

			if (state == STATE_PAUSED) {
				// Wait for a state change
				if (resetPending) {
					resetRecording();
				}
				try {
					// The long sleep is cut short because setState interrupts the thread when it
					// leaves PAUSED.
					Thread.sleep(5000);
				} catch (InterruptedException e) { }
				continue;
			}

			if (state == STATE_INACTIVE) {
				// Terminate the thread
				return;
			}

			if (state == STATE_READY) {
				if (resetPending) {
					// The recording was canceled
					resetRecording();
				}

				// just go back to listening; the state transition will cause the UI to update
				setState(STATE_LISTENING);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) { }
				continue;
			}

			// Play back the pitch-shifted recording
			if (state == STATE_PLAYING) {
				AudioTrack player = null;

				if (recordedSamples > 0) {
					short[] destArray = createBuffer();
					int lengthRead = pitchShift(destArray);
				
					try {

						int blockSize = getBlockSize();
						
						// Reset the mouth animation before playback
						mouthDetector.reset();

						int channelConfiguration = (getChannels() == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
						// Twice the minimum buffer size to lower the risk of playback underruns.
						int minBufSize = (AudioTrack.getMinBufferSize(getSampleRate(), channelConfiguration, AudioFormat.ENCODING_PCM_16BIT) * 2);
						player = new AudioTrack(AudioManager.STREAM_MUSIC, getSampleRate(), channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
						player.setStereoVolume(1.0f, 1.0f);
						player.play();

						
						// The array may not be mostly filled, so don't let it read past what's been set
						int maxBlockCopy = blockSize;
						int remainingQueue = lengthRead;
						int inputOffset = 0;
						
						do {

							int blockQueue = (remainingQueue > maxBlockCopy) ? maxBlockCopy : remainingQueue;
							// Each block first sends the mouth state to the UI and then writes the
							// audio, so animation and sound move together.
							Message msg = handler.obtainMessage(STATE_PLAYING);
							// Send in whether the mouth was open
							msg.arg1 = (mouthDetector.detectMouthOpen(destArray, inputOffset, blockQueue)) ? 1 : 0;
							msg.arg2 = mouthDetector.getMouthPosition();
							handler.sendMessage(msg);                    	
							player.write(destArray, inputOffset, blockQueue);

							inputOffset = inputOffset + blockQueue;
							remainingQueue = lengthRead - inputOffset;
						} 
						while (remainingQueue > 0 && state == STATE_PLAYING);

					} catch (Exception t) {
					} finally {
						if (player != null) {
							try {
								player.stop();
								player.release();
							} catch (Exception e) { }
						}
					}
				}

				// Indicate the mouth is closed
				Message msg0 = handler.obtainMessage(STATE_PLAYING);
				msg0.arg1 = 0;
				msg0.arg2 = 0;
				handler.sendMessage(msg0);

				// Only goes back to listening if nothing else changed the state during playback.
				changeState(STATE_LISTENING, STATE_PLAYING);
				handler.sendEmptyMessage(state);
				continue;
			}

			if (state == STATE_LISTENING) {

				if (resetPending) {
					resetRecording();
				}

				// Settings are read again on every entry to listening, so changes apply to the
				// next cycle.
				int threshold = SettingsReader.getSensitivityLevel(context);
				int stopThreshold = SettingsReader.isRecordLonger(context) ? 3000 : 750;
				AudioRecord recorder = null;

				try {

					// If the sample rate and channel count are not set, try a bunch of things
					int minBufSize = -1;
					// The first working setting is cached; order favors mono, then 22050, 44100
					// and 11025 Hz.
					if (sampleRate == -1 || channelCount == -1) {
						int[] sampleRates = {22050, 44100, 11025};
						int[] channelCounts = {1, 2};

						int sampleRateLen = sampleRates.length;
						int channelCountsLen = channelCounts.length;
						int channelConfig;

						outerEnd:
							for (int channelIndex = 0; channelIndex < channelCountsLen; channelIndex++) {

								int localChannelCount = channelCounts[channelIndex];
								channelConfig = (localChannelCount == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
								for (int rateIndex = 0; rateIndex < sampleRateLen; rateIndex++) {
									// get operating parameters and recorder
									int localSampleRate = sampleRates[rateIndex];

									try {
										// The returned minimum is counted in bytes; doubling it
										// gives a read buffer counted in shorts.
										minBufSize = AudioRecord.getMinBufferSize(localSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
										if (minBufSize > 0) {
											recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, localSampleRate, channelConfig, 
													AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2);
											if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
												// Cache the values if everything's fine
												sampleRate = localSampleRate;
												channelCount = localChannelCount;
												break outerEnd;
											} else {
												// Release and clear this recorder to indicate its invalid
												recorder.release();
												recorder = null;
											}
										}
									} catch (Exception e) {
										// Try the next configuration
									}
								}
							}
					} else {
						int channelConfig = (getChannels() == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
						minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
						recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, 
								AudioFormat.ENCODING_PCM_16BIT, minBufSize * 2);
					}
					// With no working recorder the thread ends.
					if (recorder == null)
					{
						// Fail
						setState(STATE_INACTIVE);
						continue;
					}

					// Now that the values are set, create the buffer
					int bufferSize = maxDurationSeconds * getSampleRate() * getChannels();
					// A format change throws away any recorded samples.
					if (bufferSize != recordBuffer.length) {
						recordBuffer = new short[bufferSize];
						recordedSamples = 0;
					}

					// Samples at the start of the lookahead buffer that are left out of the analysis:
					// a fifth of a second, rounded down to an even number
					int sampleMargin = getSampleRate() * getChannels() / 5;
					while (sampleMargin % 2 != 0) {
						sampleMargin--;
					}
					
					short[] audioBuffer = new short[minBufSize];
					// The lookahead buffer holds half a second plus the margin, and at least
					// one read block plus the margin
					int tempBufferSize = getSampleRate() * getChannels() / 2 + sampleMargin;
					if (tempBufferSize <= minBufSize) {
						tempBufferSize = minBufSize + sampleMargin;
					}
					short[] tempBuffer = new short[tempBufferSize];
					int audioBufferOffset = 0;

					// Using a sliding window to make sure we've got enough
					// data exactly to scan for audio levels.
					final int[] aarRefs = new int[6];
					int aarRefsIdx = 0;
					for (int i = 0; i < aarRefs.length; i++) {
						// Start with values at the threshold
						aarRefs[i] = 25;
					}

					recorder.startRecording();
					
					// Measure the quiet amplitude so we can calculate how much signal
					// to expect in the next state.
					while (quietAmplitude == -1) {
						int read = recorder.read(audioBuffer, 0, audioBuffer.length);
						if (read > 0) {

							long totalAbsolutes = 0;
							for (int i = 0; i < read; i++) {
								// The product is computed as an int; the maximum is 32768² = 2^30,
								// which still fits.
								totalAbsolutes += (audioBuffer[i] * audioBuffer[i]);
							}

							quietAmplitude = (int)Math.sqrt(totalAbsolutes / read);
						}
					}
					startPending = false;
					
					long lastStart = 0;
					
					while (state == STATE_LISTENING || state == STATE_RECORDING) {
						
						int read = recorder.read(audioBuffer, 0, audioBuffer.length);
						
						// We can analyze the samples as long as we have lookahead.
						if (read >= 1) {
							
							// Put this block in our lookahead buffer
							int remainingTemp = tempBuffer.length - audioBufferOffset;
							if (remainingTemp < read) {
								// Shift the data in the buffer to the left
								int delta = read - remainingTemp;
								audioBufferOffset = audioBufferOffset - delta;
								System.arraycopy(tempBuffer, delta, tempBuffer, 0, audioBufferOffset);
							}
							System.arraycopy(audioBuffer, 0, tempBuffer, audioBufferOffset, read);
							audioBufferOffset = audioBufferOffset + read;

							// We have enough data to decide what to do
							int quietFrames = 0;
							int loudFrames = 0;
							long totalAbsoluteAmplitude;
							long totalAmplitude;
							int loudnessRatio;
							int amplitude;

							// Audio is only analyzed once the lookahead buffer is full.
							if (audioBufferOffset == tempBuffer.length) {
								// Calculate the RMS amplitude
								// Only look at the data after the margin
								totalAmplitude = 0;
								totalAbsoluteAmplitude = 0;
								for (int i = sampleMargin, threshQuietAmplitude = quietAmplitude; i < audioBufferOffset; i++) {
									totalAmplitude += tempBuffer[i] * tempBuffer[i];
									int abs = Math.abs(tempBuffer[i]);
									totalAbsoluteAmplitude += abs;
									if (abs > threshQuietAmplitude) {
										loudFrames++;
									} else {
										quietFrames++;
									}
								}
								// Divides by the analyzed span only; the margin is left out of
								// both sums.
								amplitude = (int)Math.sqrt(totalAmplitude / (tempBuffer.length - sampleMargin));

								// AAR = (RMS amplitude - mean absolute amplitude) * 100 / RMS amplitude; 0 for silence
								final int aar = amplitude == 0 ? 0 : (amplitude - (int)(totalAbsoluteAmplitude / (tempBuffer.length - sampleMargin))) * 100 / amplitude;
								// A ring of the last six values; the index grows without bound and
								// is wrapped with modulo.
								aarRefs[aarRefsIdx++ % aarRefs.length] = aar;

								// Now update the calibration values
								boolean saveValues = true;
								// The signal needs to be completely stationary to update the calibration
								for (int checkedAar : aarRefs) {
									if (checkedAar > 25) {
										saveValues = false;
										break;
									}
								}
								if (saveValues) {
									quietAmplitude = amplitude;
								}

								if (autoVoiceDetection) {

									// Compute the loudness ratio
									loudnessRatio = loudFrames * 100 / (loudFrames + quietFrames);
									if (loudnessRatio >= threshold) {
										lastStart = System.currentTimeMillis();
										if (state == STATE_LISTENING) {
											setState(STATE_RECORDING);

											// Set the quiet amplitude to use for this iteration
											mouthDetector.setQuietAmplitude(quietAmplitude);

											// Also keeps the buffered lookahead from before this
											// block, so the start of the speech is not cut off.
											System.arraycopy(tempBuffer, 0, recordBuffer, 0, audioBufferOffset - read);
											recordedSamples = audioBufferOffset - read;
										}
									} else if (state == STATE_RECORDING && (lastStart + stopThreshold) < System.currentTimeMillis()) {
										// Cut the trailing quiet period from the recording, rounded down to an even number
										int skip = (int)((stopThreshold / 1000.0f) * getSampleRate() * getChannels()) - sampleMargin;
										skip = skip % 2 == 0 ? skip : skip - 1;
										// Truncate the recording
										recordedSamples -= skip;
										changeState(STATE_PLAYING, STATE_RECORDING);
									}
								} else if (startPending) {
									startPending = false;
									setState(STATE_RECORDING);

									mouthDetector.setQuietAmplitude(quietAmplitude);

									// Start recording into an empty buffer
									recordedSamples = 0;
								}
							}

							// Actually record the block sample
							if (state == STATE_RECORDING) {

								// Make sure not to write past the end of the buffer
								int remaining = recordBuffer.length - recordedSamples;
								if (remaining > 0) {
									int copyLen = (remaining >= read) ? read : remaining;
									System.arraycopy(audioBuffer, 0, recordBuffer, recordedSamples, copyLen);
									recordedSamples += copyLen;
								}

								// If full, then move into playback
								if (recordedSamples == recordBuffer.length) {
									changeState(STATE_PLAYING, STATE_RECORDING);
								}
							}

							// The UI is notified after every read block, whether or not the state
							// changed.
							handler.sendEmptyMessage(state);
						}
					}
				} catch (Exception t) {
					// Any failure falls back to the outer loop after a pause, and listening is
					// tried again.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) { }
				} finally {
					if (recorder != null) {
						try {
							recorder.stop();
							recorder.release();
						} catch (Exception e) { }
					}
				}
			}
		}
	}

	public void setAutoVoiceDetection(boolean autoVoiceDetection) {
		this.autoVoiceDetection = autoVoiceDetection;
	}

	public void setPitchSemiTones(int pitchSemiTones) {
		this.pitchSemiTones = pitchSemiTones;
	}

	/**
	 * Unconditionally change the current state.
	 * 
	 * @param newState
	 */
	public synchronized void setState(int newState) {
		// The thread is interrupted only when leaving PAUSED, to wake it from its 5-second sleep.
		boolean notify = (state == STATE_PAUSED);
		state = newState;

		if (notify) {
			// Wake up if necessary
			this.interrupt();
		}
	}

	/**
	 * Change the state only if the current state matches.
	 * 
	 * @param newState
	 * @param requiredCurrentState
	 */
	public synchronized void changeState(int newState, int requiredCurrentState) {
		if (state == requiredCurrentState) {
			setState(newState);
		}
	}

	public void pause() {
		setState(STATE_PAUSED);
	}
}
