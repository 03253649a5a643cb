/*
 * Shows a license dialog once for each preference key and records acceptance. showIfNotAccepted
 * checks a boolean in the default SharedPreferences. If the flag is unset, it builds an
 * AlertDialog whose message is the text of the EULA.txt asset, returns false at once and leaves
 * the outcome to the dialog's callbacks. Accepting stores the flag, so later calls return true
 * without a dialog; declining or cancelling finishes the calling Activity.
 */
package com.galtanix.commons.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtanix.commons.R;
import com.galtanix.commons.io.Closeables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Eula {

    /**
     * Remembers that the EULA has been accepted.
     */
    private static void saveAccepted(SharedPreferences prefs, String partEulaKey) {
        // commit() writes synchronously, so the flag is stored by the time the accept handler
        // returns.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(partEulaKey, true);
        editor.commit();
    }

    /**
     * Close the specified Activity.
     */
    private static void closeActivity(Activity activity) {
        activity.finish();
    }

    /**
     * Reads the EULA text from the assets.
     *
     * @return the EULA text, or an empty string if it cannot be read
     */
    private static CharSequence readLicenseText(Context context) {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // asset fails.
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets()
                    .open("EULA.txt"), "UTF-8"), 8192);

            final StringBuilder buffer = new StringBuilder(4096);
            // readLine drops line terminators, so each line gets '\n' back; a file holding
            // "a\r\nb" comes out as "a\nb\n".
            for (String line; (line = in.readLine()) != null;) {
                buffer.append(line).append('\n');
            }
            return buffer;

        } catch (IOException e) {
        } finally {
            Closeables.close(in);
        }
        // Reached only after an IOException, so a missing or unreadable asset gives an empty
        // dialog message instead of an error.
        return "";
    }

    public static boolean showIfNeeded(Activity activity) {
        return showIfNotAccepted(activity, "commons_eula_accept");
    }

    public static boolean showIfNotAccepted(final Activity activity,
            final String partEulaKey) {
        // Stays false whenever the dialog is shown, because the dialog answers later; callers see
        // true only when an earlier call stored acceptance.
        boolean accepted = false;
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(partEulaKey, false)) {
            accepted = true;
        } else {
            // Show the Eula
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(readLicenseText(activity));
            builder.setTitle(R.string.commons_license);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeActivity(activity);
                }
            });

            // Add the buttons
            builder.setNegativeButton(R.string.commons_decline,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            closeActivity(activity);
                        }
                    });
            builder.setPositiveButton(R.string.commons_accept,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveAccepted(prefs, partEulaKey);
                        }
                    });
            builder.show();
        }
        return accepted;
    }
}
