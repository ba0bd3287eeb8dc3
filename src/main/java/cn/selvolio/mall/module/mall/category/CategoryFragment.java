/*
 * Shows first-level categories in a side list beside a vertical pager with one SubCategoryFragment
 * page per category, and keeps the two in step. A row click moves the pager without animation, and
 * a page change highlights and scrolls to the matching row. Categories load through MallRepository
 * into response and are shown by showCategories. A category id given through setCategoryId is
 * applied at once if the pager already has an adapter, and otherwise after the next load. A
 * MerchantChangeEvent reloads the list; the EventBus registration made in initData is undone in
 * onDestroyView.
 */
package cn.selvolio.mall.module.mall.category;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Category;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.entity.event.MerchantChangeEvent;
import cn.selvolio.mall.view.VerticalViewPager;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.view.BaseRecyclerView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CategoryFragment extends BaseFragment {
  private BaseRecyclerView categoryList;
  private VerticalViewPager goodsPager;

  private MallRepository apiService;

  /**
   * selectCategory searches this list, and it is the list the adapter and pager were built from,
   * so its indexes match the pages.
   */
  private Resp.CategoryListResponse response;
  private CategoryAdapter adapter;
  /**
   * Kept so that an id set before the categories arrive is still applied by showCategories.
   */
  private String selectedCategoryId;

  @Override protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_category, null);
  }

  @Override protected void initView() {
    categoryList = (BaseRecyclerView) findView(R.id.recycler_category);
    goodsPager = (VerticalViewPager) findView(R.id.pager_goods);
    // When the page changes, setCurrentItem also fires onPageSelected, which selects the same row
    // again and scrolls to it.
    categoryList.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
      @Override public void onItemClick(RecyclerView parent, View view, int position, long id) {
        if (adapter != null) {
          adapter.selectItem(position);
          goodsPager.setCurrentItem(position, false);
        }
      }
    });

    goodsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override public void onPageSelected(int position) {
        if (adapter != null) {
          adapter.selectItem(position);
          categoryList.smoothScrollToPosition(position);
        }
      }

      @Override public void onPageScrollStateChanged(int state) {

      }
    });
  }

  public void setCategoryId(String categoryId){
    selectedCategoryId = categoryId;
    if(goodsPager.getAdapter() != null){
      selectCategory(categoryId);
    }
  }

  @Override protected void initData(Bundle savedInstanceState) {
    EventBus.getDefault().register(this);
    apiService = MallRepository.getInstance();
    response = new Resp.CategoryListResponse();

    loadCategories(0);
  }

  /**
   * stateMode is 0 for the first load and for retries, and 1 for the merchant-change reload; it is
   * handed to StatusCallback unchanged.
   */
  private void loadCategories(int stateMode){
    apiService.loadFirstClassify(new StatusCallback<Resp.CategoryListResponse>(this, stateMode){
      @Override public void onSuccess(Resp.CategoryListResponse t) {
        super.onSuccess(t);
        response.refresh(0, t);
        // An empty result shows the loading state and leaves any current list and pages as they
        // were.
        if(response.isListEmpty()){
          showLoading(true);
        }else {
          showCategories(response.getList());
        }
      }

      @Override public void onRetry() {
        super.onRetry();
        loadCategories(0);
      }
    });
  }

  /**
   * The adapter is reused across loads, but the pager adapter is replaced each time, so the pages
   * are rebuilt from the new list. Row 0 is highlighted first. A stored id then moves the pager:
   * an id matching the third category selects page 2, and onPageSelected highlights row 2.
   */
  private void showCategories(final List<Category> categories){
    if(adapter == null){
      adapter = new CategoryAdapter(activity, categories);
      categoryList.setAdapter(adapter);
    }else {
      adapter.setItems(categories);
    }
    adapter.selectItem(0);

    goodsPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
      @Override public Fragment getItem(int position) {
        return SubCategoryFragment.newInstance(categories.get(position));
      }

      @Override public int getCount() {
        return categories.size();
      }
    });
    selectCategory(selectedCategoryId);
  }

  /**
   * A null or empty id does nothing. Otherwise the first category with an equal id wins, and an id
   * not in the list leaves the current page.
   */
  private void selectCategory(String id){
    if(TextUtils.isEmpty(id)) return;
    for(int i=0; i<response.getList().size(); i++){
      Category category = response.getList().get(i);
      if(category.id.equals(id)){
        goodsPager.setCurrentItem(i, false);
        break;
      }
    }
  }

  /**
   * EventBus delivers MerchantChangeEvent here. The reload rebuilds the pages and applies the
   * stored id again.
   */
  public void onEvent(MerchantChangeEvent event){
    loadCategories(1);
  }

  @Override public void onDestroyView() {
    EventBus.getDefault().unregister(this);
    super.onDestroyView();
  }
}
