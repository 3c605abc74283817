/*
 * Shows one singer's songs from the local SQLite song table, pageSize rows at a time, and sends a
 * tapped song to a server. onCreate resets the paging counters and builds the footer view. It then
 * starts LoadSongThread, which runs the first query off the UI thread and builds the adapter
 * before posting to loadSongHandler. That handler dismisses the progress dialog, inflates the page
 * layout and wires the search, scroll and click listeners. Later loads run through
 * updateListSongView on the UI thread, from the footer click or a search-text change. getList and
 * getCount share searchField, searchSongName and searchCondition, so the page count matches the
 * rows shown.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SingerSongListActivity extends Activity{
    ListView listView;
    EditText searchEditText;
    ImageButton searchTypeImageButton;
    ImageButton addSongButton;
    
    /**
     * Backing rows held by the adapter; getList clears and refills this same list, so
     * notifyDataSetChanged on the existing adapter shows the new rows.
     */
    ArrayList<Map<String, Object>> mylist = new ArrayList<>();

    SQLiteDatabase db;

    SongSimpleAdapter songSimpleAdapter;

    private int pageSize = 20;
    /**
     * Static, so it is shared by every instance of this activity; initState resets it to 0 on each
     * create.
     */
    private static int pageNum = 0;
    /**
     * Last zero-based page index, recomputed by every getList call.
     */
    private int totalPageNum = 0;
    /**
     * Last trimmed, uppercased search text; edits that yield the same value, such as adding a
     * trailing space, start no new search.
     */
    private String oldSearchName = "";
    private static int index = 0;
    
    /**
     * Extra SQL that makeConditionSql appends to both queries; while it is non-empty getList adds
     * no limit clause, so all matching rows come back at once.
     */
    private String searchCondition = "";
    public static HashMap<String, Object>[] mapArray = new HashMap[50];
    
    
    LayoutInflater inflater;
    View loadingView;
    int lastItem;
    TextView tv_msg;
    LinearLayout loading;
    /**
     * "L" or "S"; it decides which column searchField names at the next text change.
     */
    String searchType = "L";
    String searchField = "original_pinyin";
    /**
     * The default "%" matches every song of the singer.
     */
    String searchSongName = "%";
    /**
     * Set by the scroll listener when the bottom is reached, cleared by updateListSongView.
     */
    boolean isLoading = false;

    /**
     * Must run before any query, since getList and getCount read db.
     */
    private void initState() {
        db = HomeActivity.getSQLiteDatabase();
        pageNum = 0;
        index = 0;
    }

    /**
     * The footer is inflated here, before the list exists, because setUpListeners and the scroll
     * listener need tv_msg and loading; loadSongHandler attaches it to the list.
     */
    private void setUpViews() {
        inflater = (LayoutInflater) getSystemService(SingerSongListActivity.LAYOUT_INFLATER_SERVICE);
        loadingView = inflater.inflate(R.layout.loading, null);
        tv_msg = (TextView) loadingView.findViewById(R.id.tv_msg);
        loading = (LinearLayout) loadingView.findViewById(R.id.loading);
    }

    /**
     * The scroll listener removes this click listener once no pages remain, so the text watcher
     * calls this again for each new search.
     */
    protected void setUpListeners() {
        tv_msg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tv_msg.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);

                // The handler is created on the UI thread here, so updateListSongView runs there
                // after this click returns.
                Handler handler = new UpdateListSongViewHandler();
                Message m = new Message();
                handler.sendMessage(m);
            }
        });
    }
    
    private SongSimpleAdapter getAdapter() {
        // Because the adapter holds mylist itself, later getList calls refill the rows without a
        // new adapter.
        SongSimpleAdapter adapter = new SongSimpleAdapter(this, mylist,
                R.layout.song_item, 
                new String[] {"songID", "singerName", "songName", "singerName2", "songName2"}, 
                new int[] {R.id.songID, R.id.singerName, R.id.songName, R.id.singerName2, R.id.songName2});
        return adapter;
    }
    
    
    private void getList() {
        // Each call replaces the rows with only the page just queried. Once pageNum is past
        // totalPageNum, the list is left empty.
        mylist.clear();

        Intent intent = getIntent();
        // The singerID extra is the value compared with both singer_name and singer_name1.
        String singerID = intent.getExtras().getString("singerID");

        // Counted with the same filter as the page query, so totalPageNum follows the current
        // search.
        int singerSongCount = getCount(singerID);
        // The last page index. With 45 songs and pageSize 20 this is (45 - 1) / 20 = 2, so pages 0,
        // 1 and 2 are queried (20, 20 and 5 rows); 40 songs give 1.
        totalPageNum = (singerSongCount - 1) / pageSize;

        // With no matching songs, (0 - 1) / 20 truncates to 0 in Java, so page 0 is still queried
        // and returns no rows.
        if (pageNum <= totalPageNum) {
            String sql = "select song_id, original_pinyin, singer_original_pinyin, song_name, culture_code"
                    + " from song where (singer_name=? and " + searchField +" like ?) or (singer_name1=? and " + searchField +" like ?)";
            sql = makeConditionSql(sql);
            if(searchCondition.isEmpty()) {
                // Offset then row count: page 2 gives "limit 40, 20".
                sql += " limit " + pageNum * pageSize + ", " + pageSize;
            }
            
            System.out.println("sql=>" + sql);
            // The four arguments bind to the placeholders in order: singer, pattern, singer,
            // pattern.
            Cursor cur = db.rawQuery(sql, new String[] { singerID, searchSongName, singerID, searchSongName });
            while (cur.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Values follow the select order, so songName holds original_pinyin, singerName
                // singer_original_pinyin, songName2 song_name and singerName2 culture_code.
                map.put("songID", cur.getString(0));
                map.put("songName", cur.getString(1));
                map.put("singerName", cur.getString(2));
                map.put("songName2", cur.getString(3));
                map.put("singerName2", cur.getString(4));
                System.out.println(cur.getString(1));
                mylist.add(map);
            }
            cur.close();
            // This advances only when a page was actually queried. The scroll check compares it
            // against totalPageNum.
            pageNum++;
        }
    }
    
    /**
     * Runs the first query and builds the adapter off the UI thread without touching views; the
     * empty message hands the rest to loadSongHandler.
     */
    public class LoadSongThread extends Thread {

        @Override
        public void run() {
            getList();
            songSimpleAdapter = getAdapter();
            Message msg = new Message();
            loadSongHandler.sendMessage(msg);
        }

    }
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may change views.
     */
    final Handler loadSongHandler = new Handler() {
        public void handleMessage(Message m) {
            super.handleMessage(m);
            
            progressDialog.dismiss();
            
            // The page layout replaces the content only after the first page is loaded, so the
            // list, search box and button exist only from here.
            setContentView(R.layout.page_load);
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layout_listview);
            mainLayout.setBackgroundColor(Color.WHITE);
            searchTypeImageButton = (ImageButton) findViewById(R.id.btn_search_type);
            searchTypeImageButton.setImageResource(R.drawable.btn_search_s);
            
            searchEditText = (EditText) findViewById(R.id.editText_songName);
            searchTypeImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A toggle changes only searchType; the search reruns with the new column only
                    // at the next text change.
                    if("L".equals(searchType)) {
                        searchTypeImageButton.setImageResource(R.drawable.btn_search_l);
                        searchType = "S";
                    } else {
                        searchTypeImageButton.setImageResource(R.drawable.btn_search_s);
                        searchType = "L";
                    }
                }
            });
            
            searchEditText.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimming and uppercasing make "ab " and "AB" the same search, "AB".
                    String songName = searchEditText.getText().toString().trim().toUpperCase();
                    if (!songName.equals(oldSearchName)) {
                        // A new search starts again from the first page, and its footer loads
                        // pages again.
                        pageNum = 0;
                        tv_msg.setText("more");
                        setUpListeners();
                        searchField = "S".equals(searchType) ? "spell_first_letter_abbreviation" : "original_pinyin";
                        
                        // the pattern goes to the queries as a parameter
                        searchSongName = songName + "%";
                        // Typing "AB" gives the pattern "AB%", a prefix match; clearing the field
                        // gives "%", which matches every song again.
                        oldSearchName = songName;
                        Toast.makeText(SingerSongListActivity.this, "search", Toast.LENGTH_SHORT).show();
                        // Runs on the UI thread and replaces the rows with page 0 of the new
                        // search.
                        updateListSongView();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void afterTextChanged(Editable s) {
                    
                }
            });
            
            
            listView = (ListView) findViewById(R.id.pageLoadList);
            
            // 设置动画，向上移动当前页面，并显示
           TranslateAnimation animation = new TranslateAnimation(0, 0, 300, 0);
           animation.setDuration(300);
           listView.setAnimation(animation);
           listView.setBackgroundResource(R.drawable.bg_white);
        
           
            // Added before setAdapter, which older ListView versions require for footer views.
            listView.addFooterView(loadingView); // 设置列表底部视图
            listView.setAdapter(songSimpleAdapter);
            listView.startAnimation(animation);
            
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {

                    // The footer counts as an item, so this returns only before anything is
                    // attached.
                    if (totalItemCount == 0) {
                        return;
                    }

                    // 如果加载的数据没有显示完，但是已经滑到该页面最后一个记录了
                    if (!isLoading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        System.out.println("loading...");

                        // pageNum counts pages already queried: with 45 songs, after page 2 it is
                        // 3, above totalPageNum 2, so the footer reads "no more" and loses its
                        // click.
                        if (pageNum > totalPageNum) {
                            tv_msg.setText("no more");
                            tv_msg.setOnClickListener(null);
                        } else {
                            // This only marks loading; the next page is fetched when the footer
                            // text is clicked.
                            isLoading = true;
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The item is the row map from mylist, carrying the keys put in getList.
                    HashMap<String, Object> map = (HashMap<String, Object>) listView.getItemAtPosition(position);
                    String songID = (String) map.get("songID");
                    String songName = (String) map.get("songName");
                    // The request is sent, and its success shown, only while SocketClient reports
                    // a connection.
                    if(SocketClient.isConnected()) {
                        Toast.makeText(HomeActivityGroup.group, "request [" + songName + "] success\ufffd\ufffd", Toast.LENGTH_SHORT).show();
                        // A new HttpSendServer is built for each tap, using the host and port from
                        // GreatValue.
                        HttpSendServer httpSendServer = new HttpSendServer(GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);
                        httpSendServer.selectSong(songID, HttpSendServer.SELECT_SONG);
                    }
                }
            });
        }
    };

    ProgressDialog progressDialog;
    private void showProgressDialog() {
        // setCancelable(false) below overrides the cancelable argument here, so only
        // loadSongHandler's dismiss closes the dialog.
        progressDialog = ProgressDialog.show(HomeActivityGroup.group, "notice", "loading, please wait...", true, true);
        progressDialog.getWindow().setWindowAnimations(-1); // 设置窗口动画为无
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(327, 205);
        progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.progress_dialog);
        progressDialog.setCancelable(false);
    }
    
    /**
     * The order matters: initState sets db before the thread queries, and setUpViews creates
     * tv_msg before setUpListeners uses it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initState();
        setUpViews();
        setUpListeners();
        
        LoadSongThread loadSongThread = new LoadSongThread();
        loadSongThread.start();
        
        // Showing the dialog after starting the thread works because loadSongHandler's message
        // runs on the main thread only after onCreate returns, when progressDialog is already set.
        showProgressDialog();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            System.out.println("SingerSongList back()...");
            // Back is handed to HomeActivityGroup.group and consumed, so this activity does not
            // finish itself.
            HomeActivityGroup.group.back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示最新的列表
     */
    public void updateListSongView() {
        System.out.println("----------updateListSongView------------");
        // Clearing the flag lets the scroll listener react the next time the bottom is reached.
        isLoading = false;

        getList();

        // songSimpleAdapter exists only after LoadSongThread has run, so this needs the first load
        // to have finished.
        songSimpleAdapter.notifyDataSetChanged();

        // Swaps the spinner back for the footer text once the page is in.
        tv_msg.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);

    }

    /**
     * This counts the singer's songs that match the name pattern, as getList selects them, plus
     * searchCondition, so totalPageNum follows the search text.
     */
    public int getCount(String singerID) {
        Cursor cursor;
        int count = 0;
        String sql = "select count(*) from song where (singer_name=? and " + searchField + " like ?) or (singer_name1=? and " + searchField + " like ?)";
        sql = makeConditionSql(sql);
        
        cursor = db.rawQuery(sql, new String[] { singerID, searchSongName, singerID, searchSongName });

        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;

    }
    
    /**
     * searchCondition is appended verbatim after the where clause, before any limit that getList
     * adds.
     */
    private String makeConditionSql(String sql) {
        if(!searchCondition.isEmpty()) {
            sql += searchCondition;
        }
        return sql;
    }

    /**
     * Calls updateListSongView on the looper of the thread that created it, the UI thread in
     * setUpListeners.
     */
    public class UpdateListSongViewHandler extends Handler {
        public void handleMessage(Message m) {
            super.handleMessage(m);
            updateListSongView();
        }
    }
}
