package com.lantavan.common.cache;

import android.content.Context;

import com.lantavan.common.util.ImageLoader;

/**
 * The image cache entries of a path or url.
 */
public class AlbumRepository {
    private final ImageLoader imageLoader;

    public AlbumRepository(Context context) {
        imageLoader = new ImageLoader(context);
    }

    /**
     * Drops the cached image (memory and disk), so a broken copy is not shown again.
     */
    public void removeCachedImage(String path) {
        imageLoader.removeFromCache(path);
    }
}
