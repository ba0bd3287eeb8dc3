/*
 * Keeps the shopping session's current merchant and serves the mall's catalogue, cart, search,
 * order and area calls, each sent as a SignedRequest through one HttpUtil. The merchant is chosen
 * by location: startLocating or selectAddress asks the backend for the nearest merchant, and
 * saveMerchant stores it in preferences and a web cookie, then posts MerchantChangeEvent. Most
 * catalogue and cart calls read getMerchant().id when they run, so they follow whichever merchant
 * was saved last. Several methods wrap the caller's ChainedCallback to reshape data (cart
 * grouping, search history, address conversion) before passing it on.
 */
package cn.selvolio.mall.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import de.greenrobot.event.EventBus;

import okhttp3.Response;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.Area;
import cn.selvolio.mall.entity.CartCount;
import cn.selvolio.mall.entity.CartItem;
import cn.selvolio.mall.entity.Merchant;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.entity.SearchAddress;
import cn.selvolio.mall.entity.SettleInfo;
import cn.selvolio.mall.entity.event.CartChangeEvent;
import cn.selvolio.mall.entity.event.MerchantChangeEvent;
import cn.selvolio.mall.module.WebViewActivity;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.lantavan.common.http.BaseRequest;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.CookieUtil;
import com.lantavan.common.util.HttpUtil;
import com.lantavan.common.util.PrefUtil;
import com.lantavan.common.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MallRepository {

    private static MallRepository instance;

    /**
     * In-memory copy of the selected merchant; null until getMerchant loads it from preferences or
     * saveMerchant sets it.
     */
    private Merchant merchant;
    private LocationManager locationManager;
    /**
     * Keeps startLocating from registering a second listener until resetLocating clears it.
     */
    private boolean locating = false;
    private HttpUtil client;

    private MallRepository() {
        this.client = new HttpUtil();
        this.locationManager = LocationManager.getInstance();
    }

    public static MallRepository getInstance() {
        if (instance == null) {
            instance = new MallRepository();
        }

        return instance;
    }

    /**
     * Coordinates become strings by concatenation, so 31.2 is sent as "31.2".
     */
    private void requestNearestMerchant(final double latitude, final double longitude, ChainedCallback requestCallback) {
        SignedRequest merchantRequest = new SignedRequest();
        merchantRequest.setUrl("https://www.market-backend.example/api/business/merchant/nearest");
        merchantRequest.addParam("lat", latitude + "");
        merchantRequest.addParam("lng", longitude + "");

        client.get(merchantRequest, requestCallback);
    }

    /**
     * The merchant goes to preferences and, as JSON, to the merchant_info cookie on the web
     * portal, so web pages see the same merchant. The field is set before the event is posted, so
     * listeners that call getMerchant() get the new merchant.
     */
    private void saveMerchant(Merchant merchant) {
        PrefUtil.putObject(BaseApp.getContext(), "key_merchant", merchant);
        CookieUtil.setCookie(BaseApp.getContext(), "https://web.market-portal.example", "merchant_info", JSON.toJSONString(merchant));

        this.merchant = merchant;
        EventBus.getDefault().post(new MerchantChangeEvent());
    }

    /**
     * Maps nine known order status codes to display labels. Any other value, including null, gives
     * an empty string, because each test calls equals on the literal.
     */
    public String getStatusText(String status) {
        if ("PAID".equals(status))
            return "待收货";

        if ("DISTRIBUTION".equals(status))
            return "配送中";

        if ("NOTPAY".equals(status))
            return "待支付";

        if ("COMPLETE".equals(status))
            return "已收货";

        if ("APPLYREFUND".equals(status))
            return "待退款";

        if ("NOTPICK".equals(status))
            return "已过期";

        if ("REFUNDED".equals(status))
            return "已退款";

        if ("CANCEL".equals(status))
            return "已取消";

        if ("REFUSE".equals(status))
            return "拒绝退款";

        return "";
    }

    /**
     * The listener removes itself on the first location fix and asks for the nearest merchant.
     * With no merchant saved, the location and merchant are stored silently. If the nearest
     * merchant differs from the saved one, a confirm dialog lets the user switch. If it is the
     * same merchant, nothing changes. Errors show no toast, because shouldShowToast returns false.
     */
    public void startLocating(final Activity activity) {
        if (!locating) {
            locating = true;

            locationManager.addListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(final AMapLocation location) {
                    // After this removal, later location updates start no further merchant
                    // requests. locating stays true until resetLocating is called.
                    locationManager.removeListener(this);
                    requestNearestMerchant(location.getLatitude(), location.getLongitude(), new ChainedCallback<Merchant>() {
                        @Override
                        public void onSuccess(final Merchant merchant) {
                            super.onSuccess(merchant);
                            // getMerchant never returns null, so "no merchant chosen yet" is
                            // detected by an empty id.
                            if (TextUtils.isEmpty(getMerchant().id)) {
                                saveLocation(location);
                                saveMerchant(merchant);
                            } else {
                                if (!merchant.id.equals(getMerchant().id)) {
                                    UiUtils.showConfirmDialog(activity, "您的位置发生改变，是否切换地址?", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            saveLocation(location);
                                            saveMerchant(merchant);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public boolean shouldShowToast() {
                            return false;
                        }

                        @Override
                        public void onError(Exception error) {
                            super.onError(error);
                            // Listeners waiting for a first merchant are still notified when the
                            // lookup fails. If a merchant is already saved, nothing is posted.
                            if (TextUtils.isEmpty(getMerchant().id)) {
                                EventBus.getDefault().post(new MerchantChangeEvent());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * startLocating only registers a new listener again after this call.
     */
    public void resetLocating() {
        locating = false;
    }

    public void saveAddress(Address address) {
        PrefUtil.putObject(BaseApp.getContext(), "key_location_address", address);
    }

    /**
     * Never returns null: when nothing is stored, an empty Address is returned.
     */
    public Address getLocationAddress() {
        Address address = PrefUtil.getObject(BaseApp.getContext(), "key_location_address", Address.class);
        if (address == null)
            address = new Address();

        return address;
    }

    public void saveLocation(AMapLocation location) {
        Address address = new Address();
        address.buildByAmapLocation(location);

        saveAddress(address);
    }

    /**
     * The address is saved before the merchant lookup, so it is kept even if the request fails.
     * The merchant is replaced without asking when none is set or when the nearest one has a
     * different id.
     */
    public void selectAddress(final Address address) {
        saveAddress(address);

        requestNearestMerchant(address.latitude, address.longitude, new ChainedCallback<Merchant>() {
            @Override
            public void onSuccess(Merchant merchant) {
                super.onSuccess(merchant);

                if (TextUtils.isEmpty(getMerchant().id) || !merchant.id.equals(getMerchant().id)) {
                    saveMerchant(merchant);
                }
            }
        });
    }

    /**
     * The cart selection reaches the web settle page through a cookie on the portal domain, so it
     * is set before the page is opened.
     */
    public void openSettle(Context context, SettleInfo info) {
        CookieUtil.setCookie(BaseApp.getContext(), "https://web.market-portal.example", "selected_cart", JSON.toJSONString(info));
        new WebViewActivity.WebViewBuilder(context)
                .setUrl("https://web.market-portal.example/home/hmall/settle")
                .start();
    }

    /**
     * Looks in memory first, then in preferences, and finally falls back to a new empty Merchant.
     * The result is cached, so callers always get an object, though its id may be empty.
     */
    public Merchant getMerchant() {
        if (merchant == null) {
            merchant = PrefUtil.getObject(BaseApp.getContext(), "key_merchant", Merchant.class);
        }

        if (merchant == null) {
            merchant = new Merchant();
        }

        return merchant;
    }

    /**
     * A non-empty cached list is served synchronously, and an empty list counts as missing. Both
     * paths call onStart first, then the result or onError, then onFinish.
     */
    public void loadAreas(final ChainedCallback<Area> callback) {
        List<Area> areas = PrefUtil.getList(BaseApp.getContext(), "key_areas", Area.class);
        if (areas != null && areas.size() > 0) {
            callback.onStart();
            callback.onSuccessList(areas);
            callback.onFinish();
        } else {
            // A plain BaseRequest is used here, not SignedRequest, so this file fetch carries none
            // of the signing headers.
            final BaseRequest request = new BaseRequest();
            request.setMethod("GET");
            request.setUrl("https://web.market-portal.example/code/area_code.json");

            callback.onStart();

            // The download runs on a new thread; this handler, bound to the main looper, brings
            // every callback back to the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Response response = client.execute(request);
                        if (response.isSuccessful()) {
                            String json = response.body().string();
                            final List<Area> list = JSON.parseArray(json, Area.class);

                            // Initials are upper-cased, and is_title marks the first item of each
                            // run of equal initials. For example, initials a, A, b give is_title
                            // true, false, true. Runs are only grouped correctly if the server
                            // list is already ordered by initial.
                            for (int i = 0; i < list.size(); i++) {
                                Area area = list.get(i);
                                area.initial = area.initial.toUpperCase();
                                if (i == 0) {
                                    area.is_title = true;
                                } else {
                                    area.is_title = !area.initial.equals(list.get(i - 1).initial);
                                }
                            }

                            // The processed list is cached, so the next call takes the synchronous
                            // cached branch.
                            PrefUtil.putList(BaseApp.getContext(), "key_areas", list);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccessList(list);
                                    callback.onFinish();
                                }
                            });
                        } else {
                            // The response is closed here on failure; on success its body is read
                            // in full instead.
                            response.close();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(new Exception("加载失败"));
                                    callback.onFinish();
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Exception("加载失败"));
                                callback.onFinish();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Categories are fetched for the merchant current at call time.
     */
    public void loadFirstClassify(ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/merchandise/classify/merchant/first");
        request.addParam("merchant_id", getMerchant().id);

        client.get(request, callback);
    }

    /**
     * Second-level categories are looked up by parent id alone, with no merchant parameter.
     */
    public void loadSecondClassify(String firstClassifyId, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/merchandise/classify/second");
        request.addParam("parent_id", firstClassifyId);

        client.get(request, callback);
    }

    public void loadClassifyGoods(String secondId, boolean recommend, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/merchandise/merchandise/classify/list");
        // recommend is sent as "true" or "false" under the parameter all.
        request.addParam("all", String.valueOf(recommend));
        request.addParam("classify_id", secondId);
        request.addParam("merchant_id", getMerchant().id);

        client.get(request, callback);
    }

    /**
     * Never returns null; the most recent search comes first.
     */
    public List<String> getSearchHistory() {
        List<String> list = PrefUtil.getList(BaseApp.getContext(), "key_search_history", String.class);
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    public void searchGoods(final String name, Map<String, String> params, ChainedCallback<Resp.GoodsListResponse> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/merchandise/merchandise/search");
        request.addParam("merchant_id", getMerchant().id);
        request.addParam("merchandise_name", name);
        request.addParams(params);

        client.get(request, new ChainedCallback<Resp.GoodsListResponse>(callback) {
            @Override
            public void onSuccess(Resp.GoodsListResponse response) {
                // History changes only on a successful search: the name moves to the front, an
                // earlier copy is removed, and at most 20 entries are kept. With 20 entries and a
                // new name, the last entry is dropped and then the name is inserted, leaving 20.
                // With an old name, its removal leaves 19 and the insert brings it back to 20.
                List<String> list = getSearchHistory();
                if (list.indexOf(name) != -1) {
                    list.remove(name);
                }

                if (list.size() >= 20) {
                    list.remove(list.size() - 1);
                }

                list.add(0, name);

                PrefUtil.putList(BaseApp.getContext(), "key_search_history", list);

                super.onSuccess(response);
            }
        });
    }

    public void clearSearchHistory() {
        PrefUtil.remove(BaseApp.getContext(), "key_search_history");
    }

    public void loadGuessLike(ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/merchandise/merchandise/guesslike");
        request.addParam("merchant_id", getMerchant().id);

        client.get(request, callback);
    }

    public void loadCart(ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/cart/user");
        request.addParam("merchant_id", getMerchant().id);
        request.addParam("user_id", AccountManager.getInstance().getUser().uid);

        client.get(request, new ChainedCallback<Resp.CartListResponse>(callback) {
            @Override
            public void onSuccess(Resp.CartListResponse response) {

                // Reorders the response's own list in place: first items with available coupons,
                // then those with unavailable coupons, then items with status 1, 2 or 5. The first
                // item of the second group gets header 1 and the first of the third group gets
                // header 2. For example, [unavailable, status 5, available] becomes [available,
                // unavailable (header 1), status 5 (header 2)].
                List<CartItem> list = response.getList();

                List<CartItem> unavailableList = new ArrayList<>();
                List<CartItem> availableList = new ArrayList<>();
                List<CartItem> emptyStatusList = new ArrayList<>();

                for (CartItem item :
                        list) {
                    // items with status 1, 2 or 5 are grouped at the end
                    if (item.status == 1 ||
                            item.status == 2 ||
                            item.status == 5) {
                        emptyStatusList.add(item);
                    } else {
                        if (item.coupon_is_available) {
                            availableList.add(item);
                        } else {
                            unavailableList.add(item);
                        }
                    }
                }

                if (!unavailableList.isEmpty()) {
                    unavailableList.get(0).header = 1;
                }

                if (!emptyStatusList.isEmpty()) {
                    emptyStatusList.get(0).header = 2;
                }

                // Clearing and refilling the same list object keeps the new order inside response,
                // which is then passed on.
                list.clear();
                list.addAll(availableList);
                list.addAll(unavailableList);
                list.addAll(emptyStatusList);

                super.onSuccess(response);
            }
        });
    }

    /**
     * Sends the same merchant and user ids as loadCart, but passes the server response on
     * unchanged.
     */
    public void loadCartSummary(ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/cart/get");
        request.addParam("merchant_id", getMerchant().id);
        request.addParam("user_id", AccountManager.getInstance().getUser().uid);

        client.get(request, callback);
    }

    /**
     * Sets the absolute quantity of a cart line in the POST body; removeFromCart sends a count of
     * 0.
     */
    public void updateCartCount(String id, int count, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/cart");
        request.addBodyParam("merchant_id", getMerchant().id);
        request.addBodyParam("user_id", AccountManager.getInstance().getUser().uid);
        request.addBodyParam("id", id);
        request.addBodyParam("count", String.valueOf(count));

        client.post(request, callback);
    }

    public void removeFromCart(String id, ChainedCallback<CartCount> callback) {
        updateCartCount(id, 0, new ChainedCallback<CartCount>(callback) {
            @Override
            public void onSuccess(CartCount response) {
                super.onSuccess(response);

                // The event carries the new cart count, or -1 when the response is null.
                EventBus.getDefault().post(new CartChangeEvent(response != null ? response.count : -1));
            }
        });
    }

    /**
     * Always adds a quantity of 1. The event count follows the same -1 rule as removeFromCart.
     */
    public void addToCart(String merchandise, String sku, ChainedCallback<CartCount> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/cart");
        request.addBodyParam("merchant_id", getMerchant().id);
        request.addBodyParam("user_id", AccountManager.getInstance().getUser().uid);
        request.addBodyParam("sku_id", sku);
        request.addBodyParam("merchandise_id", merchandise);
        request.addBodyParam("count", "1");

        client.post(request, new ChainedCallback<CartCount>(callback) {
            @Override
            public void onSuccess(CartCount response) {
                super.onSuccess(response);

                EventBus.getDefault().post(new CartChangeEvent(response != null ? response.count : -1));
            }
        });
    }

    /**
     * The caller's callback is not chained, so onFinish, onStart, success and errors are forwarded
     * by hand below.
     */
    public void searchAddress(String keywords, final String city, final Map<String, String> params, final ChainedCallback<Resp.AddressListResponse> callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/user/address/web");

        // A null params map simply sends no page value here.
        if (params != null) {
            request.addParam("page", params.get("page"));
        }

        request.addParam("keywords", keywords);
        request.addParam("city", city);
        request.addParam("citylimit", "true");
        request.addParams(params);

        // Server results arrive as SearchAddress items and are converted to Address before the
        // caller sees them.
        client.get(request, new ChainedCallback<Resp.SearchAddressListResponse>() {
            @Override
            public void onSuccess(Resp.SearchAddressListResponse response) {
                super.onSuccess(response);

                Resp.AddressListResponse result = new Resp.AddressListResponse();

                List<Address> list = new ArrayList<>();
                for (SearchAddress raw :
                        response.getList()) {
                    Address address = new Address();
                    address.buildBySearchAddress(raw);
                    // area_code is set to the city that was searched rather than taken from the
                    // result.
                    address.area_code = city;
                    list.add(address);
                }

                result.more = response.more;
                result.more_params = new HashMap<>();
                // The next page is the request's page plus one, so page "3" gives "4". If params
                // is null, or page is missing or not a number, the parse throws and the next page
                // is "2".
                try {
                    int page = Integer.parseInt(params.get("page")) + 1;
                    result.more_params.put("page", String.valueOf(page));
                } catch (Exception e) {
                    result.more_params.put("page", "2");
                }
                result.setList(list);

                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception error) {
                super.onError(error);
                callback.onError(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                callback.onFinish();
            }

            @Override
            public void onStart() {
                super.onStart();
                callback.onStart();
            }
        });
    }

    /**
     * The status filter and the caller's extra paging params are added after uid.
     */
    public void loadUserOrders(String status, Map<String, String> params, ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/merchant/order/user/list");
        request.addParam("uid", AccountManager.getInstance().getUser().uid);
        request.addParam("status", status);
        request.addParams(params);

        client.get(request, callback);
    }

    /**
     * Sends no merchant or user parameters, only the headers and signature from SignedRequest.
     */
    public void loadSearchDiscover(ChainedCallback callback) {
        SignedRequest request = new SignedRequest();
        request.setUrl("https://www.market-backend.example/api/business/search/find/app");

        client.get(request, callback);
    }

}
