/*
 * Loads bitmaps into ImageViews through one shared instance. Each request first checks an
 * in-memory LRU cache keyed by the MD5 hex of the path. On a miss, it tags the view with the path
 * and queues a PriorityTask on TaskExecutor. The task produces the bitmap (by decoding a file,
 * rendering SVG, copying an asset or downloading), caches it, may update a database record, then
 * posts an ImageMessage to a main-thread Handler. That Handler sets the bitmap only if the view's
 * tag still equals the path, so a re-bound view never shows an older result.
 */
package com.learn.draw.sub.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.learn.draw.sub.App;
import com.learn.draw.sub.R;
import com.learn.draw.sub.database.entity.Picture;
import com.learn.draw.sub.database.entity.Subject;
import com.learn.draw.sub.database.repository.PictureRepository;
import com.learn.draw.sub.database.repository.SubjectRepository;
import com.learn.draw.sub.executor.PriorityTask;
import com.learn.draw.sub.executor.TaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageLoader {

    private static ImageLoader instance;

    private Context context;
    private LruCache<String, Bitmap> memoryCache;

    private DiskLruCache diskCache;
    private boolean diskCacheEnabled;
    private static String logTag = "ImageLoader";

    /**
     * Runs on the main looper. It compares the view's current tag with the message url because the
     * view may have been bound to another path while the background task ran.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(android.os.Message msg) {
            ImageMessage imageMessage = (ImageMessage) msg.obj;
            ImageView imageView = imageMessage.view;
            String tag = (String) imageView.getTag(R.id.imageloader_uri);
            if (tag.equals(imageMessage.url)) {
                imageView.setImageBitmap(imageMessage.bitmap);
            } else {
                Log.w("ImageLoader", "set image bitmap,but url has changed, ignored!");
            }
        }
    };

    private ImageLoader(Context context) {
        this.context = context;

        diskCacheEnabled = false;

        // use 1/16 of the max heap (in KB) for the memory cache
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Both sides of the budget are in KB: with a 256 MB heap, maxMemory is 262144 and the
        // cache holds 16384 KB, so sizeOf must also report KB.
        int cacheSize = maxMemory / 16;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            // A 1000x1000 ARGB_8888 bitmap has 4000 row bytes, counting 4000*1000/1024 = 3906 KB
            // against the budget.
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        File cacheDir = getDiskCacheDir(this.context, "bitmap");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        long freeSpace = getFreeSpace(cacheDir);

        final long max_cache_size = (long) (50 * 1024 * 1024);
        // The disk cache is opened only when more than 50 MB is free; otherwise, or if open
        // throws, diskCacheEnabled stays false.
        if (freeSpace > max_cache_size) {
            try {
                // App version 1 and one value per entry, with the directory capped at
                // max_cache_size bytes.
                diskCache = DiskLruCache.open(cacheDir,
                        1, 1, max_cache_size);
                diskCacheEnabled = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private long getFreeSpace(File path) {
        long freeSpace = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            freeSpace = path.getUsableSpace();
        } else {
            StatFs stats = new StatFs(path.getPath());
            // Casting to long before multiplying keeps block size times block count from
            // overflowing int.
            freeSpace = (long) stats.getBlockSize() * stats.getAvailableBlocks();
        }
        return freeSpace;
    }

    /**
     * Prefers the external app cache when storage is mounted, falls back to the internal cache dir
     * if getExternalCacheDir returns null, and appends uniqueName as a subdirectory.
     */
    public File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null) {
                externalCacheDir = context.getCacheDir();
            }
            cachePath = externalCacheDir.getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Built on first call with the context that App.Companion.getInstance() returns, then reused
     * for every later call.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(App.Companion.getInstance());
        }
        return instance;
    }

    /**
     * Shows a picture's cover from path, creating it on first use: a missing file is filled by
     * rendering the picture's SVG to a square sized for the grid and saving it to path, so later
     * calls just decode the file.
     */
    public void loadPictureCover(final Picture picture,
                                 final ImageView view,
                                 final String path) {
        boolean shown = showCachedBitmap(view, path);
        if (shown) return;

        view.setTag(R.id.imageloader_uri, path);
        TaskExecutor.Companion.executePrimary(new PriorityTask(4, new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                File file = new File(path);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(path);
                } else {
                    //render svg bitmap;
                    boolean isLargeScreen = PackageUtils.INSTANCE.isLargeScreen(context);

                    // Stagger items, 3 or 2 items per row
                    int itemsPerRow = isLargeScreen ? 3 : 2;
                    // With a 1080 px wide screen, 2 items per row and a 16 px margin, spacing is
                    // 1080 - 16*3 = 1032 and itemSize is 516, so the SVG renders at 516x516.
                    int spacing = context.getResources().getDisplayMetrics().widthPixels
                            - (context.getResources().getDimensionPixelSize(R.dimen.subject_start_end_margin)
                            * (itemsPerRow + 1));
                    int itemSize = spacing / itemsPerRow;
                    bitmap = SvgRenderer.INSTANCE.renderSvg(picture.getSvg(), itemSize, itemSize);
                    BitmapSaver.save(bitmap, new File(path));
                }

                if (bitmap == null) return;

                // Cached under the MD5 of path so a later showCachedBitmap(view, path) hits
                // without touching the file.
                String key = toMd5Key(path);
                cacheBitmap(key, bitmap);

                // The cover path is written to the picture record before the bitmap is posted to
                // the view.
                picture.setCoverPath(path);
                PictureRepository rep = new PictureRepository();
                rep.updatePicture(picture);

                if (bitmap == null) return;
                ImageMessage imageMessage = new ImageMessage(view, path, bitmap);
                android.os.Message msg = mainHandler.obtainMessage(0, imageMessage);
                msg.sendToTarget();
            }
        }));
    }

    /**
     * Like loadPictureCover, but a missing cover file is first copied from bundled assets or
     * downloaded, then decoded.
     */
    public void loadCover(final Subject subject,
                          final ImageView view,
                          final String path) {
        boolean shown = showCachedBitmap(view, path);
        if(shown) return;

        view.setTag(R.id.imageloader_uri, path);
        // The cover URI decides both where a missing file comes from and how early the task runs:
        // local ones get priority 4 and the primary executor, remote ones priority 2 and the
        // secondary executor.
        final boolean isLocal = subject.getCoverUri().startsWith("local://");
        int priority = 2;
        if (isLocal) {
            //local first
            priority = 4;
        }

        PriorityTask task = new PriorityTask(priority, new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                if(!file.exists()){
                    if(isLocal){
                        String assetPath = "cover/" + subject.getCoverUri().substring(8);//remove local://
                        BitmapSaver.copyAsset(context, assetPath, path);
                    }else{
                        String firebasePath = DrawApi.INSTANCE.host("https://firebasestorage.googleapis.com") + "/v0/b/content-bucket.example/o/cover_res%2F";
                        // The remote object name is the cover URI minus its first five characters,
                        // added to the storage prefix with alt=media. A failed download ends the
                        // task and leaves the view unchanged.
                        String assetPath = firebasePath + subject.getCoverUri().substring(5) + "?alt=media";
                        boolean result = DrawApi.INSTANCE.downloadFile(assetPath, file);
                        if(!result){
                            return;
                        }
                    }
                }

                // Reached for existing files and for freshly copied or downloaded ones. A null
                // decode ends the task without caching or updating the subject.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if(bitmap == null) return;

                String key = toMd5Key(path);
                cacheBitmap(key, bitmap);

                subject.setCoverPath(path);
                SubjectRepository rep = new SubjectRepository();
                rep.updateSubject(subject);

                ImageMessage imageMessage = new ImageMessage(view, path, bitmap);
                android.os.Message msg = mainHandler.obtainMessage(0, imageMessage);
                msg.sendToTarget();
            }
        });

        //local cover show first
        if(isLocal){
            // Local covers go through executePrimary and remote ones through executeSecondary.
            TaskExecutor.Companion.executePrimary(task);
        }else{
            TaskExecutor.Companion.executeSecondary(task);
        }
    }

    /**
     * Decodes the file at uri at full size, because reqWidth and reqHeight of 0 make
     * calculateInSampleSize return 1. The result is cached, but unlike the cover loaders, no
     * database record is updated.
     */
    public void display(String uri, final ImageView view) {
        boolean shown = showCachedBitmap(view, uri);
        if (shown) {
            return;
        }

        view.setTag(R.id.imageloader_uri, uri);
        // if cache is not hit, load bitmap from disk in the background
        int priority = 4;
        PriorityTask job = new PriorityTask(priority, new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeBitmap(uri, 0, 0, false);
                if (bitmap == null) return;

                ImageMessage imageMessage = new ImageMessage(view, uri, bitmap);
                android.os.Message msg = mainHandler.obtainMessage(0, imageMessage);
                msg.sendToTarget();
            }
        });
        TaskExecutor.Companion.executePrimary(job);
    }

    /**
     * Checks the memory cache only. Returns false for a null uri or a miss; on a hit, sets the
     * bitmap synchronously on the calling thread and tags the view with uri, so an earlier
     * request's late result is dropped.
     */
    public boolean showCachedBitmap(ImageView imageView, String uri) {
        if (uri == null) return false;
        Bitmap cachedBitmap = getBitmap(uri);
        if (cachedBitmap != null) {
            imageView.setTag(R.id.imageloader_uri, uri);
            imageView.setImageBitmap(cachedBitmap);
            return true;
        }
        return false;
    }

    /**
     * Returns null after an IOException or a failed decode. savedBitmap chooses BitmapSaver.load
     * instead of a sampled decode of the raw file, and any result is cached under the MD5 of uri.
     * The stream is closed in finally whichever path ran.
     */
    private Bitmap decodeBitmap(String uri, int reqWidth, int reqHeight, boolean savedBitmap) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            Log.w(logTag, "load bitmap from UI Thread, it's not recommended!");
        }

        FileInputStream stream = null;
        Bitmap bitmap = null;
        try {
            String key = toMd5Key(uri);

            if(savedBitmap) {
                bitmap = BitmapSaver.load(uri);
            }else {
                stream = new FileInputStream(uri);
                // The same descriptor is decoded twice, first for bounds and then for pixels.
                bitmap = BitmapSampler.decodeSampled(stream.getFD(), reqWidth, reqHeight);
            }
            if(bitmap != null) {
                // save to memory cache
                cacheBitmap(key, bitmap);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * The uri parameter is used as the memory-cache key as given, and callers here pass toMd5Key
     * output. If the key already has an entry, that entry is kept and b is not stored.
     */
    public void cacheBitmap(String uri, Bitmap b) {
        Bitmap bitmap = getMemoryBitmap(uri);
        if (bitmap == null) {
            memoryCache.put(uri, b);
        }
    }

    /**
     * Hashes uri before the lookup, so it pairs with entries stored through
     * cacheBitmap(toMd5Key(uri), ...).
     */
    public Bitmap getBitmap(String uri) {
        if(uri == null) return null;
        String key = toMd5Key(uri);
        Bitmap bitmap = getMemoryBitmap(key);
        return bitmap;
    }

    private Bitmap getMemoryBitmap(String key) {
        return memoryCache.get(key);
    }

    /**
     * Returns 32 lowercase hex characters of the MD5 of uri's default-charset bytes. If MD5 is
     * unavailable, it falls back to the decimal string of uri.hashCode().
     */
    public String toMd5Key(String uri) {
        String str = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(uri.getBytes());
            byte[] byteData = digest.digest();
            str = toHex(byteData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return String.valueOf(uri.hashCode());
        }
        return str;
    }

    /**
     * Removes only the memory-cache entry; the file at uri stays.
     */
    public void evict(String uri) {
        String key = toMd5Key(uri);
        memoryCache.remove(key);
    }

    /**
     * Zero-pads each byte, so 0x0A becomes 0a rather than a and every byte takes exactly two
     * characters.
     */
    private String toHex(byte[] byteData) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            String hex = Integer.toHexString(0xFF & byteData[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Carries one finished load from a worker thread to mainHandler; url is what the handler
     * compares against the view's tag.
     */
    private class ImageMessage {
        public ImageView view;
        public String url;
        public Bitmap bitmap;

        public ImageMessage(ImageView view, String url, Bitmap bitmap) {
            this.view = view;
            this.url = url;
            this.bitmap = bitmap;
        }
    }
}
