/*
 * Runs the photo picker. initViews reads the PickOptions extra, builds a 3-column grid and adds
 * two title actions: the first opens the album menu and the second confirms. onInitData loads all
 * photos through showPhotos, which refills photos and refreshes the grid; album choices reuse the
 * same listener. Taps go through toggle, which edits picked and redraws. confirm returns picked at
 * once or, in crop mode, crops the first pick on a background thread and returns once the UI
 * thread sees that it worked.
 */
package com.lantavan.common.view.photopick;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavan.common.BaseActivity;
import com.lantavan.common.R;
import com.lantavan.common.entity.AlbumModel;
import com.lantavan.common.entity.PhotoModel;
import com.lantavan.common.presenter.PhotoLoader;
import com.lantavan.common.util.FileUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.StoragePaths;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo picker started by PhotoPicker: shows the device photos (all, or one album's) in a grid,
 * lets the user pick up to maxCount of them and returns them as the "imgUrlList" extra (an
 * ArrayList of PhotoModel).
 * In crop mode the picked photo is cut to the output size's aspect around its centre, scaled to
 * the output size and saved as its thumbnail before returning.
 */
public class BasePhotoPickActivity extends BaseActivity {
    /**
     * The layout manager and the cell size both use this value, so cells stay square if it
     * changes.
     */
    private static final int COLUMNS = 3;

    /**
     * This is set from the "param" extra in initViews. maxCount, crop and the output size are read
     * from it, so the intent must carry it.
     */
    private PhotoPicker.PickOptions options;
    /**
     * Holds the grid contents in display order, without camera tiles; each load replaces them.
     */
    private final List<PhotoModel> photos = new ArrayList<>();
    /**
     * Keeps the picks in tap order. The ArrayList type lets it go straight into the result Intent
     * through putExtra's Serializable overload.
     */
    private final ArrayList<PhotoModel> picked = new ArrayList<>();
    private ImageLoader imageLoader;
    private PhotoLoader loader;
    private PhotoAdapter adapter;

    @Override
    protected void initViews() {
        options = (PhotoPicker.PickOptions) getIntent().getSerializableExtra("param");
        imageLoader = new ImageLoader(this);
        loader = new PhotoLoader(this);
        adapter = new PhotoAdapter();
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        grid.setAdapter(adapter);
        setContentView(grid);
        // Actions are added left to right, so this one sits left of the confirm action.
        titleBar.addAction(new TitleBar.TitleAction("相册") {
            @Override
            public void performAction(View view) {
                chooseAlbum();
            }
        });
        titleBar.addAction(new TitleBar.TitleAction("完成") {
            @Override
            public void performAction(View view) {
                confirm();
            }
        });
        // options must be set before this call, because updateTitle reads maxCount.
        updateTitle();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        loader.loadPhotos(showPhotos);
    }

    private final PhotoLoader.PhotoListListener showPhotos = new PhotoLoader.PhotoListListener() {
        @Override
        public void onPhotosLoaded(List<PhotoModel> list) {
            // Type 0 is the camera tile, which this picker does not offer.
            photos.clear();
            for (PhotoModel photo : list) {
                if (photo.getType() != 0) {
                    photos.add(photo);
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Offers all photos and each album in a bottom menu; the choice fills the grid and drops the
     * picks made so far.
     */
    private void chooseAlbum() {
        loader.loadAlbums(new PhotoLoader.AlbumListListener() {
            @Override
            public void onAlbumsLoaded(List<AlbumModel> albums) {
                LinearLayout menu = new LinearLayout(BasePhotoPickActivity.this);
                menu.setOrientation(LinearLayout.VERTICAL);
                menu.setBackgroundColor(Color.WHITE);
                Dialog dialog = UiUtils.showMenuDialog(BasePhotoPickActivity.this, menu);
                // A null album marks the all-photos item; addAlbumItem then loads every photo.
                addAlbumItem(menu, dialog, "全部图片", null);
                for (AlbumModel album : albums) {
                    // The label shows the count, but only the album name is passed to the loader.
                    addAlbumItem(menu, dialog, album.getName() + "(" + album.getCount() + ")", album.getName());
                }
            }
        });
    }

    private void addAlbumItem(LinearLayout menu, final Dialog dialog, String label, final String album) {
        TextView item = new TextView(this);
        item.setText(label);
        item.setTextColor(getResources().getColor(R.color.tc1));
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int padding = UiUtils.dpToPx(14);
        item.setPadding(padding, padding, padding, padding);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Picks are cleared before the reload because the new list may not contain them,
                // and the title drops back to 0 of maxCount.
                picked.clear();
                updateTitle();
                if (album == null) {
                    loader.loadPhotos(showPhotos);
                } else {
                    loader.loadPhotosInAlbum(album, showPhotos);
                }
            }
        });
        menu.addView(item);
    }

    private void updateTitle() {
        titleBar.setTitle("选择图片(" + picked.size() + "/" + options.maxCount + ")");
    }

    /**
     * With maxCount 1 a new pick replaces the old one; otherwise picks stop at maxCount.
     */
    private void toggle(PhotoModel photo) {
        // remove returns true when the photo was already picked, using PhotoModel.equals, so a
        // second tap un-picks it. With maxCount 1 a new tap replaces the old pick. With maxCount 3
        // and 3 picked, a new tap only shows a toast.
        if (!picked.remove(photo)) {
            if (options.maxCount == 1) {
                picked.clear();
            } else if (picked.size() >= options.maxCount) {
                UiUtils.showToast(this, "最多只能选择" + options.maxCount + "张图片");
                return;
            }
            picked.add(photo);
        }
        // The whole grid refreshes, because with maxCount 1 another cell also loses its mark.
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void confirm() {
        if (picked.isEmpty()) {
            UiUtils.showToast(this, "请选择图片");
            return;
        }
        // Without crop, every pick is returned as it is.
        if (!options.crop) {
            finishWithResult();
            return;
        }
        // Crop mode uses only the first pick, but the result still carries the whole picked list,
        // the first item with its new thumbnail path.
        final PhotoModel photo = picked.get(0);
        UiUtils.showLoadingDialog(this);
        new Thread() {
            @Override
            public void run() {
                // Decoding, cropping and saving run on this thread. The outcome goes back through
                // runOnUiThread so the dialog is dismissed and the activity finishes on the UI
                // thread.
                final boolean cropped = cropToThumb(photo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.dismissLoadingDialog(BasePhotoPickActivity.this);
                        if (cropped) {
                            finishWithResult();
                        } else {
                            UiUtils.showToast(BasePhotoPickActivity.this, "图片读取失败");
                        }
                    }
                });
            }
        }.start();
    }

    private boolean cropToThumb(PhotoModel photo) {
        int width = options.outputWidth;
        int height = options.outputHeight;
        Bitmap source = imageLoader.loadBitmap(photo.getOriginalPath(), width, height);
        if (source == null) {
            return false;
        }
        // The larger ratio makes the crop cover the output in both directions. Example: a 200x100
        // output from an 800x800 source gives scale max(0.25, 0.125) = 0.25, a crop of 800x400
        // taken from y 200, and then a scale down to 200x100.
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        // The min keeps rounding from reaching past the source's edge.
        int cropWidth = Math.min(source.getWidth(), Math.round(width / scale));
        int cropHeight = Math.min(source.getHeight(), Math.round(height / scale));
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        Bitmap output = Bitmap.createScaledBitmap(cropped, width, height, true);
        // The file name carries a timestamp so it is unique; the photo's thumbPath then points at
        // this file.
        String path = StoragePaths.TEMP_DIR + "/crop_" + System.currentTimeMillis() + ".jpg";
        FileUtil.saveBitmap(output, path);
        photo.setThumbPath(path);
        return true;
    }

    private void finishWithResult() {
        setResult(RESULT_OK, new Intent().putExtra("imgUrlList", picked));
        finish();
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cell side is a third of the grid's measured width, so the grid must already be
            // measured when holders are created.
            int size = parent.getMeasuredWidth() / COLUMNS;
            int gap = UiUtils.dpToPx(1);
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setPadding(gap, gap, gap, gap);
            cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));

            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            TextView check = new TextView(parent.getContext());
            check.setText("✓");
            check.setTextColor(Color.WHITE);
            check.setGravity(Gravity.CENTER);
            check.setBackgroundResource(R.color.tc0);
            // The check mark is a square a fifth of the cell's side, placed in the top-right
            // corner.
            int checkSize = size / 5;
            FrameLayout.LayoutParams checkLp = new FrameLayout.LayoutParams(checkSize, checkSize,
                    Gravity.TOP | Gravity.RIGHT);
            cell.addView(check, checkLp);
            return new PhotoHolder(cell, image, check);
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            final PhotoModel photo = photos.get(position);
            // The state is read from picked on every bind, so recycled cells never keep another
            // photo's mark or dimming.
            boolean selected = picked.contains(photo);
            imageLoader.displayImage(holder.image, photo.getOriginalPath(), ImageLoader.ImageSize.SMALL);
            holder.image.setAlpha(selected ? 0.6f : 1f);
            holder.check.setVisibility(selected ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(photo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }

    private static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView check;

        PhotoHolder(View itemView, ImageView image, TextView check) {
            super(itemView);
            this.image = image;
            this.check = check;
        }
    }
}
