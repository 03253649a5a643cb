/*
 * Runs the talking smiley's main screen: it wires the action buttons and the smiley view to an
 * audio thread that a subclass creates, and turns that thread's messages, delivered on the main
 * looper, into record, export and mouth updates. A subclass must call this onCreate, then set
 * audioThread and the smiley's drawable, because onPostCreate, onResume, onPause and the audio
 * controls use them. The current emoticon is restored from private storage in onPostCreate and
 * kept again in onPause; save, load and video export use DialogHelper's external folder and
 * prefix.
 */
package com.galtanix.talkingcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.colorpicker.ColorPickerDialog;
import com.galtanix.commons.eula.Eula;
import com.galtanix.commons.intents.IntentHelper;
import com.galtanix.commons.listener.CancelListener;
import com.galtanix.commons.media.MediaScanHelper;
import com.galtanix.commons.storage.FileNameCounter;
import com.galtanix.commons.storage.SdCard;
import com.galtanix.commons.toast.Toaster;
import com.galtanix.talkingcommon.dsp.AudioLoopThread;
import com.galtanix.talkingcommon.dsp.PitchController;
import com.galtanix.talkingcommon.dsp.VideoExporter;
import com.galtanix.talkingcommon.graphics.ColorSwatchDrawable;
import com.galtanix.talkingcommon.graphics.DrawStep;
import com.galtanix.talkingcommon.graphics.EffectPickerDialog;
import com.galtanix.talkingcommon.settings.SettingsActivity;
import com.galtanix.talkingcommon.settings.SettingsReader;
import com.galtanix.talkingcommon.settings.SwipeSoundPlayer;
import com.galtanix.talkingcommon.widget.ActionButton;
import com.galtanix.talkingsmileyclassic.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The main screen shared by the talking apps. A subclass creates the audio thread and the
 * smiley's drawable in onCreate, after this class has set up the views and the handler.
 */
public abstract class BaseActivity extends Activity {

	// The "what" of AudioLoopThread's messages
	protected static final int STATE_LISTENING = 1;
	protected static final int STATE_RECORDING = 2;
	protected static final int STATE_READY = 3;
	protected static final int STATE_PAUSED = 4;
	protected static final int STATE_PLAYING = 5;
	protected static final int STATE_INACTIVE = 6;

	/**
	 * Set by the subclass; the click handlers and lifecycle methods below dereference it without
	 * null checks.
	 */
	protected AudioLoopThread audioThread;
	protected EmoticonLoader emoticonLoader;
	protected EmoticonView smileyView;
	protected ActionButton pitchButton;
	protected PitchController pitchController;
	protected ActionButton recordButton;
	private ActionButton drawButton;
	private ActionButton colorButton;
	private ActionButton undoButton;
	private ActionButton exportButton;
	/**
	 * Loaded in onResume, released in onPause, and shared with the smiley view for its swipe and
	 * undo sounds.
	 */
	private final SwipeSoundPlayer soundPlayer = new SwipeSoundPlayer();

	// The last state the audio thread sent
	private int audioState = STATE_PAUSED;

	/**
	 * Receives the audio thread's states; PLAYING messages carry the mouth state in arg1 and the
	 * mouth position in arg2.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The handler is bound to the main looper, so this runs on the UI thread and
			// onAudioState may touch views whichever thread sent the message.
			onAudioState(msg.what, msg.arg1, msg.arg2);
		}
	};

	/**
	 * Shown by the About menu item; a new dialog is built on each selection.
	 */
	protected abstract Dialog createDialog();

