/*
 * Tests of the main screen, widget, notification, dialogs and channel choice, together with static
 * helpers that SolriLorServiceTest reuses. The helpers read a TextView's text from an activity or
 * a view, query the service's status flag through its binder, start playback and wait for the
 * first song, create a widget and recognise its reset look, and store a channel in the "Info"
 * preferences. Device supplies the real-time looper, the single service instance and the list of
 * MediaPlayers. The expected titles and texts are those of the catalogue that the HTTP server
 * answers from.
 */
package com.solrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrilor.activity.MusicTip;
import com.solrilor.activity.SolriLor;
import com.solrilor.aidl.ISolriLorService;
import com.solrilor.widget.SolriLorWidget;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SolriLorTest {
	/**
	 * The screen may be an Activity or any View, such as a widget root or a dialog's decor view.
	 * Anything else, or an id that is not a TextView, throws ClassCastException.
	 */
	static String text(Object screen, int id) {
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * Calls onBind on Device.service directly and casts the result, so no ServiceConnection is
	 * involved. The service must already exist from an earlier launch or bind. In these tests 0
	 * means stopped and 2 playing. RemoteException is rethrown unchecked so the call works inside
	 * runUntil lambdas.
	 */
	static int status() {
		try {
			return ((ISolriLorService) Device.service.onBind(null)).statusFlag();
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns once the first song's title shows, up to ten seconds for the playlist fetch and the
	 * two-second open.
	 */
	static Activity play() {
		Activity screen = Device.launch();
		screen.findViewById(R.id.startBtn).performClick();
		assertTrue(Device.runUntil(() -> text(screen, R.id.title).equals("山间小路"), 10000));
		return screen;
	}

	static boolean playVisible(Activity screen) {
		return screen.findViewById(R.id.startBtn).getVisibility() == View.VISIBLE;
	}

	/**
	 * Device.Widgets posts each widget update to the main looper, so the 100 ms run applies them
	 * before the views are read.
	 */
	static View widget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(SolriLorWidget.class, R.layout.widget_layout);
		Device.runUntil(() -> false, 100);
		return widgets.getViewFor(id);
	}

	/**
	 * The reset look is the placeholder title and artist texts plus a picture built from
	 * R.drawable.cd_case.
	 */
	static boolean widgetReset(View widget) {
		return text(widget, R.id.w_title).equals("歌名") && text(widget, R.id.w_artist).equals("演唱者")
				&& shadowOf(((ImageView) widget.findViewById(R.id.w_picture)).getDrawable()).getCreatedFromResId() == R.drawable.cd_case;
	}

	/**
	 * commit writes synchronously, so the value is stored before a following launch reads it.
	 */
	static void saveChannel(int channel) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Info", 0).edit().putInt("old_currentChannel", channel).commit();
	}

	@Test
	public void launchShowsChannelsWithTheSavedOneSelected() {
		saveChannel(5);
		Spinner channels = (Spinner) Device.launch().findViewById(R.id.mSpinner);
		assertEquals(26, channels.getCount());
		assertEquals("华语", channels.getItemAtPosition(0));
		// Saved index 5 must come back as the spinner's selection, here the sixth of 26 channels.
		assertEquals("粤语", channels.getSelectedItem());
		// Proves Device.service() built a new service for this test's application instead of
		// keeping one from an earlier test.
		assertSame(RuntimeEnvironment.getApplication(), Device.service.getApplication());
	}

	@Test
	public void playShowsTheChannelsFirstSong() {
		Activity screen = play();
		assertEquals("林小雨", text(screen, R.id.artist));
		assertEquals("山间", text(screen, R.id.albumtitle));
		assertEquals("晨光唱片", text(screen, R.id.company));
		assertEquals("2009", text(screen, R.id.public_time));
		ImageView cover = (ImageView) screen.findViewById(R.id.picture);
		assertTrue(Device.runUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == 180, 5000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.stopBtn).getVisibility());
		assertFalse(playVisible(screen));
		List<Notification> shown = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one notification, with a ticker of artist, a dash, then title.
		assertEquals(1, shown.size());
		assertEquals("林小雨-山间小路", shown.get(0).tickerText);
	}

	@Test
	public void nextPlaysTheNextSongAndPastTheEndFetchesTheChannelAgain() {
		Activity screen = play();
		screen.findViewById(R.id.nextSong).performClick();
		assertTrue(Device.runUntil(() -> text(screen, R.id.title).equals("海边的风"), 10000));
		screen.findViewById(R.id.nextSong).performClick();
		// A second next after the last song brings the first title back.
		assertTrue(Device.runUntil(() -> text(screen, R.id.title).equals("山间小路"), 10000));
		// One sounding player with held() of 1 shows that every earlier player was released.
		assertTrue(Device.runUntil(() -> Device.sounding() && Device.held() == 1, 5000));
	}

	@Test
	public void stopStopsResetsTheWidgetAndShowsPlay() {
		View widget = widget();
		Activity screen = play();
		// Waiting until the widget shows the song makes the later reset check prove that stop
		// reset it.
		assertTrue(Device.runUntil(() -> !widgetReset(widget), 5000));
		screen.findViewById(R.id.stopBtn).performClick();
		assertTrue(Device.runUntil(() -> playVisible(screen) && widgetReset(widget), 5000));
		assertEquals(0, status());
		assertFalse(Device.sounding());
		assertTrue(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// Starting again after a stop checks that playback can resume, reaching status 2.
		screen.findViewById(R.id.startBtn).performClick();
		assertTrue(Device.runUntil(() -> status() == 2, 10000));
		screen.findViewById(R.id.stopBtn).performClick();
		assertTrue(Device.runUntil(() -> status() == 0 && !Device.sounding(), 5000));
	}

	@Test
	public void powerStopsAndClosesTheScreen() {
		Activity screen = play();
		screen.findViewById(R.id.powerIm).performClick();
		// Finishing is checked with no wait, so power closes the screen synchronously.
		assertTrue(screen.isFinishing());
		assertTrue(Device.runUntil(() -> status() == 0 && !Device.sounding(), 5000));
		// A fresh widget's next button restarts playback with the screen closed.
		widget().findViewById(R.id.w_next).performClick();
		assertTrue(Device.runUntil(() -> status() == 2, 10000));
		// runUntil returning false means the closed screen's title stayed on the first song for
		// two seconds.
		assertFalse(Device.runUntil(() -> !text(screen, R.id.title).equals("山间小路"), 2000));
	}

	@Test
	public void choosingAChannelSavesItAndPlaysIt() {
		Activity screen = play();
		((Spinner) screen.findViewById(R.id.mSpinner)).setSelection(1);
		assertTrue(Device.runUntil(() -> text(screen, R.id.title).equals("Northern Lights"), 10000));
		// The spinner position is saved under the key that launch reads back.
		assertEquals(1, screen.getSharedPreferences("Info", 0).getInt("old_currentChannel", 0));
	}

	@Test
	public void clickingTheCoverShowsTheAlbumSummary() {
		Activity screen = play();
		screen.findViewById(R.id.picture).performClick();
		// Both the dialog and its summary view must exist, since the dialog can be found before
		// its content is filled.
		assertTrue(Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.summary) != null, 5000));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tip.isShowing());
		assertEquals("林小雨的第一张专辑，写山里的晨雾和小路。", text(tip.getWindow().getDecorView(), R.id.summary));
	}

	@Test
	public void clickingTheCoverWhileNothingPlaysShowsNoTip() {
		Activity screen = Device.launch();
		screen.findViewById(R.id.picture).performClick();
		// A condition that is never true just runs the looper 500 ms, time for any posted dialog
		// to show.
		Device.runUntil(() -> false, 500);
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	@Test
	public void musicTipScreenShowsTheAlbumSummaryEvenWhenItConnectsSlowly() {
		play();
		// onServiceConnected for MusicTip's bind is delayed by 1.5 s. The value is reset right
		// after setup so later binds are immediate.
		Device.bindMillis = 1500;
		ActivityController<MusicTip> tip = Robolectric.buildActivity(MusicTip.class,
				new Intent(RuntimeEnvironment.getApplication(), MusicTip.class)).setup();
		Device.bindMillis = 0;
		assertTrue(Device.runUntil(() -> text(tip.get(), R.id.summary).equals("林小雨的第一张专辑，写山里的晨雾和小路。"), 5000));
		// Whichever dialog was shown last must be closed once the summary is in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tip.destroy();
		// Destroying the activity must unbind exactly one connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void cancellingTheWaitStopsTheService() {
		View widget = widget();
		SolriLor screen = (SolriLor) Device.launch();
		screen.findViewById(R.id.startBtn).performClick();
		// dialog is a field of SolriLor read directly, shown while the first song loads.
		assertTrue(Device.runUntil(() -> screen.dialog != null && screen.dialog.isShowing(), 5000));
		screen.dialog.cancel();
		// isStoppedBySelf is true only after the service called stopSelf.
		assertTrue(Device.runUntil(() -> shadowOf(Device.service).isStoppedBySelf(), 5000));
		assertEquals(0, status());
		assertTrue(Device.runUntil(() -> widgetReset(widget), 1000));
	}

	@Test
	public void backAsksBeforeClosing() {
		Activity screen = Device.launch();
		// Only ACTION_DOWN is sent, and the dialog is read at once, so it must show synchronously.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出程序", shadowOf(ask).getTitle());
		assertEquals("是否退出程序", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button must leave the screen open; a false result after 500 ms proves it.
		assertFalse(Device.runUntil(screen::isFinishing, 500));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Device.runUntil(screen::isFinishing, 500));
	}

	@Test
	public void aChannelWithoutSongsShowsTheServerFault() {
		saveChannel(2);
		Activity screen = Device.launch();
		screen.findViewById(R.id.startBtn).performClick();
		// With channel 2 saved, start must end in the server-fault toast and the play button
		// again.
		assertTrue(Device.runUntil(() -> "对不起,服务器链接故障请检查完网络后重试".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(Device.runUntil(() -> status() == 0 && playVisible(screen), 5000));
	}
}
