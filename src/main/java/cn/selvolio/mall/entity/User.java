/*
 * User account and profile, including credentials, with builders for the two login request bodies.
 */
package cn.selvolio.mall.entity;

import android.text.TextUtils;

import cn.selvolio.mall.api.SignedRequest;

public class User {
    public String uid;
    public String mobile;
    public String token;
    public String secret;
    public String point;

    public String bind_id; //第三方绑定ID 微信

    public String verify_code;
    public String nickname;
    public String avatar;
    public String gender;
    public String pwd; //密码


    public SignedRequest buildLoginParams() {
        // Password login sends mobile, and pwd under the key password.
        SignedRequest request = new SignedRequest();
        request.addBodyParam("mobile", mobile);
        request.addBodyParam("password", pwd);
        return request;
    }
    public SignedRequest buildFastLoginParams() {
        // Code login sends mobile, and verify_code under the key code; bind_id is added only when
        // non-empty.
        SignedRequest request = new SignedRequest();
        request.addBodyParam("mobile", mobile);
        request.addBodyParam("code", verify_code);
        if(!TextUtils.isEmpty(bind_id)) {
            request.addBodyParam("bind_id", bind_id);
        }
        return request;
    }

}
