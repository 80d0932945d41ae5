package com.selsaria.viewerplus.core;

import android.content.Context;

public class LogfilesManager {
	private Context mContext;

	/**
	 * Package-private, so only classes in com.selsaria.viewerplus.core can create it.
	 */
	LogfilesManager(Context context) {
		mContext = context;
	}
}
