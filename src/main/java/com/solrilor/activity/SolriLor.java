/*
 * The player screen for a channel-based music service: it binds to an AIDL service, reads the
 * current song's metadata and play status from it, and sends it commands. Commands go out either
 * as broadcasts carrying an integer "cmd" extra or, for start, as a startService intent carrying
 * "CMD". One thread posts INIT_FLAG at startup and another posts BACKUI every 1.5 seconds until
 * the activity finishes, both to a SolriLorHandler built with this activity. The chosen channel
 * index is kept in SharedPreferences and restored on launch. Cover art is downloaded on worker
 * threads into a field that setPicture later shows.
 */
package com.solrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrilor.R;
import com.solrilor.aidl.ISolriLorService;
import com.solrilor.common.SolriLorMethods;
import com.solrilor.common.ImageUtil;
import com.solrilor.handler.SolriLorHandler;
import com.solrilor.service.SolriLorService;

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

public class SolriLor extends Activity {

	/**
	 * Status values that backUI compares against statusFlag(). INIT_FLAG also serves as the code
	 * of the startup message posted from onCreate.
	 */
	public static final int INIT_FLAG = 4;
	public static final int PLAY_FLAG = 1;
	public static final int STOP_FLAG = 2;

	public static final int DISMISSED_FLAG = 3;

	/**
	 * Command codes placed in the "cmd" or "CMD" extras. The receiving service must use the same
	 * numbers.
	 */
	public static final int CMD_PLAY_SERVICE = 1;
	public static final int CMD_STOP_SERVICE = 2;
	public static final int CMD_CANCEL_SERVICE = 3;
	public static final int CMD_NEXT_SERVICE = 4;
	public static final int CMD_CHANGE_SERVICE = 5;

	private Button nextSong;// 下一首
	private Button startBtn; // 开始按钮
	private Button stopBtn; // 停止按钮

	private ImageView imageViewpicture;
	private TextView textViewtitle;
	private TextView textViewartist;
	private TextView textViewalbumtitle;
	private TextView textViewcompany;
	private TextView textViewpublic_time;
	private ImageView powerIm;// 电源
	private Spinner mSpinner;// 电台
	/**
	 * The position in this array is the channel id sent to the service and stored in preferences,
	 * so reordering entries changes what a saved index selects.
	 */
	private String[] channel_name = { "华语", "欧美", "七零", "八零", "九零", "粤语",
			"摇滚", "民谣", "轻音乐", "电影原声", "爵士", "电子", "说唱", "R&B", "日语", "韩语", "女声",
			"法语", "23", "豆瓣音乐人", "古典", "动漫", "咖啡", "K5经典乐赏", "乐混翻唱", "格调卡萨帝", };
	public List<Map<String, String>> mPlayList = new ArrayList<Map<String, String>>(); // playlist
	/**
	 * One progress dialog shared by init, initUI and dismiss; null means none is showing, and both
	 * init methods create one only in that case.
	 */
	public ProgressDialog dialog = null;
	private Handler handler = new SolriLorHandler(this);
	public int current = 0;
	/**
	 * Written by the cover-download thread in startUI and read by setPicture, so it crosses
	 * threads.
	 */
	private Bitmap bitmap;// 图片
	/**
	 * Static, so the value is shared by every instance and outlives a single activity object; the
	 * start listener's thread reads it.
	 */
	private static int currentChannel;
	/**
	 * Stays null until onServiceConnected runs; backUI treats null as "not connected".
	 */
	private ISolriLorService Idoubanmusicservice = null;// ISolriLorService

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		startBtn = (Button) findViewById(R.id.startBtn);
		stopBtn = (Button) findViewById(R.id.stopBtn);
		nextSong = (Button) findViewById(R.id.nextSong);

		imageViewpicture = (ImageView) findViewById(R.id.picture);
		textViewtitle = (TextView) findViewById(R.id.title);
		textViewartist = (TextView) findViewById(R.id.artist);
		textViewalbumtitle = (TextView) findViewById(R.id.albumtitle);
		textViewcompany = (TextView) findViewById(R.id.company);
		textViewpublic_time = (TextView) findViewById(R.id.public_time);
		powerIm = (ImageView) findViewById(R.id.powerIm);

		// The placeholder cover gets the same reflection processing as downloaded covers, so both
		// have the same look.
		Bitmap b1 = ImageUtil.drawableToBitmap(getResources().getDrawable(
				R.drawable.cd_case));
		Bitmap bm = ImageUtil.createReflectionImageWithOrigin(b1);
		imageViewpicture.setImageBitmap(bm);

