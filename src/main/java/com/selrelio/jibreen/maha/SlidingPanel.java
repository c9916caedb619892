package com.selrelio.jibreen.maha;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation animation = null;

	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);
	  
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The duration attribute is read in ms, with 300 when unset. recycle() must follow the read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();
		
		// Loaded once here and reused for every open and close.
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);

		String line = "SlidingPanel construct isOpen: " + isOpen;
	}
}
