/*
 * Tracks an enabled flag for each of five navigation image buttons inside a parent view, and shows
 * each flag by dimming the disabled buttons. The constructor looks up the button views once and
 * keeps them. setButtonStatus, enableButton and disableButton change only the flags, so
 * updateButtons must be called afterwards before the alpha of any button changes. showHideButtons
 * slides the buttons vertically, and applyLayoutBottomBar spreads three of them across the screen
 * width using the config's density and horizontal resolution.
 */
package com.fendelix.wapedia.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fendelix.wapedia.android.tools.WLog;

public class NavigationButtons {
	
	/**
	 * setButtonStatus accepts BUTTON_ALL (0) to set all five flags at once, but isButtonEnabled
	 * has no branch for it and returns false.
	 */
	static public int	BUTTON_ALL = 0;
	static public int	BUTTON_BACK = 1;
	static public int	BUTTON_CONNECTIONS = 2;
	static public int	BUTTON_SHARE = 3;
	static public int	BUTTON_GOTO = 4;
	static public int	BUTTON_MORE = 5;
	
	private View	 	parentview 					= null;
	
	private ImageView 	button_connections_view 	= null;
	private ImageView 	button_back_view 			= null;
	private ImageView 	button_share_view 			= null;
	private ImageView 	button_goto_view 			= null;
	private ImageView 	button_more_view 			= null;
	
	/**
	 * At the start, back, connections and share are disabled, and goto and more are enabled. These
	 * values take effect on screen only when updateButtons turns them into alpha values.
	 */
	private Boolean 	button_back_enabled 		= false;
	private Boolean 	button_connections_enabled 	= false;
	private Boolean		button_share_enabled 		= false;
	private Boolean		button_goto_enabled 		= true;
	private Boolean		button_more_enabled 		= true;
	
	private WapediaConfig wapediaconfig				= null;
	
	/*
	 * Constructor
	 * -----------
	 * Parameters
	 * 		newparentview		this has to be the view which contains the navibuttons
	 */
	public NavigationButtons(View newparentview, WapediaConfig newwapediaconfig) {
		parentview 		= newparentview;
		wapediaconfig	= newwapediaconfig;
		
		// Each view is looked up once here and reused by updateButtons and applyLayoutBottomBar.
		// findViewById returns null for an id that is not inside newparentview.
		button_connections_view	= (ImageView) newparentview.findViewById(R.id.button_connections);
		button_back_view		= (ImageView) newparentview.findViewById(R.id.button_back);
		button_share_view		= (ImageView) newparentview.findViewById(R.id.button_share);
		button_goto_view		= (ImageView) newparentview.findViewById(R.id.button_goto);
		button_more_view		= (ImageView) newparentview.findViewById(R.id.button_more);
		
		if (button_more_view == null) WLog.v("NaviButtons", "could not find button");
	}
	
	/**
	 * offsetTopAndBottom shifts a view by a delta, so subtracting getTop() moves each button's top
	 * edge to 0 within its parent. The hide branch subtracts a further 100 pixels, so a button
	 * whose top is 20 gets an offset of -120 and ends at -100.
	 */
	protected void showHideButtons(Boolean newshow) {
		if (newshow == true) {
			
			parentview.findViewById(R.id.button_back).offsetTopAndBottom(-parentview.findViewById(R.id.button_back).getTop());
			parentview.findViewById(R.id.button_connections).offsetTopAndBottom(-parentview.findViewById(R.id.button_connections).getTop());
			parentview.findViewById(R.id.button_share).offsetTopAndBottom(-parentview.findViewById(R.id.button_share).getTop());
			parentview.findViewById(R.id.button_goto).offsetTopAndBottom(-parentview.findViewById(R.id.button_goto).getTop());
			parentview.findViewById(R.id.button_more).offsetTopAndBottom(-parentview.findViewById(R.id.button_more).getTop());
		}
		else {
			
			parentview.findViewById(R.id.button_back).offsetTopAndBottom(-parentview.findViewById(R.id.button_back).getTop()-100);
			parentview.findViewById(R.id.button_connections).offsetTopAndBottom(-parentview.findViewById(R.id.button_connections).getTop()-100);
			parentview.findViewById(R.id.button_share).offsetTopAndBottom(-parentview.findViewById(R.id.button_share).getTop()-100);
			parentview.findViewById(R.id.button_goto).offsetTopAndBottom(-parentview.findViewById(R.id.button_goto).getTop()-100);
			parentview.findViewById(R.id.button_more).offsetTopAndBottom(-parentview.findViewById(R.id.button_more).getTop()-100);
		}
	}
	
