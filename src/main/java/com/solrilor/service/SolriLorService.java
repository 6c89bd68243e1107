/*
 * A background Android service that streams a playlist of songs fetched as JSON over HTTP for a
 * chosen channel, playing them one after another with a MediaPlayer. Commands arrive three ways:
 * start intents carrying a "CMD" extra or a widget action string, broadcasts carrying a "cmd"
 * extra caught by CommandReceiver, and phone call state changes. Each path ends in the same
 * sequence: update() refills mPlayList when the index runs off the end, then startStreamingAudio()
 * plays the entry at current, and excp() runs when the list comes back empty. The shared fields
 * mPlayList, current and statusFlag are read by the bound ISolriLorServiceImpl and are mutated
 * from many short-lived threads. The notification and the home screen widget are refreshed each
 * time a song starts.
 */
package com.solrilor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.solrilor.R;
import com.solrilor.activity.SolriLor;
import com.solrilor.activity.MusicTip;
import com.solrilor.aidl.ISolriLorService;
import com.solrilor.common.SolriLorMethods;
import com.solrilor.common.ImageUtil;
import com.solrilor.widget.SolriLorWidget;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class SolriLorService extends Service{
	private MediaPlayer mediaPlayer;
	private NotificationManager nm;
	/**
	 * Fixed id so every showNotification call replaces the same entry and every cancel removes it.
	 */
	private int notification_id = 19172430;
	/**
	 * Index into the channel array below, not the channel number itself.
	 */
	private int currentChannel = 0;
	private List<Map<String, String>> mPlayList=new ArrayList<Map<String, String>>();
	/**
	 * Position in mPlayList of the song being played; update() resets it to 0.
	 */
	private int current = 0;
	CommandReceiver cmdReceiver;
	/**
	 * 0 when idle or stopped, 1 while a playlist is being fetched or a song prepared, 2 once
	 * start() has run, 3 for 1.5 seconds after an empty fetch (see excp). Clients read it through
	 * the binder's statusFlag().
	 */
	private int statusFlag = 0;
	private final String DoubanBaseApi = "http://douban.fm/j/mine/playlist?type=n&channel=";
	/**
	 * Looked up by position in DouBanChannel, so CHANNEL_ID 10 selects "13"; valid ids run from 0
	 * to 25.
	 */
	private String[] channel= new String[]{"1","2","3","4","5","6","7","8","9","10","13","14","15","16","17","18","20","22","23","26","27","28","32","51","52","54"};
	/**
	 * Widget button actions, sent as intent actions to this service by the PendingIntents built in
	 * bindWidget.
	 */
	private final String WIDGET_START="1";
	private final String WIDGET_STOP="2";
	private final String WIDGET_NEXT="3";
	private final String WIDGET_UPDATE="4";
	/**
	 * A single RemoteViews that is mutated and pushed repeatedly, so title, artist and picture
	 * persist between updates.
	 */
	private RemoteViews updateViews = null;
	private AppWidgetManager appWidgetManager = null;
	private ComponentName solrilorWidget = null;
	private PhoneStateListener phoneStateListener = null;
	
	public SolriLorService() {
		super();
	}

	

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh stub, but every stub reads this service's shared playlist and
		// status.
		return new ISolriLorServiceImpl();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Marks the cache directory for deletion when the JVM exits.
		getCacheDir().deleteOnExit();
		cmdReceiver = new CommandReceiver();
		updateViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
		appWidgetManager =  AppWidgetManager.getInstance(this);
		solrilorWidget = new ComponentName(this, SolriLorWidget.class);
		// Broadcasts with this action reach CommandReceiver; the command itself travels in the
		// "cmd" int extra.
		IntentFilter filter = new IntentFilter() ;
		filter.addAction("com.solrilor.service.SolriLorService");
		registerReceiver(cmdReceiver, filter) ;
		teleControl();
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reattaches the widget button intents on every start, so the widget stays wired after the
		// service is recreated.
		bindWidget(this);
		getAction(intent);
		// The activity's play command uses the uppercase "CMD" extra, unlike the lowercase "cmd"
		// extra read by CommandReceiver.
		if(intent != null && intent.getIntExtra("CMD", 0)==SolriLor.CMD_PLAY_SERVICE){
			if(mediaPlayer != null){
				try{
					if( mediaPlayer.isPlaying()){
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					mediaPlayer.release();
				}catch(RuntimeException e){

				}
			}
			statusFlag = 1;
			currentChannel = intent.getIntExtra("CHANNEL_ID", 0);
			mediaPlayer = new MediaPlayer();
			if( mediaPlayer.isPlaying()){
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			new Thread(){
				@Override
				public void run() {
					// Refetches when the list is exhausted; with an empty list size()-1 is -1, so
					// current 0 triggers a fetch, while with 5 songs and current 2 the existing
					// list is reused.
					if(current >= mPlayList.size()-1 ||mPlayList==null)
						update(currentChannel);
					if(mPlayList.size()==0)
						excp();	
					else
						startStreamingAudio(current);
				}
			}.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The notification and the widget are updated on the calling thread; the blocking prepare()
	 * runs on its own thread. The completion listener chains to the next song, so playback
	 * continues without outside calls.
	 */
	private void startStreamingAudio(final int n ){
		final String  mUrl = mPlayList.get(n).get("url");
		String title = mPlayList.get(n).get("title");
		String artist = mPlayList.get(n).get("artist");
		showNotification(R.drawable.icon, artist + "-" + title , title, artist);
		widgetViewUpdate(this);
		if(mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		new Thread(){
			@Override
			public void run() {
				try{
					Log.i("startStreamingAudio","step1");
					mediaPlayer.setDataSource( mUrl );
					Log.i("startStreamingAudio","step2");
					mediaPlayer.prepare();
					Log.i("startStreamingAudio","step3");
					mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
					Log.i("startStreamingAudio","step4");
					mediaPlayer.start();
					Log.i("startStreamingAudio","step5");
					// Set only after start() succeeds; an exception leaves the flag at 1.
					statusFlag = 2;
				}catch(IOException | RuntimeException e){
				}
			}
		}.start();
		// Registered on the new player right after the prepare thread starts, so it is in place
		// before the song can finish.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					mediaPlayer.reset();
				}else{
					mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
				}
				new Thread(){
					@Override
					public void run() {
						// Advances while songs remain: with 5 songs, current 3 becomes 4, and at
						// current 4 the list is refetched, which resets current to 0.
						if(current < mPlayList.size()-1 && mPlayList!=null)
							current++;
						else {
							statusFlag = 1 ;
							update(currentChannel);
						}
						if(mPlayList.size()==0)
							excp();	
						else
							startStreamingAudio(current);
					}
				}.start();
			}
		});
	}
	/**
	 * Pauses on an incoming or active call and resumes afterwards, keyed on statusFlag because
	 * stopping the player leaves the flag at 2.
	 */
	private void teleControl(){
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mTelephonyMgr.listen(phoneStateListener = new PhoneStateListener(){
			public void onCallStateChanged(int callState, String incomingNumber) {
				switch(callState){
				case TelephonyManager.CALL_STATE_IDLE:{
					// After the call ends, the interrupted song restarts from the beginning on a
					// fresh player rather than resuming at its old position.
					if(mediaPlayer != null && statusFlag==2){
						mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
						statusFlag = 1 ;
						if(mPlayList.size()==0)
							excp();	
						else
							startStreamingAudio(current);
					}
				}
				break;
				case TelephonyManager.CALL_STATE_OFFHOOK:{
					if(mediaPlayer != null){
						try{
							if( mediaPlayer.isPlaying()){
								mediaPlayer.stop();
								mediaPlayer.reset();
							}
						}catch(RuntimeException e){

						}
					}
				}
				break;
				case TelephonyManager.CALL_STATE_RINGING:{
					if(mediaPlayer != null){
						try{
							if( mediaPlayer.isPlaying()){
								mediaPlayer.stop();
								mediaPlayer.reset();
							}
						}catch(RuntimeException e){

						}
					}
				}
				break;
				}
			}

		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void showNotification(int icon, String tickertext, String title,
			String content) {
		Notification n = new Notification(icon, tickertext,
				System.currentTimeMillis());
		// FLAG_NO_CLEAR keeps the entry from being removed by the user's clear-all action; tapping
		// it opens the main activity.
		n.flags = Notification.FLAG_NO_CLEAR;
		PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(this,
				SolriLor.class), 0);
		n.setLatestEventInfo(this, title, content, pt);
		nm.notify(notification_id, n);
	}

	/**
	 * Returns the trimmed response body, or null on any failure. BasicResponseHandler throws for
	 * non-2xx statuses, and that exception, like a bad channel index, is caught below and yields
	 * null.
	 */
	private String httpClientConn(int channel_id) throws SocketTimeoutException, SocketException, UnknownServiceException{
		String re = null;
		try{
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 2000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(DouBanChannel(channel_id));
			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody;
			try{
				responseBody = httpclient.execute(httpget, responseHandler);
			}catch(UnknownHostException ue){
				return re;
			}finally{
				// Runs on both success and failure, so each request's connections are released.
				httpclient.getConnectionManager().shutdown();
			}
			re = responseBody.trim();
		}catch(Exception e){
			e.printStackTrace();
		}catch(UnknownError ee){
			
		}
		return re;
	}
	
	private String DouBanChannel(int channel_id) {
		return  DoubanBaseApi+ channel[channel_id];
	}
	
	/**
	 * Replaces mPlayList with a fresh list before the request, so a failed fetch leaves it empty
	 * and callers fall through to excp(). Each JSON "song" entry becomes a map of 15 string fields
	 * keyed by their JSON names.
	 */
	private void update(int channel_id){
		try {
			// Resetting the index here keeps current in range of the new list.
			current = 0;
			Log.i("update 0","update 0");
			mPlayList=new ArrayList<Map<String, String>>();
			Log.i("update 0.5","update 0.5");
			String con;
			try{
				con = httpClientConn(channel_id);
				if(con==null)
					return;
			}catch(SocketTimeoutException s1){
				return;
			}
			// Expects a top-level object whose "song" array holds the entries.
			JSONObject jobj = new JSONObject(con);
			JSONArray jsonArray = jobj.getJSONArray("song");
			for (int i = 0; i < jsonArray.length(); i++) {
				try{
					JSONObject item = jsonArray.getJSONObject(i); 
					String picture = item.getString("picture");
					String albumtitle = item.getString("albumtitle");
					String company = item.getString("company");
					String rating_avg = item.getString("rating_avg");
					String public_time = item.getString("public_time");
					String ssid = item.getString("ssid");
					String album = item.getString("album");
					String like = item.getString("like");
					String artist = item.getString("artist");
					String url = item.getString("url");
					String title = item.getString("title");
					String subtype = item.getString("subtype");
					String length = item.getString("length");
					String sid = item.getString("sid");
					String aid = item.getString("aid");
					Map<String, String> map = new HashMap<String, String>();
					map.put("picture", picture);
					map.put("albumtitle", albumtitle);
					map.put("company", company);
					map.put("rating_avg", rating_avg);
					map.put("public_time", public_time);
					map.put("ssid", ssid);
					map.put("album", album);
					map.put("like", like);
					map.put("artist", artist);
					map.put("url", url);
					map.put("title", title);
					map.put("subtype", subtype);
					map.put("length", length);
					map.put("sid", sid);
					map.put("aid", aid);
					if(map != null)
						mPlayList.add(map);
				}catch(RuntimeException re){
					re.printStackTrace();
				}	
			}
		} catch ( RuntimeException re) {
			re.printStackTrace();
		}catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Shows status 3 for 1.5 seconds to signal an empty fetch, then returns to 0; it runs on its
	 * own thread so the caller is not blocked.
	 */
	private void excp() {
		new Thread(){
			@Override
			public void run() {
				statusFlag = 3 ;
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				statusFlag = 0 ;
			}
		}.start();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if ( nm!=null) {
			nm.cancel(notification_id);
		}
		try{
			unregisterReceiver(cmdReceiver);
		}catch(RuntimeException e1){

		}
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	/**
	 * Binder exposed to clients. Each getter reads one field of the song at current, or returns
	 * null while the list is empty.
	 */
	public class ISolriLorServiceImpl extends ISolriLorService.Stub{
		@Override
		public String picture() throws RemoteException {
			return ((mPlayList != null && mPlayList.size() != 0) ? mPlayList
					.get(current).get("picture") : null);
		}
		
		@Override
		public String title() throws RemoteException {
			return ((mPlayList != null && mPlayList.size() != 0) ? mPlayList
					.get(current).get("title") : null);
		}

		@Override
		public String artist() throws RemoteException {
			return ((mPlayList != null && mPlayList.size() != 0) ? mPlayList
					.get(current).get("artist") : null);
		}

		@Override
		public String albumtitle() throws RemoteException {
			return ((mPlayList != null && mPlayList.size() != 0) ? mPlayList
					.get(current).get("albumtitle") : null);
		}


		@Override
		public String company() throws RemoteException {
			return ((mPlayList != null && mPlayList.size() != 0) ? mPlayList
					.get(current).get("company") : null);
		}


		@Override
		public String public_time() throws RemoteException {
			return ((mPlayList != null && mPlayList.size() != 0) ? mPlayList
					.get(current).get("public_time") : null);
		}
		@Override
		public String aid() throws RemoteException {
			return ((mPlayList != null && mPlayList.size() != 0) ? mPlayList
					.get(current).get("aid") : null);
		}
		@Override
		public int statusFlag() throws RemoteException {
			return statusFlag;
		}

	}
	
	
	/**
	 * All three service intents use request code 0, yet stay distinct PendingIntents because their
	 * actions differ, and intent matching compares actions.
	 */
	private void bindWidget(Context mContext){
		PendingIntent PlayPending= PendingIntent.getService(this, 0,
				new Intent(this, SolriLorService.class).setAction(WIDGET_START),0);
	 
		PendingIntent StopPending=PendingIntent.getService(this,0,
				new Intent(this ,SolriLorService.class).setAction(WIDGET_STOP),0);
	     
		PendingIntent NextPending=PendingIntent.getService(this,0,
				new Intent(this ,SolriLorService.class).setAction(WIDGET_NEXT),0);
		PendingIntent PicPending=PendingIntent.getActivity(this, 0,
				new Intent(this, SolriLor.class), 0); 
		updateViews.setOnClickPendingIntent(R.id.w_play,PlayPending);
		updateViews.setOnClickPendingIntent(R.id.w_stop,StopPending);
		updateViews.setOnClickPendingIntent(R.id.w_next,NextPending);
		updateViews.setOnClickPendingIntent(R.id.w_picture,PicPending);
		appWidgetManager.updateAppWidget(solrilorWidget, updateViews);
	}
	
	/**
	 * Downloads the cover on a background thread, scales it to 60x60, rounds its corners with
	 * radius 10, then pushes it to the widget. It stops silently if the download or the scaling
	 * returns null.
	 */
	private void setPic(){
		new Thread(){
			@Override
			public void run() {
				if(mPlayList.get(current).get("picture")!=null){
					Bitmap b1 = SolriLorMethods.returnBitMap(mPlayList.get(current).get("picture"));
					if(b1==null)
						return;
					Bitmap b2 = ImageUtil.zoomBitmap(b1, 60,60);
					if(b2==null)
						return;
					Bitmap bitmap = ImageUtil.getRoundedCornerBitmap(b2, 10f); 
					updateViews.setImageViewBitmap(R.id.w_picture,bitmap);
					appWidgetManager.updateAppWidget(solrilorWidget, updateViews);
				}
			}
			
		}.start();

	}
	/**
	 * Text and the cover are refreshed only when a song exists; the views are pushed either way.
	 */
	private void widgetViewUpdate(Context mContext){
		if(mPlayList != null && mPlayList.size() > 0){
			updateViews.setTextViewText(R.id.w_title, mPlayList.get(current).get("title"));
			updateViews.setTextViewText(R.id.w_artist,mPlayList.get(current).get("artist"));
			setPic();
			PendingIntent TiPending=PendingIntent.getActivity(this, 0,
					new Intent(mContext, MusicTip.class), 0);
			updateViews.setOnClickPendingIntent(R.id.w_l,TiPending);
		}
		appWidgetManager.updateAppWidget(solrilorWidget, updateViews);
	} 
	
	/**
	 * Only intents with an action, which is how the widget buttons arrive, are routed to
	 * widgetAction.
	 */
	private void getAction(Intent intent){
		// the system may restart the service with a null intent
		if (intent == null)
			return;
		String s= intent.getAction();
		if (s!=null) {
			Log.i("intent.getAction()=======>",intent.getAction()+"AA");
			widgetAction(s);
		}
	}
	
	/**
	 * Synchronized so that widget commands delivered through onStartCommand run one at a time on
	 * the service's lock. Each action string matches at most one branch.
	 */
	private synchronized void widgetAction(String Action){
		// Same sequence as the play command in onStartCommand: reuse the remaining playlist or
		// fetch a new one, then play.
		if(Action.equals(WIDGET_START)){
			if(mediaPlayer != null){
				try{
					if( mediaPlayer.isPlaying()){
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					mediaPlayer.release();
				}catch(RuntimeException e){
				}
				
			}
			statusFlag = 1;
			mediaPlayer = new MediaPlayer();
			if( mediaPlayer.isPlaying()){
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			new Thread(){
				@Override
				public void run() {
					if(current >= mPlayList.size()-1 ||mPlayList==null)
						update(currentChannel);
					if(mPlayList.size()==0)
						excp();	
					else
						startStreamingAudio(current);
				}
			}.start();
		}
		// Stop resets the widget to its placeholder texts and cd_case image, sets status 0, stops
		// the service and removes the notification.
		if(Action.equals(WIDGET_STOP)){
			if(mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.stop();
			updateViews.setTextViewText(R.id.w_title, "歌名");
			updateViews.setTextViewText(R.id.w_artist,"演唱者");
			updateViews.setImageViewResource(R.id.w_picture, R.drawable.cd_case);
			appWidgetManager.updateAppWidget(solrilorWidget, updateViews);
			statusFlag = 0;
			stopSelf();
			nm.cancel(notification_id);
		}
		// Skips ahead the same way a finished song does: advance within the list, or refetch when
		// at its end.
		if(Action.equals(WIDGET_NEXT)){
			try{
				statusFlag = 1;
				if( mediaPlayer != null && mediaPlayer.isPlaying()){
					mediaPlayer.stop();
					mediaPlayer.reset();
				}else{
					mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
				}
			}catch(RuntimeException e){
			}
			new Thread(){
				@Override
				public void run() {
					if(current < mPlayList.size()-1 && mPlayList!=null)
						current++;
					else {
						update(currentChannel);
					}
					if(mPlayList.size()==0)
						excp();	
					else
						startStreamingAudio(current);
						
				}
			}.start();
		}
		// Repaints the widget from the current song without touching playback.
		if ((Action.equals(WIDGET_UPDATE))) {
			widgetViewUpdate(this);
		}
	}
	
	/**
	 * Handles commands broadcast from the activity; an intent without a "cmd" extra gets -1 and
	 * matches no case.
	 */
	private class CommandReceiver extends BroadcastReceiver{

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("cmd", -1) ;
			switch (cmd) {
			// Mirrors the widget stop action, so both paths leave the widget and the notification
			// in the same reset state.
			case SolriLor.CMD_STOP_SERVICE :
				
				if( mediaPlayer != null && mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.stop();
				statusFlag = 0;
				/**更新播放条信息为初始值**/
				updateViews.setTextViewText(R.id.w_title, "歌名");
				updateViews.setTextViewText(R.id.w_artist,"演唱者");
				updateViews.setImageViewResource(R.id.w_picture, R.drawable.cd_case);
				appWidgetManager.updateAppWidget(solrilorWidget, updateViews);
				stopSelf();
				nm.cancel(notification_id);
				break ;
			case SolriLor.CMD_NEXT_SERVICE :
				try{
					statusFlag = 1;
					if( mediaPlayer != null && mediaPlayer.isPlaying()){
						mediaPlayer.stop();
						mediaPlayer.reset();
					}else{
						mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
					}
				}catch(RuntimeException e){
				}
				new Thread(){
					@Override
					public void run() {
						if(current < mPlayList.size()-1 && mPlayList!=null)
							current++;
						else {
							update(currentChannel);
						}
						if(mPlayList.size()==0)
							excp();	
						else
							startStreamingAudio(current);
							
					}
				}.start();
				break ;
			// A channel change is honoured only while a song is playing and the channel actually
			// differs; otherwise the broadcast is ignored.
			case SolriLor.CMD_CHANGE_SERVICE :
				final int mChannel = intent.getIntExtra("CHANNEL_ID", 0);
				if(statusFlag==2 && currentChannel != mChannel){
					try{
						if( mediaPlayer != null && mediaPlayer.isPlaying()){
							mediaPlayer.stop();
							mediaPlayer.reset();
						}else{
							mediaPlayer.release();
							mediaPlayer = new MediaPlayer();
						}
						currentChannel = mChannel;
						statusFlag = 1 ;
						new Thread(){
							@Override
							public void run() {
								// update() already sets current to 0; the second assignment keeps
								// the new list starting at its first song.
								update(currentChannel);
								current = 0;
								if(mPlayList.size()==0)
									excp();
								else
									startStreamingAudio(current);
							}
						}.start();
					}catch(RuntimeException e){
					}catch(Exception e1){
					}
				}
				break ;
			// After 1.5 seconds, resets status and the widget, then stops the service and removes
			// the notification, without stopping the existing player first.
			case SolriLor.CMD_CANCEL_SERVICE :
				// reset the widget and stop the service after a short delay
				new Thread(){
					@Override
					public void run() {
						try{
							sleep(1500);
							mediaPlayer = new MediaPlayer();
							statusFlag = 0;
							updateViews.setTextViewText(R.id.w_title, "歌名");
							updateViews.setTextViewText(R.id.w_artist,"演唱者");
							updateViews.setImageViewResource(R.id.w_picture, R.drawable.cd_case);
							appWidgetManager.updateAppWidget(solrilorWidget, updateViews);
							stopSelf();
							nm.cancel(notification_id);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}.start();
				break ;
			}
		}
		
	}

}
