/*
 * Drives the playback service from outside the main screen: the home-screen widget's buttons, a
 * song running to its end, and phone call states. Each test builds on SolriLorTest helpers (play,
 * widget, text, status) and waits with Device.runUntil instead of asserting at once. The waits are
 * needed because service work is posted to the main looper and each stream open sleeps OPEN_MILLIS
 * in Device's media info provider.
 */
package com.solrilor;

import static com.solrilor.SolriLorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.solrilor.activity.MusicTip;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SolriLorServiceTest {
	@Test
	public void widgetButtonsPlaySkipAndStopAndItsTextOpensMusicTip() {
		View widget = SolriLorTest.widget();
		widget.findViewById(R.id.w_play).performClick();
		// Ten seconds covers fetching the playlist plus the two-second stream open before the
		// title changes.
		assertTrue(Device.runUntil(() -> text(widget, R.id.w_title).equals("山间小路"), 10000));
		assertEquals("林小雨", text(widget, R.id.w_artist));
		ImageView cover = (ImageView) widget.findViewById(R.id.w_picture);
		// The instanceof test keeps the lambda from throwing while the placeholder drawable is
		// still shown; width 60 marks the loaded cover.
		assertTrue(Device.runUntil(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60, 5000));
		widget.findViewById(R.id.w_next).performClick();
		assertTrue(Device.runUntil(() -> text(widget, R.id.w_title).equals("海边的风"), 10000));
		widget.findViewById(R.id.w_l).performClick();
		// The click only records the MusicTip intent on the shadow application, so the activity is
		// checked by class name without being run.
		assertEquals(MusicTip.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.w_stop).performClick();
		assertTrue(Device.runUntil(() -> SolriLorTest.widgetReset(widget), 5000));
		assertEquals(0, SolriLorTest.status());
	}

	@Test
	public void aSongThatEndsIsFollowedByTheNext() {
		Activity screen = SolriLorTest.play();
		// Advancing the looper by SONG_MILLIS, the duration every stream gets in Device, lets the
		// shadow player reach its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.SONG_MILLIS));
		assertTrue(Device.runUntil(() -> text(screen, R.id.title).equals("海边的风"), 10000));
		// held() of 1 shows the finished player was released, not only that a new one sounds.
		assertTrue(Device.runUntil(() -> Device.sounding() && Device.held() == 1, 5000));
	}

	@Test
	public void aCallStopsTheSoundAndItPlaysAgainAfterwards() {
		SolriLorTest.play();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) Device.service.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		// No wait here, so silencing on ringing must happen inside the call-state change itself.
		assertFalse(Device.sounding());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(Device.runUntil(() -> Device.sounding() && SolriLorTest.status() == 2 && Device.held() == 1, 5000));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(Device.sounding());
	}
}
