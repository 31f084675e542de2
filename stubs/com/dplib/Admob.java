package com.dplib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's banner helper, which is not rebuilt here: each call returns a new
 * plain View, which takes no room, and touches no network.
 */
public class Admob {

	public View getBannerAd(Activity activity, String bannerId) {
		View banner = new View(activity);
		banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		return banner;
	}
}
