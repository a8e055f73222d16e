/*
 * Draws a scrolling line graph of sensor samples on a custom view, and animates the view between a
 * collapsed and an expanded height when it is tapped. Callers push samples through the putVal
 * overloads, which keep a bounded FIFO of float arrays and widen the shared min/max bounds. While
 * the view is active, onDraw paints the background, grid and legend, then plots each stored
 * channel; drawValues then recomputes the bounds from the window so they can shrink again. The
 * view id set in the layout decides fixed bounds, mirroring, zero-line placement and labels, and
 * setHeight rescales fonts, margins and the zero line whenever the height changes. setParents must
 * be called before the first tap, because expand and reduce read the layout and scroll view it
 * stores.
 */
package com.dalrotor.androsensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.LinkedList;

public class GraphView extends View {

	/**
	 * Pixel sizes; setHeight replaces MARGIN_BOTTOM, FONTSIZE, LINETHICKNESS and SPACING by height
	 * band, so these start values hold only until its first call.
	 */
	private int MARGIN_TOP    = 10;
	private int MARGIN_LEFT   = 10;
	private int MARGIN_BOTTOM = 60;
	private int FONTSIZE = 15;
	private int LINETHICKNESS = 1;
	private int MAX_VALUES = 100;
	/**
	 * HEIGHT is the drawing height that all onDraw geometry uses; MAX_HEIGHT is the largest height
	 * setHeight has seen.
	 */
	public  float PREV_HEIGHT = 160;
	public  float HEIGHT = 160;
	public  float MAX_HEIGHT = 160;
	private int MAX_VALUE_DIV = 1;
	private int SPACING = 18;
	/**
	 * SIZESTATUS is 0 when collapsed, 1 while animating and 2 when expanded.
	 */
	public int SIZESTATUS = 0;
	
	/**
	 * fixedmin and fixedmax stop a bound from being widened or recomputed. singleval hides the
	 * second and third legend swatches. separateminmax gives the second channel its own bounds
	 * (min2/max2) and scale. secvalok records whether the last two-value sample had a usable
	 * second value.
	 */
	private boolean fixedmin = false;
	private boolean fixedmax = false;
	private boolean singleval = false;
	private boolean separateminmax = false;
	private boolean secvalok = false;
	
	public boolean active = false;
	public boolean mirror = false;
	/**
	 * Previous value per channel, so each segment starts where the last one ended; drawValues
	 * resets them from the first sample on every pass.
	 */
	float pX=0,pY=0,pZ=0;
	/**
	 * A zeroLineFixed of -1 means no fixed zero line; drawValues then derives zeroLine from min
	 * and the scale, and no zero line is drawn.
	 */
	float zeroLine=0,zeroLineFixed=0;
	/**
	 * NaN marks a bound that is not yet seeded; putVal seeds it from a sample.
	 */
	float min=Float.NaN,max=Float.NaN;
	float min2=Float.NaN,max2=Float.NaN;
	private String primlabel = "X";
	private String seclabel = "Y";
	/**
	 * Starts as (160 - 10 - 60) / 2 = 45, half the plot height in pixels.
	 */
	private float halfRectHeight = (HEIGHT - MARGIN_TOP - MARGIN_BOTTOM) / 2;
	private float width;
	private LinearLayout mainLayout;
	private ScrollView scrollview;
	
	/**
	 * Each entry holds one to four floats, one per channel, oldest first.
	 */
	LinkedList<float[]> fifo = new LinkedList<float[]>();

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		active = false;
		
