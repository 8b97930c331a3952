/*
 * Builds a banner AdView and a close image from the activity given to setActivity, so setActivity
 * must be called before InitView. InitView prepares the right-aligned layout params, starts the ad
 * request and adds the ad. When an ad arrives, onReceiveAd adds the close image using those same
 * params. Each InitView call creates new AdView and ImageView objects, so onClick clears all
 * children before it schedules InitView again.
 */
package auer.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.microemu.android.R;

/**
 * Banner ad host that shows a close image over the ad once an ad arrives. Tapping the close image
 * destroys the ad, clears the view and rebuilds it one second later.
 */
public class ADView extends RelativeLayout implements AdListener,
		OnClickListener {

	/**
	 * Set by setActivity; InitView dereferences it, so it must be non-null before InitView runs.
	 */
	private Activity activity;
	private AdView adView;
	private ImageView imageClose;
	/**
	 * Layout for the close image, pinned to the right edge; built in InitView and reused in
	 * onReceiveAd.
	 */
	private LayoutParams params;

	public ADView(Context context) {
		super(context);
	}

	public ADView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void InitView() {
		imageClose = new ImageView(activity);
		imageClose.setImageResource(R.drawable.closebutton);
		imageClose.setScaleType(ImageView.ScaleType.MATRIX);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER);
		adView = new AdView(activity, AdSize.BANNER,
				activity.getResources().getString(R.string.admob_key));
		imageClose.setOnClickListener(this);

		AdRequest request = new AdRequest();
		adView.loadAd(request);
		adView.setAdListener(this);
		addView(adView,
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {

	}

	@Override
	public void onReceiveAd(Ad ad) {
		try {
			// addView throws if imageClose already has a parent, as when a second ad arrives
			// before the view is cleared. The catch logs this and keeps the close image that is
			// already attached.
			this.addView(imageClose, params);
		} catch (Exception e) {
			Log.d("Ads", "onReceiveAd the adView is Add Layout Before ");
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The old ad is destroyed; after 1000 ms InitView rebuilds both the ad and the close image.
		adView.destroy();
		// Removes the old ad and close image so the next InitView adds fresh children instead of
		// stacking them.
		this.removeAllViewsInLayout();
		this.postDelayed(new Runnable() {

			@Override
			public void run() {

				InitView();

			}
		}, 1000);

	}

}
