/*
 * A two-level bitmap cache. get looks in the memory LRU, then in a PNG file named by the MD5 of
 * the key, and puts a decoded file back into memory; put writes both levels. The folder is read on
 * every access, so setting ImageLoader.CACHE_SDCARD_DIR_PATH later moves all following lookups.
 */
package com.ralvavan.utils.greendroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Bitmaps by key, kept in memory (least recently used go first) and as PNG files in the storage cache folder
 * (ImageLoader.CACHE_SDCARD_DIR_PATH, or the app cache folder while that is not set).
 */
public class ImageCache {

    private final Context _context;
    /**
     * The memory budget is an eighth of the heap limit, counted in bytes because sizeOf returns
     * each bitmap's byte count; a 64 MB heap allows 8 MB of bitmaps.
     */
    private final LruCache<String, Bitmap> _memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public ImageCache(Context context) {
        _context = context;
    }

    public Bitmap getFromMemory(String key) {
        return _memory.get(key);
    }

    /**
     * Looks in memory, then on storage; null when the key is in neither.
     */
    public Bitmap get(String key) {
        Bitmap bitmap = _memory.get(key);
        if (bitmap == null) {
            File file = fileFor(key);
            if (file.exists() && (bitmap = BitmapFactory.decodeFile(file.getAbsolutePath())) != null) {
                _memory.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        _memory.put(key, bitmap);
        File file = fileFor(key);
        // The images folder may not exist yet. A failed write deletes the partial file, so a later
        // get does not find a half-written image.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            file.delete();
        }
    }

    private File fileFor(String key) {
        String dir = ImageLoader.CACHE_SDCARD_DIR_PATH != null ? ImageLoader.CACHE_SDCARD_DIR_PATH : _context.getCacheDir().getAbsolutePath();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // The digest is written as 32 hex digits with leading zeros, which gives any key, even
            // a url full of slashes, a fixed-length file name.
            return new File(new File(dir, "images"), String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
