/*
 * Hosts the app's main screen: a one-tab TabActivity whose tab runs HomeActivityGroup, with a top
 * bar (back and home) and a bottom bar of playback and popup-menu buttons. Button presses go
 * through one shared listener that maps view ids to GreatValue command codes and sends them
 * through a new HttpSendServer, but only while SocketClient reports a connection. The service,
 * atmosphere and tone popups are rebuilt each time they open and are anchored above the bottom tab
 * bar. A set of showing flags tracks which popup is open. Public static Handlers let other classes
 * post UI work here: refreshing button state from an XML file, switching the home button's mode,
 * showing the quit dialog, and reporting socket connect results, where the third failure in a row
 * tears down the connection and returns to login.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.application.TorvaNiaApplication;
import cn.com.torvania.enpad12a.service.HttpSendServer;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.test.CSLog;
import cn.com.torvania.enpad12a.util.FileUtils;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The static handler fields are reassigned in every onCreate, so messages posted from other
 * classes reach the most recently created instance.
 */
public class MainActivity extends TabActivity implements
		OnCheckedChangeListener {
	private static final String TAB_TAG_HOME = "tab_tag_home";
	private static final String TAB_TAG_SONG = "tab_tag_song";
	private static final String TAB_TAG_MORE = "tab_tag_more";
	private static final String TAB_TAG_SELECTED = "tab_tag_selected";
	private static final String TAB_TAG_NEXT = "tab_tag_next";

	private Intent mInfoIntent;
	private Intent mHomeIntent;
	private Intent mSearchIntent;
	private Intent mNewsIntent;
	private Intent mMoreIntent;

	private TabHost mTabHost;

	/**
	 * Static so the tab bar layout can be reached from other classes; here it is the anchor view
	 * for every bottom-aligned popup.
	 */
	public static LinearLayout mainTab;

	/**
	 * Counts consecutive failed socket connects reported to SocketConnectHandler. It is reset to 0
	 * on success and read by the notice timer's task when its 3-second delay ends.
	 */
	static int connectCount = 0;

	/**
	 * These handlers are created in onCreate on the UI thread, so a message posted to them from
	 * any thread runs its handleMessage on the UI thread.
	 */
	public static Handler selectedSongHandler;
	public static Handler buttonStateHandler;
	public static HomeButtonHandler homeButtonHandler;
	public static ShowQuitDialogHandler showQuitDialogHandler;
	public static SocketConnectHandler socketConnectHandler;

	ImageButton repeatButton;
	InputMethodManager imm;
	ImageButton nextButton;
	ImageButton digitalButton;

	ImageButton selectedSongButton;
	ImageButton moreRButton;
	LinearLayout popLayout;
	ImageButton backButton;
	ImageButton homeButton;
	ImageButton serviceButton;
	ImageButton atmoButton;
	ImageButton toneButton;
	ImageButton roomButton;
	ImageButton muteButton;
	// PopupWindow
	private PopupWindow popWindow;
	PopupWindow popMenuWindow;
	PopupWindow popLightWindow;
	PopupWindow popServiceWindow;
	PopupWindow popAtmoWindow;
	PopupWindow popToneWindow;
	PopupWindow popMsgWindow;

	TextView micNumTextView;
	TextView musicNumTextView;

	/**
	 * Open/closed flags for the popups. makeOtherPopWindowHide clears all of them, so each toggle
	 * clears first and then sets its own flag.
	 */
	boolean popMenuWindowIsShowing = false;
	boolean popLightWindowIsShowing = false;
	boolean popServiceWindowIsShowing = false;
	boolean popAtmoWindowIsShowing = false;
	boolean popToneWindowIsShowing = false;

	/**
	 * Offset in pixels from the bottom of the screen at which the service, atmosphere and tone
	 * popups are shown with Gravity.BOTTOM.
	 */
	int popViewDisPlayY = 250;

	/**
	 * Receives the failure count once a connection notice's delay ends. It is only posted to from
	 * the timer task in SocketConnectHandler.
	 */
	MsgCloseHandler msgCloseHandler;
	
	/**
	 * Must run before setupIntent, because the tab spec built there takes mHomeIntent as its
	 * content.
	 */
	private void prepareIntent() {
		mHomeIntent = new Intent(this, HomeActivityGroup.class);
	}

	/**
	 * Registers a single tab, tagged TAB_TAG_HOME, whose content is HomeActivityGroup started from
	 * mHomeIntent.
	 */
	private void setupIntent() {
		mTabHost = this.getTabHost();
		mTabHost.addTab(buildTabSpec(TAB_TAG_HOME, R.string.main_home,
				R.drawable.icon_1_n, mHomeIntent));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("main...");
		super.onCreate(savedInstanceState);
		// The content view must be set before makePopupWindow runs, because that method finds the
		// pop menu buttons in this activity's layout with findViewById.
		setContentView(R.layout.main);
		TorvaNiaApplication torvaNiaApplication = (TorvaNiaApplication) getApplication();
		CSLog csLog = torvaNiaApplication.getCsLog();

		csLog.log("MainActitvity", "onCreate()...");
		// 软键盘
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		popMenuWindow = makePopupWindow(this);
		popMenuWindow.setAnimationStyle(R.style.AnimationFade);

		mainTab = (LinearLayout) findViewById(R.id.main_tab);
		prepareIntent();
		setupIntent();
		backButton = (ImageButton) findViewById(R.id.top_btn_back);
		homeButton = (ImageButton) findViewById(R.id.top_btn_home);
		// The home button starts in sync mode: this icon plus the listener below, which posts to
		// HomeActivity.showDownDialogHandler, match what HomeButtonHandler sets for message 1.
		homeButton.setImageResource(R.drawable.btn_title_sync);
		
		// Back pops a page of HomeActivityGroup and rebinds Home according to the result. If
		// back() returns anything but -1, Home returns to the group's home page; otherwise Home
		// opens the download dialog. The selected-page flag is cleared so the selected-song button
		// can open that page again.
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivityGroup.isSelectedPage = false;
				makeOtherPopWindowHide();
				if (HomeActivityGroup.group.back() != -1) {
					homeButton
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									View view = getCurrentFocus();
									if (view != null) {
										imm.hideSoftInputFromWindow(
												view.getWindowToken(), 0);
									}

									HomeActivityGroup.group.backToHome();
								}
							});
				} else {
					homeButton
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									View view = getCurrentFocus();
									if (view != null) {
										imm.hideSoftInputFromWindow(
												view.getWindowToken(), 0);
									}

									HomeActivity.showDownDialogHandler
											.sendMessage(new Message());
								}
							});
				}
			}
		});
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The soft keyboard is hidden first so it does not stay open over the page being
				// left.
				View view = getCurrentFocus();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				makeOtherPopWindowHide();			
				HomeActivity.showDownDialogHandler.sendMessage(new Message());
			}
		});
		popLayout = (LinearLayout) findViewById(R.id.layout_popmenu);
		repeatButton = (ImageButton) findViewById(R.id.btn_main_repeat);
		nextButton = (ImageButton) findViewById(R.id.btn_main_next);
		digitalButton = (ImageButton) findViewById(R.id.btn_main_digital);
		selectedSongButton = (ImageButton) findViewById(R.id.btn_main_selected);
		moreRButton = (ImageButton) findViewById(R.id.btn_main_more);

		// Assigned after the view lookups above, so the buttons these handlers touch are already
		// set when they run.
		selectedSongHandler = new SelectedSongHandler();
		buttonStateHandler = new ButtonStateHandler();
		homeButtonHandler = new HomeButtonHandler();
		showQuitDialogHandler = new ShowQuitDialogHandler();
		socketConnectHandler = new SocketConnectHandler();

		// Repeat, next and digital share cmdOnClickListener, which picks the command by view id.
		repeatButton.setOnClickListener(cmdOnClickListener);
		nextButton.setOnClickListener(cmdOnClickListener);
		digitalButton.setOnClickListener(cmdOnClickListener);
		// Toggles the in-layout pop menu row (popLayout). Either the flag or popMenuWindow's own
		// showing state counts as open. In the open branch the flags are cleared before the menu
		// flag is set, so only that flag ends up true.
		moreRButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popMenuWindowIsShowing || popMenuWindow.isShowing()) {
					popMenuWindow.dismiss();
					popMenuWindowIsShowing = false;
					popLayout.setVisibility(View.GONE);
					makeOtherPopWindowHide();
				} else {
					popLayout.setVisibility(View.VISIBLE);
					makeOtherPopWindowHide();
					popMenuWindowIsShowing = true;
				}
			}
		});

		// Opens the selected-song page only when it is not already marked open, then posts message
		// 0 to switch Home into back-to-home mode.
		selectedSongButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				makeOtherPopWindowHide();
				if (!HomeActivityGroup.isSelectedPage) {
					showSelectedSongActivity();
					HomeActivityGroup.isSelectedPage = true;
					Message msg = new Message();
					msg.what = 0;
					homeButtonHandler.sendMessage(msg);
				}
				HomeActivityGroup.isSelectedPage = false;
			}
		});

		msgCloseHandler = new MsgCloseHandler();

	}

	private void handleRoomClose() {

	}

	/**
	 * Starts SelectedSongListActivity inside HomeActivityGroup's LocalActivityManager under the id
	 * "selectedSong". Its decor view is appended to HomeActivityGroup.idList and made the group's
	 * content, so the page appears inside the home tab instead of as a separate screen.
	 */
	private void showSelectedSongActivity() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, SelectedSongListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Window subActivity = HomeActivityGroup.group.getLocalActivityManager()
				.startActivity("selectedSong", intent);
		View view = subActivity.getDecorView();
		makeOtherPopWindowHide();
		view.clearFocus();
		HomeActivityGroup.idList.add(view);
		HomeActivityGroup.group.setContentView(view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a tab whose indicator uses the given string and drawable resources and whose content
	 * is the activity started by the intent.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(getString(resLabel),
				getResources().getDrawable(resIcon)).setContent(content);
	}

	/**
	 * Switches the current tab by tag for the checked radio id; the repeat case only changes that
	 * button's drawable.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.btn_main_repeat:
			RadioButton radioButton = ((RadioButton) MainActivity.this
					.findViewById(R.id.btn_main_repeat));
			radioButton.setButtonDrawable(R.drawable.home_btn_bg);
			break;
		case R.id.btn_main_selected:
			mTabHost.setCurrentTabByTag(TAB_TAG_SONG);
			showSelectedSongActivity();
			break;
		case R.id.btn_main_more:
			mTabHost.setCurrentTabByTag(TAB_TAG_MORE);
			break;
		}
	}

	/**
	 * Maps the clicked view's id to a GreatValue command code. Playback buttons also clear the
	 * popup flags, while popup buttons leave them, so their popup stays marked open. An id that is
	 * not listed leaves cmd at 0, and that 0 still goes through the send step below.
	 */
	OnClickListener cmdOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			int cmd = 0;
			switch (v.getId()) {
			// 暂停/继续
			case R.id.btn_main_repeat:
				cmd = GreatValue.SONG_REPLAY;
				makeOtherPopWindowHide();
				break;
			// 下一首
			case R.id.btn_main_next:
				cmd = GreatValue.SONG_NEXT;
				makeOtherPopWindowHide();
				break;
			// 模拟/数字
			case R.id.btn_main_digital:
				cmd = GreatValue.SONG_ACCOMPANY_ORIGINAL;
				makeOtherPopWindowHide();
				break;
			// 鼓掌(效果)
			case R.id.btn_atmo_applaud:
				cmd = GreatValue.ATMOSPHERE_APPLAUSE;
				break;
			// 欢呼（效果）
			case R.id.btn_atmo_cheer:
				cmd = GreatValue.ATMOSPHERE_CHEER;
				break;
			// 喝倒彩（效果）
			case R.id.btn_atmo_hooting:
				cmd = GreatValue.ATMOSPHERE_OUTCRY;
				break;
			// 吹口哨
			case R.id.btn_atmo_whistle:
				cmd = GreatValue.ATMOSPHERE_WHISTLE;
				break;

			// 叫服务员
			case R.id.btn_service_waiter:
				cmd = GreatValue.CALL_ATTENDANT;
				break;
			// 结账
			case R.id.btn_service_checkOut:
				cmd = GreatValue.CALL_PAY_MONEY;
				break;
			// 调音
			case R.id.btn_service_tuner:
				cmd = GreatValue.CALL_ACOUSTICS_ENGINEER;
				break;
			// pr帮助
			case R.id.btn_service_pr:
				cmd = GreatValue.CALL_PR_MANAGER;
				break;
			// MAC+
			case R.id.btn_tone_macadd:
				cmd = GreatValue.MICROPHONE_VOLUME_UP;
				break;
			// MAC-
			case R.id.btn_tone_macsub:
				cmd = GreatValue.MICROPHONE_VOLUME_DOWN;
				break;
			// 音乐+
			case R.id.btn_tone_musicadd:
				cmd = GreatValue.MUSIC_VOLUME_UP;
				break;
			// 音乐-
			case R.id.btn_tone_musicsub:
				cmd = GreatValue.MUSIC_VOLUME_DOWN;
				break;
			// 音调+
			case R.id.btn_tone_toneadd:
				cmd = GreatValue.TUNE_UP;
				break;
			// 音调-
			case R.id.btn_tone_tonesub:
				cmd = GreatValue.TUNE_DOWN;
				break;
			// 消音
			case R.id.btn_tone_mute:
				cmd = GreatValue.SONG_MUTE;
				break;
			// 原唱
			case R.id.btn_tone_original:
				cmd = GreatValue.TUNE_ORIGINAL;
				break;
			default:
				break;
			}
			// 如果连接成功
			if (SocketClient.isConnected()) {
				HttpSendServer httpSendServer = new HttpSendServer(
						GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);
				httpSendServer.sendCMD(cmd);
			}
		}
	};

	/**
	 * Wires the four pop menu buttons found in the activity layout, then configures popMenuWindow
	 * with the inflated pop_menu view, the display width from GreatValue and a fixed height of 95
	 * pixels. The field is assigned here too, so the caller's assignment stores the same object.
	 */
	private PopupWindow makePopupWindow(Context cx) {
		popMenuWindow = new PopupWindow(cx);

		View popWindowView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_menu, null);

		serviceButton = (ImageButton) findViewById(R.id.btn_popmenu_service);
		atmoButton = (ImageButton) findViewById(R.id.btn_popmenu_atom);
		toneButton = (ImageButton) findViewById(R.id.btn_popmenu_tone);
		roomButton = (ImageButton) findViewById(R.id.btn_popmenu_room);

		serviceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle: a second press dismisses the popup built by the first press, so
				// popServiceWindow must still refer to that instance.
				if (popServiceWindowIsShowing) {
					popServiceWindow.dismiss();
					popMenuWindowIsShowing = false;
					makeOtherPopWindowHide();
				} else {
					// The service window is rebuilt each time it is shown; the shown one is the one
					// dismissed.
					popServiceWindow = makeServiceWindow(MainActivity.this);
					MainActivity.this.popServiceWindow
							.setAnimationStyle(R.style.AnimationFade);
					popServiceWindow.showAtLocation(mainTab, Gravity.BOTTOM,
							0, popViewDisPlayY);
					// The flags are cleared after showing and before this popup's flag is set, so
					// only the service flag ends up true.
					makeOtherPopWindowHide();
					popServiceWindowIsShowing = true;
				}
				// Set after either branch, so the menu row stays marked open whether the service
				// popup opened or closed.
				popMenuWindowIsShowing = true;

			}
		});
		atmoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle as the service button, but this one does not mark the menu open
				// afterwards.
				if (popAtmoWindowIsShowing) {
					popAtmoWindow.dismiss();
					popMenuWindowIsShowing = false;
					makeOtherPopWindowHide();
				} else {
					popAtmoWindow = makeAtmoWindow(MainActivity.this);
					popAtmoWindow.setAnimationStyle(R.style.AnimationFade);
					popAtmoWindow.showAtLocation(mainTab, Gravity.BOTTOM,
							0, popViewDisPlayY);
					makeOtherPopWindowHide();
					popAtmoWindowIsShowing = true;
				}
			}
		});
		toneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popToneWindowIsShowing) {
					popToneWindow.dismiss();
					popToneWindowIsShowing = false;
					makeOtherPopWindowHide();
				} else {
					popToneWindow = makeToneWindow(MainActivity.this);
					popToneWindow.setAnimationStyle(R.style.AnimationFade);
					popToneWindow.showAtLocation(mainTab, Gravity.BOTTOM,
							0, popViewDisPlayY);
					makeOtherPopWindowHide();
					popToneWindowIsShowing = true;
				}
				popMenuWindowIsShowing = true;

			}
		});
		// Interrupts and drops the socket thread if one exists, then opens LoginActivity; this
		// activity itself is not finished here.
		roomButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SocketClient.socketThread != null) {
					SocketClient.socketThread.interrupt();
					SocketClient.socketThread = null;
				}
				makeOtherPopWindowHide();
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		});
		popMenuWindow.setContentView(popWindowView);

		popMenuWindow.setAnimationStyle(R.style.AnimationFade);

		// 设置宽度
		popMenuWindow.setWidth(GreatValue.DISPLAY_WIDTH);
		// Outside touches are delivered to the popup as well as touches inside it.
		popMenuWindow.setHeight(95);
		popMenuWindow.setOutsideTouchable(true);

		return popMenuWindow;
	}

	/**
	 * Only resets the showing flags and dismisses no window. Callers rely on this to mark every
	 * popup closed before setting the flag of the one they opened.
	 */
	private void makeOtherPopWindowHide() {
		popMenuWindowIsShowing = false;
		popLightWindowIsShowing = false;
		popServiceWindowIsShowing = false;
		popAtmoWindowIsShowing = false;
		popToneWindowIsShowing = false;
	}

	/**
	 * Runs on the UI thread when a connection notice's 3-second timer fires. msg.what holds
	 * connectCount as it was read when the timer ran, not when the notice was shown. The notice is
	 * closed first in every case.
	 */
	public class MsgCloseHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (popMsgWindow != null) {
				popMsgWindow.dismiss();
				popMsgWindow = null;
			}
			// 连续三次连接失败后断开并重新登录
			if (msg.what >= 3) {
				// The timer, the thread and the socket are each released only if set, then nulled,
				// so a repeated call finds nothing left to release. A failure while closing the
				// socket is only printed.
				if (SocketClient.connectTimer != null) {
					SocketClient.connectTimer.cancel();
					SocketClient.connectTimer = null;
				}

				if (SocketClient.socketThread != null) {
					SocketClient.socketThread.interrupt();
					SocketClient.socketThread = null;
				}

				try {

					if (SocketClient.socketClient != null) {
						SocketClient.socketClient.close();
						SocketClient.socketClient = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Example: the third failure in a row sends 3 here, so the connection is torn
				// down, LoginActivity opens and HomeActivityGroup finishes. A success in between
				// resets connectCount to 0, so the count starts over.
				Intent startIntent = new Intent();
				startIntent.setClass(MainActivity.this, LoginActivity.class);
				startActivity(startIntent);
				HomeActivityGroup.group.finish();
			}
		}
	}

	/**
	 * Builds a fresh service popup on each call. The background is nearly transparent (alpha 5 of
	 * 255), the size wraps the pop_service layout, and all four buttons go to cmdOnClickListener.
	 * The field is assigned as well as returned.
	 */
	private PopupWindow makeServiceWindow(Context cx) {
		popServiceWindow = new PopupWindow(cx);

		View popWindow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_service, null);

		popServiceWindow.getBackground().setAlpha(5);
		popServiceWindow.setAnimationStyle(R.style.AnimationFade);
		// 设置宽度
		popServiceWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popServiceWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popServiceWindow.setContentView(popWindow);

		popServiceWindow.setOutsideTouchable(true);

		ImageButton waiterImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_service_waiter);
		ImageButton checkoutImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_service_checkOut);
		ImageButton tunerImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_service_tuner);
		ImageButton prImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_service_pr);

		waiterImageButton.setOnClickListener(cmdOnClickListener);
		checkoutImageButton.setOnClickListener(cmdOnClickListener);
		tunerImageButton.setOnClickListener(cmdOnClickListener);
		prImageButton.setOnClickListener(cmdOnClickListener);

		return popServiceWindow;
	}

	/**
	 * Same pattern as makeServiceWindow, for pop_atmo, but built in a local variable that shares
	 * the field's name; the caller stores the returned popup in the field.
	 */
	private PopupWindow makeAtmoWindow(Context cx) {
		PopupWindow popAtmoWindow = new PopupWindow(cx);

		View popWindow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_atmo, null);

		popAtmoWindow.getBackground().setAlpha(5);
		popAtmoWindow.setAnimationStyle(R.style.AnimationFade);
		// 设置宽度
		popAtmoWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popAtmoWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popAtmoWindow.setContentView(popWindow);

		popAtmoWindow.setOutsideTouchable(true);

		ImageButton applaudImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_atmo_applaud);
		ImageButton cheerImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_atmo_cheer);
		ImageButton hootingImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_atmo_hooting);
		ImageButton whistleImageButton = (ImageButton) popWindow
				.findViewById(R.id.btn_atmo_whistle);

		applaudImageButton.setOnClickListener(cmdOnClickListener);
		cheerImageButton.setOnClickListener(cmdOnClickListener);
		hootingImageButton.setOnClickListener(cmdOnClickListener);
		whistleImageButton.setOnClickListener(cmdOnClickListener);

		return popAtmoWindow;
	}

	/**
	 * Builds the tone popup. muteButton, micNumTextView and musicNumTextView are kept in fields so
	 * updateButtonState can refresh them once this popup has been built. The labels start from the
	 * values last read into GreatValue.
	 */
	private PopupWindow makeToneWindow(Context cx) {
		PopupWindow popToneWindow = new PopupWindow(cx);

		View popWindow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_tone, null);
		popToneWindow.getBackground().setAlpha(5);
		popToneWindow.setAnimationStyle(R.style.AnimationFade);
		// 设置宽度
		popToneWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popToneWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popToneWindow.setContentView(popWindow);

		popToneWindow.setOutsideTouchable(true);

		ImageButton macaddButton = (ImageButton) popWindow
				.findViewById(R.id.btn_tone_macadd);
		ImageButton macsubButton = (ImageButton) popWindow
				.findViewById(R.id.btn_tone_macsub);
		ImageButton musicaddButton = (ImageButton) popWindow
				.findViewById(R.id.btn_tone_musicadd);
		ImageButton musicsubButton = (ImageButton) popWindow
				.findViewById(R.id.btn_tone_musicsub);
		ImageButton toneaddButton = (ImageButton) popWindow
				.findViewById(R.id.btn_tone_toneadd);
		ImageButton tonesubButton = (ImageButton) popWindow
				.findViewById(R.id.btn_tone_tonesub);
		muteButton = (ImageButton) popWindow.findViewById(R.id.btn_tone_mute);
		ImageButton originalButton = (ImageButton) popWindow
				.findViewById(R.id.btn_tone_original);

		micNumTextView = (TextView) popWindow.findViewById(R.id.textView_micNum);
		musicNumTextView = (TextView) popWindow
				.findViewById(R.id.textView_musicNum);

		macaddButton.setOnClickListener(cmdOnClickListener);
		macsubButton.setOnClickListener(cmdOnClickListener);
		musicaddButton.setOnClickListener(cmdOnClickListener);
		musicsubButton.setOnClickListener(cmdOnClickListener);
		toneaddButton.setOnClickListener(cmdOnClickListener);
		tonesubButton.setOnClickListener(cmdOnClickListener);
		muteButton.setOnClickListener(cmdOnClickListener);
		originalButton.setOnClickListener(cmdOnClickListener);

		micNumTextView.setText(GreatValue.MIC_NUM);
		musicNumTextView.setText(GreatValue.MUSIC_NUM);

		return popToneWindow;
	}

	/**
	 * Shows an exit confirmation that cannot be cancelled by back or outside touch. Quit closes
	 * the shared database if it is open, cancels SocketClient.connectTimer, closes the command
	 * socket and the application's debug socket, interrupts the socket thread, and then kills the
	 * process.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Whether exit SHINE KTV?")
				.setCancelable(false)
				.setPositiveButton("Quit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								System.out.println("Program finished");
								Log.d("Group", "Program finished");

								if (HomeActivity.db != null
										&& HomeActivity.db.isOpen()) {
									HomeActivity.db.close();
								}
								SocketClient.connectTimer.cancel();
								SocketClient.connectTimer = null;

								try {
									SocketClient.socketClient.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								if (SocketClient.socketThread != null) {
									SocketClient.socketThread.interrupt();
									SocketClient.socketThread = null;
								}

								TorvaNiaApplication cmdApplication = (TorvaNiaApplication) getApplication();

								Socket debugSocketClient = cmdApplication
										.getDebugSocketClient();
								if (debugSocketClient != null) {
									try {
										debugSocketClient.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								try {
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
									System.exit(1);
								} catch (Exception e) {
									e.printStackTrace();
								}

								MainActivity.this.finish();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Decodes btn_main_selected_1 and passes it to generatorContactCountIcon, which draws a count
	 * badge on it.
	 */
	public class SelectedSongHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("-------SelectedSongHandler-----------");
			Bitmap icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_main_selected_1);
			generatorContactCountIcon(icon);
		}
	}

	/**
	 * Lets other classes open the quit dialog; the dialog is built on the UI thread this handler
	 * runs on.
	 */
	public class ShowQuitDialogHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showQuitDialog();
		}
	}

	/**
	 * Lets other classes trigger a re-read of the button state file on the UI thread.
	 */
	public class ButtonStateHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("-------ButtonStateHandler-----------");
			updateButtonState();
		}
	}
	
	 /**
	  * Switches the home button between two modes. what 0 sets the home icon and a click that
	  * returns to HomeActivityGroup's home page; what 1 sets the sync icon and a click that opens
	  * the download dialog. Any other value changes nothing.
	  */
	 public class HomeButtonHandler extends Handler {
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 if(msg.what == 0) {
				 homeButton.setImageResource(R.drawable.btn_title_home);
				 homeButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							HomeActivityGroup.group.backToHome();
						}
					});
			 } 
			 if (msg.what == 1) {
				 homeButton.setImageResource(R.drawable.btn_title_sync);
				 homeButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							HomeActivity.showDownDialogHandler.sendMessage(new Message());
						}
					});
			 }
		 }
	 }


	/**
	 * Handles socket connect results: what 1 resets the failure count, and any other value counts
	 * a failure and shows a notice for 3 seconds.
	 */
	public class SocketConnectHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 当消息id为1时，socket服务连接上
			if (msg.what == 1) {
				connectCount = 0;
			} else {
				// 否则socket服务未连接上
				connectCount++;
				// A notice still shown from the last failure gives way to this one.
				if (popMsgWindow != null) {
					popMsgWindow.dismiss();
				}
				// Example: the second failure in a row shows "Net Error... ! Reconnect 2 time..."
				// centred over layout_main.
				popMsgWindow = makePopMsgWindow(MainActivity.this,
						"Net Error... ! Reconnect " + connectCount + " time...");
				popMsgWindow.showAtLocation(
						(View) MainActivity.this.findViewById(R.id.layout_main),
						Gravity.CENTER, 0, 0);

				// One single-use Timer per failure. Its task runs on the timer's own thread, so it
				// only posts the count to msgCloseHandler, which touches the views on the UI
				// thread.
				final Timer disTimer = new Timer();
				disTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						disTimer.cancel(); // its one task has run: let its thread end
						msgCloseHandler.sendEmptyMessage(connectCount);
					}
				}, 3000);
			}

		}
	}

	/**
	 * Reloads player state from shine/buttonstate.xml into GreatValue and the buttons. The parser
	 * is set to reject documents that contain a DOCTYPE declaration; if the parser does not
	 * support that feature, its default settings are kept.
	 */
	private void updateButtonState() {
		String fileName = "shine/buttonstate.xml";

		FileUtils fileUtils = new FileUtils();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时沿用默认设置
		}

		try {
			File selectedSongFile = fileUtils.createSDFile(fileName);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(selectedSongFile);
			// Only the first info element under the root is read. Its child nodes can include text
			// nodes, which the name checks below skip.
			Element infoElement = (Element) document.getDocumentElement()
					.getElementsByTagName("info").item(0);

			NodeList values = infoElement.getChildNodes();

			System.out.println(values.item(0).getNodeName());
			for (int i = 0; i < values.getLength(); i++) {
				System.out.println(values.item(i).getNodeName());
				// A value child updates the microphone, music and tone levels as strings. The
				// on-screen labels are refreshed only if the tone popup has been built.
				if (values.item(i).getNodeName().equals("value")) {
					Element value = (Element) values.item(i);
					GreatValue.MIC_NUM = value.getAttribute("micro");
					GreatValue.MUSIC_NUM = value.getAttribute("music");
					GreatValue.TONE_NUM = value.getAttribute("tone");
					if (micNumTextView != null && musicNumTextView != null) {
						micNumTextView.setText(GreatValue.MIC_NUM);
						musicNumTextView.setText(GreatValue.MUSIC_NUM);
					}
				}

				// A state child stores trimmed flags. Only the exact strings "true" and "false"
				// switch the digital and mute images; any other text leaves them unchanged.
				// Example: istrack=" true " trims to "true" and shows btn_main_analog_1.
				if (values.item(i).getNodeName().equals("state")) {
					Element value = (Element) values.item(i);
					GreatValue.IS_MUTE = value.getAttribute("ismute").trim();
					GreatValue.IS_TRACK = value.getAttribute("istrack").trim();
					GreatValue.IS_PLAY = value.getAttribute("isplay").trim();

					if (digitalButton != null) {
						// 数字
						if (GreatValue.IS_TRACK.equals("false")) {
							digitalButton
									.setImageResource(R.drawable.btn_main_digital_1);
							// 模拟
						} else if (GreatValue.IS_TRACK.equals("true")) {
							digitalButton
									.setImageResource(R.drawable.btn_main_analog_1);
						}
					}

					// 消音上跳
					if (muteButton != null) {
						if (GreatValue.IS_MUTE.equals("false")) {
							muteButton.setImageResource(R.drawable.btn_tone_mute);
							// 消音下跳
						} else if (GreatValue.IS_MUTE.equals("true")) {
							muteButton
									.setImageResource(R.drawable.btn_tone_muteoff);
						}
					}

				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the drawable's bitmap only when the resource is a BitmapDrawable; any other drawable
	 * type yields null.
	 */
	private Bitmap getResIcon(Resources res, int resId) {
		Drawable icon = res.getDrawable(resId);

		Bitmap bitmap = null;
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) icon;
			bitmap = bd.getBitmap();
		}

		return bitmap;
	}

	/**
	 * Draws the icon scaled into a square the size of the system app icon, then writes the fixed
	 * count 10 in bold red 20-pixel text near the top right. Example: with an icon size of 48, the
	 * text starts at x 24 with its baseline at y 25. The source bitmap is not changed; a new
	 * ARGB_8888 bitmap is returned.
	 */
	private Bitmap generatorContactCountIcon(Bitmap icon) {
		int iconSize = (int) getResources().getDimension(
				android.R.dimen.app_icon_size);
		Bitmap contactIcon = Bitmap.createBitmap(iconSize, iconSize,
				Config.ARGB_8888);

		Canvas canvas = new Canvas(contactIcon);

		Paint iconPaint = new Paint();
		iconPaint.setDither(true);

		iconPaint.setFilterBitmap(true);

		Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		Rect dst = new Rect(0, 0, iconSize, iconSize);
		canvas.drawBitmap(icon, src, dst, iconPaint);

		// 图标上的数字
		int contactCount = 10;
		Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		countPaint.setColor(Color.RED);
		countPaint.setTextSize(20f);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);

		canvas.drawText(String.valueOf(contactCount), iconSize - 24, 25,
				countPaint);

		return contactIcon;

	}

	/**
	 * Builds a notice popup of a fixed 327 by 205 pixels that shows msg in pop_msg's text view.
	 * Outside touches are not taken, so the notice stays until MsgCloseHandler or the next failure
	 * dismisses it.
	 */
	private PopupWindow makePopMsgWindow(Context cx, String msg) {
		PopupWindow popMsgWindow = new PopupWindow(cx);

		View popWindow = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_msg, null);

		TextView msgTextView = (TextView) popWindow.findViewById(R.id.pop_msg);
		msgTextView.setText(msg);

		popMsgWindow.getBackground().setAlpha(5);
		popMsgWindow.setAnimationStyle(R.style.AnimationFade);
		// 设置宽度
		popMsgWindow.setWidth(327);
		popMsgWindow.setHeight(205);
		popMsgWindow.setContentView(popWindow);

		popMsgWindow.setOutsideTouchable(false);

		return popMsgWindow;
	}
	
	/**
	 * Dismisses every popup built so far when the activity pauses; the null checks skip popups
	 * that were never opened.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (popMenuWindow != null)
			popMenuWindow.dismiss();

		if (popAtmoWindow != null)
			popAtmoWindow.dismiss();

		if (popLightWindow != null)
			popLightWindow.dismiss();

		if (popToneWindow != null)
			popToneWindow.dismiss();

		if (popServiceWindow != null)
			popServiceWindow.dismiss();

	}
}
