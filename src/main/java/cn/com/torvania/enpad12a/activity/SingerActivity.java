/*
 * Shows a grid of entries from images and texts. A tap opens listPage in HomeActivityGroup's group
 * and passes firstCode plus the tapped position as an int extra under extraName. This
 * configuration lives in instance fields. A subclass's instance initializer overwrites them before
 * onCreate runs, which is how TopSongActivity reuses the whole screen. Back is handed to the
 * group.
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
import cn.com.torvania.enpad12a.value.GreatValue;

/**
 * The singer regions, in GreatValue.SINGER_ALL..SINGER_UN order; a tap lists the region's singers.
 * TopSongActivity is the same grid for the top-song languages.
 */
public class SingerActivity extends Activity {
	/**
	 * These fields are package-private and non-final so a subclass can replace them. They are read
	 * only in onCreate and the click listener, so every initializer has already run by then.
	 */
	int layout = R.layout.singer_page;
	int gridId = R.id.GridView;
	Class<?> listPage = SingerListActivity.class;
	String extraName = "selectedRegion";
	int firstCode = GreatValue.SINGER_ALL;
	int[] images = { R.drawable.btn_singer_all, R.drawable.btn_singer_indonesia,
			R.drawable.btn_singer_foreign, R.drawable.btn_singer_china, R.drawable.btn_singer_japan,
			R.drawable.btn_singer_korea, R.drawable.btn_singer_indian, R.drawable.btn_singer_un };
	int[] texts = { R.string.singer_all, R.string.singer_indonesia, R.string.singer_foreign,
			R.string.singer_china, R.string.singer_japan, R.string.singer_korea, R.string.singer_indian,
			R.string.singer_un };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		GridView gridView = (GridView) findViewById(gridId);
		gridView.setAdapter(HomeNineSimpleAdapter.forGrid(this, images, texts));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SingerActivity.this, listPage);
				// The position becomes a code by offset. With firstCode SINGER_ALL, the third
				// entry (position 2) sends SINGER_ALL + 2, so the codes must be consecutive and in
				// the same order as images.
				intent.putExtra(extraName, firstCode + position);
				HomeActivityGroup.group.showPage(listPage.getSimpleName(), intent);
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
