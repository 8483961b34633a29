/*
 * A LinearLayout that holds its vertical position at homepos plus offset, measured from its top or
 * bottom edge. offsetTopAndBottom sets an absolute offset instead of adding a delta, and onLayout
 * reapplies the same placement so a layout pass does not undo it.
 */
package com.fendelix.wapedia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WapediaLinearView extends LinearLayout{
	
	/* offset */
	private int offset=0;
	/* alignment */
	private int alignment=0;
	/* position */
	private int homepos=0;
	
	public WapediaLinearView(Context context) {
		super(context);
	}
	
	public WapediaLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		/* apply offset to top or bottom border */
		if (alignment==0) {
			// Shifts by the gap to the target. Example: top 100, homepos 0 and offset -20 give a
			// shift of -120, leaving the top at -20.
			super.offsetTopAndBottom(-super.getTop()+homepos+offset);
		} else {
			super.offsetTopAndBottom(-super.getBottom()+homepos+offset);
		}
		
		super.onLayout(changed, l, t, r, b);
    }
	
	@Override
	public void offsetTopAndBottom(int o) {
		this.offset = o;

		/* apply offset to top or bottom border */
		if (alignment==0) {
			super.offsetTopAndBottom(-super.getTop()+homepos+offset);
		} else {
			super.offsetTopAndBottom(-super.getBottom()+homepos+offset);
		}
	}
	
	public void setAlignmentTop() {
		this.alignment = 0;
	}
	
	public void setAlignmentBottom() {
		this.alignment = 1;
	}
	
	public void setHomePos(int h) {
		homepos = h;
	}
}
