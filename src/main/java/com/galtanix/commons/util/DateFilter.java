/*
 * A settings row that shows whether date filtering is on and which date span applies, backed by
 * the default SharedPreferences. The enable flag comes from "date_filter_enable", the span from
 * the preset code in "date_filter_preset_range" (0 to 8, default 4), and a custom span from stored
 * start and end millis. The static getPreset methods turn a code into a start date and an end
 * date. Touches, Enter and D-pad center on the row become clicks on the child checkbox, whose
 * listener either hands off to the host's click listener or disables the filter. Children are
 * looked up on first attach, so state set earlier reaches them only then.
 */
package com.galtanix.commons.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtanix.commons.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFilter extends LinearLayout {

    /**
     * Set only through setEnable, which also loads or clears the two dates.
     */
    private boolean enabled;

    /**
     * Guards onAttachedToWindow so the child lookups and the checkbox wiring run once per attach.
     */
    private boolean attached;

    /**
     * True from ACTION_DOWN until the default handling leaves the view unpressed; decides whether
     * ACTION_UP clicks the checkbox.
     */
    private boolean touchPressed;

    /**
     * Resource id for the icon child; zero leaves the layout's icon unchanged. It is read only on
     * attach, so set it before the view is attached.
     */
    private int iconId;

    private TextView summaryView;

    private CheckBox checkBox;

    /**
     * Called when the checkbox becomes checked; the filter itself is not enabled on that path.
     */
    private View.OnClickListener clickListener;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    private Date endDate;

    private Date startDate;

    /**
     * 获得对应预设时间范围的结束时间，对应DateFilterPresetRange中的预设范围常数<br>
     * 自定义的时间范围由Preference中保存。
     *
     * @param context
     * @param presetRange
     *            预设范围常数
     * @return null表示没有有效的结束时间
     */
    public static Date getPresetEndDate(Context context, int presetRange) {
        Date date = null;
        switch (presetRange) {
        // Custom span: -1 marks no stored value and gives null. A value stored under another type
        // makes getLong throw ClassCastException, which the catch also turns into null.
        case 0:// 自定义
            try {
                SharedPreferences pre = PreferenceManager
                        .getDefaultSharedPreferences(context);
                long time = pre.getLong("date_filter_end_date", -1);
                if (time != -1)
                    date = new Date(time);
            } catch (Exception e) {
            }
            break;
        // All these ranges end today. Yesterday ends yesterday, and range 6 ends on the last day of
        // last month.
        case 1:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
            date = DateUtil.today();
            break;
        case 2:
            date = DateUtil.addDays(DateUtil.today(), -1);
            break;
        case 6:
            date = DateUtil.setToMaximum(DateUtil.addMonths(DateUtil.today(), -1), Calendar.DAY_OF_MONTH);
            break;
        }
        return date;
    }

    /**
     * 获得对应预设时间范围的开始时间，对应DateFilterPresetRange中的预设范围常数<br>
     * 自定义的时间范围由Preference中保存。
     *
     * @param context
     * @param presetRange
     *            预设范围常数
     * @return null表示没有有效的开始时间
     */
    public static Date getPresetStartDate(Context context, int presetRange) {
        Date date = null;
        switch (presetRange) {
        case 0:// 自定义
            try {
                SharedPreferences pre = PreferenceManager
                        .getDefaultSharedPreferences(context);
                long time = pre.getLong("date_filter_start_date", -1);
                if (time != -1)
                    date = new Date(time);
            } catch (Exception e) {
            }
            break;
        case 1:
            date = DateUtil.today();
            break;
        case 2:
            date = DateUtil.addDays(DateUtil.today(), -1);
            break;
        // Start offsets count today as a day: -6 gives a 7-day span, -29 a 30-day span (the
        // default code 4) and -89 a 90-day span, all ending today.
        case 3:
            date = DateUtil.addDays(DateUtil.today(), -6);
            break;
        case 4:
            date = DateUtil.addDays(DateUtil.today(), -29);
            break;
        case 5:
            date = DateUtil.addDays(DateUtil.today(), -89);
            break;
        // Code 6 is last month: the start is a date one month back truncated at MONTH, paired with
        // the end from getPresetEndDate.
        case 6:
            date = DateUtil.truncate(DateUtil.addMonths(DateUtil.today(), -1), Calendar.MONTH);
            break;
        case 7:
            date = DateUtil.truncate(DateUtil.today(), Calendar.MONTH);
            break;
        case 8:
            date = DateUtil.truncate(DateUtil.today(), Calendar.YEAR);
            break;
        }
        // Codes outside 0 to 8 match no case and return null, which updateDates treats as invalid.
        return date;
    }

    public DateFilter(Context context) {
        this(context, null);
    }

    public DateFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences pre = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        // Runs before the children exist, so this only stores the flag and loads the dates;
        // onAttachedToWindow repeats the call to update the checkbox and summary.
        setEnable(pre.getBoolean("date_filter_enable", false));
    }

    /**
     * 获得当前结束时间。
     *
     * @return -1表示未选择结束时间
     */
    public long getEndTime() {
        // 86399999 ms is one day less one millisecond (24 × 3600 × 1000 − 1), so an end date at
        // midnight covers the whole day up to 23:59:59.999.
        return endDate == null ? -1 : endDate.getTime() + 86399999L;// 只显示到当日，最后一毫秒的数。
    }

    /**
     * 获得当前开始时间。
     *
     * @return -1表示未选择开始时间
     */
    public long getStartTime() {
        return startDate == null ? -1 : startDate.getTime();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;

            if (iconId != 0) {
                ImageView icon = (ImageView) findViewById(R.id.date_filter_icon);
                icon.setImageResource(iconId);
            }

            summaryView = (TextView) findViewById(R.id.date_filter_summary);

            checkBox = (CheckBox) findViewById(R.id.date_filter_checkbox);
            // performClick toggles the checkbox before it calls this listener, so isChecked gives
            // the new state.
            checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking leaves enabled unchanged and only forwards to the host's click
                    // listener; unchecking disables the filter at once and reports false to the
                    // checked listener.
                    if (checkBox.isChecked()) {
                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                    } else {
                        setEnable(false);
                        if (checkedListener != null) {
                            checkedListener.onCheckedChanged(checkBox, false);
                        }
                    }
                }
            });

            // The checkbox takes no clicks of its own; onTouchEvent and onKeyUp on this row call
            // performClick on it, so the whole row acts as one target.
            checkBox.setClickable(false);
            // Reapplies the state set before attach, now that the checkbox and summary views
            // exist.
            setEnable(enabled);

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            // Clearing the flag lets a later attach look up and wire the children again.
            attached = false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        switch (keyCode) {
        // Enter and D-pad center click the checkbox and consume the key; other keys get the
        // default handling.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            checkBox.performClick();
            handled = true;
            break;
        default:
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            touchPressed = true;
        }

        // After ACTION_DOWN every event goes to the default handler, which may clear the pressed
        // state; once the view is unpressed, tracking stops and the rest of the gesture is
        // ignored.
        if (touchPressed) {
            super.onTouchEvent(event);
        }

        if (!isPressed()) {
            setPressed(false);
            touchPressed = false;
        }

        // The checkbox shows the same pressed highlight as the row.
        checkBox.setPressed(touchPressed);

        if (event.getAction() == MotionEvent.ACTION_UP && touchPressed) {
            checkBox.performClick();
        }

        // Returning true after ACTION_DOWN keeps the rest of the gesture coming to this view.
        return touchPressed;
    }

    /**
     * 设置使能状态。<br>
     * 使能时本函数会将开始时间和结束时间读入<br>
     * 请在该函数之前调用setIconId();等方法。<br>
     *
     * @param enable
     */
    public void setEnable(boolean enable) {

        this.enabled = enable;

        if (checkBox != null) {
            checkBox.setChecked(enabled);
        }

        // Disabling clears both dates, so getStartTime and getEndTime then return -1.
        if (enabled)
            updateDates();
        else
            startDate = endDate = null;

        if (summaryView != null) {
            if (enabled) {

                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                // Equal start and end, as codes 1 and 2 produce, show a single date; otherwise the
                // range string shows both dates.
                if (startDate.equals(endDate)) {
                    summaryView.setText(getContext().getString(
                            R.string.filter_date_yes1, df.format(startDate)));
                } else {
                    summaryView.setText(getContext().getString(
                            R.string.filter_date_yes2, df.format(startDate),
                            df.format(endDate)));
                }
            } else {
                summaryView.setText(getContext().getString(R.string.filter_date_no));
            }
        }

    }

    public void setIconId(int id) {
        this.iconId = id;
    }

    public void setOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Replaces View's listener slot: the listener is stored for the checkbox path instead of being
     * registered on the row, so a tap reaches it only when the checkbox becomes checked.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    private void updateDates() {
        SharedPreferences pre = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        // The default code 4 is the last 30 days including today.
        int presetRange = pre.getInt("date_filter_preset_range", 4);
        startDate = getPresetStartDate(getContext(), presetRange);
        endDate = getPresetEndDate(getContext(), presetRange);
        // A missing custom date, an unknown code or a start after the end resets the stored code
        // to 4 and recomputes; a custom span from the 10th to the 5th, for example, is replaced by
        // the last 30 days.
        if (startDate == null || endDate == null
                || startDate.after(endDate)) {
            // 时间不对，重置为默认
            SharedPreferences.Editor editor = pre.edit();
            editor.putInt("date_filter_preset_range", 4);
            editor.commit();
            updateDates();
        }
    }

}
