/*
 * Prints what a user sees after start, without asserting anything. It serves the station from its
 * own files, builds and sets up App, and advances the main looper three simulated seconds. It then
 * reads the genre label, song title and play-button image from whichever screen is current. The
 * genre submenu is built the way the options menu builds it, and each entry is printed with its
 * checked mark. The finally stops the server even when a lookup throws.
 */
package de.weltavex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/**
 * The start: runs the app in Robolectric as a user starts it, against the station stand-in, and
 * prints what the radio screen shows past the splash. Run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Serves the original folder rather than a copy, since this run only reads the files.
		HttpServer station = StationServer.start(StationServer.FILES);
		try {
			App app = Robolectric.buildActivity(App.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

			TextView genre = (TextView) App.currentState.findViewById(R.id.radio_genre_name);
			TextView title = (TextView) App.currentState.findViewById(R.id.song_title);
			ImageButton button = (ImageButton) App.currentState.findViewById(R.id.button_play);
			System.out.println("Screen: " + App.currentState.getClass().getSimpleName());
			System.out.println("Genre label: '" + genre.getText() + "'");
			System.out.println("Song title: '" + title.getText() + "'");
			System.out.println("Button shows pause: "
					+ (shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.btn_pause));

			MenuBuilder menu = new MenuBuilder(app);
			app.onCreateOptionsMenu(menu);
			app.onPrepareOptionsMenu(menu);
			SubMenu genres = menu.findItem(R.id.menu_genre).getSubMenu();
			for (int i = 0; i < genres.size(); i++) {
				MenuItem item = genres.getItem(i);
				System.out.println("Genre menu: " + item.getTitle() + (item.isChecked() ? " (checked)" : ""));
			}
		} finally {
			station.stop(0);
		}
	}
}
