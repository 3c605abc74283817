/*
 * Lets the user log in with a ten-character hex verification code, typed or filled in from a QR
 * scan, after a three-second fade swaps the splash image for the login form. On login, the code is
 * checked, saved in preferences and turned into the server host. ConnectSocketTask then connects
 * the socket and sends an HTTP login off the main thread. On success, LoginHandler records whether
 * the same code was used before, finishes any open HomeActivityGroup and starts MainActivity. The
 * host, the code and the login state are passed on through GreatValue's static fields.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.service.HttpSendServer;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.value.GreatValue;

public class LoginActivity extends Activity {
	LinearLayout loginLinearLayout;
	ImageView startImageView;
	ShowLoginPageHandler showLoginPageHandler;
	EditText passwdEditText;
	String verificationCode;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	/**
	 * Static so that ConnectSocketTask can post to it; each onCreate replaces it, so it refers to
	 * the newest instance.
	 */
	public static Handler loginHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_login);
		startImageView = (ImageView)findViewById(R.id.imageView_start);
		loginLinearLayout = (LinearLayout)findViewById(R.id.layout_login);
		
		loginHandler = new LoginHandler();
		showLoginPageHandler = new ShowLoginPageHandler();
		ImageButton loginButton= (ImageButton)findViewById(R.id.btn_login_login);
		ImageButton qrButton = (ImageButton)findViewById(R.id.scan_qr_code);
		// The scan button is hidden when the configured camera faces front, so scanning is offered
		// only with the back camera.
		if (GreatValue.CAMERA_FACING_TYPE == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			qrButton.setVisibility(View.GONE);
		}
		passwdEditText = (EditText)findViewById(R.id.editText_login_passwd);
		
		preferences = getSharedPreferences("torvaNia", Context.MODE_PRIVATE);
		
		// The code saved by the last login attempt pre-fills the field, or an empty string when
		// none is stored.
		passwdEditText.setText(preferences.getString("verificationCode", ""));
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// hide the soft keyboard
        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	    View view = getCurrentFocus();
        	    if(null != view) {
           	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        	    }
				// Upper-casing lets lower-case hex letters pass the check; GreatValue keeps the
				// code for the HTTP login that ConnectSocketTask sends later.
				verificationCode = passwdEditText.getText().toString().toUpperCase();
				GreatValue.VERIFICATION_CODE = verificationCode;
				// Shorter codes only get a prompt, and a code longer than ten characters falls
				// through both branches with no effect.
				if (verificationCode.length() < 10) {
					Toast.makeText(LoginActivity.this, "please input the verificationCode...", Toast.LENGTH_SHORT).show();
				} else if (verificationCode.length() == 10) {
					preferences = getSharedPreferences("torvaNia", Context.MODE_PRIVATE);
					editor = preferences.edit();
					// The code is saved before it is validated, so even a rejected code pre-fills
					// the field on the next start.
					editor.putString("verificationCode", verificationCode);
					editor.commit();
					if (checkVerificationCode(verificationCode) == false) {
						Toast.makeText(LoginActivity.this, "verificationCode error...", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LoginActivity.this, "login,please wait...", Toast.LENGTH_SHORT).show();
						// Socket and HTTP use the same host and differ only in port.
						GreatValue.HTTP_SERVER_IP = verificationCode2IP(verificationCode);
						GreatValue.SOCKET_SERVER_IP = GreatValue.HTTP_SERVER_IP;
						// The task shows its toasts through the application context it is given,
						// not through this activity.
						ConnectSocketTask connectSocketTask = new ConnectSocketTask(getApplicationContext());
						connectSocketTask.execute(GreatValue.SOCKET_SERVER_IP);
					}
				} 
			} 
		});
		
		qrButton.setOnClickListener(scanQRCode);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwdEditText.getWindowToken(), 0);  
		
		// Both views fade in over three seconds; the delayed message below swaps them when that
		// fade ends.
		AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 0);
        alphaAnimation1.setDuration(3000);
        alphaAnimation2.setDuration(3000);
        
        animationSet.addAnimation(alphaAnimation1);
        animationSet.addAnimation(alphaAnimation2);
        
        animationSet.setFillBefore(true);
        animationSet.setFillAfter(true);
        loginLinearLayout.setAnimation(alphaAnimation1);
        startImageView.setAnimation(alphaAnimation1);

		// Posted to the main looper, so after 3000 ms ShowLoginPageHandler hides the splash and
		// shows the form on the main thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				showLoginPageHandler.sendEmptyMessage(0);
			}
		}, 3000);
	}
	
	/**
	 * Converts the verification code to an IP address: the first hex byte is
	 * the key, each following hex byte XOR the key gives one address part.
	 * @param verificationCode
	 * @return
	 */
	private String verificationCode2IP(String verificationCode) {
		// The only caller passes a ten-character string that has passed checkVerificationCode, so
		// every substring exists and parses as hex.
		String temp = verificationCode.toUpperCase();
		int key = Integer.parseInt(temp.substring(0, 2), 16);
		int ip1 = Integer.parseInt(temp.substring(2, 4), 16);
		int ip2 = Integer.parseInt(temp.substring(4, 6), 16);
		int ip3 = Integer.parseInt(temp.substring(6, 8), 16);
		int ip4 = Integer.parseInt(temp.substring(8, 10), 16);

		// Example: key pair 10 is 16 and pair D0 is 208, and 208 XOR 16 gives 192 as the first
		// part; each part stays in 0 to 255 because both operands are single bytes.
		String ip = "" + (ip1 ^ key) + "." + (ip2 ^ key) + "." + (ip3 ^ key)+ "." + (ip4 ^ key);
		return ip;
	}
	
	/**
	 * Checks the verification code for letters that are not hex digits.
	 * @param verificationCode
	 * @return
	 */
	private boolean checkVerificationCode(String verificationCode) {
		// Letters G–Z are looked for first; then any other character that is not a hex digit fails.
		String noStr = "GHIJKLMNOPQRSTUVWXYZ";
		char[] noChar = noStr.toCharArray();
		for (char c : noChar) {
			if (verificationCode.indexOf(c) != -1) {
				System.out.println(c);
				return false;
			}
		}
		// An empty string would match here, but the caller checks the length first.
		return verificationCode.matches("[0-9A-F]*");
	}
	
	
	private final OnClickListener scanQRCode = new OnClickListener() { 
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, ZXingScannerActivity.class);
			// Request code 0 marks the scan; onActivityResult does not look at it.
			startActivityForResult(intent, 0);
		} 
	};
	
	/**
	 * The scanned "barcode" text replaces the field's contents; the user must still press login to
	 * use it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		if(resultCode == 0 && intent != null) {
		    String result = intent.getStringExtra("barcode"); 
		    this.passwdEditText.setText(result);
		}
	}
	
	private void showDialog(int title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	class ShowLoginPageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			startImageView.setVisibility(View.GONE);
			loginLinearLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Reached only after a successful login, by which time the click handler has set
	 * verificationCode and editor. IS_RELOGIN is true when the code equals the one from the
	 * previous successful login; otherwise the new code is stored as oldVerificationCode.
	 */
	class LoginHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String oldVerificationCode=preferences.getString("oldVerificationCode","");
			if(oldVerificationCode.equals(verificationCode)){
				GreatValue.IS_RELOGIN = true;
			}else{
				GreatValue.IS_RELOGIN = false;
				editor.putString("oldVerificationCode",verificationCode);
				editor.commit();
			}
			
			// Any open HomeActivityGroup is finished before MainActivity starts, and this activity
			// then finishes too.
			if (HomeActivityGroup.group != null) {
				HomeActivityGroup.group.finish();
			}
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	
	/**
	 * Connects the socket client and sends the login request.
	 *
	 */
	class ConnectSocketTask extends AsyncTask<String, Integer, SocketClient> {
		private Context context;

		public ConnectSocketTask(Context context) {
			this.context = context;
		}

		SocketClient socketClient;

		String roomName;

		@Override
		protected SocketClient doInBackground(String... params) {
			// The port is fixed; only the host comes from the code.
			socketClient = new SocketClient(GreatValue.SOCKET_SERVER_IP, GreatValue.SOCKET_SERVER_PORT);
			// A fixed two-second wait gives connectSocketServer time before the static isConnected
			// flag is read.
			socketClient.connectSocketServer();
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// isConnected is static, so it reports the shared client state rather than only this
			// task's socketClient.
			if (SocketClient.isConnected()) {
				System.out.println("SocketClient.isConnected()");
				HttpSendServer httpSendServer = new HttpSendServer(GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);
				// sendLogin's reply becomes roomName, which stays null when the socket was not
				// connected.
				roomName = httpSendServer.sendLogin(GreatValue.VERIFICATION_CODE);
			}
			return socketClient;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(SocketClient result) {
			super.onPostExecute(result);
			// roomName is set only when the background step saw a connection, so a connection
			// made after that step counts as none; "ERROR" and "CLOSE" are replies from the server.
			if (SocketClient.isConnected() && roomName != null) {
				if (roomName.equals("ERROR")) {
					Toast.makeText(context, "Login failed! ...",
							Toast.LENGTH_SHORT).show();
				} else if (roomName.equals("CLOSE")) {
					Toast.makeText(context, "The room is closed.",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context,
							"Login success! room name is [" + roomName + "]",
							Toast.LENGTH_SHORT).show();
					// The message is handled later on this same main looper, so the two flags
					// below are already set when LoginHandler opens MainActivity.
					loginHandler.sendMessage(new Message());
					GreatValue.LOGIN_STATE = true;
					GreatValue.ROOM_STATE = "OPEN";
				}
			} else {
				Toast.makeText(context, "Network Error...",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
