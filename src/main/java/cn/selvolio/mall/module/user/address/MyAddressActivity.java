/*
 * Lists the user's addresses with pull-to-refresh and paging, and doubles as a picker when the
 * "select" extra parses to a nonzero number. Every load goes through loadAddresses, which feeds
 * results into one shared AddressListResponse. It creates the adapter on the first non-empty
 * result and later only swaps its items. In picker mode a tapped row is marked checked and
 * returned as the "address" result. Coming back to the screen reloads the list so additions and
 * edits appear.
 */
package cn.selvolio.mall.module.user.address;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.module.BaseActivity;

import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

import java.util.HashMap;

public class MyAddressActivity extends BaseActivity implements View.OnClickListener {
    private BaseRecyclerView addressList;
    private PullToRefreshView refreshLayout;
    private Button addButton;
    /**
     * Holds the listed addresses plus the paging state (more_params, more) read by later load-more
     * calls.
     */
    private Resp.AddressListResponse addressResponse;
    private AddressAdapter adapter;
    /**
     * Stays 0 (plain list) when the extra is absent or not a number.
     */
    private int selectMode;

    // load_type: 0 = refresh, 1 = reload on restart, 2 = load more
    private void loadAddresses(final int load_type) {
        // Null params request the first page; only load-more reuses the parameters from the
        // previous response.
        HashMap<String, String> params = null;
        if (load_type == 2) {
            params = addressResponse.more_params;
        }

        AddressRepository.getInstance().loadAddressList(params, new StatusCallback<Resp.AddressListResponse>(refreshLayout, load_type) {
            @Override
            public void onSuccess(Resp.AddressListResponse data) {
                super.onSuccess(data);
                // refresh receives the load type with the new data, and the list shown is always
                // read back through getList afterwards.
                addressResponse.refresh(load_type, data);
                if (addressResponse.isListEmpty()) {
                    showLoading(true);
                } else {
                    if (adapter == null) {
                        // Only selectMode 1 gives check-box rows; for example, selectMode 2 still
                        // gets the picker title and tap handling, but its rows keep the edit icon.
                        adapter = new AddressAdapter(MyAddressActivity.this, addressResponse.getList(), selectMode == 1);
                        addressList.setAdapter(adapter);
                    } else {
                        adapter.setItems(addressResponse.getList());
                    }
                }
            }

            @Override
            public void onFinish() {
                // Both header and footer are completed because either gesture may have started
                // this load; load-more is then enabled or disabled from the latest more flag.
                super.onFinish();
                refreshLayout.onHeaderRefreshComplete();
                refreshLayout.onFooterRefreshComplete();
                refreshLayout.setLoadMoreEnable(addressResponse.more);
            }

            @Override
            public void onRetry() {
                super.onRetry();
                // A retry always restarts from the first page with type 0, whatever the failed
                // load's type was.
                loadAddresses(0);
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        addressResponse = new Resp.AddressListResponse();
        // For example, "1" gives picker mode with check boxes, while "abc" throws inside the try
        // and leaves selectMode at 0.
        String str = getIntent().getStringExtra("select");
        if (!TextUtils.isEmpty(str)) {
            try {
                selectMode = Integer.parseInt(str);
            } catch (Exception e) {
            }
        }
        if (selectMode == 0) {
            titleBar.setTitle("我的地址");
        } else {
            titleBar.setTitle("选择地址");
            addressList.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {

                @Override
                public void onItemClick(RecyclerView recyclerView, View itemView, int position, long id) {
                    // The position indexes getList, the same list the adapter was given, so it
                    // matches the tapped row.
                    Address address = addressResponse.getList().get(position);
                    address.checked = true;
                    adapter.setItems(addressResponse.getList());
                    Intent intent = new Intent();
                    intent.putExtra("address", address);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
        loadAddresses(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                startActivity(new Intent(this, EditAddressActivity.class));
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads after returning from another screen, such as EditAddressActivity, so changes
        // made there show up.
        loadAddresses(1);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_my_address);
        addressList = (BaseRecyclerView) findViewById(R.id.recycler_address);
        refreshLayout = (PullToRefreshView) findViewById(R.id.refresh_address);
        addButton = (Button) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        refreshLayout
                .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                    @Override
                    public void onHeaderRefresh(PullToRefreshView view) {
                        // A header pull uses type 1, the same as a restart reload, rather than the
                        // initial type 0.
                        loadAddresses(1);
                    }
                });
        refreshLayout
                .setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
                    @Override
                    public void onFooterRefresh(PullToRefreshView view) {
                        loadAddresses(2);
                    }
                });
    }

}
