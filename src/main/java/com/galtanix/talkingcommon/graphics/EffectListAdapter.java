/*
 * Feeds a list of draw effects, one row per string in R.array.draw_effects. Each row shows the
 * effect's name and a preview stroke drawn with the caller's background color, draw color and
 * width. The row position doubles as the effect number.
 */
package com.galtanix.talkingcommon.graphics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtanix.commons.util.DensityUtil;
import com.galtanix.talkingsmileyclassic.R;

public class EffectListAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private int backgroundColor;
	private int drawColor;
	private float drawWidth;
	private int itemWidth, itemHeight;
	
	public EffectListAdapter(Context context, int backgroundColor, int drawColor, float drawWidth) {
		// The resource id -1 is never used, because getView inflates effect_item itself.
		super(context, -1, context.getResources().getStringArray(R.array.draw_effects));
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each preview is 90 by 30 dp.
		itemWidth = (int)(DensityUtil.dpToPx(context, 90f));
		itemHeight = (int)(DensityUtil.dpToPx(context, 30f));
		this.backgroundColor = backgroundColor;
		this.drawColor = drawColor;
		this.drawWidth = drawWidth;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and both the text and the image are set again on every call,
		// so no earlier row's content is left behind.
		if(convertView == null)
			convertView = inflater.inflate(R.layout.effect_item, parent, false);
		
		TextView text = (TextView)convertView.findViewById(R.id.effect_item_name);
		text.setText(getItem(position));
		ImageView image = (ImageView)convertView.findViewById(R.id.effect_item_image);
		// A new drawable is created for each bind. Because the position is passed as the effect,
		// the order of draw_effects decides which effect each label previews.
		image.setImageDrawable(new EffectPreviewDrawable(itemWidth, itemHeight, backgroundColor, drawColor, position, drawWidth));
		return convertView;
	}
}
