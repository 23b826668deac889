// Stand-in for RevMob's session listener: ad services are not rebuilt here.
package com.revmob;

public interface RevMobAdsListener {
	void onRevMobSessionStarted();

	void onRevMobSessionNotStarted(String message);
}
