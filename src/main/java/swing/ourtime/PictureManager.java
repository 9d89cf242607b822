package swing.ourtime;

import java.util.Iterator;
import java.util.LinkedHashMap;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * A cache of decoded pictures, keyed by picture uid. The limit is a byte budget: when the cached
 * bitmaps together pass it, the oldest entries are dropped first (the newest one always stays).
 * An entry may hold a null bitmap (a picture that did not decode); the lists show the loading icon
 * for it and do not ask for it again.
 */
public class PictureManager {
	private static final String TAG = "PictureManager";

	public static class PicItem {
		public Bitmap pdata;
		public int psize;
	}

	// Kept in the order the pictures were put, oldest first.
	private LinkedHashMap<Long, PicItem> mItems = new LinkedHashMap<Long, PicItem>();
	private int mLimit = 6000000;
	private int mTotal = 0;

	public synchronized void SetLimit(int limit) {
		mLimit = limit;
		Trim();
	}

	public synchronized void Put(long uid, Bitmap bm) {
		try{
			PicItem old = mItems.remove(uid);
			if(old != null)
				mTotal -= old.psize;
			PicItem item = new PicItem();
			item.pdata = bm;
			item.psize = (bm == null) ? 0 : bm.getByteCount();
			mItems.put(uid, item);
			mTotal += item.psize;
			Trim();
		}catch (Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}

	/**
	 * Returns the cached item, or null when the uid is not in the cache.
	 */
	public synchronized PicItem GetBitmap(long uid) {
		return mItems.get(uid);
	}

	private void Trim() {
		Iterator<PicItem> it = mItems.values().iterator();
		while(mTotal > mLimit && mItems.size() > 1 && it.hasNext()){
			PicItem item = it.next();
			mTotal -= item.psize;
			it.remove();
		}
	}
}
