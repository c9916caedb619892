package com.selrelio.jibreen.maha;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {

	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	int state;

	private SlidingPanel$SavedState(Parcel source) {
		super(source);
		// The read order must match writeToParcel: superclass state first, then the int.
		state = source.readInt();
	}

	/**
	 * marker is unused and only makes this overload reachable from the creator.
	 */
	SlidingPanel$SavedState(Parcel source, byte marker) {
		this(source);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(state);
	}
}
