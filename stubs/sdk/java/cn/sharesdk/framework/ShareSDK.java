// Stand-in for ShareSDK (MobTech) cn.sharesdk.framework.ShareSDK: the entry point that hands out the
// sign-in/share platforms.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static final Platform[] PLATFORMS = new Platform[]{
            new Wechat(),
            new WechatMoments(),
            new QQ(),
            new SinaWeibo(),
    };

    public static Platform getPlatform(String name) {
        for (Platform platform : PLATFORMS) {
            if (platform.getName().equals(name)) {
                return platform;
            }
        }
        return null;
    }

    public static Platform[] getPlatformList() {
        return PLATFORMS.clone();
    }
}
