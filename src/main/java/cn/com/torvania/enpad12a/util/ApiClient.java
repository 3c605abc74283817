/*
 * Downloads an image over HTTP GET and decodes it into a Bitmap. Each attempt builds a fresh
 * client and request and checks for a 200 status. Large responses are decoded at reduced
 * resolution. After repeated failures the error is rethrown as a network AppException. A POST
 * builder also sets the cookie and user-agent headers.
 */
package cn.com.torvania.enpad12a.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class ApiClient {
	public static final String UTF_8 = "UTF-8";
	public static final String DESC = "descend";
	public static final String ASC = "ascend";

	private static final int RETRY_TIME = 3;
	/**
	 * Socket read timeout in milliseconds, applied to every request built below.
	 */
	private static final int TIMEOUT_SOCKET = 20000;
	private static final int TIMEOUT_CONNECTION = 20000;

	private static String appCookie;
	private static String appUserAgent;

	private static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();
		return httpClient;
	}

	private static GetMethod getHttpGet(String url, String cookie,
			String userAgent) {
		GetMethod httpGet = new GetMethod(url);
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpGet.setRequestHeader("Connection", "Keep-Alive");
		return httpGet;
	}

	private static PostMethod getHttpPost(String url, String cookie,
			String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpPost.setRequestHeader("Connection", "Keep-Alive");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("User-Agent", userAgent);
		return httpPost;
	}

	public static Bitmap getNetBitmap(String url) throws AppException {

		Bitmap bitmap = null;
		GetMethod httpGet = null;
		// Counts failed attempts; the loop continues while it is below RETRY_TIME.
		int time = 0;
		do {
			try {
				HttpClient httpClient = getHttpClient();
				httpGet = getHttpGet(url, null, null);
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
				InputStream inStream = httpGet.getResponseBodyAsStream();
				// large images are downsampled to save memory
				if (httpGet.getResponseContentLength() > 512 * 1024) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 4;
					bitmap = BitmapFactory.decodeStream(
							new ImageDownloader.FlushedInputStream(inStream),
							null, opts);
				} else {
					bitmap = BitmapFactory.decodeStream(inStream);
				}
				inStream.close();
				return bitmap;
			} catch (Exception e) {
				// Trace: the first failure sets time to 1, the second to 2, and each is followed
				// by a one-second sleep and a retry. The third failure sets time to 3 and throws,
				// so there are three attempts in all.
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				if (httpGet != null) {
					httpGet.releaseConnection();
				}
			}
		} while (time < RETRY_TIME);
		return bitmap;
	}
}
