// Stand-in for the ad service type com.google.ads.Ad (an ad that can be loaded; no network).
package com.google.ads;

public interface Ad {
	void loadAd(AdRequest request);

	void setAdListener(AdListener listener);
}
