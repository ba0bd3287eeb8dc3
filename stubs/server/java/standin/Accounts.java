/*
 * Stand-in for the app's backend API (test and local-run server, not shipped with the app):
 * users, sessions (the access-token header), SMS codes, third-party bindings and the upload
 * tokens of the Qiniu stand-in.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Accounts {

    static final String UPLOAD_DOMAIN = "https://img.shop.example/upload";

    private static final class Session {
        String token;
        String secret;
        String uid;
        boolean expired;
    }

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Team members who never log in here: uid → {uid, nickname, avatar}. */
    private final Map<String, JSONObject> people = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    /** "platform:openid-or-token" → uid. */
    private final Map<String, String> bindings = new HashMap<>();
    /** bind_id → "platform:openid-or-token", waiting for a code login. */
    private final Map<String, String> pendingBinds = new HashMap<>();
    private final Map<String, Long> uploadTokens = new HashMap<>();
    private int nextUid = 1002;

    Accounts(JSONObject seed) {
        for (Object o : seed.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            users.put(user.getString("uid"), user);
        }
        for (Object o : seed.getJSONArray("people")) {
            JSONObject person = (JSONObject) o;
            people.put(person.getString("uid"), person);
        }
    }

    /** The profile of a user or team member, null when unknown. */
    JSONObject person(String uid) {
        return users.containsKey(uid) ? users.get(uid) : people.get(uid);
    }

    /**
     * The uid of the logged-in session of this call; 401 (with a fresh guest) when the token is no
     * user's session or a uid/user_id parameter names someone else, 402 when the session expired.
     */
    String uid(Call call) {
        Session session = session(call);
        if (session.uid == null) {
            throw new ApiError(401, "请先登录", guest());
        }
        for (String name : new String[]{"uid", "user_id"}) {
            String value = call.str(name);
            if (!value.isEmpty() && !value.equals(session.uid)) {
                throw new ApiError(401, "请先登录", guest());
            }
        }
        return session.uid;
    }

    JSONObject guest() {
        Session session = open(null);
        JSONObject user = new JSONObject();
        user.put("token", session.token);
        user.put("secret", session.secret);
        return user;
    }

    JSONObject loginByPassword(Call call) {
        JSONObject user = byMobile(call.str("mobile"));
        if (user == null) {
            throw new ApiError(1001, "账号不存在");
        }
        // In this stub, any non-empty password logs the user in, because no password is stored or
        // compared; the app's backend checks it against the account.
        if (call.str("password").isEmpty()) {
            throw new ApiError(1004, "请输入密码");
        }
        call.msg = "登录成功";
        return loginInfo(user);
    }

    JSONObject refresh(Call call) {
        Session session = session(call);
        JSONObject user = session.uid == null ? new JSONObject() : users.get(session.uid).clone();
        user.put("token", session.token);
        user.put("secret", session.secret);
        return user;
    }

    Object logout(Call call) {
        sessions.remove(call.token());
        call.msg = "已退出登录";
        return null;
    }

    Object sendSms(Call call) {
        String mobile = call.str("mobile");
        if (!mobile.matches("1\\d{10}")) {
            throw new ApiError(1007, "手机号格式不正确");
        }
        String code = Util.digits(6);
        smsCodes.put(mobile, code);
        // In this stub, the code is only printed to the server console so a tester can read it;
        // the app's backend sends it to the phone by SMS.
        System.out.println("SMS code for " + mobile + ": " + code);
        call.msg = "验证码已发送";
        return null;
    }

    Object verifySms(Call call) {
        checkCode(call.str("mobile"), call.str("code"));
        call.msg = "验证成功";
        return null;
    }

    /**
     * Code login; an unknown mobile registers a new user, a bind_id binds its third-party account.
     */
    JSONObject loginByCode(Call call) {
        String mobile = call.str("mobile");
        checkCode(mobile, call.str("code"));
        String bindId = call.str("bind_id");
        if (!bindId.isEmpty() && !pendingBinds.containsKey(bindId)) {
            throw new ApiError(1006, "绑定信息已失效，请重新授权");
        }
        smsCodes.remove(mobile);
        JSONObject user = byMobile(mobile);
        if (user == null) {
            user = new JSONObject();
            user.put("uid", "u" + nextUid++);
            user.put("mobile", mobile);
            user.put("nickname", "用户" + mobile.substring(mobile.length() - 4));
            user.put("gender", "");
            user.put("point", "0");
            user.put("avatar", "");
            users.put(user.getString("uid"), user);
        }
        if (!bindId.isEmpty()) {
            bindings.put(pendingBinds.remove(bindId), user.getString("uid"));
        }
        call.msg = "登录成功";
        return loginInfo(user);
    }

    /**
     * A bound platform account logs its user in; an unbound one gets a bind_id and a guest session.
     */
    JSONObject loginByPlatform(Call call, String platform) {
        String token = call.str("token");
        if (token.isEmpty()) {
            throw new ApiError(1009, "授权信息无效");
        }
        String key = platform + ":" + (call.str("openid").isEmpty() ? token : call.str("openid"));
        String uid = bindings.get(key);
        if (uid != null) {
            call.msg = "登录成功";
            return loginInfo(users.get(uid));
        }
        String bindId = "bind" + Util.random(16);
        pendingBinds.put(bindId, key);
        JSONObject info = guest();
        info.put("bind_id", bindId);
        call.msg = "请绑定手机号";
        return info;
    }

    /**
     * PUT changes nickname, gender and avatar when given; any other method reads the profile (id,
     * when sent, must be the session user).
     */
    JSONObject info(Call call) {
        String uid = uid(call);
        if ("PUT".equals(call.method)) {
            JSONObject user = users.get(uid);
            for (String field : new String[]{"nickname", "gender", "avatar"}) {
                if (call.params.get(field) != null) {
                    user.put(field, call.str(field));
                }
            }
            call.msg = "修改成功";
            return user;
        }
        if (!call.str("id").isEmpty() && !call.str("id").equals(uid)) {
            throw new ApiError(1001, "账号不存在");
        }
        return users.get(uid);
    }

    Object setPassword(Call call) {
        String uid = uid(call);
        String mobile = call.str("mobile");
        if (!mobile.equals(users.get(uid).getString("mobile"))) {
            throw new ApiError(1007, "手机号与账号不符");
        }
        checkCode(mobile, call.str("code"));
        if (call.str("password").isEmpty()) {
            throw new ApiError(1004, "请输入密码");
        }
        // In this stub, the new password is never saved, so loginByPassword still accepts any
        // non-empty password afterwards; the app's backend stores it for later logins.
        smsCodes.remove(mobile);
        call.msg = "密码设置成功";
        return null;
    }

    JSONObject uploadToken(Call call) {
        uid(call);
        String token = "qn" + Util.random(32);
        long expires = System.currentTimeMillis() + 3600000L;
        uploadTokens.put(token, expires);
        JSONObject result = new JSONObject();
        result.put("token", token);
        result.put("domain", UPLOAD_DOMAIN);
        result.put("expires", Util.format(expires));
        return result;
    }

    boolean canUpload(String token) {
        Long expires = uploadTokens.get(token);
        return expires != null && expires > System.currentTimeMillis();
    }

    void expireSessions() {
        for (Session session : sessions.values()) {
            if (session.uid != null) {
                session.expired = true;
            }
        }
    }

    void revokeSessions() {
        sessions.clear();
    }

    /** The session of this call's token (a guest's too); 401 when unknown, 402 when expired. */
    private Session session(Call call) {
        Session session = sessions.get(call.token());
        if (session == null) {
            throw new ApiError(401, "请先登录", guest());
        }
        if (session.expired) {
            throw new ApiError(402, "登录已过期，请重新登录", guest());
        }
        return session;
    }

    private void checkCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) {
            throw new ApiError(1005, "验证码错误");
        }
    }

    private JSONObject byMobile(String mobile) {
        return Util.find(users.values(), "mobile", mobile);
    }

    private Session open(String uid) {
        Session session = new Session();
        session.token = Util.random(32);
        session.secret = Util.random(16);
        session.uid = uid;
        sessions.put(session.token, session);
        return session;
    }

    private JSONObject loginInfo(JSONObject user) {
        Session session = open(user.getString("uid"));
        JSONObject info = new JSONObject();
        info.put("uid", session.uid);
        info.put("token", session.token);
        info.put("secret", session.secret);
        info.put("info", user);
        return info;
    }
}
