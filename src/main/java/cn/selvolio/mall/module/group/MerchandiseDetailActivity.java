/*
 * Shows one group-buying product, read from the "id" extra, with prices, rules, an article, a
 * countdown and up to two open teams. loadDetail fetches the product and binds it through
 * bindDetail. Only when the status is UNDERWAY does it go on to loadTeams, whose result is kept in
 * groupListResponse and drawn by refreshTeamList with GroupAdapter's row holder. The bottom bar
 * either prechecks and opens the group order screen or shows that the product is sold out or
 * ended. Pull-to-refresh reloads the detail, and there is no load-more.
 */
package cn.selvolio.mall.module.group;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.OrderRepository;
import cn.selvolio.mall.entity.GroupItem;
import cn.selvolio.mall.entity.MerchandiseDetail;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.module.group.mine.MyGroupActivity;
import cn.selvolio.mall.module.group.order.GroupOrderActivity;
import cn.selvolio.mall.module.group.view.GroupInfoBorder;
import cn.selvolio.mall.module.main.MainActivity;
import cn.selvolio.mall.util.PriceFormat;
import cn.selvolio.mall.view.ArticleLayout;
import cn.selvolio.mall.view.CountDownView;

import com.lantavan.common.presenter.ActivityCallback;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.ImageLoader;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.RatioImageView;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

public class MerchandiseDetailActivity extends BaseActivity implements View.OnClickListener {

    private PullToRefreshView refreshView;
    private RatioImageView coverImage;
    private TextView groupPriceView;
    private TextView priceView;
    private LinearLayout countDownLayout;
    private CountDownView countDownView;
    private TextView titleView;
    private TextView descView;
    private TextView noticeView;
    private TextView notice1View;
    private TextView minCountView;
    private TextView teamMemberCountView;
    private LinearLayout teamLayout;
    private LinearLayout teamTitleLayout;
    private CountDownView teamCountDown;
    private LinearLayout teamListLayout;
    private GroupInfoBorder infoBorder;
    private TextView ruleView;
    private ArticleLayout articleLayout;
    private LinearLayout controlLayout;
    private ImageView homeIcon;
    private ImageView myGroupIcon;
    private LinearLayout submitLayout;
    private TextView totalPriceView;
    private TextView controlGroupView;

    private ImageLoader imageLoader;
    private OrderRepository apiClient;
    /**
     * Last team list fetched; stays null until loadTeams succeeds, and is also the tag that marks
     * which list the team rows were drawn from.
     */
    private Resp.GroupListResponse groupListResponse;
    /**
     * Product id from the intent; onInitData finishes the screen when it is empty, so every later
     * request has one.
     */
    private String groupId;

    /**
     * Both prices go through PriceFormat.centsToYuan and get a yuan sign; the bottom total repeats
     * the group price, not the struck-through list price.
     */
    private void bindDetail(MerchandiseDetail detail) {
        imageLoader.displayImage(coverImage, detail.detail_image, ImageLoader.ImageSize.LARGE);
        titleView.setText(detail.goods_name);
        descView.setText(detail.goods_description);
        groupPriceView.setText("￥" + PriceFormat.centsToYuan(detail.group_price));
        priceView.setText("￥" + PriceFormat.centsToYuan(detail.price));
        minCountView.setText("最少" + detail.min_number + "人成团");
        // Only the text before the first space of delivery_time is shown; a value with no space is
        // shown whole.
        noticeView.setText(detail.min_number + "人即可成团，" + detail.delivery_time.split(" ")[0] + "起发货");
        infoBorder.setRules(detail.rules);
        articleLayout.setContent(detail.article_dto);

        totalPriceView.setText("￥" + PriceFormat.centsToYuan(detail.group_price));
        // Three states drive the bottom bar: UNDERWAY shows the countdown and enables ordering,
        // while SELLOUT and any other status hide it, stop the timer and disable the bar,
        // differing only in the label.
        if ("UNDERWAY".equals(detail.status)) {
            // 拼团中，可以点击去开团
            countDownLayout.setVisibility(View.VISIBLE);
            countDownView.setEndTime(detail.expiration_time);
            // The timer is stopped before it is started, so binding again on a refresh restarts it
            // from the new end time.
            countDownView.stopTimer();
            countDownView.startTimer();
            submitLayout.setEnabled(true);
            totalPriceView.setVisibility(View.VISIBLE);
            notice1View.setVisibility(View.VISIBLE);
            controlGroupView.setText("去开团");
        } else if ("SELLOUT".equals(detail.status)) {
            countDownLayout.setVisibility(View.GONE);
            countDownView.stopTimer();
            submitLayout.setEnabled(false);
            totalPriceView.setVisibility(View.GONE);
            notice1View.setVisibility(View.GONE);
            controlGroupView.setText("已抢完");
        } else {
            countDownLayout.setVisibility(View.GONE);
            countDownView.stopTimer();
            submitLayout.setEnabled(false);
            totalPriceView.setVisibility(View.GONE);
            notice1View.setVisibility(View.GONE);
            controlGroupView.setText("已结束");
        }
        // The team countdown uses the same end time and is restarted on every bind, whatever the
        // status.
        teamCountDown.setEndTime(detail.expiration_time);
        teamCountDown.stopTimer();
        teamCountDown.startTimer();
    }

