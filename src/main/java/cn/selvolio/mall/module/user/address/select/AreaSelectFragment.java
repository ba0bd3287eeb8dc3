/*
 * Loads the area list and shows it with AreaAdapter, letting a letter side bar jump to each
 * initial's header row. A row tap passes that Area to the listener set by the host through
 * setListener. Areas load once in initData after initView has found the recycler; a failed load
 * reloads through onRetry.
 */
package cn.selvolio.mall.module.user.address.select;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import cn.selvolio.mall.R;
import cn.selvolio.mall.api.MallRepository;
import cn.selvolio.mall.entity.Area;

import com.lantavan.common.BaseFragment;
import com.lantavan.common.presenter.StatusCallback;
import com.lantavan.common.view.BaseRecyclerView;
import com.gjiazhe.wavesidebar.WaveSideBar;

import java.util.List;

public class AreaSelectFragment extends BaseFragment {

    private BaseRecyclerView areaRecycler;
    private WaveSideBar sideBar;
    private AreaAdapter areaAdapter;

    private AreaSelectListener listener;

    private void loadAreas() {
        MallRepository.getInstance().loadAreas(new StatusCallback<Area>(this) {
            @Override
            public void onSuccessList(List<Area> list) {
                super.onSuccessList(list);
                // The adapter is created on the first successful load only; later loads replace
                // its items.
                if (areaAdapter == null) {
                    areaAdapter = new AreaAdapter(activity, list);
                    areaRecycler.setAdapter(areaAdapter);
                }else {
                    areaAdapter.setItems(list);
                }
            }

            @Override
            public void onRetry() {
                super.onRetry();
                loadAreas();
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout's own layout parameters are not applied
        // against a container.
        return inflater.inflate(R.layout.fragment_area_select, null);
    }

    @Override
    protected void initView() {
        areaRecycler = findView(R.id.recycler_area);
        sideBar = findView(R.id.right_side);

        // Only these letters appear on the side bar; I, O, U and V are not offered.
        sideBar.setIndexItems("A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L"
                , "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z");
        sideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(String s) {
                // Letter taps before the first load, or for a letter with no title row, do nothing
                // because of these checks.
                if (areaAdapter != null) {
                    int position = areaAdapter.positionOfInitial(s);
                    if (position != -1) {
                        areaRecycler.scrollToPosition(position);
                    }
                }
            }
        });

        areaRecycler.setOnItemClickListener(new BaseRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // Without a listener a tap is ignored; the host must call setListener to receive
                // the chosen area.
                if (listener != null) {
                    listener.onAreaSelected((Area) areaAdapter.getItem(position));
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadAreas();
    }

    public void setListener(AreaSelectListener listener) {
        this.listener = listener;
    }

    public static interface AreaSelectListener {
        void onAreaSelected(Area area);
    }
}
