/*
 * A reusable view that shows a group's members and its progress line. setData fills a row with at
 * most five circular avatars and adds a tile that opens a dialog with every member when there are
 * five or more. The inline title and the dialog title both take their text from buildInfoText,
 * which picks a stage template and a rule field that depends on whether the first member is the
 * current user. The view fields are assigned in onFinishInflate, so setData needs the view to have
 * been inflated from XML first.
 */
package cn.selvolio.mall.module.group.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.entity.MyGroupDetail;
import cn.selvolio.mall.module.group.mine.GroupAvatarAdapter;

import com.lantavan.common.util.DeviceUtil;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.CircleImageView;

import java.util.List;

public class GroupAvatarLayout extends RelativeLayout {

	private TextView infoTitle;
	private LinearLayout avatarContent;

	/**
	 * Templates are indexed by stage. Index 0 takes the missing-member count and a rule, and
	 * indexes 1 to 3 take only the rule.
	 */
	private static final String[] stageTemplates = new String[] {"还差%d人第一阶段完成, 可%s", "第一阶段完成, 可%s", "第二阶段完成, 可%s", "第三阶段完成, 可%s"};

	private ImageLoader imageLoader;

	public GroupAvatarLayout(@NonNull Context context) {
		super(context);
		initView();
	}

	public GroupAvatarLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GroupAvatarLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		imageLoader = new ImageLoader(getContext());

		// Inflating with this view as the root attaches the layout's children directly, so
		// onFinishInflate can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_group_avatar, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		infoTitle = (TextView) findViewById(R.id.tv_info_title);
		avatarContent = (LinearLayout) findViewById(R.id.layout_avatar_content);
	}

	public void setData(final MyGroupDetail detail) {
		List<MyGroupDetail.MemberDtos> members = detail.member_dtos;

		// Clearing first lets setData be called again without piling up old avatars.
		avatarContent.removeAllViews();

		// The inner width is split into six slots: five avatars plus the "more" tile. For example,
		// width 720 with padding 30 per side gives 660 / 6 = 110 px. The layout spans the screen;
		// its own width is still 0 at the first bind, while the loading view hides the page.
		int size = (DeviceUtil.getScreenWidth() - getPaddingLeft() - getPaddingRight()) / 6;
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// c is the smaller of the member count and 5. For example, 8 members give 5 avatars plus
		// the more tile, and 3 members give 3 avatars and no tile.
		for (int i = 0, c = members.size() < 5 ? members.size() : 5; i < c; i++) {
			MyGroupDetail.MemberDtos member = members.get(i);

			// Inflating with a null root drops the item's own layout params, so the avatar size is
			// set explicitly below.
			View view = inflater.inflate(R.layout.item_group_avatar, null);

			CircleImageView avatar = (CircleImageView) view.findViewById(R.id.iv_avatar);
			TextView owner = (TextView) view.findViewById(R.id.tv_team_owner);
			TextView memberLabel = (TextView) view.findViewById(R.id.tv_team_member);

			ViewGroup.LayoutParams avatarLayoutParams = avatar.getLayoutParams();
			// Both statements change the same LayoutParams object, which makes the avatar a
			// size-by-size square before the item is added.
			avatar.getLayoutParams().height = size;
			avatarLayoutParams.width = size;

			imageLoader.display(avatar, member.avatar, ImageLoader.ImageSize.SMALL, R.mipmap.ic_user_default);
			// The "me" label follows the member's own flag, while the owner badge is given to
			// whichever member is at index 0.
			memberLabel.setVisibility(member.me ? VISIBLE : GONE);
			owner.setVisibility(0 == i ? VISIBLE : GONE);

			avatarContent.addView(view);
		}

		// Exactly five members also get the tile, which fills the sixth slot the size calculation
		// leaves for it.
		if (members.size() >= 5) {
			View view = inflater.inflate(R.layout.item_group_avatar_more, null);

			avatarContent.addView(view, new LinearLayout.LayoutParams(size, size));

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMemberDialog(detail);
				}
			});
		}

		infoTitle.setText(buildInfoText(detail));

		// Only a failed group still at stage 0 is disabled. Every other case enables both views
		// again, because a reused view may have been disabled by an earlier call.
		if ("FAIL".equals(detail.status) && detail.stage == 0) {
			infoTitle.setEnabled(false);
			avatarContent.setEnabled(false);
		} else {
			infoTitle.setEnabled(true);
			avatarContent.setEnabled(true);
		}
	}

	private String buildInfoText(MyGroupDetail detail) {
		int stage = detail.stage;
		// Stages 0 and 1 both read rules[0], and stage n otherwise reads rules[n - 1]. For
		// example, stage 2 reads rules[1].
		int stageIndex = stage == 0 ? 0 : stage - 1;
		// Field 1 of the split rule is used when the first member is the current user, and field 2
		// otherwise. For example, the rule "a;b;c" gives "b" or "c".
		int ruleIndex = detail.member_dtos.get(0).me ? 1 : 2;

		// This runs before the status check, so member_dtos, rules and the chosen field must exist
		// even for a failed group.
		String rule = detail.rules.get(stageIndex).split(";")[ruleIndex];

		if ("FAIL".equals(detail.status)) {
			return "第一阶段未完成，开团未成功！";
		} else {
			if (detail.stage == 0) {
				// The first argument is min_numer - number, the members still missing, filling the %d
				// placeholder.
				return String.format(stageTemplates[0], (detail.min_numer - detail.number), rule);
			} else {
				// For stages 1 to 3, the template index is the stage itself, and the rule still
				// comes from rules[stage - 1].
				return String.format(stageTemplates[stage], rule);
			}
		}
	}

	private void showMemberDialog(MyGroupDetail detail) {
		List<MyGroupDetail.MemberDtos> members = detail.member_dtos;

		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_avatar, null);

		ImageView dialogClose = (ImageView) view.findViewById(R.id.iv_dialog_close);
		BaseRecyclerView dialogAvatar = (BaseRecyclerView) view.findViewById(R.id.layout_avatar_recycler);
		TextView dialogTitle = (TextView) view.findViewById(R.id.tv_info_title);

		// The dialog's adapter gets the full member list, not only the five shown inline.
		dialogAvatar.setAdapter(new GroupAvatarAdapter(getContext(), members));

		// The dialog width is the screen width minus the XL dimension on each side.
		final Dialog dialog = UiUtils.showDialog(getContext(), view, DeviceUtil.getScreenWidth() - view.getContext().getResources().getDimensionPixelSize(R.dimen.XL) * 2);

		dialogClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The dialog repeats the same progress line as the inline title.
		dialogTitle.setText(buildInfoText(detail));
	}
}
