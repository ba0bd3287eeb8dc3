/*
 * Shows shopping-cart items as rows and turns row clicks into cart edits. bindItem fills each
 * CartViewHolder from a CartItem and wires the checkbox, delete, add and minus buttons. The last
 * three all go through changeQuantity, which calls MallRepository and, on success, writes the new
 * count back into the same CartItem and row. Selection lives in each item's selected flag. Every
 * change that can alter the total (checkbox, setItems, selectAll, a successful quantity update)
 * reports getSelectedTotal to the optional listener, and items whose oprationHidden() is true
 * never count toward the total or the selected list.
 */
package cn.selvolio.mall.module.mall.cart;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.CartCount;
import cn.selvolio.mall.entity.CartItem;
import cn.selvolio.mall.util.PriceFormat;

import com.alibaba.fastjson.JSON;
import com.lantavan.common.BaseListAdapter;
import com.lantavan.common.entity.BaseResponse;
import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CartAdapter extends BaseListAdapter {
  /**
   * Optional; every call site checks for null, so with no listener set, totals are simply not
   * reported.
   */
  private OnSelectionChangedListener listener;
  private ImageLoader imageLoader;
  private MallRepository apiService;

  /**
   * Holds the views of one R.layout.item_cart row: the section header, the main goods line with
   * its controls, and the ext block for an attached item.
   */
  static class CartViewHolder extends RecyclerView.ViewHolder {
    public TextView headerNotice;
    public View headerDivider;

    public CheckBox checkBox;
    public ImageView coverImage;
    public TextView deleteButton;
    public TextView goodsName;
    public TextView goodsDesc;
    public TextView salePrice;
    public TextView limitText;
    public ImageView addButton;
    public TextView countText;
    public ImageView minusButton;
    public View floatBg;

    public TextView extTypeText;
    public ImageView extCover;
    public TextView extSkuCount;
    public TextView extSkuName;
    public LinearLayout extLayout;
    public TextView singlePrice;
    public TextView extSkuDesc;

    public CartViewHolder(View itemView) {
      super(itemView);

      headerNotice = (TextView) itemView.findViewById(R.id.tv_header_notice);
      headerDivider = itemView.findViewById(R.id.tv_header_divider);
      checkBox = (CheckBox) itemView.findViewById(R.id.cb_goods);
      coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
      deleteButton = (TextView) itemView.findViewById(R.id.tv_delete);
      goodsName = (TextView) itemView.findViewById(R.id.tv_goods_name);
      goodsDesc = (TextView) itemView.findViewById(R.id.tv_goods_desc);
      salePrice = (TextView) itemView.findViewById(R.id.tv_goods_sale_price);
      limitText = (TextView) itemView.findViewById(R.id.tv_limit);
      addButton = (ImageView) itemView.findViewById(R.id.iv_add_goods);
      countText = (TextView) itemView.findViewById(R.id.tv_count);
      minusButton = (ImageView) itemView.findViewById(R.id.iv_minus_goods);
      floatBg = itemView.findViewById(R.id.view_float_bg);
      extTypeText = (TextView) itemView.findViewById(R.id.tv_ext_type);
      extCover = (ImageView) itemView.findViewById(R.id.iv_ext_cover);
      extSkuCount = (TextView) itemView.findViewById(R.id.tv_ext_sku_count);
      extSkuName = (TextView) itemView.findViewById(R.id.tv_ext_sku_name);
      extLayout = (LinearLayout) itemView.findViewById(R.id.layout_ext);
      singlePrice = (TextView) itemView.findViewById(R.id.tv_single_price);
      extSkuDesc = (TextView) itemView.findViewById(R.id.tv_ext_sku_desc);
    }
  }

  /**
   * The context is later cast to Activity in changeQuantity, so the adapter must be built with an
   * Activity.
   */
  public CartAdapter(Context context, List<CartItem> items) {
    super(context, items);
    imageLoader = new ImageLoader(context);
    apiService = MallRepository.getInstance();
  }

  /**
   * viewType is ignored; every row uses the same cart layout.
   */
  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
    // The cast holds because createItemHolder only ever builds CartViewHolder.
    bindItem((CartViewHolder) viewHolder, position);
  }

  public void bindItem(@NonNull final CartViewHolder viewHolder, int position) {
    final CartItem item = (CartItem) getItem(position);
    // header 0 hides the notice; 1 shows the coupon notice in tc6; any other value shows the
    // unavailable-goods notice in tc3.
    if(item.header == 0){
      viewHolder.headerNotice.setVisibility(View.GONE);
      viewHolder.headerDivider.setVisibility(View.GONE);
    }else {
      viewHolder.headerNotice.setVisibility(View.VISIBLE);
      viewHolder.headerDivider.setVisibility(View.VISIBLE);
      if(item.header == 1){
        viewHolder.headerNotice.setText("—— 部分商品不可使用优惠券 ——");
        viewHolder.headerNotice.setTextColor(context.getResources().getColor(R.color.tc6));
      }else {
        viewHolder.headerNotice.setText("—— 因配送范围、库存等原因失效的商品 ——");
        viewHolder.headerNotice.setTextColor(context.getResources().getColor(R.color.tc3));
      }
    }
    //商品信息
    imageLoader.loadImage(viewHolder.coverImage, item.image, ImageLoader.ImageSize.SMALL);
    viewHolder.goodsName.setText(item.sku_name);
    viewHolder.goodsDesc.setText(item.pack_form);
    viewHolder.salePrice.setText("￥" + PriceFormat.centsToYuan(item.getRealPrice()));
    // The overlay is shown exactly when the item is inoperable, matching the hidden controls
    // below.
    viewHolder.floatBg.setVisibility(item.oprationHidden() ? View.VISIBLE : View.GONE);
    // Priority of the limit line: sold out wins, then the status text of an inoperable item, then
    // the purchase limit. A limit_count of 0 hides the line with INVISIBLE, not GONE, so the row
    // keeps its height; a limit_count of 2 shows the limit text with 2.
    if(item.sellout()){
      //库存不足
      viewHolder.limitText.setText("库存不足");
      viewHolder.limitText.setVisibility(View.VISIBLE);
    }else {
      if(item.oprationHidden()){
        viewHolder.limitText.setText(item.getStatusString());
        viewHolder.limitText.setVisibility(View.VISIBLE);
      }else {
        if(item.limit_count == 0){
          viewHolder.limitText.setVisibility(View.INVISIBLE);
        }else {
          viewHolder.limitText.setText("限购" + item.limit_count + "件");
          viewHolder.limitText.setVisibility(View.VISIBLE);
        }
      }
    }

    // Only operable rows get their checkbox state refreshed; inoperable rows still get the
    // listeners below, but their controls are invisible.
    if(item.oprationHidden()){
      //已失效，操作按钮都隐藏
      viewHolder.checkBox.setVisibility(View.INVISIBLE);
      viewHolder.countText.setVisibility(View.INVISIBLE);
      viewHolder.addButton.setVisibility(View.INVISIBLE);
      viewHolder.minusButton.setVisibility(View.INVISIBLE);
    }else {
      viewHolder.checkBox.setVisibility(View.VISIBLE);
      viewHolder.countText.setVisibility(View.VISIBLE);
      viewHolder.addButton.setVisibility(View.VISIBLE);
      viewHolder.minusButton.setVisibility(View.VISIBLE);
      viewHolder.checkBox.setChecked(item.selected);
    }
    // Toggling only flips the item's flag and recomputes the total; nothing is sent to the server
    // and the row is not rebound.
    viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        item.selected = !item.selected;
        if(listener != null) listener.onTotalChanged(getSelectedTotal());
      }
    });
    //删除
    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Quantity 0 routes to the delete confirmation in changeQuantity.
        changeQuantity(item, viewHolder, 0);
      }
    });

    //购买数量
    viewHolder.countText.setText(item.count + "");
    // Both buttons request item.count plus or minus one, read at click time. Minus on a count of 1
    // asks for 0 and so becomes the delete confirmation; the shown count changes only after the
    // server accepts.
    viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        changeQuantity(item, viewHolder, item.count+1);
      }
    });
    viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        changeQuantity(item, viewHolder, item.count-1);
      }
    });

    //附加商品
    if(item.ext != null && !item.oprationHidden()){
      viewHolder.extLayout.setVisibility(View.VISIBLE);
      imageLoader.loadImage(viewHolder.extCover, item.ext.image, ImageLoader.ImageSize.SMALL);
      viewHolder.extSkuCount.setText("x" + item.ext.count);
      viewHolder.extSkuName.setText(item.ext.sku_name);
      viewHolder.extSkuDesc.setText(item.ext.pack_form);
      viewHolder.extTypeText.setText("DOUBLE".equals(item.promotion_type) ? "赠品" : "");
    }else {
      viewHolder.extLayout.setVisibility(View.GONE);
    }

    // Any non-empty promotion_type shows getPromotionStr(); null or empty hides the line.
    if(TextUtils.isEmpty(item.promotion_type)){
      viewHolder.singlePrice.setVisibility(View.GONE);
    }else {
      viewHolder.singlePrice.setVisibility(View.VISIBLE);
      viewHolder.singlePrice.setText(item.getPromotionStr());
    }
  }

  public void setOnSelectionChangedListener(OnSelectionChangedListener listener){
    this.listener = listener;
  }

  /**
   * Every list replacement reports a fresh total, so callers need not recompute it after loading.
   */
  @Override public void setItems(List items) {
    super.setItems(items);
    if(listener != null) listener.onTotalChanged(getSelectedTotal());
  }

  /**
   * Sets the flag on every item, inoperable ones included, then passes the same list back to
   * setItems to redraw and report the total; inoperable items still stay out of the total.
   */
  public void selectAll(boolean isSelected){
    for(CartItem item: (List<CartItem>) items){
      item.selected = isSelected;
    }
    setItems(items);
  }

  @NonNull
  public CartViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
    return new CartViewHolder(inflater.inflate(R.layout.item_cart, parent, false));
  }

  /**
   * Sums price times count over selected, operable items, in the unit PriceFormat.centsToYuan
   * takes. For SECONDHALF every second unit costs half, using integer division: price 999, count 3
   * gives 999*3 - 499*1 = 2498; count 1 gives 999.
   */
  public int getSelectedTotal(){
    int total = 0;
    for(CartItem item: (List<CartItem>) items){
      if(item.selected && !item.oprationHidden()){
        total += "SECONDHALF".equals(item.promotion_type) ?
          (item.getRealPrice() * item.count - item.getRealPrice()/2 * (item.count/2)) : item.getRealPrice() * item.count;
      }
    }
    return total;
  }

  /**
   * Uses the same filter as getSelectedTotal, so the list matches the reported total. It is a new
   * list holding the adapter's own item objects.
   */
  public List<CartItem> getSelectedItems(){
    List<CartItem> skus = new ArrayList<>();
    for(CartItem item: (List<CartItem>) items){
      if(item.selected && !item.oprationHidden()) skus.add(item);
    }
    return skus;
  }

  /**
   * Receives the total computed by getSelectedTotal.
   */
  public interface OnSelectionChangedListener{
    void onTotalChanged(int total);
  }

  /**
   * Quantity 0 deletes after confirmation through removeFromCart. Any other value goes to
   * updateCartCount, and the row changes only on success.
   */
  private void changeQuantity(final CartItem item, final CartViewHolder viewHolder, final int quantity){
    if(quantity == 0){
      UiUtils.showConfirmDialog(context, "确定删除该商品么?", new View.OnClickListener() {
        @Override public void onClick(View view) {
          apiService.removeFromCart(item.id, new ActivityCallback((Activity) context));
        }
      });
    }else {
      apiService.updateCartCount(item.id, quantity, new ActivityCallback<CartCount>((Activity) context){
        // True only for codes 1002 and 1003 when the server's available_count differs from the
        // count the row already holds (item.count, not the requested quantity). Example: a row at
        // 5 with 3 available gets a dialog; a row at 3 with 3 available gets none.
        private boolean needsConfirm(BaseResponse response, int userCount, int availableCount){
          if(response == null) return false;
          if((response.code == 1003 || response.code == 1002) && userCount != availableCount){
            return true;
          }else {
            return false;
          }
        }

        // Runs only after the server accepts, so the item and row show the last accepted count. A
        // DOUBLE attachment follows the main count one for one.
        @Override public void onSuccess(CartCount t) {
          super.onSuccess(t);
          item.count = quantity;
          viewHolder.countText.setText(item.count + "");
          if(item.ext != null && "DOUBLE".equals(item.promotion_type)){
            item.ext.count = quantity;
            viewHolder.extSkuCount.setText("x" + quantity);
          }

          if(item.status == 3){
            item.status = 0;
            viewHolder.limitText.setVisibility(View.INVISIBLE);
          }
          // Recomputed even if this item is unselected; getSelectedTotal then simply leaves it
          // out.
          if(listener != null) listener.onTotalChanged(getSelectedTotal());
        }

        @Override public void onResponse(BaseResponse response) {
          // The body is parsed before super.onResponse. Code 1002 gets the stock wording and 1003
          // the purchase-limit wording. Accepting resubmits available_count, and an
          // available_count of 0 turns into the delete confirmation. An answer without data asks
          // nothing.
          final CartCount cartCount = response.data == null ? null : JSON.parseObject(response.data.toString(), CartCount.class);
          super.onResponse(response);
          // Example: code 1003 with available_count 2 while the row holds 4 offers 2, and
          // accepting calls changeQuantity again with 2.
          if(cartCount != null && needsConfirm(response, item.count, cartCount.available_count)){
            String desc;
            if(response.code == 1002) desc = "该商品库存还有%d件,是否修改至%d件";
            else desc = "该商品限购%d件,是否修改至%d件";
            String message = String.format(desc, cartCount.available_count, cartCount.available_count);
            UiUtils.showConfirmDialog(context, message, new View.OnClickListener() {
              @Override public void onClick(View view) {
                changeQuantity(item, viewHolder, cartCount.available_count);
              }
            });
          }
        }

        // Suppresses the toast when a confirmation dialog replaces it. baseResponse here is the
        // callback's inherited field, not a parameter; null, or an answer without data, falls back
        // to the default.
        @Override public boolean shouldShowToast() {
          if(baseResponse == null || baseResponse.data == null) return super.shouldShowToast();
          CartCount cartCount = JSON.parseObject(baseResponse.data.toString(), CartCount.class);
          // Repeats the parse from onResponse because this hook gets no argument, so the toast is
          // hidden exactly when needsConfirm opens the dialog.
          return !needsConfirm(baseResponse, item.count, cartCount.available_count);
        }
      });
    }
  }
}
