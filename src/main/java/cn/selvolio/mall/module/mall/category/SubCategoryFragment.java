/*
 * Shows the goods of one first-level Category split by its second-level categories. initData reads
 * the Category from the arguments, and loadSubCategories fetches its subs. The result decides the
 * pager: with no subs there is one untitled page with show_all true. Otherwise an extra first tab
 * carrying the parent's id with show_all true goes before the subs, which get show_all false.
 * Pages are GoodsListFragment instances held by the child fragment manager, and the destroyed flag
 * keeps a late response from touching views.
 */
package cn.selvolio.mall.module.mall.category;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Category;
import cn.selvolio.mall.entity.Resp;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.view.PagerSlidingTabStrip;

import java.util.List;

public class SubCategoryFragment extends BaseFragment {
  private PagerSlidingTabStrip tabStrip;
  private ViewPager viewPager;

  private MallRepository apiService;
  private Resp.CategorySubListResponse subResponse;

  /**
   * The child manager is used because these pages sit inside a page of the outer category pager;
   * it is also checked for destruction before a late result is applied.
   */
  private FragmentManager fragmentManager;
  private Category category;
  private boolean destroyed;

  /**
   * The Category goes in through putSerializable under "category" and is read back in initData.
   */
  public static final SubCategoryFragment newInstance(Category category){
    SubCategoryFragment fragment = new SubCategoryFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("category", category);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_sub_category, null);
  }

  @Override protected void initView() {
    tabStrip = (PagerSlidingTabStrip) findView(R.id.tab_category_subs);
    viewPager = (ViewPager) findView(R.id.pager_goods);
  }

  @Override protected void initData(Bundle savedInstanceState) {
    apiService = MallRepository.getInstance();
    subResponse = new Resp.CategorySubListResponse();
    fragmentManager = getChildFragmentManager();
    if(getArguments() != null){
      category = (Category) getArguments().getSerializable("category");
      // A missing category leaves the fragment without tabs or pages and sends no request.
      if(category == null) return;
      loadSubCategories();
    }
  }

  private void loadSubCategories(){
    apiService.loadSecondClassify(category.id,
      new StatusCallback<Resp.CategorySubListResponse>(this){
        @Override public void onSuccess(Resp.CategorySubListResponse t) {
          super.onSuccess(t);
          // The response can arrive after the fragment is removed or its view destroyed. destroyed
          // is set in onDestroyView and cleared when the kept view is shown again, so late results
          // touch no views.
          if(isRemoving() || isDetached() || fragmentManager.isDestroyed() || destroyed) return;
          subResponse.refresh(0, t);
          final List<Category.Sub> subs = subResponse.getList();
          // With no subs, the tab strip is hidden and the single page shows the whole category,
          // keyed by the parent's id.
          if(subs.isEmpty()){
            tabStrip.setVisibility(View.GONE);
            viewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
              @Override public Fragment getItem(int position) {
                return GoodsListFragment.newInstance(category.id, category.sub_image, true);
              }

              @Override public int getCount() {
                return 1;
              }
            });
          }else {
            // Example: subs A and B become three tabs. The all entry comes first, with the
            // parent's id and show_all true, then A and B with show_all false.
            Category.Sub all = new Category.Sub();
            all.id = category.id;
            all.name = "全部";
            subs.add(0, all);
            viewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
              @Override public Fragment getItem(int position) {
                return position == 0 ? GoodsListFragment.newInstance(subs.get(position).id, category.sub_image, true) :
                  GoodsListFragment.newInstance(subs.get(position).id, category.sub_image, false);
              }

              @Override public int getCount() {
                return subs.size();
              }

              @Nullable @Override public CharSequence getPageTitle(int position) {
                return subs.get(position).name;
              }
            });

            // Bound after setAdapter so the strip can read the titles from getPageTitle.
            tabStrip.setViewPager(viewPager);
          }
        }

        // The retry repeats the request for the same category.
        @Override public void onRetry() {
          super.onRetry();
          loadSubCategories();
        }
      });
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    destroyed = false;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    destroyed = true;
  }
}
