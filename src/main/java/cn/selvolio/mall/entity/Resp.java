/*
 * Concrete response types that bind BaseListResponse to one element type each; because each
 * subclass names its type argument, a JSON parser given the class can read the element type from
 * the generic superclass despite erasure.
 */
package cn.selvolio.mall.entity;

import com.lantavan.common.entity.BaseListResponse;

public class Resp {
    /**
     * Categories and their Sub entries need separate wrappers because they are different element
     * types.
     */
    public static class CategoryListResponse extends BaseListResponse<Category> {
    }

    public static class CategorySubListResponse extends BaseListResponse<Category.Sub> {
    }
    public static class GoodsListResponse extends BaseListResponse<GoodsItem> {
    }
    public static class HomeCategoryListResponse extends BaseListResponse<HomeData.HomeCategory> {
    }

    public static class OrderListResponse extends BaseListResponse<OrderItem> {
    }

    public static class BannerListResponse extends BaseListResponse<Banner> {
    }

    public static class HealthArticleListResponse extends BaseListResponse<HealthArticle> {
    }

    public static class CartListResponse extends BaseListResponse<CartItem> {
    }

    /**
     * Wraps a plain list of strings.
     */
    public static class StringListResponse extends BaseListResponse<String> {
    }

    /**
     * Address search results, each of which Address.buildBySearchAddress can turn into an Address.
     */
    public static class SearchAddressListResponse extends BaseListResponse<SearchAddress> {
    }

    public static class CouponListResponse extends BaseListResponse<Coupon> {
    }

    public static class AddressListResponse extends BaseListResponse<Address> {
    }

    public static class MerchandiseListResponse extends BaseListResponse<MerchandiseItem> {
    }

    public static class GroupListResponse extends BaseListResponse<GroupItem> {
    }
    public static class MyGroupListResponse extends BaseListResponse<MyGroupItem> {
    }
}
