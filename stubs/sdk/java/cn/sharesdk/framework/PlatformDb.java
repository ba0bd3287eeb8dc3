// Stand-in for ShareSDK (MobTech) cn.sharesdk.framework.PlatformDb: a platform's stored authorization.
package cn.sharesdk.framework;

public class PlatformDb {

    private String token;

    public String getToken() {
        return token;
    }

    void putToken(String token) {
        this.token = token;
    }
}
