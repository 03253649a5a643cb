/*
 * A row that shows one date and lets the user pick another. The row is its own click listener, so
 * a tap opens a DatePickerDialog seeded with the current date. Picking a different date updates
 * the text and then notifies the OnDateChangedListener. The label id and the date can be set
 * before attach, and onAttachedToWindow finds the children and applies both.
 */
package com.galtanix.commons.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtanix.commons.R;

import java.text.DateFormat;
import java.util.Date;

public class DateFilterDate extends LinearLayout implements View.OnClickListener {

    /**
     * Makes the child lookup in onAttachedToWindow run once per attach; cleared on detach.
     */
    private boolean attached;

    private boolean touchPressed;

    /**
     * String resource for the label; zero leaves the layout's text. It is read only on attach.
     */
    private int nameId;

    private TextView summaryView;

    private OnDateChangedListener changeListener;

    private Date date;

    public DateFilterDate(Context context) {
        this(context, null);
    }

    public DateFilterDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default touch handling that onTouchEvent passes events to turns a completed tap into
        // performClick, which reaches onClick below.
        this.setOnClickListener(this);
    }

    /**
     * @return Returns the date.
     */
    public Date getDate() {
        return date;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;

            if (nameId != 0) {
                TextView name = (TextView) findViewById(R.id.date_filter_date_name);
                name.setText(nameId);
            }

            summaryView = (TextView) findViewById(R.id.date_filter_date_summary);
            setDate(date);
        }
    }

    @Override
    public void onClick(View v) {

        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                final Date newDate = DateUtil.date(year, monthOfYear, dayOfMonth);
                // Picking the same date again sends no notification; the listener is called only
                // after the text shows the new date.
                if (!newDate.equals(date)) {
                    setDate(newDate);
                    changeListener.onDateChanged(newDate);
                }
            }
        }, DateUtil.getYear(date), DateUtil.getMonth(date), DateUtil.getDayOfMonth(date)).show();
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

        // Once the default handler clears the pressed state, tracking stops until the next
        // ACTION_DOWN.
        if (touchPressed) {
            super.onTouchEvent(event);
        }

        if (!isPressed()) {
            setPressed(false);
            touchPressed = false;
        }

        return touchPressed;
    }

    /**
     * @param date
     *            The date to set.
     */
    public void setDate(final Date date) {
        this.date = date;
        // A null date keeps the previous text. Before attach there is no summary view, so
        // onAttachedToWindow calls setDate again to show the stored date.
        if (this.date != null && summaryView != null) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
            summaryView.setText(df.format(this.date));
        }
    }

    public void setNameId(int id) {
        this.nameId = id;
    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.changeListener = onDateChangedListener;
    }

    public static interface OnDateChangedListener {
        public void onDateChanged(Date date);
    }
}
