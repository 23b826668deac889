/*
 * Shows the saved GIFs in a grid and handles the overlay actions: playing a GIF in a WebView
 * layer, sharing it through a chooser, or removing it after confirmation. onCreate loads the slot
 * list from Utils into a GalleryAdapter, wires the grid and the back button, and then calls
 * initVideoView. initVideoView must run before playVideo, because it looks up the player layer and
 * the WebView. Removal goes through Utils, and then refreshVideoList refills the list the adapter
 * shares and redraws the grid. Two interstitial ad sources start on creation, and each shows its
 * ad as soon as it is ready.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import Adapters.GalleryAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;

public class GalleryActivity extends Activity {

	
	GridView m_gridCanvas;

	public GalleryActivity instance;
    GalleryAdapter m_galleryAdapter;
    
    private InterstitialAd interstitial;
    
    InterstitialAd mInterstitialAd;
    Activity currentActivity;
    RevMob revmob;
    
    /**
     * Tapping a cell only reveals its overlay; the overlay's buttons then call back into this
     * activity. The holder comes from the tag that GalleryAdapter.getView sets.
     */
    private AdapterView.OnItemClickListener CellClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GalleryAdapter.CellViewHolder viewHolder = (GalleryAdapter.CellViewHolder)view.getTag();					
			viewHolder.canvasOption.setVisibility(View.VISIBLE);
			
		}
	};
	
	FrameLayout back_player;
	Button m_btnClose;
	WebView m_webView;
	boolean m_running = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallary);

        AdRequest adRequest = new AdRequest.Builder().build();
        // Prepare an interstitial ad and request it
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitial.loadAd(adRequest);
        
        // Shows the ad as soon as it has loaded, so the interstitial appears without any user
        // action.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }
        });
        
        currentActivity = this;
        //RevMob
        revmob = RevMob.startWithListener(currentActivity, new RevMobAdsListener() {
        	@Override
        	public void onRevMobSessionStarted() {
        		toastOnUiThread("RevMob session is started, showing fullscreen...");
        		revmob.showFullscreen(currentActivity);
            }

            @Override
            public void onRevMobSessionNotStarted(String message) {
                toastOnUiThread("RevMob session failed to start");
            }
        });
        
		instance = this;
		m_gridCanvas = (GridView)findViewById(R.id.canvas_grid);
		m_galleryAdapter = new GalleryAdapter(this, Utils.getVideoList(this));
        m_gridCanvas.setAdapter(m_galleryAdapter);
        m_gridCanvas.setOnItemClickListener(CellClickListener);
        
        
        Button btnHome = (Button)findViewById(R.id.id_back);
        btnHome.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(instance, MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity instead of stacking a new one on
				// top, and finish removes the gallery.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				
			}
		});
		
		initVideoView();
	}


	public void displayInterstitial() {

	    if (interstitial.isLoaded()) {
	       interstitial.show();
	    }	  
    }
	
	void toastOnUiThread(final String message) 
    {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
    }
    
    /**
     * getVideoList clears and refills the static list the adapter already holds and returns that
     * same list, so its return value is not needed here.
     */
    public void refreshVideoList()
    {
    	Utils.getVideoList(this);
        m_galleryAdapter.refreshVideos();    	
    }
	
    /**
     * For slot 3 this builds OUT_FOLDER_PATH + "/mygif3.gif" using the current GIF_NAME. The
     * player layer is made visible before the image is loaded into it.
     */
    public void playVideo(int nIndex)
	{
		String strVideoNewName = Utils.OUT_FOLDER_PATH + String.format("/%s%d.gif", Utils.GIF_NAME, nIndex);
		back_player.setVisibility(View.VISIBLE);
		
		playVideo(strVideoNewName);
	}
	
	public void shareVideo(int nIndex)
	{
		String strVideoNewName = Utils.OUT_FOLDER_PATH + String.format("/%s%d.gif", Utils.GIF_NAME, nIndex);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/gif");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Video To GIF");
		shareIntent.putExtra(Intent.EXTRA_TITLE, "Video To GIF");
		Uri photoUri = Uri.parse("file://" + strVideoNewName);
		shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
		startActivity(Intent.createChooser(shareIntent, "Share GIF"));
	}
	
	
	public void removeVideo(int nIndex)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm");
		builder.setMessage("Do you want to remove this gif file?");
		// Only YES touches storage: it clears the slot's flag and deletes the slot's files, then
		// refreshes the grid so the cell disappears.
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	Utils.removeVideo(GalleryActivity.this, nIndex);
		    	refreshVideoList();
		    	dialog.dismiss();
		    }
		});
		
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();	    
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Sets the player fields that playVideo and the close button use. Closing only hides the
	 * layer, so the WebView keeps its page until the next play.
	 */
	void initVideoView() {
		back_player = (FrameLayout) findViewById(R.id.video);
		m_btnClose = (Button) findViewById(R.id.btn_close);
		m_webView = (WebView) findViewById(R.id.webView);
		m_btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back_player.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Converts milliseconds to minutes and seconds within the hour. For example, 125000 becomes
	 * 125 s, which splits into 0 h, 2 min and 5 s and gives "02:05".
	 */
	String getFormattedTime(int nDuration) {
		nDuration = nDuration/1000;
		int nHour = nDuration/3600;
		int nMinute = nDuration / 60 - nHour * 60;
		int nSecond = nDuration - nHour * 3600 - nMinute*60;

		return String.format("%02d:%02d", nMinute, nSecond);
	}
	
	void playVideo(String strPath)
	{
	    // The GIF is shown through an img tag so that the WebView plays its animation. The left
	    // and top 50% offsets move the image's corner toward the middle, and translate(-50%, -50%)
	    // pulls it back by half its own size.
	    String fileName = "file:///"+strPath;
	    String html = "<img style = \"left:50%; right:50%; top:50%; bottom:50%;"+
                "transform: translate(-50%, -50%); position:relative;\""
                +" src=\""+fileName+"\">";
	    
	    // The page needs no base URL, because the image src is already an absolute file URL.
	    m_webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
	}
	
}
