/*
 * Home page shown inside HomeActivityGroup. onCreate builds an eight-entry grid menu and creates
 * the static handlers. It then asks whether to sync the song database and opens the database if
 * its file exists. Last, it deletes three temp files and sets GreatValue.LOGIN_STATE. Choosing a
 * handled grid entry starts a screen in the group under the id "home", pushes its decor view onto
 * HomeActivityGroup.idList and sends what 0 to MainActivity.homeButtonHandler. Choosing sync runs
 * InitThread, which closes the static db, downloads the database and reopens it, while DownHandler
 * drives the progress dialog from the what codes it receives.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.adapter.HomeNineSimpleAdapter;
import cn.com.torvania.enpad12a.application.TorvaNiaApplication;
import cn.com.torvania.enpad12a.service.HttpDownloader;
import cn.com.torvania.enpad12a.test.CSLog;
import cn.com.torvania.enpad12a.util.DatabaseHelper;
import cn.com.torvania.enpad12a.util.FileUtils;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeActivity extends Activity {

	View currentView;
	ImageButton searchImageButton;
	ImageButton singerImageButton;
	ImageButton topsongImageButton;
	ImageButton newSongImageButton;
	ImageButton themeImageButton;
	ImageButton introductionImageButton;
	LinearLayout searchLayout;
	LinearLayout singerLayout;
	LinearLayout topSongLayout;
	LinearLayout newSongLayout;
	LinearLayout themeLayout;
	LinearLayout introductionLayout;
	
	GridView gridview;
	
	View.OnClickListener homeLayoutOnClickListener;
	
	/** 初始化进度条对话框 */
	public static ProgressDialog progressDialog;

	/**
	 * Created in setUpHandler; its handleMessage only defers to Handler, so messages sent to it
	 * have no effect here.
	 */
	public static HandleRoomCloseHandler handleRoomCloseHandler;

	/**
	 * Shared song database handle, written by onCreate, InitThread and DownHandler and returned by
	 * getSQLiteDatabase; it stays null until one of them opens it.
	 */
	public static SQLiteDatabase db;
	// 初始化显示进度条对话框的Handler
	public static ShowDownDialogHandler showDownDialogHandler;
	// 初始化进度条对话框更新Handler
	public static DownHandler downHandler;

	/**
	 * Static, so it outlives any single instance; getDataBase replaces it on every call.
	 */
	private static DatabaseHelper helper;

	private static final String TAB_TAG_NEXT = "tab_tag_next";

	private void prepareIntent() {

	}
	
	/**
	 * Every handled position starts its screen under the same id "home" that HomeActivityGroup
	 * used for this page, then pushes the new decor view onto idList so the group's back() can pop
	 * it.
	 */
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//点击事件跳转到相应的activity
			Intent intent = new Intent();
				// The grid position selects the target screen; positions 0, 1, 2, 3 and 6 have cases,
				// the others open nothing.
				switch (position) {
				case 0:
					intent.setClass(HomeActivity.this, SearchSongActivity.class);
					break;
				case 1:
					intent.setClass(HomeActivity.this, SingerActivity.class);
					break;
				case 2:
					intent.setClass(HomeActivity.this, SongListActivity.class);
					intent.putExtra("selectSong", GreatValue.NEWSONG);
					break;
				case 3:
					intent.setClass(HomeActivity.this, TopSongActivity.class);
					break;
				case 6:
					intent.setClass(HomeActivity.this, IntroductionActivity.class);
					break;
				default:
					// Returning here skips the homeButton message and the push onto idList, so
					// unhandled cells leave the stack unchanged.
					return;
				}
				// 将homeButton置为选中
				Message msg = new Message();
				msg.what = 0;
				// what 0 is sent on entering a page; HomeActivityGroup sends what 1 when the stack
				// shrinks back to the home view.
				MainActivity.homeButtonHandler.sendMessage(msg);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subactivity = HomeActivityGroup.group.getLocalActivityManager().startActivity("home",intent);
				View view1 = subactivity.getDecorView();
				Animation an = AnimationUtils.loadAnimation(HomeActivity.this,R.anim.zoom_in);
				view1.startAnimation(an);
				// Opening a page from home makes idList size 2, which back() treats as the last
				// step before home.
				HomeActivityGroup.idList.add(view1);
				HomeActivityGroup.group.setContentView(view1);
			

		
		}
	};
	
	/**
	 * Builds the eight grid entries; their order in menuList is the position passed to
	 * onItemClick.
	 */
	private void setUpViews(){
		gridview = (GridView)findViewById(R.id.GridView);  
        
        ArrayList<HashMap<String, Object>> menuList=new ArrayList<HashMap<String, Object>>();  
        HashMap hashMap=new HashMap();  
        hashMap.put("ItemImage", R.drawable.btn_singer_all);//图像资源的ID  
        hashMap.put("ItemText", getText(R.string.singer_all));
        menuList.add(hashMap);               
        
        HashMap hashMap1=new HashMap();  
        hashMap1.put("ItemImage", R.drawable.btn_singer_indonesia);//图像资源的ID  
        hashMap1.put("ItemText", getText(R.string.singer_indonesia));
        menuList.add(hashMap1);  
        
        HashMap hashMap2=new HashMap();  
        hashMap2.put("ItemImage", R.drawable.btn_singer_foreign);//图像资源的ID  
        hashMap2.put("ItemText", getText(R.string.singer_foreign));
        menuList.add(hashMap2);  
        
        HashMap hashMap3=new HashMap();  
        hashMap3.put("ItemImage", R.drawable.btn_singer_china);//图像资源的ID  
        hashMap3.put("ItemText", getText(R.string.singer_china));
        menuList.add(hashMap3);  
        
        HashMap hashMap4=new HashMap();  
        hashMap4.put("ItemImage", R.drawable.btn_singer_japan);//图像资源的ID  
        hashMap4.put("ItemText", getText(R.string.singer_japan));
        menuList.add(hashMap4);  
        
        HashMap hashMap5=new HashMap();  
        hashMap5.put("ItemImage", R.drawable.btn_singer_korea);//图像资源的ID  
        hashMap5.put("ItemText", getText(R.string.singer_korea));
        menuList.add(hashMap5);  
        
        HashMap hashMap6=new HashMap();  
        hashMap6.put("ItemImage", R.drawable.btn_singer_indian);//图像资源的ID  
        hashMap6.put("ItemText", getText(R.string.singer_indian));
        menuList.add(hashMap6);  
        
        HashMap hashMap7=new HashMap();  
        hashMap7.put("ItemImage", R.drawable.btn_singer_un);//图像资源的ID  
        hashMap7.put("ItemText", getText(R.string.singer_un));
        menuList.add(hashMap7);                
          
        // The key and id arrays pair by index: each map's ItemImage value fills R.id.ItemImage and
        // its ItemText value fills R.id.ItemText.
        HomeNineSimpleAdapter saMenuItem=new HomeNineSimpleAdapter(this,             
            menuList,//数据来源     
            R.layout.item_nine,//item_nine的XML实现  
              
            //动态数组与ImageItem对应的子项          
            new String[] {"ItemImage","ItemText"},   
              
            //ImageItem的XML文件里面的一个ImageView,一个TextView的ID
            new int[] {R.id.ItemImage,R.id.ItemText}   
        );  
          
        //添加网格数据源  
        gridview.setAdapter(saMenuItem);  
        //添加消息处理  
        gridview.setOnItemClickListener(itemClickListener);  
               
	}
	
	private void createListeners(){
		// Same push sequence as onItemClick, but the intent it starts names no target class.
		homeLayoutOnClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
 			
				
				// 将homeButton置为选中
				Message msg = new Message();
				msg.what = 0;
				MainActivity.homeButtonHandler.sendMessage(msg);
					
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subactivity = HomeActivityGroup.group.getLocalActivityManager().startActivity("home",intent);
				View view1 = subactivity.getDecorView();
				Animation an = AnimationUtils.loadAnimation(HomeActivity.this,R.anim.zoom_in);
				view1.startAnimation(an);
				HomeActivityGroup.idList.add(view1);
				HomeActivityGroup.group.setContentView(view1);
				
			}
		};
	}
	
	private void setUpListeners() {
	}

	private void setUpHandler() {
		// 初始化进度条对话框更新Handler
		downHandler = new DownHandler();
		// 初始化进度条对话框显示Handler
		showDownDialogHandler = new ShowDownDialogHandler();

		handleRoomCloseHandler = new HandleRoomCloseHandler();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before setUpViews, which looks up R.id.GridView in it.
		this.setContentView(R.layout.page_home);
		TorvaNiaApplication app = (TorvaNiaApplication) this.getApplication();
		app.getCsLog();
		CSLog.log("HomeActitvity", "onCreate()...");
		setUpViews();
		createListeners();
		setUpListeners();
		setUpHandler();
		// loadDB only shows the prompt; any download runs later on InitThread, so the existence
		// check below runs before a sync can finish.
		loadDB();
		
		if (isDBExist()) {
			// getDataBase builds a fresh DatabaseHelper on each call, closing any previous one.
			db = getDataBase().getWritableDatabase();
		}
		clearTempFile();
		// Set after loadDB, so later ShowDownDialogHandler messages reopen the sync prompt instead
		// of showing the toast.
		GreatValue.LOGIN_STATE = true;
	}

	private void loadDB() {
		// The dialog is attached to HomeActivityGroup.group, so this runs only after the group's
		// onCreate has set that field.
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityGroup.group);
		builder.setMessage("Whether you want to sync the song data?")
				.setCancelable(false)
				.setPositiveButton("Sync",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								InitThread initThread = new InitThread();
								initThread.start();
								// Kept in the static field so DownHandler can update and dismiss
								// it; being non-cancelable, it closes only on what 100 or 200.
								progressDialog = new ProgressDialog(HomeActivityGroup.group);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setIndeterminate(false);
								progressDialog.setTitle("Notice");
								progressDialog.setMessage("Downloading, please wait...");
								progressDialog.getWindow().setGravity(Gravity.TOP);
								progressDialog.setCancelable(false);
								progressDialog.show();
							}
						}).setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel only closes the prompt, and db stays as onCreate left it.
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns the last assigned handle, which is null if the file was absent and no sync has run,
	 * and closed while InitThread is downloading.
	 */
	public static SQLiteDatabase getSQLiteDatabase() {
		return db;

	}

	/**
	 * Each call after the first closes the prior helper, which also closes a database it opened,
	 * before building a new helper bound to this activity.
	 */
	public DatabaseHelper getDataBase() {
		if (helper == null) {
			helper = new DatabaseHelper(HomeActivity.this);
		} else {
			helper.close();
			helper = new DatabaseHelper(HomeActivity.this);
		}
		return helper;
	}

	/**
	 * Removes three fixed files under shine/, checking each first so absent files are skipped.
	 */
	public void clearTempFile() {
		FileUtils util = new FileUtils();
		if (util.isFileExist("shine/buttonstate.xml"))
			util.deleteFile("shine/buttonstate.xml");
		if (util.isFileExist("shine/selectedsong.xml"))
			util.deleteFile("shine/selectedsong.xml");
		if (util.isFileExist("shine/image.xml"))
			util.deleteFile("shine/image.xml");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is forwarded to the group's stack and consumed, so the default handling never
		// finishes this child activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("home back()...");
			HomeActivityGroup.group.back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}

	/**
	 * Shows the sync prompt again when LOGIN_STATE is true, otherwise a short toast on the group.
	 */
	public class ShowDownDialogHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (GreatValue.LOGIN_STATE) {
				loadDB();
			} else {
				Toast.makeText(HomeActivityGroup.group, "\u672a\u767b\u5f55\u623f\u95f4\u4e0d\u53ef\u4ee5\u66f4\u65b0\u6570\u636e,\u8bf7\u5148\u767b\u5f55\u3002",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class DownHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Example: what 42 sets the bar to 42. Codes 100 and 200 mean success and network
			// failure, and any other value of 100 or more is ignored.
			if (msg.what < 100) {
				progressDialog.setProgress(msg.what);
			}
			if (msg.what == 100) {
				Toast.makeText(HomeActivityGroup.group, "Update is successful\uff01",
						Toast.LENGTH_SHORT).show();
				System.out.println("\u4e0b\u8f7d\u6210\u529f");
				progressDialog.dismiss();
				// The old handle is closed before the database is reopened from a fresh helper; the
				// sync thread reopens it too, so one reopening must not close the other's handle.
				synchronized (HomeActivity.class) {
					if (db != null && db.isOpen()) {
						db.close();
					}
					db = getDataBase().getWritableDatabase();
				}
			}
			// Failure dismisses the dialog without touching db.
			if (msg.what == 200) {
				Toast.makeText(HomeActivityGroup.group, "Network Error...",
						Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
		}
	}

	public class InitThread extends Thread {
		@Override
		public void run() {
			// The old handle is closed before the download starts. Afterwards db is reassigned
			// here and also by DownHandler on what 100; a failed download is reported as what 200.
			if (null != db) {
				if (db.isOpen()) {
					db.close();
				}
			}
			HttpDownloader http = new HttpDownloader();
			// A false result reports 200, and the thread still continues to the reopening below.
			if (!http.downloadDBFromHttp()) {
				downHandler.sendEmptyMessage(200);
			}
			synchronized (HomeActivity.class) {
				db = getDataBase().getWritableDatabase();
			}
		}
	}

	/**
	 * Checked once in onCreate; true lets onCreate open db before any sync.
	 */
	boolean isDBExist() {
		return FileUtils.checkFileExists("/shine/torvania.db");
	}

	public class HandleRoomCloseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
}
