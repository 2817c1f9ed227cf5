/*
 * Drives the app end to end under Robolectric against a local station server. Before each test the
 * station's files are copied to a temporary folder, so a test can delete or rewrite them, and the
 * server is started on that copy; after each test it is stopped. launch builds and sets up App,
 * then advances the main looper's simulated clock so queued and delayed work runs. The helpers
 * reach into the radio screen, the player and the looper's message queue, some by reflection, to
 * read what a user would see and hear.
 */
package de.weltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import de.weltavex.states.Statefacebook;
import de.weltavex.states.Stateinfo;
import de.weltavex.states.Stateistanbul;
import de.weltavex.states.Stateradio;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/**
 * The app's jobs, each started as a user starts the app: against a copy of the station
 * stand-in's files, past the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * The first stream in the station's list, played at start and expected as the player's data
	 * source.
	 */
	private static final String FIRST_URL = "http://fm.radio-station.example/live/fm.mp3";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The per-test copy of the station files that tests change to simulate station failures and
	 * new titles.
	 */
	private Path files;
	private HttpServer station;
	/**
	 * Kept so a test can drive the activity through pause, stop and destroy.
	 */
	private ActivityController<App> controller;
	private App app;

	@Before
	public void startStation() throws IOException {
		files = folder.getRoot().toPath();
		// Files.walk yields each directory before its contents, so every folder exists before
		// files are copied into it. The root maps to files itself, which createDirectories accepts
		// because it already exists.
		try (Stream<Path> paths = Files.walk(StationServer.FILES)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path copy = files.resolve(StationServer.FILES.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(path, copy);
				}
			}
		}
		// start also points the JVM's http proxy settings at this server, so the app's station
		// urls are answered from the copy.
		station = StationServer.start(files);
	}

	@After
	public void stopStation() {
		station.stop(0);
	}

	private void launch() {
		// Three simulated seconds are what the start assertions rely on. launch(1) is used where
		// the splash need not have ended yet.
		launch(3);
	}

	private void launch(int seconds) {
		controller = Robolectric.buildActivity(App.class).setup();
		app = controller.get();
		idle(seconds);
	}

	private static void idle(int seconds) {
		// idleFor moves the simulated clock forward and runs every main-looper message due by
		// then, so delayed posts such as title reloads fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private Stateradio radio() {
		// The radio screen is an embedded activity of App's LocalActivityManager, looked up by the
		// id it was started under.
		return (Stateradio) app.getLocalActivityManager().getActivity("Stateradio");
	}

	private String text(int id) {
		return ((TextView) radio().findViewById(id)).getText().toString();
	}

	private boolean buttonShowsPause() {
		ImageButton button = (ImageButton) radio().findViewById(R.id.button_play);
		// The image is identified by the resource it was created from, since a drawable carries no
		// id of its own.
		return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.btn_pause;
	}

	private MediaPlayer mediaPlayer() {
		// mediaPlayer is a private field of app.player, read by reflection.
		return ReflectionHelpers.getField(app.player, "mediaPlayer");
	}

	private String playing() {
		assertTrue(app.player.isPlaying());
		// Returns the url handed to setDataSource, taken from the shadow's DataSource after
		// asserting that playback runs.
		return ReflectionHelpers.getField(shadowOf(mediaPlayer()).getDataSource(), "dataSource");
	}

	private int pendingTitleReloads() {
		int count = 0;
		// Walks the main queue's private linked list of pending messages, counting those for
		// app.handler whose what is reload_titles. A count of exactly 1 shows that no second
		// reload loop was started.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			if (m.getTarget() == app.handler && m.what == C.command.reload_titles) {
				count++;
			}
		}
		return count;
	}

	private MenuBuilder menu() {
		// A fresh menu passed through both callbacks gives the menu as it would open now, with the
		// enabled and checked states set when it is prepared.
		MenuBuilder menu = new MenuBuilder(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void choose(MenuItem item) {
		// Delivers the item the way the options panel does; the idle second lets the chosen screen
		// or stream load.
		app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle(1);
	}

	private void assertDialog(int title, int message) {
		// Reads the most recent dialog Robolectric recorded, which must still be showing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void startPlaysTheFirstStreamWithItsSongTitle() {
		launch();

		assertTrue(App.currentState instanceof Stateradio);
		assertEquals(View.GONE, radio().findViewById(R.id.SplashScreen).getVisibility());
		assertEquals(FIRST_URL, playing());
		assertEquals("Sezen Aksu - Firuze", text(R.id.song_title));
		assertTrue(buttonShowsPause());

		// Tearing the activity down must stop playback and leave no title reload queued.
		controller.pause().stop().destroy();
		assertFalse(app.player.isPlaying());
		assertFalse(app.handler.hasMessages(C.command.reload_titles));
	}

	@Test
	public void anUnreachableStreamListShowsTheConnectionErrorAndPlayTriesAgain() throws IOException {
		Path setup = files.resolve("fm/iphone/xml/setup.xml");
		byte[] streams = Files.readAllBytes(setup);
		// Without the stream list the station answers 404, so loading the list fails during
		// launch.
		Files.delete(setup);
		launch();

		assertDialog(R.string.DialogErrorTitle, R.string.DialogErrorText_Connection);
		assertTrue(App.currentState instanceof Stateradio);
		assertEquals(View.GONE, radio().findViewById(R.id.SplashScreen).getVisibility());
		assertFalse(buttonShowsPause());
		// One title reload is still queued even though no stream plays.
		assertEquals(1, pendingTitleReloads());

		// With the list restored, the retry through the play button succeeds. The reload count
		// staying at 1 shows that the retry does not queue a second reload.
		Files.write(setup, streams);
		radio().findViewById(R.id.button_play).performClick();
		idle(1);
		assertEquals(FIRST_URL, playing());
		assertEquals(1, pendingTitleReloads());
	}

	@Test
	public void theWebScreensOpenFromTheMenuWithTheirPages() {
		launch(1);
		// Each row gives the menu item's id, the screen class it must open and the page url that
		// screen must load.
		Object[][] screens = {
				{R.id.menu_istanbul, Stateistanbul.class, C.url.page_istanbul},
				{R.id.menu_facebook, Statefacebook.class, C.url.page_facebook},
				{R.id.menu_info, Stateinfo.class, C.url.page_info}};
		for (Object[] screen : screens) {
			choose(menu().findItem((Integer) screen[0]));

			assertEquals(screen[1], App.currentState.getClass());
			WebView webview = (WebView) App.currentState.findViewById(R.id.webview);
			assertEquals(screen[2], shadowOf(webview).getLastLoadedUrl());
			assertTrue(shadowOf(webview).getWebViewClient() != null);
			MenuBuilder menu = menu();
			// The current screen's own menu item is disabled, and radio stays available to go
			// back.
			assertFalse(menu.findItem((Integer) screen[0]).isEnabled());
			assertTrue(menu.findItem(R.id.menu_radio).isEnabled());
		}
		// The splash ended while a web screen was shown.
		choose(menu().findItem(R.id.menu_radio));
		assertEquals(View.GONE, radio().findViewById(R.id.SplashScreen).getVisibility());
		assertEquals(FIRST_URL, playing());
	}

	@Test
	public void belowSdk8TheStreamPlaysThroughTheProxy() throws IOException {
		// Written to /live/fm.mp3, the path of FIRST_URL, so the station serves it when the proxy
		// fetches that url.
		byte[] stream = "ID3 a stream's first bytes".getBytes(StandardCharsets.ISO_8859_1);
		Files.createDirectories(files.resolve("live"));
		Files.write(files.resolve("live/fm.mp3"), stream);
		String sdk = Build.VERSION.SDK;
		// SDK is a static String field, so it is set by reflection. The finally restores it even
		// if launch fails, so later tests run at the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "7");
		try {
			launch();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		}

		String url = playing();
		// The player gets the proxy url: loopback host, the proxy's port, then the whole station
		// url as the path.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/" + FIRST_URL));
		// For a missing file the station answers 404, the proxy's fetch throws, and the proxy
		// closes the connection without sending a status line, which openStream reports as an
		// IOException.
		try (InputStream in = new URL(url.replace("fm.mp3", "missing.mp3")).openStream()) {
			fail("a stream the station does not hold is relayed");
		} catch (IOException expected) {
		}
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(new String(stream, StandardCharsets.ISO_8859_1),
					new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void thePlayButtonStopsAndPlaysAgain() {
		launch();
		View button = radio().findViewById(R.id.button_play);

		button.performClick();
		idle(1);
		assertFalse(app.player.isPlaying());
		assertFalse(buttonShowsPause());
		// Stopping also clears the song title.
		assertEquals("", text(R.id.song_title));

		button.performClick();
		// The progress dialog shows between the click and the start of the stream, and the next
		// idle dismisses it.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		idle(1);
		assertFalse(loading.isShowing());
		assertEquals(FIRST_URL, playing());
		assertTrue(buttonShowsPause());
		assertEquals("Sezen Aksu - Firuze", text(R.id.song_title));
	}

	@Test
	public void theGenreMenuListsTheStreamsAndPlaysTheChosenOne() {
		launch();
		// Leaves the radio screen first, so choosing a genre must also bring the radio screen
		// back.
		choose(menu().findItem(R.id.menu_info));

		SubMenu genres = menu().findItem(R.id.menu_genre).getSubMenu();
		String[] names = {"Radio Station FM", "Turkish Rock", "Pop and Dance", "Slow Beats"};
		assertEquals(names.length, genres.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], genres.getItem(i).getTitle().toString());
			// Only the first genre, the one playing since start, is checked.
			assertEquals(i == 0, genres.getItem(i).isChecked());
		}
		choose(genres.getItem(2));

		assertTrue(App.currentState instanceof Stateradio);
		assertEquals("http://fm.radio-station.example/live/pop.mp3", playing());
		assertEquals("pop & dance", text(R.id.radio_genre_name));
		assertEquals("Tarkan - Simarik", text(R.id.song_title));
		assertTrue(menu().findItem(R.id.menu_genre).getSubMenu().getItem(2).isChecked());
	}

	@Test
	public void songTitlesReloadEveryTenSeconds() throws IOException {
		launch();
		Path titles = files.resolve("titles.xml");
		// The new title is written only after launch, so only a reload can show it.
		Files.write(titles, new String(Files.readAllBytes(titles), StandardCharsets.UTF_8)
				.replace("Sezen Aksu - Firuze", "Sezen Aksu - Gidiyorum").getBytes(StandardCharsets.UTF_8));

		// Launch's three seconds plus five make eight, still short of a reload ten seconds after
		// the first load. Five more make thirteen, which is past it.
		idle(5);
		assertEquals("Sezen Aksu - Firuze", text(R.id.song_title));
		idle(5);
		assertEquals("Sezen Aksu - Gidiyorum", text(R.id.song_title));
	}

	@Test
	public void theSeekBarAndVolumeKeysSetTheMusicVolume() {
		launch();
		AudioManager audio = (AudioManager) radio().getSystemService(Context.AUDIO_SERVICE);
		SeekBar seekBar = (SeekBar) radio().findViewById(R.id.seekbar);

		// Moving the seek bar sets the music stream volume.
		seekBar.setProgress(5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// App handles the volume keys, stepping the volume by one and moving the seek bar with it:
		// 5 to 6, then back to 5.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, seekBar.getProgress());
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, seekBar.getProgress());
		// The radio screen does not consume other keys.
		assertFalse(radio().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void aRingingCallStopsPlaybackUntilItEnds() {
		launch();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// Each call state change is given a simulated second to be handled before playback is
		// checked.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(1);
		assertFalse(app.player.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(1);
		assertEquals(FIRST_URL, playing());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		idle(1);
		assertFalse(app.player.isPlaying());
	}

	@Test
	public void theBackKeyAsksBeforeExiting() {
		launch();

		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertDialog(R.string.ExitDialogTitle, R.string.ExitDialogText);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing the negative button only dismisses the dialog: the app does not finish, and the
		// stream keeps playing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(1);

		assertFalse(dialog.isShowing());
		assertFalse(app.isFinishing());
		assertTrue(app.player.isPlaying());
	}

	@Test
	public void playerErrorsShowTheirDialogAndStop() {
		launch();
		// Simulates the server dropping the stream during play, which must bring up the streaming
		// error.
		shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(1);
		assertDialog(R.string.DialogErrorTitle, R.string.DialogErrorText_Streaming);
		assertFalse(buttonShowsPause());

		// Makes setDataSource throw for FIRST_URL, so the retry fails while the player is being
		// set up and shows the init error instead.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(FIRST_URL)), new IOException("refused"));
		radio().findViewById(R.id.button_play).performClick();
		idle(1);
		assertDialog(R.string.DialogErrorTitle, R.string.DialogErrorText_InitPlayer);
		assertFalse(buttonShowsPause());
		assertFalse(app.player.isPlaying());
	}

	@Test
	public void applicationKeepsSettingsAndOpensUrls() {
		launch();

		Application.setInt("volume", 7);
		Application.setBool("autoplay", true);
		Application.setString("genre", "pop");
		assertEquals(7, Application.getInt("volume"));
		assertTrue(Application.getBool("autoplay"));
		assertEquals("pop", Application.getString("genre"));
		// Keys that were never written read back as each type's default.
		assertEquals(0, Application.getInt("never set"));
		assertFalse(Application.getBool("never set"));
		assertEquals("", Application.getString("never set"));

		// openURL hands the page to another app through an ACTION_VIEW intent instead of a web
		// screen.
		Application.openURL(C.url.page_info);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(C.url.page_info), intent.getData());
	}

	@Test
	public void theUserAgentNamesVersionSdkAndDisplay() {
		launch();

		assertEquals("RadioStationFM v:1.0/1 os:35 screen:320x470", Application.userAgent);
	}
}
