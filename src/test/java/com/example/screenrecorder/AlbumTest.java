/*
 * Robolectric tests that reach the album the way a user does, by tapping the album button on the
 * floating controls. setUp creates the ScreenRecorder folder on shadowed external storage, opens a
 * DatabaseHelper over the same application, and launches the app through Device. recording()
 * builds an entry as the album sees it: a file of the given size, shadowed metadata with a frame,
 * and a database row. menu() and answer() drive a row's popup menu and the dialog it opens, then
 * idle the main looper so the click handlers run before the test checks the file, the row and the
 * list.
 */
package com.example.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

import perekam.video.android.R;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	private final Device device = new Device();
	/**
	 * This is the folder whose paths RecordTest expects in the recorder's output, so these files
	 * sit where real recordings go.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "ScreenRecorder");
	private DatabaseHelper database;

	@Before
	public void setUp() {
		// It must exist before recording() creates files in it.
		folder.mkdirs();
		database = new DatabaseHelper(device.app);
		// Launching shows the floating controls, which openAlbum taps.
		device.launch();
	}

	/** A recording as the device holds it: the file, its metadata and a frame; and its album row. */
	private String recording(String name, long bytes, long millis) throws Exception {
		File file = new File(folder, name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength sets the size without writing any content; 1048576 bytes is exactly 1 MiB,
			// shown as "1.00 MB".
			out.setLength(bytes);
		}
		metadata(file.getPath(), millis);
		// Rows added later are listed first, so the add order sets the row order.
		database.addVideo(file.getPath());
		return file.getPath();
	}

	private static void metadata(String path, long millis) {
		// The duration is stored as a string of milliseconds, as the real retriever returns it.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		// The frame is registered at half the duration, converted from milliseconds to
		// microseconds: 83000 ms gives 41500000.
		ShadowMediaMetadataRetriever.addFrame(path, millis * 1000 / 2,
				Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
	}

	private ListView openAlbum() {
		device.tap(R.id.btn_album);
		// Opening the album hides the floating controls.
		assertNull(device.controls());
		return (ListView) device.activity(AlbumActivity.class).findViewById(R.id.list_album);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Picks an item of the row's menu. */
	private void menu(ListView list, int row, int item) {
		// getChildAt counts laid-out rows, so the row index is also the position on screen.
		list.getChildAt(row).findViewById(R.id.video_more).performClick();
		// The latest popup is the one that the click just opened.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets the dialog's handlers, and anything they post, finish before the assertions.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void albumShowsRecordingsNewestFirstAndDropsMissingOnes() throws Exception {
		// Here 83000 ms is 1 min 23 s, shown as "01:23".
		String older = recording("older.mp4", 1048576, 83000);
		// This row names a file that is never created, so opening the album must drop it from the
		// database.
		database.addVideo(new File(folder, "gone.mp4").getPath());
		// Cut off before its duration was written.
		File interrupted = new File(folder, "interrupted.mp4");
		// This file is empty and has no shadowed metadata, so its duration is unknown and is shown
		// as 00:00.
		interrupted.createNewFile();
		database.addVideo(interrupted.getPath());

		ListView list = openAlbum();

		// gone.mp4 has been removed, and interrupted comes first because it was added after older.
		assertEquals(List.of(interrupted.getPath(), older), database.getVideo());
		assertEquals(2, list.getCount());
		assertEquals("00:00", text(list.getChildAt(0), R.id.video_length));
		View row = list.getChildAt(1);
		assertEquals("older.mp4", text(row, R.id.history_video_title));
		assertEquals("01:23", text(row, R.id.video_length));
		assertEquals("1.00 MB", text(row, R.id.video_size));
		ImageView thumbnail = row.findViewById(R.id.history_video_thumbnail);
		// The thumbnail arrives asynchronously, so the test polls up to 100 times, 20 ms of sleep
		// plus an idle each time, for about 2 s.
		for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull(thumbnail.getDrawable());

		thumbnail.performClick();
		// The viewer intent names no component, so deliver keeps it in outside.
		device.deliver();
		Intent open = device.outside(Intent.ACTION_VIEW);
		assertEquals(Uri.fromFile(new File(older)), open.getData());
		assertEquals("video/mp4", open.getType());

		// The first ImageButton in the toolbar is its navigation button; pressing it leaves the
		// album, and the controls return.
		Device.find(device.activity(AlbumActivity.class).findViewById(R.id.toolbar), ImageButton.class)
				.performClick();
		device.deliver();
		assertNotNull(device.controls());
	}

	@Test
	public void deleteAsksFirstAndRemovesRowFileAndEntry() throws Exception {
		String path = recording("clip.mp4", 10, 1000);
		ListView list = openAlbum();

		menu(list, 0, R.id.delete);
		// Cancelling must leave the file, the row and the list as they were.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(path).exists());
		assertEquals(1, list.getCount());

		menu(list, 0, R.id.delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(path).exists());
		assertTrue(database.getVideo().isEmpty());
		assertEquals(0, list.getCount());
	}

	@Test
	public void renameKeepsFolderAndExtension() throws Exception {
		String path = recording("clip.mp4", 10, 1000);
		String renamed = new File(folder, "holiday.mp4").getPath();
		// Metadata is registered for the new path in advance, so the renamed row can still show
		// its details.
		metadata(renamed, 1000);
		ListView list = openAlbum();

		// A name that contains a slash is refused: the file, the row and the title all keep the
		// old name.
		rename(list, "trip/holiday");
		assertTrue(new File(path).exists());
		assertEquals(List.of(path), database.getVideo());
		assertEquals("clip.mp4", text(list.getChildAt(0), R.id.history_video_title));

		rename(list, "holiday");

		assertFalse(new File(path).exists());
		assertTrue(new File(renamed).exists());
		assertEquals(List.of(renamed), database.getVideo());
		assertEquals("holiday.mp4", text(list.getChildAt(0), R.id.history_video_title));
	}

	private void rename(ListView list, String to) {
		menu(list, 0, R.id.rename);
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The dialog starts with the name minus its extension, and the extension is added back
		// after renaming.
		assertEquals("clip", name.getText().toString());
		name.setText(to);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void shareOpensAChooserForTheFile() throws Exception {
		String path = recording("clip.mp4", 10, 1000);
		ListView list = openAlbum();

		menu(list, 0, R.id.share);
		device.deliver();

		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent share = device.outside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void emptyAlbumShowsAnEmptyList() {
		ListView list = openAlbum();

		assertEquals(0, list.getCount());
	}
}
