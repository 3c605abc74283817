/*
 * Thumbnail lookup that ignores all its arguments and returns null for every call.
 */
package cn.com.torvania.enpad12a.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MethodsCompat {

	public static Bitmap getThumbnail(ContentResolver cr, int originalId,
			int kind, BitmapFactory.Options options) {
		return null;
	}

}
