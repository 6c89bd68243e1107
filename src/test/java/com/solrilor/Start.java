/*
 * Prints the main screen after launch and two seconds of looper time: the selected channel, the
 * labels of whichever start, stop and next buttons are visible, then the five song fields, each in
 * brackets. It asserts nothing, so its output is for reading by hand.
 */
package com.solrilor;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches SolriLor on the device and prints what its main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		View screen = Device.launch().getWindow().getDecorView();
		Device.runUntil(() -> false, 2000);
		StringBuilder s = new StringBuilder("电台: " + ((Spinner) screen.findViewById(R.id.mSpinner)).getSelectedItem());
		for (int id : new int[] { R.id.startBtn, R.id.stopBtn, R.id.nextSong })
			if (screen.findViewById(id).getVisibility() == View.VISIBLE)
				s.append(" [").append(((TextView) screen.findViewById(id)).getText()).append(']');
		s.append("\n歌曲:");
		for (int id : new int[] { R.id.title, R.id.artist, R.id.albumtitle, R.id.company, R.id.public_time })
			s.append(" [").append(((TextView) screen.findViewById(id)).getText()).append(']');
		System.out.println(s);
	}
}
