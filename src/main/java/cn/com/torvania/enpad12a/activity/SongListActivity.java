/*
 * Shows a paged, searchable list of songs read from the local SQLite database and sends a chosen
 * song to the server. onCreate prepares state and the footer view, then a background thread reads
 * the first page and builds the adapter while a progress dialog shows, and loadSongHandler then
 * builds the screen on the main thread. Each later page is appended to the one shared mylist,
 * which the adapter also holds, when the footer is tapped, through UpdateListSongViewHandler and
 * updateListSongView. pageNum, totalPageNum and searchCondition are shared by getList, getCount,
 * the scroll listener and the search box, and decide which rows the next query reads.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.adapter.SongSimpleAdapter;
import cn.com.torvania.enpad12a.service.HttpSendServer;
import cn.com.torvania.enpad12a.service.SocketClient;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongListActivity extends Activity {

	ListView listView;
	LayoutInflater inflater;
	/**
	 * Footer view added below the list. Its tv_msg text is tapped to load the next page, and its
	 * loading layout stands in for that text until updateListSongView swaps them back.
	 */
	View loadingView;
	TextView tv_msg;
	LinearLayout loading; 
	
	int lastItem; 
	/**
	 * Set by LoadSongThread to what getList returns, which is always mylist, so the adapter and
	 * every later getList call share one list.
	 */
	ArrayList<Map<String, Object>> list; 
	SongSimpleAdapter adapter; 
	ProgressDialog progressDialog;
	
	/**
	 * Static, and replaced by each new instance in setUpViews; the footer click posts to it so the
	 * next page is read on the main thread.
	 */
	public static UpdateListSongViewHandler updateListSongViewHandler;

	public static HashMap<String, Object>[] mapArray=new HashMap[50];
	
	/**
	 * Index of the next page getList will read, not of the page shown. getList raises it after
	 * each read, and initState and a new search reset it to 0. Static, so every instance of this
	 * activity shares it.
	 */
	private static int pageNum = 0;
	private static int index = 0;
	
	/**
	 * Rows read so far; getList appends to it and the search box clears it before reading new
	 * matches.
	 */
	ArrayList<Map<String, Object>> mylist = new ArrayList<Map<String, Object>>();

	SQLiteDatabase db;
	private int pageSize = 50;
	/**
	 * Highest page index for the current query, set by getList and forced to 0 while a search is
	 * active.
	 */
	private int totalPageNum = 0;
	
	/**
	 * Set when the scroll listener reaches the end with a page left, cleared in
	 * updateListSongView; while set, reaching the end again does nothing.
	 */
	boolean isLoading = false;
	
	ImageButton addSongButton;
	
	private String oldSearchName = "";
	// 查询条件sql
	private String searchCondition = "";
	
	ImageButton searchTypeImageButton;
	EditText searchEditText;
	/**
	 * L searches original_pinyin and S searches spell_first_letter_abbreviation; the search-type
	 * button toggles it.
	 */
	String searchType = "L";
	
	/**
	 * Resets the static paging counters, which an earlier instance may have left raised, and takes
	 * the database handle from HomeActivity.
	 */
	private void initState(){
		db = HomeActivity.getSQLiteDatabase();
		pageNum = 0;
		index = 0;
	}
	
	/**
	 * Builds the footer before any list exists so loadSongHandler can add it; both footer parts
	 * are stretched to GreatValue.DISPLAY_WIDTH.
	 */
	private void setUpViews() {
		
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingView = inflater.inflate(R.layout.loading, null);
		tv_msg = (TextView) loadingView.findViewById(R.id.tv_msg);
		tv_msg.setWidth(GreatValue.DISPLAY_WIDTH);
		loading = (LinearLayout) loadingView.findViewById(R.id.loading);
		loading.setMinimumWidth(GreatValue.DISPLAY_WIDTH);
		
		updateListSongViewHandler= new UpdateListSongViewHandler();
	}
	
	/**
	 * Also called on each new search, because reaching the last page removes this listener. A tap
	 * swaps the footer text for the loading layout and posts an empty message, so
	 * updateListSongView runs on the main thread.
	 */
	protected void setUpListeners(){
		
		tv_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	System.out.println("load more...");
                tv_msg.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                updateListSongViewHandler.sendMessage(new Message());
            }
        });
	}
	
	/**
	 * Binds each row map to song_item: each key in the first array goes to the view id at the same
	 * position in the second. The adapter holds list, so it must be built after getList has set
	 * it.
	 */
	private SongSimpleAdapter getAdapter(){
		
		SongSimpleAdapter adapter=new SongSimpleAdapter(
                this,
                list,
                R.layout.song_item,
                new String[]{"songID", "singerName", "songName","singerName2","songName2"},
                new int[]{R.id.songID,R.id.singerName,R.id.songName,R.id.singerName2,R.id.songName2}
                );
	
		return adapter;
	}
	
	/**
	 * Reads one page for the song theme given by the intent extra selectSong and appends it to
	 * mylist. Each theme has a matching WHERE clause here and in getCount, both passed through the
	 * same condition builder, so the count covers the rows read. Without a search the offset comes
	 * from pageNum: pageNum 2 gives limit 100, 50, rows 101 to 150.
	 */
	private ArrayList<Map<String, Object>> getList(){
		
		Intent intent=this.getIntent();
		Date sysDate = new Date(System.currentTimeMillis());
		int flag = intent.getIntExtra("selectSong", -1);
		String sql = "";
		switch (flag) {
		case GreatValue.TOPSONG_ALL:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where 1=1 ";
			sql = makeConditionSql(sql);
			// The highest page index. For example, 120 rows give (120 - 1) / 50 = 2, so pages 0, 1
			// and 2 hold 50, 50 and 20 rows; 100 rows give 1.
			totalPageNum = (getCount(GreatValue.TOPSONG_ALL) - 1)/pageSize;
			break;
		case GreatValue.TOPSONG_INDONESIA:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where language like 'Y%' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(GreatValue.TOPSONG_INDONESIA) - 1)/pageSize;
			break;
		case GreatValue.TOPSONG_USA:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where language='E' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(GreatValue.TOPSONG_USA) - 1)/pageSize;
			break;
		case GreatValue.TOPSONG_CHINA:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where language ='U' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(GreatValue.TOPSONG_CHINA) - 1)/pageSize;
			break;
		case GreatValue.TOPSONG_JAPAN:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where language='J' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(GreatValue.TOPSONG_JAPAN) - 1)/pageSize;
			break;
		case GreatValue.TOPSONG_KOREA:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where language='K' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(GreatValue.TOPSONG_KOREA) - 1)/pageSize;
			break;
		case GreatValue.TOPSONG_MALAYSIA:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where language='A' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(GreatValue.TOPSONG_MALAYSIA) - 1)/pageSize;
			break;
		case GreatValue.TOPSONG_UN:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from top_song where language='UN' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(GreatValue.TOPSONG_UN) - 1)/pageSize;
			break;
		case GreatValue.NEWSONG:
			sql="select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from song where (new_song_date > datetime('now','-2 month')) ";
			sql = makeNewSongConditionSql(sql);
			totalPageNum = (getCount(GreatValue.NEWSONG) - 1)/pageSize;
			break;
		default:
			break;
		}
		if(searchCondition.isEmpty()) {
			// 当页显示50条数据
			sql += " limit " + (pageNum * pageSize) + ", " + pageSize;
		} else {
			// The whole match set is read at once, so there is no further page.
			totalPageNum = 0;
		}
		
		System.out.println("sql=> " + sql);
		
    	// Columns are read by position below, so the select list must keep the order song_id,
    	// original_pinyin, singer_original_pinyin, song_name, culture_code.
    	Cursor cur = db.rawQuery(sql, null);
    	
    	while(cur.moveToNext()){
    		HashMap<String,Object> map = new HashMap<String,Object>();
    		// Keys do not follow the column names: songName holds original_pinyin, singerName
    		// holds singer_original_pinyin, songName2 holds song_name and singerName2 holds
    		// culture_code. The adapter and onItemClick read these keys.
    		map.put("songID", cur.getString(0));
    		map.put("songName", cur.getString(1));
    		map.put("singerName", cur.getString(2));
    		map.put("songName2", cur.getString(3));
    		map.put("singerName2", cur.getString(4));
    		mylist.add(map);
		}
    	cur.close();
    	// Raised once per call, even when the page was empty, so it always names the next page to
    	// read when the scroll listener compares it with totalPageNum.
    	pageNum ++;

		return mylist;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("SongList...");
		super.onCreate(savedInstanceState);
		//init data and base UI and listeners
		initState();
		setUpViews();
		setUpListeners();
		
		// The thread starts before the dialog exists, yet loadSongHandler cannot dismiss it too
		// early: its message is handled on the main thread only after onCreate returns, when
		// progressDialog is set.
		LoadSongThread loadSongThread = new LoadSongThread();
		loadSongThread.start();
		showProgressDialog();
	}
	
	private void showProgressDialog() {

		// Shown on HomeActivityGroup.group rather than on this activity; the later
		// setCancelable(false) overrides the true passed here for cancelable.
		progressDialog = ProgressDialog.show(HomeActivityGroup.group, "notice", "loading, please wait...",
				true, true);

		progressDialog.getWindow().setWindowAnimations(-1);
		progressDialog.getWindow().setGravity(Gravity.CENTER);
		progressDialog.getWindow().setLayout(327, 205);
		progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.progress_dialog);
		
		progressDialog.setCancelable(false);
	}
	
	/**
	 * Runs the first query off the main thread; list and adapter are both set before the message
	 * lets loadSongHandler use them.
	 */
	public class LoadSongThread extends Thread {
		@Override
		public void run() {
			list = getList();
			adapter = getAdapter();
			
			Message msg = new Message();
			loadSongHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created during field setup, which runs on the main thread, so handleMessage runs there too.
	 * Once the first page is ready it replaces the layout with page_load and wires the search
	 * button, search box, row clicks, footer and scroll listener.
	 */
	final Handler loadSongHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			
			setContentView(R.layout.page_load);
			
			searchTypeImageButton = (ImageButton) findViewById(R.id.btn_search_type);
			searchEditText = (EditText) findViewById(R.id.editText_songName);
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.layout_listview);
			ll.setBackgroundColor(Color.WHITE);
			
			searchTypeImageButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if("L".equals(searchType)){
						searchTypeImageButton.setImageResource(R.drawable.btn_search_l);
						searchType = "S";
					} else {
						searchTypeImageButton.setImageResource(R.drawable.btn_search_s);
						searchType = "L";
					}
					// Clearing the text fires onTextChanged. If the old text was non-empty, this
					// drops the search and pages the whole list again.
					searchEditText.setText("");
				}
			});
			
			searchEditText.addTextChangedListener(new TextWatcher(){@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					
					// Trimmed and upper-cased, so a change only in case or surrounding spaces
					// starts no new search.
					String singerName = searchEditText.getText().toString().trim().toUpperCase();
					
					if(!singerName.equals(oldSearchName)){
						// Reading restarts at page 0, so clearing the box pages the full list
						// again from its first page.
						pageNum = 0;
						// The footer loads pages again for the new search.
						tv_msg.setText("more");
						setUpListeners();
						// With searchType L and the text ab, the condition becomes and
						// original_pinyin like "AB%", matching values that start with AB.
						String searchField = "S".equals(searchType) ? "spell_first_letter_abbreviation" : "original_pinyin";
						// 转义双引号，避免输入破坏SQL语句；清空搜索时不加条件，恢复分页浏览
						searchCondition = singerName.isEmpty() ? "" : " and " + searchField + " like \"" + singerName.replace("\"", "\"\"") + "%\"";
						oldSearchName = singerName;
						Toast.makeText(SongListActivity.this, "search", Toast.LENGTH_SHORT).show();
						// Cleared before the read, so the matches replace the rows shown instead
						// of following them.
						mylist.clear();
						updateListSongView();
					}
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			listView = (ListView) findViewById(R.id.pageLoadList);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(GreatValue.LOGIN_STATE){
						// The map is one getList filled, so songID holds song_id and songName
						// holds original_pinyin.
						HashMap<String,Object> map = (HashMap<String,Object>) listView.getItemAtPosition(position);
						String songID = (String)map.get("songID");
						String songName = (String)map.get("songName");
						
						// The song request is sent, and its success shown, only while the socket
						// client reports a connection.
						if(SocketClient.isConnected()){
							Toast.makeText(HomeActivityGroup.group, "request ["+songName+"] success！", Toast.LENGTH_SHORT).show();
							HttpSendServer httpSendServer = new HttpSendServer(GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);
							httpSendServer.selectSong(songID, HttpSendServer.SELECT_SONG);
						}
						
					}
					
				}
				
			});
			// Slides the list up from 300 pixels below its place over 300 ms.
			Animation anim = new TranslateAnimation(0, 0, 300, 0);
			anim.setDuration(300);
			listView.setAnimation(anim);

			listView.setBackgroundResource(R.drawable.bg_white);
			// addFooterView comes before setAdapter, the order older Android versions require for
			// ListView footers.
			listView.addFooterView(loadingView);
			listView.setAdapter(adapter);
			listView.startAnimation(anim);
			
			//设置滑动监听
			listView.setOnScrollListener(new AbsListView.OnScrollListener(){
	        //滑动状态改变的时候
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	
            }

            //滚动过程监听
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	if(totalItemCount == 0) return;
            	System.out.println("pageNum=" + pageNum);
            	System.out.println("totalPageNum=" + totalPageNum);
                // totalItemCount counts the footer too, so this holds once the footer is on
                // screen.
                if(!isLoading && (firstVisibleItem + visibleItemCount == totalItemCount)){
                    System.out.println("loading...");
                    // pageNum is already the next page. With totalPageNum 2, after pages 0-2 load
                    // pageNum is 3, and loading stops.
                    if(pageNum > totalPageNum) {
                    	System.out.println("\u5bb8\u53c9\u68e4\u93c7\u6751\ue64b");
                    	// The footer becomes a fixed label; with its listener removed, taps post
                    	// no load messages until a new search calls setUpListeners.
                    	tv_msg.setText("no more");
                    	tv_msg.setOnClickListener(null);
                    } else {
	                    isLoading = true;
	                    // UI显示加载更多
	                    loadingView.setVisibility(View.VISIBLE);
                    }
                }
            	
            }

			});
			
		};
		
	};
	
	/**
	 * Turns any message into one page read on the thread that created it, the main thread in
	 * onCreate.
	 */
	public class UpdateListSongViewHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateListSongView();
		}
	}
	
	/**
	 * Counts the rows of the same query getList builds for songTheme, search condition included,
	 * and returns 0 if the cursor yields no row. getList uses it to set totalPageNum.
	 */
	public int getCount(int songTheme){
		int returnValue = 0;
		String sql = "";
		switch (songTheme) {
		case GreatValue.TOPSONG_ALL:
			sql = "select count(*) from top_song where 1=1 ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.TOPSONG_INDONESIA:
			sql = "select count(*) from top_song where language like 'Y%' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.TOPSONG_USA:
			sql = "select count(*) from top_song where language='E' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.TOPSONG_CHINA:
			sql = "select count(*) from top_song where language ='U' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.TOPSONG_JAPAN:
			sql = "select count(*) from top_song where language='J' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.TOPSONG_KOREA:
			sql = "select count(*) from top_song where language='K' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.TOPSONG_MALAYSIA:
			sql = "select count(*) from top_song where language='A' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.TOPSONG_UN:
			sql = "select count(*) from top_song where language='UN' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.NEWSONG:
			sql = "select count(*) from song where (new_song_date > datetime('now','-2 month')) ";
			sql = makeNewSongConditionSql(sql);
			break;
		default:
			break;
		}
		
		System.out.println("sql=> " + sql);
		Cursor cursor=db.rawQuery(sql,null);
		if(cursor.moveToNext()){
			returnValue = cursor.getInt(0);
		}
		cursor.close();
		return returnValue;
	}
	
	/**
	 * Reads the page at pageNum into mylist on the calling thread, refreshes the adapter and
	 * restores the tap-to-load footer. isLoading is cleared first so the scroll listener can act
	 * at the next end of the list.
	 */
	public void updateListSongView(){
		isLoading = false;
		getList();
		adapter.notifyDataSetChanged();
		tv_msg.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to HomeActivityGroup.group.back() and is consumed, so the default back
		// handling does not run here; other keys go to the default.
		boolean result = false;
		if(KeyEvent.KEYCODE_BACK == keyCode){
			System.out.println("SingerSongList back()...");
			HomeActivityGroup.group.back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * With no active search, sql is returned unchanged, so paged top-song queries carry no ORDER
	 * BY. A search appends its condition and sorts by sing_number, highest first, then by
	 * song_name_word_count.
	 */
	private String makeConditionSql(String sql){
		if(!searchCondition.isEmpty()) {
			// 搜索排序类型
			sql += searchCondition + " ORDER BY sing_number DESC, song_name_word_count";
		}
		return sql;
	}
	
	/**
	 * New songs are always sorted newest first, then by original_pinyin; an active search
	 * condition is placed before that ORDER BY.
	 */
	private String makeNewSongConditionSql(String sql){
		if(searchCondition.isEmpty()) {
			sql += " ORDER BY new_song_date desc ,original_pinyin asc ";
		} else {
			sql += searchCondition + " ORDER BY new_song_date desc ,original_pinyin asc ";
		}
		return sql;
	}
	
}
