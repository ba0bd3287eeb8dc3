/*
 * Shows the members of one team as a strip of round avatars. The RecyclerView overrides only
 * forward to createAvatarHolder and bindAvatar, which build and fill each cell. Items come from
 * the base adapter's list and must be MyGroupDetail.MemberDtos, because bindAvatar casts them. The
 * first item is tagged as the team owner, and every member whose me flag is set gets the member
 * tag.
 */
package cn.selvolio.mall.module.group.mine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.MyGroupDetail;

import com.lantavan.common.BaseListAdapter;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.view.CircleImageView;

import java.util.List;

public class GroupAvatarAdapter extends BaseListAdapter {

    /**
     * Created once in the constructor from the given context and reused for every bound cell.
     */
    private ImageLoader imageLoader;

    public GroupAvatarAdapter(Context context, List items) {
        super(context, items);
        imageLoader = new ImageLoader(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAvatarHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindAvatar((AvatarViewHolder) holder, position);
    }

    @NonNull
    public AvatarViewHolder createAvatarHolder(@NonNull ViewGroup parent, int viewType) {
        return new AvatarViewHolder(inflater.inflate(R.layout.item_group_avatar, null));
    }

    public void bindAvatar(@NonNull AvatarViewHolder holder, int position) {
        // A list element of any other type fails here with a ClassCastException.
        MyGroupDetail.MemberDtos member = (MyGroupDetail.MemberDtos) getItem(position);
        imageLoader.loadImageWithDefault(holder.avatarView, member.avatar, ImageLoader.ImageSize.SMALL,
                R.mipmap.ic_user_default);
        // Both tags have their visibility set on every bind because holders are recycled; a tag
        // shown for an earlier item would otherwise stay visible.
        holder.memberText.setVisibility(member.me ? View.VISIBLE : View.GONE);
        // The owner tag depends only on position, not on a field of the member: only the item at
        // index 0 shows it.
        holder.ownerText.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the avatar and the two tag views once per inflated cell, so binding does not search
     * the view tree again.
     */
    public static class AvatarViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatarView;
        public TextView ownerText;
        public TextView memberText;

        public AvatarViewHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.iv_avatar);
            ownerText = view.findViewById(R.id.tv_team_owner);
            memberText = view.findViewById(R.id.tv_team_member);
        }
    }
}
