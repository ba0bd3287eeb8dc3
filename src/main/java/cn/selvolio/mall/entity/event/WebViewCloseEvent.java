package cn.selvolio.mall.entity.event;

/**
 * 关闭 WebView
 */
public class WebViewCloseEvent {
}
