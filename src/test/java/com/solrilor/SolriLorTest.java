package com.solrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolriLorTest {
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static Activity play() {
		Activity screen = Device.launch();
		screen.findViewById(R.id.startBtn).performClick();
		assertTrue(Device.runUntil(() -> text(screen, R.id.title).equals("山间小路"), 10000));
		return screen;
	}

	@Test
	public void launchShowsChannelsWithTheSavedOneSelected() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Info", 0).edit().putInt("old_currentChannel", 5).commit();
		Spinner channels = (Spinner) Device.launch().findViewById(R.id.mSpinner);
		assertEquals(26, channels.getCount());
		assertEquals("华语", channels.getItemAtPosition(0));
		assertEquals("粤语", channels.getSelectedItem());
		assertSame(RuntimeEnvironment.getApplication(), Device.service.getApplication());
	}

	@Test
	public void playShowsTheChannelsFirstSong() {
		Activity screen = play();
		assertEquals("林小雨", text(screen, R.id.artist));
		assertEquals("山间", text(screen, R.id.albumtitle));
		assertEquals("晨光唱片", text(screen, R.id.company));
		assertEquals("2009", text(screen, R.id.public_time));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.stopBtn).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.startBtn).getVisibility());
		List<Notification> shown = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("林小雨-山间小路", shown.get(0).tickerText);
	}
}
