/*
 * Displays addresses in a RecyclerView, one row per Address from the item_select_address layout,
 * with the name as title and the address text as description. onCreateViewHolder and
 * onBindViewHolder hand off to public helpers, and AddressViewHolder is public and static, so a
 * holder can also wrap a view inflated elsewhere and be bound by hand.
 */
package cn.selvolio.mall.module.user.address.select;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.Address;
import com.lantavan.common.BaseListAdapter;

import java.util.List;

public class AddressAdapter extends BaseListAdapter {


    public AddressAdapter(Context context, List items) {
        super(context, items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAddressHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindAddress((AddressViewHolder) viewHolder, position);
    }

    public void bindAddress(@NonNull AddressViewHolder viewHolder, int position) {
        // getItem is cast to Address, so the list given to the constructor must hold only Address
        // objects or binding throws ClassCastException.
        Address address = (Address) getItem(position);
        viewHolder.bind(address);
    }

    @NonNull
    public AddressViewHolder createAddressHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddressViewHolder(inflater.inflate(R.layout.item_select_address, parent, false));
    }


    /**
     * Looks up both text views once when the holder is created, so bind only sets text and can be
     * called again on the same holder for each new address.
     */
    public static class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_address_title);
            descView = itemView.findViewById(R.id.tv_address_desc);
        }

        public void bind(Address item) {
            titleView.setText(item.name);
            descView.setText(item.address);
        }
    }
}
