/*
 * Event payload carrying a cart count; the constructor always overwrites the -1 default.
 */
package cn.selvolio.mall.entity.event;

public class CartChangeEvent {
    public int count = -1;

    public CartChangeEvent(int count){
        this.count = count;
    }
}
