/*
 * Robolectric tests for the date filter row, the preset date ranges, DateFilter's reading of its
 * stored preferences and the toast IntentHelper shows when no app can open a URI. All dates are
 * checked against local midnight, so the expected values move with the day the tests run. The
 * first test wires the row's layout by hand before the activity starts.
 */
package com.galtanix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galtanix.commons.R;
import com.galtanix.commons.intents.IntentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateFilterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes the enable flag and preset index that the filter reads, with commit so they are
	 * stored before any view or DateFilter is built.
	 */
	private void store(boolean enabled, int preset) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("date_filter_enable", enabled)
				.putInt("date_filter_preset_range", preset).commit();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Midnight today, moved by amount units of field; day(DAY_OF_MONTH, -6) is the start of the
	 * day six days ago. The clock fields are zeroed first so every result is a day boundary.
	 */
	private static Date day(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(field, amount);
		return c.getTime();
	}

	@Test
	public void filterRowShowsTheStoredRangeAndUncheckingClearsIt() {
		// Preset 3 is expected to show as "Last 7 days", running from six days ago to today.
		store(true, 3);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		// The layout is set after create but before start, so the start-date view can be
		// configured before the activity becomes visible.
		controller.get().setContentView(R.layout.date_filter);
		DateFilterDate start = (DateFilterDate) controller.get().findViewById(R.id.date_filter_start_date);
		start.setNameId(R.string.start_date);
		start.setDate(day(Calendar.DAY_OF_MONTH, -6));
		Date[] picked = new Date[1];
		// A one-element array lets the lambda hand back the date the listener receives.
		start.setOnDateChangedListener(date -> picked[0] = date);
		Activity activity = controller.start().resume().visible().get();
		DateFormat medium = DateFormat.getDateInstance(DateFormat.MEDIUM);
		assertEquals(activity.getString(R.string.filter_date_yes2, medium.format(day(Calendar.DAY_OF_MONTH, -6)),
				medium.format(day(Calendar.DAY_OF_MONTH, 0))), text(activity, R.id.date_filter_summary));
		assertEquals("Last 7 days", text(activity, R.id.date_filter_preset_range_summary));
		assertEquals(activity.getString(R.string.start_date), text(activity, R.id.date_filter_date_name));
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(day(Calendar.DAY_OF_MONTH, -6)),
				text(activity, R.id.date_filter_date_summary));

		// Unchecking the box turns the filter off, so the summary switches to the no-filter text.
		activity.findViewById(R.id.date_filter_checkbox).performClick();
		assertEquals(activity.getString(R.string.filter_date_no), text(activity, R.id.date_filter_summary));

		DateFilterPresetRange preset = (DateFilterPresetRange) activity.findViewById(R.id.date_filter_preset_range);
		// 12 is not kept as given: the row reads back preset 4, shown as "Last 30 days".
		preset.setPresetRange(12);
		assertEquals(4, preset.getPresetRange());
		assertEquals("Last 30 days", text(activity, R.id.date_filter_preset_range_summary));

		start.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 1 is the second month; DateUtil.date is
		// expected to take the same three values.
		dialog.updateDate(2024, 1, 29);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work so the listener has fired before picked is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(DateUtil.date(2024, 1, 29), picked[0]);
	}

	@Test
	public void presetsCoverTheirDays() {
		// Start and end day offsets for presets 1 to 5, from today alone up to -89..0, which is
		// ninety days counting today.
		int[][] startEnd = {{0, 0}, {-1, -1}, {-6, 0}, {-29, 0}, {-89, 0}};
		for (int preset = 1; preset <= 5; preset++) {
			assertEquals(day(Calendar.DAY_OF_MONTH, startEnd[preset - 1][0]), DateFilter.getPresetStartDate(context, preset));
			assertEquals(day(Calendar.DAY_OF_MONTH, startEnd[preset - 1][1]), DateFilter.getPresetEndDate(context, preset));
		}
		// Preset 6 covers the whole previous calendar month: its first day, then its last day from
		// getActualMaximum.
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.setTime(day(Calendar.MONTH, -1));
		lastMonth.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals(lastMonth.getTime(), DateFilter.getPresetStartDate(context, 6));
		lastMonth.set(Calendar.DAY_OF_MONTH, lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertEquals(lastMonth.getTime(), DateFilter.getPresetEndDate(context, 6));
		// Preset 7 starts on the first of this month, and setting the month to January turns that
		// into preset 8's start of the year; preset 8 ends today.
		Calendar year = Calendar.getInstance();
		year.setTime(day(Calendar.DAY_OF_MONTH, 0));
		year.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals(year.getTime(), DateFilter.getPresetStartDate(context, 7));
		year.set(Calendar.MONTH, Calendar.JANUARY);
		assertEquals(year.getTime(), DateFilter.getPresetStartDate(context, 8));
		assertEquals(day(Calendar.DAY_OF_MONTH, 0), DateFilter.getPresetEndDate(context, 8));
	}

	@Test
	public void invertedCustomRangeFallsBackAndTheEndCoversTheDay() {
		// Preset 0 means a custom range, stored here with the start two days after the end.
		store(true, 0);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong("date_filter_start_date", day(Calendar.DAY_OF_MONTH, 2).getTime())
				.putLong("date_filter_end_date", day(Calendar.DAY_OF_MONTH, 0).getTime()).commit();
		// Building the filter rewrites the stored preset to 4, so the inverted range is replaced
		// by the last thirty days.
		DateFilter filter = new DateFilter(context);
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(context).getInt("date_filter_preset_range", 0));
		assertEquals(day(Calendar.DAY_OF_MONTH, -29).getTime(), filter.getStartTime());
		// The end is one millisecond before tomorrow's midnight, so all of today falls inside the
		// range.
		assertEquals(day(Calendar.DAY_OF_MONTH, 1).getTime() - 1, filter.getEndTime());
		store(false, 4);
		// With the filter disabled, getEndTime returns -1.
		assertEquals(-1, new DateFilter(context).getEndTime());
	}

	@Test
	public void intentWithNoAppShowsAToast() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With activity checking on, starting an intent that nothing resolves fails, which drives
		// viewUri into its no-app path.
		shadowOf(activity.getApplication()).checkActivities(true);
		IntentHelper.viewUri(activity, R.string.filter_date, android.net.Uri.parse("content://nothing/1"), "x-no/app");
		assertEquals(activity.getString(R.string.commons_no_available_app), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
