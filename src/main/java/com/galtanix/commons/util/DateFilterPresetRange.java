/*
 * A row that shows the selected preset range code (0 to 8) by its label from the
 * date_filter_preset_range_keys array. The first code is read from "date_filter_preset_range" with
 * default 4; this view reads that preference but never writes it. setPresetRange keeps the code in
 * range and tells the checked-change listener when the code changes.
 */
package com.galtanix.commons.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtanix.commons.R;

public class DateFilterPresetRange extends LinearLayout {

    private boolean attached;

    private boolean touchPressed;

    private TextView summaryView;

    private CompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * -1 matches no valid code, so the first setPresetRange always counts as a change and stores a
     * value.
     */
    private int presetRange = -1;

    public DateFilterPresetRange(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences pre = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        // No listener is set yet, so this first change notifies nobody.
        setPresetRange(pre.getInt("date_filter_preset_range", 4));// 默认预设范围
    }

    public DateFilterPresetRange(Context context) {
        this(context, null);
    }

    /**
     * @return the presetRange
     */
    public int getPresetRange() {
        return presetRange;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;

            summaryView = (TextView) findViewById(R.id.date_filter_preset_range_summary);
            // The code is unchanged, so this only fills in the summary now that its view exists.
            setPresetRange(presetRange);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            attached = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            touchPressed = true;
        }

        if (touchPressed) {
            super.onTouchEvent(event);
        }

        if (!isPressed()) {
            setPressed(false);
            touchPressed = false;
        }

        return touchPressed;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    /**
     * @param presetRange
     *            the presetRange to set
     */
    public void setPresetRange(int presetRange) {
        final boolean changed = (presetRange != this.presetRange);
        if (changed) {
            // Codes outside 0 to 8 become 4, which also keeps the array index below in range as
            // long as the array has nine entries.
            if (presetRange < 0 || presetRange > 8) {
                this.presetRange = 4;// 默认预设范围
            } else {
                this.presetRange = presetRange;
            }
            if (checkedListener != null) {
                // The listener gets a null button and true; it learns only that the code changed
                // and must read getPresetRange for the value.
                checkedListener.onCheckedChanged(null, true);
            }
        }

        if (summaryView != null) {
            String[] keys = getResources().getStringArray(R.array.date_filter_preset_range_keys);
            summaryView.setText(keys[this.presetRange]);
        }
    }

}
