/*
 * Keeps a TCP link to a server and turns complete one-line <data> blocks it sends into XML files
 * on external storage, then notifies UI handlers. connectSocketServer connects on a background
 * thread with a 2 s timeout, replaces the reader thread and, once, starts a timer that checks the
 * link and reconnects. The static socketClient, socketThread and connectTimer are shared by every
 * instance and by isConnected. SocketThread reads the stream the connect thread stored in
 * inputStream and routes each block by its mark. A room-close line clears the login flags, which
 * stops the timer's checks.
 */
package cn.com.torvania.enpad12a.service;

import android.os.Message;

import cn.com.torvania.enpad12a.activity.HelpActivity;
import cn.com.torvania.enpad12a.activity.HomeActivity;
import cn.com.torvania.enpad12a.activity.MainActivity;
import cn.com.torvania.enpad12a.activity.SelectedSongListActivity;
import cn.com.torvania.enpad12a.util.FileUtils;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class SocketClient {
	/**
	 * The single reader thread; isConnected also sets it to null when the link probe fails.
	 */
	public static SocketThread socketThread = null;
	BufferedReader br = null;
	public static Socket socketClient;
	/**
	 * Set by the connect thread before the reader starts, and read by SocketThread.
	 */
	InputStream inputStream;
	public static Timer connectTimer = null;
	int socketServerPort;
	String socketServerIP;

	public SocketClient(String serverIP, int serverPort) {
		this.socketServerIP = serverIP;
		this.socketServerPort = serverPort;
	}

	/**
	 * Creates the reader lazily; connectSocketServer nulls it first, so each connect gets a fresh
	 * thread.
	 */
	private SocketThread getSocketThread() {
		if (socketThread == null) {
			socketThread = new SocketThread();
			return socketThread;
		} else {
			return socketThread;
		}
	}

	public void connectSocketServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (socketClient != null) {
						// Closing the old socket makes any read blocked on it fail, which ends the
						// old reader.
						socketClient.close();
					}
					socketClient = new Socket();
					socketClient.getKeepAlive();
					try {
						InetSocketAddress sockAddress = new InetSocketAddress(socketServerIP, socketServerPort);
						// Waits at most 2000 ms. A timeout clears the socket and returns before
						// the reader or the timer is started; other connect errors reach the outer
						// catch.
						socketClient.connect(sockAddress, 2000);
					} catch (SocketTimeoutException e) {
						socketClient.close();
						socketClient = null;
						return;
					}
					inputStream = socketClient.getInputStream();
					// A Thread can be started only once, so the old reader, live or ended, is
					// interrupted and dropped, and a new one is created for the new stream.
					if (socketThread != null) {
						socketThread.interrupt();
						socketThread = null;
					}
					socketThread = getSocketThread();
					socketThread.start();
					if (connectTimer == null) {
						connectTimer = new Timer();
						// Scheduled once, with the timer, so a reconnect adds no second check. First
						// check after 3 s, then every 5 s, only while logged in. It posts 1 when the
						// link is up; otherwise it reconnects and posts 0.
						connectTimer.schedule(new TimerTask() {

							@Override
							public void run() {
								if (GreatValue.LOGIN_STATE) {
									if (MainActivity.socketConnectHandler != null) {
										if (isConnected()) {
											MainActivity.socketConnectHandler.sendEmptyMessage(1);
										} else {
											// Starts a new connect thread and returns at once, so
											// 0 is posted before the reconnect finishes.
											connectSocketServer();
											MainActivity.socketConnectHandler.sendEmptyMessage(0);
										}
									}
								}
							}
						}, 3 * 1000, 5 * 1000);
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public class SocketThread extends Thread {
		public void connectSocketServer() {
		}

		@Override
		public void run() {
			// Scanner blocks on the socket stream; hasNext turns false at end of stream, which
			// ends the thread.
			Scanner scan = new Scanner(inputStream);
			try {
				FileUtils fileUtils = new FileUtils();
				StringBuffer sb = new StringBuffer();
				while (scan.hasNext()) {
					String xmlStr = scan.nextLine();
					System.out.println(xmlStr);
					// Matched as an exact substring anywhere in the line.
					if (xmlStr.contains("<data><mark>RoomState</mark><state>close</state></data>")) {
						GreatValue.IS_RELOGIN = false;
						GreatValue.LOGIN_STATE = false;
						if (HomeActivity.handleRoomCloseHandler != null) {
							HomeActivity.handleRoomCloseHandler.sendEmptyMessage(0);
						}
						sb = new StringBuffer();
					} else if (xmlStr.endsWith("</data>")) {
						if (xmlStr.startsWith("<data>")) {
							sb = new StringBuffer();
							sb.append(xmlStr);
						}
						if (xmlStr.indexOf("</data>") != -1) {
							String sdFilePath = "";
							// For example "<data><mark>selectsong</mark>...</data>" is routed to
							// shine/selectedsong.xml.
							if (sb.toString().contains("<mark>NewSelectSong</mark>")
									|| sb.toString().contains("<mark>selectsong</mark>")) {
								sdFilePath = "shine/selectedsong.xml";
							} else if (sb.toString().contains("<mark>ServiceImageName</mark>")) {
								sdFilePath = "shine/image.xml";
							} else if (sb.toString().contains("<mark>ButtonStateNewValue</mark>")
									|| sb.toString().contains("<mark>ButtonStateValue</mark>")) {
								sdFilePath = "shine/buttonstate.xml";
							} else {
								// Unrecognised marks are dropped and the next line is read.
								sb = new StringBuffer();
								continue;
							}
							// The old file is deleted first so createSDFile makes a fresh one.
							boolean hasFile = fileUtils.isFileExist(sdFilePath);
							if (hasFile) {
								fileUtils.deleteFile(sdFilePath);
							}
							File file = fileUtils.createSDFile(sdFilePath);
							FileWriter resultFileWriter = new FileWriter(file);
							try {
								resultFileWriter.write(
										sb.toString().substring(0, sb.indexOf("</data>") + "</data>".length()));
								resultFileWriter.flush();
							} finally {
								resultFileWriter.close();
							}
							// Handlers are notified only after the writer is closed, so they read
							// the complete file.
							if ("shine/buttonstate.xml".equals(sdFilePath)) {
								if (MainActivity.buttonStateHandler != null) {
									MainActivity.buttonStateHandler.sendMessage(new Message());
								}
							} else if ("shine/selectedsong.xml".equals(sdFilePath)) {
								if (SelectedSongListActivity.updateListSongViewHandler != null) {
									SelectedSongListActivity.updateListSongViewHandler.sendMessage(new Message());
								}
								if (MainActivity.selectedSongHandler != null) {
									MainActivity.selectedSongHandler.sendMessage(new Message());
								}
							} else if ("shine/image.xml".equals(sdFilePath)) {
								if (HelpActivity.imageDownloadHandler != null) {
									HelpActivity.imageDownloadHandler.sendMessage(new Message());
								}
							}
						}
					} else {
						sb = new StringBuffer();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns false when the socket is null, is not connected, or the urgent-data probe throws.
	 * With a null socket the probe throws NullPointerException, which the catch also turns into
	 * false.
	 */
	public static boolean isConnected() {
		boolean isConnected = true;
		if (socketClient == null) {
			isConnected = false;
		} else if (!socketClient.isConnected()) {
			isConnected = false;
		}

		// probe the link by sending one urgent byte
		try {
			// Sends one byte of TCP urgent data (only the low 8 bits are used); on a broken link
			// this throws.
			socketClient.sendUrgentData(0xFF);
		} catch (Exception se) {
			// Drops the reader reference; the next connectSocketServer creates a new one.
			socketThread = null;
			isConnected = false;
		}

		return isConnected;
	}
}
