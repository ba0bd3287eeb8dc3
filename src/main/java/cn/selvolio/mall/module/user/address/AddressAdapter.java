/*
 * Renders a list of Address entries as RecyclerView rows showing name, detail, mobile and a
 * recipient label whose suffix comes from the gender code. The selectable flag given to the
 * constructor is passed to every view holder. Each row then shows either the selection check box
 * or the edit icon, never both. Tapping the edit icon opens EditAddressActivity with that row's
 * address id.
 */
package cn.selvolio.mall.module.user.address;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.Address;

import com.lantavan.common.BaseListAdapter;

import java.util.List;

public class AddressAdapter extends BaseListAdapter {

    /**
     * Set only in the constructor and read only when holders are created, so it fixes the row
     * style for the adapter's whole life.
     */
    private boolean selectable;

    public AddressAdapter(Context context, List<Address> items, boolean selectable) {
        super(context, items);
        this.selectable = selectable;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder is built by newViewHolder as an AddressViewHolder.
        bindItem((AddressViewHolder) holder, position);
    }

	public void bindItem(@NonNull AddressViewHolder holder, int position) {
        final Address address = (Address) getItem(position);
        holder.titleView.setText(address.name);
        holder.descView.setText(address.detail);
        holder.mobileView.setText(address.mobile);
        // Only the gender string "1" gives the " 先生" suffix; any other value, null included, gives
        // " 女士".
        holder.nicknameView.setText(address.user_name + ("1".equals(address.gender) ? " 先生" : " 女士"));
        // The listener is rebound on every bind and captures this position's address, so a
        // recycled row opens the id it now shows, not the one it showed before.
        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, EditAddressActivity.class)
                        .putExtra("id", address.id));
            }
        });
        // Set on every bind so a recycled row does not keep the tick of the address it showed
        // earlier.
        holder.selectBox.setChecked(address.checked);
    }

    @NonNull
	public AddressViewHolder newViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new AddressViewHolder(inflater.inflate(R.layout.item_address, parent, false), selectable);
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {
        public CheckBox selectBox;
        public TextView titleView, descView, nicknameView, mobileView;
        public ImageView editIcon;

        public AddressViewHolder(View view, boolean selectable) {
            super(view);
            selectBox = (CheckBox) view.findViewById(R.id.cb_address_select);
            titleView = (TextView) view.findViewById(R.id.tv_address_title);
            descView = (TextView) view.findViewById(R.id.tv_address_desc);
            nicknameView = (TextView) view.findViewById(R.id.tv_address_nickname);
            mobileView = (TextView) view.findViewById(R.id.tv_address_mobile);
            editIcon = (ImageView) view.findViewById(R.id.iv_address_edit);

            // Visibility is decided once per holder here, not per bind, which is why selectable
            // cannot change after holders exist.
            if (selectable) {
                selectBox.setVisibility(View.VISIBLE);
                editIcon.setVisibility(View.GONE);
            } else {
                selectBox.setVisibility(View.GONE);
                editIcon.setVisibility(View.VISIBLE);
            }
        }
    }

}
