/*
 * Bottom tab bar that maps each registered tab to a Fragment shown in one container. Callers add
 * tabs with addTab and may set a default tab and restore state. On attach, the bar checks its
 * setup, hides the tab fragments and selects the restored or default tab. A click or
 * setCurrentSelectedTab goes through selectTab, which hides the previous fragment, swaps icon and
 * text colour via currentTag, and shows or lazily creates the target fragment in one transaction.
 * Fragment tags are the tab titles, and currentTag alone records which tab is selected.
 */
package cn.selvolio.mall.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主Activity底部导航栏，每个选项卡对应一个Fragment.
 */
public class MainNavigateTabBar extends LinearLayout implements View.OnClickListener
{
    /**
     * Id of the container that tab fragments are added to. It must be non-zero by attach time, set
     * either from XML or with setFrameLayoutId.
     */
    private int frameLayoutId;
    /**
     * Tag read by restoreState and consumed at the next attach.
     */
    private String savedTag;
    /**
     * Tag of the selected tab, null until the first selection; this is the value saveState writes.
     */
    private String currentTag;

    private int defaultTab = 0;

    /**
     * Position among registered tabs, updated only after a selection commits.
     */
    private int selectedIndex;

    private float tabTextSize;
    private ColorStateList tabTextColor;
    private ColorStateList selectedTabTextColor;
    private FragmentActivity activity;
    /**
     * Only tabs with both icons set are registered here; the indexes used by setTabBadge and
     * setCurrentSelectedTab count these entries.
     */
    private List<TabHolder> tabHolders;
    private OnTabSelectListener tabSelectListener;

    public MainNavigateTabBar(Context context) {
        this(context, null);
    }

