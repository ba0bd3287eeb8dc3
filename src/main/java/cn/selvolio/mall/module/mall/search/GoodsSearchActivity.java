/*
 * Runs a goods search screen that switches between two states. The idle state shows stored search
 * history and hot search words as tappable tags, and the result state shows a pull-to-refresh list
 * of matching goods. Every trigger (the title-bar action, the keyboard search key, a tag tap, a
 * pull or a retry) goes to searchGoods with a status code: 0 starts a new search, 1 reloads from
 * the header and 2 loads the next page. Paging state lives in goodsList, which each response
 * updates and whose more flag and more_params drive the footer. updateSearchState picks the
 * visible state from whether the input box is empty.
 */
package cn.selvolio.mall.module.mall.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.module.BaseActivity;
import cn.selvolio.mall.module.mall.GoodsAdapter;

import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.util.UiUtils;
import com.lantavan.common.view.AutoLineBreakLayout;
import com.lantavan.common.view.BaseRecyclerView;
import com.lantavan.common.view.TitleBar;
import com.lantavan.common.view.pullrefresh.PullToRefreshView;

import java.util.HashMap;
import java.util.List;

public class GoodsSearchActivity extends BaseActivity {
    private MallRepository apiClient;
    private View headerView;
    private EditText searchInput;
    private ImageView clearHistoryButton;
    private AutoLineBreakLayout historyLayout, hotTagsLayout;
    private LinearLayout historySection, hotLayout;
    private BaseRecyclerView resultList;
    private PullToRefreshView refreshView;
    private Resp.GoodsListResponse goodsList;
    private GoodsAdapter goodsAdapter;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // onInitData reaches historySection and historyLayout through showHistory, so the views
        // set up in initViews must already exist when it runs.
        apiClient = MallRepository.getInstance();
        // goodsList starts empty and is kept across searches; onFinish reads its more field and
        // load-more requests read its more_params.
        goodsList = new Resp.GoodsListResponse();

