/*
 * Slides a search bar view up and down with TranslateAnimation according to a visibility mode and
 * the page scroll position, applies one of two colour themes to its child views, and runs a
 * stepped rotating progress indicator. Callers set state through the setters (setVisibility,
 * setScrollpos, setFastHide, forceUpdate) and then call update, which works out a target offset
 * and starts an animation. The inner listener then records the final offset, shows or hides the
 * child views and replays an update deferred while a slide was running. setLayout applies its
 * value at once, while setTheme only takes effect on the next applyTheme call.
 */
package com.fendelix.wapedia.android;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class Searchbar {
	
	//layouts
	public static final int LAYOUT_DEFAULT = 1;
	public static final int LAYOUT_LOADING = 2;

	
	//messages
	public static final int MESSAGE_SEARCH_RESULT = 1;
	public static final int MESSAGE_SEARCH_IMAGE = 2;
	public static final int MESSAGE_DELAYED_SEARCH = 3;

	
	//visibility types
	public static final int VISIBILITY_NEVER = 0;
	public static final int VISIBILITY_SCROLL = 1;
	public static final int VISIBILITY_ALWAYS = 2;
	public static final int VISIBILITY_UNINITIALIZED = -1;
	
	/**
	 * Starting at -1 matches none of the slow transitions in update, so the first update jumps
	 * straight to its target instead of sliding for 100 ms.
	 */
	private int visibility = VISIBILITY_UNINITIALIZED;
	private int newVisibility = VISIBILITY_SCROLL;
	/**
	 * Stays at -1 until measured; update keeps re-reading the view height while this is below 1,
	 * so it retries until layout has given the view a height.
	 */
	private int viewheight = -1;
	/**
	 * Vertical offset of the last target: 0 is fully shown, -viewheight is fully above the top.
	 */
	private int currentpos = 0;
	private int scrollpos = 0;
	private int animationoffset = 0;
	private Boolean animationRunning = false;
	private Boolean animationQueued = false;
	private String theme = "white";
	private int layout = LAYOUT_DEFAULT;
	private Boolean getfocus = false;
	private Boolean hidden = false;
	
	
	private boolean smallProgressBarActive = false;
	private int smallProgressBarWidth=0;
	private int smallProgressBarHeight=0;
	
	private boolean fastHide = false;
	/**
	 * True once the full hide path has set the search box and logo to GONE; starting true lets the
	 * first show make them visible even when fastHide is on.
	 */
	private boolean slowHidden = true;
	
	private NavigationButtons naviButtons =null;
	private Boolean forceUpdate = false;
	
	//searchbox modes
	public static final int SEARCHMODE_NONE = 0;
	public static final int SEARCHMODE_HELPMESSAGE = 2;
	public static final int SEARCHMODE_PREDICT = 3;
	public static final int SEARCHMODE_FULLTEXT = 4;
	public static final int SEARCHMODE_VOICE = 5;
	
	private WapediaConfig wapediaconfig =null;
	
	private View searchbarview = null;
	
	Searchbar(View view, NavigationButtons newnavibuttons, WapediaConfig newwapediaconfig){
		searchbarview = view;
		naviButtons =newnavibuttons;
		wapediaconfig = newwapediaconfig;
	}
	
	//updating Searchbar icons state, position and animations according to the current state
	public void update(){
    	if(viewheight < 1){
    		viewheight = searchbarview.getHeight();
    	}
    	Boolean slow = false;
    	// Slow (100 ms slide) transitions are any change away from NEVER or away from ALWAYS, plus
    	// SCROLL to ALWAYS; for example SCROLL to NEVER is applied as a jump.
    	if(visibility != newVisibility){
    		if(visibility == VISIBILITY_NEVER){
    			slow = true;
    		}else if(visibility == VISIBILITY_SCROLL && newVisibility == VISIBILITY_ALWAYS){
    			slow= true;
    		}else if(visibility ==VISIBILITY_ALWAYS){
    			slow = true;
    		}
    	}
    	
    	// visibility is left uncommitted here, so when onAnimationEnd replays update the same
    	// change is still seen as slow and slides.
    	if(animationRunning && slow){
    		animationQueued = true;
    		return;
    	}
    	
		visibility = newVisibility;
		Boolean hide = false;
		int destinationpos = -viewheight;
		
    	if(visibility == VISIBILITY_NEVER){
    		destinationpos = -viewheight;
    		hide = true;
    	}else if(visibility == VISIBILITY_ALWAYS){
    		destinationpos = 0;
    	}else if(visibility ==VISIBILITY_SCROLL){
    		// The bar moves up one pixel per pixel scrolled, clamped at fully hidden: with
    		// viewheight 60, scrollpos 25 gives -25, while scrollpos 80 gives max(-60, -80) = -60
    		// and sets hide.
    		destinationpos = Math.max(-viewheight, 0 - scrollpos);
        	if(destinationpos == -viewheight){
        		hide = true;
        	}
        }
    	
    	// The animation is skipped only when the target is unchanged, fastHide is on and no forced
    	// update is pending; with fastHide off every call animates again.
    	if(destinationpos != currentpos || !fastHide || forceUpdate == true){
    		if(naviButtons != null){
    			naviButtons.updateButtons();
    		}

        	// A slow animation slides from currentpos to the target; a fast one starts and ends at
        	// the target over 1 ms, which is a jump. Fill-after keeps the view at the translated
        	// offset once the animation ends.
        	TranslateAnimation trans = new TranslateAnimation(0, 0,
        			( slow==true?currentpos:destinationpos)
        			, destinationpos);
        	
    		if(slow==true){
    			trans.setDuration(100);
    		}else{
    			trans.setDuration(1);
    		}
    		trans.setFillEnabled(true);
    		trans.setFillAfter(true);
    		
    		trans.setAnimationListener(new topbarAnimationFix(destinationpos,hide));
    		//make sure the searchbar is shown before it is moved into view
    		if(!hide){
    			showHideSearchBar(true);
    		}
    		searchbarview.startAnimation(trans);
        	// Recorded straight away so a following update compares against the new target; the
        	// listener writes the same value again when the animation ends.
        	currentpos = destinationpos;
        	forceUpdate = false;
    	}
	}
	
	
	//applying currentTheme to the Searchbar activity Views and subelements
	public void applyTheme(){
    	// Only "white" and "black" are handled; any other theme value leaves the views unchanged.
    	if(theme.equals("white")){
			searchbarview.findViewById(R.id.searchbox).setBackgroundResource(R.drawable.editbox_shadowbackground);
			((TextView) searchbarview.findViewById(R.id.searchbox)).setTextColor(Color.BLACK);
			
			searchbarview.setBackgroundResource(R.drawable.searchbar_gradient);
			LightingColorFilter lcf = new LightingColorFilter(Color.WHITE, 0);
			((ImageView)searchbarview.findViewById(R.id.logo_button)).setColorFilter(lcf);
			searchbarview.findViewById(R.id.bookmarksbutton).setBackgroundResource(R.drawable.button_slimborder);
		}else if(theme.equals("black")){
			searchbarview.findViewById(R.id.searchbox).setBackgroundResource(R.drawable.editbox_shadowbackground_black);
			((TextView) searchbarview.findViewById(R.id.searchbox)).setTextColor(0x99eeeeee);
			searchbarview.setBackgroundColor(0xff333333);
			LightingColorFilter lcf = new LightingColorFilter(0xcccccccc, 0);
			((ImageView)searchbarview.findViewById(R.id.logo_button)).setColorFilter(lcf);
			// On tablets the black theme leaves the bookmarks button background unchanged.
			if(wapediaconfig.getDeviceType() != WapediaConfig.DEVICETYPE_TABLET){
				searchbarview.findViewById(R.id.bookmarksbutton).setBackgroundResource(R.drawable.button_slimborder_black);
			}
		}
	}
	//show or hide the rotating small progress indicator
    public void updateSmallProgressBar(boolean small){

    	ImageView progressbar = (ImageView)searchbarview.findViewById(R.id.progressbar_small);
    	if(small == false){
    		progressbar.setVisibility(View.INVISIBLE);
    		progressbar.clearAnimation();
    		smallProgressBarActive =false;
    	}else{
	    	// Repeated calls with true do not restart a running rotation. The size is cached at
	    	// the first positive measure; if the view has no size yet, nothing is shown and the
	    	// flag stays false, so a later call tries again.
	    	if(smallProgressBarActive == false){
		    	if(smallProgressBarWidth ==0 || smallProgressBarHeight ==0){
		    		smallProgressBarWidth = progressbar.getWidth();
		    		smallProgressBarHeight = progressbar.getHeight();
		    	}
		    	if(smallProgressBarWidth>0 && smallProgressBarHeight >0){
			    	progressbar.setVisibility(View.VISIBLE);
			    	// Pivot at the view's centre so the icon spins in place.
			    	RotateAnimation rotate = new RotateAnimation(0,360,progressbar.getWidth()/2.0f, progressbar.getHeight()/2.0f);
			    	rotate.setDuration(1400);
			    	rotate.setRepeatMode(Animation.RESTART);
			    	rotate.setRepeatCount(Animation.INFINITE);
			    	ProgressInterpolator interpolate = new ProgressInterpolator();
			    	
			    	rotate.setInterpolator(interpolate);
			    	progressbar.startAnimation(rotate);
			    	smallProgressBarActive = true;
		    	}
	    	}
    	}
    }
    
    //rotates in 12 discrete steps
    public class ProgressInterpolator extends LinearInterpolator{

		@Override
		public float getInterpolation(float input) {
			// Snaps progress to twelfths: input 0.3 gives round(3.6) = 4, so 4/12 ≈ 0.333, which
			// turns the 1400 ms rotation into 30-degree jumps.
			return (float)(Math.round(input*12.0)/12.0);
		}
    }

    public void applyLayout(){
    	// Both layouts show the same views and differ only in whether the small progress indicator
    	// runs; any other layout value changes nothing.
    	if(layout == LAYOUT_DEFAULT){
    		searchbarview.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
			searchbarview.findViewById(R.id.bookmarksbutton).setVisibility(View.VISIBLE);
			if(naviButtons != null){
				searchbarview.findViewById(R.id.searchbar_navibuttons).setVisibility(View.VISIBLE);
			}
			updateSmallProgressBar(false);
    	}else if(layout == LAYOUT_LOADING){
    		searchbarview.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
			searchbarview.findViewById(R.id.bookmarksbutton).setVisibility(View.VISIBLE);
			if(naviButtons != null){
				searchbarview.findViewById(R.id.searchbar_navibuttons).setVisibility(View.VISIBLE);
			}
			updateSmallProgressBar(true);
    	}
    }
    
   
	public void setVisibility(int value){
		// Only recorded here; the next update call compares it with the current visibility and
		// moves the bar.
		newVisibility = value;
	}
	
	public void setTheme(String value){
		theme = value;
	}
	
	public void setLayout(int value){
		layout = value;
		applyLayout();
	}
	
	public void setFastHide(boolean value){
		fastHide = value;
	}
	
	public int getLayout(){
		return layout;
	}
	
	public void cleanup(){
	}
	
	/**
	 * Focus is requested directly only when the search box is shown; otherwise the getfocus
	 * flag is set.
	 */
	public void requestFocus(){
		// isShown is false if the search box or any of its ancestors is not visible.
		if(searchbarview.findViewById(R.id.searchbox).isShown()){
			searchbarview.findViewById(R.id.searchbox).requestFocus();
		}
		else{
			getfocus = true;
		}
	}
	
	public void forceUpdate(){
		forceUpdate = true;
	}
	
	public void setScrollpos(int value){
		scrollpos = value;
	}
	
	public int getViewHeight(){
		return viewheight;
	}
	
	protected void showHideSearchBar(Boolean show){
    		//show
    		if(show){
    			// Moves the view so its top sits at the parent's top. The child views are made
    			// visible only when fastHide is off or an earlier slow hide set them GONE.
    			searchbarview.offsetTopAndBottom(-searchbarview.getTop());
    			if(fastHide == false || slowHidden == true){
    				searchbarview.findViewById(R.id.searchbox).setVisibility(View.VISIBLE);
    				searchbarview.findViewById(R.id.logo_button).setVisibility(View.VISIBLE);
    				if(naviButtons != null){
    					naviButtons.showHideButtons(true);
    				}
    				slowHidden =false;
    			}
    		}else{
    			// Hiding puts the view 150 px above the parent's top; with fastHide on the child
    			// views keep their visibility and only the offset changes.
    			searchbarview.offsetTopAndBottom(-searchbarview.getTop() - 150);
    			if(fastHide == false){
	    			searchbarview.findViewById(R.id.searchbox).setVisibility(View.GONE);
	    			searchbarview.findViewById(R.id.logo_button).setVisibility(View.GONE);
	    			if(naviButtons != null){
	    					naviButtons.showHideButtons(false);
	    			}
	    			slowHidden =true;
    			}
    		}
	}
	
	public TextView getSearchBox(){
		return ((TextView) searchbarview.findViewById(R.id.searchbox));
	}
	
	//applies the final searchbar position once the translation has ended
	 private final class topbarAnimationFix implements Animation.AnimationListener {
		 private Boolean hide = false;
		 private int pos = 0;
		 /**
		  * Each animation gets its own listener holding that animation's target offset and hide
		  * flag.
		  */
		 private topbarAnimationFix(int newpos, Boolean h ){
			hide = h;
			pos = newpos;
		 }
		 public void onAnimationStart(Animation animation) {
			animationRunning = true;
	    }
		 public void onAnimationEnd(Animation animation) {
			// When the translation ends the real layout offset and child visibility are set to
			// match the animated end state.
			if(hide){
				showHideSearchBar(false);
			}else{
				showHideSearchBar(true);
			}
			
			animationoffset = pos;
			animationRunning = false;
			
			currentpos = pos;

			// Replays an update that arrived as a slow change while this animation was running.
			if(animationQueued){
				animationQueued = false;
				update();
			}
			
	    }
		 public void onAnimationRepeat(Animation animation){
	    	
	    }
	}
	
	

}
