package com.calnelio.reference;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.networking.ApiExecutor;
import com.calnelio.framework.networking.NetworkingException;
import com.calnelio.framework.shop.ShopApiExecutor;
import com.calnelio.framework.shop.ShopApiInterface;
import com.calnelio.framework.shop.ShopCache;
import com.calnelio.framework.shop.data.DeliverDescription;
import com.calnelio.framework.shop.data.DeliveryInformation;
import com.calnelio.framework.shop.data.OrderData;
import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.framework.shop.data.SearchResult;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.shop.data.ShoppingCart;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The shop API client against the server stand-in, as the app's executor and cache use it. */
public class ShopApiTest extends AppTestBase {

    private static ReferenceApplication app() {
        return (ReferenceApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void catalogItemsAndSearch() throws Exception {
        ShopApiExecutor api = app().getExecutor();
        assertTrue(api.loadBanners().length > 0);
        ShopCategory root = api.loadCategory("0");
        ShopCategory appliances = root.childs.get(0);
        assertEquals(0, appliances.childs.size());
        assertSame(appliances, api.loadCategories(appliances));
        assertEquals(Arrays.asList("11", "12"), ids(appliances.childs.toArray(new ShopCategory[0])));
        assertEquals("5", api.getCategoryIdByAlias("new"));

        ShopItem[] fridges = api.loadItems("11");
        assertEquals(Arrays.asList("101", "102", "103"), ids(fridges));
        assertFalse(fridges[0].hasExtra("description"));
        assertTrue(api.loadItem("101").hasExtra("description"));
        assertEquals(Arrays.asList("501"), ids(api.loadItems("3", "101")));
        SearchResult related = api.loadRelatedItems("101");
        assertEquals(Arrays.asList("501", "102"), ids(related.getItems()));
        assertEquals("11", related.getItems()[1].getExtraString("categoryId"));
        assertEquals(Arrays.asList("3", "11"), ids(related.getCategories()));
        assertEquals(Arrays.asList("102", "103"), ids(api.loadOtherItems("101")));

        assertEquals(Arrays.asList("102", "201"), ids(api.search("bosch").getItems()));
        assertEquals(Arrays.asList("201"), ids(api.search("bosch", "12").getItems()));
        assertEquals(Arrays.asList("11"), ids(api.search("холодильники", "0").getCategories()));
    }

    @Test
    public void deliveryVariantsAndOrder() throws Exception {
        ShopApiExecutor api = app().getExecutor();
        ShoppingCart cart = new ShoppingCart();
        cart.addItem(api.loadItem("102"), 2);
        DeliveryInformation info = api.getDeliveryVariants(cart);
        DeliverDescription courier = info.getDeliverDescriptions()[0];
        assertEquals("courier", courier.getId());
        assertEquals(2 * 54990, courier.getTotalCost());

        OrderData data = new OrderData("courier");
        data.setValue("name", "Иван");
        data.setValue("phone", "+70000000000");
        data.setValue("time", "morning");
        try {
            api.makeOrder(data, courier, cart);
            fail();
        } catch (ExecutingException e) {
            assertEquals("Заполните поле «Адрес»", e.getMessage());
        }
        data.setValue("address", "Невский, 1");
        OrderResponse order = api.makeOrder(data, courier, cart);
        assertEquals(2 * 54990, order.getOrderCost());
        assertEquals(order.getOrderId(), server.getOrders().get(server.getOrders().size() - 1).getString("orderId"));
    }

    @Test
    public void customRequestsAndStatistics() throws Exception {
        ShopApiExecutor api = app().getExecutor();
        JSONObject info = api.customRequest("GetProductInfo", new JSONObject().put("productId", "101"));
        assertEquals(3, new JSONObject(info.getString("response")).getJSONArray("points").length());
        // A refusal inside a custom reply is the caller's to read, not an exception.
        JSONObject refused = api.customRequest("ReservationRequest", new JSONObject().put("type", "reserve")
                .put("productId", "101").put("shopId", "spb2").put("clientName", "Иван").put("email", "a@b.c")
                .put("phone", "+70000000000").put("count", "1").put("comment", "")).getJSONObject("response");
        assertTrue(refused.getBoolean("mayRetry"));

        api.sendEvent("api_test", new JSONObject().put("k", "v"));
        api.sendPageEvent("api_page");
        boolean event = false, page = false;
        for (JSONObject e : server.getEvents())
            event |= e.getString("name").equals("api_test") && e.getJSONObject("args").getString("k").equals("v");
        for (JSONObject p : server.getPageViews())
            page |= p.getString("page").equals("api_page");
        assertTrue(event && page);
    }

    @Test
    public void errorRepliesRefusedConnectionsAndBadBodiesBecomeExceptions() throws Exception {
        try {
            app().getExecutor().getCategoryIdByAlias("missing");
            fail();
        } catch (ExecutingException e) {
            assertEquals("Раздел не найден", e.getMessage());
        }

        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ShopApiExecutor closed = executor("http://127.0.0.1:" + socket.getLocalPort() + "/processor.ashx?shopId=1");
        socket.close();
        try {
            closed.loadBanners();
            fail();
        } catch (ExecutingException e) {
            assertTrue(e.getCause() instanceof NetworkingException);
            assertEquals(app().getString(R.string.error_connection), e.getMessage());
        }
        // Push receipts are retried only on network failures, so those pass through unwrapped.
        try {
            closed.notifyMessageReceived("task");
            fail();
        } catch (NetworkingException e) {
            // expected
        }

        try {
            executor("http://127.0.0.1:18765/pages/about?shopId=1").loadBanners();
            fail();
        } catch (ExecutingException e) {
            assertTrue(e.getCause() instanceof JSONException);
            assertEquals(app().getString(R.string.error_internal_server_error), e.getMessage());
        }
    }

    @Test
    public void shopCacheServesMemoryAndIsClearedOnCityChange() throws Exception {
        ShopCache cache = app().getShopCache();
        assertNull(cache.fetchItem("102"));
        assertNull(cache.fetchCategoryItems("11"));
        ShopItem item = cache.fetchItemFromServer("102");
        ShopItem[] items = cache.fetchItemsFromServer("11");
        assertSame(item, cache.fetchItem("102"));
        assertSame(items, cache.fetchCategoryItems("11"));
        assertEquals(3, item.getExtraInteger("countOfShopsWithAvailableProduct", -1));

        app().setSelectedCity("vor");
        assertNull(cache.fetchItem("102"));
        assertNull(cache.fetchCategoryItems("11"));
        assertEquals(1, cache.fetchItemFromServer("102").getExtraInteger("countOfShopsWithAvailableProduct", -1));
    }

    private static ShopApiExecutor executor(String url) {
        return new ShopApiExecutor(app(), new ApiExecutor(new ShopApiInterface(app(), false, url,
                "device", "installation", "1.0", "build", "android_3")));
    }

    private static List<String> ids(Object[] list) {
        List<String> res = new ArrayList<String>();
        for (Object o : list)
            res.add(o instanceof ShopItem ? ((ShopItem) o).id : ((ShopCategory) o).id);
        return res;
    }
}
