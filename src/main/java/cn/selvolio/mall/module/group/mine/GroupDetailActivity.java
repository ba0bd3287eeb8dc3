/*
 * Shows one team purchase. onInitData reads team_id and activity_id from the starting Intent and
 * fetches the detail through OrderRepository. bindDetail then fills the product, price, progress
 * image, countdown, avatars and the action button. The button's text and click action depend on
 * the team status and on whether any member carries the me flag. The countdown timer started in
 * bindDetail is stopped in onPause and started again in onResume.
 */
package cn.selvolio.mall.module.group.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.OrderRepository;
import cn.selvolio.mall.component.share.ShareDialog;
import cn.selvolio.mall.entity.MyGroupDetail;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.module.group.MerchandiseDetailActivity;
import cn.selvolio.mall.module.group.view.GroupAvatarLayout;
import cn.selvolio.mall.module.group.view.GroupInfoBorder;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.util.PriceFormat;
import cn.selvolio.mall.view.CountDownView;

import com.lantavan.common.entity.Share;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.ImageLoader;

//拼团详情
public class GroupDetailActivity extends BaseActivity {

    /**
     * Order matters: a running team's stage (0 to 3 stages reached) picks its image, so stages 0 to
     * 2 show the running images and stage 3, like a successful team, the success image; index 4 is
     * the failure image.
     */
    private static final int[] STATUS_IMAGES = new int[]{R.mipmap.ing1,
            R.mipmap.ing2, R.mipmap.ing3, R.mipmap.success, R.mipmap.fail};

    private ImageLoader imageLoader;
    private OrderRepository api;

    /**
     * Both ids come from the Intent extras; activityId is also passed to the product screen.
     */
    private String teamId;
    private String activityId;

    private ImageView coverImage;
    private TextView minCountText;
    private TextView titleText;
    private TextView priceText;
    private TextView discountText;
    private TextView shareNoticeText;

    private ImageView stepImage;
    private TextView noticeText;
    private GroupAvatarLayout avatarLayout;
    private Button submitButton;
    private GroupInfoBorder infoBorder;
    private CountDownView countDownView;
    private LinearLayout countDownLayout;
    private RelativeLayout merchandiseLayout;

