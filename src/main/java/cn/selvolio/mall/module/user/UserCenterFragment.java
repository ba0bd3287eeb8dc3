/*
 * Shows the user center screen: an account header, point and coupon counts, and rows that each
 * open another screen when tapped. refreshHeader draws the avatar and nickname from
 * AccountManager's cached user. It runs once in initData and again on each AccountChangeEvent or
 * UserUpdateEvent from the default EventBus, and onDestroy undoes the registration made in
 * initData. Point and coupon counts are requested through fetchUserInfo and loadCouponCount each
 * time onResume runs while logged in, and are reset to zero otherwise. refreshHeader writes into
 * views that initView looks up.
 */
package cn.selvolio.mall.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.selvolio.mall.entity.event.UserUpdateEvent;
import cn.selvolio.mall.module.WebViewActivity;
import cn.selvolio.mall.module.group.mine.MyGroupActivity;
import cn.selvolio.mall.module.mall.order.MyOrderActivity;
import cn.selvolio.mall.module.user.address.MyAddressActivity;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.util.UriUtils;
import com.lantavan.common.view.CircleImageView;

import de.greenrobot.event.EventBus;

/**
 * description:个人中心
 */
public class UserCenterFragment extends BaseFragment implements View.OnClickListener {

    private CircleImageView avatarView;
    private TextView nicknameView;
    private TextView pointCountView;
    private TextView couponCountView;
    private ImageLoader imageLoader;
    private AddressRepository addressRepository;

    @Override
    protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated with a null parent, so no parent applies the layout parameters declared on the
        // layout's root element.
        return inflater.inflate(R.layout.fragment_user_center, null);
    }

    @Override
    protected void initView() {
        avatarView = findView(R.id.iv_avatar);
        nicknameView = findView(R.id.tv_nickname);
        pointCountView = findView(R.id.tv_point_count);
        couponCountView = findView(R.id.tv_coupon_count);
        // Each id registered here is routed by onClick's switch; an id without a case there is
        // ignored.
        findView(R.id.ll_my_head).setOnClickListener(this);
        findView(R.id.ll_manage_house).setOnClickListener(this);
        findView(R.id.ll_manage_user).setOnClickListener(this);
        findView(R.id.ll_contact_us).setOnClickListener(this);
        findView(R.id.ll_my_setting).setOnClickListener(this);
        findView(R.id.ll_my_order).setOnClickListener(this);
        findView(R.id.layout_point).setOnClickListener(this);
        findView(R.id.layout_coupon).setOnClickListener(this);
        findView(R.id.tv_order_daishouhuo).setOnClickListener(this);
        findView(R.id.tv_order_daizhifu).setOnClickListener(this);
        findView(R.id.tv_order_peisongzhong).setOnClickListener(this);
        UiUtils.setTouchFeedback(findView(R.id.tv_order_daishouhuo));
        UiUtils.setTouchFeedback(findView(R.id.tv_order_daizhifu));
        UiUtils.setTouchFeedback(findView(R.id.tv_order_peisongzhong));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // imageLoader has to exist before refreshHeader runs below, because refreshHeader displays
        // the avatar through it.
        imageLoader = new ImageLoader(activity);
        addressRepository = AddressRepository.getInstance();
        // Receive account and user update events
        EventBus.getDefault().register(this);
        // Draws the header once now; later changes arrive through the onEvent methods.
        refreshHeader();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_my_head:
                intent = new Intent(activity, UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_manage_house:
                intent = new Intent(activity, MyAddressActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_manage_user:
                intent = new Intent(activity, MyGroupActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_contact_us:
                // Dials a fixed number through UriUtils instead of opening a screen.
                UriUtils.dial(activity, "021-55550123");
                break;
            case R.id.ll_my_setting:
                intent = new Intent(activity, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_my_order:
                intent = new Intent(activity, MyOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_point:
                // Points and coupons are web pages opened through WebViewBuilder with a login
                // check requested, unlike the native screens above.
                new WebViewActivity.WebViewBuilder(activity)
                        .setUrl("https://wx.shop.example/home/hmall/point")
                        .setNeedCheckLogin(true)
                        .start();
                break;
            case R.id.layout_coupon:
                new WebViewActivity.WebViewBuilder(activity)
                        .setUrl("https://wx.shop.example/home/hmall/mycoupon")
                        .setNeedCheckLogin(true)
                        .start();
                break;
            // The three order shortcuts open the same MyOrderActivity with a status extra;
            // ll_my_order opens it with no status.
            case R.id.tv_order_daizhifu:
                intent = new Intent(activity, MyOrderActivity.class)
                        .putExtra("status", "NOTPAY");
                startActivity(intent);
                break;
            case R.id.tv_order_daishouhuo:
                intent = new Intent(activity, MyOrderActivity.class)
                        .putExtra("status", "PAID");
                startActivity(intent);
                break;
            case R.id.tv_order_peisongzhong:
                intent = new Intent(activity, MyOrderActivity.class)
                        .putExtra("status", "DISTRIBUTION");
                startActivity(intent);
                break;
        }
    }

    private void refreshHeader() {
        // Logged in with a null user leaves the header unchanged, and an empty avatar keeps the
        // image already shown instead of resetting it.
        if (AccountManager.getInstance().isLoggedIn()) {
            User user = AccountManager.getInstance().getUser();
            if (user != null) {
                if (!TextUtils.isEmpty(user.avatar)) {
                    imageLoader.display(avatarView, user.avatar, R.mipmap.ic_user_default);
                }
                nicknameView.setText(user.nickname);
            }
        } else {
            // Logged out resets the nickname text and shows the default avatar resource.
            nicknameView.setText("未登录");
            imageLoader.display(avatarView, "", R.mipmap.ic_user_default);
        }
    }

    /**
     * Both events only redraw the header. Point and coupon counts are reloaded only in onResume().
     */
    public void onEvent(AccountChangeEvent event) {
        refreshHeader();
    }

    public void onEvent(UserUpdateEvent event) {
        refreshHeader();
    }

    // Reloads the point and coupon counts
    @Override
    public void onResume() {
        super.onResume();
        if (AccountManager.getInstance().isLoggedIn()) {
            // Both requests suppress the default toast, and onSuccess alone writes the views, so a
            // failed load leaves the previous count on screen.
            AccountManager.getInstance().fetchUserInfo(new ChainedCallback<User>() {
                @Override
                public boolean shouldShowToast() {
                    return false;
                }

                @Override
                public void onSuccess(User entity) {
                    super.onSuccess(entity);
                    // The point count is followed by the unit character, e.g. a point value of 120
                    // is shown as "120分".
                    pointCountView.setText(entity.point + "分");
                }
            });
            addressRepository.loadCouponCount(new ChainedCallback<Integer>() {
                @Override
                public boolean shouldShowToast() {
                    return false;
                }

                @Override
                public void onSuccess(Integer entity) {
                    super.onSuccess(entity);
                    // The coupon count is followed by its unit, e.g. 3 is shown as "3张".
                    couponCountView.setText(entity + "张");
                }
            });
        } else {
            // Logged out shows zero, so counts loaded for an earlier session are not left on
            // screen.
            pointCountView.setText("0分");
            couponCountView.setText("0张");
        }
    }

    // Stops receiving account and user update events
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
