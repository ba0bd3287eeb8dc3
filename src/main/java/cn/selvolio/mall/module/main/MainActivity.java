/*
 * Hosts five main tabs in a MainNavigateTabBar and restyles the shared title bar for the selected
 * tab. initViews builds the tab bar, headers and back-press guard and fetches the repository;
 * onInitData relies on them to pick the starting tab, check for updates, load the cart badge and
 * show home dialogs. The cart tab badge at index 3 is kept current by refreshCartBadge and by
 * account, cart and merchant events. The home header's address and delivery icon follow repository
 * state through onEvent(MerchantChangeEvent) and the address picker result.
 */
package cn.selvolio.mall.module.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.component.update.UpdateManager;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.Merchant;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.selvolio.mall.entity.event.CartChangeEvent;
import cn.selvolio.mall.entity.event.MerchantChangeEvent;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.module.mall.cart.CartFragment;
import cn.selvolio.mall.module.mall.category.CategoryFragment;
import cn.selvolio.mall.module.mall.search.GoodsSearchActivity;
import cn.selvolio.mall.module.mall.view.HomeDialogs;
import cn.selvolio.mall.module.user.UserCenterFragment;
import cn.selvolio.mall.module.user.address.select.AddressSelectActivity;
import cn.selvolio.mall.view.MainNavigateTabBar;

import com.lantavan.common.WebViewFragment;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.BackPressHandler;
import com.lantavan.common.util.StatusBarHelper;
import com.lantavan.common.util.UiUtils;

public class MainActivity extends BaseActivity {

    /**
     * Order matches the tabs added in initViews, so an index here is also a tab index.
     */
    private static final String[] tabTitles = {"首页", "分类", "发现", "购物车", "我的"};

    private MainNavigateTabBar tabBar;
    /**
     * Saved under "pos" in onSaveInstanceState and read back in onInitData.
     */
    private int tabIndex;

    private MallRepository dataManager;

    private View homeHeader;
    private View categoryHeader;

    private TextView addressText;
    private ImageView deliverIcon;

    private BackPressHandler.ExitGuard backPressHandler;

    /**
     * The index goes in the "tab_index" extra that onInitData and onNewIntent read.
     */
    public static void start(Context context, int index) {
        context.startActivity(new Intent(context, MainActivity.class).putExtra("tab_index", index));
    }

    @Override
    protected boolean needsLogin() {
        return false;
    }

