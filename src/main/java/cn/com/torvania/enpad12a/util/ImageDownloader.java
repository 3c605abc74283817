package cn.com.torvania.enpad12a.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageDownloader {

	/**
	 * A stream whose skip really skips n bytes unless the end is reached, which BitmapFactory needs
	 * on slow connections.
	 */
	public static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					if (read() < 0) {
						break;
					}
					bytesSkipped = 1;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
