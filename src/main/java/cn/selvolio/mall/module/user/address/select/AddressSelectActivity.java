/*
 * Lets the user pick an address and return it to the caller as the "address" extra with RESULT_OK.
 * The "search_type" extra chooses the mode: with 0 the lower list shows the user's saved
 * addresses, and a picked address is also saved; otherwise it shows nearby addresses once a
 * location fix arrives. A one-shot location request fills the "current address" row, and tapping
 * the city label toggles an AreaSelectFragment whose choice overrides the location's area code for
 * keyword searches. Typing a keyword swaps both sections for a paged search list. Across all
 * loaders, a type of 0 is a first load, 1 a pull-down refresh and 2 a next-page load.
 */
package cn.selvolio.mall.module.user.address.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.AddressRepository;
import cn.selvolio.mall.api.LocationManager;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.Area;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.module.BaseActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

import java.util.HashMap;

/**
 * Shows locations and search results, and hands the chosen Address back to the caller; it does not
 * edit addresses itself.
 */
public class AddressSelectActivity extends BaseActivity implements View.OnClickListener {

    private TextView currentAddressView;
    private TextView relocationView;
    private View currentAddressItem;
    private LinearLayout currentAddressLayout;
    private BaseRecyclerView myAddressRecycler;
    private LinearLayout myAddressLayout;
    private BaseRecyclerView searchRecycler;
    private PullToRefreshView searchRefresh;
    private TextView myAddressTitle;
    private EditText searchEdit;
    private PullToRefreshView myAddressRefresh;

    private LocationManager locationManager;
    private MallRepository mallRepository;

    /**
     * Holds the accumulated pages for the lower list in either mode; the adapter is given this
     * response's list, and item clicks index into it.
     */
    private Resp.AddressListResponse myAddressResponse;
    private Resp.AddressListResponse searchResponse;
    private AddressAdapter myAddressAdapter;
    private AddressAdapter searchAdapter;

    private Handler handler;

    /**
     * Null until the first location fix arrives, then replaced on every fix; it is both the
     * tappable current-address row and the fallback source of the search area code.
     */
    private Address currentAddress;
    /**
     * Area picked in AreaSelectFragment; once set it takes precedence over the location in
     * searches and keeps the location callback from overwriting the label.
     */
    private Area selectedArea;
    private AddressAdapter.AddressViewHolder currentAddressHolder;

