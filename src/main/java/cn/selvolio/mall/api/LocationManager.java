/*
 * Singleton that owns the AMap location client, keeps the most recent successful fix and passes
 * each one to the registered listeners. It also uses that fix to page through nearby places via
 * AMap's REST place-around API. start() builds the client on first use and restarts it later;
 * stop() pauses it without releasing it. searchNearbyAddresses needs a fix already received: it
 * parses the JSON on OkHttp's callback thread and posts the outcome through deliver(). Its results
 * therefore reach the main thread, while the first onStart and the no-fix error run on the
 * caller's thread.
 */
package cn.selvolio.mall.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.selvolio.mall.BaseApp;
import cn.selvolio.mall.entity.Address;
import cn.selvolio.mall.entity.Resp;
import cn.selvolio.mall.entity.event.MerchantGetFailedEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.lantavan.common.presenter.ChainedCallback;
import com.lantavan.common.util.HttpUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the AMap location client while the app is started and hands every good fix to the
 * registered listeners. Listeners stay registered until they remove themselves.
 */
public class LocationManager implements AMapLocationListener {

    /**
     * Also sent as AMap's offset; a page holding exactly this many places is taken to mean another
     * page may follow.
     */
    private static final int PAGE_SIZE = 20;

    private static LocationManager instance;

    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClient locationClient;
    /**
     * Only successful fixes are stored and each stays until replaced, so a search may use an older
     * position.
     */
    private AMapLocation lastLocation;

    private LocationManager() {
    }

    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }

        return instance;
    }

    public void start() {
        if (locationClient == null) {
            // If creation throws, the field stays null and the next start() tries again.
            try {
                locationClient = new AMapLocationClient(BaseApp.getContext());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Set once, when the client is built, so later restarts do not register it again.
            locationClient.setLocationListener(this);
        }

        locationClient.startLocation();
    }

    public void stop() {
        if (locationClient != null) {
            // The client is kept, so a later start() reuses it.
            locationClient.stopLocation();
        }
    }

    public void addListener(AMapLocationListener listener) {
        // No duplicate check: a listener added twice gets each fix twice until it is removed
        // twice.
        listeners.add(listener);
    }

    public void removeListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called by the AMap client with each fix. A failed fix goes to no listener; when no merchant
     * is stored yet, the home page is told that locating failed.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            lastLocation = location;
            // Listeners remove themselves while being called, so a copy is walked.
            for (AMapLocationListener listener : new ArrayList<>(listeners)) {
                listener.onLocationChanged(location);
            }
        } else if (TextUtils.isEmpty(MallRepository.getInstance().getMerchant().id)) {
            EventBus.getDefault().post(new MerchantGetFailedEvent());
        }
    }

    /**
     * Places within 1000 m of the last fix, 20 a page, through AMap's place-around service.
     * params carries the more_params of the previous page, or null for the first page.
     */
    public void searchNearbyAddresses(HashMap<String, String> params, final ChainedCallback<Resp.AddressListResponse> callback) {
        // Bound to the main looper, so deliver() reaches the main thread whichever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());

        callback.onStart();

        if (lastLocation == null) {
            callback.onError(new Exception("定位失败"));
            callback.onFinish();
            return;
        }

        // Example: null params or no page entry gives page 1, and {"page": "3"} gives 3. A
        // non-numeric page throws here on the caller's thread, after onStart has run.
        final int page = params != null && !TextUtils.isEmpty(params.get("page")) ? Integer.parseInt(params.get("page")) : 1;
        // AMap's location parameter takes longitude before latitude.
        String url = "https://restapi.amap.com/v3/place/around?location="
                + lastLocation.getLongitude() + "," + lastLocation.getLatitude()
                + "&radius=1000&offset=" + PAGE_SIZE + "&page=" + page;

        HttpUtil.client().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(handler, callback, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx code becomes an IOException, so it follows the same path to
                    // onError as a parse failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }

                    JSONObject json = JSON.parseObject(response.body().string());
                    // AMap can answer HTTP 200 and still fail; only status "1" in the body counts
                    // as success, and otherwise its info text becomes the error message.
                    if (!"1".equals(json.getString("status"))) {
                        throw new IOException(json.getString("info"));
                    }

                    List<Address> list = new ArrayList<>();
                    // If pois is missing, getJSONArray returns null and pois.size() throws, which
                    // the catch turns into onError.
                    JSONArray pois = json.getJSONArray("pois");
                    for (int i = 0; i < pois.size(); i++) {
                        list.add(toAddress(pois.getJSONObject(i)));
                    }

                    Resp.AddressListResponse result = new Resp.AddressListResponse();
                    result.setList(list);
                    // Example: 20 places on page 1 give more = true and more_params page 2, while
                    // 7 places end the list. A last page of exactly 20 leads to one more request
                    // that comes back short.
                    result.more = list.size() == PAGE_SIZE;
                    result.more_params = new HashMap<>();
                    result.more_params.put("page", String.valueOf(page + 1));

                    deliver(handler, callback, result, null);
                } catch (Exception e) {
                    deliver(handler, callback, null, e);
                } finally {
                    // Runs on every path, so the response is released whether parsing succeeded or
                    // threw.
                    response.close();
                }
            }
        });
    }

    private static Address toAddress(JSONObject poi) {
        // AMap gives "lng,lat" but LatLonPoint takes latitude first; "116.4,39.9" becomes
        // LatLonPoint(39.9, 116.4).
        String[] lngLat = poi.getString("location").split(",");
        PoiItem item = new PoiItem(poi.getString("id"),
                new LatLonPoint(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])),
                poi.getString("name"), poi.getString("address"));
        item.setProvinceName(poi.getString("pname"));
        item.setCityName(poi.getString("cityname"));
        item.setAdName(poi.getString("adname"));
        item.setCityCode(poi.getString("citycode"));

        Address address = new Address();
        address.buildByPoiItem(item);
        return address;
    }

    /**
     * Hands the outcome to the callback on the main thread, then ends the request with onFinish.
     */
    private static void deliver(Handler handler, final ChainedCallback<Resp.AddressListResponse> callback,
                                final Resp.AddressListResponse result, final Exception error) {
        // onFinish runs in the same runnable after onSuccess or onError, so callers always see
        // them in that order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(error);
                }
                callback.onFinish();
            }
        });
    }
}
