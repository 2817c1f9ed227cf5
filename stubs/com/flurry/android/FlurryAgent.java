/*
 * Both calls do nothing here, unlike the Flurry SDK, where they open and close an analytics
 * session.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, which is not served here: a session is opened and closed
 * and nothing is reported.
 */
public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