        // 设置搜索历史
        showHistory(true);
        // 加载热门搜索词
        loadHotWords();
    }

    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_goods_search);

        clearHistoryButton = (ImageView) findViewById(R.id.iv_delete_history);
        historyLayout = (AutoLineBreakLayout) findViewById(R.id.auto_layout_history);
        historySection = (LinearLayout) findViewById(R.id.layout_history);
        hotLayout = (LinearLayout) findViewById(R.id.layout_hot);
        hotTagsLayout = (AutoLineBreakLayout) findViewById(R.id.auto_layout_hot);
        refreshView = (PullToRefreshView) findViewById(R.id.refresh_search_list);
        resultList = (BaseRecyclerView) findViewById(R.id.recycler_search_list);

        // The root layout is passed only to supply layout params, and attachToRoot is false
        // because the view is handed to the title bar as its custom title.
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_header_category, getRootLayout(), false);
        searchInput = (EditText) headerView.findViewById(R.id.edit_search);
        titleBar.setCustomTitle(headerView);
        titleBar.addAction(new TitleBar.TitleAction("搜索") {
            @Override
            public void performAction(View view) {
                // Blank input is ignored here; non-empty input starts a fresh search with status
                // 0.
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    searchGoods(searchInput.getText().toString(), 0);
                }
            }
        });
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.showConfirmDialog(GoodsSearchActivity.this, "是否删除搜索历史记录？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After clearing, the rebuild finds an empty history and hides the whole
                        // history section.
                        apiClient.clearSearchHistory();
                        showHistory(true);
                    }
                });
            }
        });
        refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView pv) {
                // A pull-down reruns the current text with status 1, which leaves the visible
                // state unchanged and sends null params.
                searchGoods(searchInput.getText().toString(), 1);
            }
        });
        refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView pv) {
                // Status 2 makes searchGoods send the more_params kept from the last response.
                searchGoods(searchInput.getText().toString(), 2);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a fully cleared box resets the screen; edits that leave text keep the
                // current results until a new search is submitted.
                if (TextUtils.isEmpty(s.toString())) {
                    // 输入框被清空时，回到搜索历史和热门搜索
                    UiUtils.hideNotice(refreshView);
                    // With the box empty this hides the result list and shows the hot words; the
                    // history is then rebuilt so the tags match what is stored now rather than
                    // what was built earlier.
                    updateSearchState();
                    showHistory(true);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchGoods(v.getText().toString(), 0);
                }
                // Returning false leaves the action unconsumed, so the editor's own handling of it
                // still runs.
                return false;
            }
        });
    }

    /**
     * params stays null for statuses 0 and 1, and only status 2 carries the previous page's
     * more_params.
     */
    private void searchGoods(final String keyword, final int status) {
        HashMap<String, String> params = null;
        if (status == 2) {
            params = goodsList.more_params;
        } else if (status == 0) {
            // 设定成搜索状态
            updateSearchState();
        }
        apiClient.searchGoods(keyword, params, new StatusCallback<Resp.GoodsListResponse>(refreshView, status) {

            @Override
            public void onSuccess(Resp.GoodsListResponse response) {
                super.onSuccess(response);
                // The status tells goodsList.refresh which kind of request this response answers,
                // so one list object serves new searches, refreshes and appended pages.
                goodsList.refresh(status, response);
                if (goodsList.isListEmpty()) {
                    showLoading(true);
                }
                // The adapter is created on the first successful response and reused afterwards,
                // receiving the current list and the keyword each time.
                if (goodsAdapter == null) {
                    goodsAdapter = new GoodsAdapter(GoodsSearchActivity.this, goodsList.getList(), keyword);
                    resultList.setAdapter(goodsAdapter);
                } else {
                    goodsAdapter.setData(goodsList.getList(), keyword);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Both the header and footer indicators are stopped whichever one started the
                // request, and load-more stays enabled only while goodsList.more is true.
                refreshView.onHeaderRefreshComplete();
                refreshView.onFooterRefreshComplete();
                refreshView.setLoadMoreEnable(goodsList.more);
            }

            @Override
            public void onRetry() {
                super.onRetry();
                // A retry restarts as a new search with status 0 and the same keyword, even when
                // the failed request was a refresh or a page load.
                searchGoods(keyword, 0);
            }

        });
    }

    /**
     * rebuild true rebuilds the tag views from the stored history. false only makes the section
     * visible again. An empty history always hides the section.
     */
    private void showHistory(boolean rebuild) {
        List<String> items = apiClient.getSearchHistory();
        if (items.isEmpty()) {
            historySection.setVisibility(View.GONE);
            return;
        }
        if (rebuild) {
            historyLayout.removeAllViews();
            for (final String tag : items) {
                // Tags are inflated without a parent and get their layout params when added to
                // historyLayout.
                View tagView = LayoutInflater.from(this).inflate(R.layout.item_tag, null);
                ((TextView) tagView.findViewById(R.id.tv_tag)).setText(tag);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting non-empty text does not trigger the reset in afterTextChanged,
                        // and the search then runs with status 0 like a typed query.
                        searchInput.setText(tag);
                        searchGoods(tag, 0);
                    }
                });
                historyLayout.addView(tagView);
            }
        }
        historySection.setVisibility(View.VISIBLE);
    }

    private void loadHotWords() {
        // hotLayout is given to StatusCallback for this request's status, separate from the
        // refreshView used by searches.
        apiClient.loadSearchDiscover(new StatusCallback<Resp.StringListResponse>(hotLayout) {
            @Override
            public void onSuccess(Resp.StringListResponse response) {
                super.onSuccess(response);
                // Old tags are removed first, so a retry that succeeds does not duplicate them.
                hotTagsLayout.removeAllViews();
                for (final String tag : response.getList()) {
                    View tagView = LayoutInflater.from(GoodsSearchActivity.this).inflate(R.layout.item_tag, null);
                    ((TextView) tagView.findViewById(R.id.tv_tag)).setText(tag);
                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchInput.setText(tag);
                            searchGoods(tag, 0);
                        }
                    });
                    hotTagsLayout.addView(tagView);
                }
            }

            @Override
            public void onRetry() {
                super.onRetry();
                loadHotWords();
            }
        });

    }

    private void updateSearchState() {
        // The state follows the box's current text, not the keyword of the last search.
        if (TextUtils.isEmpty(searchInput.getText().toString())) {
            refreshView.setVisibility(View.GONE);

            hotLayout.setVisibility(View.VISIBLE);
            // false only shows the existing tags again (or hides the section when the history is
            // empty) without inflating them anew.
            showHistory(false);
        } else {
            refreshView.setVisibility(View.VISIBLE);

            hotLayout.setVisibility(View.GONE);
            historySection.setVisibility(View.GONE);
        }
    }
}
