/*
 * Empty marker event class; subscribers match on its type alone.
 */
package cn.selvolio.mall.entity.event;

public class MerchantChangeEvent {
}
