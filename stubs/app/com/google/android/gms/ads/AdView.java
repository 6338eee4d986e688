/*
 * Stand-in for the ad service's AdView: a plain empty view that shows no ads, so that the layouts
 * that hold it and the app's loadAd calls run without the ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// No ad service here: nothing is loaded.
	}
}