    /**
     * mode is passed to StatusCallback: 0 for the first load and retries, 1 for a header pull.
     */
    private void loadDetail(final int mode) {
        apiClient.fetchGroupDetail(groupId, new StatusCallback<MerchandiseDetail>(this, mode) {
            @Override
            public void onSuccess(MerchandiseDetail resp) {
                super.onSuccess(resp);
                bindDetail(resp);
                // Teams are only fetched for an UNDERWAY product; in other states refreshTeamList
                // runs with whatever list is already kept, which is null before any team load and
                // then hides the section.
                if ("UNDERWAY".equals(resp.status)) {
                    loadTeams();
                } else {
                    refreshTeamList();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Only the header is completed, since load-more is disabled in initViews.
                refreshView.onHeaderRefreshComplete();
            }

            @Override
            public void onRetry() {
                super.onRetry();
                loadDetail(0);
            }
        });
    }

    private void loadTeams() {
        // Fetched once per detail load without paging parameters; only this first page is used,
        // and at most two rows of it are drawn.
        apiClient.fetchTeamList(groupId, 2, null, new ChainedCallback<Resp.GroupListResponse>() {
            @Override
            public void onSuccess(Resp.GroupListResponse resp) {
                super.onSuccess(resp);
                groupListResponse = resp;
                refreshTeamList();
            }
        });
    }

    /**
     * 提交下单前先判断是否满足下单条件，
     * 若满足则跳转拼团下单页面
     */
    private void submitOrder() {
        apiClient.precheckOrder(groupId, new ActivityCallback<Boolean>(this) {
            @Override
            public void onSuccess(Boolean pass) {
                super.onSuccess(pass);
                if (pass) {
                    // Unlike a row's join button, only the product id is passed, with no team_id.
                    startActivity(new Intent(MerchandiseDetailActivity.this, GroupOrderActivity.class).putExtra("id", groupId));
                }
            }
        });
    }

    /**
     * Draws at most two teams into teamListLayout, each followed by a divider, or hides the
     * section when there is nothing to show.
     */
    private void refreshTeamList() {
        if (groupListResponse == null || groupListResponse.isListEmpty()) {
            teamLayout.setVisibility(View.GONE);
            teamListLayout.removeAllViews();
            return;
        } else {
            teamLayout.setVisibility(View.VISIBLE);
            // The tag holds the response the rows were built from; the same object means the rows
            // are current and only the visibility needed setting, while a new object from
            // loadTeams rebuilds them.
            if (teamLayout.getTag() == groupListResponse) {
                return;
            }
            teamLayout.setTag(groupListResponse);
        }

        teamListLayout.removeAllViews();
        // The count shown is the total from the response extras, not the number of rows drawn;
        // with five teams and a total of 5, two rows appear beside 5.
        teamMemberCountView.setText("" + groupListResponse.extras.getInteger("total"));

        LayoutInflater inflater = LayoutInflater.from(this);
        // The loop stops at the list size or two, whichever comes first: one team gives one row
        // and one divider, five teams give two of each.
        for (int i = 0; i < groupListResponse.getList().size() && i < 2; i++) {
            GroupItem item = groupListResponse.getList().get(i);
            // Rows are inflated with no parent, so item_group's root layout params are not applied
            // and the container's defaults are used when it is added.
            GroupAdapter.GroupViewHolder holder = new GroupAdapter.GroupViewHolder(inflater.inflate(R.layout.item_group, null));
            holder.bind(this, item, groupId, imageLoader);
            teamListLayout.addView(holder.itemView);
            View divider = inflater.inflate(R.layout.common_divider, null);
            // A full-width divider 1 pixel high after each row.
            teamListLayout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        apiClient = OrderRepository.getInstance();
        imageLoader = new ImageLoader(this);
        groupId = getIntent().getStringExtra("id");
        // Without an id there is nothing to load, so a toast is shown and the screen closes before
        // any request.
        if (TextUtils.isEmpty(groupId)) {
            UiUtils.showToast(this, "不存在的拼团");
            finish();
            return;
        }
        loadDetail(0);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // The team header opens the full team list for this product.
            case R.id.layout_team_title:
                intent = new Intent(this, GroupListActivity.class).putExtra("id", groupId);
                break;
            // Returns here because submitOrder starts the next screen itself after the precheck.
            case R.id.layout_submit:
                submitOrder();
                return;
            case R.id.iv_to_home:
                intent = new Intent(this, MainActivity.class);
                break;
            case R.id.iv_to_my_group:
                intent = new Intent(this, MyGroupActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_merchandise);

        refreshView = (PullToRefreshView) findViewById(R.id.refresh_merchandise);
        coverImage = (RatioImageView) findViewById(R.id.iv_cover);
        groupPriceView = (TextView) findViewById(R.id.tv_group_price);
        minCountView = (TextView) findViewById(R.id.tv_min_count);
        priceView = (TextView) findViewById(R.id.tv_price);
        countDownLayout = (LinearLayout) findViewById(R.id.layout_count_down);
        countDownView = (CountDownView) findViewById(R.id.view_count_down);
        titleView = (TextView) findViewById(R.id.tv_merchandise_title);
        descView = (TextView) findViewById(R.id.tv_merchandise_desc);
        noticeView = (TextView) findViewById(R.id.tv_group_notice);
        teamMemberCountView = (TextView) findViewById(R.id.tv_team_memeber_count);
        teamLayout = (LinearLayout) findViewById(R.id.layout_team);
        teamTitleLayout = (LinearLayout) findViewById(R.id.layout_team_title);
        teamCountDown = (CountDownView) findViewById(R.id.team_count_down);
        teamListLayout = (LinearLayout) findViewById(R.id.layout_team_list);
        infoBorder = (GroupInfoBorder) findViewById(R.id.layout_info_border);
        ruleView = (TextView) findViewById(R.id.tv_group_rule);
        articleLayout = (ArticleLayout) findViewById(R.id.layout_article);
        controlLayout = (LinearLayout) findViewById(R.id.layout_ctrl);
        homeIcon = (ImageView) findViewById(R.id.iv_to_home);
        myGroupIcon = (ImageView) findViewById(R.id.iv_to_my_group);
        submitLayout = (LinearLayout) findViewById(R.id.layout_submit);
        totalPriceView = (TextView) findViewById(R.id.tv_total_price);
        notice1View = (TextView) findViewById(R.id.tv_group_notice1);
        controlGroupView = (TextView) findViewById(R.id.tv_ctrl_group);

        // Paint flags replace the whole set, so anti-aliasing is given again along with the
        // strike-through for the list price.
        priceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        titleBar.setTitle("拼团详情");

        teamTitleLayout.setOnClickListener(this);
        submitLayout.setOnClickListener(this);
        ruleView.setOnClickListener(this);
        homeIcon.setOnClickListener(this);
        myGroupIcon.setOnClickListener(this);

        //由于没有上拉加载的功能，所以只需要下拉刷新
        refreshView.setLoadMoreEnable(false);
        refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // A header pull reloads the detail with mode 1, which loads the teams again when
                // the product is still underway.
                loadDetail(1);
            }
        });
    }
}
