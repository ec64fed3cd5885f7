/*
 * Turns each shop server method into a typed blocking call. The public methods name the server
 * method and its parameters. call converts network failures; send builds the JSON params object,
 * runs it through the shared ApiExecutor and hands the reply's "response" object to a Reply
 * parser. The parsers are static helpers here or fromJson factories of the data classes. Besides
 * the executor, the only state is the Context, which is used just for error texts.
 */
package com.calnelio.framework.shop;

import android.content.Context;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.networking.ApiExecutor;
import com.calnelio.framework.networking.NetworkingException;
import com.calnelio.framework.shop.data.BannerItem;
import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.framework.shop.data.DeliverDescription;
import com.calnelio.framework.shop.data.DeliveryInformation;
import com.calnelio.framework.shop.data.OrderData;
import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.framework.shop.data.SearchResult;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.shop.data.ShoppingCart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The shop server's methods as blocking calls, for background threads. Network failures come as
 * an ExecutingException whose cause is the NetworkingException, except where noted.
 */
public class ShopApiExecutor {
    private final Context context;
    private final ApiExecutor executor;

    public ShopApiExecutor(Context context, ApiExecutor executor) {
        this.context = context;
        this.executor = executor;
    }

    public BannerItem[] loadBanners() throws ExecutingException {
        // The reply must hold a "banners" array; getJSONArray throws when it is missing, and send
        // turns that into an internal-error ExecutingException.
        return call("GetBanners", o -> {
            JSONArray banners = o.getJSONArray("banners");
            BannerItem[] res = new BannerItem[banners.length()];
            for (int i = 0; i < res.length; i++)
                res[i] = BannerItem.fromJson(banners.getJSONObject(i));
            return res;
        });
    }

    public ShopCategory loadCategory(String id) throws ExecutingException {
        return call("GetCategory", ShopCategory::fromJson, "categoryId", id);
    }

    /**
     * Appends the fetched direct children to category.childs and returns the same object.
     */
    public ShopCategory loadCategories(ShopCategory category) throws ExecutingException {
        // Appends rather than replaces, so a second call on the same object adds the children
        // again. The children come from parseCategories, so a missing "categories" array adds
        // nothing. category.childs must already be a collection.
        Collections.addAll(category.childs, call("GetCategories", o -> parseCategories(o, "categories"), "categoryId", category.id));
        return category;
    }

    public String getCategoryIdByAlias(String alias) throws ExecutingException {
        return call("GetCategoryIdByAlias", o -> o.getString("categoryId"), "alias", alias);
    }

    public ShopItem[] loadItems(String categoryId) throws ExecutingException {
        // The null product id is later dropped from the request by send.
        return loadItems(categoryId, null);
    }

    /**
     * With a product id: the items of the category related to that product.
     */
    public ShopItem[] loadItems(String categoryId, String productId) throws ExecutingException {
        return call("GetItems", o -> parseItems(o, "items"), "categoryId", categoryId, "productId", productId);
    }

    public ShopItem loadItem(String productId) throws ExecutingException {
        // Unlike the list calls, a missing "item" object throws here, which ends as an
        // internal-error ExecutingException.
        return call("GetItem", o -> ShopItem.fromJson(o.getJSONObject("item")), "productId", productId);
    }

    public SearchResult loadRelatedItems(String productId) throws ExecutingException {
        return call("GetRelatedItems", ShopApiExecutor::parseSearchResult, "productId", productId);
    }

    public ShopItem[] loadOtherItems(String productId) throws ExecutingException {
        return call("GetOtherItems", o -> parseItems(o, "items"), "productId", productId);
    }

    public SearchResult search(String query) throws ExecutingException {
        return search(query, null);
    }

    public SearchResult search(String query, String categoryId) throws ExecutingException {
        return call("Search", ShopApiExecutor::parseSearchResult, "query", query, "categoryId", categoryId);
    }

    public DeliveryInformation getDeliveryVariants(ShoppingCart cart) throws ExecutingException {
        // send sees the ShoppingCart value and sends the array built by cartItems in its place.
        return call("GetDeliveryVariants", DeliveryInformation::fromJson, "items", cart);
    }

    /**
     * A rejected order comes back as an error, so it throws with the server's message.
     */
    public OrderResponse makeOrder(OrderData data, DeliverDescription delivery, ShoppingCart cart) throws ExecutingException {
        // delivery and data must be non-null, because getId and toJson run before any request is
        // made.
        return call("MakeOrder", OrderResponse::fromJson, "deliveryId", delivery.getId(), "fields", data.toJson(), "items", cart);
    }

    /**
     * Returns the whole reply, with "response" not unwrapped.
     */
    public JSONObject customRequest(String method) throws ExecutingException {
        return customRequest(method, new JSONObject());
    }

