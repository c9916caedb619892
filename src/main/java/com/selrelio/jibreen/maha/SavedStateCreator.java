/*
 * Rebuilds SlidingPanel.SavedState objects from a Parcel and creates arrays of them.
 */
package com.selrelio.jibreen.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable creator of SlidingPanel's saved state.
 */
public class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

	public SlidingPanel.SavedState createFromParcel(Parcel source) {
		// Delegates to SavedState's Parcel constructor, which must read the values in the same
		// order they were written.
		return new SlidingPanel.SavedState(source);
	}

	public SlidingPanel.SavedState[] newArray(int size) {
		return new SlidingPanel.SavedState[size];
	}
}
