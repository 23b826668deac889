/*
 * Drives WorkActivity, the editor, under Robolectric. open replays MainActivity's pick flow so
 * that m_strVideo is set; prepare hands the VideoView's prepared listener a shadow MediaPlayer of
 * a chosen duration; and drag taps the range bar at a fraction of its track. The tests cover
 * seeking with the range thumbs, play, pause, full screen and back, and the Next button converting
 * the range into a GIF and thumbnail, along with its short-clip and no-video cases. After each
 * test the activity's polling thread is stopped through m_running.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {

	/**
	 * Resolved against the working directory, which is the project root under Maven, and made
	 * absolute so that its path and file Uri are complete.
	 */
	static final File CLIP = new File("src/test/data/clip.mp4").getAbsoluteFile();
	WorkActivity m_activity;

	/** Opens the editor as MainActivity does once a video is picked. */
	WorkActivity open(File video) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btn_pick).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		// Built from the intent MainActivity started, as a real pick would launch it.
		m_activity = Robolectric.buildActivity(WorkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		return m_activity;
	}

	/** The host prepares the video with the given duration. */
	VideoView prepare(int nDuration) throws Exception {
		VideoView video = m_activity.findViewById(R.id.videoView);
		// The view's duration and the listener's player both carry nDuration, whichever one the
		// activity reads.
		shadowOf(video).setDuration(nDuration);
		DataSource source = DataSource.toDataSource("clip");
		// Registered before setDataSource so that the shadow player knows the clip's duration; the
		// 0 is its preparation delay.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(nDuration, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("clip");
		player.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		return video;
	}

	void drag(View view, float fraction) {
		float r = view.getHeight() / 4f;
		// Uses the same geometry as RangeSeekbar: a thumb radius of height / 4 and a track from r
		// to width − r. The extra half pixel keeps float rounding from landing just under the
		// fraction.
		float x = r + (view.getWidth() - 2 * r) * fraction + 0.5f;
		long now = SystemClock.uptimeMillis();
		// Down picks the nearer thumb and moves it, and up at the same x leaves it there. At 0.25
		// the left thumb (at 0) is nearer than the right (at 100); at 0.75 the right thumb is
		// nearer than the left, now at 25.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
	}

	String text(int id) {
		return ((TextView) m_activity.findViewById(id)).getText().toString();
	}

	@After
	public void stopPolling() {
		// Ends the activity's polling thread so that it does not outlive the test.
		if (m_activity != null)
			m_activity.m_running = false;
	}

	@Test
	public void rangeSeeksAndSetsTimes() throws Exception {
		open(CLIP);
		VideoView video = prepare(20000);
		assertEquals("00:20", text(R.id.txt_totaltime));
		View bar = m_activity.findViewById(R.id.rangeSeekBar);
		// A quarter of 20000 ms: the video seeks to 5000 and the play time shows 00:05.
		drag(bar, 0.25f);
		assertEquals(5000, video.getCurrentPosition());
		assertEquals("00:05", text(R.id.txt_playtime));
		drag(bar, 0.75f);
		assertEquals(15000, video.getCurrentPosition());
		// Moving the right thumb seeks to 15000 ms, and the total time then shows the range's end,
		// not the clip's length.
		assertEquals("00:15", text(R.id.txt_totaltime));
		// Range bounds are kept as whole percentages.
		assertEquals(25, m_activity.m_nSeekStart);
		assertEquals(75, m_activity.m_nSeekEnd);
	}

	@Test
	public void playFullAndBack() throws Exception {
		open(CLIP);
		VideoView video = prepare(20000);
		View play = m_activity.findViewById(R.id.tutorialplay);
		play.performClick();
		assertTrue(video.isPlaying());
		assertEquals(R.drawable.btn_video_pause, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertFalse(video.isPlaying());
		assertEquals(R.drawable.btn_video_play, shadowOf(play.getBackground()).getCreatedFromResId());
		// playback that reaches the right thumb is paused by the polling thread
		play.performClick();
		// Seeks to the right thumb at 100 % while playing. The 100 ms real sleep lets the polling
		// thread notice, and idle runs whatever it posted.
		video.seekTo(20000);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.isPlaying());

		m_activity.findViewById(R.id.tutorialfull).performClick();
		assertEquals(View.GONE, m_activity.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.GONE, m_activity.findViewById(R.id.bottom_bar).getVisibility());
		long now = SystemClock.uptimeMillis();
		// Any touch on the video brings back the bars that full screen hid.
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.bottom_bar).getVisibility());

		// Back is consumed without finishing; only the back button leaves, by starting
		// MainActivity with CLEAR_TOP.
		m_activity.onBackPressed();
		assertFalse(m_activity.isFinishing());
		m_activity.findViewById(R.id.id_back).performClick();
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void nextConvertsRangeToGif() throws Exception {
		open(CLIP);
		// Rotation is registered under the path and duration under the file Uri's data source; the
		// retriever shadow answers only keys registered for the source they are asked of.
		ShadowMediaMetadataRetriever.addMetadata(CLIP.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(m_activity, Uri.fromFile(CLIP)), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		File gif = new File(Utils.OUT_FOLDER_PATH, "mygif0.gif");
		File thumb = new File(Utils.OUT_FOLDER_PATH, "thumb0.jpg");
		prepare(2000);
		try {
			m_activity.findViewById(R.id.id_next).performClick();
			// Waits up to 200 × 50 ms, or 10 s of real time, for the conversion to start the
			// gallery.
			for (int i = 0; i < 200 && shadowOf(m_activity).peekNextStartedActivity() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(GalleryActivity.class.getName(), shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());
			// the playback polling thread ends with the screen
			assertFalse(m_activity.m_running);
			ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
			reader.setInput(ImageIO.createImageInputStream(gif));
			// 20 frames in 2 s, every third in the GIF
			assertEquals(7, reader.getNumImages(true));
			assertTrue(thumb.isFile());
			// Temporary frame files are removed after encoding.
			assertEquals(0, new File(Utils.OUT_FOLDER_PATH).list((dir, name) -> name.startsWith("frame")).length);
			// The count goes from 0 to 1, and the GIF takes slot 0, as mygif0 and thumb0.
			assertEquals(1, Utils.getIntValue(m_activity, "TotalCount_gif"));
			assertEquals(1, Utils.getIntValue(m_activity, "save_gif0"));
		} finally {
			// Outputs are removed even when an assertion fails, so later runs start without slot
			// 0's files.
			gif.delete();
			thumb.delete();
		}
	}

	@Test
	public void nextOnShortClipGivesControlsBack() {
		open(CLIP);
		// A 500 ms clip: after Next, every control is enabled again, the title is still Edit and
		// nothing is started.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(m_activity, Uri.fromFile(CLIP)), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
		m_activity.findViewById(R.id.id_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.id_back, R.id.id_next, R.id.tutorialplay, R.id.tutorialfull })
			assertTrue(m_activity.findViewById(id).isEnabled());
		assertEquals("Edit", text(R.id.txt_title));
		assertNull(shadowOf(m_activity).getNextStartedActivity());
	}

	@Test
	public void nextWithoutVideoDoesNothing() {
		open(CLIP);
		// Cleared after the editor opened, so Next finds no video.
		MainActivity.m_strVideo = "";
		m_activity.findViewById(R.id.id_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_activity.findViewById(R.id.id_next).isEnabled());
		assertNull(shadowOf(m_activity).getNextStartedActivity());
	}
}