    /**
     * Clears the custom title before styling, so tabs 2 to 4 show the plain title text. Home and
     * category tabs show their inflated headers; the user tab uses another color pair, no divider
     * and no light status bar; entering the cart tab reloads its badge.
     */
    private void selectTab(int pos) {
        tabIndex = pos;
        titleBar.setCustomTitle(null);
        titleBar.setTitle(tabTitles[pos]);
        switch (pos) {
            case 0:
                titleBar.setCustomTitle(homeHeader);
                titleBar.setTitleColor(getResources().getColor(R.color.tc1));
                titleBar.setBackgroundResource(R.color.bc1);
                titleBar.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_line_thickness));
                StatusBarHelper.setLightStatusBar(this);
                break;
            case 1:
                titleBar.setCustomTitle(categoryHeader);
                titleBar.setTitleColor(getResources().getColor(R.color.tc1));
                titleBar.setBackgroundResource(R.color.bc1);
                titleBar.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_line_thickness));
                StatusBarHelper.setLightStatusBar(this);
                break;
            case 2:
                titleBar.setTitleColor(getResources().getColor(R.color.tc1));
                titleBar.setBackgroundResource(R.color.bc1);
                titleBar.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_line_thickness));
                StatusBarHelper.setLightStatusBar(MainActivity.this);
                break;
            case 3:
                titleBar.setTitleColor(getResources().getColor(R.color.tc1));
                titleBar.setBackgroundResource(R.color.bc1);
                titleBar.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_line_thickness));
                StatusBarHelper.setLightStatusBar(this);
                refreshCartBadge();
                break;
            case 4:
                titleBar.setTitleColor(getResources().getColor(R.color.tc0));
                titleBar.setBackgroundResource(R.color.bc4);
                titleBar.setDividerHeight(0);
                StatusBarHelper.clearLightStatusBar(this);
                break;
        }
    }

    private void initHomeHeader() {
        // Inflated with the root layout for layout params but not attached; selectTab places it in
        // the title bar.
        homeHeader = LayoutInflater.from(this).inflate(R.layout.layout_header_home, getRootLayout(), false);
        addressText = (TextView) homeHeader.findViewById(R.id.tv_location_address);
        deliverIcon = (ImageView) homeHeader.findViewById(R.id.iv_deliver);
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is matched in onActivityResult to apply the chosen address.
                startActivityForResult(new Intent(MainActivity.this, AddressSelectActivity.class), 0);
            }
        });
        final ImageView searchHome = (ImageView) homeHeader.findViewById(R.id.iv_search);
        searchHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GoodsSearchActivity.class));
            }
        });
        // Fills the address text and delivery icon at once from repository state; dataManager and
        // deliverIcon are already set at this point.
        onEvent(new MerchantChangeEvent());
    }

    private void initCategoryHeader() {
        categoryHeader = LayoutInflater.from(this).inflate(R.layout.layout_header_category, getRootLayout(), false);
        final EditText searchEdit = (EditText) categoryHeader.findViewById(R.id.edit_search);
        // Not focusable, so a tap opens the search screen instead of starting text input.
        searchEdit.setFocusable(false);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GoodsSearchActivity.class));
            }
        });
    }


    /**
     * Logged-out users get the empty badge with no request. Otherwise the count loads with toasts
     * suppressed, and null or 0 also gives the empty badge, so logged out and an empty cart look
     * alike.
     */
    private void refreshCartBadge() {
        if (AccountManager.getInstance().isLoggedIn()) {
            dataManager.loadCartSummary(new ChainedCallback<Integer>() {

                @Override
                public boolean shouldShowToast() {
                    return false;
                }

                @Override
                public void onSuccess(Integer count) {
                    super.onSuccess(count);
                    if (count == null || count == 0) {
                        tabBar.setTabBadge(3, "");
                    } else {
                        tabBar.setTabBadge(3, String.valueOf(count));
                    }
                }
            });
        } else {
            tabBar.setTabBadge(3, "");
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // A restored index is kept unless it is 0, in which case the "tab_index" extra decides:
        // saved pos 2 keeps tab 2, saved pos 0 with extra 3 opens the cart.
        if (savedInstanceState != null) {
            tabBar.restoreState(savedInstanceState);
            tabIndex = savedInstanceState.getInt("pos");
        }
        if (tabIndex == 0) {
            tabIndex = getIntent().getIntExtra("tab_index", 0);
        }
        tabBar.setDefaultSelectedTab(tabIndex);
        selectTab(tabIndex);
        UpdateManager.getInstance().checkUpdate(this, true);
        refreshCartBadge();

        HomeDialogs.showCouponDialog(MainActivity.this);
        HomeDialogs.showHomeAd(MainActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the home header's address picker uses request code 0, and data is read only on
        // RESULT_OK.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Address addressData = (Address) data.getSerializableExtra("address");
            dataManager.selectAddress(addressData);
            if (addressText != null) {
                // Shows the repository's location name after the update, or 定位中 while that name is
                // empty.
                addressText.setText(TextUtils.isEmpty(dataManager.getLocationAddress().name)
                        ? "定位中" : dataManager.getLocationAddress().name);
            }
        }
    }

    @Override
    public void onEvent(AccountChangeEvent event) {
        // After the account changes the badge is reloaded and the coupon dialog offered again.
        super.onEvent(event);
        refreshCartBadge();
        HomeDialogs.showCouponDialog(MainActivity.this);
    }

    public void onEvent(CartChangeEvent event) {
        // count 0 clears the badge, -1 asks the repository for a fresh count, any other value is
        // shown as is.
        if (event.count == 0) {
            tabBar.setTabBadge(3, "");
        } else if (event.count == -1) {
            refreshCartBadge();
        } else {
            tabBar.setTabBadge(3, String.valueOf(event.count));
        }
    }

    public void onEvent(MerchantChangeEvent event) {
        if (addressText != null) {
            addressText.setText(TextUtils.isEmpty(dataManager.getLocationAddress().name)
                    ? "定位中" : dataManager.getLocationAddress().name);
        }

        Merchant merchant = dataManager.getMerchant();

        // deliver_level 0, 1 and 2 each have their own icon; any other value falls to
        // third_deliver.
        if (merchant.deliver_level == 0) {
            deliverIcon.setImageResource(R.mipmap.quick_deliver);
        } else if (merchant.deliver_level == 1) {
            deliverIcon.setImageResource(R.mipmap.day_deliver);
        } else if (merchant.deliver_level == 2) {
            deliverIcon.setImageResource(R.mipmap.delay_deliver);
        } else {
            deliverIcon.setImageResource(R.mipmap.third_deliver);
        }
        refreshCartBadge();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event is handed to the exit guard, which decides whether it is consumed.
        return backPressHandler.handleKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Takes the tab from getIntent(); a data URI whose path equals R.string.path_category
        // forces the category tab.
        tabIndex = getIntent().getIntExtra("tab_index", 0);
        final Uri uri = getIntent().getData();
        if (uri != null && getResources().getString(R.string.path_category).equals(uri.getPath())) {
            tabIndex = 1;
            // 分类界面:
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().executePendingTransactions();
                    CategoryFragment categoryFragment = (CategoryFragment) tabBar.getCurrentFragment();
                    if (categoryFragment != null) {
                        String typeId = uri.getQueryParameter("type_id");
                        if (!TextUtils.isEmpty(typeId)) {
                            categoryFragment.setCategoryId(typeId);
                        }
                    }
                }
            });
        }
        tabBar.setCurrentSelectedTab(tabIndex);
        selectTab(tabIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key read back by onInitData.
        outState.putInt("pos", tabIndex);
        // Guarded because tabBar is only assigned in initViews.
        if (tabBar != null) {
            tabBar.saveState(outState);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_main);
        dataManager = MallRepository.getInstance();
        tabBar = (MainNavigateTabBar) findViewById(R.id.main_tabBar);
        // Tabs are added in tabTitles order: 0 home, 1 category, 2 discover, 3 cart, 4 user
        // center.
        tabBar.addTab(HomeFragment.class, new MainNavigateTabBar.TabItem(
                R.mipmap.home_n, R.mipmap.home_s, tabTitles[0]));
        tabBar.addTab(CategoryFragment.class, new MainNavigateTabBar.TabItem(
                R.mipmap.classify_n, R.mipmap.classify_s, tabTitles[1]));
        // The discover tab is a WebViewFragment whose page comes from the url argument.
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://wx.shop.example/health_article/list");
        tabBar.addTab(WebViewFragment.class, new MainNavigateTabBar.TabItem(
                R.mipmap.group_n, R.mipmap.group_s, tabTitles[2]).withArgs(bundle));
        tabBar.addTab(CartFragment.class, new MainNavigateTabBar.TabItem(
                R.mipmap.cart_n, R.mipmap.cart_s, tabTitles[3]));
        tabBar.addTab(UserCenterFragment.class, new MainNavigateTabBar.TabItem(
                R.mipmap.usercenter_n, R.mipmap.usercenter_s, tabTitles[4]));
        tabBar.setTabSelectListener(new MainNavigateTabBar.OnTabSelectListener() {
            @Override
            public void onTabSelected(MainNavigateTabBar.TabHolder holder) {
                selectTab(holder.index);
            }
        });
        // The first back press shows a hint toast; the second finishes this activity and calls
        // BaseApp.stop(). 3000 is passed as the guard's interval argument.
        backPressHandler = new BackPressHandler.ExitGuard(new BackPressHandler.BackPressCallback() {
            @Override
            public void onFirstBackPress() {
                UiUtils.showToast(MainActivity.this, "再按一次退出程序");
            }

            @Override
            public void onSecondBackPress() {
                MainActivity.this.finish();
                BaseApp.getInstance().stop();
            }
        }, 3000);
        titleBar.setLeftVisible(false);
        // Headers are built after the tab bar, and initHomeHeader needs dataManager, which is
        // assigned above.
        initHomeHeader();
        initCategoryHeader();
    }
}
