/*
 * Wraps a child ImageButton in a LinearLayout and sends clicks and touches from both views to
 * listeners stored by its own setters. It shows the title as a short toast on a long press and
 * swaps the image between an enabled and a disabled resource. The child is looked up in
 * onFinishInflate, so setEnabled and the image setters only work once inflation has finished.
 */
package com.galtanix.talkingcommon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galtanix.talkingsmileyclassic.R;

public class ActionButton extends LinearLayout implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener
{

    private ImageButton     imageButton;
    private OnClickListener clickListener;
    private String          title;
    /**
     * -1 means no image was given for that state, and setEnabled then leaves the current image
     * alone.
     */
    private int             disabledImageResId = -1, enabledImageResId = -1;
    private OnTouchListener touchListener;

    public ActionButton(Context context)
    {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onClick(View v)
    {
        if (clickListener != null)
        {
            clickListener.onClick(v);
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // The inflated layout must contain a child with id action_button_image, or imageButton is
        // null and the next line throws.
        imageButton = (ImageButton) findViewById(R.id.action_button_image);
        imageButton.setOnClickListener(this);
        imageButton.setOnLongClickListener(this);
        imageButton.setOnTouchListener(this);

        // The super setters are needed because this class's own overrides only store the outside
        // listener; registering this on both views sends a tap on either one to clickListener.
        super.setOnClickListener(this);
        super.setOnLongClickListener(this);
        super.setOnTouchListener(this);
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (title != null)
        {
            Toast.makeText(getContext(), title, Toast.LENGTH_SHORT).show();
        }
        // Returns true even with no title, so every long press is consumed.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (touchListener != null)
        {
            // Passes this instead of v, so the outside listener sees the ActionButton whichever of
            // the two views was touched.
            return touchListener.onTouch(this, event);
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        imageButton.setEnabled(enabled);
        if (enabled && enabledImageResId != -1)
        {
            imageButton.setImageResource(enabledImageResId);
        }
        else if (!enabled && disabledImageResId != -1)
        {
            imageButton.setImageResource(disabledImageResId);
        }
    }

    public void setImageResource(int resId)
    {
        setImageResourcePair(resId, resId);
    }

    public void setImageResourcePair(int enableResId, int disableResId)
    {
        enabledImageResId = enableResId;
        disabledImageResId = disableResId;
        imageButton.setImageResource(isEnabled() ? enabledImageResId : disabledImageResId);
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        clickListener = l;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l)
    {
        touchListener = l;
    }

    public void setTitle(int resId)
    {
        title = getContext().getString(resId);
    }

}
