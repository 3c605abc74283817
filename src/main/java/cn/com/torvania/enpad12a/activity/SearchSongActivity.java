/*
 * Searches the song table of the shared SQLite database as the user types, and shows the matches
 * in a list; tapping a row sends a song-selection request for that row's ID through
 * HttpSendServer. Each text change starts a SearchSongAsyncTask. The task builds a prefix LIKE
 * query for the current search mode, reads the rows off the UI thread and refills mylist on it.
 * onPostExecute then messages RefreshListViewHandler, which clears isLoading and searches again if
 * the text changed in the meantime, so text typed during a search is picked up when that search
 * ends.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchSongActivity extends Activity {
	SQLiteDatabase db;
	
	final Intent intent = new Intent();
	LayoutInflater inflater;
	View loadingView;
	View currentView;
	/**
	 * Rows shown in the list, each a map keyed songID, songName, singerName, songName2 and
	 * singerName2; the adapter wraps this same object, so it is refilled in place and never
	 * reassigned.
	 */
	ArrayList<Map<String, Object>> mylist = new ArrayList<Map<String, Object>>();
	/**
	 * Latest field text, trimmed and upper-cased; the text watcher writes it, and
	 * RefreshListViewHandler compares it with oldSearchName to decide on a follow-up search.
	 */
	String songName = "";
	String searchCondition = "";
	private int pageSize = 50;// 每批加载数据的大小
	private static int pageNum = 0;// 当前批次
	private static int index = 0;
	private int totalPageNum = 0;// 总批次
	/**
	 * True from the start of doInBackground until RefreshListViewHandler runs; while it is true,
	 * text changes only update songName.
	 */
	boolean isLoading = false;
	
	EditText searchSongEditText;
	/**
	 * Text of the last search that was actually queried. It starts empty, so empty text is not
	 * searched until some other text has been.
	 */
	private String oldSearchName = "";
	ProgressDialog progressDialog;
	RefreshListViewHandler refreshListViewHandler;
	
	LinearLayout listViewLayout,promptLayout;
	ListView listView;    
	SongSimpleAdapter songSimpleAdapter;
	
	TextView tv_msg;
	LinearLayout loading;
	
	ImageButton searchTypeImageButton;
	/**
	 * Search mode: "L" matches roman_pinyin or original_pinyin, and "S" matches
	 * spell_first_letter_abbreviation or roman_first_letter.
	 */
	String searchType = "L";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.out.println("----SearchSongActivity page--------");
		
		initUI();
		db = HomeActivity.getSQLiteDatabase();
		searchSongEditText = (EditText)findViewById(R.id.editText_songName); 
		
		searchTypeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click flips the mode and swaps the button image; clearing the field then
				// passes through the text watcher, which searches the empty text only if it
				// differs from the last search.
				if("L".equals(searchType)){
					searchTypeImageButton.setImageResource(R.drawable.btn_search_l);
					searchType = "S";
					searchSongEditText.setText("");
				}else{
					searchTypeImageButton.setImageResource(R.drawable.btn_search_s);
					searchType = "L";
					searchSongEditText.setText("");
				}
			}
		});
		searchSongEditText.addTextChangedListener(new TextWatcher() 
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A text change is not searched while a search is running; RefreshListViewHandler
				// clears isLoading when it ends and then searches the text typed meanwhile.
				songName = searchSongEditText.getText().toString().trim().toUpperCase();
				if (!isLoading) {						
					Toast.makeText(SearchSongActivity.this, "search", Toast.LENGTH_SHORT).show();
					new SearchSongAsyncTask().execute(songName);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void initUI(){
		
		setContentView(R.layout.searchsong_page);
		listViewLayout = (LinearLayout)findViewById(R.id.layout_searchSong_listView);
		promptLayout = (LinearLayout)findViewById(R.id.layout_searchSong_prompt);
		listViewLayout.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.pageLoadList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Taps do nothing unless GreatValue.LOGIN_STATE is set.
				if (GreatValue.LOGIN_STATE) {
					// Row maps come from getList, so songID and songName hold the song_id and
					// original_pinyin columns.
					HashMap<String, Object> map = (HashMap<String, Object>)listView.getItemAtPosition(arg2);
					String songID = (String) map.get("songID");
				    String songName = (String) map.get("songName");
				    // The song request is sent, and its success shown, only when connected.
				    if(SocketClient.isConnected()){
				    	Toast.makeText(HomeActivityGroup.group , "request ["+songName+"] sucess\ufffd\ufffd", Toast.LENGTH_SHORT).show();
				    	HttpSendServer httpSendServer = new HttpSendServer(GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);
						httpSendServer.selectSong(songID, HttpSendServer.SELECT_SONG);
					}
				}
			}
		});
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		loadingView = inflater.inflate(R.layout.loading, null);
		tv_msg = (TextView)loadingView.findViewById(R.id.tv_msg);
		tv_msg.setWidth(GreatValue.DISPLAY_WIDTH);
		loading = (LinearLayout)loadingView.findViewById(R.id.loading);
		loading.setMinimumWidth(GreatValue.DISPLAY_WIDTH); 
		searchTypeImageButton = (ImageButton)findViewById(R.id.btn_search_type);
		
		// Built here on the UI thread, so its messages are handled on that thread, where the
		// adapter may be touched.
		refreshListViewHandler = new RefreshListViewHandler();   
	}
	
	/**
	 * Columns pair with viewIds by position, so songName fills R.id.songName. The adapter wraps
	 * mylist, so later refills show up after notifyDataSetChanged.
	 */
	private SongSimpleAdapter getAdapter(){
		String[] columns = {"songID","singerName","songName","singerName2","songName2"};   
        int[] viewIds={R.id.songID,R.id.singerName,R.id.songName,R.id.singerName2,R.id.songName2};   
        SongSimpleAdapter adapter = new SongSimpleAdapter(this, mylist, R.layout.song_item,columns, viewIds);
        return adapter;
	}
	
	/**
	 * The list is cleared and refilled in place because the adapter holds this same list object;
	 * the adapter reads it on the UI thread, so the rows are put in there. Cursor columns follow
	 * the select order, so original_pinyin lands under "songName", song_name under "songName2",
	 * and culture_code under "singerName2".
	 */
	private void getList(String sql, String[] args){
		final ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		System.out.println("sql => "+sql);
		Cursor cur = db.rawQuery(sql, args);
		while(cur.moveToNext()){
			HashMap<String,Object> m = new HashMap<String, Object>();
			m.put("songID", cur.getString(0));
			m.put("songName",cur.getString(1));
			m.put("singerName", cur.getString(2));
			m.put("songName2", cur.getString(3));
			m.put("singerName2", cur.getString(4));
			rows.add(m);
		}
		cur.close();
		// Posted from the background thread before doInBackground returns, so it sits in the main
		// queue ahead of onPostExecute. On the first search the adapter is still null here, and
		// onPostExecute then creates it over the filled list.
		runOnUiThread(new Runnable() {
			public void run() {
				mylist.clear();
				mylist.addAll(rows);
				if (songSimpleAdapter != null) {
					songSimpleAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
	       	 System.out.println("SearchSongList back()...");
	       	 HomeActivityGroup.group.back();
	   	 } else { 
	   		result = super.onKeyDown(keyCode, event); 
	   	 } 
		return result;
	}
	
	class RefreshListViewHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			songSimpleAdapter.notifyDataSetChanged();
			isLoading = false;
			// Catches text typed during a search. For example, typing A and then AB quickly
			// searches A and ignores the AB change while loading; here songName AB differs from
			// oldSearchName A, so AB is searched.
			if (!songName.equals(oldSearchName)) {
				new SearchSongAsyncTask().execute(songName);
			}
		}
	}
	
	class SearchSongAsyncTask extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... songName) {
			// Set on the background thread; only RefreshListViewHandler clears it.
			isLoading = true;
			
			// For the same text as the last query nothing is read, but onPostExecute still runs
			// and clears isLoading through the handler.
			if(!songName[0].equals(oldSearchName)){
				pageNum = 0;
				String sql ;
				// 查询条件作为参数传入，前缀匹配
				String[] args = new String[]{songName[0].toUpperCase()+"%", songName[0].toUpperCase()+"%"};
				// Both placeholders get the same prefix pattern. Typing ab gives AB%, so in mode L
				// the rows whose roman_pinyin or original_pinyin starts with AB match.
				if("S".equals(searchType)){
					sql = "select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from song where " +
							" spell_first_letter_abbreviation " +
							" like ?" +
							" or " +
							" roman_first_letter" +
							" like ? ";
				}else{
				 sql = "select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code from song where " +
						" roman_pinyin " +
						" like ?" +
						" or " +
						" original_pinyin" +
						" like ? ";
				}
				// Empty text gives the pattern %, which matches every row with a non-null value in
				// either column, so the result is capped at 500 rows.
				if(songName[0].isEmpty()){
					sql = sql +" limit 500";
				}
				
				
				// Recorded before the query, so RefreshListViewHandler compares any later text
				// against this search.
				oldSearchName = songName[0];
				
				synchronized (mylist) {
					getList(sql, args);
				}
			}
				
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The first result binds the adapter and swaps the prompt for the list. Later results
			// only need a change notification, since the adapter holds mylist. Both end in
			// RefreshListViewHandler.
			if (songSimpleAdapter == null) {
				songSimpleAdapter = getAdapter();
				listView.setAdapter(songSimpleAdapter);
			    promptLayout.setVisibility(View.GONE);
			    listViewLayout.setVisibility(View.VISIBLE);
			    refreshListViewHandler.sendEmptyMessage(0);
			} else {
				synchronized (mylist) {
					refreshListViewHandler.sendEmptyMessage(0);   
				}             
			}
		}
	}
	
}
