/*
 * Drives the main screen after a login, against the server process that RoomTestCase starts for
 * each test. Each test first answers the sync prompt that opening the screen shows. Declining it
 * leaves the song database unopened and HomeActivityGroup's page stack at its root. Accepting it
 * downloads the database under a progress dialog. The page test walks that stack through grid
 * taps, Back and Home, and tracks the home button's icon, which shows the sync drawable only at
 * the root.
 */
package cn.com.torvania.enpad12a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ImageButton;

import cn.com.torvania.enpad12a.activity.HomeActivity;
import cn.com.torvania.enpad12a.activity.HomeActivityGroup;
import cn.com.torvania.enpad12a.activity.MainActivity;
import cn.com.torvania.enpad12a.activity.SearchSongActivity;
import cn.com.torvania.enpad12a.service.HttpDownloader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends RoomTestCase {

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Advances the main looper 100 ms so the click's handler and any work it posts run; without
	 * this the dialog would still be showing when the caller checks it.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idleFor(100);
	}

	/**
	 * Returns the resource id the button's drawable was created from, so the icon can be compared
	 * with R.drawable ids.
	 */
	private static int homeButtonIcon(MainActivity main) {
		return shadowOf(((ImageButton) main.findViewById(R.id.top_btn_home)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pagesOpenInsideTheGroupAndBackAndHomeWalkTheStack() throws Exception {
		MainActivity main = loginAndOpenMain().get();
		AlertDialog sync = latestAlert();
		assertEquals("Whether you want to sync the song data?", shadowOf(sync).getMessage().toString());
		press(sync, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(sync.isShowing());
		assertNull(HomeActivity.getSQLiteDatabase());
		// A single entry means only the home page is on the stack.
		assertEquals(1, HomeActivityGroup.idList.size());
		assertEquals(R.drawable.btn_title_sync, homeButtonIcon(main));

		GridView grid = (GridView) HomeActivityGroup.homeView.findViewById(R.id.GridView);
		// Position 4 opens no page inside the group, so the stack stays at one entry and the icon
		// does not change.
		grid.performItemClick(null, 4, 4);
		idleFor(100);
		assertEquals(1, HomeActivityGroup.idList.size());
		assertEquals(R.drawable.btn_title_sync, homeButtonIcon(main));

		grid.performItemClick(null, 0, 0);
		idleFor(100);
		assertEquals(2, HomeActivityGroup.idList.size());
		assertTrue(currentPage() instanceof SearchSongActivity);
		assertEquals(R.drawable.btn_title_home, homeButtonIcon(main));

		main.findViewById(R.id.top_btn_back).performClick();
		idleFor(100);
		assertEquals(1, HomeActivityGroup.idList.size());
		assertEquals(R.drawable.btn_title_sync, homeButtonIcon(main));

		grid.performItemClick(null, 3, 3);
		idleFor(100);
		assertEquals(2, HomeActivityGroup.idList.size());
		main.findViewById(R.id.top_btn_home).performClick();
		idleFor(100);
		assertEquals(1, HomeActivityGroup.idList.size());
		assertEquals(R.drawable.btn_title_sync, homeButtonIcon(main));

		// At the root, Back asks whether to quit instead of popping a page.
		main.findViewById(R.id.top_btn_back).performClick();
		idleFor(100);
		AlertDialog quit = latestAlert();
		assertEquals("Whether exit SHINE KTV?", shadowOf(quit).getMessage().toString());
		press(quit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(quit.isShowing());
	}

	@Test
	public void syncDownloadsAndOpensTheSongDatabase() throws Exception {
		loginAndOpenMain();
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitForSync();
		// A progress above zero shows that the download reported progress before the dialog
		// closed.
		assertTrue(progress.getProgress() > 0);
		assertFalse(progress.isShowing());
		Cursor songs = HomeActivity.getSQLiteDatabase().rawQuery("select count(*) from song", null);
		assertTrue(songs.moveToNext());
		// The downloaded database must hold 600 songs.
		assertEquals(600, songs.getInt(0));
	}

	@Test
	public void syncWithoutServerEndsInNetworkError() throws Exception {
		loginAndOpenMain();
		// The server process ends before the prompt is answered, so the sync's download finds
		// nothing listening on the port.
		stopServer();
		press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> "Network Error...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		// With no server, downloadDBFromHttp also reports failure, by returning false.
		assertFalse(new HttpDownloader().downloadDBFromHttp());
	}
}
