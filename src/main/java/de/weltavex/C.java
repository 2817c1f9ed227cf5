/*
 * Constants shared by the app: the User-Agent template, server URLs, handler command codes and the
 * title refresh delay, which App reads while starting up, dispatching messages and reloading
 * titles.
 */
package de.weltavex;

public class C {
	// logging
	public static final boolean log_enabled = false;
	
	public static final String PACKAGE_NAME="de.weltavex";
	
	/**
	 * App.onCreate replaces each $ placeholder, so a 480 by 800 display gives "screen:480x800".
	 */
	public static final String USER_AGENT_FORMAT="RadioStationFM v:$VN/$VC os:$OS screen:$Wx$H";
	
	//
	// App urls
	//
	public static class url {
		public static final String page_info="http://fm.radio-station.example/fm/android/info/";
		public static final String page_facebook="http://touch.facebook.com/example.radio?v=feed";
		public static final String page_istanbul="http://fm.radio-station.example/fm/android/gallery/";
		public static final String song_titles="http://fm.radio-station.example/titles.xml";
		
		public static final String init="http://fm.radio-station.example/fm/iphone/xml/setup.xml";
	}

	/**
	 * These are msg.what values switched on in App.onMessage, so they must stay distinct.
	 */
	public static class command {
		public static final int start_app = 100;
		public static final int reload_titles = 101;
		public static final int remove_splash = 102;
	}

	/**
	 * Delay in milliseconds before loadTitlesFromUrl runs again (10 seconds).
	 */
	public static final int MILLIS_REFRESH_TITLES = 10000;
}
