/*
 * Shows a text summary for the item that the bound service reports, fetched over HTTP as JSON.
 * onCreate binds to the service, posts INIT so MusicTipHandler opens a progress dialog, and starts
 * a worker thread. That thread waits for the binder, builds a request URL from the service's
 * aid(), and parses the reply with getMusicTip into mlist. It then posts SETTEXT, so setText and
 * dismiss run on the handler's thread while the network and parsing work stay off it. The service
 * connection is released in onDestroy.
 */
package com.solrilor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Window;
import android.widget.TextView;

import com.solrilor.R;
import com.solrilor.aidl.ISolriLorService;
import com.solrilor.handler.MusicTipHandler;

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

public class MusicTip extends Activity {

	private TextView textviewsummary;

	/**
	 * Created during field initialization, so it attaches to the thread that builds the activity;
	 * the worker thread uses it to hand results back to that thread.
	 */
	private Handler handler = new MusicTipHandler(this);
	private ProgressDialog dialog = null;
	/**
	 * Holds one map after a successful fetch; getMusicTip can replace it with null, which setText
	 * tolerates.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	
	/**
	 * Stays null until onServiceConnected runs; the worker thread polls this field to learn when
	 * it can call the service.
	 */
	private ISolriLorService Idoubanmusicservice = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
			Idoubanmusicservice = ISolriLorService.Stub.asInterface(ibinder); 
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.musictip);

		textviewsummary = (TextView) findViewById(R.id.summary);

		// Binding completes asynchronously, so the proxy is not yet available when the thread
		// below starts.
		bindService(new Intent("com.solrilor.aidl.ISolriLorService").setPackage(getPackageName()), serviceConnection, BIND_AUTO_CREATE);

		Message msg = new Message();
		msg.what = MusicTipHandler.INIT;
		handler.sendMessage(msg);

		new Thread() {
			@Override
			public void run() {
				try {
					try {
						// Polls every 100 ms and stops early if the activity is finishing, in
						// which case the service is never queried.
						while (Idoubanmusicservice == null && !isFinishing())
							sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// aid() is a remote call made twice here; if it returns null, no SETTEXT
					// message is sent.
					if (Idoubanmusicservice != null && Idoubanmusicservice.aid() != null) {
						String url = "http://api.douban.com/music/subject/" + Idoubanmusicservice.aid() + "?alt=json";
						// The network request runs on this worker thread; on any failure mlist
						// becomes null, and SETTEXT is still posted so the dialog gets dismissed.
						mlist = getMusicTip(url);
						Message msg = new Message();
						msg.what = MusicTipHandler.SETTEXT;
						handler.sendMessage(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private String httpClientConn(String s) throws SocketTimeoutException, SocketException, UnknownServiceException {
		try {
			HttpParams params = new BasicHttpParams();
			// Timeouts are in milliseconds: 1 second to connect and 2 seconds waiting for data.
			HttpConnectionParams.setConnectionTimeout(params, 1000);
			HttpConnectionParams.setSoTimeout(params, 2000);
			DefaultHttpClient httpclient = new DefaultHttpClient(params);
			HttpGet httpget = new HttpGet(s);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 and above, which the outer catch turns into a null result.
				return httpclient.execute(httpget,responseHandler).trim();
			} catch (UnknownHostException e) {

			} finally {
				// Runs on every path out of execute and releases the connections, since a new
				// client is built for each call.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (UnknownError e) {

		}
		// Reached after an unknown host or any caught failure, so callers treat null as no data.
		return null;
	}

	private List<Map<String, String>> getMusicTip(String murl) {
		try {
			String con = null;
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try {
				con = httpClientConn(murl);
			} catch (SocketTimeoutException e) {
				return null;
			}
			
			if (con != null) {
				JSONObject jobj = new JSONObject(con);
				// Each getJSONObject or getString call throws JSONException when a key is missing;
				// the catch below then makes the method return null instead of a partial map.
				String summary = jobj.getJSONObject("summary").getString("$t");
				Map<String, String> map = new HashMap<String, String>();
				map.put("summary", summary);

				JSONObject ratingjobj = jobj.getJSONObject("gd:rating");
				String numRaters = ratingjobj.getString("@numRaters");
				map.put("numRaters", numRaters);

				String average = ratingjobj.getString("@average");
				map.put("average", average);

				JSONArray attributearray = jobj.getJSONArray("db:attribute");
				// Takes the third entry of the attribute array; fewer than three entries throws,
				// and the method yields null.
				JSONObject albumListJson = attributearray.getJSONObject(2);
				String albumList = albumListJson.getString("$t");
				map.put("albumList", albumList);
				
				if (map != null) {
					list.add(map);
				}
				
				// On successful parsing the result holds exactly one map.
				return list;
			}
		}catch(RuntimeException re){
			re.printStackTrace();
	    } catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setText(){
		// Only the summary entry is shown; the rating and album values are stored but not read
		// here.
		if (mlist != null && !mlist.isEmpty()) {
			textviewsummary.setText(mlist.get(0).get("summary"));
		}
	}

	public void init() {
		// The null check stops repeated INIT messages from stacking dialogs.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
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

	public void dismiss() {
		if (dialog != null) {
			// Resetting the field lets a later init() build a new dialog and makes a second
			// dismiss() do nothing.
			dialog.dismiss();
			dialog = null;// ////////////////dialog=null很重要
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}

}
