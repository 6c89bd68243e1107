/*
 * Routes messages from MusicTip's worker thread to MusicTip's UI methods. INIT opens the progress
 * dialog, SETTEXT fills in the summary and then closes the dialog, and DISMISSED only closes it.
 */
package com.solrilor.handler;

import android.os.Handler;
import android.os.Message;

import com.solrilor.activity.MusicTip;

public class MusicTipHandler extends Handler {
	
	public static final int DISMISSED = 0;
	public static final int INIT = 1;
	public static final int WOOBOOAD = 3;
	public static final int SETTEXT = 4;
	
	private MusicTip context;

	public MusicTipHandler(MusicTip context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case DISMISSED:
			context.dismiss();
			break;
		case INIT:
			context.init();
			break;
		case SETTEXT:
			 context.setText();
			 context.dismiss();
			break;
		// WOOBOOAD and any other unknown code are ignored.
		default:
			break;
		}
	}
}
