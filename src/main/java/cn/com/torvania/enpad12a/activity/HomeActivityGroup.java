/*
 * Keeps a stack of page views for the home tab. onCreate starts HomeActivity under the id "home"
 * and pushes its decor view as idList's first entry, and HomeActivity or showPage push later
 * pages. back pops one view and shows the one beneath it, or asks MainActivity to show the quit
 * dialog when only home remains. backToHome drops everything but homeView. group, idList and
 * homeView are static so child activities reach the same stack.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import cn.com.torvania.enpad12a.R;

import java.util.ArrayList;

public class HomeActivityGroup extends ActivityGroup {

	/**
	 * Set in onCreate; code that reads it earlier gets null.
	 */
	public static HomeActivityGroup group;
	public static ArrayList<View> idList;
	public static View homeView;
    InputMethodManager imm;
    
	/**
	 * Cleared by back and backToHome; this class never sets it to true.
	 */
	public static boolean isSelectedPage = false;
	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		 imm = (InputMethodManager) getSystemService
		 (INPUT_METHOD_SERVICE);

		idList = new ArrayList<View>();
		group = this;

		Intent intent = new Intent(this, HomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Window window = group.getLocalActivityManager().startActivity("home",
				intent);
		homeView = window.getDecorView();
		idList.add(homeView);
		group.setContentView(homeView);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public int back() {		
		View view = getCurrentFocus(); //查找具有焦点的view
	    if ( view != null ) { //存在焦点，隐藏软键盘
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	    
	    isSelectedPage = false;
	    System.out.println("idList.size() => " + idList.size());
	    // Size 2 means the pop below leaves only home, so what 1 is sent first. For example, home
	    // plus one page gives size 2, the message is sent, and size becomes 1.
	    if(idList.size() == 2){
			Message msg = new Message();
			msg.what = 1;
			MainActivity.homeButtonHandler.sendMessage(msg);
					
		}
		Log.d("Group", "Back overridden");
		if (idList.size() > 1) {
			Log.d("Group", "History called");
			idList.remove(idList.size() - 1);
			View view1 = idList.get(idList.size() - 1);
			Animation an = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
			view1.startAnimation(an);
			view1.clearFocus();
			boolean isRequest = view1.requestFocus();
			System.out.println("\u89c6\u56fe\u8bf7\u6c42\u7126\u70b9=> " + isRequest);
			group.setContentView(view1);
			return idList.size();
		} else {
			MainActivity.showQuitDialogHandler.sendMessage(new Message());
			return -1;
		}
	}

	/**
	 * Starts a page inside the group under the given id and pushes its view on the stack.
	 */
	public void showPage(String id, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
		idList.add(view);
		setContentView(view);
	}

	public void backToHome() {
		View view = getCurrentFocus(); //查找具有焦点的view
	    if ( view != null ) { //存在焦点，隐藏软键盘
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	    
	    // Does nothing when already at home, that is size 1.
	    if (idList.size() > 1) {
	    	isSelectedPage = false;
			Log.d("Group", "History called");
			Animation an = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left);
			homeView.startAnimation(an);
			group.setContentView(homeView);
			// removeAll with the list itself empties it, and homeView is then re-added as the sole
			// entry.
			idList.removeAll(idList);
			idList.add(homeView);
			
			Message msg = new Message();
			msg.what = 1;
			MainActivity.homeButtonHandler.sendMessage(msg);
			
		}
	}
}
