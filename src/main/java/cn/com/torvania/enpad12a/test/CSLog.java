/*
 * Mirrors debug log lines to a socket. The constructor stores a socket in a shared static field.
 * Each later static log call writes a timestamped line to that socket when the application debug
 * flag is set, then sends the same text to logcat.
 */
package cn.com.torvania.enpad12a.test;

import android.util.Log;

import cn.com.torvania.enpad12a.application.TorvaNiaApplication;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CSLog {
	static Socket debugSocket;
	public static OutputStreamWriter writer;
	private static SimpleDateFormat mFormatDateTime = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Only sets the static socket, which every later log call uses; in debug mode this has to run
	 * before log.
	 */
	public CSLog(Socket socket) throws IOException {
		debugSocket = socket;
	}

	public static void log(String className, String data) {
		long time = System.currentTimeMillis();
		try {
			if (TorvaNiaApplication.isDebug) {
				writer = new OutputStreamWriter(debugSocket.getOutputStream());
				// Three bracketed fields separated by two spaces, ending with a space and no
				// newline, so successive entries follow each other on the stream.
				writer.write("[" + mFormatDateTime.format(new Date(time))
						+ "]  [" + className + "]  [" + data + "] ");
				writer.flush();
			}
			// An IOException from the socket write jumps straight to the catch, so that message
			// never reaches logcat.
			Log.d(className, data);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
