// Stand-in for ShareSDK (MobTech) cn.sharesdk.framework.Platform: sign-in and share through a
// third-party service (WeChat, QQ, Weibo) that is not rebuilt here.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * One sign-in/share platform. Authorization and share answer on a worker thread, as the service does.
 */
public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private static final int RESULT_COMPLETE = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_CANCEL = 2;

    private static int nextResult = RESULT_COMPLETE;
    private static ShareParams lastShared;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    /**
     * Test only: how the next authorization or share ends (0 complete, 1 error, 2 cancel); used once.
     */
    public static synchronized void setNextResultForTest(int result) {
        nextResult = result;
    }

    /**
     * Test only: the parameters of the last share the service took.
     */
    public static synchronized ShareParams getLastShared() {
        return lastShared;
    }

    private static synchronized int takeNextResult() {
        int result = nextResult;
        nextResult = RESULT_COMPLETE;
        return result;
    }

    private static synchronized void rememberShared(ShareParams params) {
        lastShared = params;
    }

    String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isClientValid() {
        return true;
    }

    public void removeAccount(boolean removeCookie) {
        db.putToken(null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Authorizes and fetches the user; the result holds "openid" and the db the access token.
     */
    public void showUser(String account) {
        final int result = takeNextResult();
        final PlatformActionListener target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (result == RESULT_COMPLETE) {
                    db.putToken("token-" + name);
                    HashMap<String, Object> user = new HashMap<String, Object>();
                    user.put("openid", "openid-" + name);
                    target.onComplete(Platform.this, ACTION_USER_INFOR, user);
                } else {
                    finish(target, result, ACTION_USER_INFOR);
                }
            }
        }).start();
    }

    public void share(final ShareParams params) {
        final int result = takeNextResult();
        final PlatformActionListener target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (result == RESULT_COMPLETE) {
                    rememberShared(params);
                    target.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                } else {
                    finish(target, result, ACTION_SHARE);
                }
            }
        }).start();
    }

    private void finish(PlatformActionListener target, int result, int action) {
        if (result == RESULT_ERROR) {
            target.onError(this, action, new Exception(name + " failed"));
        } else {
            target.onCancel(this, action);
        }
    }

    /**
     * What to share: title, text, image url and link.
     */
    public static class ShareParams {

        private String title;
        private String text;
        private String imageUrl;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
