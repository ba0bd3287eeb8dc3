/*
 * Empty marker event class with only an explicit no-argument constructor.
 */
package cn.selvolio.mall.entity.event;

public class OrderChangeEvent {
    public OrderChangeEvent(){
    }
}
