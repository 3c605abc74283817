package cn.com.torvania.enpad12a.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests of the form http://ip:port/VERB=value to the room server.
 */
public class HttpSendServer {
	public static final String SELECT_SONG = "SELECTSONG";
	private String serverUri;

	public HttpSendServer(String ip, String port) {
		serverUri = "http://" + ip + ":" + port + "/";
	}

	/**
	 * Returns the answer's bytes, or null when the server can't be reached.
	 */
	private byte[] request(String verb, String value) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUri + verb + "=" + value).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The answer as text, or "" when the server can't be reached.
	 */
	private String send(String verb, String value) {
		byte[] answer = request(verb, value);
		return answer == null ? "" : new String(answer, StandardCharsets.UTF_8).trim();
	}

	public String sendCMD(int cmd) {
		return send("CMD", String.valueOf(cmd));
	}

	/**
	 * The room name, or ERROR / CLOSE from the server; ERROR too when it can't be reached.
	 */
	public String sendLogin(String verificationCode) {
		String answer = send("LOGIN", verificationCode);
		return answer.isEmpty() ? "ERROR" : answer;
	}

	public String selectSong(String songID, String type) {
		return send(type, songID);
	}

	/**
	 * The picture-list XML of the given kind.
	 */
	public String requestImage(String kind) {
		return send("IMAGE", kind);
	}

	public Bitmap requestSingerImage(String singerID) {
		byte[] image = request("SINGERIMAGE", singerID);
		return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
	}
}
