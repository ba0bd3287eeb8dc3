/*
 * An activity on BaseActivity whose onInitData and initViews hooks do no work; no layout is set.
 */
package cn.selvolio.mall.module.group.mine;

import android.os.Bundle;

import cn.selvolio.mall.module.BaseActivity;

//拼团详情
public class MyGroupDetailActivity extends BaseActivity {
    @Override
    protected void onInitData(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
    }
}
