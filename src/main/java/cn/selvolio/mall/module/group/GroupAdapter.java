/*
 * Shows group-buying teams as RecyclerView rows, each with the leader's avatar and name, a notice,
 * a progress bar of joined members and a join button. The adapter only inflates item_group and
 * hands each GroupItem to GroupViewHolder.bind. MerchandiseDetailActivity also builds and binds
 * that holder directly, outside any adapter. A join click first asks OrderRepository to precheck
 * an order for the product id, and opens the group order screen only when the answer is true.
 */
package cn.selvolio.mall.module.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.OrderRepository;
import cn.selvolio.mall.entity.GroupItem;
import cn.selvolio.mall.module.group.order.GroupOrderActivity;
import cn.selvolio.mall.module.group.view.GroupProgressView;

import com.lantavan.common.BaseListAdapter;
import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.view.CircleImageView;

import java.util.List;

/**
 * 拼团列表/商品下拼团列表
 */
public class GroupAdapter extends BaseListAdapter {

    /**
     * Product id passed to every row; it is the id sent to the precheck and to the order screen,
     * while the team comes from each item.
     */
    private String groupId;
    private ImageLoader imageLoader = new ImageLoader(context);

    public GroupAdapter(Context context, List<GroupItem> items, String groupId) {
        super(context, items);
        this.groupId = groupId;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((GroupViewHolder) holder, position);
    }

    /**
     * Public so callers can bind without going through onBindViewHolder; the list must hold
     * GroupItem objects or the cast throws.
     */
    public void bindItem(@NonNull GroupViewHolder holder, int position) {
        holder.bind(context, (GroupItem) getItem(position), groupId, imageLoader);
    }

    @NonNull
    public GroupViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
        return new GroupViewHolder(inflater.inflate(R.layout.item_group, parent, false));
    }

    /**
     * Static and package-visible so other screens in this package can build rows from item_group
     * without an adapter.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        public final CircleImageView avatarView;
        public final TextView nameView;
        public final TextView introView;
        public final GroupProgressView progressView;
        public final Button joinButton;

        public GroupViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
            nameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            introView = (TextView) itemView.findViewById(R.id.tv_notice);
            progressView = (GroupProgressView) itemView.findViewById(R.id.progress_group);
            joinButton = (Button) itemView.findViewById(R.id.btn_to_group);
        }

        public void bind(final Context context, final GroupItem item, final String groupId, ImageLoader loader) {
            loader.displayImage(avatarView, item.avatar, R.mipmap.ic_user_default);
            nameView.setText(item.leader_name);
            introView.setText(item.introduce);

            progressView.setMaxProgress(item.max_number);
            progressView.setSteps(item.stage_number);
            progressView.setProgress(item.number);

            // A full team keeps its row but its button is disabled, so no precheck is sent for it.
            joinButton.setEnabled(!item.full);
            // 先判断能否加入团,没有错误才可以提交
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The context is cast to Activity for the callback, so bind must be given an
                	// Activity context.
                	OrderRepository.getInstance().precheckOrder(groupId, new ActivityCallback<Boolean>((Activity)context) {
						@Override
						public void onSuccess(Boolean pass) {
							super.onSuccess(pass);
							// Only a true result opens the order screen; it gets both the product
							// id and this team's id, so the order joins this team.
							if (pass) {
								context.startActivity(new Intent(context, GroupOrderActivity.class)
										                .putExtra("id", groupId)
										                .putExtra("team_id", item.id));
							}
						}
					});
                }
            });
        }
    }
}
