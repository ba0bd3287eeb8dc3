/*
 * Renders an article as a vertical stack of views. setContent walks the article's items, turning
 * type 1 items into styled text and type 2 items into loaded images. It also collects every image
 * URL in order, so tapping any image opens the photo viewer on the full list at that image's
 * position.
 */
package cn.selvolio.mall.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.entity.MerchandiseDetail;

import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.view.photopick.PhotoViewActivity;

import java.util.ArrayList;
import java.util.List;

public class ArticleLayout extends LinearLayout {
    private ImageLoader imageLoader;
    private ArrayList<String> imageUrls;

    public ArticleLayout(Context context) {
        super(context);
        init();
    }

    public ArticleLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors. The loader and URL list are created once per view and
     * reused across setContent calls.
     */
    private void init() {
        setOrientation(VERTICAL);
        imageLoader = new ImageLoader(getContext());
        imageUrls = new ArrayList<String>();
    }


    /**
     * Rebuilds from scratch: views and collected URLs are cleared first, so image positions
     * restart at 0. Items of any type other than 1 or 2 produce no view.
     */
    public void setContent(MerchandiseDetail.ArticleDtoBean articleDtoBean) {
        removeAllViews();
        imageUrls.clear();

        List<MerchandiseDetail.ArticleDtoBean.Item> itemList = articleDtoBean.getItems();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        for (final MerchandiseDetail.ArticleDtoBean.Item item : itemList) {
            if (item.type == 1) {
                //TextView
                TextView textView = new TextView(getContext());
                item.vNode.buildTextViewStyle(textView);
                textView.setText(item.vNode.text);
                addView(textView, layoutParams);
            } else if (item.type == 2) {
                //ImageView
                final ImageView imageView = new ImageView(getContext());
                imageLoader.loadImage(imageView, item.vNode.attrs.src);
                addView(imageView, layoutParams);
                imageUrls.add(item.vNode.attrs.src);
                // Index of this image among the article's images, not among all children. For
                // items text, image, text, image the images get positions 0 and 1.
                final int position = imageUrls.size()-1;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoViewActivity.start(getContext(), imageUrls, position);
                    }
                });
            }
        }
    }
}
