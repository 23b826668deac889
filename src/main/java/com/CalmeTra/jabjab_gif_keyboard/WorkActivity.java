/*
 * Previews the video whose path is in MainActivity.m_strVideo, lets the user pick start and end
 * points as percentages on a range seek bar, and turns that span into a GIF. Pressing Next
 * disables the controls, reads the rotation and duration metadata, and starts DumpFrameTask. That
 * task calls the native code to write frame JPEGs into Utils.OUT_FOLDER_PATH, encodes every third
 * frame, and renames the GIF and the first frame to numbered names. The static instance, the seek
 * percentages, m_nAngle and the m_running and m_runningReverse flags are shared between the UI
 * listeners, a playback polling thread and that task.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.rana.rangeseekbar.OnRangeChangeListener;
import com.rana.rangeseekbar.RangeSeekbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Receives seek bar changes through OnRangeChangeListener; everything it touches must be called on
 * the UI thread, except the polling loops, which only post work back to it.
 */
public class WorkActivity extends Activity  implements OnRangeChangeListener  {

	Button m_btnPlay;
	Button m_btnFull;
	Button m_btnBack;
	Button m_btnNext;
	RangeSeekbar m_rangeSeekbar;
	FrameLayout m_topBar;
	LinearLayout m_bottomBar;
	TextView m_txtPlayTime;
	TextView m_txtTotalTime;
	/**
	 * Seek values run from 0 to MAX_SEEK, so a position in ms is m_nDuration * percent / MAX_SEEK;
	 * with 20000 ms and 25 that is 5000 ms.
	 */
	int MAX_SEEK = 100;
	VideoView m_video;
	boolean m_bShowVideoController;
	/**
	 * Set in onCreate; the Back button and DumpFrameTask read it to reach the running activity and
	 * its seek values.
	 */
	public static WorkActivity instance;
	public TextView m_txtTitle;
	/**
	 * Rotation in degrees from the video metadata, reset to 0 on each Next press and applied to
	 * every frame written into the GIF.
	 */
	public int m_nAngle = 0;

	static {
		// Runs once when the class is initialized, so both native methods below are resolved from
		// these libraries before first use.
		System.loadLibrary("avutil-54");
		System.loadLibrary("swscale-3");
		System.loadLibrary("swresample-1");
		System.loadLibrary("avcodec-56");
		System.loadLibrary("avformat-56");
		System.loadLibrary("avfilter-5");
		System.loadLibrary("tutorial01");
	}

	/**
	 * Takes the duration in whole seconds and the start and end as percentages, and returns how
	 * many frame files to look for.
	 */
	private static native int naMainGIF(String strVideoPath, String strOutputDir, int nDuration, int nSeekStart, int nSeekEnd);

