/*
 * Marker event with no fields; subscribers react to its type alone.
 */
package cn.selvolio.mall.entity.event;

/**
 * 消息：支付完成
 */
public class PaySuccessEvent {

    public PaySuccessEvent(){
    }
}
