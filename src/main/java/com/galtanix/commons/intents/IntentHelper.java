/*
 * Static helpers that turn a File or Uri into an Intent. The setResult methods return a URI to the
 * caller of the current activity, the share and view methods go through a chooser, and openUri
 * launches a view directly. Share and view resolve their chooser title from a string resource and
 * show a toast when no app handles the intent. openUri only logs the failure.
 */
package com.galtanix.commons.intents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galtanix.commons.ResourceIds.StringIds;
import com.galtanix.commons.toast.Toaster;

import java.io.File;

public class IntentHelper {
	
	protected static final String LOG_TAG = "IntentHelper";
	
	public static void setResultFile(Activity activity, File file) {
		setResultUri(activity, Uri.fromFile(file), null);
	}
	public static void setResultFile(Activity activity, File file, String mimeType) {
		setResultUri(activity, Uri.fromFile(file), mimeType);
	}
	/**
	 * Reuses and mutates the activity's own launching intent as the result. Because finish is
	 * called here, this must be the last step of the activity's work.
	 */
	public static void setResultUri(Activity activity, Uri uri, String mimeType) {
		Intent intent = activity.getIntent();
		// Intent.setData clears any type, so a null mimeType leaves the result with data only.
		if (mimeType != null) {
			intent.setDataAndType(uri, mimeType);
		} else {
			intent.setData(uri);
		}
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	
	public static void shareFile(Activity activity, int title, File file, String mimeType) {
		shareUri(activity, title, Uri.fromFile(file), mimeType);
	}
	public static void shareUri(Activity activity, int title, Uri uri, String mimeType) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// The chooser wraps the send intent, so the user picks a target even when one app is
			// the default.
			activity.startActivity(Intent.createChooser(intent, activity.getString(title)));
		} catch (ActivityNotFoundException exception) {
			Toaster.show(activity, StringIds.commons_no_available_app);
		}
	}
	public static void shareText(Activity activity, CharSequence title, String text) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(Intent.createChooser(intent, title));
		} catch (ActivityNotFoundException exception) {
			Toaster.show(activity, StringIds.commons_no_available_app);
		}
	}
	
	public static void viewFile(Activity activity, int title, File file, String mimeType) {
		viewUri(activity, title, Uri.fromFile(file), mimeType);
	}
	public static void viewUri(Activity activity, int title, Uri uri, String mimeType) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			activity.startActivity(Intent.createChooser(intent, activity.getString(title)));
		} catch (ActivityNotFoundException exception) {
			Toaster.show(activity, StringIds.commons_no_available_app);
		}
	}
	
	public static void openUriString(final Activity activity, String uri) {
		openUri(activity, Uri.parse(uri));
	}
	/**
	 * The NEW_TASK and CLEAR_TOP flags are combined; a missing handler is only logged, and the
	 * user sees nothing.
	 */
	public static void openUri(final Activity activity, Uri uri) {
    	try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
        	Log.e(LOG_TAG, exception.toString(), exception);
        }
    }
}
