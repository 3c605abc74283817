package cn.com.torvania.enpad12a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import cn.com.torvania.enpad12a.activity.HomeActivity;
import cn.com.torvania.enpad12a.activity.HomeActivityGroup;
import cn.com.torvania.enpad12a.activity.LoginActivity;
import cn.com.torvania.enpad12a.activity.MainActivity;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a fresh stand-in room server (stubs/room_server.py) on 127.0.0.1 and
 * resets the app's static state around it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.RealTabActivity.class, HostShadows.RealTabHost.class,
		HostShadows.RealTabSpec.class, HostShadows.NoSdkSandbox.class })
public abstract class RoomTestCase {
	/** Room A08 (key 0x5A) on 127.0.0.1. */
	protected static final String ROOM_CODE = "5A255A5A5B";
	private Process server;

	@Before
	public void startServer() throws Exception {
		resetState();
		server = new ProcessBuilder("python3", "stubs/room_server.py")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		assertEquals("ready", out.readLine());
	}

	@After
	public void stopServer() throws Exception {
		resetState();
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	private static void resetState() throws Exception {
		if (SocketClient.connectTimer != null) {
			SocketClient.connectTimer.cancel();
			SocketClient.connectTimer = null;
		}
		if (SocketClient.socketThread != null) {
			SocketClient.socketThread.interrupt();
			SocketClient.socketThread = null;
		}
		if (SocketClient.socketClient != null) {
			SocketClient.socketClient.close();
			SocketClient.socketClient = null;
		}
		if (HomeActivity.db != null) {
			HomeActivity.db.close();
			HomeActivity.db = null;
		}
		GreatValue.LOGIN_STATE = false;
		GreatValue.IS_RELOGIN = false;
		GreatValue.ROOM_STATE = "OPEN";
		GreatValue.MIC_NUM = "50";
		GreatValue.MUSIC_NUM = "50";
		GreatValue.IS_MUTE = "false";
		GreatValue.IS_TRACK = "false";
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits until a sync has ended: its toast is shown and its download thread has reopened the database. */
	protected static void waitForSync() throws InterruptedException {
		waitUntil(() -> "Update is successful\uff01".equals(ShadowToast.getTextOfLatestToast())
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HomeActivity.InitThread));
	}

	/** The page shown in the home group now. */
	protected static Activity currentPage() {
		return HomeActivityGroup.group.getLocalActivityManager().getCurrentActivity();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The last record of this kind that the server pushed, as saved in shine/. */
	protected static String pushed(String file) {
		try {
			return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "shine/" + file).toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** Requests a song at the stand-in, as another guest would. */
	protected static void selectAtServer(String songId) throws IOException {
		URLConnection request = new URL("http://127.0.0.1:4666/SELECTSONG=" + songId).openConnection();
		request.setUseCaches(false);
		request.getInputStream().close();
	}

	/** Types the code on a new login screen and presses the login button. */
	protected static LoginActivity typeCodeAndLogin(String code) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idleFor(3000);
		((EditText) login.findViewById(R.id.editText_login_passwd)).setText(code);
		login.findViewById(R.id.btn_login_login).performClick();
		return login;
	}

	/** Types the code, presses login and waits for the login's answer; returns its toast. */
	protected static String loginWith(String code) throws InterruptedException {
		typeCodeAndLogin(code);
		waitUntil(() -> !"login,please wait...".equals(ShadowToast.getTextOfLatestToast()));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in to room A08 and starts the screen that the login opens. */
	protected static ActivityController<MainActivity> loginAndOpenMain() throws InterruptedException {
		LoginActivity login = typeCodeAndLogin(ROOM_CODE);
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}
}