    private AreaSelectFragment areaFragment;
    private boolean areaShown;
    /**
     * True from a search request's onStart to its onFinish; the text watcher uses it to defer the
     * next search rather than send an overlapping one.
     */
    private boolean searching;
    /**
     * 0 means saved addresses; any other value means nearby addresses, though the nearby list only
     * loads on a fix when this is exactly 1.
     */
    private int searchType;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_address_select);
        titleBar.setTitle("地址搜索");
        titleBar.setDividerHeight(0);

        currentAddressView = findViewById(R.id.tv_current_address_name);
        relocationView = findViewById(R.id.tv_relocation);
        currentAddressItem = findViewById(R.id.item_current_address);
        currentAddressLayout = findViewById(R.id.layout_current_address);
        myAddressRecycler = findViewById(R.id.recycler_my_address);
        myAddressLayout = findViewById(R.id.layout_my_address);
        searchRecycler = findViewById(R.id.recycler_search_list);
        searchRefresh = findViewById(R.id.refresh_search_list);
        myAddressTitle = findViewById(R.id.tv_my_address_title);
        searchEdit = findViewById(R.id.edit_search);
        myAddressRefresh = findViewById(R.id.refresh_address_list);

        // Reuses the adapter's holder on the fixed current-address row so that row is bound the
        // same way as the list rows.
        currentAddressHolder = new AddressAdapter.AddressViewHolder(currentAddressItem);

        handler = new Handler();

        relocationView.setOnClickListener(this);
        currentAddressItem.setOnClickListener(this);
        currentAddressView.setOnClickListener(this);

        searchRefresh.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Pull-down on the search list reloads page one for the text currently in the
                // field.
                searchAddresses(1, searchEdit.getText().toString());
            }
        });

        searchRefresh.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Pull-up asks for the next page; searchAddresses then sends the more_params of
                // the last search response.
                searchAddresses(2, searchEdit.getText().toString());
            }
        });

        searchRecycler.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                finishWithAddress(searchResponse.getList().get(position));
            }
        });

        myAddressRefresh.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Refresh and load-more on the lower list go to whichever loader matches the mode
                // chosen from the intent.
                if (searchType == 0) {
                    loadMyAddresses(1);
                }else {
                    loadNearbyAddresses(1);
                }
            }
        });

        myAddressRefresh.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                if (searchType == 0) {
                    loadMyAddresses(2);
                }else {
                    loadNearbyAddresses(2);
                }

            }
        });

        myAddressRecycler.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                finishWithAddress(myAddressResponse.getList().get(position));
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drops what-0 messages on this handler, which covers runnables posted to it, so
                // fast typing leaves at most one deferred search pending.
                handler.removeMessages(0);
                // While a search request is running, the next search is delayed
                if (searching) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The deferred search reads the field when it runs, 500 ms later, so
                            // it uses the latest text, not the text that scheduled it.
                            searchAddresses(1, searchEdit.getText().toString());
                        }
                    }, 500);
                } else {
                    searchAddresses(0, searchEdit.getText().toString());
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Returning false afterwards leaves the editor action to default handling as
                    // well.
                    searchAddresses(0, v.getText().toString());
                }
                return false;
            }
        });
    }

    /**
     * Runs a keyword search, or, for empty text, only hides the search list and shows the current
     * and saved sections again without any request.
     */
    private void searchAddresses(final int type, String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            searchRefresh.setVisibility(View.GONE);
            currentAddressLayout.setVisibility(View.VISIBLE);
            myAddressLayout.setVisibility(View.VISIBLE);
        } else {
            searchRefresh.setVisibility(View.VISIBLE);
            currentAddressLayout.setVisibility(View.GONE);
            myAddressLayout.setVisibility(View.GONE);

            HashMap<String, String> extra = null;
            // Only a next-page load passes the previous response's paging parameters; types 0 and
            // 1 send null so the search starts from page one.
            if (type == 2) {
                extra = searchResponse.more_params;
            }

            // The area code falls back from the picked area to the located address, and stays an
            // empty string if neither exists yet.
            String areaCode = "";
            if (selectedArea != null) {
                areaCode = selectedArea.code;
            }
            else if(currentAddress != null){
                areaCode = currentAddress.area_code;
            }

            mallRepository.searchAddress(keyword, areaCode, extra, new StatusCallback<Resp.AddressListResponse>(searchRefresh, type) {
                @Override
                public void onSuccess(Resp.AddressListResponse response) {
                    super.onSuccess(response);
                    // refresh merges by type into the single searchResponse, so the adapter, the
                    // click handler and setLoadMoreEnable all read the same accumulated list.
                    searchResponse.refresh(type, response);
                    if (searchResponse.isListEmpty()) {
                        // An empty result leaves the adapter as it is and calls showLoading(true).
                        showLoading(true);
                    } else {
                        if (searchAdapter == null) {
                            searchAdapter = new AddressAdapter(AddressSelectActivity.this, searchResponse.getList());
                            searchRecycler.setAdapter(searchAdapter);
                        } else {
                            searchAdapter.setItems(searchResponse.getList());
                        }
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    searchRefresh.onHeaderRefreshComplete();
                    searchRefresh.onFooterRefreshComplete();
                    // Load-more is enabled only while the last response reports more pages.
                    searchRefresh.setLoadMoreEnable(searchResponse.more);
                    searching = false;
                }

                @Override
                public void onStart() {
                    super.onStart();
                    searching = true;
                }

                @Override
                public void onRetry() {
                    super.onRetry();
                    // A retry restarts the same keyword as a first load rather than repeating a
                    // failed next-page request.
                    searchAddresses(0, keyword);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The placeholder label is set only when no area was picked, because a picked area's
            // name stays on the label through relocation.
            case R.id.tv_relocation: {
                if (selectedArea == null) {
                    currentAddressView.setText("定位中");
                }
                requestLocation();
                break;
            }
            case R.id.item_current_address: {
                // Nothing happens until a location fix has produced currentAddress.
                if (currentAddress != null)
                    finishWithAddress(currentAddress);
                break;
            }
            case R.id.tv_current_address_name: {
                // areaShown flips before the transaction so the same tap both decides show or hide
                // and records the new state.
                areaShown = !areaShown;

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (areaShown) {
                    if (areaFragment == null) {
                        // The fragment is created and added to layout_search_content on first show
                        // only; later taps just show or hide the same instance, keeping its loaded
                        // area list.
                        areaFragment = new AreaSelectFragment();
                        areaFragment.setListener(new AreaSelectFragment.AreaSelectListener() {
                            @Override
                            public void onAreaSelected(Area area) {
                                selectedArea = area;
                                currentAddressView.setText(area.name);
                                // Selection hides the fragment in its own transaction and resets
                                // areaShown, so the next label tap shows it again instead of
                                // issuing a redundant hide.
                                getSupportFragmentManager().beginTransaction().hide(areaFragment).commit();
                                areaShown = false;
                            }
                        });
                        transaction.add(R.id.layout_search_content, areaFragment);
                    } else {
                        transaction.show(areaFragment);
                    }
                } else {
                    transaction.hide(areaFragment);
                }
                transaction.commit();
                break;
            }
        }
    }

    private void finishWithAddress(Address address) {
        // Only the saved-address mode stores the chosen address through mallRepository; the result
        // intent is sent in both modes.
        if (searchType == 0) {
            mallRepository.saveAddress(address);
        }

        Intent intent = new Intent();
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onInitData(final Bundle savedInstanceState) {
        locationManager = LocationManager.getInstance();
        mallRepository = MallRepository.getInstance();
        // Both response holders must exist before any load starts, since every callback merges
        // pages into them.
        myAddressResponse = new Resp.AddressListResponse();
        searchResponse = new Resp.AddressListResponse();
        searchType = getIntent().getIntExtra("search_type", 0);
        initLocation();

        if (searchType == 0) {
            myAddressTitle.setText("我的地址");
            // Saved addresses load at once; nearby addresses wait for the first location fix in
            // requestLocation.
            loadMyAddresses(0);
        }else {
            myAddressTitle.setText("附近地址");
        }
    }

    private void initLocation() {
        requestLocation();
    }

    private void requestLocation() {
        // The loading dialog appears only when re-locating; the first request on open has no
        // previous fix and runs without it.
        if (currentAddress != null) {
            UiUtils.showLoadingDialog(this);
        }

        locationManager.addListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The listener removes itself on its first callback, so each request consumes one
                // location update and repeated taps do not pile up listeners.
                locationManager.removeListener(this);
                UiUtils.dismissLoadingDialog(AddressSelectActivity.this);
                currentAddress = new Address();
                // A fresh Address built from the fix replaces the old one, so a relocation also
                // changes the area code fallback used by searches.
                currentAddress.buildByAmapLocation(aMapLocation);
                if (selectedArea == null) {
                    currentAddressView.setText(currentAddress.cityName);
                }
                currentAddressHolder.bind(currentAddress);

                if (searchType == 1) {
                    // Each new fix reloads nearby addresses from page one.
                    loadNearbyAddresses(0);
                }
            }
        });
    }

    private void loadMyAddresses(final int type) {
        HashMap<String, String> extra = null;
        // Type 2 continues from the last page's more_params; other types load from the start.
        if (type == 2) {
            extra = myAddressResponse.more_params;
        }
        AddressRepository.getInstance().loadAddressList(extra, new StatusCallback<Resp.AddressListResponse>(myAddressRefresh, type) {
            @Override
            public void onSuccess(Resp.AddressListResponse response) {
                super.onSuccess(response);
                // refresh merges the page into myAddressResponse according to type before the
                // adapter is given its list.
                myAddressResponse.refresh(type, response);
                if (myAddressAdapter == null) {
                    myAddressAdapter = new AddressAdapter(AddressSelectActivity.this, myAddressResponse.getList());
                    myAddressRecycler.setAdapter(myAddressAdapter);
                } else {
                    myAddressAdapter.setItems(myAddressResponse.getList());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                myAddressRefresh.onHeaderRefreshComplete();
                myAddressRefresh.onFooterRefreshComplete();
                // Both refresh indicators are completed whichever one started the request, and
                // load-more follows the response's more flag.
                myAddressRefresh.setLoadMoreEnable(myAddressResponse.more);
            }

            @Override
            public void onRetry() {
                super.onRetry();
                loadMyAddresses(0);
            }
        });
    }

    private void loadNearbyAddresses(final int type) {
        HashMap<String, String> extra = null;
        if (type == 2) {
            // Nearby loading shares myAddressResponse, its paging parameters and its adapter with
            // the saved-address loader; only one of the two runs, chosen by searchType.
            extra = myAddressResponse.more_params;
        }

        locationManager.searchNearbyAddresses(extra, new StatusCallback<Resp.AddressListResponse>(myAddressRefresh, type) {
            @Override
            public void onSuccess(Resp.AddressListResponse response) {
                super.onSuccess(response);
                myAddressResponse.refresh(type, response);
                if (myAddressAdapter == null) {
                    myAddressAdapter = new AddressAdapter(AddressSelectActivity.this, myAddressResponse.getList());
                    myAddressRecycler.setAdapter(myAddressAdapter);
                } else {
                    myAddressAdapter.setItems(myAddressResponse.getList());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                myAddressRefresh.onHeaderRefreshComplete();
                myAddressRefresh.onFooterRefreshComplete();
                myAddressRefresh.setLoadMoreEnable(myAddressResponse.more);
            }

            @Override
            public void onRetry() {
                super.onRetry();
                // A failed load retries from the first page.
                loadNearbyAddresses(0);
            }
        });
    }

    @Override
    protected boolean needsLogin() {
        // The screen reports that it can be used without a logged-in user.
        return false;
    }
}
