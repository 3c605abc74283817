/*
 * Builds SimpleAdapter grids of icon-and-caption cells. forGrid turns two parallel arrays of
 * resource ids into one map per cell, keyed "ItemImage" and "ItemText". SimpleAdapter then binds
 * each map to the item_nine views with the matching ids.
 */
package cn.com.torvania.enpad12a.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import cn.com.torvania.enpad12a.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeNineSimpleAdapter extends SimpleAdapter {

	public HomeNineSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	/**
	 * A grid of icons with their captions, one item_nine each, in the order given.
	 */
	public static HomeNineSimpleAdapter forGrid(Context context, int[] images, int[] texts) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// The loop runs over images, so texts must be at least as long. A shorter texts throws
		// ArrayIndexOutOfBoundsException, and any extra texts are ignored.
		for (int i = 0; i < images.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("ItemImage", images[i]);
			// The caption is resolved to text here, while the image stays a resource id that
			// SimpleAdapter sets on the ImageView.
			item.put("ItemText", context.getText(texts[i]));
			items.add(item);
		}
		return new HomeNineSimpleAdapter(context, items, R.layout.item_nine,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText });
	}
}
