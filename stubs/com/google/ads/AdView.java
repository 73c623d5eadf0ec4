// Stand-in for the AdMob SDK's banner: no ad service is reached; loadAd shows a plain placeholder.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The request is ignored and the placeholder appears at once, unlike the AdMob banner, which
	 * loads its ad in the background.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}
