package cn.selvolio.mall;

import android.content.Context;

import com.lantavan.common.BaseApplication;

public class BaseApp extends BaseApplication {

    public static BaseApp getInstance() {
        return (BaseApp) BaseApplication.getInstance();
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }
}
