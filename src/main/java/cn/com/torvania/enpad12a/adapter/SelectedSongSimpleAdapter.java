/*
 * A SimpleAdapter that passes all its constructor arguments to SimpleAdapter and adds no behaviour
 * of its own.
 */
package cn.com.torvania.enpad12a.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class SelectedSongSimpleAdapter extends SimpleAdapter {

	public SelectedSongSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