    public MainNavigateTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainNavigateTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MainNavigateTabBar, 0, 0);
        ColorStateList textColor = typedArray.getColorStateList(R.styleable.MainNavigateTabBar_navTextColor);
        ColorStateList selectedTextColor = typedArray.getColorStateList(R.styleable.MainNavigateTabBar_navSelectedTextColor);
        // A size of 0 means unset, and addTab then keeps the layout's text size.
        tabTextSize = typedArray.getDimensionPixelSize(R.styleable.MainNavigateTabBar_navTextSize, 0);
        frameLayoutId = typedArray.getResourceId(R.styleable.MainNavigateTabBar_navContainerId, 0);

        // By default, unselected text uses the tc0 colour list and selected text uses the theme's
        // colorPrimary resource.
        tabTextColor = textColor == null ? context.getResources().getColorStateList(R.color.tc0) : textColor;
        if (selectedTextColor != null) {
            selectedTabTextColor = selectedTextColor;
        } else {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            selectedTabTextColor = context.getResources().getColorStateList(typedValue.resourceId);
        }

        tabHolders = new ArrayList<>();

        typedArray.recycle();
    }

    /**
     * 根据tag来生成对应的Fragment.
     * @param tag 每个tab页对应的tag(Fragment的标识)
     */
    private Fragment createFragment(String tag) {
        Fragment fragment = null;
        for (TabHolder tabHolder : tabHolders) {
            if (TextUtils.equals(tag, tabHolder.tag)) {//遍历TabHolder列表(即配置的tab页等)
                try {
                    // The class needs a public no-argument constructor. If reflection fails, the
                    // exception is printed and null is returned. If two tabs share a title, the
                    // first holder with that tag wins.
                    fragment = (Fragment) Class.forName(tabHolder.fragmentClass.getName()).newInstance();
                    if (tabHolder.item.args != null) {
                        fragment.setArguments(tabHolder.item.args);
                    }
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return fragment;
    }

    /**
     * 隐藏所有选项卡对应的Fragment
     */
    private void hideAllFragments() {
        if (tabHolders == null || tabHolders.size() == 0) {
            return;
        }
        // A single transaction hides each tab fragment that is still visible, such as ones the
        // FragmentManager re-created after a restore, so the chosen fragment ends up the only one
        // shown.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        for (TabHolder tabHolder : tabHolders) { //隐藏每个Fragment
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tabHolder.tag);
            if (fragment != null && !fragment.isHidden()) {
                ft.hide(fragment);
            }
        }
        ft.commit();
    }

    /**
     * 隐藏上一个Fragment并显示选中的Fragment，
     * 如果该Fragment不存在，则创建并添加.
     */
    private void selectTab(TabHolder tabHolder) {
        if (activity == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Must run before setCurrSelectedTabByTag, which overwrites currentTag, the value this
        // check and the hide depend on. Selecting the current tab returns here without committing
        // the transaction.
        if (hidePreviousFragment(transaction, tabHolder.tag)) return;
        setCurrSelectedTabByTag(tabHolder.tag);
        Fragment currentFragment = activity.getSupportFragmentManager().findFragmentByTag(tabHolder.tag);
        if (currentFragment == null) { //未加载的情况
            // Created lazily on first selection and kept afterwards; later selections only show or
            // hide it.
            currentFragment = createFragment(tabHolder.tag);
            transaction.add(frameLayoutId, currentFragment, tabHolder.tag);
        } else { //已经加载过的情况
            transaction.show(currentFragment);
        }
        transaction.commit();
        selectedIndex = tabHolder.index;
    }

    /**
     * 将上一个Fragment隐藏，
     * @param ft FragmentTransaction事务
     * @param tag 要显示的Fragment的tag
     * @return 要显示的tag已是当前tag时返回true
     */
    private boolean hidePreviousFragment(FragmentTransaction ft, String tag) {
        // Returns true only when the tab is reselected. A first selection has nothing to hide;
        // otherwise the previous fragment, if visible, is queued for hiding in the caller's
        // transaction.
        if (TextUtils.equals(tag, currentTag)) {
            return true;
        }
        if (TextUtils.isEmpty(currentTag)) { //刚开始,则都未加载过Fragment
            return false;
        }

        //从Activity的Fragment管理器中寻找Fragment, 如果找到并未隐藏时，则隐藏fragment.
        Fragment lastFragment = activity.getSupportFragmentManager().findFragmentByTag(currentTag);
        if (lastFragment != null && !lastFragment.isHidden()) {
            ft.hide(lastFragment);
        }
        return false;
    }

    /**
     * 如果两个Tag相同，则直接返回，否则，
     * 显示指定tag的选中状态，并隐藏当前的选中状态
     */
    private void setCurrSelectedTabByTag(String tag) {
        if (TextUtils.equals(currentTag, tag)) {
            return;
        }

        // Only the old and new tabs are restyled: the old one gets its normal icon and
        // tabTextColor, the new one its selected icon and selectedTabTextColor.
        for (TabHolder viewHolder : tabHolders) {
            if (TextUtils.equals(currentTag, viewHolder.tag)) {
                viewHolder.icon.setImageResource(viewHolder.item.iconNormal);
                viewHolder.title.setTextColor(tabTextColor);
            } else if (TextUtils.equals(tag, viewHolder.tag)) {
                viewHolder.icon.setImageResource(viewHolder.item.iconSelected);
                viewHolder.title.setTextColor(selectedTabTextColor);
            }
        }
        currentTag = tag;
    }

    public void setTabBadge(int tabIndex, String badgeNumber) {
        // tabIndex counts registered tabs only; empty or null badge text hides the badge.
        TextView badge = tabHolders.get(tabIndex).badge;
        if (TextUtils.isEmpty(badgeNumber)) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setText(badgeNumber);
            badge.setVisibility(View.VISIBLE);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key that saveState writes. The tag is applied on attach only if it
            // still names a registered tab.
            savedTag = savedInstanceState.getString("com.startsmake.template.currentTag");
        }
    }

    /**
     * @param fragmentClass 具体的Fragment类
     * @param tabItem       对应的选项卡TabItem
     */
    public void addTab(Class fragmentClass, TabItem tabItem) {
        if (TextUtils.isEmpty(tabItem.title)) {
            // Falls back to the string resource when no title is given; the resolved title also
            // becomes the fragment tag.
            tabItem.title = getContext().getString(tabItem.titleRes);
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.comui_tab_view, null);

        view.setFocusable(true);
        TabHolder tabHolder = new TabHolder();
        // The index is the count of tabs registered so far, so skipped tabs take no position.
        tabHolder.index = tabHolders.size();
        tabHolder.fragmentClass = fragmentClass;
        tabHolder.tag = tabItem.title;
        tabHolder.item = tabItem;
        tabHolder.icon = (ImageView) view.findViewById(R.id.tab_icon);
        tabHolder.title = (TextView) view.findViewById(R.id.tab_title);
        tabHolder.badge = (TextView) view.findViewById(R.id.tv_point);

        if (TextUtils.isEmpty(tabItem.title)) {
            tabHolder.title.setVisibility(View.INVISIBLE);
        } else {
            tabHolder.title.setText(tabItem.title);
        }
        // The XML text size is read in pixels, hence COMPLEX_UNIT_PX.
        if (tabTextSize != 0) {
            tabHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        }
        if (tabTextColor != null) {
            tabHolder.title.setTextColor(tabTextColor);
        }
        // A value of 0 or less is treated as no background; TabItem defaults it to white.
        if (tabItem.backgroundRes > 0) {
            view.setBackgroundResource(tabItem.backgroundRes);
        }
        if (tabItem.iconNormal > 0) {
            tabHolder.icon.setImageResource(tabItem.iconNormal);
        } else {
            tabHolder.icon.setVisibility(INVISIBLE);
        }

        // A tab missing either icon is still drawn, but it gets no click handler and is not
        // registered, so it can never be selected.
        if (tabItem.iconNormal > 0 && tabItem.iconSelected > 0) {
            view.setTag(tabHolder);
            view.setOnClickListener(this);
            tabHolders.add(tabHolder);
        }
        // Weight 1 gives every tab view an equal share of the bar's spare space.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Pairs with restoreState, which must run before attach for the saved tag to be used.
     */
    public void saveState(Bundle outState) {
        outState.putString("com.startsmake.template.currentTag", currentTag);
    }

    /**
     * Relies on activity, which is set only in onAttachedToWindow.
     */
    public Fragment getCurrentFragment() {
        return activity.getSupportFragmentManager().findFragmentByTag(currentTag);
    }

    public int getCurrentSelectedTab() {
        return selectedIndex;
    }

    public String getCurrentTag() {
        return currentTag;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setup is checked here because tabs and the container id are supplied after construction.
        if (frameLayoutId == 0) {
            throw new RuntimeException("mFrameLayoutId Cannot be 0");
        }
        if (tabHolders.size() == 0) {
            throw new RuntimeException("mViewHolderList.size Cannot be 0, Please call addTab()");
        }
        if (!(getContext() instanceof FragmentActivity)) {
            throw new RuntimeException("parent activity must is extends FragmentActivity");
        }
        // The bar's context must itself be the FragmentActivity, not a wrapper around one.
        activity = (FragmentActivity) getContext();

        // Clears visibility first, so that the selectTab call below decides which fragment is
        // shown.
        hideAllFragments();

        TabHolder needsToSelectTabHolder = null;
        // A tag restored from saved state takes priority over defaultTab; one that names no tab
        // falls back to it.
        if (!TextUtils.isEmpty(savedTag)) {
            for (TabHolder tabHolder : tabHolders) {
                if (TextUtils.equals(savedTag, tabHolder.tag)) {
                    needsToSelectTabHolder = tabHolder;
                    savedTag = null;
                    break;
                }
            }
        }
        if (needsToSelectTabHolder == null) {
            needsToSelectTabHolder = tabHolders.get(defaultTab);
        }

        selectTab(needsToSelectTabHolder);
    }

    /**
     * 当选中某一项选项卡时，同样的隐藏没有选中的选项卡.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only registered tab views carry a TabHolder tag. The listener fires even when the tab
        // was already selected.
        if (tag != null && tag instanceof TabHolder) {
            TabHolder tabHolder = (TabHolder) v.getTag();
            selectTab(tabHolder);
            if (tabSelectListener != null) {
                tabSelectListener.onTabSelected(tabHolder);
            }
        }
    }

    /**
     * Out-of-range indexes are ignored. As with a click, the listener is notified even if the tab
     * was already current.
     */
    public void setCurrentSelectedTab(int index) {
        if (index < 0 || index >= tabHolders.size()) {
            return;
        }
        TabHolder tabHolder = tabHolders.get(index); //获取索引位置对应的选项卡
        selectTab(tabHolder);
        if (tabSelectListener != null) {
            tabSelectListener.onTabSelected(tabHolder);
        }
    }

    public void setDefaultSelectedTab(int index) {
        // The range is checked against registered tabs, so call this after addTab and before
        // attach.
        if (index < 0 || index >= tabHolders.size()) {
            return;
        }
        defaultTab = index;
    }

    public void setFrameLayoutId(int frameLayoutId) {
        this.frameLayoutId = frameLayoutId;
    }

    /**
     * Takes effect from the next selection on; tabs already styled keep their colours.
     */
    public void setSelectedTabTextColor(int color) {
        selectedTabTextColor = ColorStateList.valueOf(color);
    }

    public void setSelectedTabTextColor(ColorStateList selectedTabTextColor) {
        this.selectedTabTextColor = selectedTabTextColor;
    }

    public void setTabSelectListener(OnTabSelectListener listener) {
        this.tabSelectListener = listener;
    }

    public void setTabTextColor(int color) {
        this.tabTextColor = ColorStateList.valueOf(color);
    }

    /**
     * Set this before addTab to colour new tab views; tabs already added are recoloured only when
     * they lose selection.
     */
    public void setTabTextColor(ColorStateList textColor) {
        this.tabTextColor = textColor;
    }

    /**
     * 选项卡的配置：背景、图标、标题和Fragment参数
     */
    public static class TabItem {
        /**
         * Default white background; addTab applies it only when the value is greater than 0.
         */
        public int backgroundRes = android.R.color.white;

        public int iconNormal;
        public int iconSelected;

        public String title;
        /**
         * Used only when title is empty.
         */
        public int titleRes;
        /**
         * Set on the fragment once, when it is first created.
         */
        public Bundle args;

        public TabItem(int iconNormal, int iconSelected, String title) {
            this.iconNormal = iconNormal;
            this.iconSelected = iconSelected;
            this.title = title;
        }

        /**
         * Returns this so the call can be chained after the constructor.
         */
        public TabItem withArgs(Bundle args) {
            this.args = args;
            return this;
        }
    }

    /**
     * 每个选项卡的视图及其对应的Fragment信息.
     */
    public static class TabHolder {
        public ImageView icon;
        /**
         * Position among registered tabs, matching its entry in tabHolders.
         */
        public int index;
        public TextView title;
        public TextView badge;
        /**
         * Fragment tag, equal to the resolved title.
         */
        public String tag;
        public Class fragmentClass;
        public TabItem item;
    }

    /**
     * 切换每页Fragment的监听事件
     */
    public interface OnTabSelectListener {
        /**
         * Called after selectTab returns, including when the same tab is selected again.
         */
        void onTabSelected(TabHolder tabHolder);
    }
}