	/**
	 * Enabled buttons get alpha 0xff (255, fully opaque). Disabled buttons get 0x60 (96), about
	 * 38% opacity.
	 */
	public void updateButtons() {
		if (button_connections_enabled==true)
			button_connections_view.setAlpha(0xff);
		else
			button_connections_view.setAlpha(0x60);
		if (button_back_enabled==true)
			button_back_view.setAlpha(0xff);
		else
			button_back_view.setAlpha(0x60);
		if (button_share_enabled==true)
			button_share_view.setAlpha(0xff);
		else
			button_share_view.setAlpha(0x60);
		if (button_goto_enabled==true)
			button_goto_view.setAlpha(0xff);
		else
			button_goto_view.setAlpha(0x60);
		if (button_more_enabled==true)
			button_more_view.setAlpha(0xff);
		else
			button_more_view.setAlpha(0x60);
	}
	
	/*
	 * Set the status of a button (disabled or enabled)
	 * ------------------------------------------------
	 * Parameters
	 * 		int button		button which should be set (you can use NavigationButtons.BUTTON_*)
	 * 		Boolean status	status for the button (true for enabled/false for disabled)
	 */
	public void setButtonStatus(int button, Boolean status) {
		// An id that matches no constant falls through every branch and changes no flag.
		if (button == BUTTON_BACK) {
			button_back_enabled = status;
		}
		else if (button == BUTTON_CONNECTIONS) {
			button_connections_enabled = status;
		}
		else if (button == BUTTON_SHARE) {
			button_share_enabled = status;
		}
		else if (button == BUTTON_GOTO) {
			button_goto_enabled = status;
		}
		else if (button == BUTTON_MORE) {
			button_more_enabled = status;
		}
		else if (button == BUTTON_ALL) {
			button_back_enabled = status;
			button_connections_enabled = status;
			button_share_enabled = status;
			button_goto_enabled = status;
			button_more_enabled = status;
		}
	}
	
	/**
	 * Enables a button
	 * Just an alias for setButtonStatus(Button, true)
	 * @param button	Button id to be enabled (1->5 or BUTTON_ALL)
	 */
	public void enableButton(int button) {
		setButtonStatus(button, true);
	}
	
	/**
	 * Disables a button
	 * Just an alias for setButtonStatus(Button, false)
	 * @param button	Button id to be disabled (1->5 or BUTTON_ALL)
	 */
	public void disableButton(int button) {
		setButtonStatus(button, false);
	}
	
	/**
	 * BUTTON_ALL and any unknown id return false, because there is no combined flag to report.
	 */
	public Boolean isButtonEnabled(int button) {
		if (button == BUTTON_BACK)
			return button_back_enabled;
		else if (button == BUTTON_CONNECTIONS)
			return button_connections_enabled;
		else if (button == BUTTON_SHARE)
			return button_share_enabled;
		else if (button == BUTTON_GOTO)
			return button_goto_enabled;
		else if (button == BUTTON_MORE)
			return button_more_enabled;
		else
			return false;
	}
	
	/**
	 * Adjust relative layout parameters depending on the menu button bar height
	 * @param navibuttonbarheight	height of the button bar, used as width and height of each button
	 */
	public void applyLayoutBottomBar( final int navibuttonbarheight ) {
		
		// Five icons of 45 density-independent units each are subtracted from the screen width,
		// and the remaining space is split into eight gaps. For example, density 1.5 and width 480
		// give viewsize 67, gapallsize 335, onegapsize about 18 and sidemargin about 103.
		int viewsize = (int)(45 * wapediaconfig.getResDensity());
		int gapallsize = viewsize * 5;
		double onegapsize = (wapediaconfig.getResX() - gapallsize) / ((5 * 2) - 2);
		
		double sidemargin = viewsize + onegapsize * 2;
		
		// The connections button is inset sidemargin from the left, share is centred, and goto is
		// inset sidemargin from the right. The back and more buttons keep their existing layout
		// params. All three views are sized to navibuttonbarheight, not to viewsize.
		RelativeLayout.LayoutParams llp1 = new RelativeLayout.LayoutParams(navibuttonbarheight, navibuttonbarheight);
		llp1.setMargins((int)sidemargin, 0, 0, 0);
		this.button_connections_view.setLayoutParams(llp1);
		
		RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(navibuttonbarheight, navibuttonbarheight);
		llp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.button_share_view.setLayoutParams(llp2);
		
		RelativeLayout.LayoutParams llp3 = new RelativeLayout.LayoutParams(navibuttonbarheight, navibuttonbarheight);
		llp3.setMargins(0, 0, (int)sidemargin, 0);
		llp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.button_goto_view.setLayoutParams(llp3);

	}
	
}
