/*
 * A LinearLayout panel that holds an open flag, an animation duration read from its XML attributes
 * and a fade animation loaded at construction. It also defines a saved-state type that stores one
 * int in a Parcel.
 */
package com.selrelio.jibreen.maha;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Starts at 300 ms and is overwritten from the duration attribute in the constructor.
	 */
	private int animationDuration = 300;
	private boolean isOpen = false;
	private Animation animation = null;

	/**
	 * Created during field initialisation, before the constructor body runs, and bound to this
	 * panel.
	 */
	Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);
	  
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The duration attribute is read in ms, with 300 when unset. recycle() must follow the read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();
		
		// Each panel loads its own copy of the fade animation from resources.
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Writes its int after the base state and reads it back in the same order; the two orders must
	 * stay in step.
	 */
	static class SavedState extends View.BaseSavedState {

		/**
		 * Parcelable needs this static CREATOR field to rebuild instances from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
		int state;

		SavedState(Parcel source) {
			super(source);
			state = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(state);
		}
	}
}
