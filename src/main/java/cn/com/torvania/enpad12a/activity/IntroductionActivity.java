/*
 * Shows a three-entry grid built from IMAGES and TEXTS. A tap opens the class at the same index of
 * PAGES inside HomeActivityGroup's shared group. Back is handed to that group rather than
 * finishing this activity.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.adapter.HomeNineSimpleAdapter;

/**
 * The introduction pages: the room's space, the promotions and the help pictures.
 */
public class IntroductionActivity extends Activity {
	/**
	 * IMAGES, TEXTS and PAGES are parallel arrays: index i of each describes the same grid entry,
	 * so all three must keep the same length and order.
	 */
	private static final int[] IMAGES = { R.drawable.btn_introduction_introduction,
			R.drawable.btn_introduction_promotions, R.drawable.btn_introduction_help };
	private static final int[] TEXTS = { R.string.introduction_space, R.string.introduction_promotion,
			R.string.introduction_help };
	private static final Class<?>[] PAGES = { SpaceActivity.class, PromotionActivity.class, HelpActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_introduction);
		GridView gridView = (GridView) findViewById(R.id.gridView_introudction);
		gridView.setAdapter(HomeNineSimpleAdapter.forGrid(this, IMAGES, TEXTS));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every entry uses the same page name, "introductionPage", whichever class it
				// opens.
				HomeActivityGroup.group.showPage("introductionPage",
						new Intent(IntroductionActivity.this, PAGES[position]));
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HomeActivityGroup.group.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