		// For orientation, the zero line sits 4/3 of the half height below the top. With a half
		// height of 45 that is y = 70, two thirds down the plot, matching min -180 and max 360,
		// where zero lies one third of the range above the bottom.
		switch (getId())
		{
			case R.id.tvAccelerometerGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				mirror = true;
				singleval = false;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvOrientationGraph:
				fixedmin = true;
				fixedmax = true;
				zeroLineFixed = MARGIN_TOP + 4 * halfRectHeight / 3;
				mirror = false;
				min = -180;
				max = 360;
				singleval = false;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvMagneticGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				mirror = true;
				singleval = false;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvLightGraph:
				fixedmin = true;
				fixedmax = false;
				zeroLineFixed = -1;
				mirror = false;
				min = 0;
				singleval = true;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvTemperatureGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = -1;
				mirror = false;
				singleval = true;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvHumidityGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = -1;
				mirror = false;
				singleval = true;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvPressureGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = -1;
				mirror = false;
				singleval = false;
				separateminmax = true;
				primlabel = "p";
				seclabel = "h";
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvBatteryGraph:
				fixedmin = true;
				fixedmax = false;
				min = 0;
				min2 = 0;
				zeroLineFixed = -1;
				mirror = false;
				singleval = false;
				separateminmax = true;
				primlabel = "T";
				seclabel = "%";
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvSoundGraph:
				fixedmin = true;
				fixedmax = false;
				zeroLineFixed = -1;
				min = 0;
				mirror = false;
				singleval = true;
				separateminmax = false;
				break;
			case R.id.tvGravityGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				mirror = true;
				singleval = false;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvLinearAccelerationGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				mirror = true;
				singleval = false;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			case R.id.tvGyroskopeGraph:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				mirror = true;
				singleval = false;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
			default:
				fixedmin = false;
				fixedmax = false;
				zeroLineFixed = -1;
				mirror = true;
				singleval = false;
				separateminmax = false;
				MAX_VALUE_DIV = 1;
				break;
		}

