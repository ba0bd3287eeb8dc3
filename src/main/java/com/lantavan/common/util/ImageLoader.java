/*
 * Binds images to ImageViews, hands them to callbacks, or decodes them in place. Every public
 * display or load overload funnels into show, which on the caller's thread either applies a
 * memory-cache hit at once or records the key the view now waits for, then queues fetch on the
 * shared three-thread pool. fetch downloads remote urls into cacheDir, decodes with power-of-two
 * subsampling and stores the bitmap in the static LruCache under a size-qualified key. Results are
 * posted back to the main thread, so show and the callback entry points are meant to be called
 * there. The cache, pool, handler and pending map are static, so every loader instance shares
 * them.
 */
package com.lantavan.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lantavan.common.presenter.ChainedCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images from http(s) urls or local file paths off the main thread. Decoded bitmaps are
 * kept in a memory cache shared by all loaders, downloads in getCacheDir() (file name = MD5 of
 * the url).
 */
public class ImageLoader {

    /**
     * Each constant's pixels value is used as both the target width and the target height for
     * decode.
     */
    public enum ImageSize {
        LARGE(1080), SMALL(300);

        final int pixels;

        ImageSize(int pixels) {
            this.pixels = pixels;
        }
    }

    /**
     * The cache limit is in bytes because sizeOf returns each bitmap's byte count. For example, a
     * 256 MB heap gives a 32 MB budget, and one 1080x1080 ARGB_8888 bitmap takes 4,665,600 bytes
     * of it.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Downloads, decodes and clearCache's file deletion all queue on these three threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cache key each view waits for; read and written on the main thread only.
     */
    private static final Map<ImageView, String> pendingViews = new WeakHashMap<>();

    private final Context context;
    private final File cacheDir;

    /**
     * Holds the application context, which loadDrawable uses for resources. The mkdirs result is
     * not checked, and download calls mkdirs again before writing.
     */
    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * Overloads that take a defaultRes but no size use SMALL. A defaultRes of 0 means the view is
     * cleared while loading.
     */
    public void displayImage(ImageView view, String url, ImageSize size) {
        show(view, url, size, 0, null);
    }

    public void displayImage(ImageView view, String url, int defaultRes) {
        show(view, url, ImageSize.SMALL, defaultRes, null);
    }

    public void display(ImageView view, String url, ImageSize size) {
        show(view, url, size, 0, null);
    }

    public void display(ImageView view, String url, int defaultRes) {
        show(view, url, ImageSize.SMALL, defaultRes, null);
    }

    public void display(ImageView view, String url, ImageSize size, int defaultRes) {
        show(view, url, size, defaultRes, null);
    }

    /**
     * This overload uses LARGE, unlike the defaultRes overloads.
     */
    public void loadImage(ImageView view, String url) {
        show(view, url, ImageSize.LARGE, 0, null);
    }

    public void loadImage(ImageView view, String url, ImageSize size) {
        show(view, url, size, 0, null);
    }

    public void loadImageWithDefault(ImageView view, String url, ImageSize size, int defaultRes) {
        show(view, url, size, defaultRes, null);
    }

    /**
     * Starts the animation on the view once the loaded image is set.
     */
    public void loadImage(ImageView view, String url, ImageSize size, int defaultRes, Animation animation) {
        show(view, url, size, defaultRes, animation);
    }

