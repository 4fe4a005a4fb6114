/*
 * Covers branches the album tests miss: hours in the duration format, exact-path matching and
 * newest-first order in the database, and extension parsing.
 */
package com.example.screenrecorder;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the album rests on, where the jobs' tests don't take their branches. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void durationShowsHoursOnlyPastAnHour() {
		// 3723999 ms is 1 h 2 min 3.999 s; the fraction is dropped and hours appear.
		assertEquals("01:02:03", Utils.toFormattedTime(3723999));
	}

	@Test
	public void databaseListsNewestFirstAndChangesOnlyTheExactPath() {
		DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
		database.addVideo("/v/a.mp4");
		database.addVideo("/v/a.mp4.mp4");
		database.addVideo("/v/b.mp4");

		// "/v/b" matches no row exactly, and the update leaves "/v/a.mp4.mp4" alone.
		database.delete("/v/b");
		database.update("/v/a.mp4", "/v/c.mp4");
		// The updated row keeps its place in the order.
		assertEquals(List.of("/v/b.mp4", "/v/a.mp4.mp4", "/v/c.mp4"), database.getVideo());

		database.delete("/v/a.mp4.mp4");
		assertEquals(List.of("/v/b.mp4", "/v/c.mp4"), database.getVideo());
	}

	@Test
	public void extensionIsAfterTheLastDot() {
		// Only the text after the last dot counts, so "v2" is ignored.
		assertEquals("mp4", AlbumAdapter.getFileExt("clip.v2.mp4"));
	}
}
