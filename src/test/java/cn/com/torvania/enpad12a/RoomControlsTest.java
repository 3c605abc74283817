/*
 * Presses the main screen's controls and checks two things: the requests they send, and what the
 * screen shows once the server pushes state back. Each control sends a request whose path is /CMD=
 * followed by a code. A ResponseCache, set before each test and cleared after it, records the path
 * of every request the app makes with caching on, and commands() keeps those codes in order.
 * Pushed records are read back through pushed(). The later tests drive the link check through
 * MainActivity.socketConnectHandler and the room close sent as command 108.
 */
package cn.com.torvania.enpad12a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.torvania.enpad12a.activity.HomeActivity;
import cn.com.torvania.enpad12a.activity.HomeActivityGroup;
import cn.com.torvania.enpad12a.activity.LoginActivity;
import cn.com.torvania.enpad12a.activity.MainActivity;
import cn.com.torvania.enpad12a.service.HttpSendServer;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RoomControlsTest extends RoomTestCase {
	/** Paths of the app's requests that the stand-in answered, in order. */
	private final List<String> answered = new CopyOnWriteArrayList<String>();

	/**
	 * HttpURLConnection offers the responses of requests made with caching on to the default
	 * cache's put, so put sees the app's requests. Returning null from get and from put means
	 * nothing is served from the cache or stored in it. selectAtServer turns caching off, so its
	 * own requests are not recorded.
	 */
	@Before
	public void watchRequests() {
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				return null;
			}

			public CacheRequest put(URI uri, URLConnection conn) {
				answered.add(uri.getPath());
				return null;
			}
		});
	}

	@After
	public void stopWatching() {
		// The default cache is global to the JVM; clearing it stops later tests from recording
		// into this instance's list.
		ResponseCache.setDefault(null);
	}

	/** Logs in, answers the sync prompt with the button and returns the main screen's view. */
	private static View openMain(int syncButton) throws InterruptedException {
		MainActivity main = loginAndOpenMain().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(syncButton).performClick();
		// Lets the sync button's handler and the work it posts run before the main view is looked
		// up.
		idleFor(100);
		return main.findViewById(R.id.layout_main);
	}

	/** Presses More, then the menu's button; returns the popup it shows. */
	private static View popup(View main, int button) {
		main.findViewById(R.id.btn_main_more).performClick();
		main.findViewById(button).performClick();
		// Popups are tracked by the application's shadow; if the latest one is not showing, the
		// caller gets null.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return window.isShowing() ? window.getContentView() : null;
	}

	private static void press(View parent, int... buttons) {
		// Buttons are clicked in the order given, which is the order their codes appear in
		// commands().
		for (int button : buttons) {
			parent.findViewById(button).performClick();
		}
	}

	private static int icon(View parent, int button) {
		return shadowOf(((ImageButton) parent.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}


	private List<String> commands() {
		List<String> commands = new ArrayList<String>();
		for (String path : answered) {
			if (path.startsWith("/CMD=")) {
				// Drops the five characters of /CMD=, so /CMD=121 gives 121; any other path is
				// skipped.
				commands.add(path.substring(5));
			}
		}
		return commands;
	}

	@Test
	public void playbackBarSendsRepeatNextAndDigitalAndThePushesComeBack() throws Exception {
		View main = openMain(DialogInterface.BUTTON_NEGATIVE);
		// Two songs are queued at the server before the controls are pressed, and the wait makes
		// sure the second push has been saved.
		selectAtServer("M0001");
		selectAtServer("M0002");
		waitUntil(() -> pushed("selectedsong.xml").contains("M0002"));
		press(main, R.id.btn_main_repeat, R.id.btn_main_next, R.id.btn_main_digital);
		// Repeat, Next and Digital send 121, 120 and 123, in press order.
		assertEquals(Arrays.asList("121", "120", "123"), commands());
		waitUntil(() -> pushed("buttonstate.xml").contains("istrack=\"true\" isplay=\"false\""));
		// After Next, the pushed list must hold exactly one song element, M0002.
		waitUntil(() -> pushed("selectedsong.xml").matches(".*<info><song id=\"M0002\"[^>]*/></info>.*"));
	}

	@Test
	public void serviceAndAtmospherePopupsSendTheirCodes() throws Exception {
		View main = openMain(DialogInterface.BUTTON_NEGATIVE);
		// Waiter, tuner and PR send 100, 102 and 101; the four atmosphere buttons send 160 to 163.
		// Each popup() call presses More again before its menu button.
		press(popup(main, R.id.btn_popmenu_service), R.id.btn_service_waiter, R.id.btn_service_tuner, R.id.btn_service_pr);
		press(popup(main, R.id.btn_popmenu_atom), R.id.btn_atmo_applaud, R.id.btn_atmo_cheer, R.id.btn_atmo_hooting,
				R.id.btn_atmo_whistle);
		assertEquals(Arrays.asList("100", "102", "101", "160", "161", "162", "163"), commands());
	}

	@Test
	public void tonePopupSendsItsCodesAndShowsThePushedLevels() throws Exception {
		View main = openMain(DialogInterface.BUTTON_NEGATIVE);
		View tone = popup(main, R.id.btn_popmenu_tone);
		// The label starts at 50 because the state reset before each test sets MIC_NUM to 50.
		assertEquals("50", text(tone, R.id.textView_micNum));
		press(tone, R.id.btn_tone_macadd, R.id.btn_tone_macadd, R.id.btn_tone_macsub, R.id.btn_tone_musicsub,
				R.id.btn_tone_musicsub, R.id.btn_tone_musicadd, R.id.btn_tone_toneadd, R.id.btn_tone_tonesub,
				R.id.btn_tone_original, R.id.btn_tone_mute);
		// Codes follow press order: mic up 142, mic down 143, music down 141, music up 140, tone
		// up 144, tone down 145, original 146 and mute 125.
		assertEquals(Arrays.asList("142", "142", "143", "141", "141", "140", "144", "145", "146", "125"), commands());
		// The mic ends one step up (two up, one down) and the music one step down, so the pushed
		// levels 55 and 45 sit 5 away from 50.
		waitUntil(() -> text(tone, R.id.textView_micNum).equals("55") && text(tone, R.id.textView_musicNum).equals("45"));

		PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Pressing the tone menu button while its popup shows closes the popup. Opening it again
		// must show the pushed level, 45.
		press(main, R.id.btn_popmenu_tone);
		assertFalse(shown.isShowing());
		assertEquals("45", text(popup(main, R.id.btn_popmenu_tone), R.id.textView_musicNum));
	}

	@Test
	public void pushedButtonStateSwitchesTheDigitalAndMuteIconsBothWays() throws Exception {
		View main = openMain(DialogInterface.BUTTON_NEGATIVE);
		View tone = popup(main, R.id.btn_popmenu_tone);
		press(main, R.id.btn_main_digital);
		press(tone, R.id.btn_tone_mute);
		// The icons are awaited because they follow the pushed button state; the second pair of
		// presses must switch both of them back.
		waitUntil(() -> icon(main, R.id.btn_main_digital) == R.drawable.btn_main_analog_1
				&& icon(tone, R.id.btn_tone_mute) == R.drawable.btn_tone_muteoff);
		press(main, R.id.btn_main_digital);
		press(tone, R.id.btn_tone_mute);
		waitUntil(() -> icon(main, R.id.btn_main_digital) == R.drawable.btn_main_digital_1
				&& icon(tone, R.id.btn_tone_mute) == R.drawable.btn_tone_mute);
	}

	private static int rows(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.pageLoadList);
		// -1 marks a page without the list, so a wait that compares against a row count cannot
		// pass early.
		return list == null ? -1 : list.getCount();
	}

	@Test
	public void selectedButtonShowsThePushedListAndReloadsOnANewPush() throws Exception {
		View main = openMain(DialogInterface.BUTTON_NEGATIVE);
		selectAtServer("M0001");
		waitUntil(() -> pushed("selectedsong.xml").contains("M0001"));
		press(main, R.id.btn_main_selected);
		Activity selected = currentPage();
		// The rows are awaited because the list may fill in after the page opens.
		waitUntil(() -> rows(selected) == 1);
		ListView list = (ListView) selected.findViewById(R.id.pageLoadList);
		assertEquals("Song 0001", ((Map<?, ?>) list.getItemAtPosition(0)).get("songName"));
		selectAtServer("M0002");
		waitUntil(() -> rows(selected) == 2);
		// The count kept in GreatValue follows the second push.
		assertEquals(2, GreatValue.SELECTED_SONG_COUNT);
	}

	@Test
	public void roomButtonGoesBackToLogin() throws Exception {
		View main = openMain(DialogInterface.BUTTON_NEGATIVE);
		press(main, R.id.btn_main_more, R.id.btn_popmenu_room);
		assertEquals(LoginActivity.class.getName(),
				shadowOf((Activity) main.getContext()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withTheServerGoneEachFailedCheckShowsANoticeAndTheThirdGoesBackToLogin() throws Exception {
		Activity main = (Activity) openMain(DialogInterface.BUTTON_NEGATIVE).getContext();
		((Process) ReflectionHelpers.getField(this, "server")).destroy();
		PopupWindow last = null;
		for (int n = 1; n <= 3; n++) {
			String notice = "Net Error... ! Reconnect " + n + " time...";
			// last changes on each pass, so the lambda gets a final copy; the wait ends when a
			// different popup has become the latest.
			PopupWindow before = last;
			waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
			last = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertEquals(notice, text(last.getContentView(), R.id.pop_msg));
			// Each notice must close the one before it, and no screen may start before the third
			// failure.
			assertFalse(before != null && before.isShowing());
			assertNull(shadowOf(main).peekNextStartedActivity());
		}
		// After the third failed check, LoginActivity is started and the last notice is closed.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(last.isShowing());
	}

	@Test
	public void aSecondFailureWithinTheNoticesTimeReplacesTheNotice() throws Exception {
		openMain(DialogInterface.BUTTON_NEGATIVE);
		MainActivity.socketConnectHandler.sendEmptyMessage(1); // a check that found the link up
		MainActivity.socketConnectHandler.sendEmptyMessage(0);
		idleFor(100);
		PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A second failure while the first notice is still up shows a new notice counting 2 and
		// closes the first.
		MainActivity.socketConnectHandler.sendEmptyMessage(0);
		idleFor(100);
		PopupWindow second = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("Net Error... ! Reconnect 2 time...", text(second.getContentView(), R.id.pop_msg));
		assertFalse(first.isShowing());
	}

	@Test
	public void aReconnectLeavesOneCheckEveryFiveSeconds() throws Exception {
		MainActivity main = (MainActivity) openMain(DialogInterface.BUTTON_NEGATIVE).getContext();
		List<Integer> reports = new CopyOnWriteArrayList<Integer>();
		// Replacing the static handler sends every check report into the list instead of to the
		// screen.
		MainActivity.socketConnectHandler = main.new SocketConnectHandler() {
			public void handleMessage(Message msg) {
				reports.add(msg.what);
			}
		};
		// The link drops just after a check; one check every 5 s makes one report in the 6.5 s
		// after the reconnect.
		waitUntil(() -> reports.contains(1));
		// Closing the client socket makes the next check fail and report 0.
		SocketClient.socketClient.close();
		waitUntil(() -> reports.contains(0));
		long reconnected = System.currentTimeMillis();
		waitUntil(() -> System.currentTimeMillis() - reconnected > 6500);
		// The list must read 1, 0, 1: one report before the drop, the failure, then exactly one
		// check in the 6.5 s after it. A second running check schedule would add more.
		assertEquals(Arrays.asList(1, 0, 1), reports);
	}

	@Test
	public void pushesAreStillReadAfterARoomCloseThatCameBeforeAnyHomeScreen() throws Exception {
		// as at start, before any home screen has been made
		HomeActivity.handleRoomCloseHandler = null;
		typeCodeAndLogin(ROOM_CODE);
		waitUntil(() -> GreatValue.LOGIN_STATE);
		// 108 is the code the Check Out button sends; the room close it brings about clears
		// LOGIN_STATE.
		new HttpSendServer(GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT).sendCMD(108);
		waitUntil(() -> !GreatValue.LOGIN_STATE);
		selectAtServer("M0001");
		// The push must still be saved to selectedsong.xml after the room close.
		waitUntil(() -> pushed("selectedsong.xml").contains("M0001"));
	}

	@Test
	public void roomCloseRecordEndsTheLoginSoSongTapsSendNothingAndSyncIsRefused() throws Exception {
		View main = openMain(DialogInterface.BUTTON_POSITIVE);
		// The sync must finish so the search page has songs to list.
		waitForSync();
		((GridView) HomeActivityGroup.homeView.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
		Activity search = currentPage();
		((EditText) search.findViewById(R.id.editText_songName)).setText("S");
		ListView songs = (ListView) search.findViewById(R.id.pageLoadList);
		// Typing a letter starts a search; the wait lasts until the list has rows.
		waitUntil(() -> songs.getAdapter() != null && songs.getCount() > 0);

		press(popup(main, R.id.btn_popmenu_service), R.id.btn_service_checkOut);
		// Check Out sends 108, and it is the only /CMD request here, since the sync's download
		// uses another path.
		assertEquals(Arrays.asList("108"), commands());
		waitUntil(() -> !GreatValue.LOGIN_STATE);
		songs.performItemClick(null, 0, 0);
		idleFor(100);
		assertEquals("search", ShadowToast.getTextOfLatestToast());
		// With the login ended, tapping a song only shows a toast and sends no SELECTSONG request.
		assertFalse(answered.toString().contains("SELECTSONG"));

		// The first Home press returns to the root page, where Home is the sync button. The second
		// press asks for a sync, which is refused while logged out, with the toast checked below.
		press(main, R.id.top_btn_home);
		idleFor(100);
		press(main, R.id.top_btn_home);
		idleFor(100);
		assertEquals("\u672a\u767b\u5f55\u623f\u95f4\u4e0d\u53ef\u4ee5\u66f4\u65b0\u6570\u636e,\u8bf7\u5148\u767b\u5f55\u3002",
				ShadowToast.getTextOfLatestToast());
	}
}
