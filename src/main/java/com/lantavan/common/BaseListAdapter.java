/*
 * RecyclerView adapter base that holds a caller-owned list, reports 0 items while the list is
 * null, and replaces the list reference with a full refresh in setItems.
 */
package com.lantavan.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.List;

/**
 * 列表数据适配器基类
 */
public abstract class BaseListAdapter<E, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<E> items;
    protected boolean isLoading = false;

    public BaseListAdapter(Context context, List<E> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    public void setItems(List<E> items) {
        this.items = items;
        // notifyDataSetChanged redraws every row, because the new list is not compared with the
        // old one.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public E getItem(int position) {
        // Positions at or beyond the list size return null instead of throwing; items must be
        // non-null here.
        if (position < items.size()) {
            return items.get(position);
        }

        return null;
    }
}
