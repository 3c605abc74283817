package cn.com.torvania.enpad12a.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the network off the main thread and keeps them in a shared cache.
 */
public class BitmapManager {
	private static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static ExecutorService pool = Executors.newFixedThreadPool(3);
	// the url each (possibly recycled) view wants now
	private static Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Bitmap defaultBmp;

	public BitmapManager(Bitmap defaultBmp) {
		this.defaultBmp = defaultBmp;
	}

	/**
	 * Shows the cached picture at once, else the default one while the picture is fetched;
	 * reload fetches again even when it is cached.
	 */
	public void loadBitmap(final String url, final ImageView imageView, boolean reload) {
		imageViews.put(imageView, url);
		Bitmap bitmap = reload ? null : cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(defaultBmp);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null && url.equals(imageViews.get(imageView))) {
					imageView.setImageBitmap((Bitmap) msg.obj);
				}
			}
		};
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					bmp = ApiClient.getNetBitmap(url);
				} catch (AppException e) {
					e.printStackTrace();
				}
				if (bmp != null) {
					cache.put(url, bmp);
				}
				handler.sendMessage(handler.obtainMessage(0, bmp));
			}
		});
	}
}
