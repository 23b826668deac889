/*
 * Tests GalleryActivity against saved slots set up on disk and in preferences. Slots 0 and 2 each
 * have a JPEG thumbnail, an empty GIF file and save_gifN = 1; slot 1 has none of these, and
 * TotalCount_gif is 3. The gallery is opened with the exact intent that MainActivity's gallery
 * button starts. Each test reaches the grid's cells through their view-holder tags to cover the
 * listing, the tap overlay and player, deletion with confirmation, sharing and going home.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import Adapters.GalleryAdapter;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	GalleryActivity m_activity;
	GridView m_grid;

	static File file(String name) {
		return new File(Utils.OUT_FOLDER_PATH, name);
	}

	/** Slots 0 and 2 saved as RemoveTempFiles saves them, slot 1 removed; the gallery opened from MainActivity. */
	@Before
	public void openGallery() throws Exception {
		// Setting up MainActivity first also creates the output folder that the fixture files are
		// written into.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Bitmap bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		for (int i : new int[] { 0, 2 }) {
			try (FileOutputStream out = new FileOutputStream(file("thumb" + i + ".jpg"))) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// Zero-byte GIFs are enough, because these tests only check that files exist, which
			// intents are started and what the player loads.
			new FileOutputStream(file("mygif" + i + ".gif")).close();
			Utils.putIntValue(main, "save_gif" + i, 1);
		}
		Utils.putIntValue(main, "TotalCount_gif", 3);
		main.findViewById(R.id.btn_gallery).performClick();
		// Building the activity from the captured intent gives the gallery what a real tap would.
		m_activity = Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Half a second of looper time lets delayed tasks posted during setup run before the grid
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		m_grid = m_activity.findViewById(R.id.canvas_grid);
	}

	@After
	public void removeFiles() {
		// Slot 2's files are already gone after the delete test; delete() then just returns false.
		for (int i : new int[] { 0, 2 }) {
			file("thumb" + i + ".jpg").delete();
			file("mygif" + i + ".gif").delete();
		}
	}

	GalleryAdapter.CellViewHolder cell(int position) {
		// GalleryAdapter keeps each cell's holder as the view's tag.
		return (GalleryAdapter.CellViewHolder) m_grid.getChildAt(position).getTag();
	}

	@Test
	public void gridShowsSavedGifsWithThumbnailsAndNoAd() throws Exception {
		// Three counted slots give two cells: slot 1, which has no save flag, is skipped, so cell
		// 1 holds slot 2.
		assertEquals(2, m_grid.getChildCount());
		assertEquals(0, cell(0).nIndex);
		assertEquals(2, cell(1).nIndex);
		// The thumbnail arrives asynchronously, so this waits up to 100 rounds of 20 ms real time
		// plus 50 ms of looper time.
		for (int i = 0; i < 100 && cell(0).image.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertNotNull(cell(0).image.getDrawable());
		// The toast text follows from RevMob.startWithListener, which always reports a session
		// that did not start.
		assertEquals("RevMob session failed to start", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cellTapShowsOverlayAndOpenPlaysTheGif() {
		// Position 1 is slot 2, hence mygif2.gif below.
		m_grid.performItemClick(m_grid.getChildAt(1), 1, 0);
		assertEquals(View.VISIBLE, cell(1).canvasOption.getVisibility());
		cell(1).canvasOption.findViewById(R.id.btn_open).performClick();
		View player = m_activity.findViewById(R.id.video);
		assertEquals(View.VISIBLE, player.getVisibility());
		WebView webView = m_activity.findViewById(R.id.webView);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("src=\"file:////sdcard/video_to_gif/mygif2.gif\""));
		m_activity.findViewById(R.id.btn_close).performClick();
		assertEquals(View.GONE, player.getVisibility());
	}

	@Test
	public void deleteAsksAndRemovesOnlyOnYes() {
		cell(1).canvasOption.findViewById(R.id.btn_delete).performClick();
		// Dialog button clicks are handled through a message on the main looper, so the looper is
		// idled before asserting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(file("mygif2.gif").exists());
		assertEquals(2, m_grid.getAdapter().getCount());

		cell(1).canvasOption.findViewById(R.id.btn_delete).performClick();
		// Yes removes the GIF and its thumbnail, clears the save flag to 0 and drops the cell from
		// the adapter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file("mygif2.gif").exists());
		assertFalse(file("thumb2.jpg").exists());
		assertEquals(0, Utils.getIntValue(m_activity, "save_gif2"));
		assertEquals(1, m_grid.getAdapter().getCount());
	}

	@Test
	public void shareAndHome() {
		// Sharing wraps an ACTION_SEND for the GIF's file Uri in a chooser.
		cell(0).canvasOption.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/gif", share.getType());
		assertEquals(Uri.parse("file:///sdcard/video_to_gif/mygif0.gif"), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Home brings MainActivity back with FLAG_ACTIVITY_CLEAR_TOP and finishes the gallery.
		m_activity.findViewById(R.id.id_back).performClick();
		Intent home = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(m_activity.isFinishing());
	}
}
