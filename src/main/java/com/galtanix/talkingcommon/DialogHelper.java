package com.galtanix.talkingcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.intents.Callback;
import com.galtanix.commons.intents.MarketHelper;

import java.io.File;

/**
 * The app's storage folder and file names, and its About dialog.
 */
public class DialogHelper {
	/**
	 * Static state, null until setup is called. The getters depend on setup having run.
	 */
	private static String folder;
	private static String prefix;
	private static String pattern;

	/**
	 * @param folder	folder under the external storage, e.g. "/TalkingSmileyClassic"
	 * @param prefix	start of the names of the files the app writes
	 * @param pattern	regular expression that the names of the app's emoticon files match
	 */
	public static void setup(String folder, String prefix, String pattern) {
		DialogHelper.folder = folder;
		DialogHelper.prefix = prefix;
		DialogHelper.pattern = pattern;
	}

	public static File getFolder() {
		// Resolved on every call, relative to the external storage root.
		return new File(Environment.getExternalStorageDirectory(), folder);
	}

	public static String getPrefix() {
		return prefix;
	}

	public static String getPattern() {
		return pattern;
	}

	/**
	 * The About dialog: the app's title, Rate it and Close. The callback, when given, runs once
	 * when the dialog closes.
	 */
	public static Dialog createDialog(final Activity activity, int title, int icon, final Callback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setIcon(icon);
		// The activity must be a BaseActivity, or this cast throws.
		builder.setMessage(((BaseActivity) activity).getAppTitle());
		builder.setPositiveButton(StringIds.commons_rate_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MarketHelper.rateApp(activity);
			}
		});
		// With no listener, Close only dismisses the dialog.
		builder.setNegativeButton(StringIds.commons_close, null);
		Dialog dialog = builder.create();
		// The dismiss listener fires after Rate it, after Close and on back, so the callback runs
		// in every case.
		if (callback != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					callback.onDone();
				}
			});
		}
		return dialog;
	}
}
