/*
 * Stand-in for the remote shop server. It answers the app's wire protocol
 * (GET /processor.ashx?method=..&params=<json>&city=..) from the data in stubs/shopserver/catalog.json,
 * serves the placeholder images (/images/x.png) and static pages (/pages/id) that file names, and
 * records the events, page views, push receipts, GCM tokens, orders, reservations and credit
 * requests it receives. Paths are relative to the working directory (the project root).
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    private static final String DIR = "stubs/shopserver/";
    private static final String ROOT = "0";
    private static ShopServer running;

    private final HttpServer server;
    private final JSONObject catalog;
    private final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<String>> children = new HashMap<String, List<String>>();
    private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> shops = new HashMap<String, JSONObject>();

    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final List<JSONObject> pageViews = new ArrayList<JSONObject>();
    private final List<String> pushReceipts = new ArrayList<String>();
    private final List<String> gcmTokens = new ArrayList<String>();
    private final List<JSONObject> orders = new ArrayList<JSONObject>();
    private final List<JSONObject> reservations = new ArrayList<JSONObject>();
    private final List<JSONObject> creditRequests = new ArrayList<JSONObject>();
    private final List<String> imageRequests = new ArrayList<String>();
    private int lastNumber = 1000;

    /** Thrown by a method to answer {"error": {"message": ..}}. */
    private static class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    /**
     * Starts the server on 127.0.0.1:port, or returns the one already running in this JVM.
     */
    public static synchronized ShopServer start(int port) throws IOException {
        if (running == null)
            running = new ShopServer(port);
        return running;
    }

    public void stop() {
        synchronized (ShopServer.class) {
            server.stop(0);
            if (running == this)
                running = null;
        }
    }

    private ShopServer(int port) throws IOException {
        try {
            catalog = new JSONObject(new String(Files.readAllBytes(new File(DIR + "catalog.json").toPath()), "UTF-8"));
            children.put(ROOT, new ArrayList<String>());
            addCategories(catalog.getJSONArray("categories"), ROOT, new JSONArray(), new JSONArray());
            JSONArray list = catalog.getJSONArray("items");
            for (int i = 0; i < list.length(); i++)
                items.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            JSONArray cities = catalog.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                JSONArray cityShops = cities.getJSONObject(i).getJSONArray("shops");
                for (int j = 0; j < cityShops.length(); j++)
                    shops.put(cityShops.getJSONObject(j).getString("id"), cityShops.getJSONObject(j));
            }
        } catch (JSONException e) {
            throw new IOException("catalog.json: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/processor.ashx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/images/".length());
                synchronized (ShopServer.this) {
                    imageRequests.add(exchange.getRequestURI().toString());
                }
                File file = new File(DIR + "images/" + name);
                if (name.matches("[\\w.-]+") && file.isFile())
                    send(exchange, HttpURLConnection.HTTP_OK, "image/png", Files.readAllBytes(file.toPath()));
                else
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", new byte[0]);
            }
        });
        server.createContext("/pages/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String page = catalog.optJSONObject("pages").optString(exchange.getRequestURI().getPath().substring("/pages/".length()), null);
                if (page != null)
                    send(exchange, HttpURLConnection.HTTP_OK, "text/html; charset=utf-8", page.getBytes("UTF-8"));
                else
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", new byte[0]);
            }
        });
        server.start();
    }

    /** Flattens the category tree; a category without sortings or filterings takes its parent's. */
    private void addCategories(JSONArray list, String parentId, JSONArray sortings, JSONArray filterings) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            String id = c.getString("id");
            if (!c.has("sortings"))
                c.put("sortings", sortings);
            if (!c.has("filterings"))
                c.put("filterings", filterings);
            categories.put(id, c);
            children.get(parentId).add(id);
            children.put(id, new ArrayList<String>());
            if (c.has("childs"))
                addCategories(c.getJSONArray("childs"), id, c.getJSONArray("sortings"), c.getJSONArray("filterings"));
        }
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<JSONObject>(events);
    }

    public synchronized List<JSONObject> getPageViews() {
        return new ArrayList<JSONObject>(pageViews);
    }

    public synchronized List<String> getPushReceipts() {
        return new ArrayList<String>(pushReceipts);
    }

    public synchronized List<String> getGcmTokens() {
        return new ArrayList<String>(gcmTokens);
    }

    public synchronized List<JSONObject> getOrders() {
        return new ArrayList<JSONObject>(orders);
    }

    public synchronized List<JSONObject> getReservations() {
        return new ArrayList<JSONObject>(reservations);
    }

    public synchronized List<JSONObject> getCreditRequests() {
        return new ArrayList<JSONObject>(creditRequests);
    }

    /** The path and query of every /images/ request, in order. */
    public synchronized List<String> getImageRequests() {
        return new ArrayList<String>(imageRequests);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply = new JSONObject();
        try {
            try {
                JSONObject params = new JSONObject(query.containsKey("params") ? query.get("params") : "{}");
                reply.put("response", call(query.get("method"), params, query.get("city")));
            } catch (ApiError e) {
                reply.put("error", new JSONObject().put("message", e.getMessage()));
            } catch (JSONException e) {
                reply.put("error", new JSONObject().put("message", "Неверный запрос: " + e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private synchronized Object call(String method, JSONObject p, String city) throws ApiError, JSONException {
        if ("GetBanners".equals(method)) {
            return new JSONObject().put("banners", catalog.getJSONArray("banners"));
        } else if ("GetCategory".equals(method)) {
            return category(categoryId(p.optString("categoryId", ROOT)), true);
        } else if ("GetCategories".equals(method)) {
            JSONArray res = new JSONArray();
            for (String id : children.get(categoryId(p.optString("categoryId", ROOT))))
                res.put(category(id, false));
            return new JSONObject().put("categories", res);
        } else if ("GetCategoryIdByAlias".equals(method)) {
            String id = catalog.getJSONObject("aliases").optString(p.optString("alias"), null);
            if (id == null)
                throw new ApiError("Раздел не найден");
            return new JSONObject().put("categoryId", id);
        } else if ("GetItems".equals(method)) {
            String categoryId = categoryId(p.optString("categoryId", ROOT));
            JSONArray related = p.has("productId") ? item(p.getString("productId")).optJSONArray("related") : null;
            JSONArray res = new JSONArray();
            for (JSONObject item : items.values()) {
                if (contains(item.getJSONArray("categories"), categoryId)
                        && (!p.has("productId") || contains(related, item.getString("id"))))
                    res.put(listItem(item));
            }
            return new JSONObject().put("items", res);
        } else if ("GetItem".equals(method)) {
            return new JSONObject().put("item", fullItem(item(p.optString("productId")), city));
        } else if ("GetRelatedItems".equals(method)) {
            return relatedItems(item(p.optString("productId")));
        } else if ("GetOtherItems".equals(method)) {
            JSONArray res = new JSONArray();
            JSONArray others = item(p.optString("productId")).optJSONArray("others");
            for (int i = 0; others != null && i < others.length(); i++)
                res.put(listItem(item(others.getString(i))));
            return new JSONObject().put("items", res);
        } else if ("Search".equals(method)) {
            return search(p.optString("query"), categoryId(p.optString("categoryId", ROOT)));
        } else if ("GetDeliveryVariants".equals(method)) {
            int itemsCost = cartCost(p.optJSONArray("items"));
            return new JSONObject().put("deliveries", deliveries(city, itemsCost))
                    .put("staticFields", catalog.getJSONArray("staticFields"));
        } else if ("MakeOrder".equals(method)) {
            return makeOrder(p, city);
        } else if ("LogEvent".equals(method)) {
            events.add(p);
            return new JSONObject();
        } else if ("LogPageView".equals(method)) {
            pageViews.add(p);
            return new JSONObject();
        } else if ("NotifyMessageReceived".equals(method)) {
            pushReceipts.add(p.isNull("taskId") ? null : p.getString("taskId"));
            return new JSONObject();
        } else if ("RegisterGCM".equals(method)) {
            if (p.optString("token").length() == 0)
                throw new ApiError("Не указан токен");
            gcmTokens.add(p.getString("token"));
            return new JSONObject();
        } else if ("GetProductInfo".equals(method)) {
            return productInfo(item(p.optString("productId")), city);
        } else if ("GetShopsInfo".equals(method)) {
            return shopsInfo();
        } else if ("ReservationRequest".equals(method)) {
            return reservation(p);
        } else if ("CreditRequest".equals(method)) {
            return credit(p);
        } else if ("GetPage".equals(method)) {
            String page = catalog.getJSONObject("pages").optString(p.optString("contentId"), null);
            if (page == null)
                throw new ApiError("Страница не найдена");
            return page;
        }
        throw new ApiError("Неизвестный метод " + method);
    }

    private String categoryId(String id) throws ApiError {
        if (!children.containsKey(id))
            throw new ApiError("Категория не найдена");
        return id;
    }

    private JSONObject item(String id) throws ApiError {
        JSONObject item = items.get(id);
        if (item == null)
            throw new ApiError("Товар не найден");
        return item;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getString(i).equals(value))
                return true;
        }
        return false;
    }

    private Set<String> subtree(String id) {
        Set<String> res = new LinkedHashSet<String>();
        res.add(id);
        for (String child : children.get(id))
            res.addAll(subtree(child));
        return res;
    }

    /** Items filed under the category or any category below it. */
    private boolean inSubtree(JSONObject item, Set<String> subtree) throws JSONException {
        JSONArray ids = item.getJSONArray("categories");
        for (int i = 0; i < ids.length(); i++) {
            if (subtree.contains(ids.getString(i)))
                return true;
        }
        return false;
    }

    /**
     * The category with its extras; with withChilds, its direct children too, otherwise
     * multishop_has_more_subcategories tells the app to fetch them.
     */
    private JSONObject category(String id, boolean withChilds) throws JSONException {
        JSONObject res = ROOT.equals(id)
                ? new JSONObject().put("id", ROOT).put("title", "Каталог")
                : new JSONObject(categories.get(id), new String[]{"id", "title", "icon", "sortings", "filterings"});
        Set<String> subtree = subtree(id);
        int itemCount = 0;
        boolean hasItems = false;
        for (JSONObject item : items.values()) {
            if (inSubtree(item, subtree))
                itemCount++;
            hasItems |= contains(item.getJSONArray("categories"), id);
        }
        boolean hasChilds = !children.get(id).isEmpty();
        res.put("extras", new JSONObject()
                .put("itemCount", itemCount)
                .put("multishop_has_more_subcategories", hasChilds && !withChilds)
                .put("multishop_load_category_items", hasItems));
        if (withChilds) {
            JSONArray childs = new JSONArray();
            for (String child : children.get(id))
                childs.put(category(child, false));
            res.put("childs", childs);
        }
        return res;
    }

    /** The product as lists show it: no description, images or characteristics. */
    private JSONObject listItem(JSONObject item) throws JSONException {
        JSONObject res = new JSONObject(item, new String[]{"id", "title", "cost", "icon", "sorting", "filtering"});
        JSONObject extras = new JSONObject(item.getJSONObject("extras").toString());
        extras.remove("description");
        extras.put("categoryId", item.getJSONArray("categories").getString(0));
        return res.put("extras", extras);
    }

    private JSONObject fullItem(JSONObject item, String city) throws JSONException {
        JSONObject res = listItem(item);
        if (item.has("images"))
            res.put("images", item.getJSONArray("images"));
        if (item.has("characteristics"))
            res.put("characteristics", item.getJSONArray("characteristics"));
        int shopsWithItem = 0;
        for (JSONObject shop : cityShops(city)) {
            if (stock(item, shop.getString("id")) > 0)
                shopsWithItem++;
        }
        JSONObject extras = res.getJSONObject("extras");
        if (item.getJSONObject("extras").has("description"))
            extras.put("description", item.getJSONObject("extras").getString("description"));
        extras.put("category_title", categories.get(item.getJSONArray("categories").getString(0)).getString("title"))
                .put("hasRelatedItems", item.optJSONArray("related") != null)
                .put("hasOtherItems", item.optJSONArray("others") != null)
                .put("countOfShopsWithAvailableProduct", shopsWithItem);
        return res;
    }

    private static int stock(JSONObject item, String shopId) {
        JSONObject availability = item.optJSONObject("availability");
        return availability != null ? availability.optInt(shopId, 0) : 0;
    }

    private List<JSONObject> cityShops(String city) throws JSONException {
        List<JSONObject> res = new ArrayList<JSONObject>();
        JSONArray cities = catalog.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("key").equals(city)) {
                JSONArray list = cities.getJSONObject(i).getJSONArray("shops");
                for (int j = 0; j < list.length(); j++)
                    res.add(list.getJSONObject(j));
            }
        }
        return res;
    }

    /** Related items, each with its categoryId, and their categories counting them. */
    private JSONObject relatedItems(JSONObject product) throws JSONException, ApiError {
        JSONArray related = product.optJSONArray("related");
        JSONArray resItems = new JSONArray();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i = 0; related != null && i < related.length(); i++) {
            JSONObject item = listItem(item(related.getString(i)));
            String categoryId = item.getJSONObject("extras").getString("categoryId");
            counts.put(categoryId, counts.containsKey(categoryId) ? counts.get(categoryId) + 1 : 1);
            resItems.put(item);
        }
        JSONArray resCategories = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JSONObject category = category(e.getKey(), false);
            category.getJSONObject("extras").put("itemCount", e.getValue());
            resCategories.put(category);
        }
        return new JSONObject().put("items", resItems).put("categories", resCategories);
    }

    /** Every word of the query in the title, vendor or article, within the category's subtree. */
    private JSONObject search(String query, String categoryId) throws JSONException {
        String[] words = query.trim().toLowerCase().split("\\s+");
        JSONArray resItems = new JSONArray();
        JSONArray resCategories = new JSONArray();
        if (query.trim().length() > 0) {
            Set<String> subtree = subtree(categoryId);
            for (String id : subtree) {
                if (!id.equals(categoryId) && matches(categories.get(id).getString("title"), words))
                    resCategories.put(category(id, false));
            }
            for (JSONObject item : items.values()) {
                JSONObject extras = item.getJSONObject("extras");
                String text = item.getString("title") + " " + extras.optString("vendor") + " " + extras.optString("article");
                if (inSubtree(item, subtree) && matches(text, words))
                    resItems.put(listItem(item));
            }
        }
        return new JSONObject().put("items", resItems).put("categories", resCategories);
    }

    private static boolean matches(String text, String[] words) {
        text = text.toLowerCase();
        for (String word : words) {
            if (!text.contains(word))
                return false;
        }
        return true;
    }

    /** Sum of the cart lines [{"productId","count"}] at catalog prices. */
    private int cartCost(JSONArray lines) throws JSONException, ApiError {
        if (lines == null || lines.length() == 0)
            throw new ApiError("Корзина пуста");
        int sum = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            int count = line.optInt("count", 0);
            if (count < 1)
                throw new ApiError("Неверное количество товара");
            sum += item(line.optString("productId")).getInt("cost") * count;
        }
        return sum;
    }

    /**
     * The deliveries offered in the city for this cart, with costs and totals. A select of the
     * city's shops gets those taking orders as its items; without any, that delivery is not offered.
     */
    private JSONArray deliveries(String city, int itemsCost) throws JSONException {
        JSONArray res = new JSONArray();
        JSONArray list = catalog.getJSONArray("deliveries");
        for (int i = 0; i < list.length(); i++) {
            JSONObject def = list.getJSONObject(i);
            JSONArray fields = new JSONArray();
            boolean offered = true;
            for (int j = 0; j < def.getJSONArray("fields").length(); j++) {
                JSONObject field = new JSONObject(def.getJSONArray("fields").getJSONObject(j).toString());
                if (field.optBoolean("shopsOfCity")) {
                    field.remove("shopsOfCity");
                    JSONArray selectItems = new JSONArray();
                    for (JSONObject shop : cityShops(city)) {
                        if (shop.optBoolean("acceptsOrders"))
                            selectItems.put(new JSONObject().put("id", shop.getString("id")).put("title", shop.getString("title")));
                    }
                    field.put("items", selectItems);
                    offered &= selectItems.length() > 0;
                }
                fields.put(field);
            }
            if (!offered)
                continue;
            int cost = def.getInt("cost");
            JSONObject delivery = new JSONObject().put("id", def.getString("id")).put("title", def.getString("title"));
            if (def.has("freeFrom") && itemsCost >= def.getInt("freeFrom")) {
                cost = 0;
                delivery.put("deliveryCostString", "Бесплатно");
            }
            res.put(delivery.put("deliveryCost", cost)
                    .put("deliveryCostVisibility", def.optBoolean("costVisible", true))
                    .put("totalCost", itemsCost + cost)
                    .put("fields", fields));
        }
        return res;
    }

    private JSONObject makeOrder(JSONObject p, String city) throws JSONException, ApiError {
        int itemsCost = cartCost(p.optJSONArray("items"));
        JSONObject delivery = null;
        JSONArray deliveries = deliveries(city, itemsCost);
        for (int i = 0; i < deliveries.length(); i++) {
            if (deliveries.getJSONObject(i).getString("id").equals(p.optString("deliveryId")))
                delivery = deliveries.getJSONObject(i);
        }
        if (delivery == null)
            throw new ApiError("Способ доставки недоступен");
        JSONObject values = p.optJSONObject("fields") != null ? p.getJSONObject("fields") : new JSONObject();
        checkFields(delivery.getJSONArray("fields"), values);
        checkFields(catalog.getJSONArray("staticFields"), values);

        String orderId = String.valueOf(++lastNumber);
        int orderCost = delivery.getInt("totalCost");
        orders.add(new JSONObject(p.toString()).put("orderId", orderId).put("orderCost", orderCost));
        return new JSONObject().put("orderId", orderId)
                .put("orderText", "Заказ №" + orderId + " принят. Мы позвоним вам по телефону " + values.optString("phone") + " для подтверждения.")
                .put("orderCost", orderCost);
    }

    /** Required fields must be filled; a select's value must be one of its items. */
    private static void checkFields(JSONArray fields, JSONObject values) throws JSONException, ApiError {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if ("label".equals(field.optString("type")))
                continue;
            String value = values.optString(field.getString("id")).trim();
            if (value.length() == 0) {
                if (field.optBoolean("required"))
                    throw new ApiError("Заполните поле «" + field.getString("title") + "»");
            } else if ("select".equals(field.optString("type"))) {
                boolean known = false;
                JSONArray selectItems = field.getJSONArray("items");
                for (int j = 0; j < selectItems.length(); j++)
                    known |= selectItems.getJSONObject(j).getString("id").equals(value);
                if (!known)
                    throw new ApiError("Неверное значение поля «" + field.getString("title") + "»");
            }
        }
    }

    /** The city's shops with the product's availability, as a JSON string. */
    private String productInfo(JSONObject item, String city) throws JSONException {
        JSONArray points = new JSONArray();
        for (JSONObject shop : cityShops(city)) {
            boolean available = stock(item, shop.getString("id")) > 0;
            String button = available ? "reserve" : shop.optBoolean("acceptsOrders") ? "order" : "none";
            points.put(new JSONObject().put("id", shop.getString("id")).put("title", shop.getString("title"))
                    .put("isAvailable", available).put("buttonType", button));
        }
        return new JSONObject().put("points", points).toString();
    }

    /** Every city's shops, as a JSON string; a city with one shop sends it as an object. */
    private String shopsInfo() throws JSONException {
        JSONArray res = new JSONArray();
        JSONArray cities = catalog.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            JSONArray list = cities.getJSONObject(i).getJSONArray("shops");
            JSONArray shopList = new JSONArray();
            for (int j = 0; j < list.length(); j++)
                shopList.put(new JSONObject(list.getJSONObject(j), new String[]{"id", "address", "icon", "metro", "phone", "hours", "coordinates"}));
            Object shop = shopList.length() == 1 ? shopList.get(0) : shopList;
            res.put(new JSONObject().put("city", new JSONObject()
                    .put("title", cities.getJSONObject(i).getString("title"))
                    .put("shops", new JSONObject().put("shop", shop))));
        }
        return res.toString();
    }

    private static JSONObject refusal(String error, boolean mayRetry) throws JSONException {
        return new JSONObject().put("error", error).put("mayRetry", mayRetry);
    }

    /**
     * A reservation needs the stock in that shop; an order needs a shop that takes orders and
     * gets a number.
     */
    private JSONObject reservation(JSONObject p) throws JSONException {
        JSONObject item = items.get(p.optString("productId"));
        JSONObject shop = shops.get(p.optString("shopId"));
        if (item == null || shop == null)
            return refusal("Товар или магазин не найден", false);
        if (p.optString("phone").trim().length() == 0 || p.optString("email").trim().length() == 0)
            return refusal("Укажите телефон и e-mail", false);
        int count;
        try {
            count = Integer.parseInt(p.optString("count").trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1)
            return refusal("Укажите количество", false);
        if ("order".equals(p.optString("type"))) {
            if (!shop.optBoolean("acceptsOrders"))
                return refusal("Магазин не принимает заказы", false);
            String num = String.valueOf(++lastNumber);
            reservations.add(new JSONObject(p.toString()).put("num", num));
            return new JSONObject().put("num", num);
        }
        if (count > stock(item, shop.getString("id")))
            return refusal("В магазине нет нужного количества товара", true);
        reservations.add(p);
        return new JSONObject();
    }

    /** Name and e-mail are required; the sum must match the products and reach the minimum. */
    private JSONObject credit(JSONObject p) throws JSONException {
        if (p.optString("fio").trim().length() == 0 || p.optString("email").trim().length() == 0)
            return new JSONObject().put("error", "Укажите ФИО и e-mail");
        int sum;
        try {
            sum = cartCost(p.optJSONArray("products"));
        } catch (ApiError e) {
            return new JSONObject().put("error", e.getMessage());
        }
        if (sum != p.optInt("sum"))
            return new JSONObject().put("error", "Сумма не совпадает с корзиной");
        int minSum = catalog.getJSONObject("credit").getInt("minSum");
        if (sum < minSum)
            return new JSONObject().put("error", "Кредит оформляется на сумму от " + minSum + " руб.");
        creditRequests.add(p);
        return new JSONObject();
    }
}
