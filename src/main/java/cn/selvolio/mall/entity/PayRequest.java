package cn.selvolio.mall.entity;

/**
 * Payment request body; business_type takes one of the codes listed beside it.
 */
public class PayRequest {
    public String business_id;
    public String sub_channel;
    public String business_type; //WELFARE:公益; HEALTH_TEST: 体检; MALL_ORDER: 商城; TEMP_PROPERTY: 物业费; REAL_ESTATE: 楼盘; AGENCY_SERVICE: 代驾; CORPORATE: 企业; ACTIVITY: 活动; CETIFICATE: 证件;
    public String park_id;
    public String openid;
    public int amount;
}
