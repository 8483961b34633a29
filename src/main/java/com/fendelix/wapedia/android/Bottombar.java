package com.fendelix.wapedia.android;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/**
 * Slides a bottom bar in and out over the main view; callers set the wanted visibility or scroll
 * state, then call update(), which animates from the last position reached.
 */
public class Bottombar
{
	// initializer values
	public static int VISIBILITY_UNINITIALIZED	= -1;
	public static int VISIBILITY_NEVER			= 0;
	public static int VISIBILITY_SCROLL			= 1;
	public static int VISIBILITY_ALWAYS			= 2;
	
	View showBarButton;

	private Context context = null;
	private int visibility = VISIBILITY_UNINITIALIZED;
	private int newVisibility = VISIBILITY_NEVER;

	private Animation anim_bottombar_show = null;
	private Animation anim_bottombar_hide = null;
	private String theme = "white";

	private View mainview;
	private int viewheight = -1;
	private int currentpos = -1;
	private int defaultpos = -1;
	private int scrollpos = 0;
	private int pagelength = -1;
	private int animationoffset = 0;
	private Boolean animationRunning = false;
	private Boolean animationQueued = false;
	private Boolean forceUpdate = false;
	
	private WapediaConfig wapediaconfig = null;
	private NavigationButtons naviButtons = null;	
	private WapediaLinearView bottombarview;

	Bottombar(Context ctx, WapediaLinearView view, View mainview, WapediaConfig wapediaconfig, NavigationButtons naviButtons)
	{
		context = ctx;
		bottombarview = view;
		this.wapediaconfig = wapediaconfig;
		this.mainview = mainview;
		newVisibility = VISIBILITY_NEVER;
		anim_bottombar_show = AnimationUtils.loadAnimation(context, R.anim.bottombar_show);
		anim_bottombar_hide = AnimationUtils.loadAnimation(context, R.anim.bottombar_hide);
		this.naviButtons = naviButtons;
		update();
	}

	/**
	 * This method needs to be called in order to get the visibility of the bottom bar updated.
	 * If we have navigation buttons, they will be moved where the bottom bar should be.
	 */
	public void update()
	{		
		// get default bottom pos
		if(defaultpos < 1)
		{
			defaultpos = bottombarview.getBottom();
		}
		
		// Always overwritten with the main view's own height, so the guarded read above never
		// decides the home position.
		defaultpos = mainview.getBottom() - mainview.getTop();
		bottombarview.setHomePos(defaultpos);
		
		
		// get bottombar view height
		if(viewheight < 1)
		{
			viewheight = bottombarview.getHeight();
			
			// apply layout
			if(viewheight > 0)
			{
				applyLayout();
			}
		}
		
		// check if changes needs to be animated
		Boolean slow = false;
		// Only a real change of mode is animated slowly; a repeated update in the same mode, such
		// as a scroll change, jumps straight to the new position.
		if(visibility != newVisibility)
		{
			if(visibility == VISIBILITY_NEVER)
			{
				slow = true; // leaving "never" is slow
			}
			else
			{
				if(visibility == VISIBILITY_SCROLL && newVisibility == VISIBILITY_ALWAYS)
				{
					slow = true; // getting from "scroll" to "always" is slow
				}
				else
				{
					if(visibility == VISIBILITY_ALWAYS)
					{
						slow = true; // leaving "always" is slow
					}
				}
			}
		}
		
		// ensure that nav. buttons are at right place
		if(naviButtons != null)
		{
			naviButtons.updateButtons();
		}

		// check if animation still running
		if(animationRunning && slow)
		{
			// if still running, queue new animation
			animationQueued = true;
		}		
		else
		{
			// if not running -> run the animation from the latest offset
			visibility = newVisibility;

			Boolean hide = false;
			// destinationpos is a downward Y offset from the home position: 0 shows the whole bar
			// and viewheight pushes it fully out of sight.
			int destinationpos = viewheight;
			
			if(visibility == VISIBILITY_NEVER)
			{
				destinationpos = viewheight;
				hide = true;
			}
			else
			{
				// on "always" the view is visible
				if(visibility == VISIBILITY_ALWAYS)
				{
					destinationpos = 0;
				}
				else
				{
					// on "scroll", the view is visible if there's more to scroll and it has a min. height
					if(visibility == VISIBILITY_SCROLL)
					{
						if(pagelength > 100) // >100 Pixel
						{		
							// min height of view 
							destinationpos = Math.min(viewheight, (pagelength - (scrollpos) - defaultpos) );
							if(destinationpos == viewheight)
							{
								// if nothing is visible, hide
								hide = true;
								destinationpos = viewheight;
							}
						}
						else
						{
							destinationpos = viewheight;
							hide = true;
						}
					}
				}
			}
			
			
			// forceUpdate lets the same target be replayed, for example after the layout has been
			// reset.
			if(destinationpos != currentpos || forceUpdate)
			{
				// A fast change starts and ends on the target, so the 1 ms animation is only a
				// jump; a slow one slides from the last position reached.
				TranslateAnimation trans = new TranslateAnimation(0, 0, (slow) ? currentpos : destinationpos, destinationpos);
				if(slow)
				{
					trans.setDuration(100);
				}
				else
				{
					trans.setDuration(1);
				}
				// Fill-after keeps the bar at its end offset; without it the view would snap back
				// to its layout position when the animation ends.
				trans.setFillEnabled(true);
				trans.setFillAfter(true);
				trans.setAnimationListener(new bottombarAnimationFix(destinationpos, hide));
				
				// The bar must be visible before a showing animation starts; hiding normally waits
				// for onAnimationEnd, so the bar stays visible while it slides out.
				if(!hide)
				{
					showHideBottomBar(true);
				}
				else
				{
					if(forceUpdate)
					{
						showHideBottomBar(false);
					}
				}
				
				bottombarview.startAnimation(trans);
				currentpos = destinationpos;
				animationRunning = true;
				forceUpdate = false;
			}
		}
	}
	
