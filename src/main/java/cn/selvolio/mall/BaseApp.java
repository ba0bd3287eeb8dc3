/*
 * Application subclass that uses the lifecycle hooks of BaseApplication to start guest login and
 * push alias binding in the main process, and to run the location client only between onStart and
 * onStop. Its static accessors reach it through the base class singleton.
 */
package cn.selvolio.mall;

import android.content.Context;

import cn.selvolio.mall.api.AccountManager;
import cn.selvolio.mall.api.LocationManager;

import com.lantavan.common.BaseApplication;

public class BaseApp extends BaseApplication {

    public static BaseApp getInstance() {
        // The cast holds only if the base class's instance is this subclass.
        return (BaseApp) BaseApplication.getInstance();
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    /**
     * Starts the guest session when nobody is signed in, and binds the push alias of a signed-in
     * user.
     */
    @Override
    protected void onMainProcessCreate() {
        AccountManager.getInstance().ensureGuestLogin();
        AccountManager.getInstance().bindPushAlias();
    }

    @Override
    protected void onStart() {
        LocationManager.getInstance().start();
    }

    @Override
    protected void onStop() {
        LocationManager.getInstance().stop();
    }
}
