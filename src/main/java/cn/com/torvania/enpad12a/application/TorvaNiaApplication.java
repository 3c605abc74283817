package cn.com.torvania.enpad12a.application;

import android.app.Application;
import android.util.DisplayMetrics;

import cn.com.torvania.enpad12a.test.CSLog;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.IOException;
import java.net.Socket;

public class TorvaNiaApplication extends Application {
	/**
	 * Read by CSLog: while false, logs go to logcat only. No debug log host is named, so the debug
	 * socket is never opened.
	 */
	public static boolean isDebug = false;
	private Socket debugSocketClient;
	private CSLog csLog;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		GreatValue.DISPLAY_WIDTH = metrics.widthPixels;
		GreatValue.DISPLAY_HEIGHT = metrics.heightPixels;
	}

	public CSLog getCsLog() {
		if (csLog == null) {
			try {
				csLog = new CSLog(debugSocketClient);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return csLog;
	}

	public Socket getDebugSocketClient() {
		return debugSocketClient;
	}
}