    /**
     * Money fields are passed through PriceFormat.centsToYuan and prefixed with ￥. The progress
     * image follows status and stage, and the button is chosen last from status, membership and
     * fullness.
     */
    private void bindDetail(MyGroupDetail detail) {
        //商品信息
        imageLoader.loadImage(coverImage, detail.detail_img, ImageLoader.ImageSize.SMALL);
        titleText.setText(detail.goods_name);
        priceText.setText("￥" + PriceFormat.centsToYuan(detail.group_price));

        // INVISIBLE keeps the view's space in the layout, so hiding a zero cash back does not
        // shift the neighbouring views.
        if (detail.cash_back == 0) {
            discountText.setVisibility(View.INVISIBLE);
        } else {
            discountText.setVisibility(View.VISIBLE);
            discountText.setText("￥" + PriceFormat.centsToYuan(detail.cash_back));
        }

        minCountText.setText("最多" + detail.max_number + "人成团");
        noticeText.setText(detail.min_number + "人即可成团，" + detail.delivery_time + "起发货");
        // A low_price of 0 shows 免单 instead of an amount; for example, 1990 shows the converted
        // amount followed by 元.
        shareNoticeText.setText("最高返现后享" +
                (detail.low_price == 0 ? "免单" : PriceFormat.centsToYuan(detail.low_price) + "元"));

        if ("UNDERWAY".equals(detail.status)) {
            // Only stages 0 to 3 have an image; any other stage clears the image instead of
            // indexing past the array.
            if (detail.stage > 3 || detail.stage < 0) {
                stepImage.setImageBitmap(null);
            } else {
                stepImage.setImageResource(STATUS_IMAGES[detail.stage]);
            }
        } else {
            // Any status other than UNDERWAY and SUCCESS, including FAIL or null, gets the failure
            // image at index 4.
            if ("SUCCESS".equals(detail.status)) {
                stepImage.setImageResource(STATUS_IMAGES[3]);
            } else {
                stepImage.setImageResource(STATUS_IMAGES[4]);
            }
        }

        // The countdown row is shown only when setEndTime returns true. Stopping before starting
        // makes a rebind restart the timer instead of starting a second run on top of the first.
        if (countDownView.setEndTime(detail.expiration_time)) {
            countDownLayout.setVisibility(View.VISIBLE);
            countDownView.stopTimer();
            countDownView.startTimer();
        } else {
            countDownLayout.setVisibility(View.GONE);
        }

        avatarLayout.setData(detail);
        infoBorder.setRules(detail.rules);
        infoBorder.setStep(detail.stage);

        // SHARE_TEXTS is indexed without the range check used for the image, so stage must be 0 to
        // 3 here. For example, stage 1 gives 邀请好友参团（享返现）.
        if (isMember(detail) && "UNDERWAY".equals(detail.status)) {
            submitButton.setText(SHARE_TEXTS[detail.stage]);
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openShare();
                }
            });
        } else if (isMember(detail) && "SUCCESS".equals(detail.status)) {
            // A member of a successful team gets the same share action, with the fixed text that
            // matches SHARE_TEXTS[3].
            submitButton.setText("晒一晒您的成绩单！（获取更多优惠）");
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openShare();
                }
            });
        } else if ("UNDERWAY".equals(detail.status) && !isMember(detail)
                && (!"FAIL".equals(detail.status) || !isMember(detail))
                && (!"UNDERWAY".equals(detail.status) || !isFull(detail) || isMember(detail))) {
            // Only a non-member on a running team reaches here, because the outer condition
            // reduces to that. The join action is set only when the team is not full; a full team
            // leaves the button's text and listener as they were.
            if ("UNDERWAY".equals(detail.status) && !isMember(detail) && !isFull(detail)) {
                submitButton.setText("去参团");
                submitButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        joinGroup();
                    }
                });
            }
        } else {
            // Reached by non-members of finished teams and by members of teams that are neither
            // UNDERWAY nor SUCCESS; the button returns to the home screen.
            submitButton.setText("继续拼团（享返现）");
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToHome();
                }
            });
        }

        // Opens the product screen, passing activityId under the extra key id.
        merchandiseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(GroupDetailActivity.this, MerchandiseDetailActivity.class)
                        .putExtra("id", activityId));
            }
        });
    }

    /**
     * True as soon as any member has me set. A null or empty member list gives false.
     */
    private boolean isMember(MyGroupDetail detail) {
        if (detail.member_dtos == null) {
            return false;
        }

        for (MyGroupDetail.MemberDtos member : detail.member_dtos) {
            if (member.me) {
                return true;
            }
        }

        return false;
    }

    /**
     * With max_number 3, three or more members count as full. A null list gives false, so unknown
     * membership is treated as not full.
     */
    private boolean isFull(MyGroupDetail detail) {
        if (detail.member_dtos == null) {
            return false;
        }
        return detail.member_dtos.size() >= detail.max_number;
    }

    /**
     * The callback is tied to this activity; its base onSuccess runs before bindDetail fills the
     * views.
     */
    private void loadDetail() {
        api.fetchTeamActivityDetail(teamId, activityId, new StatusCallback<MyGroupDetail>(this) {

            @Override
            public void onSuccess(MyGroupDetail result) {
                super.onSuccess(result);
                bindDetail(result);
            }
        });
    }

    /**
     * Each call builds a new Share and a new ChainedCallback for the dialog.
     */
    private void openShare() {
        Share share = new Share();
        new ShareDialog().show(this, share, new ChainedCallback<>());
    }

    /**
     * finish removes this screen from the back stack, so pressing back from home does not return
     * here.
     */
    private void goToHome() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void joinGroup() {

    }

    /**
     * Button text for a member of a running team, indexed by stage 0 to 3.
     */
    public static final String[] SHARE_TEXTS = new String[]{
            "邀请好友参团（成团享低价）",
            "邀请好友参团（享返现）",
            "邀请好友参团（享更多返现）",
            "晒一晒您的成绩单！（获取更多优惠）"
    };

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Helpers are created before loadDetail so that the callback can use them.
        imageLoader = new ImageLoader(this);
        api = OrderRepository.getInstance();
        teamId = getIntent().getStringExtra("team_id");
        activityId = getIntent().getStringExtra("activity_id");
        loadDetail();
    }

    /**
     * Pausing stops the countdown while the screen is hidden. The null check covers a call before
     * initViews has assigned the view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (countDownView != null) {
            countDownView.stopTimer();
        }
    }

    /**
     * Starts the countdown again when the screen returns; bindDetail also starts it once the data
     * has loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (countDownView != null) {
            countDownView.startTimer();
        }
    }

    /**
     * Inflates the layout and caches every view that bindDetail writes to. titleBar is inherited
     * from BaseActivity.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_group_detail);
        coverImage = findViewById(R.id.iv_cover);
        minCountText = findViewById(R.id.tv_min_count);
        titleText = findViewById(R.id.tv_merchandise_title);
        priceText = findViewById(R.id.tv_group_price);
        discountText = findViewById(R.id.tv_group_discount);
        shareNoticeText = findViewById(R.id.tv_group_notice);
        stepImage = findViewById(R.id.iv_step);
        noticeText = findViewById(R.id.tv_notice);
        avatarLayout = findViewById(R.id.layout_group_avatar);
        submitButton = findViewById(R.id.btn_submit);
        infoBorder = findViewById(R.id.group_info_border);
        countDownView = findViewById(R.id.group_count_down);
        countDownLayout = findViewById(R.id.layout_count_down);
        merchandiseLayout = findViewById(R.id.layout_merchandise);
        titleBar.setTitle("拼团详情");
    }
}
