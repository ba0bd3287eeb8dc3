/*
 * Lists home-page categories, each row a HomeCategoryLayout built in code and filled from a
 * HomeData.HomeCategory item. The holder gives every row full width and content height, since a
 * view constructed in code gets no layout params from inflation.
 */
package cn.selvolio.mall.module.main;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.selvolio.mall.entity.HomeData;
import cn.selvolio.mall.module.mall.view.HomeCategoryLayout;

import com.lantavan.common.BaseListAdapter;

import java.util.List;

public class HomeCategoryAdapter extends BaseListAdapter {

    public HomeCategoryAdapter(Context context, List dataList) {
        super(context, dataList);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createCategoryHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindCategory((HomeCategoryViewHolder) viewHolder, position);
    }

    /**
     * Binding is delegated to the row view; the cast holds because createCategoryHolder only
     * creates HomeCategoryLayout rows.
     */
    public void bindCategory(@NonNull HomeCategoryViewHolder holder, int position) {
        ((HomeCategoryLayout) holder.itemView).bindCategory((HomeData.HomeCategory) getItem(position));
    }

    @NonNull
    public HomeCategoryViewHolder createCategoryHolder(@NonNull final ViewGroup viewGroup, int viewType) {
        return new HomeCategoryViewHolder(new HomeCategoryLayout(context));
    }

    public static class HomeCategoryViewHolder extends RecyclerView.ViewHolder {
        public HomeCategoryViewHolder(final View view) {
            super(view);
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
        }
    }
}
