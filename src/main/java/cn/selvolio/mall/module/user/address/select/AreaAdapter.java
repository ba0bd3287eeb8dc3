/*
 * Lists areas grouped under initial-letter headers and maps each initial to the position of its
 * header row for jumping. Rows whose Area has is_title set show the initial above the name, and
 * others hide it. positionOfInitial reads the map, which is built once from the list passed to the
 * constructor.
 */
package cn.selvolio.mall.module.user.address.select;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.Area;
import com.lantavan.common.BaseListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaAdapter extends BaseListAdapter {

    /**
     * Keyed by initial, valued by the adapter position of that initial's title row; with duplicate
     * title initials the later position wins, since put overwrites.
     */
    private Map<String, Integer> initialPositions = new HashMap<>();

    public AreaAdapter(Context context, List items) {
        super(context, items);
        for (int i = 0; i < items.size(); i++) {
            Area item = (Area) items.get(i);
            if (item.is_title) {
                initialPositions.put(item.initial, i);
            }
        }
    }

    /**
     * Returns -1 for any initial without a title row, e.g. a letter with no areas, so callers must
     * check before scrolling.
     */
    public int positionOfInitial(String initial) {
        if (initialPositions.containsKey(initial)) {
            return initialPositions.get(initial);
        }
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAreaHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindArea((AreaViewHolder) viewHolder, position);
    }

    public void bindArea(@NonNull AreaViewHolder viewHolder, int position) {
        Area item = (Area) getItem(position);
        viewHolder.nameView.setText(item.name);
        if (item.is_title) {
            viewHolder.initialView.setVisibility(View.VISIBLE);
            viewHolder.initialView.setText(item.initial);
        }
        else {
            viewHolder.initialView.setVisibility(View.GONE);

        }
    }

    @NonNull
    public AreaViewHolder createAreaHolder(@NonNull ViewGroup parent, int viewType) {
        return new AreaViewHolder(inflater.inflate(R.layout.item_area, parent, false));
    }


    public static class AreaViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView initialView;

        public AreaViewHolder(View itemView) {
            super(itemView);
            initialView = itemView.findViewById(R.id.tv_initial);
            nameView = itemView.findViewById(R.id.tv_area_name);
        }


    }
}
