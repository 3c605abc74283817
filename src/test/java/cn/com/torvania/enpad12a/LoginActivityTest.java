/*
 * Robolectric tests of the login flow against the server that RoomTestCase runs and the tests stop
 * and start. They cover the splash followed by the form prefilled from the "torvaNia" preferences,
 * local rejection of badly formed codes, and a successful login that opens MainActivity and saves
 * the code. They also cover the server's refusals, an unreachable server, a socket connected too
 * late, a login after the previous socket reader ended, and QR scanning from a generated camera
 * frame.
 */
package cn.com.torvania.enpad12a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;

import cn.com.torvania.enpad12a.activity.LoginActivity;
import cn.com.torvania.enpad12a.activity.MainActivity;
import cn.com.torvania.enpad12a.activity.ZXingScannerActivity;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.value.GreatValue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginActivityTest extends RoomTestCase {

	@Test
	public void startShowsSplashThenLoginFormWithLastCode() {
		RuntimeEnvironment.getApplication().getSharedPreferences("torvaNia", Context.MODE_PRIVATE).edit()
				.putString("verificationCode", ROOM_CODE).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		View form = login.findViewById(R.id.layout_login);
		assertEquals(View.VISIBLE, login.findViewById(R.id.imageView_start).getVisibility());
		assertNotEquals(View.VISIBLE, form.getVisibility());

		// Advancing the main looper 3 seconds carries it past the splash. The form then replaces
		// the splash image, with the saved code filled in.
		idleFor(3000);
		assertEquals(View.VISIBLE, form.getVisibility());
		assertNotEquals(View.VISIBLE, login.findViewById(R.id.imageView_start).getVisibility());
		assertEquals(ROOM_CODE, ((EditText) login.findViewById(R.id.editText_login_passwd)).getText().toString());
	}

	@Test
	public void loginChecksTheCodeFirst() {
		// These codes fail before anything is sent: the six-character one is reported as missing,
		// and the ten-character ones containing Z or a dot are reported as errors.
		typeCodeAndLogin("5A255A");
		assertEquals("please input the verificationCode...", ShadowToast.getTextOfLatestToast());
		typeCodeAndLogin("5A255A5AZZ");
		assertEquals("verificationCode error...", ShadowToast.getTextOfLatestToast());
		typeCodeAndLogin("5A255A5A.B");
		assertEquals("verificationCode error...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginWithTheRoomsCodeOpensTheMainScreen() throws Exception {
		LoginActivity login = typeCodeAndLogin(ROOM_CODE);
		// The login finishes off the main thread, so the test polls until MainActivity has been
		// started before reading the toast.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("Login success! room name is [Room A08]", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A success sets LOGIN_STATE and stores the code under "oldVerificationCode", a different
		// key from the "verificationCode" that prefills the form.
		assertTrue(GreatValue.LOGIN_STATE);
		assertEquals(ROOM_CODE, RuntimeEnvironment.getApplication()
				.getSharedPreferences("torvaNia", Context.MODE_PRIVATE).getString("oldVerificationCode", ""));
	}

	@Test
	public void loginReportsTheServersRefusals() throws Exception {
		// Each code gets its own answer from the server. After stopServer, the room code that
		// succeeds in other tests yields a network error and leaves LOGIN_STATE false.
		assertEquals("Login failed! ...", loginWith("116E111110"));
		assertEquals("The room is closed.", loginWith("334C333332"));
		stopServer();
		assertEquals("Network Error...", loginWith(ROOM_CODE));
		assertFalse(GreatValue.LOGIN_STATE);
	}

	@Test
	public void aSocketConnectedOnlyAfterTheLoginsWaitIsANetworkError() throws Exception {
		stopServer();
		typeCodeAndLogin(ROOM_CODE);
		Thread.sleep(3000); // the background step has found no connection; its result waits for the main looper
		startServer();
		// Connecting a socket now, after the login's check has already failed, must not turn the
		// pending result into a success.
		new SocketClient("127.0.0.1", 9000).connectSocketServer();
		Thread.sleep(1000);
		idleFor(100);
		assertEquals("Network Error...", ShadowToast.getTextOfLatestToast());
		assertFalse(GreatValue.LOGIN_STATE);
	}

	@Test
	public void aLoginAfterTheLastReaderEndedStillReadsTheRoomsPushes() throws Exception {
		assertEquals("Login failed! ...", loginWith("FF80FFFFFE"));
		// The refused login's reader thread is kept so the test can check that closing the socket
		// ends it within 5 seconds.
		Thread firstReader = SocketClient.socketThread;
		SocketClient.socketClient.close();
		firstReader.join(5000);
		assertFalse(firstReader.isAlive());

		assertEquals("Login success! room name is [Room C03]", loginWith("7C037C7C7D"));
		// The server pushes the selected list after this. Seeing M0001 in the pushed file shows
		// that the second login started a new reader.
		selectAtServer("M0001");
		waitUntil(() -> pushed("selectedsong.xml").contains("M0001"));
	}

	@Test
	public void qrButtonScansTheCodeIntoTheField() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.scan_qr_code).performClick();
		Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
		ZXingScannerActivity scanner = Robolectric.buildActivity(ZXingScannerActivity.class, scan).setup().get();
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A zero-filled frame of NV21 size (a Y plane plus half as much chroma, so
		// width×height×3/2 bytes) contains no code, so the scanner keeps running.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(scanner.isFinishing());

		shadowOf(camera).invokePreviewCallback(qrFrame("7C037C7C7D", size.width, size.height));
		assertTrue(scanner.isFinishing());
		// The scanner's result code and intent are handed back to the login through receiveResult,
		// together with the original request intent.
		shadowOf(login).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("7C037C7C7D", ((EditText) login.findViewById(R.id.editText_login_passwd)).getText().toString());
	}

	/** A camera preview frame (NV21) showing the text as a QR code. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// The code is drawn as a height×height square at the frame's left edge.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		byte[] frame = new byte[width * height * 3 / 2];
		// Filling with 128 makes the chroma plane neutral grey. The loop below then overwrites the
		// whole Y plane.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Set modules become black (0) and everything else white (255), including the
				// columns right of the code where x >= height.
				frame[y * width + x] = (x < height && code.get(x, y)) ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}
