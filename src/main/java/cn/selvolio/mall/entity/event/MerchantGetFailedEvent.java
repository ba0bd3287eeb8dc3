package cn.selvolio.mall.entity.event;

/**
 * 获取默认商户失败
 */

public class MerchantGetFailedEvent {
}