    public JSONObject customRequest(String method, JSONObject params) throws ExecutingException {
        try {
            // Only NetworkingException is converted here; the reply is passed back exactly as the
            // executor returns it.
            return executor.execute(method, params);
        } catch (NetworkingException e) {
            throw new ExecutingException(ShopApiInterface.connectionErrorText(context), e);
        }
    }

    public void sendEvent(String name) throws ExecutingException {
        sendEvent(name, null);
    }

    public void sendEvent(String name, JSONObject args) throws ExecutingException {
        // The parser ignores its input and yields null, but because a Reply is given, send still
        // reads "response", so a reply without it throws an internal-error ExecutingException.
        call("LogEvent", o -> null, "name", name, "args", args);
    }

    public void sendPageEvent(String page) throws ExecutingException {
        sendPageEvent(page, null);
    }

    public void sendPageEvent(String page, JSONObject args) throws ExecutingException {
        call("LogPageView", o -> null, "page", page, "args", args);
    }

    /**
     * Network failures pass through, so the caller can retry them.
     */
    public void notifyMessageReceived(String taskId) throws NetworkingException, ExecutingException {
        // A null Reply makes send skip reading "response", so any successful reply returns
        // normally.
        send("NotifyMessageReceived", null, "taskId", taskId);
    }

    public void doRegisterGCM(String token) throws NetworkingException, ExecutingException {
        send("RegisterGCM", null, "token", token);
    }

    /**
     * Receives the unwrapped "response" object; a JSONException it throws becomes an internal
     * error in send.
     */
    private interface Reply<T> {
        T parse(JSONObject response) throws JSONException;
    }

    /**
     * Returns what reply makes of the reply's "response" object.
     */
    private <T> T call(String method, Reply<T> reply, Object... params) throws ExecutingException {
        // The conversion happens here and not in send, so that notifyMessageReceived and
        // doRegisterGCM can call send directly and still see the raw NetworkingException.
        try {
            return send(method, reply, params);
        } catch (NetworkingException e) {
            throw new ExecutingException(ShopApiInterface.connectionErrorText(context), e);
        }
    }

    /**
     * params are name, value pairs; a cart goes as its items. Without a reply "response" is not
     * read. Unreadable JSON, sent or received, is an internal error.
     */
    private <T> T send(String method, Reply<T> reply, Object... params) throws NetworkingException, ExecutingException {
        try {
            JSONObject o = new JSONObject();
            // Walks params two at a time, with names in the even slots and values in the odd ones,
            // so callers always pass an even count and a String in every name slot.
            for (int i = 0; i < params.length; i += 2)
                o.put((String) params[i], params[i + 1] instanceof ShoppingCart ? cartItems((ShoppingCart) params[i + 1]) : params[i + 1]);
            JSONObject res = executor.execute(method, o);
            return reply != null ? reply.parse(res.getJSONObject("response")) : null;
        } catch (JSONException e) {
            throw new ExecutingException(ShopApiInterface.internalErrorText(context), e);
        }
    }

    private static JSONArray cartItems(ShoppingCart cart) throws JSONException {
        JSONArray items = new JSONArray();
        // Each line becomes {"productId": id, "count": n}; for example, lines of 3 and 1 give
        // [{"productId":"a","count":3},{"productId":"b","count":1}].
        for (CartItem cartItem : cart.getItems())
            items.put(new JSONObject().put("productId", cartItem.item.id).put("count", cartItem.count));
        return items;
    }

    private static ShopItem[] parseItems(JSONObject o, String key) throws JSONException {
        // optJSONArray gives null when the key is missing or is not an array, which yields an
        // empty result instead of an error; an element that is not an object still throws.
        JSONArray array = o.optJSONArray(key);
        ShopItem[] res = new ShopItem[array != null ? array.length() : 0];
        for (int i = 0; i < res.length; i++)
            res[i] = ShopItem.fromJson(array.getJSONObject(i));
        return res;
    }

    /**
     * Same rule as parseItems: a missing array gives an empty result, never null.
     */
    private static ShopCategory[] parseCategories(JSONObject o, String key) throws JSONException {
        JSONArray array = o.optJSONArray(key);
        ShopCategory[] res = new ShopCategory[array != null ? array.length() : 0];
        for (int i = 0; i < res.length; i++)
            res[i] = ShopCategory.fromJson(array.getJSONObject(i));
        return res;
    }

    private static SearchResult parseSearchResult(JSONObject o) throws JSONException {
        // Both lists may be empty, but neither is ever null.
        return new SearchResult(parseItems(o, "items"), parseCategories(o, "categories"));
    }
}