        // Click listener for toggle functionality
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                animatesize((GraphView) v);
            }
        });
	}
	
    public void activate() {
    	active = true;
    }
    
    public void stop() {
    	active = false;
    }
	
	public void setMaxValues(int maxvalues) {
		// Integer division; with MAX_VALUE_DIV at 1 the requested count passes through unchanged.
		MAX_VALUES = maxvalues / MAX_VALUE_DIV;
	}
	
	public int getMyHeight() {
		return (int) HEIGHT;
	}
	
	/**
	 * PREV_HEIGHT is recorded only in the collapsed state (SIZESTATUS 0): the collapsed height,
	 * which reduce() later restores.
	 */
	public void setHeight(int height) {
		if(SIZESTATUS==0) {
			PREV_HEIGHT = height;
		}
		HEIGHT = height;
		
		// MAX_HEIGHT only grows.
		if(HEIGHT>MAX_HEIGHT) {
			MAX_HEIGHT = HEIGHT;
		}
		
		// For example, height 500 falls in the band above 400, giving FONTSIZE 22, MARGIN_BOTTOM
		// 120 and a half height of (500 - 10 - 120) / 2 = 185.
		if(HEIGHT>1000) {
			LINETHICKNESS = 6;
			FONTSIZE = 36;
			MARGIN_BOTTOM = 180;
			SPACING = 45;
		}
		else if(HEIGHT>800) {
			LINETHICKNESS = 5;
			FONTSIZE = 30;
			MARGIN_BOTTOM = 160;
			SPACING = 40;
		}
		else if(HEIGHT>600) {
			LINETHICKNESS = 4;
			FONTSIZE = 27;
			MARGIN_BOTTOM = 140;
			SPACING = 35;
		}
		else if(HEIGHT>400) {
			LINETHICKNESS = 3;
			FONTSIZE = 22;
			MARGIN_BOTTOM = 120;
			SPACING = 30;
		}
		else if(HEIGHT>200) {
			LINETHICKNESS = 2;
			FONTSIZE = 19;
			MARGIN_BOTTOM = 96;
			SPACING = 24;
		}
		else {
			LINETHICKNESS = 1;
			FONTSIZE = 16;
			MARGIN_BOTTOM = 72;
			SPACING = 18;
		}
		
		// Must follow the band choice, since it uses the new MARGIN_BOTTOM.
		halfRectHeight = (HEIGHT - MARGIN_TOP - MARGIN_BOTTOM) / 2;
		
		// Only ids with a fixed zero line re-place it for the new height; the others keep -1.
		switch (getId())
		{
			case R.id.tvAccelerometerGraph:
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				break;
			case R.id.tvOrientationGraph:
				zeroLineFixed = MARGIN_TOP + 4 * halfRectHeight / 3;
				break;
			case R.id.tvMagneticGraph:
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				break;
			case R.id.tvGravityGraph:
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				break;
			case R.id.tvLinearAccelerationGraph:
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				break;
			case R.id.tvGyroskopeGraph:
				zeroLineFixed = MARGIN_TOP + halfRectHeight;
				break;
		}
	}

	public void putVal( float value ) {

		// The window drops its oldest sample once it holds MAX_VALUES, so a full window holds
		// MAX_VALUES samples, one segment each. Bounds are seeded from the first sample only if
		// they are still NaN, so fixed bounds are kept.
		if (fifo.size()>=MAX_VALUES) {
			fifo.poll();
		} else if ( fifo.size()==0 ) {
			if(Float.isNaN(min)) min = value;
			if(Float.isNaN(max)) max = value;
		}

		if(!fixedmin) {
			min = Math.min(min, value);
			// The mirror makes the range symmetric around zero. For example, max 3 and min -5 give
			// min -5 here and max 5 below. Min is mirrored against the max that takes the new
			// value in.
			if(mirror) min = -Math.max(Math.max(max, value), Math.abs(min));
		}
		if(!fixedmax) {
			max = Math.max(max, value);
			if(mirror) max = Math.max(max, Math.abs(min));
		}

		// onDraw paints nothing while inactive, so invalidate is only requested when active.
		fifo.add(new float[] { value });

		if(active) invalidate();
	}

	public void putVal( float Xvalue, float Yvalue ) {
		
		// Without separate bounds, only X is stored as a one-channel sample and Y is dropped.
		if(!separateminmax) {
			putVal(Xvalue);
			secvalok = false;
		} else if(!Float.isNaN(Yvalue)&&(Yvalue!=-9999)) { 
			
			secvalok = true;
			
			if (fifo.size()>=MAX_VALUES) {
				fifo.poll();
			}

			// The seeds are checked on every call, not only when the window is empty, but they
			// take effect only while a bound is still NaN.
			if(Float.isNaN(min)) min = Xvalue;
			if(Float.isNaN(min2)) min2 = Yvalue;
			if(Float.isNaN(max)) max = Xvalue;
			if(Float.isNaN(max2)) max2 = Yvalue;
			if(!fixedmin) {
				min = Math.min(min, Xvalue);
				min2 = Math.min(min2, Yvalue);
				if(mirror) min = -Math.max(Math.max(max, Xvalue), Math.abs(min));
				if(mirror) min2 = -Math.max(Math.max(max2, Yvalue), Math.abs(min2));
			}
			if(!fixedmax) {
				max = Math.max(max, Xvalue);
				max2 = Math.max(max2, Yvalue);
				if(mirror) max = Math.max(max, Math.abs(min));
				if(mirror) max2 = Math.max(max2, Math.abs(min2));
			}

			fifo.add(new float[] { Xvalue, Yvalue });

			if(active) invalidate();
		} else {
			putVal(Xvalue);
			secvalok = false;
		}
	}
	
	/**
	 * All three channels share one pair of bounds, seeded from the smallest and largest of the
	 * first sample.
	 */
	public void putVal( float Xvalue, float Yvalue, float Zvalue ) {

		if (fifo.size()>=MAX_VALUES) {
			fifo.poll();
		} else if ( fifo.size()==0 ) {
			if(Float.isNaN(min)) min = Math.min(Math.min(Xvalue, Yvalue), Zvalue);
			if(Float.isNaN(max)) max = Math.max(Math.max(Xvalue, Yvalue), Zvalue);
		}

		if(!fixedmin) {
			min = Math.min(Math.min(Math.min(min, Xvalue), Yvalue), Zvalue);
			if(mirror) min = -Math.max(Math.max(Math.max(Math.max(max, Xvalue), Yvalue), Zvalue), Math.abs(min));
		}
		if(!fixedmax) {
			max = Math.max(Math.max(Math.max(max, Xvalue), Yvalue), Zvalue);
			if(mirror) max = Math.max(max, Math.abs(min));
		}

		fifo.add(new float[] { Xvalue, Yvalue, Zvalue });

		if(active) invalidate();
	}
	
	/**
	 * The total is stored as a fourth float and shown only as text; it takes no part in the
	 * bounds.
	 */
	public void putVal( float Xvalue, float Yvalue, float Zvalue, double total ) {

		if (fifo.size()>=MAX_VALUES) {
			fifo.poll();
		} else if ( fifo.size()==0 ) {
			if(Float.isNaN(min)) min = Math.min(Math.min(Xvalue, Yvalue), Zvalue);
			if(Float.isNaN(max)) max = Math.max(Math.max(Xvalue, Yvalue), Zvalue);
		}

		if(!fixedmin) {
			min = Math.min(Math.min(Math.min(min, Xvalue), Yvalue), Zvalue);
			if(mirror) min = -Math.max(Math.max(Math.max(Math.max(max, Xvalue), Yvalue), Zvalue), Math.abs(min));
		}
		if(!fixedmax) {
			max = Math.max(Math.max(Math.max(max, Xvalue), Yvalue), Zvalue);
			if(mirror) max = Math.max(max, Math.abs(min));
		}

		fifo.add(new float[] { Xvalue, Yvalue, Zvalue, (float) total });

		if(active) invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The grid's zero line uses the zeroLine left by the previous drawValues pass, since
		// drawValues sets it only after the grid is drawn.
		if(active) {
			width = getWidth();
			clear(canvas);
			drawGridAndLastValues(canvas);
			drawValues(canvas);
		}
	}

	private void clear(Canvas canvas) {
		Rect r = new Rect();
		r.set(0,0,canvas.getWidth(),canvas.getHeight());
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.LTGRAY);
		canvas.drawRect(r, p);
	}

	private void drawGridAndLastValues(Canvas canvas) {

		Paint p = new Paint();
		p.setTextSize(FONTSIZE);

		p.setColor(Color.WHITE);
		// The white plot area runs from y = MARGIN_TOP to MARGIN_TOP + 2 * halfRectHeight, which
		// is HEIGHT - MARGIN_BOTTOM.
		canvas.drawRect(2 * MARGIN_LEFT, MARGIN_TOP, width - MARGIN_LEFT, MARGIN_TOP + 2 * halfRectHeight, p);

		p.setColor(Color.BLACK);
		if(zeroLineFixed!=-1) canvas.drawLine(2 * MARGIN_LEFT, zeroLine, width - MARGIN_LEFT, zeroLine, p);
		canvas.drawText(String.format("%.2f", max), MARGIN_LEFT, MARGIN_TOP + FONTSIZE + 10, p);
		canvas.drawText(String.format("%.2f", min), MARGIN_LEFT, HEIGHT - MARGIN_BOTTOM - FONTSIZE + 10, p);
		if(separateminmax&&!Float.isNaN(min2)&&!Float.isNaN(max2)) {
			p.setColor(Color.BLUE);
			// The blue second-channel bounds sit one text line inside the black ones.
			canvas.drawText(String.format("%.2f", max2), MARGIN_LEFT, MARGIN_TOP + 2*FONTSIZE + 4 + 10, p);
			canvas.drawText(String.format("%.2f", min2), MARGIN_LEFT, HEIGHT - MARGIN_BOTTOM - 2*FONTSIZE - 4 + 10, p);
		}
		
		p.setColor(Color.RED);
		// Legend rows lie 3/2, 5/2 and 7/2 SPACING below the plot in integer pixels; with SPACING
		// 18 those are 27, 45 and 63.
		canvas.drawRect(MARGIN_LEFT + 10, HEIGHT - MARGIN_BOTTOM + 3*SPACING/2 - FONTSIZE, MARGIN_LEFT + 10 + FONTSIZE, HEIGHT - MARGIN_BOTTOM + 3*SPACING/2, p);
		
		p.setColor(Color.BLACK);
		
		if(separateminmax&&secvalok) {
			p.setColor(Color.BLUE);
			canvas.drawRect(MARGIN_LEFT + 10, HEIGHT - MARGIN_BOTTOM + 5*SPACING/2 - FONTSIZE, MARGIN_LEFT + 10 + FONTSIZE, HEIGHT - MARGIN_BOTTOM + 5*SPACING/2, p);
		}
		else if(!singleval&&!separateminmax) {
			p.setColor(Color.GREEN);
			canvas.drawRect(MARGIN_LEFT + 10, HEIGHT - MARGIN_BOTTOM + 5*SPACING/2 - FONTSIZE, MARGIN_LEFT + 10 + FONTSIZE, HEIGHT - MARGIN_BOTTOM + 5*SPACING/2, p);
			
			p.setColor(Color.BLUE);
			canvas.drawRect(MARGIN_LEFT + 10, HEIGHT - MARGIN_BOTTOM + 7*SPACING/2 - FONTSIZE, MARGIN_LEFT + 10 + FONTSIZE, HEIGHT - MARGIN_BOTTOM + 7*SPACING/2, p);
		}
	}

	private void drawValues(Canvas canvas) {

		// The segment length is rounded to one decimal. For example, width 1000, MARGIN_LEFT 10
		// and MAX_VALUES 100 give 970 / 100 = 9.7 px.
		float len = (float) Math.round(10 * (width - MARGIN_LEFT * 3) / MAX_VALUES)/10;

		Paint p = new Paint();
		p.setTextSize(FONTSIZE);
		p.setStrokeWidth(LINETHICKNESS);

		boolean first =  true;
		int counter =  0;
		// This is pixels per value unit. If max equals min (a steady reading), a range of 1 is
		// used, so the line lies on the min edge or the zero line.
		float scf = (HEIGHT - MARGIN_TOP - MARGIN_BOTTOM) / (max>min?max-min:1);
		float scf2 = scf;

		float newmin = Float.NaN;
		float newmax = Float.NaN;
		float newmin2 = Float.NaN;
		float newmax2 = Float.NaN;
		float xVal = 2 * MARGIN_LEFT;
		
		// the secondary value gets its own scale when it has its own min/max
		if(separateminmax&&!Float.isNaN(min2)&&!Float.isNaN(max2)) scf2 = (HEIGHT - MARGIN_TOP - MARGIN_BOTTOM) / (max2>min2?max2-min2:1); 

		float zeroLine2 = zeroLine;
		if(zeroLineFixed==-1) {
			// Puts zero min * scf below the plot bottom, so min lands on the bottom edge. For
			// example, min 20 and max 120 give scf 0.9 on a 90 px plot; zero is at 100 + 18 = 118,
			// and 20 plots at 118 - 18 = 100.
			zeroLine = MARGIN_TOP + halfRectHeight * 2 + min * scf;
			if(separateminmax&&!Float.isNaN(min2)&&!Float.isNaN(max2)) zeroLine2 = MARGIN_TOP + halfRectHeight * 2 + min2 * scf2;
			else zeroLine2 = zeroLine;
		} else {
			zeroLine = zeroLineFixed;
		}
		
		// Each sample draws one segment per channel, from the previous value to this one, then
		// moves x on by len; newmin and newmax gather the window's actual bounds.
		for ( float[] f : fifo )
		{
			counter++;
			if(Float.isNaN(newmin)) newmin = f[0];
			if(Float.isNaN(newmax)) newmax = f[0];

			// The first sample's segments are flat, since the previous value is the sample itself.
			if(first) {
				pX = f[0];
				if(f.length>1) pY = f[1];
				if(f.length>2) pZ = f[2];
				first = false;
			}
			
			p.setColor(Color.RED);
			canvas.drawLine(xVal, zeroLine - pX * scf, xVal + len, zeroLine - f[0] * scf, p);
			pX = f[0];
			
			if(f.length>1) {
				
				// The second channel is drawn blue on its own scale when bounds are separate and
				// valid, and green on the shared scale otherwise. With separate bounds but no
				// valid second value, it is not drawn at all.
				if(separateminmax&&secvalok) {
					if(Float.isNaN(newmin2)) newmin2 = f[1];
					if(Float.isNaN(newmax2)) newmax2 = f[1];
					
					p.setColor(Color.BLUE);
					canvas.drawLine(xVal, zeroLine2 - pY * scf2, xVal + len, zeroLine2 - f[1] * scf2, p);
					pY = f[1];
					newmin2 = Math.min(newmin2, f[1]);
					newmax2 = Math.max(newmax2, f[1]);
				} else if (!separateminmax) {
					p.setColor(Color.GREEN);
					canvas.drawLine(xVal, zeroLine - pY * scf, xVal + len, zeroLine - f[1] * scf, p);
					pY = f[1];
					newmin = Math.min(newmin, f[1]);
					newmax = Math.max(newmax, f[1]);
				}
			}
			
			if(f.length>2) {
				p.setColor(Color.BLUE);
				canvas.drawLine(xVal, zeroLine - pZ * scf, xVal + len, zeroLine - f[2] * scf, p);
				pZ = f[2];
				newmin = Math.min(newmin, f[2]);
				newmax = Math.max(newmax, f[2]);	
			}
			
			// Only the newest sample's values are printed in the legend.
			if (counter==fifo.size()) {
				p.setColor(Color.BLACK);
				if(f.length>0) canvas.drawText(primlabel + String.format(": %3.02f", f[0]), MARGIN_LEFT + SPACING + 10, HEIGHT - MARGIN_BOTTOM + 3*SPACING/2, p);
				if(f.length>1) canvas.drawText(seclabel + String.format(": %3.02f", f[1]), MARGIN_LEFT + SPACING + 10, HEIGHT - MARGIN_BOTTOM + 5*SPACING/2, p);
				if(f.length>2) canvas.drawText("Z: " + String.format("%3.02f", f[2]), MARGIN_LEFT + SPACING + 10, HEIGHT - MARGIN_BOTTOM + 7*SPACING/2, p);
				if(f.length>3) canvas.drawText("Σ: " + String.format("%3.03f", f[3]), width - MARGIN_LEFT - 100 - SPACING, HEIGHT - MARGIN_BOTTOM + 5*SPACING/2, p);
			}
			xVal+= len;
			newmin = Math.min(newmin, f[0]);
			newmax = Math.max(newmax, f[0]);
			
		}

		// The bounds are replaced by the window's values, so extremes that have scrolled out no
		// longer stretch the scale. With mirroring, newmin -2 and newmax 4 give min -4 and max 4.
		if(!fixedmin) {
			min = newmin;
			if(mirror) min = -Math.max(newmax, Math.abs(min));
		}
		if(!fixedmax) {
			max = newmax;
			if(mirror) max = Math.max(max, Math.abs(min));
		}

		// If no sample drew a second channel, newmin2 stays NaN, so min2/max2 become NaN. That
		// turns off the second scale and labels until putVal seeds them again.
		if(separateminmax) {
			if(!fixedmin) {
				min2 = newmin2;
				if(mirror) min2 = -Math.max(newmax, Math.abs(min2));
			}
			if(!fixedmax) {
				max2 = newmax2;
				if(mirror) max2 = Math.max(max2, Math.abs(min2));
			}
		}
	}
	
	public void setParents(LinearLayout l, ScrollView s) {
		// expand and reduce read both of these, so they must be set before any tap.
		mainLayout = l;
		scrollview = s;
	}
	
	
	public void animatesize(GraphView v) {
    	
    	// Status 1 matches neither branch, so taps during an animation are ignored.
    	if(v.SIZESTATUS == 0) {
    		expand(v);
    	} else if(v.SIZESTATUS == 2) {
    		reduce(v);
    	}
    }
    
    public void expand(final GraphView v) {
    	
    	// The target is the visible height of mainLayout, so the expanded graph fills the visible
    	// area, and the scroll moves to the top of the fourth ancestor. At interpolated time 0.5,
    	// going from 160 to 1200 gives 680.
    	if(v.SIZESTATUS <= 0) {
    		
    		v.SIZESTATUS = 1;
	    	Rect r = new Rect();
	    	v.mainLayout.getGlobalVisibleRect(r);
	    	
	    	final int startHeight = v.getMyHeight();
	    	final int targetHeight = r.height();
	        
	    	// The ancestor four levels up must be a LinearLayout, or the cast throws.
	    	final LinearLayout ll = (LinearLayout) v.getParent().getParent().getParent().getParent();
	    	final int scrollPosStart = v.scrollview.getScrollY();
	    	final int scrollPosEnd = ll.getTop();

	        // Create a new animation
	        Animation a = new Animation() {
	            @Override
	            protected void applyTransformation(float interpolatedTime, Transformation t) {
	                // Adjust the height
	                if(interpolatedTime == 1) {
	                	v.getLayoutParams().height = targetHeight;
	                	v.scrollview.scrollTo(0, scrollPosEnd);
	                	v.SIZESTATUS = 2;
	                } else {
	                	v.getLayoutParams().height = (int) (startHeight * (1 - interpolatedTime) + targetHeight * interpolatedTime);
	                	v.scrollview.scrollTo(0, (int) (scrollPosEnd * interpolatedTime + scrollPosStart * (1 - interpolatedTime)));
	                }
	                // SIZESTATUS is 1 here, so setHeight rescales the drawing without overwriting
	                // PREV_HEIGHT.
	                v.setHeight(v.getLayoutParams().height);
	                v.requestLayout();
	            }

	            @Override
	            public boolean willChangeBounds() {
	                return true;
	            }
	        };

	        // Set the duration in milliseconds
	        a.setDuration(600);
	        // Start the animation
	        v.startAnimation(a);
    	}

    }
	
    public void reduce(final GraphView v) {
    	
    	// Shrinks from the visible height back to PREV_HEIGHT, ending with the collapsed graph
    	// centred where the expanded one was. For example, top 2000, visible 1200 and target 160
    	// give 2000 - 600 + 80 = 1480.
    	if(v.SIZESTATUS >= 2) {
    		
    		v.SIZESTATUS = 1;
    		Rect r = new Rect();
	    	v.mainLayout.getGlobalVisibleRect(r);
	    	
	    	final int startHeight = r.height();
	    	final int targetHeight =  (int)(v.PREV_HEIGHT);
	    	
	    	
	    	final LinearLayout ll = (LinearLayout) v.getParent().getParent().getParent().getParent();
	    	final int scrollPosStart = v.scrollview.getScrollY();
	    	final int scrollPosEnd = ll.getTop() - r.height() / 2 + targetHeight / 2;

	        // Create a new animation
	        Animation a = new Animation() {
	            @Override
	            protected void applyTransformation(float interpolatedTime, Transformation t) {
	                // Adjust the height
	                if(interpolatedTime == 1) {
	                	v.getLayoutParams().height = targetHeight;
	                	v.scrollview.scrollTo(0, scrollPosEnd);
	                	// With SIZESTATUS back at 0, the setHeight call below records the target
	                	// height as PREV_HEIGHT again.
	                	v.SIZESTATUS = 0;
	                } else {
	                	v.getLayoutParams().height = (int) (startHeight * (1 - interpolatedTime) + targetHeight * interpolatedTime);
	                	v.scrollview.scrollTo(0, (int) (scrollPosEnd * interpolatedTime + scrollPosStart * (1 - interpolatedTime)));
	                }
	                v.setHeight(v.getLayoutParams().height);
	                v.requestLayout();
	            }

	            @Override
	            public boolean willChangeBounds() {
	                return true;
	            }
	        };

	        // Set the duration in milliseconds
	        a.setDuration(600);
	        // Start the animation
	        v.startAnimation(a);
    	}
    }
}
