/*
 * Exercises three components directly rather than through screens: the ringtone-setting service,
 * the sliding panel's attributes, fade and parcelable state, and the scrolling text view's focus
 * handling. The ringtone helper builds the service intent with the keys prefixed by P, runs
 * onHandleIntent synchronously on the test thread, and returns the newest broadcast as that
 * request's reply. Private panel fields are read by reflection through field.
 */
package com.selrelio.jibreen.maha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesAndViewsTest {
	/**
	 * Every action and extra key of the service is this prefix plus a suffix, so "AUDIO_ITEM"
	 * becomes P + "AUDIO_ITEM".
	 */
	static final String P = "com.selrelio.jibreen.maha.SetRingtoneService.";

	private Intent ringtone(AudioItem item) {
		Intent i = new Intent(Host.app(), SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "Podcast14415").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Calling onHandleIntent directly after create means the reply broadcast exists once this
		// line returns.
		Robolectric.buildIntentService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// Broadcasts from earlier calls stay in the list, so only the last one belongs to this
		// request.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void setRingtoneServiceSetsAssetAndReportsMissingDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent done = ringtone(new AudioItem("episode1.wav", "One", "", SourceType.ASSET));
		assertEquals(P + "RINGTONE_SET", done.getAction());
		Uri row = Uri.parse(done.getStringExtra(P + "RINGTONE_URI"));
		assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
		try (Cursor c = Host.app().getContentResolver().query(row, new String[] {"_data", "is_ringtone"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			File copy = new File(c.getString(0));
			// The copy must sit directly in the external Ringtones directory.
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), copy.getParentFile());
			// Equal byte length with the asset shows the whole file was copied.
			assertEquals(Host.app().getAssets().openFd("Podcast14415/episode1.wav").getLength(), copy.length());
			assertEquals(1, c.getInt(1));
		}

		// A remote item with no downloaded file yields the ERROR action, and the message embeds
		// the item's source string; the message key uses a different prefix than P.
		Intent error = ringtone(new AudioItem("http://127.0.0.1/e2.wav", "Two", "", SourceType.REMOTE));
		assertEquals(P + "ERROR", error.getAction());
		assertEquals("No audio file for http://127.0.0.1/e2.wav", error.getStringExtra("com.selrelio.jibreen.maha.extra.ERROR_MESSAGE"));
	}

	/**
	 * Looks only at fields declared on SlidingPanel itself, so inherited fields are not found.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = SlidingPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void slidingPanelDurationFadeAndSavedState() throws Exception {
		SlidingPanel panel = new SlidingPanel(Host.app(), Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		assertEquals(500, field(panel, "animationDuration"));
		// Without the duration attribute the panel falls back to 300.
		assertEquals(300, field(new SlidingPanel(Host.app(), Robolectric.buildAttributeSet().build()), "animationDuration"));
		Animation fade = (Animation) field(panel, "animation");
		assertTrue(fade instanceof AlphaAnimation);
		// The fade stays at 300 even though animationDuration is 500, so the attribute does not
		// reach this animation at construction.
		assertEquals(300, fade.getDuration());
		panel.setVisibility(View.GONE);
		panel.startAnimation(fade);
		// Starting from GONE, the start callback must make the panel visible before the fade
		// plays.
		panel.animationListener.onAnimationStart(fade);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.animationListener.onAnimationEnd(fade);
		// The end callback must clear the panel's current animation.
		assertNull(panel.getAnimation());

		// Hand-built parcel in the order CREATOR reads: the superclass state, then one int for
		// state; the position is rewound before reading.
		Parcel p = Parcel.obtain();
		new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(p, 0);
		p.writeInt(1);
		p.setDataPosition(0);
		SlidingPanel.SavedState state = (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(p);
		assertEquals(1, state.state);
		// Round trip: writeToParcel must write state after the superclass state, so 2 reads back.
		state.state = 2;
		Parcel q = Parcel.obtain();
		state.writeToParcel(q, 0);
		q.setDataPosition(0);
		assertEquals(2, ((SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(q)).state);
		assertEquals(3, SlidingPanel.SavedState.CREATOR.newArray(3).length);
	}

	@Test
	public void scrollingTextViewIgnoresFocusLoss() {
		ScrollingTextView view = new ScrollingTextView(Host.app());
		List<Boolean> heard = new ArrayList<>();
		view.setOnFocusChangeListener((v, focused) -> heard.add(focused));
		// Gaining focus and then losing it is simulated by direct calls, with no real focus
		// request.
		view.onFocusChanged(true, View.FOCUS_DOWN, null);
		view.onFocusChanged(false, View.FOCUS_DOWN, null);
		// After the loss call the view still reports focus, and the listener has heard only the
		// gain.
		assertTrue(view.isFocused());
		assertEquals(List.of(true), heard);
	}
}
