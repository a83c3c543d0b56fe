/*
 * Runs a background thread that, every three seconds while the stored login flag is set, fetches
 * chat messages newer than mLastId from a JSON URL and puts them at the head of a shared list. The
 * next request's from_id is read from element 0 of that list or of the latest response, so element
 * 0 is treated as the newest message. Each non-empty batch goes to notifyNewMessage, which ignores
 * the first batch and otherwise vibrates or posts a notification for the first message by another
 * user, as preferences allow. Bound clients reach the service through MyBinder and read the list
 * with pullMessages.
 */
package ch.android.asapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import ch.android.asapp.fragments.ShoutSectionFragment;
import ch.android.asapp.model.Message;
import ch.insign.tools.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that polls the shout chat every few seconds,
 * keeps the received messages in a list and notifies the user about
 * new messages from other users.
 */
public class ShoutService extends Service
{
	private static final String TAG = "ShoutService";
	// resources are only available once the service is attached, so this is set in onCreate
	private String mUrl;
	/**
	 * Id sent as from_id. It starts at 0 for the first request and is then taken from the head of
	 * listItems before each request and from the head of each non-empty response.
	 */
	Long mLastId = 0L;
	/**
	 * Lets notifyNewMessage skip the first non-empty batch, which holds messages that existed
	 * before polling began, so they cause no vibration or notification.
	 */
	private boolean isfirstRun = true;
	private boolean refreshList = false;
	/**
	 * The polling thread writes this list while bound clients iterate it in pullMessages on other
	 * threads; a copy-on-write list gives each iteration a stable snapshot.
	 */
	private List<Message> listItems = new CopyOnWriteArrayList<>();
	private Thread messageThread;
	NotificationManager nm;
	MyBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent arg0){
		Log.d(TAG, "MyService onBind");
		return binder;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// The {from_id} placeholder is replaced with mLastId in getMessages.
		mUrl = getString(R.string.android_schweiz_base_url) +
				"/asapp/chat.php?&action=last_messages&from_id={from_id}";
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Log.d(TAG, "ShoutService onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.d(TAG, "ShoutService onStartCommand");
		// Further start commands reuse the one polling thread instead of starting a second loop.
		if (messageThread == null) {
			messageThread = new Thread(new MessageThread());
			messageThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (messageThread != null) {
			// The interrupt makes the sleep in run throw, and the catch there ends the loop.
			messageThread.interrupt();
		}
		Log.d(TAG, "ShoutService onDestroy");
	}

	class MyBinder extends Binder{
		ShoutService getService(){
			return ShoutService.this;
		}
	}

	class MessageThread implements Runnable{
		@Override
		public void run(){
			Log.d(TAG, "shout thread started");
			List<Message> result;

			try{
				while (true) {
					Log.d(TAG, "new thread tick");
					// The sleep comes first, so the first request is made three seconds after the
					// thread starts.
					TimeUnit.SECONDS.sleep(3);
					if (refreshList) {
						Log.d(TAG, "cleared list after pulling messages");
						listItems.clear();
						refreshList = false;
					}

					// The login flag is read on every tick, so logging in or out takes effect on
					// the next tick without restarting the service.
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ShoutService.this);
					boolean isLoggedIn = sp.getBoolean(ShoutSectionFragment.IS_LOGIN, false);
					if (isLoggedIn) {
						result = getMessages();
						Log.d(TAG, "got new messages: " + (result != null ? result.size() : 0));
						//in case of new messages
						if (result != null && result.size() > 0) {
							// Inserting at index 0 keeps the newest batch at the head, where
							// getMessages reads the next from_id.
							listItems.addAll(0, result);
							notifyNewMessage(result);
						}
					}
					else {
						Log.d(TAG, "not logged in");
					}
				}
			}
			catch (Exception e) {
				// Any exception, including the interrupt from onDestroy, ends polling for good,
				// because messageThread stays non-null and onStartCommand will not start a new
				// thread.
				e.printStackTrace();
			}
		}

		private List<Message> getMessages(){
			ArrayList<Message> messages = new ArrayList <>();
			JSONArray messagesJsonArray;

			Log.d(TAG, "start getMessages");

			try{
				// With an empty list the previous mLastId is kept, which is 0 on the first
				// request.
				if (listItems.size() > 0) {
					Message firstMessage = listItems.get(0);
					mLastId = firstMessage.getId();
				}
				String url = mUrl.replace("{from_id}", String.valueOf(mLastId));
				messagesJsonArray = JsonReader.readFromUrl(url);
			}
			catch (IOException e) {
				Log.d(TAG, "IOException");
				// A null result is treated by run like an empty batch.
				return null;
			}
			catch (JSONException e) {
				Log.d(TAG, "JSONException");
				return null;
			}
			for (int i = 0; i < messagesJsonArray.length(); i++) {
				Message currentMessage = new Message();
				JSONObject messageJson;
				try{
					messageJson = messagesJsonArray.getJSONObject(i);
					currentMessage.setId(messageJson.getLong("id"));
					currentMessage.setDate(messageJson.getString("date"));
					currentMessage.setUsername(messageJson.getString("username"));
					// Html.fromHtml turns the message's markup and entities into plain text before
					// it is stored.
					currentMessage.setMessage(Html.fromHtml(messageJson.getString("message")).toString());
				}
				catch (JSONException e) {
					Log.d(TAG, "JSONException2");
				}
				messages.add(currentMessage);
			}
			if (messages.size() > 0) {
				Message firstMessage = messages.get(0);
				// Keeps mLastId at the newest id received even while listItems is still empty.
				mLastId = firstMessage.getId();
			}

			return messages;
		}
	}

	private void notifyNewMessage(List<Message> listMessages){
		Log.d(TAG, "ShoutService starting notification");
		if ( ! isfirstRun) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String userName = sp.getString(ShoutSectionFragment.KEY_NAME, "");
			Message newMessage = new Message();
			boolean isNewMessage = false;
			// Picks the first message whose username differs from the stored KEY_NAME, which
			// defaults to an empty string. For example, with KEY_NAME "me", a batch [alice, me]
			// notifies about alice, and a batch [me] notifies about nothing.
			for (Message message : listMessages) {
				if ( ! message.getUsername().equals(userName)) {
					newMessage = message;
					isNewMessage = true;
					break;
				}
			}
			if (isNewMessage) {
				// Both vibration and the notification icon are off unless the preferences are set
				// to true.
				if (sp.getBoolean("shout_vibrate", false)) {
					Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					v.vibrate(500);
				}
				if (sp.getBoolean("shout_notification_bar_icon", false)) {
					Notification n = new Notification(
							R.drawable.ic_launcher,
							"ASAPP Shout: " + newMessage.getUsername() + ":" + newMessage.getMessage(),
							System.currentTimeMillis()
					);
					Intent i = new Intent(this, MainActivity.class);
					i.putExtra(MainActivity.FROM_NOTIFICATION, true);
					PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
					n.setLatestEventInfo(this,
							"ASAPP Shout " + newMessage.getUsername() + ":",
							newMessage.getMessage(),
							pi);
					n.flags |= Notification.FLAG_AUTO_CANCEL;
					// A fixed id of 1 makes each new notification replace the previous one instead
					// of stacking.
					nm.notify(1, n);
				}
			}
		}
		else {
			isfirstRun = false;
		}
	}

	/**
	 * Walks listItems from the head and collects messages until it reaches the one whose id is
	 * fromId, which gives the messages above it in head order. If no message matches, the whole
	 * list is returned.
	 */
	public List<Message> pullMessages(Long fromId){
		Log.d(TAG, "pullMessages" + listItems.size());
		ArrayList<Message> messages = new ArrayList <>();
		for (Message message : listItems) {
			if ((message.getId()) == fromId) {
				break;
			}
			messages.add(message);
		}
		return messages;
	}

}
