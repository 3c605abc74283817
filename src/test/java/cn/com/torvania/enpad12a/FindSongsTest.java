package cn.com.torvania.enpad12a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.HeaderViewListAdapter;

import cn.com.torvania.enpad12a.activity.HomeActivityGroup;
import cn.com.torvania.enpad12a.activity.SearchSongActivity;
import cn.com.torvania.enpad12a.service.SocketClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FindSongsTest extends RoomTestCase {

	/** Logs in, syncs the song database and opens the home grid's entry at position. */
	private static Activity openFromHome(int position) throws InterruptedException {
		loginAndOpenMain();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForSync();
		return openInGroup((GridView) HomeActivityGroup.homeView.findViewById(R.id.GridView), position);
	}

	/** Taps a grid entry and returns the page that opens in the group. */
	private static Activity openInGroup(GridView grid, int position) {
		grid.performItemClick(null, position, position);
		idleFor(100);
		return currentPage();
	}

	/** The values under key of the list's rows, footer left out. */
	private static List<String> rows(Activity page, String key) {
		ListAdapter adapter = ((ListView) page.findViewById(R.id.pageLoadList)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<String> values = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			values.add((String) ((Map<?, ?>) adapter.getItem(i)).get(key));
		}
		return values;
	}

	private static void waitForRows(Activity page, int count) throws InterruptedException {
		waitUntil(() -> page.findViewById(R.id.pageLoadList) != null && rows(page, "songID").size() == count);
	}

	/** Taps the list's row and waits until the stand-in's pushed selected list holds its song. */
	private static void requestAndAwait(Activity page, int row) throws InterruptedException {
		ListView list = (ListView) page.findViewById(R.id.pageLoadList);
		String songId = rows(page, "songID").get(row);
		list.performItemClick(null, row, row);
		waitUntil(() -> pushed("selectedsong.xml").contains("id=\"" + songId + "\""));
	}

	private static void type(Activity page, String text) {
		((EditText) page.findViewById(R.id.editText_songName)).setText(text);
	}

	/** Waits for the search's rows and its end. */
	private static void waitForSearch(Activity page, int count) throws InterruptedException {
		waitForRows(page, count);
		waitUntil(() -> !(Boolean) ReflectionHelpers.getField(page, "isLoading"));
	}

	@Test
	public void searchFindsSongsByPinyinOrInitialsAndRequestsTheTappedOne() throws Exception {
		SearchSongActivity search = (SearchSongActivity) openFromHome(0);
		// Text typed while a search runs is searched when it ends.
		type(search, "AI0");
		for (int i = 0; i < 1000 && !(Boolean) ReflectionHelpers.getField(search, "isLoading"); i++) {
			Thread.sleep(5);
		}
		type(search, "AI00");
		waitForSearch(search, 10);
		for (String pinyin : rows(search, "songName")) {
			assertTrue(pinyin, pinyin.startsWith("AI00"));
		}

		search.findViewById(R.id.btn_search_type).performClick();
		waitForSearch(search, 500);
		type(search, "AB");
		waitForSearch(search, 1);
		assertEquals("M0027", rows(search, "songID").get(0));
		requestAndAwait(search, 0);
	}

	/** Taps the list's "more" footer and waits for the rows. */
	private static void more(Activity page, int count) throws InterruptedException {
		((TextView) ReflectionHelpers.getField(page, "tv_msg")).performClick();
		waitForRows(page, count);
	}

	/** Scrolls to the list's end, where the footer says whether more can be loaded. */
	private static String footerAtEnd(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.pageLoadList);
		list.setSelection(list.getCount() - 1);
		idleFor(100);
		return ((TextView) ReflectionHelpers.getField(page, "tv_msg")).getText().toString();
	}

	@Test
	public void singersOfARegionComeTwentyAPageWithPicturesAndCanBeSearched() throws Exception {
		Activity singers = openInGroup((GridView) openFromHome(1).findViewById(R.id.GridView), 3);
		waitForRows(singers, 20);
		assertEquals(Collections.singleton("China"), new HashSet<String>(rows(singers, "singerRegion")));
		ImageView picture = (ImageView) ((ListView) singers.findViewById(R.id.pageLoadList)).getChildAt(0)
				.findViewById(R.id.singerImage);
		waitUntil(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 32);

		more(singers, 40);
		more(singers, 45);
		assertEquals("no more", footerAtEnd(singers));

		// Every singer's roman pinyin starts with S; a name search reads all matches at once.
		type(singers, "S");
		waitForRows(singers, 45);
		assertEquals("no more", footerAtEnd(singers));
		type(singers, "B");
		waitForRows(singers, 5);
		singers.findViewById(R.id.btn_search_type).performClick();
		waitForRows(singers, 20);
		more(singers, 40); // a new search pages again after "no more"
		type(singers, "A");
		waitForRows(singers, 2);
		assertEquals(Arrays.asList("S0001", "S0027"), rows(singers, "singerID"));
		singers.findViewById(R.id.btn_search_type).performClick(); // clears the search: paged again
		waitForRows(singers, 20);
	}

	@Test
	public void aSingersSongsComeTwentyAPageAndCanBeSearchedAndRequested() throws Exception {
		Activity singers = openInGroup((GridView) openFromHome(1).findViewById(R.id.GridView), 0);
		waitForRows(singers, 20);
		((ListView) singers.findViewById(R.id.pageLoadList)).performItemClick(null, 0, 0);
		idleFor(100);
		Activity songs = currentPage();
		waitForRows(songs, 20);
		assertEquals("M0001", rows(songs, "songID").get(0));
		((TextView) ReflectionHelpers.getField(songs, "tv_msg")).performClick();
		waitUntil(() -> "M0021".equals(rows(songs, "songID").get(0)));
		assertEquals(20, rows(songs, "songID").size());

		type(songs, "AI");
		waitForRows(songs, 5);
		assertEquals("no more", footerAtEnd(songs)); // five matches make one page
		type(songs, "");
		waitForRows(songs, 20);
		((TextView) ReflectionHelpers.getField(songs, "tv_msg")).performClick();
		waitUntil(() -> "M0021".equals(rows(songs, "songID").get(0)));
		songs.findViewById(R.id.btn_search_type).performClick();
		type(songs, "A");
		waitForRows(songs, 2);
		assertEquals(Arrays.asList("M0001", "M0027"), rows(songs, "songID"));
		requestAndAwait(songs, 1);
	}

	@Test
	public void topSongsOfALanguageComeFiftyAPageAndSearchOrdersByPopularity() throws Exception {
		Activity topSongs = openInGroup((GridView) openFromHome(3).findViewById(R.id.gridView_topsong), 2);
		waitForRows(topSongs, 50);
		assertEquals(Collections.singleton("E"), new HashSet<String>(rows(topSongs, "singerName2")));
		more(topSongs, 100);
		more(topSongs, 120);
		assertEquals("no more", footerAtEnd(topSongs));

		type(topSongs, "AI");
		waitForRows(topSongs, 12);
		assertEquals(Arrays.asList("T0081", "T0051", "T0021"), rows(topSongs, "songID").subList(0, 3));
		requestAndAwait(topSongs, 0);

		// Without the room link a tap sends nothing and reports nothing.
		SocketClient.socketClient.close();
		int toasts = ShadowToast.shownToastCount();
		((ListView) topSongs.findViewById(R.id.pageLoadList)).performItemClick(null, 1, 1);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void newSongsAreThoseOfTheLastTwoMonthsNewestFirst() throws Exception {
		Activity newSongs = openFromHome(2);
		waitForRows(newSongs, 50);
		List<String> ids = rows(newSongs, "songID");
		assertEquals(Arrays.asList("M0010", "M0020", "M0030"), ids.subList(0, 3));
		for (String id : ids) {
			assertTrue(id, id.endsWith("0"));
		}
		more(newSongs, 60);
		assertEquals("no more", footerAtEnd(newSongs));

		// All new songs' pinyin starts with X: the search reads them at once; clearing it pages again.
		type(newSongs, "X");
		waitForRows(newSongs, 60);
		assertEquals("no more", footerAtEnd(newSongs));
		type(newSongs, "");
		waitForRows(newSongs, 50);
		more(newSongs, 60);
	}
}
