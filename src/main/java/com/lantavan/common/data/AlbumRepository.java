/*
 * Reads image rows from MediaStore's external images table through one shared query, which sorts
 * every result by date taken, newest first. getAlbums groups the rows by bucket name.
 * getAlbumPhotos and getPhotos hand their cursor to readPhotos, which keeps only the file path.
 * Each reader closes its cursor in a finally block and returns an empty list when the resolver
 * gives back a null cursor.
 */
package com.lantavan.common.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lantavan.common.entity.AlbumModel;
import com.lantavan.common.entity.PhotoModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photos from MediaStore, newest first.
 */
public class AlbumRepository {
    /**
     * The readers fetch columns by position: index 0 is the file path used by readPhotos, and
     * index 1 is the bucket name used by getAlbums, so reordering this array changes what they
     * read.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN
    };

    private final Context context;

    public AlbumRepository(Context context) {
        this.context = context;
    }

    private Cursor query(String selection, String[] args) {
        return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, args, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    /**
     * One album per bucket, in the order of its newest photo.
     */
    public List<AlbumModel> getAlbums() {
        // A LinkedHashMap keeps insertion order, and rows arrive newest first, so each album sits
        // where its newest photo was first seen.
        Map<String, AlbumModel> albums = new LinkedHashMap<>();
        Cursor cursor = query(null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A row with no bucket name gives a null key, which LinkedHashMap accepts, so
                    // all such photos are counted in one album whose name is null.
                    String bucket = cursor.getString(1);
                    AlbumModel album = albums.get(bucket);
                    if (album == null) {
                        album = new AlbumModel();
                        album.setName(bucket);
                        albums.put(bucket, album);
                    }
                    // The count starts at the int default of 0 and grows by one for each row, so
                    // three rows in the same bucket give a count of 3.
                    album.setCount(album.getCount() + 1);
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>(albums.values());
    }

    public List<PhotoModel> getAlbumPhotos(String albumName) {
        // The bucket name is bound as a selection argument, so only rows whose bucket name matches
        // it exactly are returned.
        return readPhotos(query(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{albumName}));
    }

    public List<PhotoModel> getPhotos() {
        return readPhotos(query(null, null));
    }

    private List<PhotoModel> readPhotos(Cursor cursor) {
        List<PhotoModel> photos = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    PhotoModel photo = new PhotoModel();
                    photo.setOriginalPath(cursor.getString(0));
                    photos.add(photo);
                }
            } finally {
                cursor.close();
            }
        }
        return photos;
    }
}