	/**
	 * show or hide the bottom bar 
	 * @param show
	 */
	protected void showHideBottomBar(Boolean show)
	{
		if(show)
		{
			if(this.naviButtons != null)
			{
				this.naviButtons.showHideButtons(true);
			}
			// make bott.bar visible
			bottombarview.offsetTopAndBottom(0);
		}
		else
		{
			if(viewheight > 0)
			{
				// hide nav. buttons
				if(this.naviButtons != null)
				{
					this.naviButtons.showHideButtons(false);
				}

				// hide bottom bar
				bottombarview.offsetTopAndBottom(2000);
			}
		}
	}
	
	/**
	 * Forces an update on next run
	 */
	public void forceUpdate()
	{
		this.forceUpdate = true;
	}
	
	
	/**
	 * @param visibility the visibility to set
	 */
	public void setVisibility(int visibility)
	{
		newVisibility = visibility;
	}

	/**
	 * Toggles between visible and not visible
	 */
	public void toggle()
	{
		// Any state other than "always", including "scroll", toggles to "always".
		if(visibility == VISIBILITY_ALWAYS)
		{
			newVisibility = VISIBILITY_NEVER;
		}
		else
		{
			newVisibility = VISIBILITY_ALWAYS;
		}
		update();
	}

	
	
	
	/**
	 * Applies the color theme to the bottombar
	 */
	public void applyTheme()
	{
		// apply theme
		if(theme.equals("white"))
		{
			bottombarview.setBackgroundResource(R.drawable.bottombar_gradient);
		}
		else
		{
			if(theme.equals("black"))
			{
				bottombarview.setBackgroundColor(0xff333333);
			}
		}
	}
	
	/**
	 * This method ensures that the layout contains the correct params
	 */
	public void applyLayout()
	{
		bottombarview.setAlignmentBottom();
		
		if(viewheight > 0)
		{
			// allow bottombar to display it's navigation buttons		
			if(this.naviButtons != null)
			{
				this.naviButtons.applyLayoutBottomBar(viewheight);
			}

			bottombarview.requestLayout();
		}
	}
	
	/**
	 * 
	 * @return View
	 */
	public View getView()
	{
		return bottombarview;
	}
	
	/**
	 * 
	 * @return Boolean
	 */
	public Boolean isVisible()
	{
		return visibility == VISIBILITY_ALWAYS;
	}
	
	/**
	 * 
	 * @param s
	 */
	public void setScrollpos(int s)
	{
		scrollpos = s;
	}
	
	/**
	 * 
	 * @param newtheme theme to be set
	 */
	public void setTheme(String newtheme)
	{
		theme = newtheme;
	}

	/**
	 * 
	 * @param length
	 */
	public void setPagelength(int length)
	{
		pagelength = length;
	}

	/**
	 * 
	 * @param v
	 */
	public void setShowBarButton(View v)
	{
		showBarButton = v;
	}
	
	/**
	 * 
	 * @return int height of bottom bar
	 */
	public int getViewHeight()
	{
		return viewheight;
	}

	/**
	 * Forces an invalidation of the saved positions
	 */
	public void invalidatePositions()
	{
		defaultpos = -1;		
	}
	
	/**
	 * bottombarAnimationFix
	 * 
	 * handles all animations
	 *
	 */
	private final class bottombarAnimationFix implements Animation.AnimationListener
	{
		private Boolean hide = false;
		private int pos = 0;
		private bottombarAnimationFix(int newpos, Boolean hideAfter)
		{
			hide = hideAfter;
			pos = newpos;
		}

		public void onAnimationStart(Animation animation)
		{
			animationRunning = true; // running flag
		}

		/**
		 * currentpos is already set when the animation starts; it is set again here so the next
		 * slide starts from where this one ended.
		 */
		public void onAnimationEnd(Animation animation)
		{
			if(hide)
			{
				showHideBottomBar(false);
			}
			else
			{
				showHideBottomBar(true);
			}

			animationoffset = pos;
			animationRunning = false;
			currentpos = pos;

			if(animationQueued)
			{
				animationQueued = false;
				update();
			}
		}

		public void onAnimationRepeat(Animation animation)
		{
		}
	}
}
