/*
 * Maps message codes to methods of the SolriLor activity, so work posted from other threads runs
 * on this handler's thread. Every branch checks the stored context for null before calling into
 * it. EXCP and SETMUSICTIP both end by dismissing the dialog, and EXCP also shows a short toast
 * about a server connection failure.
 */
package com.solrilor.handler;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solrilor.activity.SolriLor;

public class SolriLorHandler extends Handler {
	
	public static final int DISMISSED = 0;
	public static final int INIT = 1;
	public static final int STARTUI = 2;
	public static final int PICTURE = 3;
	public static final int WOOBOOAD = 4;
	public static final int BACKUI = 5;
	public static final int EXCP = 6;
	public static final int SETMUSICTIP = 7;
	public static final int INITUI = 8;
	
	private SolriLor context;

	public SolriLorHandler(SolriLor context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case DISMISSED:
			if (context != null) {
				context.dismiss();
			}
			break;
		case INIT:
			if(context !=null){
				context.init();
			}
			break;
		case STARTUI:
			if (context != null) {
				// Passes the activity's own current field back into startUI.
				context.startUI(context.current);
			}
			break;
		case PICTURE:
			if(context != null){
				context.setPicture();
			}
			break;
		case BACKUI:
			if(context != null){
				context.backUI();
			}
			break;
		case EXCP:
			if(context != null){
				context.dismiss();
				Toast.makeText(context, "对不起,服务器链接故障请检查完网络后重试", Toast.LENGTH_SHORT).show();
			}
			break;
		case SETMUSICTIP:
			if(context != null){
				context.setMusicTip();
				context.dismiss();
			}
			break;
		case INITUI:
			if(context != null){
				context.initUI();
			}
			break;
		// WOOBOOAD has no case of its own and ends up here, doing nothing.
		default:
			break;
		}
	}
}
