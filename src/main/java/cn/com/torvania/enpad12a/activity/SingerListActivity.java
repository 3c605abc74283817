/*
 * Shows a paged list of singers from the local SQLite singer table, filtered by the region in the
 * "selectedRegion" intent extra and by optional search text. onCreate starts a background thread
 * that reads the first page and builds the adapter. A main-thread handler then dismisses the
 * progress dialog and installs the layout, search box, scroll listener and click listeners. Rows
 * pile up in mylist, the same list the adapter shows, so later pages and searches only append to
 * or clear it and then notify the adapter. pageNum, totalPageNum and searchCondition are shared
 * state that getList and getCount both read. Tapping the footer text loads the next page, and
 * tapping a singer opens its song list inside the host activity group.
 */
package cn.com.torvania.enpad12a.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvania.enpad12a.R;
import cn.com.torvania.enpad12a.service.HttpDownloader;
import cn.com.torvania.enpad12a.service.HttpSendServer;
import cn.com.torvania.enpad12a.util.BitmapManager;
import cn.com.torvania.enpad12a.value.GreatValue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 歌星列表
 * */
public class SingerListActivity extends Activity {
	EditText searchEditText;
	ImageButton searchTypeImageButton;
	View loadingView;
	TextView tv_msg;
	LinearLayout loading;
	ListView listView;
	/**
	 * Static, so images fetched by the download threads stay cached across instances of this
	 * activity, keyed by singer ID.
	 */
	public static HashMap<String, Bitmap> SingerImageMap = new HashMap<String, Bitmap>();// 缓存map

	LayoutInflater inflater;
	HttpDownloader httpDownloader = new HttpDownloader();
	/**
	 * "L" searches the pinyin columns and "S" searches the first-letter columns; the search-type
	 * button switches between them.
	 */
	String searchType = "L";
	ImageSimpleAdapter adapter;
	/**
	 * After the first getList call this refers to the same object as mylist, so rows added to
	 * mylist show up in the adapter.
	 */
	ArrayList<HashMap<String, Object>> list;
	/**
	 * Shared with HomeActivity; every query in this class goes through it.
	 */
	static SQLiteDatabase db;
	/**
	 * Index of the next page getList will read; because it is static it must be reset when a new
	 * instance is created.
	 */
	private static int pageNum = 0;
	/**
	 * Accumulates every loaded row across pages; a new search clears it before reloading.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	View currentview;

	HttpSendServer httpSendServer = new HttpSendServer(
			GreatValue.HTTP_SERVER_IP, GreatValue.HTTP_SERVER_PORT);

	/**
	 * Set by the scroll listener when the bottom is reached and cleared once a page has been
	 * appended.
	 */
	boolean isLoading = false;
	private int pageSize = 20;
	private int totalPageNum = 0;// 表示一共有多少页
	/**
	 * SQL fragment starting with " and", appended by makeConditionSql to both the row query and
	 * the count query; empty means no filter.
	 */
	private String searchCondition = "";
	/**
	 * Last upper-cased, trimmed search text that was applied, so edits that leave it unchanged,
	 * such as an added trailing space, don't query again.
	 */
	private String oldSearchName = "";

