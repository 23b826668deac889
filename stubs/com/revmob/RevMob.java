// Stand-in for RevMob's ad session: there is no ad network here, so the session never starts.
package com.revmob;

import android.app.Activity;

public class RevMob {

	public static RevMob startWithListener(Activity activity, RevMobAdsListener listener) {
		listener.onRevMobSessionNotStarted("no ad network");
		return new RevMob();
	}

	public void showFullscreen(Activity activity) {
	}
}
