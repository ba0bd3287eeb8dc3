/*
 * Binds a list of share-target names to RecyclerView rows. Each row is a single TextView with a
 * label and a top icon chosen by matching the name. createItemViewHolder creates each row hidden.
 * bindItem sets the label and icon, then calls animateIn. After a delay based on position,
 * animateIn makes the label visible and springs it from one label-height below its place up to its
 * resting position. Every spring comes from the one SpringSystem the adapter holds.
 */
package cn.selvolio.mall.component.share;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lantavan.common.BaseListAdapter;
import com.lantavan.common.util.UiUtils;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

import java.util.List;

public class ShareAdapter extends BaseListAdapter {

    /**
     * Shared by every spring created in animateIn, so all row animations for this adapter run on
     * one spring system.
     */
    private final SpringSystem springSystem = SpringSystem.create();

    public ShareAdapter(Context context, List items) {
        super(context, items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns the ShareViewHolder built by
        // createItemViewHolder.
        bindItem((ShareViewHolder) holder, position);
    }


    public void bindItem(ShareViewHolder viewHolder, final int position) {
        // Items must be Strings; any other item type makes this cast throw ClassCastException.
        String item = (String) getItem(position);
        final TextView label = viewHolder.label;

        UiUtils.setTouchFeedback(label);

        // Matched against the share platforms' NAME constants; an item matching no branch leaves
        // the text and icon the view already had.
        if (SinaWeibo.NAME.equals(item)) {
            label.setText("新浪微博");
            label.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.weibo, 0, 0);
        } else if (Wechat.NAME.equals(item)) {
            label.setText("微信好友");
            label.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.weixin, 0, 0);
        } else if (WechatMoments.NAME.equals(item)) {
            label.setText("微信朋友圈");
            label.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pengyouquan, 0, 0);
        } else if (QQ.NAME.equals(item)) {
            label.setText("QQ");
            label.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.qq, 0, 0);
        } else if (context.getString(R.string.app_name).equals(item)) {
            label.setText(context.getString(R.string.app_name));
            label.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_launcher, 0, 0);
        }

        animateIn(position, label);
    }

    private void animateIn(int position, final TextView label) {
        Handler handler = new Handler();
        // The delay is position % 3 times 100 ms, so positions 0, 3, 6 start at once, 1 and 4
        // after 100 ms, and 2 and 5 after 200 ms.
        long delay = position % 3 == 0 ? 0 :(position %3)*100;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shown only when the delayed run starts, because createItemViewHolder made the
                // label invisible.
                label.setVisibility(View.VISIBLE);
                Spring animator = springSystem.createSpring();
                animator.addListener(new SimpleSpringListener() {

                    @Override
                    public void onSpringUpdate(Spring spring) {
                        // Maps spring value 0..1 linearly onto label height..0; e.g. a 60 px label
                        // at value 0.5 is drawn 30 px below its place, and at 1 it rests.
                        float translateY = (float) SpringUtil.mapValueFromRangeToRange(spring
                                .getCurrentValue(), 0, 1, label.getHeight(), 0);
                        label.setTranslationY(translateY);
                    }


                });
                // A new spring sits at 0, so setting the end value to 1 starts the motion and
                // onSpringUpdate runs on each step until it settles.
                animator.setEndValue(1.0);
            }
        }, delay);
    }

    public ShareViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_share, null);
        TextView label = (TextView) view
                .findViewById(R.id.tv_share);
        // 入场动画开始前先隐藏
        label.setVisibility(View.INVISIBLE);

        return new ShareViewHolder(view);
    }

    static class ShareViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public ShareViewHolder(View view) {
            super(view);
            // Caches the label so bindItem and animateIn reach it without another view lookup.
            label = (TextView) view.findViewById(R.id.tv_share);
        }
    }
}
