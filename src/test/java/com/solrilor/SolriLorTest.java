package com.solrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;

import com.solrilor.activity.SolriLor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolriLorTest {
	@Test
	public void launchShowsChannelsWithTheSavedOneSelected() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Info", 0).edit().putInt("old_currentChannel", 5).commit();
		Spinner channels = (Spinner) Device.launch().findViewById(R.id.mSpinner);
		assertEquals(26, channels.getCount());
		assertEquals("华语", channels.getItemAtPosition(0));
		assertEquals("粤语", channels.getSelectedItem());
		assertNotNull(Device.service);
	}
}
