/*
 * Takes the place of the app's Application under Robolectric. onCreate runs the app's own setup
 * first and then fills two gaps in the host, and onTerminate is left empty.
 */
package de.weltavex;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's host setup for the app, picked up by its name in place of Application. It supplies
 * only what the host lacks.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		// Runs first, so the patches below are applied after the app's own startup.
		super.onCreate();
		// LocalActivityManager.startActivity asks this flag of a package manager that Robolectric
		// does not provide.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS",
				new CustomFeatureFlags((flag, defaultValue) -> false));
		// Robolectric prepares a data source only when it has media info for it: a day-long stream
		// that is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
	}

	/**
	 * Robolectric calls this after every test, which a device never does; Application's
	 * System.exit(0) there would end the test run.
	 */
	@Override
	public void onTerminate() {
	}
}
