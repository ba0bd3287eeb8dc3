/*
 * PhotoPicker launches an app-specific pick-photo activity that carries a serializable
 * PickOptions, then turns the returned photo list into a callback. The host must pass its
 * onActivityResult arguments to handlePickResult. In crop mode, a background thread waits for the
 * first photo's thumbnail file to be written, then calls the listener on the main thread.
 * Otherwise it shows a blocking loading dialog and has PhotoLoader generate thumbnails at the
 * output size. createCropIntent builds a system crop request from the same options.
 */
package com.lantavan.common.view.photopick;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.lantavan.common.presenter.PhotoLoader;
import com.lantavan.common.entity.PhotoModel;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.UiUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class PhotoPicker {

    private Fragment fragment;
    /**
     * resultActivity is set only by the Activity constructor. With a Fragment, the result goes to
     * the fragment, and activity is still used for toasts, dialogs and the loader.
     */
    private Activity resultActivity, activity;
    private PickOptions options;
    private PhotoLoader processor;
    /**
     * True from the start of generateThumbnails until its callback; startPick refuses to open the picker
     * while it is set.
     */
    private boolean cropping;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
        resultActivity = activity;
        init();
    }

    public PhotoPicker(Fragment fragment) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        init();
    }

    private void init() {
        processor = new PhotoLoader(activity);
        options = new PickOptions();
    }


    public void startPick() {
        if (cropping) {
            UiUtils.showToast(activity, "\u56fe\u7247\u6b63\u5728\u88c1\u526a\u4e2d\uff0c\u8bf7\u7a0d\u540e...");
            return;
        }

        // The action is the app's package name plus ".PICK_PHOTO", so the target activity must
        // declare that action in an intent filter. Request code 3001 must match the check in
        // handlePickResult.
        Intent intent = new Intent(DeviceUtil.getAppPackageName(activity) + ".PICK_PHOTO");
        intent.putExtra("param", options);
        if (fragment != null)
            fragment.startActivityForResult(intent, 3001);
        else if (resultActivity != null)
            resultActivity.startActivityForResult(intent, 3001);
    }

    /**
     * Crop mode overrides the count in either call order: setMaxCount(5) then
     * setSingleChoice(true), or the reverse, both leave maxCount at 1.
     */
    public void setMaxCount(int count) {
        options.maxCount = count;
        if (options.crop)
            options.maxCount = 1;
    }

    /**
     * 设置输出尺寸
     *
     * @param width  宽
     * @param height 高
     */
    public void setOutputSize(int width, int height) {
        options.outputWidth = width;
        options.outputHeight = height;
    }

    /**
     * 单选模式
     *
     * @param crop 是否裁剪
     */
    public void setSingleChoice(boolean crop) {
        options.crop = crop;
        if (crop)
            options.maxCount = 1;
    }

    /**
     * Results with other request codes, or not RESULT_OK, are ignored. On success, data must carry
     * extras holding the list under "imgUrlList".
     */
    public void handlePickResult(int requestCode, int resultCode, Intent data, final PhotoLoader.PhotoListListener listener) {
        if (resultCode == Activity.RESULT_OK && requestCode == 3001) {
            Bundle b = data.getExtras();
            @SuppressWarnings("unchecked")
            final List<PhotoModel> photos = (List<PhotoModel>) b
                    .getSerializable("imgUrlList");
            // A null or empty selection returns without calling the listener.
            if (photos == null || photos.isEmpty())
                return;
            if (options.crop) {
                // Only the first photo is checked, because crop mode limits the pick to one.
                final File thumbFile = new File(photos.get(0).getThumbPath());
                if (thumbFile.length() > 0) {
                    listener.onPhotosLoaded(photos);
                } else {
                    // Wait in the background until the thumbnail file has been written
                    Thread thread = new Thread() {

                        @Override
                        public void run() {
                            super.run();
                            // Polls every 300 ms until the file is non-empty. An interrupt is only
                            // logged, and polling goes on.
                            while (thumbFile.length() == 0) {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Posting to the main looper makes the listener run on the UI thread,
                            // as it does in the synchronous branch.
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onPhotosLoaded(photos);
                                }
                            });
                        }
                    };
                    thread.start();
                }
            } else {
                // showLoadingDialog may return null, hence the check before setCancelable.
                Dialog dialog = UiUtils.showLoadingDialog(activity);
                // Not cancelable, so the dialog stays until generateThumbnails calls back.
                if (dialog != null)
                    dialog.setCancelable(false);
                cropping = true;

                // Thumbnails are generated at the configured output size. The callback clears the
                // busy flag and dismisses the dialog before forwarding.
                processor.generateThumbnails(photos, options.outputWidth, options.outputHeight, new PhotoLoader.PhotoListListener() {

                    @Override
                    public void onPhotosLoaded(List<PhotoModel> datas) {
                        cropping = false;
                        UiUtils.dismissLoadingDialog(activity);
                        if (listener != null)
                            listener.onPhotosLoaded(datas);
                    }
                });
            }

        }
    }

    /**
     * Serializable so the whole object can travel as the "param" intent extra.
     */
    public static class PickOptions implements Serializable {

        public int maxCount = 6;
        /**
         * Each side is the screen size floored at 720 wide and 1080 high. For example, a
         * 600-pixel-wide screen gives 720, and a 1440-wide screen gives 1440. The values are fixed
         * when init creates the object.
         */
        public int outputWidth = DeviceUtil.getScreenWidth() >= 720 ? DeviceUtil
                .getScreenWidth() : 720, outputHeight = DeviceUtil
                .getScreenHeight() >= 1080 ? DeviceUtil.getScreenHeight() : 1080;
        public boolean crop;

    }

    /**
     * @param in         源图片的url
     * @param out        新图片的url
     * @param dimensions 输出尺寸
     * @return intent
     */
    public static Intent createCropIntent(Uri in, Uri out, PickOptions dimensions) {
        // aspectX and aspectY equal the output size, so the crop box keeps that ratio. For
        // example, 720 by 1080 gives 2:3. With return-data false, the cropped JPEG is written to
        // the out URI instead of being returned in the result.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(in, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", dimensions.outputWidth);
        intent.putExtra("aspectY", dimensions.outputHeight);
        intent.putExtra("outputX", dimensions.outputWidth);
        intent.putExtra("outputY", dimensions.outputHeight);
        intent.putExtra("return-data", false);// 设置为不返回数据
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        return intent;
    }

}