	// handle
	public Handler loadSingerImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The field is created while the activity is built on the main thread, so work posted
			// here by the image threads runs on the UI thread.
			adapter.notifyDataSetChanged();
		};
	};
	InputMethodManager imm;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initState();
		setUpViews();
		setUpListeners();

		// show progressDialog
		LoadSingerThread loadSingerThread = new LoadSingerThread();
		// The query runs off the main thread; loadSingerHandler dismisses the dialog when the
		// first page is ready.
		loadSingerThread.start();
		showProgressDialog();
	}

	private void initState() {
		db = HomeActivity.getSQLiteDatabase();
		// Without this reset, a previous instance's paging position would carry over through the
		// static field.
		pageNum = 0;
	}

	private void showProgressDialog() {
		// The dialog uses the group activity as its context because this activity runs embedded
		// inside HomeActivityGroup.
		progressDialog = ProgressDialog.show(HomeActivityGroup.group, "notice",
				"loading, please wait...", true, true);
		progressDialog.getWindow().setWindowAnimations(-1);
		progressDialog.getWindow().setGravity(Gravity.CENTER);
		progressDialog.getWindow().setLayout(327, 205);
		progressDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.progress_dialog);
		// Not cancelable, so it stays up until loadSingerHandler dismisses it.
		progressDialog.setCancelable(false);
	}

	private ImageSimpleAdapter getAdapter() {
		// getList never puts a "singerImage" value; getView loads each image from the singer ID
		// instead.
		ImageSimpleAdapter adapter = new ImageSimpleAdapter(this, list,
				R.layout.singer_item, new String[] { "singerID", "singername",
						"singerImage", "singerRegion" }, new int[] {
						R.id.singerID, R.id.singername, R.id.singerImage,
						R.id.singerRegion });
		return adapter;
	}

	private ArrayList<HashMap<String, Object>> getList() {
		// Defaults to -1 when the extra is missing.
		int flag = getIntent().getIntExtra("selectedRegion", -1);
		String sql = "";
		switch (flag) {
		case GreatValue.SINGER_ALL:// 全部区域
			sql = "select singer_id,original_pinyin,singer_region from singer where 1=1 ";
			sql = makeConditionSql(sql);
			// The last page's index; paging stops only once pageNum passes this value. Example:
			// 45 rows give (45 - 1) / 20 = 2, so pages 0, 1 and 2 (offsets 0, 20, 40) are loaded,
			// and 40 rows give 1.
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		case GreatValue.SINGER_INDONESIA:// 印度尼西亚
			sql = "select singer_id,original_pinyin,singer_region from singer where singer_region='Y' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		case GreatValue.SINGER_USA:// 欧美
			sql = "select singer_id,original_pinyin,singer_region from singer where singer_region='F' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		case GreatValue.SINGER_CHINA:// 中国
			sql = "select singer_id,original_pinyin,singer_region from singer where singer_region = 'C' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		case GreatValue.SINGER_JAPAN:// 日本
			sql = "select singer_id,original_pinyin,singer_region from singer where singer_region='J' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		case GreatValue.SINGER_KOREA:// 韩国
			sql = "select singer_id,original_pinyin,singer_region from singer where singer_region='K' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		case GreatValue.SINGER_MALAYSIA:
			sql = "select singer_id,original_pinyin,singer_region from singer where singer_region='A' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		case GreatValue.SINGER_UN:
			sql = "select singer_id,original_pinyin,singer_region from singer where singer_region='UN' ";
			sql = makeConditionSql(sql);
			totalPageNum = (getCount(flag) - 1) / pageSize;
			break;
		}
		// 分页
		if (searchCondition.isEmpty()
				|| searchCondition.contains("spell_first_letter_abbreviation")) {
			// Example: on the third page pageNum is 2, so " limit 40, 20" is appended.
			sql += (" limit " + pageNum * pageSize + ", " + pageSize);
		} else {
			// Every matching row is read at once, so there is no further page.
			totalPageNum = 0;
		}
		System.out.println("sql=> " + sql);
		Cursor cur = db.rawQuery(sql, null);
		// Appends to mylist rather than replacing it, so each call adds one page below the rows
		// already shown.
		while (cur.moveToNext()) {
			String singerID = cur.getString(0);
			String singerName = cur.getString(1);
			System.out.println(singerName);
			String singerRegion = cur.getString(2);
			// Codes not listed here, such as 'A' or 'UN', are shown as stored.
			if (singerRegion.equals("C") || singerRegion.equals("H")
					|| singerRegion.equals("T")) {
				singerRegion = "China";
			} else if (singerRegion.equals("M")) {
				singerRegion = "Malaysia";
			} else if (singerRegion.equals("F")) {
				singerRegion = "USA";
			} else if (singerRegion.equals("J")) {
				singerRegion = "Japan";
			} else if (singerRegion.equals("K")) {
				singerRegion = "Korea";
			} else if (singerRegion.equals("Y")) {
				singerRegion = "Indonesia";
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("singerID", singerID);
			map.put("singername", singerName);
			map.put("singerRegion", singerRegion);
			mylist.add(map);
		}
		cur.close();
		// The counter advances even for an unpaged search, so pageNum becomes 1 and exceeds
		// totalPageNum 0, and the next scroll to the bottom shows "no more". An empty table gives
		// the same result, since (0 - 1) / 20 is 0 in Java.
		pageNum++;
		// The method returns mylist itself, not a copy.
		return mylist;
	}

	private void setUpViews() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingView = inflater.inflate(R.layout.loading, null);
		tv_msg = (TextView) loadingView.findViewById(R.id.tv_msg);
		loading = (LinearLayout) loadingView.findViewById(R.id.loading);
	}

	public class LoadSingerThread extends Thread {
		@Override
		public void run() {
			// Runs on the background thread; the adapter is only attached to the ListView later,
			// in loadSingerHandler.
			list = getList();
			adapter = getAdapter();
			Message msg = new Message();
			// The handler was created on the main thread, so the layout and view setup below run
			// there.
			loadSingerHandler.sendMessage(msg);
		}
	}

	final Handler loadSingerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The layout is installed only now, so none of the list or search views exist before
			// this message arrives; the footer views were inflated earlier in setUpViews.
			progressDialog.dismiss();
			setContentView(R.layout.page_load);
			searchEditText = (EditText) findViewById(R.id.editText_songName);
			searchEditText.setHint("Search Singer");
			searchTypeImageButton = (ImageButton) findViewById(R.id.btn_search_type);
			LinearLayout layout_listview = (LinearLayout) findViewById(R.id.layout_listview);
			layout_listview.setBackgroundColor(Color.WHITE);

			searchTypeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("L".equals(searchType)) {
						searchTypeImageButton
								.setImageResource(R.drawable.btn_search_l);
						searchType = "S";
					} else {
						searchTypeImageButton
								.setImageResource(R.drawable.btn_search_s);
						searchType = "L";
					}
					// Clearing the text fires the text watcher when the box was not empty, so the
					// condition is dropped; the next text is searched with the type chosen above.
					searchEditText.setText("");
				}
			});

			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Compared upper-cased and trimmed, so "abc" and "ABC " count as the same
					// search.
					String singerName = searchEditText.getText().toString()
							.trim().toUpperCase();
					if (!singerName.equals(oldSearchName)) {
						// A new search starts again from page 0 and drops the rows of the previous
						// search; its footer loads pages again.
						pageNum = 0;
						tv_msg.setText("more");
						// Restores the footer click that the "no more" branch removes.
						setUpListeners();
						// 双引号转义，避免拼接进 SQL 字符串时出错
						String escapedName = singerName.replace("\"", "\"\"");
						// 进行查询
						if ("S".equals(searchType)) {
							// First-letter search; because the fragment names
							// spell_first_letter_abbreviation, getList still pages these results.
							searchCondition = " and ( spell_first_letter_abbreviation like \""
									+ escapedName
									+ "%\" or roman_first_letter like \""
									+ escapedName + "%\")";
						} else {
							// Pinyin prefix search, e.g. "ZH" becomes like "ZH%"; getList reads
							// all of these matches in one query.
							searchCondition = " and ( original_pinyin like \""
									+ escapedName
									+ "%\" or roman_pinyin like \""
									+ escapedName + "%\" ) ";
						}
						// 清空搜索时不加条件，全部歌星分页显示
						if (singerName.isEmpty()) {
							searchCondition = "";
						}
						oldSearchName = singerName;
						Toast.makeText(SingerListActivity.this, "search",
								Toast.LENGTH_SHORT).show();
						// The list is cleared first so that it holds only the new results;
						// updateListSingerView then runs the query on the main thread.
						mylist.clear();
						updateListSingerView();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			listView = (ListView) findViewById(R.id.pageLoadList);
			Animation anim = new TranslateAnimation(0f, 0f, 300f, 0f);
			anim.setDuration(300);
			listView.setAnimation(anim);
			// The footer is added before setAdapter, the order older Android versions require for
			// footer views.
			listView.addFooterView(loadingView);// 添加一个loadingView 到listView 底部
			listView.setAdapter(adapter);
			// 滚动加载时候发生事件
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Nothing is laid out yet, so there is no bottom to detect.
					if (totalItemCount == 0) {
						return;
					}
					if ((!isLoading)
							&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
						System.out.println("loading...");
						// Example: with 45 rows totalPageNum is 2, and after pages 0 to 2 have
						// loaded pageNum is 3, so this branch shows "no more".
						if (pageNum > totalPageNum) {
							// 没有更多数据了
							tv_msg.setText("no more");
							tv_msg.setOnClickListener(null);
						} else {
							// Only marks the state and shows the footer; the next page is read
							// when the footer text is tapped.
							isLoading = true;
							loadingView.setVisibility(View.VISIBLE);
						}
					}
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Each row's item is the map that getList built.
					HashMap<String, Object> map = (HashMap<String, Object>) parent
							.getItemAtPosition(position);
					String singerID = (String) map.get("singerID");
					Intent intent = new Intent();
					intent.putExtra("singerID", singerID);
					intent.setClass(SingerListActivity.this,
							SingerSongListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// The song list runs as a child activity of the group under the fixed id
					// "singerSongList", and its window's view replaces the group's content.
					LocalActivityManager manager = HomeActivityGroup.group
							.getLocalActivityManager();
					Window subActivity = manager.startActivity(
							"singerSongList", intent);

					View view = subActivity.getDecorView();

					Animation hyperspaceJump = AnimationUtils.loadAnimation(
							SingerListActivity.this, R.anim.push_left_in);
					view.startAnimation(hyperspaceJump);

					// The view is recorded in the group's idList before it is shown.
					HomeActivityGroup.idList.add(view);
					HomeActivityGroup.group.setContentView(view);
				}
			});
		}
	};

	private void setUpListeners() {
		// The footer text acts as the "load more" button.
		tv_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_msg.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				// The handler is created on the main thread, so the load runs as a later message
				// rather than inside the click callback.
				Handler updateListSingerViewHandler = new UpdateListSingerViewHandler();
				updateListSingerViewHandler.sendMessage(new Message());
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	// 更新adapter
	public void updateListSingerView() {
		// The return value is not needed, because the new rows land in mylist, which the adapter
		// already shows.
		getList();
		// Clears the flag set by the scroll listener so the next bottom-reach is handled.
		isLoading = false;
		adapter.notifyDataSetChanged();
		tv_msg.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}

	@SuppressWarnings("rawtypes")
	class ImageSimpleAdapter extends SimpleAdapter {
		private int mResource;
		private int mDropDownResource;
		private LayoutInflater mInflater;
		private List<? extends Map<String, ?>> mData;
		private String[] mFrom;
		private int[] mTo;
		private BitmapManager bmpManager;
		private SimpleAdapter.ViewBinder mViewBinder;
		private String singerImageUri = "http://"
				+ GreatValue.HTTP_SERVER_IP
				+ ":"
				+ GreatValue.HTTP_SERVER_PORT
				+ "/SINGERIMAGE=";

		private ViewGroup listView;

		public ImageSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mTo = to;
			mFrom = from;
			mData = data;
			// Normal and drop-down rows use the same layout.
			mDropDownResource = mResource = resource;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// BitmapManager is given the bundled singer drawable along with every image request
			// made from getView.
			bmpManager = new BitmapManager(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.singer));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row
			// is first inflated.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.singer_item,
						null);
				listView = (ViewGroup) convertView;
				holder.singerID = (TextView) convertView
						.findViewById(R.id.singerID);
				holder.singerImage = (ImageView) convertView
						.findViewById(R.id.singerImage);
				holder.singerName = (TextView) convertView
						.findViewById(R.id.singername);
				holder.singerCategory = (TextView) convertView
						.findViewById(R.id.singerRegion);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// singerID
			String singerID = (String) mData.get(position).get("singerID");
			holder.singerID.setText(singerID);
			// singerName
			String singerName = (String) mData.get(position).get("singername");
			holder.singerName.setText(singerName);
			// region
			holder.singerCategory.setText((String) mData.get(position).get(
					"singerRegion"));
			// singerImage
			String uri = singerImageUri + singerID;
			bmpManager.loadBitmap(uri, holder.singerImage, false);
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Drop-down rows skip the ViewHolder and use the generic binding in bindView.
			return createViewFromResource(position, convertView, parent,
					mDropDownResource);
		}

		private View createViewFromResource(int position, View convertView,
				ViewGroup parent, int resource) {
			View v;
			if (convertView == null) {
				v = mInflater.inflate(resource, parent, false);
			} else {
				v = convertView;
			}

			bindView(position, v);
			return v;
		}

		private void bindView(int position, View view) {
			// A null item leaves the view unchanged.
			final Map dataSet = mData.get(position);
			if (dataSet == null) {
				return;
			}
			// mViewBinder is private and never assigned in this class, so binder is null here and
			// the default binding below always applies.
			final ViewBinder binder = mViewBinder;
			final String[] from = mFrom;
			final int[] to = mTo;
			final int count = to.length;

			for (int i = 0; i < count; i++) {
				final View v = view.findViewById(to[i]);
				if (v != null) {
					final Object data = dataSet.get(from[i]);
					String text = data == null ? "" : data.toString();
					if (text == null) {
						text = "";
					}
					boolean bound = false;
					if (binder != null) {
						bound = binder.setViewValue(v, data, text);
					}
					if (!bound) {
						// Checkable views take a Boolean; a Checkable that is also a TextView
						// falls back to text.
						if (v instanceof Checkable) {
							if (data instanceof Boolean) {
								((Checkable) v).setChecked((Boolean) data);
							} else if (v instanceof TextView) {
								setViewText((TextView) v, text);
							} else {
								throw new IllegalStateException(
										v.getClass().getName()
												+ " should be bound to a Boolean, not a "
												+ (data == null ? "<unknown type>"
														: data.getClass()));
							}
						} else if (v instanceof TextView) {
							setViewText((TextView) v, text);
						} else if (v instanceof ImageView) {
							// An Integer is treated as a resource ID, a Bitmap is set directly,
							// and anything else is passed on as text.
							if (data instanceof Integer) {
								setViewImage((ImageView) v,
										((Integer) data).intValue());
							} else if (data instanceof Bitmap) {
								setViewImage((ImageView) v, (Bitmap) data);
							} else {
								setViewImage((ImageView) v, text);
							}
						} else {
							throw new IllegalStateException(v.getClass()
									.getName()
									+ " is not a view that can be bounds by this SimpleAdapter");
						}
					}
				}
			}
		}

		/**
		 * SimpleAdapter has no Bitmap overload, so bindView's Bitmap case relies on this one.
		 */
		public void setViewImage(ImageView v, Bitmap bitmap) {
			v.setImageBitmap(bitmap);
		}

		/**
		 * Caches the four row views so recycled rows are rebound without searching the view tree.
		 */
		public final class ViewHolder {
			public TextView singerID;
			public TextView singerName;
			public TextView singerCategory;
			public ImageView singerImage;
		}

		/**
		 * Fetches one singer image over HTTP and shows it in the given view.
		 */
		class DownLoadSingerImageThread extends Thread {
			public ImageView imageView;
			public String singerID;

			public DownLoadSingerImageThread(ImageView imageView,
					String singerID) {
				this.imageView = imageView;
				this.singerID = singerID;
			}

			@Override
			public void run() {

				final Bitmap bitmap = httpSendServer
						.requestSingerImage(singerID);
				// The first fetch for an ID wins; if the cache already holds one, the view is not
				// updated.
				if (bitmap != null
						&& !SingerListActivity.SingerImageMap
								.containsKey(singerID)) {
					SingerListActivity.SingerImageMap.put(singerID, bitmap);
					// The thread cannot touch views, so the update is posted to the main-thread
					// handler.
					loadSingerImageHandler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed here and handed to the host group, which manages the embedded views.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("SingerSongList back()...");
			HomeActivityGroup.group.back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Fetches one image into the shared cache without touching any view.
	 */
	class PreDownLoadSingerImageThread extends Thread {
		public String singerID;

		public PreDownLoadSingerImageThread(String singerID) {
			this.singerID = singerID;
		}

		@Override
		public void run() {
			final Bitmap bitmap = httpSendServer.requestSingerImage(singerID);
			if (bitmap != null
					&& !SingerListActivity.SingerImageMap.containsKey(singerID)) {
				SingerListActivity.SingerImageMap.put(singerID, bitmap);
			}
		}
	}

	/**
	 * Lets a footer tap queue updateListSingerView as a message on the main thread.
	 */
	public class UpdateListSingerViewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateListSingerView();
		}
	}

	// 获取一级SDCard的目录路径
	public String getSDPath() {
		// Returns the external storage root when it is mounted, otherwise null.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取根目录
		}
		// 没有sd卡时返回null
		return sdDir == null ? null : sdDir.toString();

	}

	/**
	 * 把字符串的 UTF-8 字节转换成大写十六进制
	 */
	public static String byte2hex(String str) {
		// Example: "A" gives "41", and each byte always gives two hex digits; an empty string
		// gives "".
		byte[] b;
		String hs = "";
		String stmp = "";
		try {
			b = str.getBytes("utf-8");
			for (int n = 0; n < b.length; n++) {
				// The mask keeps negative bytes from turning into "ffffff.." strings; for example,
				// byte 0xC3 gives "c3".
				stmp = Integer.toHexString(b[n] & 0XFF);
				// Pads single digits; for example, 0x0A gives "a", which becomes "0a" and then
				// "0A".
				if (stmp.length() == 1) {
					hs = hs + "0" + stmp;
				} else {
					hs = hs + stmp;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hs.toUpperCase();
	}

	/**
	 * 根据歌手类别获取总数
	 */
	private int getCount(int singerCategory) {
		// Uses the same region filters and search condition as getList, so the count matches the
		// rows that getList pages through.
		String sql = "";
		switch (singerCategory) {
		case GreatValue.SINGER_ALL:// 全部区域
			sql = "select  count(*) from singer where 1=1 ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.SINGER_INDONESIA:// 印度尼西亚
			sql = "select count(*) from singer where singer_region='Y' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.SINGER_USA:// 欧美
			sql = "select count(*) from singer where singer_region='F' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.SINGER_CHINA:// 中国
			sql = "select count(*) from singer where singer_region='C' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.SINGER_JAPAN:// 日本
			sql = "select count(*) from singer where singer_region='J' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.SINGER_KOREA:// 韩国
			sql = "select count(*) from singer where singer_region='K' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.SINGER_MALAYSIA:
			sql = "select count(*) from singer where singer_region='A' ";
			sql = makeConditionSql(sql);
			break;
		case GreatValue.SINGER_UN:
			sql = "select count(*) from singer where singer_region='UN' ";
			sql = makeConditionSql(sql);
			break;
		}
		Cursor cursor = db.rawQuery(sql, null);
		// Reads only the first row, closing the cursor before returning; with no row the method
		// returns 0.
		while (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}
		cursor.close();
		return 0;

	}

	/**
	 * Appends the current search fragment, if any, to a query that already has a WHERE clause.
	 */
	private String makeConditionSql(String sql) {
		if (!searchCondition.isEmpty()) {
			sql += searchCondition;
		}
		return sql;
	}
}
