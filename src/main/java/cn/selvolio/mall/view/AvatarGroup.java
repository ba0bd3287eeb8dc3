/*
 * Draws a row of round avatar images, each a CircleImageView placed at a fixed left offset inside
 * a FrameLayout and loaded with a spinning 3D animation. setAvatars swaps in a two-entry
 * placeholder list when given null or an empty list. It re-renders only when the new list differs
 * from the one already shown.
 */
package cn.selvolio.mall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.selvolio.mall.R;

import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * avatarUrls 集合为空时，则使用内置的占位图标.
 */
public class AvatarGroup extends FrameLayout {
    private List<String> avatars = Collections.emptyList();
    /**
     * Two entries, added in readAttributes, so a null or empty input still lays out two avatar
     * slots.
     */
    private List<String> placeholderAvatars = new ArrayList<>();
    private int avatarSize;
    private int avatarSpacing;

    private ImageLoader imageLoader;

    public AvatarGroup(Context context) {
        super(context);
        readAttributes(null);
    }

    public AvatarGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public AvatarGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Sizes come only from XML attributes; when the view is built in code without attributes,
     * avatarSize and avatarSpacing stay 0.
     */
    private void readAttributes(AttributeSet attrs) {
        imageLoader = new ImageLoader(getContext());
        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AvatarGroup, 0, 0);
            avatarSpacing = typedArray.getDimensionPixelSize(R.styleable.AvatarGroup_avatarGap, UiUtils.dpToPx(30));
            avatarSize = typedArray.getDimensionPixelSize(R.styleable.AvatarGroup_avatarSize,
                    getResources().getDimensionPixelSize(R.dimen.btn_height_M));
            typedArray.recycle();
        }

        //设置占位图标.
        placeholderAvatars.add("");
        placeholderAvatars.add("");
    }

    /**
     * Clears and redraws every avatar, so it runs once per accepted setAvatars call.
     */
    private void renderAvatars() {
        removeAllViews();

        for (int i = 0; i < avatars.size(); i++) {
            String avatar = avatars.get(i);
            CircleImageView imageView = new CircleImageView(getContext());
            imageView.setOval(true);
            imageView.setBorderColor(Color.WHITE);
            imageView.setBorderWidth(2);

            // Pivot at the middle of the avatar square, so the Y-axis spin turns each image about
            // its own center.
            float centerX = avatarSize/2.0F;
            float centerY = avatarSize/2.0F;
            //开启3D动画
            Rotate3dAnimation rotation = new Rotate3dAnimation(0,360,centerX,
                    centerY,0, Rotate3dAnimation.AXIS_Y,false);//创建Rotate3dAnimation类
            rotation.setDuration(2000);//设置动画执行时间
            imageLoader.loadImage(imageView, avatar,ImageLoader.ImageSize.SMALL, R.mipmap.ic_user_default, rotation);
            LayoutParams layoutParams = new LayoutParams(avatarSize, avatarSize);
            // Each avatar is shifted one slot right of the previous one. With avatarSize 40 and
            // avatarSpacing 30, index 2 starts at 140 px.
            layoutParams.leftMargin += (avatarSize + avatarSpacing) * i;
            addView(imageView, layoutParams);
        }
    }

    public void setAvatars(List<String> avatarUrls) {
        // List equality compares elements, so an equal list skips the redraw. Null always falls
        // through, so repeated null calls redraw the placeholders again.
        if (avatarUrls != null && avatarUrls.equals(this.avatars)) {
            return;
        }

        this.avatars = avatarUrls == null || avatarUrls.isEmpty() ? placeholderAvatars : avatarUrls;

        renderAvatars();
    }
}
