/*
 * A dialog that lists the draw effects through EffectListAdapter. Tapping a row reports its
 * position to the listener as the effect and closes the dialog. The colors and width are only
 * passed through to the adapter for the previews. The view tree is built in onCreate, which runs
 * the first time the dialog is shown.
 */
package com.galtanix.talkingcommon.graphics;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galtanix.talkingsmileyclassic.R;

public class EffectPickerDialog extends Dialog {
	/**
	 * Must not be null, because a row click calls it without a check.
	 */
	private EffectSelectedListener listener;
	private int backgroundColor;
	private int drawColor;
	private float drawWidth;
	
	public EffectPickerDialog(Context context, EffectSelectedListener listener, int backgroundColor, int drawColor, float drawWidth) {
		super(context);
		this.listener = listener;
		this.backgroundColor = backgroundColor;
		this.drawColor = drawColor;
		this.drawWidth = drawWidth;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout container = new LinearLayout(getContext());
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		
		ListView lv = new ListView(getContext());
		
		lv.setAdapter(new EffectListAdapter(getContext(), backgroundColor, drawColor, drawWidth));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener runs before dismiss, so it still sees the dialog open.
				listener.onEffectSelected(position);
				dismiss();
			}
		});
		// A height of 0 with weight 1 lets the list take all the vertical space in the container.
		container.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(container);
		setTitle(R.string.draw_effect);
	}
	
	public interface EffectSelectedListener {
		void onEffectSelected(int effect);
	}
}
