package cn.selvolio.mall.component.push;

import android.content.Context;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.api.AccountManager;

import com.lantavan.common.util.PrefUtil;
import com.push.PushAgent;

/**
 * Binds the push alias (the user id) while the user has push notifications on.
 */
public class PushAliasManager {

    /**
     * Does nothing when the user turned push notifications off ("is_open_notify").
     */
    public static void bindAlias(Context context, String uid) {
        if (PrefUtil.getBoolean(context, "is_open_notify", true)) {
            PushAgent.setAlias(context, uid);
        }
    }

    public static void unbindAlias(Context context, String uid) {
        PushAgent.deleteAlias(context);
    }

    /**
     * Binds the alias of the signed-in user; with nobody signed in there is nothing to bind.
     */
    public static void setAlias() {
        AccountManager.getInstance().bindPushAlias();
    }

    public static void deleteAlias() {
        PushAgent.deleteAlias(BaseApp.getContext());
    }
}
