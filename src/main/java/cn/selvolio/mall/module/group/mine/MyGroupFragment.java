/*
 * Lists the user's team purchases for one status, which newInstance stores in the arguments and
 * initData reads back. loadGroups fetches through OrderRepository: initData and retry use type 0,
 * pull-down uses 1 and loading more uses 2. Each result is handed with its type to
 * response.refresh. A one-second CountDownTimer, created only for the empty and UNDERWAY statuses,
 * updates the countdown on visible cards. It starts after a non-empty load and in onResume, and
 * stops on pause or when the list is empty. Tapping an item opens GroupDetailActivity.
 */
package cn.selvolio.mall.module.group.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.OrderRepository;
import cn.selvolio.mall.entity.MyGroupItem;
import cn.selvolio.mall.entity.Resp;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

import java.util.HashMap;

//按状态筛选的拼团列表
public class MyGroupFragment extends BaseFragment {

    /**
     * Empty for the all tab; stays null when the fragment has no arguments.
     */
    private String status;
    private PullToRefreshView refreshLayout;
    private BaseRecyclerView recyclerView;
    private MyGroupAdapter adapter;
    /**
     * Keeps the merged list, the more flag and more_params across loads. It is created in initData
     * before the first load, because loadGroups and the click handler read it.
     */
    private Resp.MyGroupListResponse response;
    /**
     * Non-null only while a ticker is running; startTimer relies on this to avoid starting a
     * second one.
     */
    private CountDownTimer timer;

    //每秒刷新可见项的倒计时
    private void startTimer() {
        // Returns without action if a ticker already runs or the status is neither empty nor
        // UNDERWAY. A null status counts as empty, and the SUCCESS and FAIL tabs never tick. The
        // layout manager must be a LinearLayoutManager.
        if (timer == null && ("UNDERWAY".equals(status) || TextUtils.isEmpty(status))) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            // A length of Integer.MAX_VALUE ms (about 24.8 days) with a 1000 ms interval makes an
            // effectively open-ended one-second ticker.
            timer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Only cards currently on screen are updated; positions without a laid-out
                    // holder return null and are skipped.
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    for (int i = first; i <= last; i++) {
                        MyGroupAdapter.ItemViewHolder holder = (MyGroupAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder != null) {
                            holder.countDownView.updateCountDown();
                        }
                    }
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }
    }

    /**
     * Clearing the field after cancel lets the next startTimer create a fresh ticker.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The status travels in the arguments bundle, which the fragment framework keeps when it
     * recreates the fragment.
     */
    public static MyGroupFragment newInstance(String status) {
        MyGroupFragment fragment = new MyGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadGroups(final int type) {
        // Only loading more (type 2) sends the previous response's more_params; types 0 and 1 send
        // null and start from the beginning.
        HashMap moreParams = type == 2 ? response.more_params : null;
        OrderRepository.getInstance().fetchOrderList(status, moreParams,
                new StatusCallback<Resp.MyGroupListResponse>(this, type) {

            @Override
            public void onSuccess(Resp.MyGroupListResponse result) {
                super.onSuccess(result);
                response.refresh(type, result);
                // An empty result calls showLoading(true) and stops the ticker, since there are no
                // countdowns to update.
                if (response.isListEmpty()) {
                    showLoading(true);
                    stopTimer();
                } else {
                    // The adapter is created on the first non-empty result; later results only
                    // replace its items.
                    if (adapter == null) {
                        adapter = new MyGroupAdapter(activity, response.getList());
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.setItems(response.getList());
                    }
                    startTimer();
                }
            }

            @Override
            public void onFinish() {
                // Both refresh indicators are ended whichever one started the load. Load-more is
                // then enabled or disabled from response.more.
                super.onFinish();
                refreshLayout.onHeaderRefreshComplete();
                refreshLayout.onFooterRefreshComplete();
                refreshLayout.setLoadMoreEnable(response.more);
            }

            @Override
            public void onRetry() {
                // A retry always reloads as type 0, whatever type failed.
                super.onRetry();
                loadGroups(0);
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_group, null);
    }

    @Override
    protected void initView() {
        // Pull-down triggers type 1 and pull-up triggers type 2.
        refreshLayout = findView(R.id.refresh_group);
        recyclerView = findView(R.id.recycler_group);

        refreshLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView refreshView) {
                loadGroups(1);
            }
        });
        refreshLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView refreshView) {
                loadGroups(2);
            }
        });

        recyclerView.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // The position is looked up in response.getList(), the same list the adapter was
                // last given.
                MyGroupItem item = response.getList().get(position);
                startActivity(new Intent(activity, GroupDetailActivity.class)
                        .putExtra("team_id", item.team_id)
                        .putExtra("activity_id", item.activity_id));
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Must exist before loadGroups(0), since onSuccess and type 2 loads read it.
        response = new Resp.MyGroupListResponse();
        if (getArguments() != null) {
            status = getArguments().getString("status");
        }
        loadGroups(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // startTimer's guard keeps this from starting a second ticker or one for the SUCCESS and
        // FAIL tabs.
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the ticker while the fragment is not shown; onResume starts a new one.
        stopTimer();
    }
}