	/**
	 * Polled every 100 ms during conversion; only values up to 50 are shown, and the GIF loop
	 * supplies the rest.
	 */
	private static native int naProgress();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work);
		instance = this;
		init();
	}

	@Override
	public void setRangeChangeListener(View view, double leftVal, double rightVal) {
		// Changes are ignored while a conversion runs, so the percentages DumpFrameTask reads stay
		// fixed.
		if(!m_runningReverse)
		{
			int nLeft = (int) leftVal;
			int nRight = (int) rightVal;
			// Only the thumb that moved seeks the video: the left one is checked first, and the
			// right one only if the left is unchanged.
			if (m_nSeekStart != nLeft)
			{
				// Multiplying before dividing keeps precision in integer math; the product stays
				// within int range for durations below about 21.4 million ms.
				m_video.seekTo(m_nDuration * nLeft / MAX_SEEK);
				m_txtPlayTime.setText(getFormattedTime((int) (m_nDuration * leftVal / MAX_SEEK)));
			}
			else if (m_nSeekEnd != nRight)
			{
				m_video.seekTo(m_nDuration * nRight / MAX_SEEK);
				m_txtTotalTime.setText(getFormattedTime((int) (m_nDuration * rightVal / MAX_SEEK)));
			}
			m_nSeekStart = nLeft;
			m_nSeekEnd = nRight;
		}
	}

	public int m_nSeekStart = 0;
	public int m_nSeekEnd = 0;

	public void init()
	{
		m_topBar = (FrameLayout)findViewById(R.id.top_bar);
		m_bottomBar = (LinearLayout)findViewById(R.id.bottom_bar);
		m_btnPlay = (Button)findViewById(R.id.tutorialplay);
		m_btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The seek runs after every toggle, so both starting and pausing move playback
				// back to the range start.
				playVideo();
				m_video.seekTo(m_nDuration * m_nSeekStart / MAX_SEEK);
			}
		});
		m_btnFull = (Button)findViewById(R.id.tutorialfull);
		m_btnFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bars come back on the next touch of the video, handled in prepareVideo.
				m_topBar.setVisibility(View.GONE);
				m_bottomBar.setVisibility(View.GONE);
				m_bShowVideoController = false;
			}
		});
		m_btnBack = (Button)findViewById(R.id.id_back);
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkActivity.instance, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Clearing m_running ends the playback polling thread before the activity
				// finishes.
				m_running = false;
				finish();
			}
		});

		m_btnNext = (Button)findViewById(R.id.id_next);
		m_btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.m_strVideo.equals(""))
					return;
				completeVideo();
				m_nAngle = 0;
				// Blocks range changes; the four buttons stay disabled until getFrames gives up or
				// the activity finishes.
				m_runningReverse = true;
				m_txtTitle.setText("Progressing");
				m_btnBack.setEnabled(false);
				m_btnNext.setEnabled(false);
				m_btnPlay.setEnabled(false);
				m_btnFull.setEnabled(false);

				// The rotation metadata key needs API 17, so older devices keep an angle of 0.
				if (Build.VERSION.SDK_INT >= 17) {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					String rotation;
					retriever.setDataSource(MainActivity.m_strVideo);
					retriever.getFrameAtTime();

					rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					// A container with no rotation metadata gives null: the frames are not rotated.
					if (rotation == null)
						rotation = "0";
					rotation = rotation.trim();
					m_nAngle = Integer.parseInt(rotation);
					Log.e("Rotation", rotation);
					try {
						retriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				getFrames(MainActivity.m_strVideo);
			}
		});
		m_txtPlayTime = (TextView)findViewById(R.id.txt_playtime);
		m_txtTotalTime = (TextView)findViewById(R.id.txt_totaltime);
		m_txtTitle = (TextView)findViewById(R.id.txt_title);
		m_rangeSeekbar = (RangeSeekbar)findViewById(R.id.rangeSeekBar);
		m_rangeSeekbar.setOnRangeListener(this);
		m_video = (VideoView)findViewById(R.id.videoView);
		m_nSeekStart = 0;
		// The range starts as the whole clip, 0 to 100 percent.
		m_nSeekEnd = MAX_SEEK;
		prepareVideo();

	}

	void playVideo()
	{
		if (m_video.isPlaying())
		{
			m_video.pause();
			m_btnPlay.setBackgroundResource(R.drawable.btn_video_play);
		}
		else
		{
			m_video.start();
			m_btnPlay.setBackgroundResource(R.drawable.btn_video_pause);
		}
	}

	/**
	 * Clip length in ms, set once the player is prepared; 0 before that, which makes every seek go
	 * to 0.
	 */
	int m_nDuration = 0;
	/**
	 * Volatile because the polling thread started in onPrepared reads it each pass.
	 */
	volatile boolean m_running = false;
	boolean m_runningReverse = false;

	void prepareVideo()
	{
		if (m_video.isPlaying())
			m_video.seekTo(0);
		m_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Starts a thread that posts an end-of-range check to the UI thread every 30 ms
				// until m_running is cleared or the position reaches the clip length.
				m_running = true;
				final int duration = m_video.getDuration();
				m_nDuration = mp.getDuration();
				m_txtTotalTime.setText(getFormattedTime(duration));


				new Thread(new Runnable() {
					@Override
					public void run() {
						do {
							m_txtPlayTime.post(new Runnable() {
								@Override
								public void run() {
									if (m_video.isPlaying())
									{
										int spos = m_video.getCurrentPosition();
										// The range end in ms; with 20000 ms and an end of 80 this
										// is 16000, and playback pauses once it reaches it.
										int epos = m_nDuration * m_nSeekEnd  / MAX_SEEK;
										if (spos >= epos)
										{
											completeVideo();
										}
									}
								}
							});
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while(m_running && m_video.getCurrentPosition() < duration);
					}
				}).start();
			}
		});

		// Playing to the real end gives the same result as reaching the range end: paused, with
		// the controls shown.
		m_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				completeVideo();
			}
		});

		m_video.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(m_bShowVideoController == false)
				{
					m_topBar.setVisibility(View.VISIBLE);
					m_bottomBar.setVisibility(View.VISIBLE);
					m_bShowVideoController = true;
				}
				// Returning false leaves the touch unconsumed, so the VideoView still gets it.
				return false;
			}
		});
		m_video.setVideoPath(MainActivity.m_strVideo);
		// onPrepared overwrites this text with the duration of the prepared clip.
		m_txtTotalTime.setText(getFormattedTime(m_video.getDuration()));
	}

	String getFormattedTime(int nDuration)
	{
		// Hours are computed but only minutes and seconds are printed: 3725000 ms becomes 3725 s,
		// 1 h 2 min 5 s, shown as "02:05".
		nDuration = nDuration / 1000;
		int nHour = nDuration / 3600;
		int nMinute = nDuration / 60 - nHour * 60;
		int nSecond = nDuration - nHour * 3600 - nMinute * 60;
		return String.format("%02d:%02d", nMinute, nSecond);
	}

	void completeVideo()
	{
		// Pauses, resets the play icon and shows both bars, so the next Play press starts again
		// from the range start.
		m_video.pause();
		m_btnPlay.setBackgroundResource(R.drawable.btn_video_play);
		m_topBar.setVisibility(View.VISIBLE);
		m_bottomBar.setVisibility(View.VISIBLE);
		m_bShowVideoController = true;
	}



	/**
	 * Does the conversion: onPreExecute shows the dialog on the UI thread, doInBackground runs the
	 * native decode and GIF encoding off it, and onPostExecute closes the dialog and moves on to
	 * the gallery.
	 */
	private static class DumpFrameTask extends android.os.AsyncTask <Void, Integer, Void> {

		String strVideoPath;
		int mDuration;
		WorkActivity mlOuterAct;
		ProgressDialog mlDialog;
		/**
		 * Volatile because the worker, the poller thread and runnables on the UI thread all read
		 * or write these.
		 */
		volatile boolean m_bProgressing = false;
		volatile int nProgress;

		DumpFrameTask(WorkActivity pContext, int pDuration, String videoPath) {
			strVideoPath = videoPath;
			mDuration = pDuration;
			mlOuterAct = pContext;
		}
		/**
		 * The key listener returns true for every key, so the dialog cannot be closed with a key
		 * press.
		 */
		protected void onPreExecute() {
			m_bProgressing = true;
			nProgress = 0;
			mlDialog = new ProgressDialog(mlOuterAct);
			mlDialog.setTitle("Processing Video");
			mlDialog.setMessage("Processing..Wait..");
			mlDialog.setMax(100);
			mlDialog.setIndeterminate(false);
			mlDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mlDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
			mlDialog.show();
		}

		protected Void doInBackground(Void... param) {
			// A separate poller updates the dialog and title while the blocking native call below
			// runs on the worker thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					do {
						mlOuterAct.m_txtTotalTime.post(new Runnable() {
							@Override
							public void run() {
								// the native side reports the first half of the progress while decoding frames
								if (nProgress <= 50)
									nProgress = naProgress();
								mlDialog.setProgress(nProgress);
								mlOuterAct.m_txtTitle.setText("Processing... "+nProgress+"%");

							}
						});
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while(m_bProgressing);
				}
			}).start();

			// mDuration is in whole seconds, and the seek values are percentages. The returned
			// count bounds the frame<i>.jpg files read and removed below.
			int nDecodeFrameCount = naMainGIF(strVideoPath, Utils.OUT_FOLDER_PATH, mDuration, WorkActivity.instance.m_nSeekStart, WorkActivity.instance.m_nSeekEnd);

			ImageToGif(nDecodeFrameCount);
			RemoveTempFiles(nDecodeFrameCount, "frame");
			return null;
		}

		/**
		 * Clearing m_bProgressing ends the poller's loop after its current sleep.
		 */
		protected void onPostExecute(final Void param) {
			if (mlDialog != null && mlDialog.isShowing())
				mlDialog.dismiss();
			m_bProgressing = false;
			mlOuterAct.finishedVideoConvert();
		}

		/**
		 * Rotates about the origin and returns a new filtered bitmap; for 90 or 270 degrees the
		 * width and height swap.
		 */
		public Bitmap RotateBitmap(Bitmap source, float angle)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}

		void ImageToGif(int nCount)
		{
			// Uses every third frame: with 30 frames it encodes 0, 3, ..., 27, and progress
			// reaches 50 + 27*50/30 = 95 before finishing.
			int nStep = 3;
			String strGifName = Utils.OUT_FOLDER_PATH + String.format("/%s.gif", Utils.GIF_NAME);
			// The whole GIF is built in memory and written to the file in one go after
			// encoder.finish().
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GifEncoder encoder = new GifEncoder();
			encoder.setRepeat(0);
			encoder.setFrameRate(8);
			encoder.setQuality(2);
			encoder.start(bos);
			for (int i = 0;i < nCount;i+=nStep)
			{
				nProgress = 50 + i*50 / nCount;
				String strFrame = Utils.OUT_FOLDER_PATH + String.format("/%s%d.jpg", "frame", i);
				File file = new File(strFrame);
				// Indices with no file are skipped, so gaps in the native output only drop frames.
				if (file.exists())
				{
					Bitmap bmpFrame = BitmapFactory.decodeFile(strFrame);
					Bitmap bmpNew;
					if (mlOuterAct.m_nAngle != 0)
					{
						bmpNew = RotateBitmap(bmpFrame, mlOuterAct.m_nAngle);
						// Only the source is recycled, and only when a rotated copy replaces it;
						// an unrotated frame goes to the encoder as it is.
						bmpFrame.recycle();
					}
					else
					{
						bmpNew = bmpFrame;
					}
					encoder.addFrame(bmpNew);
				}
			}
			encoder.finish();

			try {
				FileOutputStream outStream = new FileOutputStream(strGifName);
				outStream.write(bos.toByteArray());
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Uses the stored "TotalCount_gif" value N as the save number. With N = 4 the GIF becomes
		 * GIF_NAME4.gif, the first existing frame becomes thumb4.jpg, "save_gif4" is set to 1 and
		 * the count becomes 5. Always returns true.
		 */
		boolean RemoveTempFiles(int nCount, String prefix) {

			int nSaveNumber = Utils.getIntValue(mlOuterAct, "TotalCount_gif");
			String strVideoOldName = Utils.OUT_FOLDER_PATH + String.format("/%s.gif", Utils.GIF_NAME);
			String strVideoNewName = Utils.OUT_FOLDER_PATH + String.format("/%s%d.gif", Utils.GIF_NAME, nSaveNumber);
			File file = new File(strVideoOldName);
			if(file.exists())
			{
				file.renameTo(new File(strVideoNewName));
			}

			String strThumb = Utils.OUT_FOLDER_PATH+String.format("/thumb%d.jpg", nSaveNumber);
			boolean bSaveThumb = true;
			// Every index is visited, not just every third, so all frame files are removed apart
			// from the one kept as the thumbnail.
			for (int i = 0; i < nCount; i++) {
				String strRemove = Utils.OUT_FOLDER_PATH + String.format("/%s%d.jpg", prefix, i);
				file = new File(strRemove);
				if(file.exists())
				{
					if(bSaveThumb)
					{
						File thumbfile = new File(strThumb);
						file.renameTo(thumbfile);
						bSaveThumb = false;
					}
					else {
						file.delete();
					}
				}
			}
			Utils.putIntValue(mlOuterAct, "save_gif"+(nSaveNumber), 1);
			nSaveNumber++;
			Utils.putIntValue(mlOuterAct, "TotalCount_gif", nSaveNumber);

			return true;

		}

	}



	void getFrames(String strVideoPath) {
		File videoFile = new File(strVideoPath);
		if (videoFile.exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(this, Uri.fromFile(videoFile));
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The metadata duration is in ms; clips shorter than 1000 ms are not converted, and
			// longer ones pass whole seconds, so 2500 ms becomes 2.
			long timeInMillisec = Long.parseLong(time);
			if (timeInMillisec >= 1000) {
				DumpFrameTask task = new DumpFrameTask(this, (int) (timeInMillisec / 1000), strVideoPath);
				task.execute();
				return;
			}
		}
		// Missing files and short clips end here: the controls that Next disabled are given back.
		m_runningReverse = false;
		m_txtTitle.setText("Edit");
		m_btnBack.setEnabled(true);
		m_btnNext.setEnabled(true);
		m_btnPlay.setEnabled(true);
		m_btnFull.setEnabled(true);
	}

	/**
	 * Called from DumpFrameTask.onPostExecute on the UI thread once the files are in place.
	 */
	public void finishedVideoConvert() {
		gotoGallery();
	}

	public void gotoGallery() {
		startActivity(new Intent(this, GalleryActivity.class));
		// Ends the playback polling thread, as the Back button does.
		m_running = false;
		finish();
	}

	@Override
	public void onBackPressed() {

	}

}