    /**
     * Shows the default image (or none) until the image arrives; an empty url or a failed load
     * leaves the default. A view rebound to another url meanwhile keeps its new image.
     */
    private void show(final ImageView view, final String url, final ImageSize size,
                      int defaultRes, final Animation animation) {
        // Dropping the pending entry makes any load still running for this view be ignored when it
        // finishes.
        if (TextUtils.isEmpty(url)) {
            pendingViews.remove(view);
            setDefault(view, defaultRes);
            return;
        }
        // The size is part of the key, so the same url is cached separately at SMALL and at LARGE.
        final String key = cacheKey(url, size);
        // A memory hit is applied synchronously, so the default image is never shown in that case.
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            pendingViews.remove(view);
            setBitmap(view, cached, animation);
            return;
        }
        // The view is registered before the task is queued. A later show call for the same view
        // overwrites this key, and that makes this task's result be discarded.
        pendingViews.put(view, key);
        setDefault(view, defaultRes);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = fetch(url, size);
                } catch (IOException e) {
                    // A failure is only logged, and the view keeps its default image.
                    LogUtil.debug("image " + url + ": " + e);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is applied only while the view still waits for this exact
                        // key. If show was called twice with the same key, the first result to
                        // arrive removes the entry and sets the image, and the second finds no
                        // entry and is ignored.
                        if (key.equals(pendingViews.get(view))) {
                            // The entry is removed on failure too, so the map does not keep a
                            // finished view.
                            pendingViews.remove(view);
                            if (result != null) {
                                setBitmap(view, result, animation);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Clearing the drawable when defaultRes is 0 stops a reused view from showing its previous
     * image while loading.
     */
    private static void setDefault(ImageView view, int defaultRes) {
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        } else {
            view.setImageDrawable(null);
        }
    }

    /**
     * The animation starts only after the bitmap is set.
     */
    private static void setBitmap(ImageView view, Bitmap bitmap, Animation animation) {
        view.setImageBitmap(bitmap);
        if (animation != null) {
            view.startAnimation(animation);
        }
    }

    public void load(String url, ChainedCallback<Drawable> callback) {
        loadDrawable(url, callback);
    }

    /**
     * Callback order: onStart now, then onSuccess or onError, then onFinish on the main thread.
     */
    public void loadDrawable(final String url, final ChainedCallback<Drawable> callback) {
        // onStart runs synchronously on the caller's thread, before any work is queued.
        callback.onStart();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                IOException error = null;
                try {
                    // The memory cache is not consulted first, so a decode always runs, although
                    // download reuses a remote file already on disk.
                    bitmap = fetch(url, ImageSize.LARGE);
                } catch (IOException e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final IOException failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When failure is null, result is non-null, because fetch throws rather
                        // than return null.
                        if (failure == null) {
                            callback.onSuccess(new BitmapDrawable(context.getResources(), result));
                        } else {
                            callback.onError(failure);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Decodes a local image file to about width x height; blocking. Null when it can't be decoded.
     */
    public Bitmap loadBitmap(String path, int width, int height) {
        // Unlike fetch, this decode neither downloads nor touches the memory cache.
        return decode(path, width, height);
    }

    /**
     * The folder of downloaded images.
     */
    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * Empties the memory and the disk cache, then reports "清除成功".
     */
    public void clearCache(final ChainedCallback<String> callback) {
        callback.onStart();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                memoryCache.evictAll();
                // listFiles returns null when the folder is missing or unreadable. Only direct
                // entries are deleted, which includes any leftover temp downloads.
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess("清除成功");
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Drops the cached copies (memory and disk) of the url or path.
     */
    public void removeFromCache(String url) {
        // Every size key is removed because the memory key includes the size, while disk holds a
        // single file per url. For a local path no hashed file exists, so the delete does nothing.
        for (ImageSize size : ImageSize.values()) {
            memoryCache.remove(cacheKey(url, size));
        }
        new File(cacheDir, hash(url)).delete();
    }

    /**
     * Runs on pool threads and signals every failure by throwing, so callers never receive a null
     * bitmap.
     */
    private Bitmap fetch(String url, ImageSize size) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("no image url");
        }
        String path = isRemote(url) ? download(url).getPath() : url;
        Bitmap bitmap = decode(path, size.pixels, size.pixels);
        if (bitmap == null) {
            throw new IOException("cannot decode " + url);
        }
        // Caching under the size key lets the next show call for this url and size hit memory.
        memoryCache.put(cacheKey(url, size), bitmap);
        return bitmap;
    }

    private File download(String url) throws IOException {
        File file = new File(cacheDir, hash(url));
        // A non-empty file under the hashed name counts as a disk hit. A zero-length file is
        // downloaded again.
        if (file.length() > 0) {
            return file;
        }
        Request request = new Request.Builder().url(url).build();
        // This is a blocking OkHttp call on the worker thread, using the client from HttpUtil.
        Response response = HttpUtil.client().newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            cacheDir.mkdirs();
            // Writing to a temp file and then renaming it means the hashed name only appears once
            // the body is fully written.
            File temp = File.createTempFile("download", ".tmp", cacheDir);
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            // If the rename fails, the temp file is deleted so it does not stay in the folder.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot store " + url);
            }
            return file;
        } finally {
            // The response is closed on every path, including the HTTP-error throw.
            response.close();
        }
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Failed bounds decoding leaves the dimensions non-positive, for example when the file is
        // not an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // The sample size doubles while both halved dimensions still reach the target. For a
        // 4000x3000 image and LARGE (1080), it stops at 2, giving 2000x1500. For SMALL (300), it
        // stops at 8, giving 500x375.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static String cacheKey(String url, ImageSize size) {
        // Keys have the form "SMALL|" + url or "LARGE|" + url.
        return size + "|" + url;
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x pads with zeros, because BigInteger drops leading zero bytes. The name is
            // always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
