// Stand-in for the ad service view com.google.ads.AdView: shows a plain local banner (no network, no
// fetched images) and, after loadAd, tells its listener on the main looper that an ad arrived.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.rgb(32, 64, 128));
		TextView text = new TextView(activity);
		text.setText("Ad");
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams((int) (adSize.getWidth() * density),
				(int) (adSize.getHeight() * density));
		params.addRule(CENTER_IN_PARENT);
		addView(text, params);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	// A destroyed ad tells its listener nothing more.
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	public void loadAd(AdRequest request) {
		// The ad "arrives" on a later turn of the main looper, so a listener set after loadAd hears it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onReceiveAd(AdView.this);
				}
			}
		});
	}
}
