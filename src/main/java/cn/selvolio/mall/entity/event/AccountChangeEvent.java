/*
 * Event payload that tells subscribers whether the account is now logged in.
 */
package cn.selvolio.mall.entity.event;

public class AccountChangeEvent{
    public boolean isLogin;

    public AccountChangeEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }
}
