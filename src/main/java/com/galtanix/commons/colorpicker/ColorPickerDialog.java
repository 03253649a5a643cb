/*
 * Builds a color-picker dialog entirely in code: a hue ring with a saturation/value triangle
 * inside it, a bar of ten history swatches, and an OK row. Touching the ring sets the hue, and
 * touching the triangle sets saturation and value for that hue. Tapping a swatch loads its stored
 * color into the wheel. OK pushes the chosen color to the front of the history kept in default
 * SharedPreferences under keys color_picker_history0 to 9, notifies the listener, then dismisses.
 * The inner ColorWheel reads the dialog's initialColor, okButton and okRow, and recolors the OK
 * row on every draw.
 */
package com.galtanix.commons.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPickerDialog extends Dialog {

    /**
     * Receives the color that is showing when OK is pressed; it is not called for intermediate
     * touches.
     */
    public interface ColorListener {
    	void onColorSelected(int selectedColor);
    }

    /**
     * Called directly from the OK click with no null check, so it must be non-null.
     */
    private ColorListener listener;

    private CharSequence title;
    private int initialColor;
    private Button okButton;
    private LinearLayout okRow;
    
    /**
     * Filled by loadHistory in onCreate and read again by saveColor to rebuild the ordering, so
     * saveColor relies on onCreate having run.
     */
    private int[] historyColors;
    
    public ColorPickerDialog(Context context, CharSequence title, ColorListener listener, int initialColor) {
    	super(context);
    	
    	this.title = title;
    	this.listener = listener;
    	this.initialColor = initialColor;
    }
    
    /**
     * Resolves the title from a string resource id through context.getString before delegating.
     */
    public ColorPickerDialog(Context context, int title, ColorListener listener, int initialColor) {
    	this(context, context.getString(title), listener, initialColor);
    }

    /**
     * Reads ten ints, defaulting each missing key to black; if any exception occurs, the whole
     * history falls back to ten blacks rather than a partial mix.
     */
    private int[] loadHistory() {
    	int[] history = new int[10];
    	
    	try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	    	for (int i = 0; i < history.length; i++) {
	    		history[i] = prefs.getInt("color_picker_history" + i, Color.BLACK);
			}
	        	
    	} catch (Exception e) {
    		for (int i = 0; i < history.length; i++) {
				history[i] = Color.BLACK;
			}
    	}

    	return history;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        final ColorWheel colorPicker = new ColorWheel(getContext());
        // Height 0 with weight 1 lets the wheel take whatever vertical space is left after the
        // history bar and the OK row.
        layout.addView(colorPicker, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));

        LinearLayout colorHistoryBar = new LinearLayout(getContext());
        colorHistoryBar.setBackgroundColor(0xFF808080);
        colorHistoryBar.setOrientation(LinearLayout.HORIZONTAL);
        colorHistoryBar.setPadding(1, 1, 1, 1);
        
        // One params object is shared by all ten swatches; weight 1 on each splits the bar width
        // equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(1, 1, 1, 1);
        lp.weight = 1;

        // get color history
        historyColors = loadHistory();
        
        // add color history buttons
        for (int i = 0; i < historyColors.length; i++) {
            // The index is passed so that swatch 0 can set the height that the other swatches copy
            // in ColorSwatch.onMeasure.
            ColorSwatch button = new ColorSwatch(getContext(), i);
            button.setFocusable(false);
            button.setFocusableInTouchMode(false);
            button.setBackgroundColor(historyColors[i]);
            // The color is stored in the view's tag so the shared click handler can read it back
            // as an Integer.
            button.setTag(historyColors[i]);
            button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor((Integer)v.getTag());
				}
			});
            colorHistoryBar.addView(button, lp);
		}

        // Created before the layout is shown because ColorWheel.onDraw sets its background and
        // text colors on every frame.
        okButton = new Button(getContext());
        okButton.setFocusable(false);
        okButton.setFocusableInTouchMode(false);
        okButton.setText(android.R.string.ok);

        okRow = new LinearLayout(getContext());
        okRow.setPadding(2, 2, 2, 2);
        okRow.addView(okButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 0);
        layout.addView(colorHistoryBar, lp);
        
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 10);
    	layout.addView(okRow, lp);
    	
    	setContentView(layout);
    	
    	setTitle(title);
    	
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// save color
            	saveColor(colorPicker.selectedColor);
                listener.onColorSelected(colorPicker.selectedColor);
                dismiss();
            }
        });
    }
	/**
	 * Writes the new color to slot 0, then copies old entries 0 to 8 into the following slots,
	 * skipping any entry equal to the new color so that a repeat moves to the front instead of
	 * appearing twice. Example: history A..J and pick C gives C,A,B,D..I, and slot 9 is not
	 * rewritten so it keeps J. Picking a new X gives X,A..I and drops J. Any exception is
	 * swallowed, so a failed save leaves the listener call unaffected.
	 */
	private void saveColor(int color) {
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			
			int resultCount = 0;
			editor.putInt("color_picker_history" + resultCount, color);
			resultCount++;
			for (int i = 0; i < historyColors.length - 1; i++) {
				if (resultCount == historyColors.length) break;
				
				if (historyColors[i] != color) {
					editor.putInt("color_picker_history" + resultCount, historyColors[i]);
					resultCount++;
				}
			}
	        editor.commit();
	        	
		} catch (Exception e) {}
	}
	
	/**
	 * Swatch button whose height follows the width of swatch 0, so all swatches in the bar line
	 * up.
	 */
	private static class ColorSwatch extends Button {
		/**
		 * Static, so the recorded width is shared by every swatch instance, across dialogs as
		 * well.
		 */
		private static int firstWidth = -1;
		
    	private final int index;
    	public ColorSwatch(Context context, int index) {
    		super(context);
    		this.index = index;
    	}
    	
	    @Override
	    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // The width spec is passed for both dimensions, so the superclass measures a square
	        // before the height is overridden below.
	        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        
	        if (index == 0) {
	        	setMeasuredDimension(width, width);
	        	firstWidth = width;
	        } else {
	        	// Until swatch 0 has been measured, the other swatches fall back to being square.
	        	if (firstWidth != -1) {
	        		setMeasuredDimension(width, firstWidth);
	        	} else {
	        		setMeasuredDimension(width, width);
	        	}
	        }
	    }
	}
	
    /**
     * A non-static inner class so it can read initialColor and recolor okButton and okRow. All
     * geometry is in pixels relative to the view center, because onDraw translates the canvas
     * there.
     */
    private class ColorWheel extends View {
    	
    	// red, magenta, blue, cyan, green, yellow, red
    	private final int[] wheelColors = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
    	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF ovalBounds = new RectF();
    	
    	/**
    	 * Kept apart from selectedColor: triangle picks change only selectedColor, so the triangle
    	 * keeps its hue even when a pick lands on grey or black.
    	 */
    	private float selectedHue;
        private int selectedColor;
        
        // Below uses wheelDiameter as unit, eg stroke width is 1/8 of wheel
        private int center;
        private int radius;
        private float strokeWidth;
        private float triangleSize;
        private float triangleHalfHeight;
        private float triangleLeft;

        private ColorWheel(Context context) {
            super(context);

            selectedColor = initialColor;
            selectedHue = ColorUtils.hueOf(initialColor);
            
          	strokePaint.setStrokeWidth(2);
          	strokePaint.setStyle(Paint.Style.STROKE);
          	
          	fillPaint.setStrokeWidth(2);
          	fillPaint.setStyle(Paint.Style.FILL);
          	
            // The sweep is centered at 0,0, which lines up with the wheel only because onDraw
            // translates to the view center first.
            wheelPaint.setShader(new SweepGradient(0, 0, wheelColors, null));
        	wheelPaint.setStyle(Paint.Style.STROKE);
        }
        
        /**
         * Linear blend rounded by adding 0.5 before truncation; for example, from 255 to 0 at 0.5
         * gives 255 - 127.5 + 0.5 = 128.
         */
        private int interpolate(int from, int to, float proportion) {
            return (int) (from + ((to - from) * proportion) + 0.5);
        }

        /**
         * Inverts the triangle mapping. Saturation sets x across the triangle, and value sets y
         * down each column. For example, s=0, v=1 lands at the top-left corner (triangleLeft - 2,
         * -triangleHalfHeight), and s=1, v=1 lands at the right tip, y=0.
         */
        private void drawSelector(Canvas canvas, int borderColor) {
        	float[] hsv = ColorUtils.toHsv(selectedColor, new float[3]);
        	
            float x = triangleLeft + triangleSize * hsv[1] - 2;
            float halfSlantY = triangleHalfHeight * (triangleSize - triangleSize * hsv[1]) / (triangleSize );
            float y = -halfSlantY + (1 - hsv[2]) * radius;
            
            strokePaint.setColor(borderColor);
            canvas.drawCircle(x, y, 4, strokePaint);
        }
        
        /**
         * Paints the triangle one 1-pixel vertical line per column. The column half-height shrinks
         * linearly from radius/2 at x=0 to 0 at x=triangleSize. Each column runs from full value
         * at the top to value x/triangleSize at the bottom, with saturation x/triangleSize
         * throughout.
         */
        private void drawTriangle(Canvas canvas) {
            int x = 0;
        	while (x < triangleSize) {
        		
        		int[] colors = {
        			ColorUtils.fromHsv(selectedHue, x / triangleSize,            1),
        			ColorUtils.fromHsv(selectedHue, x / triangleSize, x / triangleSize),
        		};
        	
        		// slant line (y = mx + c). m = (yb - ya)/(xb - xa), c = ya 
        		float halfSlantY = radius * ((triangleSize - x) / triangleSize) / 2;

        		// The gradient spans this column's line, as pickTriangleColor reads it.
        		fillPaint.setShader(new LinearGradient(
        				0, -halfSlantY, 0, halfSlantY,     
    					colors, null, Shader.TileMode.CLAMP));
        		canvas.drawLine(triangleLeft + x, -halfSlantY, triangleLeft + x, halfSlantY, fillPaint);
    			x++;
        	}
        }
        
        /**
         * Shifts x by triangleHalfHeight (equal to -triangleLeft) so that 0 is the triangle's left
         * edge, and shifts y so that 0 is the top of that column. Value is then (radius - y) /
         * radius. Example: radius 100, triangleSize 120, x=60 gives halfSlantY 25; the column
         * bottom is at y=50, giving value 0.5, which matches the 60/120 drawn there.
         */
        private int pickTriangleColor(MotionEvent event) {
        	float x = event.getX() - center; 
            float y = event.getY() - center; 
            
            x = x + triangleHalfHeight;
	        float halfSlantY = triangleHalfHeight * (triangleSize - x) / (triangleSize);
	        y = y + halfSlantY;
            
            return ColorUtils.fromHsv(selectedHue, x / triangleSize, (radius - y) / radius);
        }
        
        /**
         * Maps a 0..1 fraction of the ring onto six segments between adjacent wheelColors and
         * blends each channel. Example: 0.25 gives p=1.5, so it blends MAGENTA to BLUE at 0.5 and
         * produces argb(255,128,0,255). Values at or beyond the ends clamp to red.
         */
        private int colorAt(float position) {

            int returnColor = Color.BLACK;

            if (position <= 0) {
            	returnColor = wheelColors[0];
            
            } else if (position >= 1) {
            	returnColor = wheelColors[wheelColors.length - 1];
            	
            } else {
                float p = position * (wheelColors.length - 1);
                int index = (int) p;
                p -= index;

                int c0 = wheelColors[index];
                int c1 = wheelColors[index + 1];
                int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
                int r = interpolate(Color.red(c0), Color.red(c1), p);
                int g = interpolate(Color.green(c0), Color.green(c1), p);
                int b = interpolate(Color.blue(c0), Color.blue(c1), p);

                returnColor = Color.argb(a, r, g, b);
            }
            return returnColor;
        }
        
        /**
         * Uses the same x shift as pickTriangleColor, but tests y unshifted, because drawTriangle
         * centers each column on y=0.
         */
        private boolean isInTriangle(MotionEvent event) {
        	float x = event.getX() - center; 
            float y = event.getY() - center; 
            
            x = x + triangleHalfHeight;

            if (x < 0) return false;
            if (x > triangleSize) return false;

	        // slant line (y = mx + c). m = (yb - ya)/(xb - xa), c = ya 
	        float halfSlantY = radius * ((triangleSize - x) / (triangleSize)) / 2;
	        if (y >= -halfSlantY && y <= halfSlantY) {
	        	return true;
	        } else {
	        	return false;
	        }
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	// One contrast color is used for the selector ring, the OK text and the OK row border,
        	// so all of them stay readable against the selection.
        	int borderColor = ColorUtils.contrastColor(selectedColor);
        	
            canvas.translate(center, center);  // Move to center, all drawing commands are relative to the new origin
            canvas.drawOval(ovalBounds, wheelPaint);
            
            drawTriangle(canvas);
            drawSelector(canvas, borderColor);

            // Recoloring here keeps the OK button in step with every invalidate call from touches
            // and swatch taps.
            okButton.setBackgroundColor(selectedColor);
            okRow.setBackgroundColor(borderColor);
            okButton.setTextColor(borderColor);
        }

        /**
         * Fits a square to the smaller side. Example: a 400x300 spec gives width 300 and center
         * 150. Scaling by 0.95 gives 285, radius 142 and triangleSize 170.4. The stroke is 285/8 =
         * 35.625, and the oval is inset by half the stroke so the ring's outer edge sits at
         * radius.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width >= height)
            	width = height;
            setMeasuredDimension(width, width);

            center = width / 2;
            // Compound assignment to an int truncates, so 300 * 0.95f becomes 285.
            width *= 0.95f;
            
            radius = width / 2;

            triangleSize = radius + radius / 5.0f;
         	triangleLeft = -radius/2f;
         	triangleHalfHeight = radius/2f;
         	
        	strokeWidth = width / 8.0f; // 12.5% of diameter
            wheelPaint.setStrokeWidth(strokeWidth);

            float halfDiameter = radius - strokeWidth * 0.5f;
            ovalBounds.set(-halfDiameter, -halfDiameter, halfDiameter, halfDiameter);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - center;
            float y = event.getY() - center;
            // Distance from center sorts the touch: the band between radius - strokeWidth and
            // radius is the ring, and only points inside that band are tested against the
            // triangle.
            float sqrt = (float) Math.sqrt(x*x + y*y);
            
            boolean inWheel = false;
            boolean inTriangle = false;
            if (sqrt <= radius) {
            	if (sqrt > radius - strokeWidth) {
            		inWheel = true;
            	} else {
            		if (isInTriangle(event)) {
            			inTriangle = true;
            		}
            	}
            }

            // Only down and move events change the color; returning true for every event keeps the
            // move events coming.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                	if (inWheel) {
                        // atan2 gives -pi..pi, so dividing by 2*pi gives -0.5..0.5, and negative
                        // values wrap by +1. A touch straight below the center gives 0.25.
                        float pos = (float) Math.atan2(y, x) / (2 * (float) Math.PI);
                        if (pos < 0) pos += 1;
                        selectedColor = colorAt(pos);
                        selectedHue = ColorUtils.hueOf(selectedColor);
                        invalidate();
                	} else {
                		if (inTriangle) {
                			selectedColor = pickTriangleColor(event);
                			invalidate();
                		}
                	}
                	break;
            }
            return true;
        }

        /**
         * Used by the history swatches; unlike triangle picks, it takes the hue from the new color
         * as well.
         */
        private void setColor(int color) {
            selectedHue = ColorUtils.hueOf(color);
            selectedColor = color;
            invalidate();
        }
    }

}
