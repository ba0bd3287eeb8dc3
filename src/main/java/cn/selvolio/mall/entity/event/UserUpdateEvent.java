package cn.selvolio.mall.entity.event;

/**
 * 消息：用户信息更新
 */
public class UserUpdateEvent {
}
