/*
 * Animates a toolbar in and out by scaling its width from zero to full and back over 300 ms.
 * hiddenstate starts true and is flipped by show and hide, and toggle chooses between them; each
 * ignores a call that would not change the state. The toolbar icons are static views on
 * SensorActivity, so they must be assigned before the first show or hide. show makes them visible
 * at once, while hide leaves them visible until its animation ends.
 */
package com.dalrotor.androsensor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

/**
 * Animated toolbar 
 *
 */
public class AndroSensorToolbar extends LinearLayout{
	  /**
	   * Arguments are from-X, to-X, from-Y and to-Y scale, so only the width changes; with no
	   * pivot given, the scaling starts at the left edge.
	   */
	  private ScaleAnimation showanim = new ScaleAnimation(0f, 1f, 1f, 1f);
	  private ScaleAnimation hideanim = new ScaleAnimation(1f, 0f, 1f, 1f);
	  public boolean hiddenstate;


	public AndroSensorToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	      
	    showanim.setDuration(300);
	    hideanim.setDuration(300);
	    
	  hideanim.setAnimationListener(new Animation.AnimationListener(){
	      public void onAnimationStart(Animation arg0) {
	      }
	      public void onAnimationRepeat(Animation arg0) {
	      }
	      // Icons are hidden only when the shrink finishes, so they stay visible while the toolbar
	      // collapses.
	      public void onAnimationEnd(Animation arg0) {
	        SensorActivity.ivRecord.setVisibility(View.INVISIBLE);
	        SensorActivity.ivSnapshot.setVisibility(View.INVISIBLE);
	        SensorActivity.ivDeDecimal.setVisibility(View.INVISIBLE);
	        SensorActivity.ivInDecimal.setVisibility(View.INVISIBLE);
	        SensorActivity.ivDeFont.setVisibility(View.INVISIBLE);
	        SensorActivity.ivInFont.setVisibility(View.INVISIBLE);
	        SensorActivity.toolbarSVContainer.setVisibility(View.INVISIBLE);
	      }
	    });
	    
	      // Keeps the final frame after each animation, so a hidden toolbar stays at zero width
	      // instead of snapping back to full size.
	      showanim.setFillAfter(true);
	      hideanim.setFillAfter(true);
	
	      // Starts in the hidden state without running an animation, so the first toggle call
	      // shows the toolbar.
	      hiddenstate = true;
	}
	
	  public void toggle() {
		    if (hiddenstate) {
		      show();
		    } else {
		      hide();
		    }
		  }

		  public void show() {
		    if (hiddenstate) {
		      startAnimation(showanim);
		      SensorActivity.ivRecord.setVisibility(View.VISIBLE);
		      SensorActivity.ivSnapshot.setVisibility(View.VISIBLE);
		      SensorActivity.ivDeDecimal.setVisibility(View.VISIBLE);
		      SensorActivity.ivInDecimal.setVisibility(View.VISIBLE);
		      SensorActivity.ivDeFont.setVisibility(View.VISIBLE);
		      SensorActivity.ivInFont.setVisibility(View.VISIBLE);
		      SensorActivity.toolbarSVContainer.setVisibility(View.VISIBLE);
		      hiddenstate = false;
		    }
		  }

		  public void hide() {
		    if (!hiddenstate) {
		      startAnimation(hideanim);
		      hiddenstate = true;
		    }
		  }


}
