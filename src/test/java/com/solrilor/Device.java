package com.solrilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.solrilor.service.SolriLorService;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * Stand-in for the Android device under Robolectric, and nothing more: it brings the real SolriLorService up the
 * first time something binds or starts it, runs the main looper in real time, opens any media stream (a moment
 * long, a minute of sound) and updates each widget of a provider, as a device does.
 */
public class Device {
	/**
	 * Every stream the device opens reports this length, so idling the main looper this long
	 * brings a song to its end.
	 */
	public static final int SONG_MILLIS = 60000;
	/**
	 * Opening a stream blocks for this long. The 10-second waits in the tests allow for it.
	 */
	static final int OPEN_MILLIS = 2000;
	/** How long a binding takes to connect; a slow device or a cold start takes over a second. */
	static long bindMillis = 0;
	/**
	 * This is rebuilt whenever the application changes, so each test gets its own service.
	 */
	static SolriLorService service;
	static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** Starts the app as a launcher does, and lets it run a moment. */
	public static Activity launch() {
		return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solrilor"));
	}

	/** Opens the activity that the intent names. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(c, intent).setup().get();
			runUntil(() -> false, 100);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Runs the main looper in real time until the condition holds or the time is over; tells whether it holds. */
	public static boolean runUntil(BooleanSupplier condition, long millis) {
		// The condition is checked before any idling, so a condition that already holds returns
		// true without running the looper. With () -> false this just runs the device for the
		// given time.
		long start = System.currentTimeMillis(), last = start;
		while (!condition.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now - start > millis)
				return false;
			// Idling by the real time passed since the last pass makes posted delays, such as
			// bindMillis, fire as they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as if the time were over.
				return false;
			}
		}
		return true;
	}

	/** Whether any MediaPlayer of the app makes sound. */
	public static boolean sounding() {
		for (MediaPlayer p : new ArrayList<MediaPlayer>(players))
			if (p.isPlaying())
				return true;
		return false;
	}

	/** How many MediaPlayers of the app still hold their resources (are not released). */
	public static long held() {
		// ShadowMediaPlayer reaches END only through release(), so this counts players that were
		// never released.
		return new ArrayList<MediaPlayer>(players).stream().filter(p -> shadowOf(p).getState() != ShadowMediaPlayer.State.END).count();
	}

	static boolean stubAnswers() {
		// This is true once something answers on port 80 under that name.
		try (Socket s = new Socket("douban.fm", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static SolriLorService service() {
		if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
			// Players from an earlier application are dropped, so sounding() and held() count only
			// this service's players.
			players.clear();
			// This waits up to 20 s for the server, but builds the service even if nothing
			// answers.
			runUntil(Device::stubAnswers, 20000);
			// The listeners are set before the service is built, so its first player is counted
			// and opens like every other.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
			ShadowMediaPlayer.setMediaInfoProvider(source -> {
				try {
					Thread.sleep(OPEN_MILLIS);
				} catch (InterruptedException e) {
				}
				return new MediaInfo(SONG_MILLIS, 0);
			});
			// Only create() runs here. Binding and starting reach the service through the shadow
			// below.
			service = Robolectric.buildService(SolriLorService.class).create().get();
		}
		return service;
	}

	@Implements(className = "android.app.ContextImpl")
	public static class Context extends ShadowContextImpl {
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			validateServiceIntent(intent);
			// The connection arrives on the main looper after bindMillis, so it comes only while
			// the looper runs. The service is built on the first bind.
			new Handler(Looper.getMainLooper()).postDelayed(() -> connection.onServiceConnected(
					new ComponentName(service(), SolriLorService.class), service().onBind(intent)), bindMillis);
			return true;
		}

		@Implementation
		protected ComponentName startService(Intent intent) {
			validateServiceIntent(intent);
			// Every start passes flags 0 and start id 1.
			new Handler(Looper.getMainLooper()).post(() -> service().onStartCommand(intent, 0, 1));
			return intent.getComponent();
		}
	}

	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The update is posted, so widget views change only when the main looper runs, as on a
			// device.
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
		}
	}
}
