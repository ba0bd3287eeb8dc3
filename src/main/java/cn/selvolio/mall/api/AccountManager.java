/*
 * Keeps the app's current account and sends the requests that change it: password, SMS-code,
 * third-party platform and guest logins, plus profile, avatar, password and SMS calls. Login
 * responses pass through LoginCallback, which calls login() to save the user, bind the push alias
 * and post AccountChangeEvent. Profile responses pass through SaveUserCallback, which merges the
 * result, rewrites UserCache and posts UserUpdateEvent. currentUser is the shared in-memory copy,
 * and getUser() reloads it from UserCache whenever it is null. Logout, a failed refresh and
 * updateUserState(null) clear the cache, platform accounts and cookies, then start a guest login.
 */
package cn.selvolio.mall.api;

import android.os.Handler;
import android.text.TextUtils;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.cache.UserCache;
import cn.selvolio.mall.component.push.PushAliasManager;
import cn.selvolio.mall.entity.LoginInfo;
import cn.selvolio.mall.entity.User;
import cn.selvolio.mall.entity.event.AccountChangeEvent;
import cn.selvolio.mall.entity.event.UserUpdateEvent;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.lantavan.common.exception.ApiException;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.HttpClient;
import com.lantavan.common.util.HttpUtil;
import com.lantavan.common.util.PrefUtil;
import com.lantavan.common.util.WebCookieUtil;
import com.c.a.b_2;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class AccountManager {
	public static int STATE_IDLE = 0;
	public static int STATE_LOADING = 2;
	public static int STATE_SUCCESS = 3;
	public static int STATE_FAILED = 4;
	public static int STATE_CANCELLED = 5;
	public static int STATE_TIMEOUT = 6;
	public static int STATE_LOGOUT = 7;
	private static AccountManager instance;
	/**
	 * In-memory user; null means "reload from UserCache on the next getUser() call".
	 */
	User currentUser;
	/**
	 * Shared by every request method except logout, which sends its request through a new
	 * HttpUtil.
	 */
	private HttpClient requestClient = new HttpClient();

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static AccountManager getInstance() {
		if (instance == null) {
			synchronized (AccountManager.class) {
				if (instance == null) {
					instance = new AccountManager();
				}
			}
		}
		return instance;
	}

	private AccountManager() {
	}

	private void unbindPushAlias(String prevAlias) {
		PushAliasManager.unbindAlias(BaseApp.getContext(), prevAlias);
	}

	/**
	 * Picks the token endpoint by platform name. An unknown name never reaches the network: the
	 * callback gets onStart, onError and onFinish at once, in that order.
	 */
	private void loginByPlatform(final String platformName, String openId, String tokenStr,
								 final ChainedCallback callback) {
		String url = "";
		if (Wechat.NAME.equals(platformName)) {
			url = "https://www.shopapi.example/api/user/token/wechat";
		} else if (QQ.NAME.equals(platformName)) {
			url = "https://www.shopapi.example/api/user/token/qq";
		} else if (SinaWeibo.NAME.equals(platformName)) {
			url = "https://www.shopapi.example/api/user/token/weibo";
		}
		if (TextUtils.isEmpty(url)) {
			callback.onStart();
			callback.onError(new ApiException(-1000002, "不支持的平台！"));
			callback.onFinish();
			return;
		}
		SignedRequest request = new SignedRequest();
		// openid is optional and only sent when non-empty; token is always added, even when empty.
		if (!TextUtils.isEmpty(openId)) {
			request.addParam("openid", openId);
		}
		request.addParam("channel", "app");
		request.addParam("token", tokenStr);
		requestClient.request(url, request, callback);
	}

	/**
	 * <p>登录成功，保存登录信息</p>
	 *
	 * @param loginedUser 登录用户信息
	 */
	public void login(User loginedUser) {
		// currentUser must be set before bindPushAlias(), because that method reads the uid
		// through getUser().
		currentUser = loginedUser;
		UserCache userCache = new UserCache();
		userCache.clearUser();
		userCache.saveUser(loginedUser);
		bindPushAlias();
		//通知第三方库当前登录用户
		b_2.a(loginedUser.uid);
		//发送登录成功消息
		EventBus.getDefault().post(new AccountChangeEvent(true));
	}

	/**
	 * 通过用户名密码登录，通常用于账号手机号码登录
	 *
	 * @param userParam user params conform to the login API protocol
	 */
	public void loginByPassword(User userParam, ChainedCallback callback) {
		String url = "https://www.shopapi.example/api/user/token";
		// The request parameters come from the User itself, so the caller must fill in whatever
		// buildLoginParams reads.
		SignedRequest request = userParam.buildLoginParams();
		requestClient.request(url, request, new LoginCallback(callback));
	}

	public void refreshUser(final ChainedCallback<User> callback) {
		String url = "https://www.shopapi.example/api/user/token";
		SignedRequest request = new SignedRequest();
		requestClient.refresh(url, request, new ChainedCallback<User>() {

			@Override
			public void onSuccess(User user) {
				super.onSuccess(user);
				// login() rewrites the cache, rebinds the alias and posts AccountChangeEvent(true)
				// before the caller sees the refreshed user.
				login(user);
				callback.onSuccess(user);
			}

			@Override
			public void onError(Exception e) {
				// A failed refresh resets the session to guest. The outer callback gets onFinish
				// and onStart but not onError.
				super.onError(e);
				updateUserState(null);
			}

			@Override
			public boolean shouldShowToast() {
				return callback.shouldShowToast();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				callback.onFinish();
			}

			@Override
			public void onStart() {
				super.onStart();
				callback.onStart();
			}
		});
	}

	/**
	 * 发送短信
	 *
	 * @param phone    接收短信验证码手机号
	 * @param type     验证码类型
	 */
	public void sendSmsCode(String phone, int type, ChainedCallback callback) {
		String url = "https://www.shopapi.example/api/user/sms";
		SignedRequest request = new SignedRequest();
		request.addParam("mobile", phone);
		// The int type is sent as its decimal string, e.g. 2 becomes "2".
		request.addParam("type", "" + type);
		requestClient.request(url, request, callback);
	}

	/**
	 * <p>授权相应的平台</p>
	 *
	 * @param platformName 支持微信、qq、新浪的授权
	 */
	public void authorizePlatform(final String platformName, final ChainedCallback<User> callback) {
		// onStart fires before the client check, so the early return below must still send
		// onFinish.
		callback.onStart();
		final Platform platform = ShareSDK.getPlatform(platformName);
		if (Wechat.NAME.equals(platformName) && !platform.isClientValid()) {
			callback.onError(new ApiException(-1000002, "您的客户端版本过低或未安装，需要安装客户端才能使用！"));
			callback.onFinish();
			return;
		}
		// Attach the listener before showUser so its results are caught.
		platform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(final Platform p, final int action, final Throwable error) {
				// Only ACTION_USER_INFOR is handled. Errors for other actions are dropped.
				if (action == Platform.ACTION_USER_INFOR) {
					new Handler(BaseApp.getContext().getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							if (SinaWeibo.NAME.equals(platformName)) {
								p.removeAccount(true);
							}
							callback.onError(new ApiException(-1000002, "登录失败"));
							callback.onFinish();
						}
					});
				}
			}

			@Override
			public void onComplete(final Platform p, final int action, final HashMap<String, Object> result) {
				// Listener callbacks are posted to the main looper before touching the callback or
				// starting the login request. Completions for actions other than ACTION_USER_INFOR
				// do nothing.
				new Handler(BaseApp.getContext().getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (action == Platform.ACTION_USER_INFOR) {
							String token = p.getDb().getToken();
							String openId = (String) result.get("openid");
							// The platform's stored token and the openid from the result feed the
							// server-side login, whose result goes through LoginCallback like the
							// other logins.
							loginByPlatform(platformName, openId, token, new LoginCallback(callback));
						}
					}
				});
			}

			@Override
			public void onCancel(Platform p, final int action) {
				if (action == Platform.ACTION_USER_INFOR) {
					new Handler(BaseApp.getContext().getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							callback.onCancel();
							callback.onFinish();
						}
					});
				}
			}
		});
		platform.showUser(null);
	}

	/**
	 * 验证短信验证码是否匹配验证码
	 *
	 * @param phone    待验证手机号
	 * @param smsCode  短信验证码
	 * @param type     验证码类型
	 */
	public void verifySmsCode(String phone, String smsCode, String type, ChainedCallback callback) {
		String url = "https://www.shopapi.example/api/user/sms/verification";
		SignedRequest request = new SignedRequest();
		request.addParam("mobile", phone);
		request.addParam("code", smsCode);
		// Empty or null type is left out of the request.
		if (!TextUtils.isEmpty(type)) {
			request.addParam("type", type);
		}
		requestClient.request(url, request, callback);
	}

	/**
	 * Falls back to UserCache, then to a fresh empty User. That fallback is not stored, so without
	 * a cached user each call returns a new instance and never null.
	 */
	public User getUser() {
		if (currentUser == null) {
			currentUser = new UserCache().getUser();
		}
		if (currentUser == null) {
			return new User();
		}
		return currentUser;
	}

	public void updateUserState(User user) {
		// Reads the outgoing user's mobile and uid before currentUser is cleared, since afterwards
		// getUser() would return the new cached state.
		String prevAlias = null;
		currentUser = getUser();
		boolean isLogin = isLoggedIn();
		if (currentUser != null && isLogin) {
			PrefUtil.putString(BaseApp.getContext(), "user_mobile", currentUser.mobile);
			prevAlias = currentUser.uid;
		}
		// Clearing the field makes the next getUser() read whatever the cache now holds.
		currentUser = null;
		UserCache userCache = new UserCache();
		if (user == null) {
			userCache.clearUser();
			// Guest login runs asynchronously; until it succeeds, getUser() returns an empty User.
			loginAsGuest();
		} else {
			userCache.saveUser(user);
		}
		// Example: a user with uid "42" passed to updateUserState(null) saves their mobile, clears
		// the cache, starts guest login, unbinds alias "42", and posts AccountChangeEvent(false).
		if (!TextUtils.isEmpty(prevAlias)) {
			unbindPushAlias(prevAlias);
		}
		Platform[] platformList = ShareSDK.getPlatformList();
		for (Platform p : platformList) {
			p.removeAccount(true);
		}
		// clearAll also drops the merchant_info cookie, so it is written again right after.
		WebCookieUtil.clearAll(BaseApp.getContext());
		WebCookieUtil.put(BaseApp.getContext(), "https://m.shopweb.example", "merchant_info", JSON.toJSONString(MallRepository.getInstance().getMerchant()));
		b_2.a();
		//登出成功，发送成功消息
		if (isLogin) {
			EventBus.getDefault().post(new AccountChangeEvent(false));
		}
	}

	/**
	 * 快速登录，使用短信验证码
	 */
	public void fastLogin(User user, ChainedCallback callback) {
		String url = "https://www.shopapi.example/api/user/token/code";
		SignedRequest request = user.buildFastLoginParams();
		requestClient.request(url, request, new LoginCallback(callback));
	}

	/**
	 * 获取用户信息
	 */
	public void fetchUserInfo(ChainedCallback<User> callback) {
		String url = "https://www.shopapi.example/api/user/user/info";
		SignedRequest request = new SignedRequest();
		// Without a uid no request is made and the callback receives no calls at all.
		if (!TextUtils.isEmpty(getUser().uid)) {
			request.addParam("id", getUser().uid);
			requestClient.request(url, request, new SaveUserCallback(callback) {

				@Override
				protected void onUserLoaded(User loadedUser) {
					// The info response replaces the User, so secret, uid and token are kept from
					// the current session. They are read before currentUser is reassigned, because
					// getUser() returns that field.
					String secret = getUser().secret;
					String uid = getUser().uid;
					String token = getUser().token;
					currentUser = loadedUser;
					currentUser.secret = secret;
					currentUser.uid = uid;
					currentUser.token = token;
				}
			});
		}
	}

	/**
	 * 更新头像
	 *
	 * @param avatar  头像链接
	 */
	public void updateAvatar(String avatar, ChainedCallback<User> callback) {
		String url = "https://www.shopapi.example/api/user/user/info";
		SignedRequest request = new SignedRequest();
		request.addBodyParam("uid", getUser().uid);
		request.addBodyParam("avatar", avatar);
		requestClient.update(url, request, new SaveUserCallback(callback) {

			@Override
			public void onStart() {
				//不需要调用finish
			}

			@Override
			protected void onUserLoaded(User loadedUser) {
				// Only the avatar is merged into the existing user; handleUserResult then writes
				// that user to the cache.
				getUser().avatar = loadedUser.avatar;
			}
		});
	}

	/**
	 * 退出登录：服务端注销成功后回到游客状态
	 */
	public void logout(ChainedCallback<User> callback) {
		SignedRequest request = new SignedRequest();
		request.setUrl("https://www.shopapi.example/api/user/token");
		new HttpUtil().delete(request, new ChainedCallback<User>(callback) {

			@Override
			public void onSuccess(User user) {
				// The session is reset before the caller's onSuccess runs, so the caller already
				// sees the guest state.
				updateUserState(null);
				super.onSuccess(user);
			}
		});
	}

	/**
	 * 保证是登录状态
	 */
	public void ensureGuestLogin() {
		// Only starts a guest login when no user with a uid is cached or in memory.
		if (!isLoggedIn()) {
			loginAsGuest();
		}
	}

	/**
	 * 重置密码
	 *
	 * @param user     Contains phone, vericode and password
	 */
	public void resetPassword(User user, ChainedCallback callback) {
		String url = "https://www.shopapi.example/api/user/user/password";
		SignedRequest request = new SignedRequest();
		request.addBodyParam("mobile", user.mobile);
		request.addBodyParam("code", user.verify_code);
		request.addBodyParam("password", user.pwd);
		requestClient.update(url, request, callback);
	}

	/**
	 * 获取上传图片的七牛Token
	 */
	public void getUploadToken(ChainedCallback callback) {
		String url = "https://www.shopapi.example/api/merchandise/common/qiniu";
		SignedRequest request = new SignedRequest();
		request.addParam("uid", AccountManager.getInstance().getUser().uid);
		requestClient.request(url, request, callback);
	}

	/**
	 * 游客登录
	 */
	public void loginAsGuest() {
		String url = "https://www.shopapi.example/api/user/token/guest";
		SignedRequest request = new SignedRequest();
		requestClient.request(url, request, new ChainedCallback<User>() {

			@Override
			public boolean shouldShowToast() {
				// Guest login runs in the background, so no toast is shown.
				return false;
			}

			@Override
			public void onSuccess(User guest) {
				super.onSuccess(guest);
				// Replaces both the in-memory user and the cached one with the guest.
				currentUser = guest;
				UserCache userCache = new UserCache();
				userCache.clearUser();
				userCache.saveUser(guest);
			}

		});
	}

	public void updateUserInfo(User user, ChainedCallback callback) {
		String url = "https://www.shopapi.example/api/user/user/info";
		SignedRequest request = new SignedRequest();
		// The whole User is sent as the update body; the response is merged the same way as in
		// fetchUserInfo.
		request.addUser(user);
		requestClient.update(url, request, new SaveUserCallback(callback) {

			@Override
			protected void onUserLoaded(User loadedUser) {
				String secret = getUser().secret;
				String uid = getUser().uid;
				String token = getUser().token;
				currentUser = loadedUser;
				currentUser.secret = secret;
				currentUser.uid = uid;
				currentUser.token = token;
			}
		});
	}

	public boolean isLoggedIn() {
		// Logged in means the current (or cached) user has a non-empty uid.
		return !TextUtils.isEmpty(AccountManager.getInstance().getUser().uid);
	}

	/**
	 * 绑定推送别名
	 */
	public void bindPushAlias() {
		if (isLoggedIn()) {
			PushAliasManager.bindAlias(BaseApp.getContext(), getUser().uid);
		}
	}

	/**
	 * Wraps a caller's callback, forwarding start, error, finish and toast choice. On success the
	 * subclass merges the response before the cache is rewritten.
	 */
	abstract class SaveUserCallback extends ChainedCallback<User> {

		private ChainedCallback<User> callback;

		public SaveUserCallback(ChainedCallback<User> callback) {
			this.callback = callback;
		}

		protected abstract void onUserLoaded(User loadedUser);

		@Override
		public void onError(Exception e) {
			super.onError(e);
			callback.onError(e);
		}

		@Override
		public void onSuccess(User user) {
			// Routes through handleUserResult, which calls the base onSuccess itself.
			handleUserResult(user);

		}

		@Override
		public boolean shouldShowToast() {
			return callback.shouldShowToast();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			callback.onFinish();
		}

		/**
		 * A null response skips the merge, but the cache update, UserUpdateEvent and caller
		 * onSuccess still run.
		 */
		public void handleUserResult(User user) {
			super.onSuccess(user);
			if (user != null) {
				onUserLoaded(user);
			}

			// Saves getUser(), the merged user, not the raw response.
			new UserCache().updateUser(getUser());
			EventBus.getDefault().post(new UserUpdateEvent());
			// The caller receives the raw server user, not the merged one.
			callback.onSuccess(user);
		}

		@Override
		public void onStart() {
			super.onStart();
			callback.onStart();
		}

	}

	/**
	 * Adapts a LoginInfo response to a caller expecting a User, and saves the session when the
	 * user has a uid.
	 */
	private class LoginCallback extends ChainedCallback<LoginInfo> {

		private ChainedCallback<User> callback;

		public LoginCallback(ChainedCallback<User> callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(LoginInfo loginInfo) {
			super.onSuccess(loginInfo);
			User actualUser = loginInfo.getUser();
			if (!TextUtils.isEmpty(actualUser.uid)) {
				// The full LoginInfo is saved as JSON in the userinfo web cookie before login()
				// runs.
				WebCookieUtil.put(BaseApp.getContext(), "https://m.shopweb.example", "userinfo", JSON.toJSONString(loginInfo));
				login(actualUser);
			} else {
				// Without a uid the user is kept in memory only: no cache write, no alias bind and
				// no AccountChangeEvent.
				currentUser = actualUser;
			}
			// The caller gets the user in both branches.
			callback.onSuccess(actualUser);
		}

		@Override
		public void onError(Exception e) {
			super.onError(e);
			callback.onError(e);
		}

		@Override
		public boolean shouldShowToast() {
			return callback.shouldShowToast();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			callback.onFinish();
		}

		@Override
		public void onStart() {
			super.onStart();
			callback.onStart();
		}

	}

}
