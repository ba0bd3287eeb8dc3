/*
 * Lists categories with one row highlighted. Selection is stored in each Category's isSelected
 * flag. selectItem clears all the flags, sets the one at the position and redraws every row, and
 * bindItem turns the flag into a visible marker and the bc1 background, or bc2 when unselected.
 */
package cn.selvolio.mall.module.mall.category;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.Category;

import com.lantavan.common.BaseListAdapter;

import java.util.List;

public class CategoryAdapter extends BaseListAdapter {
  public CategoryAdapter(Context context, List<Category> items) {
    super(context, items);
  }

  /**
   * viewType is ignored; all rows share item_category, so the cast in onBindViewHolder holds.
   */
  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
    bindItem((CategoryViewHolder) viewHolder, position);
  }

  public void bindItem(@NonNull CategoryViewHolder viewHolder, int position) {
    Category category = (Category) getItem(position);

    viewHolder.titleView
      .setText(category.name);
    viewHolder.flagView.setVisibility(category.isSelected ? View.VISIBLE : View.GONE);
    viewHolder.titleView.setBackgroundColor(context.getResources().getColor(category.isSelected ? R.color.bc1 : R.color.bc2));
  }

  @NonNull
  public CategoryViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
    return new CategoryViewHolder(inflater.inflate(R.layout.item_category, parent, false));
  }

  static class CategoryViewHolder extends RecyclerView.ViewHolder {
    public View flagView;
    public TextView titleView;

    public CategoryViewHolder(View itemView) {
      super(itemView);

      flagView = itemView.findViewById(R.id.view_flag);
      titleView = (TextView) itemView.findViewById(R.id.tv_title);
    }
  }

  /**
   * A null or empty list returns before getItem is reached. The highlight lives on the Category
   * objects, and notifyDataSetChanged redraws both the old and the new row.
   */
  public void selectItem(int position){
    if(items == null || items.isEmpty()) return;
    for(Category category: (List<Category>) items){
      category.isSelected = false;
    }

    Category category = (Category) getItem(position);
    category.isSelected = true;
    notifyDataSetChanged();
  }
}
