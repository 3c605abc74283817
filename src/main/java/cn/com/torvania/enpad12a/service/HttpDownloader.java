/*
 * Downloads files over HTTP into external storage and images into Bitmaps. downloadDBFromHttp
 * deletes any old shine/torvania.db and calls downloadDB, which streams the response into the file
 * and posts percentage progress to HomeActivity.downHandler. A one-shot Timer posts 200 three
 * seconds later if no progress has been recorded. The fields size, hasRead, index, buffer and
 * message hold one download's state, which downloadDB and the timer task share.
 * downloadImgFromHttp clears shine/pic/help/help.png before calling downloadImg, which decodes the
 * whole response in memory, and download writes through FileUtils only when the target is absent.
 */
package cn.com.torvania.enpad12a.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Message;

import cn.com.torvania.enpad12a.activity.HomeActivity;
import cn.com.torvania.enpad12a.util.FileUtils;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class HttpDownloader {

	private URL url = null;
	/**
	 * Built from the GreatValue server address, port and path; downloadDBFromHttp passes it to
	 * downloadDB.
	 */
	private String downloadDBURI = "http://" + GreatValue.HTTP_SERVER_IP + ":" + GreatValue.HTTP_SERVER_PORT
			+ GreatValue.KTV_DB;

	/**
	 * Replaced by the response's Content-Length when a download starts, and used as the divisor
	 * for the percentage.
	 */
	private int size = 1;
	/**
	 * Running count of bytes written, read together with size to compute index.
	 */
	private int hasRead = 0;
	private int len = 0;
	private byte[] buffer = new byte[4096];
	/**
	 * Last computed percentage; the timer task reads it, so 0 means less than 1% has arrived.
	 */
	private int index = 0;
	private Message message = null;

	InputStream dbInputStream;

	OutputStream dbOutputStream;

	public HttpDownloader() {
	}

	/**
	 * Progress goes to HomeActivity.downHandler as a percentage in Message.what, one message per
	 * buffer read. The method returns false when the download throws.
	 */
	public boolean downloadDB(String downUri, String fileName) {
		// Reset so the timer task sees this download as not yet started.
		index = 0;
		System.out.println("downloadDB....");
		// reports a network error unless the download has made progress (or failed) by then
		timer.schedule(timerTask, 3000);
		try {
			URL url = new URL(downUri);
			System.out.println("downUri" + downUri);
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// HttpURLConnection gives -1 here when the server sends no length.
			size = conn.getContentLength();
			dbInputStream = conn.getInputStream();
			FileUtils fileUtils = new FileUtils();
			// The shine/ folder is created first so that a fileName such as "shine/torvania.db"
			// can be opened under the external storage root.
			String sysFileDir = Environment.getExternalStorageDirectory() + "/shine/";
			boolean hasDir = fileUtils.isFileExist(sysFileDir);
			if (!hasDir) {
				fileUtils.createSDDir(sysFileDir);
			}
			// fileName is relative to the storage root, so "shine/torvania.db" lands inside the
			// folder made above.
			File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
			dbOutputStream = new FileOutputStream(file);
			while ((len = dbInputStream.read(buffer)) != -1) {
				dbOutputStream.write(buffer, 0, len);
				hasRead += len;
				// For example, with size 200000 and hasRead 50000 the divisor is 2000.0, giving
				// 25; the int cast truncates.
				index = (int) (hasRead / (size * 0.01));
				// On the last chunk the floating division can come out just under 100 and truncate
				// to 99, so a complete read is forced to 100.
				if (index == 99 && hasRead == size) {
					index = 100;
				}
				System.out.println("index=" + index);
				// A new Message is needed each time, because a sent Message sits in the handler's
				// queue and must not be reused while pending.
				message = new Message();
				message.what = index;
				HomeActivity.downHandler.sendMessage(message);
			}
			// Flushed before returning true; the finally block closes both streams on every path.
			dbOutputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// The caller reports the failure, so the timer's network error is not sent as well.
			timer.cancel();
		} finally {
			try {
				if (dbOutputStream != null) {
					dbOutputStream.close();
				}
				if (dbInputStream != null) {
					dbInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after the catch block.
		return false;
	}

	/**
	 * Reads the whole body into a byte array and decodes it. Returns null when the length is
	 * unknown, the bytes are not a decodable image, or an IOException occurs.
	 */
	public Bitmap downloadImg(String urlString) {
		/* 建立网络联接 */
		URL url = null;
		Bitmap bitmapDecodeByteArray = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		try {
			/* 使用联接显示器打开联接 */
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			/* 设置联接属性 */
			urlConn.setDoInput(true);
			/* 建立联接 */
			urlConn.connect();
			/* 取得（可读的）联接图片 */
			InputStream input = urlConn.getInputStream();
			// -1 means the server sent no Content-Length; the body is then skipped and null is
			// returned.
			int bitmapLengh = urlConn.getContentLength();
			if (bitmapLengh != -1) {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				byte[] subtemp = new byte[512];
				int i = 0;
				while ((i = input.read(subtemp)) > 0) {
					byteOut.write(subtemp, 0, i);
				}
				byte[] temp = byteOut.toByteArray();
				// BitmapFactory returns null when the bytes are not an image it can decode.
				bitmapDecodeByteArray = BitmapFactory.decodeByteArray(temp, 0, temp.length);
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmapDecodeByteArray;
	}

	/**
	 * Returns the downloaded help image, or null if an existing help.png could not be deleted. The
	 * Bitmap is returned only, not written to help.png.
	 */
	public Bitmap downloadImgFromHttp(String urlPath) {
		Bitmap helpMapBitmap = null;
		FileUtils fileUtils = new FileUtils();
		String smallDirPath = "shine/pic/help/help.png";
		// Makes sure shine/ exists through makeSDDir before the file checks.
		boolean hasDir = fileUtils.isFileExist("shine/");
		if (!hasDir) {
			makeSDDir();
		}
		if (fileUtils.isFileExist(smallDirPath)) {
			System.out.println("help.png 已经存在...");
			boolean isDeleted = fileUtils.deleteFile(smallDirPath);
			if (isDeleted) {
				System.out.println("help.png 删除成功...");
				System.out.println("help.png 开始从新下载...");
				helpMapBitmap = downloadImg(urlPath);
			}
		} else {
			System.out.println("help.png 开始从新下载...");
			helpMapBitmap = downloadImg(urlPath);
		}
		return helpMapBitmap;
	}

	/**
	 * Replaces torvania.db with a fresh copy. A failed delete returns false without downloading.
	 */
	public boolean downloadDBFromHttp() {
		boolean isOk = false;
		System.out.println("downloadDBFromHttp....");
		FileUtils fileUtils = new FileUtils();
		String smallDirPath = "shine/torvania.db";
		boolean hasDir = fileUtils.isFileExist("shine/");
		if (!hasDir) {
			makeSDDir();
		}
		if (fileUtils.isFileExist(smallDirPath)) {
			System.out.println("torvania.db已经存在...");
			boolean isDeleted = fileUtils.deleteFile(smallDirPath);
			if (isDeleted) {
				System.out.println("torvania.db 删除成功...");
				System.out.println("torvania.db 开始从新下载...");
				// The relative path is passed as fileName, so downloadDB writes to the storage
				// root plus "/shine/torvania.db".
				isOk = downloadDB(downloadDBURI, smallDirPath);
			} else {
				isOk = false;
			}
		} else {
			isOk = downloadDB(downloadDBURI, smallDirPath);
		}
		return isOk;
	}

	/**
	 * Returns 0 on success, and -1 if path + fileName already exists, the write returns null, or anything
	 * throws. An existing file is never overwritten.
	 */
	public int download(String urlStr, String path, String fileName) {
		System.out.println("down url==> " + urlStr);
		InputStream inputStream = null;
		try {
			FileUtils fileUtils = new FileUtils();
			// An existing target returns -1 without opening a connection.
			if (fileUtils.isFileExist(path + fileName)) {
				return -1;
			} else {
				inputStream = getInputStreamFromURL(urlStr);
				// FileUtils reports a failed write by returning null.
				File resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream);
				if (resultFile == null) {
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * The caller owns the returned stream and must close it. For HTTP error statuses
	 * HttpURLConnection throws from getInputStream instead of returning a stream.
	 */
	public InputStream getInputStreamFromURL(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlConn.getInputStream();
		return inputStream;
	}

	/**
	 * Returns false only when shine/ is missing and createSDDir returns null.
	 */
	private boolean makeSDDir() {
		boolean isOk = true;
		String sdPath = Environment.getExternalStorageDirectory() + "/";
		FileUtils fileUtils = new FileUtils();
		boolean hasPath = fileUtils.isFileExist("shine/");
		if (!hasPath) {
			File file = fileUtils.createSDDir("shine/");
			if (file == null) {
				isOk = false;
				System.out.println("创建SD卡目录 /shine/ 失败...");
			}
		}
		return isOk;

	}

	/**
	 * Runs once, on the Timer's own thread, 3 s after downloadDB starts. It posts 200 when index
	 * is still 0 or less, which also covers a download that has not reached 1% by then.
	 */
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			message = new Message();
			System.out.println("timerTask=>");
			// Prints the what of the new, empty Message, which is always 0 here, not index.
			System.out.println("index=" + message.what);
			if (index <= 0) {
				try {
					message.what = 200;
					System.out.println("HomeActivity.downHandler.sendMessage()");
					HomeActivity.downHandler.sendMessage(message);
				} catch (Exception e) {
				}
			}
		}
	};
	Timer timer = new Timer();

}
