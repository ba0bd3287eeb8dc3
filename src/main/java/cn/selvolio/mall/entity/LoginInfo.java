/*
 * Login response carrying credentials and an optional user profile.
 */
package cn.selvolio.mall.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class LoginInfo {
    public String uid;
    public String token;
    public String secret;
    public String bind_id;
    public User info;

    @JSONField(serialize = false, deserialize = false)
    public User getUser() {
        // Copies uid, token, secret and bind_id onto info itself and returns it, so info is
        // changed in place; when info is null a new User gets just these four fields.
        User user = info;
        if (user == null) {
            user = new User();
        }
        user.uid = uid;
        user.token = token;
        user.secret = secret;
        user.bind_id = bind_id;
        return user;
    }
}
