/*
 * Shows a dialog of share targets and routes a tap to the matching share call. show inflates the
 * layout, shows it through UiUtils and wires the cancel button to dismiss it. It fills the
 * recycler with a ShareAdapter over shareTargets. On an item click it dismisses the dialog, logs
 * an event and passes the Share and callback to the ShareUtils method for that platform. The click
 * position indexes shareTargets directly, so the adapter list and the array must keep the same
 * order.
 */
package cn.selvolio.mall.component.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lantavan.common.entity.Share;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.LibraryGate;
import com.lantavan.common.util.ShareUtils;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.BaseRecyclerView;

import java.util.Arrays;

/**
 * 分享对话框
 */
public class ShareDialog {

    /**
     * Sets both the display order and the lookup used in onItemClick; Weibo and app-name entries
     * are handled by the click code but are not listed here.
     */
    protected String[] shareTargets = new String[]{
            WechatMoments.NAME,
            Wechat.NAME,
            QQ.NAME,

    };

    /**
     * 显示分享对话框
     */
    public void show(final Context context, final Share share, final ChainedCallback<String> callback) {
        LinearLayout shareLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.dialog_share, null);
        TextView cancelBtn = (TextView) shareLayout.findViewById(R.id.share_cancel);
        BaseRecyclerView recyclerView = (BaseRecyclerView) shareLayout.findViewById(R.id.recycler_view_share);
        // The context is cast to Activity, so show must be given an Activity context.
        final Dialog dialog = UiUtils.showDialog((Activity) context, shareLayout);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        recyclerView.setAdapter(new ShareAdapter(context, Arrays.asList(shareTargets)));
        recyclerView.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // Dismissed first, so the dialog closes whichever target is tapped.
                dialog.dismiss();
                // Position maps one-to-one onto this array because the adapter was built from it
                // through Arrays.asList.
                String shareTarget = shareTargets[position];
                if (Wechat.NAME.equals(shareTarget)) {
                    LibraryGate.logEvent(context, "click_share_wechat");
                    ShareUtils.shareToWechat(share, callback);
                } else if (WechatMoments.NAME.equals(shareTarget)) {
                    LibraryGate.logEvent(context, "click_share_wechat_moment");
                    ShareUtils.shareToWechatMoments(share, callback);
                } else if (QQ.NAME.equals(shareTarget)) {
                    LibraryGate.logEvent(context, "click_share_qq");
                    ShareUtils.shareToQQ(share, callback);
                } else if (SinaWeibo.NAME.equals(shareTarget)) {
                    LibraryGate.logEvent(context, "click_share_weibo");
                    ShareUtils.shareToWeibo(share, callback);
                } else if (context.getString(R.string.app_name).equals(shareTarget)) {

                }
            }
        });
    }
}
