/*
 * Shows the songs listed in the XML file shine/selectedsong.xml as a list. onCreate shows a modal
 * progress dialog and starts LoadSongThread, which parses the file through getList, builds an
 * adapter over the result and messages loadSongHandler. That handler closes the dialog, sets the
 * list layout and binds the adapter. Other screens post to the static updateListSongViewHandler to
 * refresh the screen: it stores the entry count in GreatValue.SELECTED_SONG_COUNT and calls
 * updateListSongView, which reads the file again and starts a new load thread.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.adapter.SelectedSongSimpleAdapter;
import cn.com.torvania.enpad12a.util.FileUtils;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SelectedSongListActivity extends Activity {
	ProgressDialog progressDialog;
	SQLiteDatabase db;

	ListView listView; 
	SimpleAdapter adapter;
	
	/**
	 * Shared field that getList replaces on each read; list keeps the copy that backs the current
	 * adapter.
	 */
	ArrayList<Map<String, Object>> mylist;

	View loadingView;
	ImageButton addSongButton;
	
	/**
	 * Rows behind the adapter, assigned by LoadSongThread from the return value of getList.
	 */
	ArrayList<Map<String, Object>> list;
	/**
	 * Static, so other screens can post to it to reload the list and update
	 * GreatValue.SELECTED_SONG_COUNT. Cleared when the screen is destroyed.
	 */
	public static Handler updateListSongViewHandler;
	int lastItem;
	boolean isLoading = false;
	
	private void initUI(){
		System.out.println("SelectedSongListActivity...initUI()...");
	}
	
	private SimpleAdapter getAdapter(){
		String[] columns = {"songID","singerName","songName","singerName2","songName2"};   
        int[] viewIds={R.id.songID,R.id.singerName,R.id.songName,R.id.singerName2,R.id.songName2};   
        // The adapter wraps list as it stands at this call, so a reload needs a new adapter to
        // show new rows.
        SimpleAdapter adapter = new SelectedSongSimpleAdapter(this, list, R.layout.song_item,columns, viewIds);
        return adapter;
	}
	
	/**
	 * Returns a new list on every call. If the file does not exist, the list is empty. On a parse
	 * or IO error, the rows read so far are returned. Synchronized, because the load threads and
	 * the main thread call it at the same time and it fills the shared field mylist.
	 */
	private synchronized ArrayList<Map<String, Object>> getList(){

		mylist = new ArrayList<Map<String, Object>>();
		String filename = "shine/selectedsong.xml"; 
		
		if(!FileUtils.checkFileExists("/"+filename)){
			return mylist;
		}else{ 
			FileUtils fileUtils = new FileUtils();
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    try {
		            File file = fileUtils.createSDFile(filename);
		            final DocumentBuilder builder = dbFactory.newDocumentBuilder();
		            final Document doc = builder.parse(file);
		            final Element selectSong = doc.getDocumentElement(); 
		            final NodeList songsNode = selectSong.getElementsByTagName("info");
		            // Only the children of the first info element are read, and each child is cast
		            // to Element.
		            final NodeList songChildNodes = songsNode.item(0).getChildNodes();
		            for(int i=0;i<songChildNodes.getLength();i++)
		            {
		            	HashMap<String,Object> m = new HashMap<String,Object>();
		            	Element song = (Element)songChildNodes.item(i);
		            	// Attributes map to row keys: language fills songName2 and singerName2
		            	// stays empty. For example, a child with id 12, name X, singer Y and
		            	// language Z gives songID 12, songName X, singerName Y and songName2 Z; a
		            	// missing attribute gives an empty string.
		            	m.put("songID", song.getAttribute("id"));
		            	m.put("songName",song.getAttribute("name"));
		            	m.put("singerName",song.getAttribute("singer"));
		            	m.put("songName2", song.getAttribute("language"));
		            	m.put("singerName2", "");
		            	mylist.add(m);
		            }
		      } catch (ParserConfigurationException e) {
		            e.printStackTrace();
		      } catch (SAXException e) {
		            e.printStackTrace();
		      } catch (IOException e) {
		            e.printStackTrace();
		      } 
			return mylist;
		}
	}
	
	/**
	 * Created along with the activity on the main thread, so it runs there. Each load thread ends
	 * here, and every message resets the content view and binds the adapter that the latest thread
	 * built.
	 */
	final Handler loadSongHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
		   	setContentView(R.layout.search_page_load);
		   	LinearLayout layout = (LinearLayout)findViewById(R.id.layout_listview);
	   	    layout.setBackgroundColor(Color.WHITE);
	   	    listView = (ListView)findViewById(R.id.pageLoadList);
	   	    listView.setBackgroundResource(R.drawable.bg_white);
		    listView.setAdapter(adapter);
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("SingerSongList...");
		super.onCreate(savedInstanceState);
		db = HomeActivity.getSQLiteDatabase();
	    // Assigned before any load starts, so refresh posts from other screens reach this
	    // instance; it ignores them until the first load has set listView.
	    updateListSongViewHandler = new UpdateListSongViewHandler();
		initUI();
		//开启异步加载
		progressDialog = ProgressDialog.show(HomeActivityGroup.group, "notice", "loading, please wait...",
				true, true);
		// The dialog is fixed at 327 by 205 and is owned by the activity group's window.
		progressDialog.getWindow().setWindowAnimations(-1);
		progressDialog.getWindow().setGravity(Gravity.CENTER);
		progressDialog.getWindow().setLayout(327, 205);
		progressDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.progress_dialog);
		// show was given cancelable true; this turns cancelling off, so the dialog closes only
		// when loadSongHandler dismisses it.
		progressDialog.setCancelable(false);
		LoadSongThread loadSongThread = new LoadSongThread();
		loadSongThread.start();
		// Reads the file once more and starts a second LoadSongThread; each thread's message
		// rebuilds the view in loadSongHandler.
		updateListSongView();
	}
	
	public class LoadSongThread extends Thread{
		@Override
		public void run() {
			System.out.println("getList start...");
			// Runs off the main thread; getList is synchronized, so this read does not overlap
			// another one.
			list = getList();
			adapter = getAdapter();  
            Message msg = new Message();
            loadSongHandler.sendMessage(msg);
		}
	}

	
    public class UpdateListSongViewHandler extends Handler {

    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// listView is set only by loadSongHandler, so requests that arrive before the first
    		// load finishes are dropped.
    		if(listView!= null){
	    		// The count is the number of child nodes read from the info element.
	    		GreatValue.SELECTED_SONG_COUNT = getList().size();
	    		System.out.println("-------updateListSongView();-----------");  
	    		updateListSongView();
    		}
    	}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that senders find null instead of the handler of a destroyed screen.
		updateListSongViewHandler = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		boolean result = true;
	    // Back goes to the previous screen of HomeActivityGroup and returns true to consume the
	    // key; other keys get the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {     	
	       	 System.out.println("SingerSongList back()...");
	       	 HomeActivityGroup.group.back();
	   	 } else { 
	   		result = super.onKeyDown(keyCode, event); 
	   	 }
		return result;
	}
	
	  public void updateListSongView(){
	    	 // The return value is dropped, so this read only replaces mylist. The adapter still
	    	 // wraps the older list, so the shown rows change when the thread started below
	    	 // delivers a new adapter.
	    	 getList();
	    	if(adapter != null){
	    		adapter.notifyDataSetChanged();
	    	}

			LoadSongThread loadSongThread = new LoadSongThread();
			loadSongThread.start();
	    }
	
}
