/*
 * Decides which home-screen pop-up to show. Logged-in users with coupons get a coupon list, guests
 * with no stored mobile number get a red-bag dialog, and an advert appears unless one was already
 * shown on the same date. The two static fields track the open coupon-type dialog and the open ad
 * dialog, and each close path dismisses its dialog and nulls its field. canShowAd reads
 * couponDialog, so no ad is shown while a coupon-type dialog is open. The ad's last display time
 * is kept in preferences and compared by formatted date.
 */
package cn.selvolio.mall.module.mall.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.api.HomeRepository;
import cn.selvolio.mall.entity.Coupon;
import cn.selvolio.mall.entity.HomeAd;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.module.WebViewActivity;
import cn.selvolio.mall.module.main.CouponAdapter;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.module.user.LoginActivity;
import cn.selvolio.mall.view.DialogUtils;

import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.DateUtils;
import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.PrefUtil;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.RatioImageView;

import java.util.Date;
import java.util.List;

public class HomeDialogs {
    /**
     * Shared by the coupon list and the red-bag dialog; both dismiss any dialog held here before
     * opening, so only one of them is open at a time.
     */
    private static Dialog couponDialog;
    private static Dialog adDialog;

    public static void showCouponDialog(final Context context) {
        // Logged-in users go through the coupon request; guests see the red-bag dialog only while
        // no user_mobile preference is stored, and otherwise nothing is shown.
        if (AccountManager.getInstance().isLoggedIn()) {
            AddressRepository.getInstance().initCoupon(new ChainedCallback<Resp.CouponListResponse>() {
                @Override
                public void onSuccess(Resp.CouponListResponse response) {
                    super.onSuccess(response);
                    // An empty coupon list closes any coupon-type dialog still open instead of
                    // showing an empty one.
                    if (response.isListEmpty()) {
                        if (couponDialog != null) {
                            couponDialog.dismiss();
                            couponDialog = null;
                        }
                    } else {
                        showCouponList(context, response.getList());
                    }
                }

                @Override
                public boolean shouldShowToast() {
                    // Returning false keeps this background request from showing toast messages.
                    return false;
                }
            });
        } else if (TextUtils.isEmpty(PrefUtil.getString(BaseApp.getAppContext(), "user_mobile"))) {
            showRedBagDialog(context);
        }
    }

    public static void showHomeAd(final Context context) {
        // Checked once to skip the request and again in onSuccess, since a coupon dialog may have
        // opened or an ad may have been shown while the request was in flight.
        if (canShowAd(context)) {
            HomeRepository.getInstance().fetchAdvertising(new ChainedCallback<HomeAd>() {
                @Override
                public void onSuccess(HomeAd response) {
                    super.onSuccess(response);
                    if (canShowAd(context)) {
                        // A null response or one without an image counts as no advert: nothing is
                        // shown and no time is recorded.
                        if (response == null || TextUtils.isEmpty(response.image)) {
                            // 没有广告
                        } else {
                            showAdDialog(context, response);
                        }
                    }
                }

                @Override
                public boolean shouldShowToast() {
                    return false;
                }
            });
        }
    }

    private static void showAdDialog(final Context context, final HomeAd ad) {
        // The time is saved before the dialog is built, so isAdShownToday treats the ad as shown
        // from this moment.
        PrefUtil.putLong(context, "last_ad_show_time", System.currentTimeMillis());

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_home_ad, null);
        ImageView close = (ImageView) dialogView.findViewById(R.id.iv_dialog_close);
        RatioImageView image = (RatioImageView) dialogView.findViewById(R.id.iv_red_bag);
        adDialog = UiUtils.showDialog(context, dialogView);
        new ImageLoader(context).loadImage(image, ad.image, ImageLoader.ImageSize.LARGE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
                adDialog = null;
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image opens the advert's app_link and then closes the dialog.
                UriUtils.open(context, ad.app_link);
                adDialog.dismiss();
                adDialog = null;
            }
        });
    }

    private static void showCouponList(final Context context, List<Coupon> list) {
        BaseRecyclerView listView = (BaseRecyclerView) LayoutInflater
                .from(context).inflate(R.layout.dialog_coupon_list, null);
        // The list is inflated without a parent. Its layout params exist only after createDialog
        // attaches it, so this must come before the sizing below. A dialog still open from an
        // earlier run is closed first, so no handler is left with the field pointing elsewhere.
        if (couponDialog != null) couponDialog.dismiss();
        couponDialog = DialogUtils.createDialog(listView);
        //  按屏幕宽度设置优惠券列表的高度
        listView.getLayoutParams().height = (int) (DeviceUtil.getScreenWidth() * 4 / 5 * (1.32f));
        // The top padding is 27.5% of that height: 1140 * 0.275 = 313.5, truncated to 313.
        listView.setPadding(listView.getPaddingLeft(), (int) (listView.getLayoutParams().height * 0.275f),
                listView.getPaddingRight(), listView.getPaddingBottom());
        CouponAdapter couponAdapter = new CouponAdapter(context, list);
        listView.setAdapter(couponAdapter);
        couponAdapter.setClickListener(new CouponAdapter.CouponClickListener() {
            @Override
            public void onCouponClick(int position) {
                // Any coupon tap closes the dialog and opens MainActivity with argument 1,
                // whichever coupon was tapped.
                couponDialog.dismiss();
                couponDialog = null;
                MainActivity.start(context, 1);
            }
        });
    }

    private static void showRedBagDialog(final Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_red_bag, null);
        ImageView close = (ImageView) dialogView.findViewById(R.id.iv_dialog_close);
        View redBag = dialogView.findViewById(R.id.view_get);
        if (couponDialog != null) couponDialog.dismiss();
        couponDialog = UiUtils.showDialog(context, dialogView);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                couponDialog.dismiss();
                couponDialog = null;
            }
        });
        redBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked at tap time, not when the dialog opened: a logged-in user gets
                // the coupon web page and anyone else gets the login screen, and either way the
                // dialog closes.
                if (AccountManager.getInstance().isLoggedIn()) {
                    new WebViewActivity.WebViewBuilder(context).setUrl("https://wx.shop.example/home/hmall/mycoupon").start();
                } else {
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
                couponDialog.dismiss();
                couponDialog = null;
            }
        });
    }

    private static boolean canShowAd(Context context) {
        // An open coupon-type dialog always takes priority over the ad.
        if (couponDialog != null && couponDialog.isShowing()) {
            return false;
        }
        return !isAdShownToday(context);
    }

    private static boolean isAdShownToday(Context context) {
        long oldTime = PrefUtil.getLong(context, "last_ad_show_time");
        long newTime = System.currentTimeMillis();
        // Equal formatted strings count as the same date; an ad recorded earlier that same date
        // gives equal strings, so this returns true and canShowAd returns false.
        if (!DateUtils.formatDate(new Date(newTime)).equals(DateUtils.formatDate(new Date(oldTime)))) {
            return false;
        }
        return true;
    }


}