	protected abstract String getAppTitle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		smileyView = (EmoticonView) findViewById(R.id.smiley_view);
		pitchButton = actionButton(R.id.pitch_button, R.string.pitch, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Audio pauses while the pitch dialog is open; the pitch and cancel listeners
				// below resume it.
				audioThread.pause();
				pitchController.showPitchDialog();
			}
		});
		recordButton = actionButton(R.id.record_button, R.string.record, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked in this order, so isRecording wins even if audioState still reads
				// PLAYING; while playing, finishRecording; otherwise requestStart.
				if (audioThread.isRecording())
					audioThread.changeState(STATE_PLAYING, STATE_RECORDING);
				else if (audioState == STATE_PLAYING)
					audioThread.finishRecording();
				else
					audioThread.requestStart();
			}
		});
		smileyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while playing calls finishRecording; otherwise it switches to playing only
				// when a take is ready, and with nothing recorded it does nothing.
				if (audioState == STATE_PLAYING)
					audioThread.finishRecording();
				else if (audioThread.isReadyToPlay())
					audioThread.changeState(STATE_PLAYING, STATE_LISTENING);
			}
		});
		smileyView.setSoundPlayer(soundPlayer);
		// Needs smileyView already found, since it registers the steps listener on it.
		createDrawButtons();
		exportButton = actionButton(R.id.export_button, R.string.export, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportVideo();
			}
		});
		exportButton.setImageResourcePair(R.drawable.ic_export, R.drawable.ic_export_off);
		exportButton.setEnabled(false);
		emoticonLoader = new EmoticonLoader(this);
		pitchController = new PitchController(this);
		pitchController.setPitchListener(new PitchController.PitchChangeListener() {
			@Override
			public void onPitchChanged(int pitchFactor, boolean changed) {
				audioThread.setPitchSemiTones(pitchFactor);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit();
				pitchController.savePitch(editor);
				editor.commit();
				// A real change with a take present sets the thread to STATE_PLAYING; otherwise
				// listening resumes, balancing the pause taken when the dialog opened.
				if (changed && audioThread.isReadyToPlay())
					audioThread.setState(STATE_PLAYING);
				else
					audioThread.startListening();
			}
		});
		pitchController.setCancelListener(new CancelListener() {
			@Override
			public void onCancel() {
				// The dialog opened after audioThread.pause(), so a cancel must restart listening
				// as well.
				audioThread.startListening();
			}
		});
		Eula.showIfNeeded(this);
	}

	/**
	 * The subclass has made the drawable by now; the kept emoticon's parts and strokes go to it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// load never throws: a missing or unreadable file gives an empty EmoticonData, whose zero
		// size leaves no strokes to rescale.
		smileyView.setEmoticon(emoticonLoader.load());
	}

	@Override
	protected void onResume() {
		super.onResume();
		soundPlayer.load(this);
		// Reread on every resume because SettingsActivity may have changed it; updateRecordButton
		// then uses the same flag.
		audioThread.setAutoVoiceDetection(SettingsReader.isAutoStartRecording(this));
		audioThread.setPitchSemiTones(pitchController.getPitchFactor());
		audioThread.startListening();
		updateRecordButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (id == R.id.menu_save) {
			saveEmoticon();
			return true;
		} else if (id == R.id.menu_load) {
			showLoadDialog();
			return true;
		} else if (id == R.id.menu_about) {
			createDialog().show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The thread is paused before getEmoticon copies its record buffer and sample count into
		// the kept file.
		audioThread.pause();
		soundPlayer.release();
		emoticonLoader.save(getEmoticon());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		audioThread.setState(STATE_INACTIVE);
		super.onDestroy();
	}

	/**
	 * The record button is redrawn here only on a state change, the export button tracks
	 * isReadyToPlay on every message, and the mouth opens only for PLAYING with arg1 equal to 1:
	 * arg1 1 and arg2 15 give an open mouth tilted 15 degrees, while any other state closes it
	 * untilted.
	 */
	protected void onAudioState(int state, int mouthOpen, int mouthPosition) {
		if (state != audioState) {
			audioState = state;
			updateRecordButton();
		}
		if (exportButton.isEnabled() != audioThread.isReadyToPlay())
			exportButton.setEnabled(audioThread.isReadyToPlay());
		if (state == STATE_PLAYING) {
			smileyView.setMouth(mouthOpen == 1, mouthPosition);
		} else {
			smileyView.setMouth(false, 0);
		}
	}

	/**
	 * The current emoticon: the take, the parts and the strokes.
	 */
	protected EmoticonData getEmoticon() {
		EmoticonData emoticon = new EmoticonData();
		emoticon.qa = audioThread.getMouthDetector().getQuietAmplitude();
		// Keeps only the recorded part: a 1000-sample buffer with 400 samples recorded saves 400
		// shorts. The min stops copyOf from padding with zeros when the count exceeds the buffer
		// length.
		emoticon.vb = Arrays.copyOf(audioThread.getRecordBuffer(),
				Math.min(audioThread.getRecordedSamples(), audioThread.getRecordBuffer().length));
		// Indexed face, eyes, mouth, the same order as the view's swipe bands 0, 1 and 2.
		int[] parts = smileyView.getDrawable().getParts();
		emoticon.face = parts[0];
		emoticon.eyes = parts[1];
		emoticon.mouth = parts[2];
		// A new list, so later edits to the view's steps don't change this data; the DrawStep
		// objects themselves are shared.
		emoticon.steps = new ArrayList<DrawStep>(smileyView.getSteps());
		emoticon.size = smileyView.getSize();
		return emoticon;
	}

	/**
	 * Writes the current emoticon to <folder>/<prefix>NNNN.thm.
	 */
	private void saveEmoticon() {
		// An unavailable card ends the save with no file written.
		if (!SdCard.ensureAvailable(this))
			return;
		// The counter is advanced only after the write succeeds, so a failed save reuses the same
		// number next time.
		String name = FileNameCounter.nextFileName(this, DialogHelper.getPrefix(), "0000") + ".thm";
		try {
			DialogHelper.getFolder().mkdirs();
			EmoticonLoader.write(getEmoticon(), new File(DialogHelper.getFolder(), name));
			FileNameCounter.advanceCounter(this, DialogHelper.getPrefix(), 9999);
			Toast.makeText(this, getString(R.string.saved, name), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toaster.show(this, StringIds.commons_oops);
		}
	}

	/**
	 * Writes the talking smiley to <folder>/<prefix>NNNN.mp4 in the background, then offers it to
	 * other apps. The audio thread listens again afterwards.
	 */
	private void exportVideo() {
		if (!SdCard.ensureAvailable(this))
			return;
		// Audio stays paused for the whole export; the final UI runnable resumes listening on
		// success, failure and cancel alike.
		audioThread.pause();
		DialogHelper.getFolder().mkdirs();
		final File file = new File(DialogHelper.getFolder(),
				FileNameCounter.nextFileName(this, DialogHelper.getPrefix(), "0000") + ".mp4");
		// Built here on the UI thread because its constructor shows the dialog.
		final ProgressReporter progress = new ProgressReporter(R.string.export);
		new Thread("Video Export") {
			@Override
			public void run() {
				File exported = null;
				try {
					// Runs on the worker thread; an exception or a null result both mean failure,
					// and the counter is then not advanced.
					exported = new VideoExporter(smileyView).exportVideo(file, progress);
				} catch (Exception e) {
					// The exporter has deleted the file
				}
				final File done = exported;
				// Both this update and the runnable below are posted to the UI thread in order, so
				// the bar reaches 100 before the dismiss.
				if (done != null)
					progress.reportProgress(100);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (done != null) {
							FileNameCounter.advanceCounter(BaseActivity.this, DialogHelper.getPrefix(), 9999);
							MediaScanHelper.scanFile(BaseActivity.this, done, "video/mp4");
							IntentHelper.shareFile(BaseActivity.this, R.string.share, done, "video/mp4");
						} else if (!progress.isCancelled()) {
							Toaster.show(BaseActivity.this, StringIds.commons_oops);
						}
						audioThread.startListening();
					}
				});
			}
		}.start();
	}

	/**
	 * Lists the saved emoticons, newest first, and loads the one picked.
	 */
	private void showLoadDialog() {
		// Only names matching DialogHelper's pattern are listed; listFiles gives null for a
		// missing or unreadable folder, treated like an empty one.
		final File[] files = DialogHelper.getFolder().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(DialogHelper.getPattern());
			}
		});
		if (files == null || files.length == 0) {
			Toaster.show(this, R.string.no_files);
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Newest modification time first; equal times fall back to reverse name order,
				// e.g. prefix0003 before prefix0002.
				int byTime = Long.compare(b.lastModified(), a.lastModified());
				return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
			}
		});
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
			names[i] = files[i].getName();
		new AlertDialog.Builder(this).setTitle(R.string.load).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadEmoticon(files[which]);
			}
		}).show();
	}

	private void loadEmoticon(File file) {
		EmoticonData emoticon;
		try {
			// Any failure, including a file holding another class, only shows the oops toast and
			// leaves the current emoticon as it was.
			emoticon = EmoticonLoader.read(file);
		} catch (Exception e) {
			Toaster.show(this, StringIds.commons_oops);
			return;
		}
		audioThread.loadEmoticon(emoticon);
		smileyView.setEmoticon(emoticon);
	}

	/**
	 * Draw mode, the colour and effect of the next stroke, and undo.
	 */
	private void createDrawButtons() {
		drawButton = actionButton(R.id.draw_button, R.string.draw, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smileyView.setDrawMode(!smileyView.isDrawMode());
				// The icon shows the mode just entered: ic_draw in draw mode, ic_swipe otherwise,
				// matching the initial swipe mode set below.
				drawButton.setImageResource(smileyView.isDrawMode() ? R.drawable.ic_draw : R.drawable.ic_swipe);
			}
		});
		drawButton.setImageResource(R.drawable.ic_swipe);
		colorButton = actionButton(R.id.color_button, R.string.color, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ColorPickerDialog(BaseActivity.this, R.string.color, new ColorPickerDialog.ColorListener() {
					@Override
					public void onColorSelected(int selectedColor) {
						PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putInt("color", selectedColor).commit();
						updateColorButton();
					}
				}, SettingsReader.getColor(BaseActivity.this)).show();
			}
		});
		updateColorButton();
		actionButton(R.id.effect_button, R.string.draw_effect, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new EffectPickerDialog(BaseActivity.this, new EffectPickerDialog.EffectSelectedListener() {
					@Override
					public void onEffectSelected(int effect) {
						PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().putInt("effect", effect).commit();
					}
				}, smileyView.getDrawable().getBackgroundColor(), SettingsReader.getColor(BaseActivity.this),
						smileyView.getStrokeWidth()).show();
			}
		}).setImageResource(R.drawable.ic_effect);
		undoButton = actionButton(R.id.undo_button, R.string.undo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smileyView.undo();
			}
		});
		undoButton.setImageResourcePair(R.drawable.ic_undo, R.drawable.ic_undo_off);
		undoButton.setEnabled(false);
		smileyView.setStepsListener(new Runnable() {
			@Override
			public void run() {
				// The view runs this after each stroke added, undone or replaced by setEmoticon,
				// so undo is enabled only while strokes exist.
				undoButton.setEnabled(!smileyView.getSteps().isEmpty());
			}
		});
	}

	private ActionButton actionButton(int id, int title, View.OnClickListener listener) {
		ActionButton button = (ActionButton) findViewById(id);
		button.setTitle(title);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Puts a swatch of the stored colour into the button's image; called at setup and after each
	 * pick.
	 */
	private void updateColorButton() {
		((ImageButton) colorButton.findViewById(R.id.action_button_image)).setImageDrawable(
				new ColorSwatchDrawable(this, SettingsReader.getColor(this)));
	}

	/**
	 * The record button ends a take or the playback while the smiley talks; with automatic start
	 * it is disabled.
	 */
	private void updateRecordButton() {
		// Stop icon while recording or playing, record icon otherwise, with ic_record_off as the
		// disabled image; disabled while auto voice detection is on.
		boolean talking = audioState == STATE_RECORDING || audioState == STATE_PLAYING;
		recordButton.setImageResourcePair(talking ? R.drawable.ic_stop : R.drawable.ic_record, R.drawable.ic_record_off);
		recordButton.setEnabled(!audioThread.isAutoVoiceDetection());
	}

	/**
	 * Shows a background task's progress in a dialog that the user can cancel.
	 */
	public class ProgressReporter implements DialogInterface.OnCancelListener {
		private final ProgressDialog dialog;
		/**
		 * Written by onCancel on the UI thread; volatile so a reader on another thread sees the
		 * change.
		 */
		private volatile boolean cancelled;

		/**
		 * Must run on the UI thread, since it creates and shows the dialog at once.
		 */
		public ProgressReporter(int title) {
			dialog = new ProgressDialog(BaseActivity.this);
			dialog.setTitle(title);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			dialog.setOnCancelListener(this);
			dialog.show();
		}

		/**
		 * Callable from a worker thread: the update is posted to the UI thread.
		 */
		public void reportProgress(final int percent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setProgress(percent);
				}
			});
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void dismiss() {
			dialog.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			cancelled = true;
		}
	}
}
