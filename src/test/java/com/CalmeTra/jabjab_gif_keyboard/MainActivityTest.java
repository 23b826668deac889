/*
 * Launches MainActivity the way a launcher does, through the package manager's launch intent, and
 * checks the start screen. The output folder is created and both buttons show; a cancelled pick
 * changes nothing, a picked file opens WorkActivity, and the gallery button opens GalleryActivity.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.CalmeTra.jabjab_gif_keyboard");
		// Proves that the manifest names MainActivity as the launcher activity.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void launchMakesFolderAndShowsButtons() {
		// delete() only removes an empty folder. If files are in it, the folder stays, and the
		// check below then proves only that it is a directory.
		new File(Utils.OUT_FOLDER_PATH).delete();
		MainActivity activity = launch();
		assertTrue(new File(Utils.OUT_FOLDER_PATH).isDirectory());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_pick).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_gallery).getVisibility());
	}

	@Test
	public void pickedVideoOpensEditorAndCancelDoesNot() {
		// m_strVideo is static, so it is cleared first to show that a cancelled pick leaves it
		// empty.
		MainActivity.m_strVideo = "";
		MainActivity activity = launch();
		activity.findViewById(R.id.btn_pick).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/*", pick.getType());
		// A cancelled result with no data starts nothing.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", MainActivity.m_strVideo);

		// A file Uri takes getVideoPath's file branch, so no MediaStore query is involved.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/tmp/clip.mp4"))));
		assertEquals("/tmp/clip.mp4", MainActivity.m_strVideo);
		assertEquals(WorkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryButtonOpensGallery() {
		MainActivity activity = launch();
		activity.findViewById(R.id.btn_gallery).performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