		// 界面初始化
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = INIT_FLAG;
				handler.sendMessage(msg);
			}
		}.start();

		// 连接服务
		try {
			// Any exception from binding is swallowed, so on failure the service field stays null
			// and backUI keeps showing only the start button.
			bindService(new Intent("com.solrilor.aidl.ISolriLorService").setPackage(getPackageName()),
					serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (RuntimeException e) {
		} catch (Exception e) {
		}

		mSpinner = (Spinner) findViewById(R.id.mSpinner);

		startBtn.setOnClickListener(startBtnListener);
		nextSong.setOnClickListener(nextSongListener);
		stopBtn.setOnClickListener(stopBtnListener);
		powerIm.setOnClickListener(powerImListener);
		imageViewpicture.setOnClickListener(musicTipListener);
		// Must run after mSpinner is looked up, since setChannel configures it.
		setChannel();

		// 每1.5秒发送一次刷新消息，中断后继续
		new Thread() {
			public void run() {
				while (!isFinishing()) {
					try {
						while (!isFinishing()) {
							Message msg = new Message();
							msg.what = SolriLorHandler.BACKUI;
							handler.sendMessage(msg);
							sleep(1500);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

	}

	/**
	 * 读取SharedPreferences
	 */
	private int ReadChannelSharedPreferences() {
		// Mode 0 is MODE_PRIVATE; when nothing is saved the default 0 selects the first channel.
		SharedPreferences old_currentChannel = getSharedPreferences("Info", 0);
		int old_currentChannel_value = old_currentChannel.getInt(
				"old_currentChannel", 0);
		return old_currentChannel_value;
	}

	/**
	 * 保存SharedPreferences
	 */
	private void WriteChannelSharedPreferences(int mChannel) {
		SharedPreferences old_currentChannel = getSharedPreferences("Info", 0);
		SharedPreferences.Editor editor = old_currentChannel.edit();
		editor.putInt("old_currentChannel", mChannel);
		// commit writes synchronously on the calling thread, which here is the UI thread via the
		// spinner callback.
		editor.commit();
	}

	/**
	 * 电台加载
	 */
	private void setChannel() {
		currentChannel = ReadChannelSharedPreferences();// 读取上次保存的电台
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, channel_name);
		mSpinner.setAdapter(adapter);
		mSpinner.setSelection(currentChannel);
		mSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Each selection is saved and then broadcast; for example, picking
						// position 3 stores 3 and sends CMD_CHANGE_SERVICE with CHANNEL_ID 3.
						currentChannel = position;
						WriteChannelSharedPreferences(currentChannel);
						mSpinner.setSelection(currentChannel);
						Intent intent = new Intent();
						intent
								.setAction("com.solrilor.service.SolriLorService");
						intent.putExtra("cmd", CMD_CHANGE_SERVICE);
						intent.putExtra("CHANNEL_ID", currentChannel);
						sendBroadcast(intent);
						return;
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * 下一首
	 */
	private void nextSong() {
		// deleteOnExit only marks the cache directory for deletion when the VM exits, and
		// File.delete cannot remove a non-empty directory.
		getCacheDir().deleteOnExit();
		try {
			// The next-song broadcast is sent from a short-lived worker thread rather than from
			// the click handler itself.
			new Thread() {
				public void run() {
					Intent intent = new Intent();
					intent.setAction("com.solrilor.service.SolriLorService");
					intent.putExtra("cmd", CMD_NEXT_SERVICE);
					sendBroadcast(intent);
				}
			}.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 电源
	 */
	private OnClickListener powerImListener = new OnClickListener() {// 关闭

		// A stop broadcast is sent before finishing; unbinding happens later in onDestroy.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("com.solrilor.service.SolriLorService");
			intent.putExtra("cmd", CMD_STOP_SERVICE);
			sendBroadcast(intent);
			SolriLor.this.finish();
		}
	};

	private OnClickListener startBtnListener = new OnClickListener() {// 开始
		public void onClick(View v) {
			getCacheDir().deleteOnExit();
			new Thread() {
				public void run() {
					// Uses an explicit intent to SolriLorService with the extra key "CMD" in upper
					// case, unlike the broadcasts' "cmd", so the service reads two different keys.
					Intent intent = new Intent(SolriLor.this,
							SolriLorService.class);
					intent.putExtra("CMD", CMD_PLAY_SERVICE);
					intent.putExtra("CHANNEL_ID", currentChannel);
					startService(intent);// 启动播放音乐service
				}
			}.start();
		}
	};

	private OnClickListener nextSongListener = new OnClickListener() {// 下一首
		public void onClick(View v) {
			nextSong();
		}
	};

	private OnClickListener stopBtnListener = new OnClickListener() {// 停止
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("com.solrilor.service.SolriLorService");
			intent.putExtra("cmd", CMD_STOP_SERVICE);
			sendBroadcast(intent);
		}
	};

	/**
	 * 点击显示音乐的一些tip
	 */
	private OnClickListener musicTipListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// INITUI is queued on the calling thread before the worker starts, so it reaches the
			// handler ahead of SETMUSICTIP.
			Message msg = new Message();
			msg.what = SolriLorHandler.INITUI;
			handler.sendMessage(msg);

			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = SolriLorHandler.SETMUSICTIP;
					handler.sendMessage(msg);
				}
			}.start();
		}
	};

	/**
	 * AlertDialog 显示音乐介绍
	 */
	public void setMusicTip() {
		LayoutInflater inflater;
		List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();

		String url_bean;
		try {
			// Both the binder and its aid() value must be non-null; otherwise nothing is fetched
			// and no dialog appears.
			if (Idoubanmusicservice != null && Idoubanmusicservice.aid() != null) {
				url_bean = "http://api.douban.com/music/subject/"
						+ Idoubanmusicservice.aid() + "?alt=json";
				// This call does blocking network I/O on whatever thread setMusicTip runs on.
				mlist = this.getMusicTip(url_bean);
				inflater = this.getLayoutInflater();
				View view = inflater.inflate(R.layout.musictip,
						(ViewGroup) findViewById(R.id.layout_tip));
				// A null list means the fetch or the parse failed. Of the four parsed keys, only
				// "summary" is displayed.
				if (mlist != null) {
					TextView textviewsummary = (TextView) view
							.findViewById(R.id.summary);
					textviewsummary.setText(mlist.get(0).get("summary"));
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setView(view);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 显示当前歌曲信息并加载封面
	 */
	public void startUI(int n) {

		// Each view is updated only when its value is non-null, so a missing field keeps the
		// previous song's text. The outer catch also covers a null service reference.
		try {
			try {
				if (Idoubanmusicservice.title() != null) {
					textViewtitle.setText(Idoubanmusicservice.title());
				}
				if (Idoubanmusicservice.artist() != null) {
					textViewartist.setText(Idoubanmusicservice.artist());
				}
				if (Idoubanmusicservice.albumtitle() != null) {
					textViewalbumtitle.setText(Idoubanmusicservice
							.albumtitle());
				}
				if (Idoubanmusicservice.company() != null) {
					textViewcompany.setText(Idoubanmusicservice.company());
				}
				if (Idoubanmusicservice.public_time() != null) {
					textViewpublic_time
							.setText(Idoubanmusicservice.public_time());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		// If the picture URL or the decoded bitmap is null, no PICTURE message is sent and the
		// previous cover stays.
		new Thread() {

			public void run() {
				Bitmap b1;
				try {
					if (Idoubanmusicservice.picture() != null) {
						b1 = SolriLorMethods
								.returnBitMap(Idoubanmusicservice.picture());

						if (b1 != null) {
							bitmap = ImageUtil.createReflectionImageWithOrigin(b1);
							Message msg = new Message();
							msg.what = SolriLorHandler.PICTURE;
							handler.sendMessage(msg);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 设置封面
	 */
	public void setPicture() {
		// If no download has finished yet, bitmap is still null and the image view is cleared.
		imageViewpicture.setImageBitmap(bitmap);
	}


	@Override
	public void onDestroy() {
		finish();
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows a confirmation dialog and consumes the key, so the default finish does not
		// happen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出程序
	 */
	public void ExitDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("退出程序")
				.setMessage("是否退出程序").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * 加载界面
	 */
	public void initUI() {

		// Same dialog as init, but cancelling here does nothing, whereas cancelling init's dialog
		// broadcasts CMD_CANCEL_SERVICE. Exceptions from show, for example when the window is
		// gone, are ignored.
		if (dialog == null) {
			dialog = new ProgressDialog(SolriLor.this);
			dialog.setMessage("连接服务器,请稍后...");
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
				}
			});
			try {
				dialog.show();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * 初始化界面
	 */
	public void init() {
		if (dialog == null) {
			dialog = new ProgressDialog(SolriLor.this);
			dialog.setMessage("连接服务器,请稍后...");
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					Intent intent = new Intent();
					intent
							.setAction("com.solrilor.service.SolriLorService");
					intent.putExtra("cmd", CMD_CANCEL_SERVICE);
					sendBroadcast(intent);
				}
			});
			try {
				dialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 消除等待
	 */
	public void dismiss() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				// Resetting to null lets the next init or initUI create a fresh dialog.
				dialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 根据服务状态更新界面
	 */
	public void backUI() {
		try {
			if (Idoubanmusicservice == null) {// 服务未连接
				startBtn.setVisibility(android.view.View.VISIBLE);
				stopBtn.setVisibility(android.view.View.GONE);
			} else {
				Log.i("Idoubanmusicservice.statusFlag()===>", ""+Idoubanmusicservice.statusFlag());
				// Because this runs on every 1.5 s tick, each case repeats: STOP_FLAG re-reads the
				// metadata and starts a new cover download on every tick. PLAY_FLAG,
				// DISMISSED_FLAG and 0 show the start button, INIT_FLAG leaves the buttons
				// unchanged, and STOP_FLAG shows the stop button.
				switch (Idoubanmusicservice.statusFlag()) {
				case PLAY_FLAG:
					Message init = new Message();
					init.what = SolriLorHandler.INIT;
					handler.sendMessage(init);
					startBtn.setVisibility(android.view.View.VISIBLE);
					stopBtn.setVisibility(android.view.View.GONE);
					break;
				case DISMISSED_FLAG:
					Message excp = new Message();
					excp.what = SolriLorHandler.EXCP;
					handler.sendMessage(excp);
					startBtn.setVisibility(android.view.View.VISIBLE);
					stopBtn.setVisibility(android.view.View.GONE);
					break;
				case INIT_FLAG:

					break;
				// 0 matches none of the named flags and is handled like the disconnected state.
				case 0:
					startBtn.setVisibility(android.view.View.VISIBLE);
					stopBtn.setVisibility(android.view.View.GONE);
					break;
				case STOP_FLAG:
					startUI(current);
  					Message play = new Message();
					play.what = SolriLorHandler.DISMISSED;
					handler.sendMessage(play);
					startBtn.setVisibility(android.view.View.GONE);
					stopBtn.setVisibility(android.view.View.VISIBLE);
					break;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 服务连接
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the AIDL proxy; from then on backUI and startUI make remote
			// calls through it.
			Idoubanmusicservice = ISolriLorService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * @param s
	 * @return
	 * @throws SocketTimeoutException
	 */
	private String httpClientConn(String s) throws SocketTimeoutException,
			SocketException, UnknownServiceException {

		// Returns the trimmed response body, or null on an unknown host or any other failure. With
		// these values a connection may take up to 1000 ms and each read wait up to 2000 ms.
		// BasicResponseHandler throws for non-2xx statuses, which also ends in null.
		String response = null;
		try {

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 2000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// Create a new HttpClient and GET request
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(s);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				response = httpclient.execute(httpget, responseHandler);
			} catch (UnknownHostException e) {
				return response;
			} finally {
				// Runs on every path, including the early return on an unknown host, so the
				// client's connections are always released.
				httpclient.getConnectionManager().shutdown();
			}
			response = response.trim();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (UnknownError e) {
		}

		return response;
	}

	/**
	 * 获取音乐tip消息
	 * 
	 * @param murl
	 */
	private List<Map<String, String>> getMusicTip(String murl) {
		// Returns a one-element list holding summary, numRaters, average and albumList, or null on
		// timeout, empty response, or any missing JSON key, since each get call throws
		// JSONException.
		String con;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			try {
				con = httpClientConn(murl);
			} catch (SocketTimeoutException e) {
				return null;
			}
			if (con != null) {
				JSONObject jobj = new JSONObject(con);
				String summary = jobj.getJSONObject("summary").getString("$t");
				Log.i("Summary====>", summary);
				Map<String, String> map = new HashMap<String, String>();
				map.put("summary", summary);

				JSONObject ratingJSON = jobj.getJSONObject("gd:rating");

				String numRaters = ratingJSON.getString("@numRaters"); // 打分人数
				map.put("numRaters", numRaters);
				String average = ratingJSON.getString("@average"); // 平均分
				map.put("average", average);

				JSONArray albumArray = jobj.getJSONArray("db:attribute");

				// Reads a fixed index 2, so fewer than three attributes throws and the whole
				// result becomes null.
				String albumList = albumArray.getJSONObject(2).getString("$t"); // 所属专辑
				map.put("albumList", albumList);

				if (map != null) {
					list.add(map);
				}

				return list;
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
