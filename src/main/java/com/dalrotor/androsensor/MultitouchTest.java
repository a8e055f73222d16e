/*
 * Counts the fingers touching the screen, tracks the highest count reached, and draws a numbered
 * label just above each touch point. onResume loads the texts from SensorActivity.lang and picks a
 * density factor. onTouchEvent creates label views lazily, moves them with each pointer, and
 * blanks them as fingers lift. Back returns the maximum to the caller as a "maxfingers" result
 * extra. Both counters are static, and only curfingers is reset on resume, so the maximum carries
 * over between openings within the same process.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MultitouchTest extends Activity {
	
	// Text Views
	TextView tvFingers;
	TextView tvFingerInstr;
	
	// Maximum number of finger indicators
	final int MAX_FINGERS = 40;

	/**
	 * Never reset in this class, so the maximum persists across instances and is what the Back key
	 * reports.
	 */
	private static int maxfingers = 0;
	private static int curfingers = 0;

	TextView FinInd[];
	RelativeLayout multitouchIndicatorCont;
    RelativeLayout.LayoutParams params[];
	/**
	 * Scales the vertical offset that lifts each label above its finger.
	 */
	float densityFactor = 1f;
	String mFText = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multitouchtest);
        
    	// Linking of Text Views
        tvFingers = ((TextView)findViewById(R.id.tvFingers));
        tvFingerInstr = ((TextView)findViewById(R.id.tvFingerInstruction));
        multitouchIndicatorCont = ((RelativeLayout)findViewById(R.id.multitouchIndicatorCont));
        
        // Initiate the finger indicator
        FinInd = new TextView[MAX_FINGERS];
        params = new RelativeLayout.LayoutParams[MAX_FINGERS];
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
	        // Init. Text from lang[]
	        this.mFText = SensorActivity.lang[143];
	        
	        // Set Info Texts
	        tvFingers.setText(mFText + " 0");
			tvFingerInstr.setText(SensorActivity.lang[142]);
		}
		catch (NullPointerException npex)
		{
			// Return to SensorActivity.
	    	finish();
		}
		
		curfingers = 0;

	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
     
	    // Maps the standard density buckets to fixed scale factors, for example DENSITY_HIGH to
	    // 1.5. Any other density uses the display's own density value.
	    switch(metrics.densityDpi){
	    case DisplayMetrics.DENSITY_LOW:
	    	densityFactor = 0.75f;
	    	break;
	    case DisplayMetrics.DENSITY_MEDIUM:
	    	densityFactor = 1f;
	    	break;
	    case DisplayMetrics.DENSITY_HIGH:
	    	densityFactor = 1.5f;
	    	break;
	    case DisplayMetrics.DENSITY_XHIGH:
	    	densityFactor = 2f;
	    	break;
	    case DisplayMetrics.DENSITY_400:
	    	densityFactor = 2.25f;
	    	break;
	    case DisplayMetrics.DENSITY_XXHIGH:
	    	densityFactor = 3f;
	    	break;
	    case DisplayMetrics.DENSITY_XXXHIGH:
	    	densityFactor = 4f;
	    	break;
	    default:
	    	densityFactor = metrics.density;
	    }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// During ACTION_POINTER_UP the count still includes the finger being lifted, which is why
		// that case subtracts one.
		curfingers = event.getPointerCount();
		if (curfingers > maxfingers) maxfingers = curfingers;
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_POINTER_UP:
			curfingers--;
			break;
		case MotionEvent.ACTION_MOVE:
		{
			// Labels are keyed by pointer index, not pointer id, so when a finger lifts, the
			// remaining fingers can take new indices and numbers.
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				if(FinInd[i] == null){
					FinInd[i] = new TextView(this);
					FinInd[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
					if(params[i] == null){
						params[i] = new RelativeLayout.LayoutParams(55,55);
					}

					multitouchIndicatorCont.addView(FinInd[i], params[i]);
				}
				if(params[i] == null){
					params[i] = new RelativeLayout.LayoutParams(55,55);
				}

				params[i].leftMargin = Math.round(event.getX(i));
				// Places the label at the touch x and 130 units times densityFactor above the
				// touch. For example, a factor of 2 and y = 500 give a top margin of 240.
				params[i].topMargin = Math.round(event.getY(i) - 130*densityFactor);
				FinInd[i].setText(String.valueOf(i));
				FinInd[i].setLayoutParams(params[i]);
			}
			for (int i = event.getPointerCount(); i < maxfingers; i++)
			{
				if(i < MAX_FINGERS && FinInd[i] != null){
					FinInd[i].setText(String.valueOf(i));
				}
			}
			
			// Indices at or above the current pointer count up to the recorded maximum are
			// blanked, so only fingers still down show a number.
			if(event.getPointerCount() < maxfingers && event.getPointerCount() < FinInd.length){
				for(int i = event.getPointerCount(); i < maxfingers; i++){
					if(i < maxfingers && FinInd[i] != null){
						FinInd[i].setText("");
					}
				}
			}
		}
			break;
		// The last finger left the screen. All labels are emptied but kept in the layout for
		// reuse.
		case MotionEvent.ACTION_UP:
			curfingers=0;
			for (int i = 0; i < maxfingers; i++)
			{
				if(FinInd[i] != null){
					FinInd[i].setText("");
				}
			}
			break;
		}
		// Reads, for example, "<label text> 2 (max:3)".
		tvFingers.setText( mFText + " " + curfingers + " (" + "max:" + maxfingers + ")");
		return true;
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("maxfingers",maxfingers);
			this.setResult(RESULT_OK, returnIntent);
			finish();
		}
		// Every key is reported as handled, so keys other than Back get no default action here.
		return true;
	}
}
