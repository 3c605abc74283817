/*
 * Checks the introduction picture pages, and the download helpers behind them, against the HTTP
 * server on port 4666 that RoomTestCase starts. The test reads each served picture's pixel at (0,
 * 0), whose colour colour() derives from the picture's path, so a test can tell which picture
 * arrived. Page tests open the introduction grid, wait for a ViewPager with one page per picture,
 * follow its automatic turning and check the no images toast. The rest call HttpDownloader and
 * ApiClient.getNetBitmap directly.
 */
package cn.com.torvania.enpad12a.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.RoomTestCase;
import cn.com.torvania.enpad12a.service.HttpDownloader;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.util.ApiClient;
import cn.com.torvania.enpad12a.util.AppException;
import cn.com.torvania.enpad12a.util.FileUtils;
import cn.com.torvania.enpad12a.util.UIHelper;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IntroductionPagesTest extends RoomTestCase {
	private static final String PICTURES = "http://127.0.0.1:4666/pictures/";

	/** The space page for a kind the room has no pictures of, chosen the way HelpActivity chooses its kind. */
	public static class NoPictures extends SpaceActivity {
		{
			// This is an instance initializer, so the kind is set when the object is constructed,
			// before onCreate runs.
			pictureKind = "no_picture";
		}
	}

	/** The colour of the stand-in's picture at the path (the first three bytes of its MD5). */
	private static int colour(String path) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(path.getBytes("UTF-8"));
		// & 255 turns each signed byte into the range 0 to 255, so a byte of -1 gives 255.
		return Color.rgb(d[0] & 255, d[1] & 255, d[2] & 255);
	}


	/** Taps an entry of the introduction grid and waits for its pictures. */
	private static ViewPager openPage(GridView intro, int position, int pictures) throws InterruptedException {
		intro.performItemClick(null, position, position);
		ViewPager pager = (ViewPager) currentPage().findViewById(R.id.vp);
		// The adapter's count must equal the expected number of pictures before the pager is used.
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == pictures);
		// The loading dialog must be closed by the time the pictures are in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return pager;
	}

	@Test
	public void introductionPagesShowOnePagePerPicture() throws Exception {
		MainActivity main = loginAndOpenMain().get();
		((GridView) HomeActivityGroup.homeView.findViewById(R.id.GridView)).performItemClick(null, 6, 6);
		GridView intro = (GridView) currentPage().findViewById(R.id.gridView_introudction);
		String[] kinds = { "ktv_picture", "fire_picture", "help_picture" };
		// The number of pictures the server has of each kind, in grid order.
		int[] counts = { 3, 2, 2 };
		for (int i = 0; i < 3; i++) {
			ImageView first = (ImageView) openPage(intro, i, counts[i]).getChildAt(0);
			// The first page must show picture 1 of that kind.
			assertEquals(colour("/pictures/" + kinds[i] + "/1.png"),
					((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(0, 0));
			main.findViewById(R.id.top_btn_back).performClick();
			idleFor(100);
		}
	}

	@Test
	public void picturesTurnByThemselvesUntilThePageStops() throws Exception {
		ActivityController<MainActivity> main = loginAndOpenMain();
		UIHelper.showIntroductionPage(main.get());
		GridView intro = (GridView) currentPage().findViewById(R.id.gridView_introudction);
		ViewPager promotion = openPage(intro, 1, 2);
		// The promotion page turns to its second picture by itself.
		waitUntil(() -> promotion.getCurrentItem() == 1);
		main.get().findViewById(R.id.top_btn_back).performClick();
		ViewPager help = openPage(intro, 2, 2); // takes the promotion page's place, which stops it
		waitUntil(() -> help.getCurrentItem() == 1);
		// Help has two pictures, so after the second it wraps back to the first.
		waitUntil(() -> help.getCurrentItem() == 0);
		// Stopping the main screen must stop the help page's turning as well. The next 3 s of
		// looper time check that neither pager moves.
		main.pause().stop();
		idleFor(100);
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			idleFor(20);
			Thread.sleep(20);
		}
		// Promotion stays where it was when help took its place.
		assertEquals(1, promotion.getCurrentItem());
		assertEquals(0, help.getCurrentItem());
	}

	/** Opens the page and waits until it says it has no images and its dialog is gone. */
	private static void assertNoImages(Class<? extends Activity> kind) throws InterruptedException {
		// Clears earlier toasts so that an earlier no images toast cannot end the wait.
		ShadowToast.reset();
		ActivityController<? extends Activity> page = Robolectric.buildActivity(kind).setup();
		waitUntil(() -> "no images".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The page is paused and stopped before the next one is built.
		page.pause().stop();
	}

	@Test
	public void pagesWithoutAPictureListSayNoImagesAndStop() throws Exception {
		loginAndOpenMain();
		assertNoImages(NoPictures.class);
		GreatValue.HTTP_SERVER_PORT = "4667"; // nothing answers there
		try {
			assertNoImages(PromotionActivity.class);
		} finally {
			// Restored in finally because GreatValue.HTTP_SERVER_PORT is static and the state
			// reset between tests does not touch it.
			GreatValue.HTTP_SERVER_PORT = "4666";
		}
		// With the connection timer cancelled and the socket closed, both pages must still report
		// no images.
		SocketClient.connectTimer.cancel();
		SocketClient.connectTimer = null;
		SocketClient.socketClient.close();
		assertNoImages(SpaceActivity.class);
		assertNoImages(PromotionActivity.class);
	}

	@Test
	public void downloadWritesTheFileIntoExternalStorage() throws Exception {
		String url = PICTURES + "ktv_picture/1.png";
		// 0 means the file was written.
		assertEquals(0, new HttpDownloader().download(url, "shine/pic/", "1.png"));
		File file = new File(Environment.getExternalStorageDirectory(), "shine/pic/1.png");
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void downloadGivesMinusOneForAFileAlreadyThereOrMissingOnTheServer() throws Exception {
		File there = new FileUtils().createSDFile("shine/pic/1.png");
		// A file that is already there is left as it is, still empty, and -1 is returned.
		assertEquals(-1, new HttpDownloader().download(PICTURES + "ktv_picture/1.png", "shine/pic/", "1.png"));
		assertEquals(0, there.length());
		// A picture the server lacks also gives -1 and leaves no file behind.
		assertEquals(-1, new HttpDownloader().download(PICTURES + "ktv_picture/9.png", "shine/pic/", "9.png"));
		assertFalse(new FileUtils().isFileExist("shine/pic/9.png"));
	}

	@Test
	public void downloadImgFromHttpReplacesTheHelpPicture() throws Exception {
		// An existing help.png must be removed by the call.
		new FileUtils().createSDFile("shine/pic/help/help.png");
		Bitmap help = new HttpDownloader().downloadImgFromHttp(PICTURES + "help_picture/2.png");
		assertEquals(colour("/pictures/help_picture/2.png"), help.getPixel(0, 0));
		assertFalse(new FileUtils().isFileExist("shine/pic/help/help.png"));
	}

	@Test
	public void getNetBitmapFetchesAPictureAndGivesUpAfterThreeTries() throws Exception {
		String url = PICTURES + "fire_picture/2.png";
		assertEquals(colour("/pictures/fire_picture/2.png"), ApiClient.getNetBitmap(url).getPixel(0, 0));
		// stopServer also runs after the test, but it nulls the field, so that second run skips
		// the process.
		stopServer();
		long start = System.currentTimeMillis();
		try {
			ApiClient.getNetBitmap(url);
			fail("no exception");
		} catch (AppException e) {
			// The three failed tries must take at least 2 s before AppException is thrown.
			assertTrue(System.currentTimeMillis() - start >= 2000);
		}
	}
}
