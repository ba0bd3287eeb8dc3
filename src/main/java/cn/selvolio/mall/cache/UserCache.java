package cn.selvolio.mall.cache;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.entity.User;

import com.lantavan.common.util.PrefUtil;

/**
 * Keeps the current user as JSON in the app preferences under one key.
 */
public class UserCache {

    private static final String KEY_USER = "key_user";

    /**
     * Returns null when no user is stored.
     */
    public User getUser() {
        return PrefUtil.getObject(BaseApp.getContext(), KEY_USER, User.class);
    }

    public void saveUser(User user) {
        PrefUtil.putObject(BaseApp.getContext(), KEY_USER, user);
    }

    public void updateUser(User user) {
        saveUser(user);
    }

    public void clearUser() {
        PrefUtil.remove(BaseApp.getContext(), KEY_USER);
    }
}
