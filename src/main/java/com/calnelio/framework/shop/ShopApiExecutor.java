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
        try {
            JSONArray banners = call("GetBanners", new JSONObject()).getJSONArray("banners");
            BannerItem[] res = new BannerItem[banners.length()];
            for (int i = 0; i < res.length; i++)
                res[i] = BannerItem.fromJson(banners.getJSONObject(i));
            return res;
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public ShopCategory loadCategory(String id) throws ExecutingException {
        try {
            return ShopCategory.fromJson(call("GetCategory", new JSONObject().put("categoryId", id)));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    /**
     * Appends the fetched direct children to category.childs, skipping ids already there, and
     * returns the same object.
     */
    public ShopCategory loadCategories(ShopCategory category) throws ExecutingException {
        ShopCategory[] children;
        try {
            children = parseCategories(call("GetCategories", new JSONObject().put("categoryId", category.id)), "categories");
        } catch (JSONException e) {
            throw internalError(e);
        }
        for (ShopCategory child : children) {
            boolean present = false;
            for (ShopCategory existing : category.childs) {
                if (existing.id.equals(child.id)) {
                    present = true;
                    break;
                }
            }
            if (!present)
                category.childs.add(child);
        }
        return category;
    }

    public String getCategoryIdByAlias(String alias) throws ExecutingException {
        try {
            return call("GetCategoryIdByAlias", new JSONObject().put("alias", alias)).getString("categoryId");
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public ShopItem[] loadItems(String categoryId) throws ExecutingException {
        return loadItems(categoryId, null);
    }

    /**
     * With a product id: the items of the category related to that product.
     */
    public ShopItem[] loadItems(String categoryId, String productId) throws ExecutingException {
        try {
            return parseItems(call("GetItems", new JSONObject().put("categoryId", categoryId).put("productId", productId)), "items");
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public ShopItem loadItem(String productId) throws ExecutingException {
        try {
            return ShopItem.fromJson(call("GetItem", new JSONObject().put("productId", productId)).getJSONObject("item"));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public SearchResult loadRelatedItems(String productId) throws ExecutingException {
        try {
            return parseSearchResult(call("GetRelatedItems", new JSONObject().put("productId", productId)));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public ShopItem[] loadOtherItems(String productId) throws ExecutingException {
        try {
            return parseItems(call("GetOtherItems", new JSONObject().put("productId", productId)), "items");
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public SearchResult search(String query) throws ExecutingException {
        return search(query, null);
    }

    public SearchResult search(String query, String categoryId) throws ExecutingException {
        try {
            return parseSearchResult(call("Search", new JSONObject().put("query", query).put("categoryId", categoryId)));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public DeliveryInformation getDeliveryVariants(ShoppingCart cart) throws ExecutingException {
        try {
            return DeliveryInformation.fromJson(call("GetDeliveryVariants", new JSONObject().put("items", cartItems(cart))));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    /**
     * A rejected order comes back as an error, so it throws with the server's message.
     */
    public OrderResponse makeOrder(OrderData data, DeliverDescription delivery, ShoppingCart cart) throws ExecutingException {
        try {
            JSONObject params = new JSONObject()
                    .put("deliveryId", delivery.getId())
                    .put("fields", data.toJson())
                    .put("items", cartItems(cart));
            return OrderResponse.fromJson(call("MakeOrder", params));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    /**
     * Returns the whole reply, with "response" not unwrapped.
     */
    public JSONObject customRequest(String method) throws ExecutingException {
        return customRequest(method, new JSONObject());
    }

    public JSONObject customRequest(String method, JSONObject params) throws ExecutingException {
        try {
            return executor.execute(method, params);
        } catch (NetworkingException e) {
            throw new ExecutingException(ShopApiInterface.connectionErrorText(context), e);
        }
    }

    public void sendEvent(String name) throws ExecutingException {
        sendEvent(name, null);
    }

    public void sendEvent(String name, JSONObject args) throws ExecutingException {
        try {
            call("LogEvent", new JSONObject().put("name", name).put("args", args));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public void sendPageEvent(String page) throws ExecutingException {
        sendPageEvent(page, null);
    }

    public void sendPageEvent(String page, JSONObject args) throws ExecutingException {
        try {
            call("LogPageView", new JSONObject().put("page", page).put("args", args));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    /**
     * Network failures pass through, so the caller can retry them.
     */
    public void notifyMessageReceived(String taskId) throws NetworkingException, ExecutingException {
        try {
            executor.execute("NotifyMessageReceived", new JSONObject().put("taskId", taskId));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    public void doRegisterGCM(String token) throws NetworkingException, ExecutingException {
        try {
            executor.execute("RegisterGCM", new JSONObject().put("token", token));
        } catch (JSONException e) {
            throw internalError(e);
        }
    }

    /**
     * Returns the reply's "response" object.
     */
    private JSONObject call(String method, JSONObject params) throws ExecutingException, JSONException {
        try {
            return executor.execute(method, params).getJSONObject("response");
        } catch (NetworkingException e) {
            throw new ExecutingException(ShopApiInterface.connectionErrorText(context), e);
        }
    }

    private ExecutingException internalError(JSONException e) {
        return new ExecutingException(ShopApiInterface.internalErrorText(context), e);
    }

    private static JSONArray cartItems(ShoppingCart cart) throws JSONException {
        JSONArray items = new JSONArray();
        for (CartItem cartItem : cart.getItems())
            items.put(new JSONObject().put("productId", cartItem.item.id).put("count", cartItem.count));
        return items;
    }

    private static ShopItem[] parseItems(JSONObject o, String key) throws JSONException {
        JSONArray array = o.optJSONArray(key);
        ShopItem[] res = new ShopItem[array != null ? array.length() : 0];
        for (int i = 0; i < res.length; i++)
            res[i] = ShopItem.fromJson(array.getJSONObject(i));
        return res;
    }

    private static ShopCategory[] parseCategories(JSONObject o, String key) throws JSONException {
        JSONArray array = o.optJSONArray(key);
        ShopCategory[] res = new ShopCategory[array != null ? array.length() : 0];
        for (int i = 0; i < res.length; i++)
            res[i] = ShopCategory.fromJson(array.getJSONObject(i));
        return res;
    }

    private static SearchResult parseSearchResult(JSONObject o) throws JSONException {
        return new SearchResult(parseItems(o, "items"), parseCategories(o, "categories"));
    }
}
