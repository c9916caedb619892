/*
 * Checks the pure rules behind playlists and text. It covers Playlist.advance and previous under
 * each repeat and shuffle mode, and a PlaylistFile write and load round trip along with the inputs
 * load must reject. It also checks DateParser on RFC 822 and ISO text, and TextFormatter's times,
 * durations, byte sizes and progress messages.
 */
package com.selrelio.jibreen.maha;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	private final Application app = Host.app();

	/**
	 * Gives the tracks names "t0.mp3", "t1.mp3" and so on, passing the same array as both files
	 * and titles.
	 */
	private Playlist playlist(int size, RepeatMode repeat, ShuffleMode shuffle) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".mp3";
		}
		return new PlaylistBuilder("F/p", app).setRepeatMode(repeat).setShuffleMode(shuffle)
				.addTracks(files, files, null, null).build();
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndShuffle() {
		Playlist off = playlist(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
		// The first advance on a new playlist lands on index 0.
		assertTrue(off.advance(AdvanceReason.COMPLETED));
		assertEquals(0, off.getCurrentIndex());
		off.setIndex(2);
		// With repeat off, advancing from the last track returns false and stays put, just as
		// previous does at index 0.
		assertFalse(off.advance(AdvanceReason.COMPLETED));
		assertEquals(2, off.getCurrentIndex());
		assertTrue(off.previous());
		assertEquals(1, off.getCurrentIndex());
		off.setIndex(0);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		Playlist one = playlist(3, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
		one.setIndex(2);
		// ONE_TRACK replays the same track on completion; a manual advance moves on, but not past
		// the end.
		assertTrue(one.advance(AdvanceReason.COMPLETED));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.advance(AdvanceReason.MANUAL));
		one.setIndex(1);
		assertTrue(one.advance(AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		Playlist all = playlist(3, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
		// ALL_TRACKS wraps from the last track to the first for every advance reason.
		for (AdvanceReason reason : AdvanceReason.values()) {
			all.setIndex(2);
			assertTrue(all.advance(reason));
			assertEquals(0, all.getCurrentIndex());
		}

		Playlist shuffle = playlist(3, RepeatMode.OFF, ShuffleMode.SHUFFLE);
		shuffle.setIndex(2);
		boolean[] seen = new boolean[3];
		// Sixty manual shuffle advances never stay on the current index and reach all three
		// tracks.
		for (int i = 0; i < 60; i++) {
			int before = shuffle.getCurrentIndex();
			assertTrue(shuffle.advance(AdvanceReason.MANUAL));
			assertNotEquals(before, shuffle.getCurrentIndex());
			seen[shuffle.getCurrentIndex()] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);

		// An empty playlist cannot move, even with ALL_TRACKS.
		Playlist empty = playlist(0, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
		assertFalse(empty.advance(AdvanceReason.MANUAL));
		assertFalse(empty.previous());
	}

	@Test
	public void playlistFileRoundTripAndJunk() throws Exception {
		AudioItem item = new AudioItem("http://h/a.mp3", "A", "Desc", SourceType.LIVE);
		item.album = "Al";
		item.artist = "Ar";
		item.attributeTo = "By";
		item.date = "2012-03-04";
		item.duration = 3725;
		item.excluded = true;
		Playlist p = new PlaylistBuilder("F/p", app).setTitle("T").add("D").add("Au").add("W")
				.addTracks(new String[] { "a.wav" }, null, null, new String[] { "asset" }).build();
		p.getItems().add(item);
		// Taken before the write, so the stored timestamp must fall between this and the time load
		// returns.
		long before = System.currentTimeMillis();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
			new PlaylistFile(p).write(out);
		}
		PlaylistFile f = new PlaylistFile();
		f.load(app, "p.json");
		assertFalse(f.isInvalid());
		assertTrue(f.timestamp >= before && f.timestamp <= System.currentTimeMillis());
		Playlist back = new Playlist(f, app);
		assertEquals("F/p T D Au W", back.getId() + " " + back.getTitle() + " " + back.getDescription() + " "
				+ back.getAuthor() + " " + back.getArtwork());
		AudioItem a = back.getItem(0);
		assertEquals(SourceType.ASSET, a.getSource());
		assertNull(a.getTitle());
		AudioItem b = back.getItem(1);
		// Every field of the appended item survives the round trip, including its LIVE source and
		// the excluded flag.
		assertEquals("http://h/a.mp3|A|Desc|LIVE|Al|Ar|By|2012-03-04|3725|true",
				String.join("|", b.getUri(), b.getTitle(), b.getDescription(), b.getSource().name(), b.getAlbum(),
						b.getArtist(), b.getAttributeTo(), b.getPubDate(), "" + b.getDuration(), "" + b.isExcluded()));

		// Rejected inputs are text that is not JSON, a file with no timestamp, one with no items,
		// and an unknown source name; each must set taskStatus to ERROR.
		for (String junk : new String[] { "not json", "{\"items\":[]}", "{\"timestamp\":1}",
				"{\"timestamp\":1,\"items\":[{\"uri\":\"u\",\"source\":\"VINYL\"}]}" }) {
			try (FileOutputStream out = app.openFileOutput("j.json", 0)) {
				out.write(junk.getBytes("UTF-8"));
			}
			PlaylistFile j = new PlaylistFile();
			j.load(app, "j.json");
			assertTrue(junk, j.isInvalid());
			assertEquals(TaskStatus.ERROR, j.taskStatus);
		}
	}

	@Test
	public void dateParserReadsRfc822AndIsoDates() {
		// The RFC 822 text carries a zero offset, so it is read back in a UTC calendar.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(DateParser.parse("Tue, 05 Mar 2013 14:30:00 +0000"));
		assertEquals(2013, c.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
		assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
		c = Calendar.getInstance();
		Date iso = DateParser.parse("2012-11-30");
		c.setTime(iso);
		// Year, month and day are folded into one number (year × 10000 + month × 100 + day), so
		// one assert checks all three in the default zone.
		assertEquals(2012 * 10000 + 1100 + 30,
				c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
		// Free text, an out-of-range month and day, and null all give null.
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse("2012-13-45"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void textFormatterTimesSizesAndProgress() {
		// formatTime takes milliseconds and drops the remainder (999 → 0:00), adds an hours field
		// from 3600000, and shows negatives as 0:00; formatDuration takes seconds, so 3725 →
		// 1:02:05.
		assertEquals("0:00", TextFormatter.formatTime(999));
		assertEquals("1:05", TextFormatter.formatTime(65000));
		assertEquals("59:59", TextFormatter.formatTime(3599000));
		assertEquals("1:00:00", TextFormatter.formatTime(3600000));
		assertEquals("1:02:05", TextFormatter.formatDuration(3725));
		assertEquals("0:00", TextFormatter.formatTime(-5000));
		// The expected strings come from the platform formatter, so the assert follows its locale
		// output.
		String kb = android.text.format.Formatter.formatShortFileSize(app, 2048);
		String mb = android.text.format.Formatter.formatShortFileSize(app, 3 * 1024 * 1024);
		assertEquals("Downloading " + kb + " of " + mb, TextFormatter.formatProgress(app, 2048, 3 * 1024 * 1024,
				app.getString(R.string.downloading_x_of_y_bytesize)));
		assertEquals("Downloading " + kb,
				TextFormatter.formatProgress(app, 2048, app.getString(R.string.downloading_x_bytesize)));
		assertNotEquals(kb, mb);
		// Whole kilobytes by truncating division by 1024: 1023 → 0 and 3 MiB + 5 bytes → 3072.
		assertEquals(0, TextFormatter.toKilobytes(1023));
		assertEquals(3072, TextFormatter.toKilobytes(3 * 1024 * 1024 + 5));
	}
}
