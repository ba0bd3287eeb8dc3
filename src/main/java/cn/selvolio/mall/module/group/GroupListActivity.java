/*
 * Lists all teams of one group-buying product, whose id arrives as the "id" extra, with
 * pull-to-refresh and load-more. Every load goes through loadGroups. Its loadType is 0 for the
 * first load and retries, 1 for a header pull and 2 for a footer pull. A single response object
 * keeps the merged list across loads, and the adapter is fed from it.
 */
package cn.selvolio.mall.module.group;

import android.os.Bundle;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.OrderRepository;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

import java.util.HashMap;

public class GroupListActivity extends BaseActivity {

    private GroupAdapter adapter;
    private PullToRefreshView refreshView;
    private BaseRecyclerView recyclerView;
    /**
     * Holds the merged list and the paging state; created in onInitData before the first load, so
     * later calls never see null.
     */
    private Resp.GroupListResponse response;
    private String groupId;

    /**
     * 加载拼团列表，id为该拼团商品id。
     */
    private void loadGroups(final int loadType) {
        // Only load-more sends the paging parameters kept from the last response; a first load or
        // refresh sends null to start over.
        HashMap<String, String> params = loadType == 2 ? response.more_params : null;
        OrderRepository.getInstance().fetchTeamList(groupId, 0, params, new StatusCallback<Resp.GroupListResponse>(this, loadType) {
            @Override
            public void onSuccess(Resp.GroupListResponse rsp) {
                super.onSuccess(rsp);
                response.refresh(loadType, rsp);
                // An empty merged list calls showLoading(true) and leaves any adapter unchanged;
                // otherwise the adapter is built once and afterwards only given the new list.
                if (response.isListEmpty()) {
                    showLoading(true);
                } else if (adapter == null) {
                    adapter = new GroupAdapter(GroupListActivity.this, response.getList(), groupId);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setItems(response.getList());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                refreshView.onHeaderRefreshComplete();
                refreshView.onFooterRefreshComplete();
                // HttpUtil calls onFinish after the outcome, so response.more already holds the
                // flag of the page just merged.
                refreshView.setLoadMoreEnable(response.more);
            }

            @Override
            public void onRetry() {
                super.onRetry();
                // A retry always restarts from the first page, whatever loadType failed.
                loadGroups(0);
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        response = new Resp.GroupListResponse();
        groupId = getIntent().getStringExtra("id");
        loadGroups(0);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_group_list);

        refreshView = (PullToRefreshView) findViewById(R.id.refresh_group);
        recyclerView = (BaseRecyclerView) findViewById(R.id.recycler_group);

        titleBar.setTitle("拼团列表");

        refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                loadGroups(1);
            }
        });
        refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                loadGroups(2);
            }
        });
    }
}
