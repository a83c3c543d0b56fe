/*
 * Runs a chat gated by login. If the default shared preferences mark the user as logged in, it
 * shows the chat. Otherwise it shows a login form whose LoginTask posts the credentials and saves
 * the returned user. showChat lists listItems and starts a thread that every half second pulls
 * newer messages from the activity's bound ShoutService. The thread passes each batch to
 * updateChatListHandler, which prepends it. AddMessageTask posts typed messages with the stored
 * user id. Logout and onDestroyView stop the poll thread by interrupting it.
 */
package ch.android.asapp.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ch.android.asapp.R;
import ch.android.asapp.ShoutService;
import ch.android.asapp.adapters.MessagesAdapter;
import ch.android.asapp.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ShoutSectionFragment extends Fragment{
	private static final String TAG = "SHOUT_SECTION_FRAGMENT";
	
	/**
	 * Kept from onCreateView so the login form and chat layouts can be inflated into shoutLayout
	 * later.
	 */
	private LayoutInflater inflater;
	private View rootView;
	private SharedPreferences pref;
	private int PRIVATE_MODE = 0;
	private AlertDialog.Builder alert;
	private RelativeLayout shoutLayout;
	private MessagesAdapter messagesAdapter;

	private ShoutSectionFragmentInterface mCallbacks;
	
    private static final String PREF_NAME = "AsappPref";
    public static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
	private static final String KEY_ID = "id";
	
    ArrayList<ch.android.asapp.model.Message> listItems = new ArrayList<ch.android.asapp.model.Message>();
    private boolean isLoading = false;
    /**
     * Passed to every pull and replaced by the id of the first message in each non-empty result; 0
     * before any message arrives.
     */
    Long mLastId = Long.valueOf(0);
    /**
     * Set by showChat and interrupted by logout and onDestroyView; the loop inside ends only
     * through that interrupt.
     */
    private Thread thread_FillList;

	
	/**
	 * Implemented by the host activity, which owns the service binding; the poll thread checks the
	 * binding before each pull.
	 */
	public interface ShoutSectionFragmentInterface {
    	
    	public ShoutService getShoutService();
    	public boolean isShoutServiceBound();
    }
	
	public static final ShoutSectionFragment newInstance() {
		
		ShoutSectionFragment f = new ShoutSectionFragment();
    	Bundle bdl = new Bundle();
    	f.setArguments(bdl);
    	return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_shout, container, false);
	    this.pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    this.shoutLayout = (RelativeLayout)rootView.findViewById(R.id.shoutLayout);
	    this.alert = new AlertDialog.Builder(getActivity());
		
	    if (!(getActivity() instanceof ShoutSectionFragmentInterface)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        else {
            mCallbacks = (ShoutSectionFragmentInterface)getActivity();
        }
	    
	    // This flag, written by LoginTask and erased on logout, decides whether the section opens
	    // with the chat or the login form.
	    if(this.pref.getBoolean(IS_LOGIN, false)){
	    	showChat();
	    }else{
	     	showLoginForm();
	    }
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (thread_FillList != null) {
			thread_FillList.interrupt();
		}
	}
	
	private void showLoginForm(){
		
		// Clears the chat or the previous form first, so the lookups below through rootView find
		// the fields of this new form.
		this.shoutLayout.removeAllViews();
		View loginForm = this.inflater.inflate(R.layout.login, this.shoutLayout, false);
		this.shoutLayout.addView(loginForm);

		final EditText txtUsername = (EditText) this.rootView.findViewById(R.id.username);
		final EditText txtPassword = (EditText) this.rootView.findViewById(R.id.password);
		
		View btnLogin = this.rootView.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String username = txtUsername.getText().toString();
				String password = txtPassword.getText().toString();
				
				// Both fields must hold something other than whitespace before a request is sent;
				// the untrimmed text is what gets posted.
				if(username.trim().length() > 0 && password.trim().length() > 0){
					new LoginTask().execute(username, password);
				}else{
					alert.setTitle("Login failed").setMessage("All fields are required").setPositiveButton("OK", null).show();
				}
			}
		});
	}
	
	
	private class LoginTask extends AsyncTask<String, Integer, User> {

		private static final String URL = "http://www.app-host.example/asapp/user.php?&action=login";
		/**
		 * Set only when the request fails with an IOException, so onPostExecute can tell a
		 * connection failure from a reply it could not use.
		 */
		private boolean isOffline = false;

		@Override
		protected User doInBackground(String... params) {
			User resultUser = null;
			
			try {
				// the credentials are sent as form fields, kept out of the URL
				HttpPost httppost = new HttpPost(URL);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", params[0]));
				nameValuePairs.add(new BasicNameValuePair("password", params[1]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				// The whole reply body is parsed as one JSON object; a reply lacking id, username
				// or email throws JSONException and is reported as incorrect credentials.
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(httppost).getEntity(), "utf-8"));
				
				resultUser = new User();
				resultUser.setId(jsonObject.getLong("id"));
				resultUser.setName(jsonObject.getString("username"));
				resultUser.setEmail(jsonObject.getString("email"));
				
			} catch (IOException | JSONException e) {
				resultUser = null;
				isOffline = e instanceof IOException;
			}
			
			return resultUser;
		}
		
		@Override
		protected void onPostExecute(User result) {
			if(result != null){
				// commit writes the user synchronously before showChat, so the id is already
				// stored when AddMessageTask reads KEY_ID.
				pref.edit().putBoolean(IS_LOGIN, true).putLong(KEY_ID, result.getId()).putString(KEY_NAME, result.getName()).putString(KEY_EMAIL, result.getEmail()).commit();
	    		showChat();
			}else if(isOffline){
				alert.setTitle("Login failed").setMessage(R.string.error_no_internet_connection).setPositiveButton("OK", null).show();
			}else{
				alert.setTitle("Login failed").setMessage("Username/Password is incorrect").setPositiveButton("OK", null).show();
			}
		}
	}
	
	private void showChat(){
		this.shoutLayout.removeAllViews();
		View chatView = this.inflater.inflate(R.layout.chat, this.shoutLayout, false);
		this.shoutLayout.addView(chatView);
		
		messagesAdapter = new MessagesAdapter(getActivity(), listItems);
        ListView myListView = (ListView) rootView.findViewById(R.id.messages);
        myListView.setAdapter(messagesAdapter);
		
        View btnLogout = this.rootView.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clears every entry in the default preferences, not only the login keys, then
				// stops polling before the login form replaces the chat.
				pref.edit().clear().commit();
				thread_FillList.interrupt();
				showLoginForm();
			}
		});
        
        final EditText messageEditText = (EditText) this.rootView.findViewById(R.id.message);
        View btnAddMessage = this.rootView.findViewById(R.id.btnAddMessage);
		btnAddMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String message = messageEditText.getText().toString();
				
				// Whitespace-only input is ignored; the field is emptied before the request
				// starts, so the text is gone even if the send fails.
				if(message.trim().length() > 0){
					messageEditText.setText("");
					new AddMessageTask().execute(message);
				}
			}
		});
		
		 // Pulls only while the service is bound and sleeps 500 ms between rounds, whether or not
		 // anything arrived. An interrupt during a pull stays set as the thread's flag and ends
		 // the loop at the next sleep.
		 thread_FillList = new Thread(){
	            @Override
	            public void run(){
	                try {
	                    while(true){
	                	    
	                	    if (mCallbacks.isShoutServiceBound() == true) {
	                	    	
	                	    	Log.d("ShoutService", "service  bound");
	                	    	List<ch.android.asapp.model.Message> result = mCallbacks.getShoutService().pullMessages(mLastId);
	                        	
	                        	if(result != null && result.size() > 0){
	                        		// The first message's id becomes the new mark: a result with
	                        		// ids 42, 41, 40 sets mLastId to 42.
	                        		mLastId = result.get(0).getId();
	                        		
	                        		// Adapter changes belong on the UI thread, so the batch is
	                        		// posted to the handler rather than applied from this worker
	                        		// thread.
	                        		updateChatListHandler.obtainMessage(1, result).sendToTarget();
	                        	}
	                	    }
	                      sleep(500);
	                    }
	                } catch (InterruptedException e) {
	                }
	            }
	        };
	        thread_FillList.start();
	}
	
	/**
	 * Created without a looper argument, so it binds to the thread that constructs the fragment
	 * and runs handleMessage there. Each batch is inserted at the top in the order received: with
	 * 42, 41, 40 the list begins 42, 41, 40, followed by older entries.
	 */
	Handler updateChatListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			listItems.addAll(0, (List<ch.android.asapp.model.Message>) msg.obj);
			messagesAdapter.notifyDataSetChanged();
		};
	};
	
	private class AddMessageTask extends AsyncTask<String, Integer, Boolean> {

		private static final String URL = "http://www.app-host.example/asapp/chat.php?&action=add_message";

		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean isSuccess = true;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			 
			try {
			    // form fields of the new message
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("message", params[0]));
			    // The user id saved at login goes with the message; 0 is sent when none is stored.
			    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(pref.getLong(KEY_ID, 0))));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			 
			    // Execute HTTP Post Request
			    httpclient.execute(httppost);
			    
			} catch (ClientProtocolException e) {
			    isSuccess = false;
			} catch (IOException e) {
				isSuccess = false;
			}
			
			// Stays true for any HTTP reply, whatever its status; only a protocol or I/O exception
			// sets it false.
			return isSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Only failures are reported to the user.
			if(!result){
				alert.setTitle("Message not sent").setMessage(R.string.error_no_internet_connection).setPositiveButton("OK", null).show();
			}
		}
	}
}
