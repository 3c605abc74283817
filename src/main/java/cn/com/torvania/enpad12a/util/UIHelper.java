/*
 * Static UI shortcuts. It shows short or custom-length toasts and switches the home activity
 * group's content to the introduction page.
 */
package cn.com.torvania.enpad12a.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.activity.HomeActivityGroup;
import cn.com.torvania.enpad12a.activity.IntroductionActivity;

public class UIHelper {

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * msg is a string resource id here, passed to the resource overload of makeText.
	 */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, String msg, int time) {
		Toast.makeText(cont, msg, time).show();
	}

	/**
	 * Needs HomeActivityGroup.group to be set already. The introduction activity starts under the
	 * id "home" in the group's local activity manager. Its decor view gets the zoom_in animation,
	 * is appended to idList, and becomes the group's content view.
	 */
	public static void showIntroductionPage(Context context) {
		Intent intent = new Intent(context, IntroductionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window subActivity = HomeActivityGroup.group.getLocalActivityManager()
				.startActivity("home", intent);

		View view = subActivity.getDecorView();
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.zoom_in);
		view.startAnimation(anim);
		HomeActivityGroup.idList.add(view);
		HomeActivityGroup.group.setContentView(view);
	}

}
