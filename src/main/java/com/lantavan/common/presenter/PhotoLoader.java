/*
 * Loads album and photo lists from AlbumRepository and writes upright thumbnails to a temp folder.
 * Each request runs on a new background thread, and its result goes to a listener on the main
 * thread through a Handler built from the context's main looper. All four loaders hold the one
 * static lock while working, so at most one of these tasks does its repository or file work at a
 * time, across every PhotoLoader instance. A thumbnail is made by loading a scaled bitmap,
 * rotating it upright from its EXIF orientation, and saving it under a name derived from the
 * source path.
 */
package com.lantavan.common.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;

import com.lantavan.common.data.AlbumRepository;
import com.lantavan.common.entity.AlbumModel;
import com.lantavan.common.entity.PhotoModel;
import com.lantavan.common.util.FileUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoLoader {

    /**
     * Static, so every PhotoLoader shares it. Listener calls are posted while it is held but run
     * later on the main thread, outside the lock.
     */
    private static Object lock = new Object();

    public interface PhotoListListener {
        void onPhotosLoaded(List<PhotoModel> photos);
    }

    public interface AlbumListListener {
        void onAlbumsLoaded(List<AlbumModel> albums);
    }

    private Context context;

    private AlbumRepository repository;
    private Handler mainHandler;

    public PhotoLoader(Context context) {
        repository = new AlbumRepository(context);
        mainHandler = new Handler(context.getMainLooper());
        this.context = context;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Any other tag, including the
     * mirrored ones and the default 0, leaves the bitmap unchanged, as does a missing file or an
     * EXIF read that throws. On rotation the input bitmap is recycled and a new one is returned,
     * so callers must use only the returned bitmap. Example: a 400x300 bitmap tagged ROTATE_90
     * comes back as 300x400.
     */
    private synchronized Bitmap applyExifRotation(String path, Bitmap bitmap) {
        File file = new File(path);
        if (file.exists()) {
            ExifInterface exif;
            try {
                exif = new ExifInterface(file.getPath());
            } catch (Throwable e) {
                return bitmap;
            }

            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            int degree = 0;
            switch (tag) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                return rotated;
            }
        }
        return bitmap;
    }

    /**
     * Returns null without touching the disk when no bitmap loads. Otherwise it returns the
     * absolute path of the file it saved to.
     */
    private String createThumbnail(String url, int width, int height) {
        Bitmap bitmap = new ImageLoader(context).loadBitmap(url, width, height);
        if (bitmap == null) {
            return null;
        }
        bitmap = applyExifRotation(url, bitmap);
        File dir = new File(StoragePaths.TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name starts with the hash of the whole source path, so sources sharing a name in
        // different folders get their own thumbnail files.
        File thumb = new File(dir, Integer.toHexString(url.hashCode()) + "_" + new File(url).getName());
        FileUtil.saveBitmap(bitmap, thumb.getAbsolutePath());
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return thumb.getAbsolutePath();
    }

    /**
     * Runs the repository query off the main thread and delivers the list on it. No handle is
     * returned, so the request cannot be cancelled.
     */
    public void loadAlbums(final AlbumListListener listener) {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    final List<AlbumModel> albums = repository.getAlbums();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAlbumsLoaded(albums);
                        }
                    });
                }
            }
        }.start();
    }

    public void loadPhotos(final PhotoListListener listener) {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    final List<PhotoModel> photos = new ArrayList<>();
                    // An entry with only its type set to 0 is always placed first, ahead of the
                    // repository photos, so consumers see the real photos offset by one.
                    PhotoModel camera = new PhotoModel();
                    camera.setType(0);
                    photos.add(camera);
                    photos.addAll(repository.getPhotos());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPhotosLoaded(photos);
                        }
                    });
                }
            }
        }.start();
    }

    public void loadPhotosInAlbum(final String albumName,
                                  final PhotoListListener listener) {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    final List<PhotoModel> photos = repository
                            .getAlbumPhotos(albumName);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPhotosLoaded(photos);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Changes the given PhotoModel objects in place, setting each thumbnail path (null where the
     * image failed to load). The same list object is then handed back to the listener.
     */
    public void generateThumbnails(final List<PhotoModel> photos,
                                   final int width, final int height, final PhotoListListener listener) {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (PhotoModel photo : photos) {
                        photo.setThumbPath(createThumbnail(photo.getOriginalPath(), width, height));
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPhotosLoaded(photos);
                        }
                    });
                }
            }
        }.start();
    }

}
