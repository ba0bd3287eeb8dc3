/*
 * Shows the goods of one category as a list under a header image, driven entirely by its
 * arguments. newInstance stores id, image and show_all, and loadGoods reads them back, shows or
 * hides the header image, and requests the goods through MallRepository. The first non-empty
 * result creates a GoodsAdapter and later ones replace its items; the StatusCallback retry runs
 * loadGoods again.
 */
package cn.selvolio.mall.module.mall.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.module.mall.GoodsAdapter;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.view.BaseRecyclerView;

public class GoodsListFragment extends BaseFragment implements View.OnClickListener {
  private BaseRecyclerView recycler;
  private ImageView categoryImage;

  private GoodsAdapter goodsAdapter;
  private Resp.GoodsListResponse response;

  private ImageLoader imageLoader;

  /**
   * showAll is stored under "show_all" and passed unchanged to loadClassifyGoods.
   */
  public static final GoodsListFragment newInstance(String id, String img, boolean showAll){
    GoodsListFragment goodsListFragment = new GoodsListFragment();
    Bundle bundle = new Bundle();
    bundle.putString("id", id);
    bundle.putString("image", img);
    bundle.putBoolean("show_all", showAll);
    goodsListFragment.setArguments(bundle);
    return goodsListFragment;
  }

  @Override protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_goods_list, null);
  }

  @Override protected void initView() {
    recycler = (BaseRecyclerView) findView(R.id.recycler_goods);
    // The header is inflated without a parent and handed to the list. categoryImage must exist
    // before loadGoods runs from initData.
    View headerView = LayoutInflater.from(activity).inflate(R.layout.layout_category_header, null);
    recycler.setHeaderView(headerView);
    categoryImage = (ImageView) headerView.findViewById(R.id.iv_category_img);
    categoryImage.setOnClickListener(this);
  }

  @Override protected void initData(Bundle savedInstanceState) {
    // Created before loadGoods because onSuccess refreshes it in place.
    response = new Resp.GoodsListResponse();
    imageLoader = new ImageLoader(activity);
    loadGoods();
  }

  private void loadGoods() {
    // Without arguments nothing is requested and the header image stays as inflated.
    if(getArguments() == null) return;
    String id = getArguments().getString("id");
    String img = getArguments().getString("image");
    boolean showAll = getArguments().getBoolean("show_all");
    // A null or empty image hides the header image rather than loading nothing into it.
    if(TextUtils.isEmpty(img)){
      categoryImage.setVisibility(View.GONE);
    }else {
      imageLoader.loadImage(categoryImage, img, ImageLoader.ImageSize.LARGE);
      categoryImage.setVisibility(View.VISIBLE);
    }

    MallRepository.getInstance().loadClassifyGoods(id, showAll, new StatusCallback<Resp.GoodsListResponse>(this){
      @Override public void onSuccess(Resp.GoodsListResponse t) {
        super.onSuccess(t);
        response.refresh(0, t);
        // An empty result shows the loading view with the no-goods message and keeps any previous
        // adapter.
        if(response.isListEmpty()){
          showLoading(true, "该分类下暂无商品");
        }else {
          if(goodsAdapter == null){
            goodsAdapter = new GoodsAdapter(activity, response.getList());
            recycler.setAdapter(goodsAdapter);
          }else {
            goodsAdapter.setItems(response.getList());
          }
        }
      }

      @Override public void onRetry() {
        super.onRetry();
        loadGoods();
      }
    });
  }

  @Override public void onClick(View v) {
    switch (v.getId()){
    }
  }
}
