/*
 * Converts a whole number of cents to a yuan string by exact decimal division by 100; e.g. 1999
 * gives 19.99 and 500 gives 5.
 */
package cn.selvolio.mall.util;

import java.math.BigDecimal;

public class PriceFormat {
    public static String centsToYuan(Integer cents){
        // A null argument throws NullPointerException when it is unboxed here.
        BigDecimal newPrice = new BigDecimal(cents);
        return newPrice.divide(new BigDecimal(100)).toString();
    }
}
