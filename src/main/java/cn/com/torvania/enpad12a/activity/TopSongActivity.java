/*
 * Reuses SingerActivity's grid, tap handling and Back handling. Its instance initializer runs
 * after the superclass's field initializers and before onCreate, so its values are the ones used.
 * A tap opens SongListActivity with TOPSONG_ALL + position under "selectSong".
 */
package cn.com.torvania.enpad12a.activity;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.value.GreatValue;

/**
 * The top-song languages, in GreatValue.TOPSONG_ALL..TOPSONG_UN order; a tap lists their top songs.
 */
public class TopSongActivity extends SingerActivity {
	{
		layout = R.layout.topsong_page;
		gridId = R.id.gridView_topsong;
		listPage = SongListActivity.class;
		extraName = "selectSong";
		firstCode = GreatValue.TOPSONG_ALL;
		// forGrid pairs images and texts by index, so the two arrays must stay the same length and
		// aligned.
		images = new int[] { R.drawable.btn_topsong_all, R.drawable.btn_topsong_indonesia,
				R.drawable.btn_topsong_foreign, R.drawable.btn_topsong_china, R.drawable.btn_topsong_japan,
				R.drawable.btn_topsong_korea, R.drawable.btn_topsong_indian, R.drawable.btn_topsong_un };
		texts = new int[] { R.string.topsong_all, R.string.topsong_indonesia, R.string.topsong_foreign,
				R.string.topsong_china, R.string.topsong_japan, R.string.topsong_korea, R.string.topsong_indian,
				R.string.topsong_un };
	}
}
