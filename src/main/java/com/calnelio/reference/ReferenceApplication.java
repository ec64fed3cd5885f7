/*
 * Application object that builds and owns the shop services and gives them to the rest of the app.
 * onCreate builds the image controller, cart, API interface, executor, cache and profile storage,
 * then restores the selected city. It also starts a low-priority looper thread that receives
 * statistics events as messages and sends them through the executor with exponential back-off.
 * Push intents and GCM tokens are handled on short-lived threads that retry network calls with
 * back-off, and configured actions and currency formatting come from string parameters.
 */
package com.calnelio.reference;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.calnelio.framework.BaseApplication;
import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.executing.backoff.BackOffException;
import com.calnelio.framework.executing.backoff.BackOffExecuting;
import com.calnelio.framework.executing.backoff.BackOffRunnable;
import com.calnelio.framework.executing.backoff.ExponentialBackOff;
import com.calnelio.framework.images.ImageController;
import com.calnelio.framework.images.ImageSupport;
import com.calnelio.framework.networking.ApiExecutor;
import com.calnelio.framework.networking.NetworkingException;
import com.calnelio.framework.shop.ShopApiExecutor;
import com.calnelio.framework.shop.ShopApiInterface;
import com.calnelio.framework.shop.ShopCache;
import com.calnelio.framework.shop.data.Action;
import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.framework.shop.data.DeliverDescription;
import com.calnelio.framework.shop.data.DeliveryInformation;
import com.calnelio.framework.shop.data.OrderData;
import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShoppingCart;
import com.calnelio.framework.statistics.StatisticsConnection;
import com.calnelio.framework.text.MoneyFormatter;
import com.calnelio.framework.util.PhoneHardwarePerformance;
import com.calnelio.reference.model.Cities;
import com.calnelio.reference.model.City;
import com.calnelio.reference.storage.OrderDescription;
import com.calnelio.reference.storage.ProfileStorage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceApplication extends BaseApplication implements ImageSupport {


    private NotificationManager notificationManager;

    public ShoppingCart getCart() {
        return cart;
    }

    public ShopApiExecutor getExecutor() {
        return executor;
    }

    public Map<String, ShopCategory> getCategories() {
        return categories;
    }

    public OrderDescription[] getOrderHistory()
    {
        return profileStorage.getOrders();
    }

    public ProfileStorage getProfileStorage() {
        return profileStorage;
    }

    public int getCartItemCount()
    {
        return getCart().getItemsCount();
    }

    public int getFavouritesCount()
    {
        return getProfileStorage().getFavourites().length;
    }

    public int getOrdersHistoryCount()
    {
        return getOrderHistory().length;
    }

    /**
     * Badge total: cart items plus favourites plus stored orders, e.g. 2 + 3 + 1 = 6.
     */
    public int getMainCounter()
    {
        return getCartItemCount() + getFavouritesCount() + getOrdersHistoryCount();
    }

    public ShopCache getShopCache() {
        return shopCache;
    }

    private PhoneHardwarePerformance phonePerformance;

    public PhoneHardwarePerformance getPhonePerformance() {
        return phonePerformance;
    }

    /**
     * Clears loaded categories and the shop cache before switching, because they belong to the
     * previous city. Only keys listed in Cities.CITIES are accepted; null or unknown keys select
     * the default city. Both the API interface and the profile storage get the same key.
     */
    private void setCity(String selected_city) {

        categories.clear();
        shopCache.clearCache();

        if (selected_city != null) {
            for (City city : Cities.CITIES) {
                if (city.getKey().equals(selected_city)) {
                    apiInterface.setCityKey(selected_city);
                    profileStorage.setSelectedCity(selected_city);
                    return;
                }
            }
        }

        // Unknown or missing city falls back to the default one
        apiInterface.setCityKey(Cities.defaultCity.getKey());
        profileStorage.setSelectedCity(Cities.defaultCity.getKey());
    }

    @Override
    public void onCreate() {

        phonePerformance = new PhoneHardwarePerformance();
        super.onCreate();

        controller = new ImageController(this);

        cart = new ShoppingCart();
        apiInterface = new ShopApiInterface(
                this,
                false,
                getParameter("mobium.url"),
                getUniqueDeviceId(),
                getInstallationId(),
                getApplicationVersionName(),
                getParameter("mobium.buildId"),
                "android_3"
        );
        // The executor wraps an ApiExecutor built on apiInterface, so later city changes through
        // apiInterface affect the requests it sends.
        executor = new ShopApiExecutor(this, new ApiExecutor(apiInterface));

        shopCache = new ShopCache(executor);

        profileStorage = new ProfileStorage(this);

        if (profileStorage.getSelectedCity() != null)
            setCity(profileStorage.getSelectedCity());
        else
            setCity(profileStorage.getSelectedCity());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        statisticsBackOff = new BackOffExecuting(new ExponentialBackOff(100, 10));

        // Background looper thread that forwards statistics events to the server with back-off
        statisticsThread = new Thread() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                Looper.prepare();

                statisticsHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        final Bundle argsBundle = msg.getData();
                        final String eventName = argsBundle.getString("event_name");
                        // The event arguments travel as a JSON string in the Bundle. If parsing
                        // fails, temp stays null and the event is sent without arguments.
                        JSONObject temp = null;
                        if (argsBundle.containsKey("event_args")) {
                            try {
                                temp = new JSONObject(argsBundle.getString("event_args"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        final JSONObject eventArgsf = temp;
                        String tmpPage = null;
                        if (argsBundle.containsKey("page_name")) {
                            tmpPage = argsBundle.getString("page_name");
                        }
                        final String pageNameF = tmpPage;
                        statisticsBackOff.execute(new BackOffRunnable() {
                            @Override
                            public void run() throws BackOffException {
                                try {
                                    // Events named "view_page" go to sendPageEvent with the page
                                    // name; all other names go to sendEvent.
                                    if(eventName.equals("view_page"))
                                    {if (eventArgsf != null)
                                        getExecutor().sendPageEvent(pageNameF, eventArgsf);
                                    else
                                        getExecutor().sendPageEvent(pageNameF);}
                                    else
                                    {
                                        if (eventArgsf != null)
                                            getExecutor().sendEvent(eventName, eventArgsf);
                                        else
                                            getExecutor().sendEvent(eventName);
                                    }
                                } catch (ExecutingException e) {
                                    e.printStackTrace();
                                    // Only an ExecutingException becomes a BackOffException for
                                    // the back-off executor; any other exception is just printed.
                                    throw new BackOffException();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }
                };

                Looper.loop();
            }
        };
        statisticsThread.start();

        // Both logging methods post a message to the statistics thread. They drop the event while
        // statisticsHandler is still null, that is, before that thread has created it.
        getStatistics().addConnection(new StatisticsConnection() {
            @Override
            public void logPageView(String page, JSONObject args) {
                if (statisticsHandler != null) {
                    Message message = statisticsHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("event_name", "view_page");
                    bundle.putString("page_name", page);
                    if (args != null)
                        bundle.putString("event_args", args.toString());
                    message.setData(bundle);
                    statisticsHandler.sendMessage(message);
                }
            }

            @Override
            public void logEvent(String event, JSONObject args) {
                if (statisticsHandler != null) {
                    Message message = statisticsHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("event_name", event);
                    if (args != null)
                        bundle.putString("event_args", args.toString());
                    message.setData(bundle);
                    statisticsHandler.sendMessage(message);
                }
            }

            @Override
            public void logException(Exception ex, JSONObject args) {
            }
        });
    }

    /**
     * Flattens the category tree into the categories map by id. If an id is already present, the
     * existing entry is kept. Children with their own children are handled recursively, which also
     * adds them, and leaf children are added directly. Returns the category it was given so that
     * callers can chain the call.
     */
    private ShopCategory processCategory(ShopCategory category) {
        if(!categories.containsKey(category.id))
            categories.put(category.id, category);

        for(ShopCategory subCategory : category.childs)
        {
            if(subCategory.childs.size() != 0)
                processCategory(subCategory);
            else
            {
                if(!categories.containsKey(subCategory.id))
                    categories.put(subCategory.id, subCategory);
            }
        }
        return category;
    }

    public void loadCategories(ShopCategory category) throws ExecutingException {
        processCategory(getExecutor().loadCategories(category));
    }

    public ShopCategory loadCategory(String id) throws ExecutingException {
        return processCategory(getExecutor().loadCategory(id));
    }


    private Map<String, ShopCategory> categories = new HashMap<String, ShopCategory>();

    private ProfileStorage profileStorage;
    private ShoppingCart cart;


    private ShopCache shopCache;

    private ImageController controller;

    private ShopApiExecutor executor;
    private ShopApiInterface apiInterface;

    private Random random = new Random();
    private BackOffExecuting backOffExecuting = new BackOffExecuting(new ExponentialBackOff());
    private BackOffExecuting statisticsBackOff;

    private Thread statisticsThread;
    private Handler statisticsHandler;

    /**
     * Records a placed order in the profile storage, then empties the cart, in that order.
     */
    public void onSuccessOrder(
            CartItem[] items,
            DeliveryInformation cartDeliveryInformation,
            DeliverDescription deliveryDescription,
            OrderData orderData,
            OrderResponse orderResponse)
    {
        OrderDescription desc = new OrderDescription(
                (int) (new Date().getTime() / 1000),
                orderResponse.getOrderId(),
                items,
                cartDeliveryInformation.getStaticFields(),
                deliveryDescription,
                orderData,
                orderResponse
        );

        profileStorage.addOrder(desc);
        getCart().clear();
    }

    @Override
    public ImageController getImageController() {
        return controller;
    }

    /**
     * One fixed id, so each new push notification replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 0;

    public void onPushIntent(Intent intent) {
        try {
            final String taskId = intent.getStringExtra("push_task_id");
            // Acknowledges the push on its own thread. NetworkingException is retried through
            // back-off, while ExecutingException is only logged.
            new Thread() {
                public void run() {
                    backOffExecuting.execute( new BackOffRunnable()
                    {
                        @Override
                        public void run() throws BackOffException {
                            try {
                                executor.notifyMessageReceived(taskId);
                            } catch (NetworkingException e) {
                                e.printStackTrace();
                                throw new BackOffException();
                            } catch (ExecutingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }.start();
            final String actionId = intent.getStringExtra("actionId");
            final String actionData = intent.getStringExtra("actionData");
            String actionTitle = null;
            if (intent.hasExtra("actionTitle"))
                actionTitle = intent.getStringExtra("actionTitle");
            final String contentText = intent.getStringExtra("contentText");
            final String contentTitle = intent.getStringExtra("contentTitle");
            final String contentTicker = intent.getStringExtra("contentTicker");

            // A random request code makes the PendingIntent differ from earlier ones. With flags
            // 0, Android would otherwise reuse a matching pending intent together with its old
            // extras, losing this push's action.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    random.nextInt(),
                    new Intent().setClass(this, MainDashboardActivity.class).setAction(MainDashboardActivity.ACTION_CUSTOM_ACTION).putExtra("push_task_id", taskId).putExtra("action", new Action(actionId, actionData, actionTitle)).
                            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    0);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentText(contentText)
                            .setContentTitle(contentTitle)
                            .setTicker(contentTicker)
                            .setSmallIcon(R.drawable.app_icon)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis());

            Notification notification = notificationBuilder.getNotification();

            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers the token on a new thread; network failures are retried with back-off.
     */
    public void onGcmToken(final String token) {
        new Thread() {
            public void run() {
                backOffExecuting.execute(new BackOffRunnable() {
                    @Override
                    public void run() throws BackOffException {
                        try {
                            executor.doRegisterGCM(token);
                        } catch (NetworkingException e) {
                            e.printStackTrace();
                            throw new BackOffException();
                        } catch (ExecutingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    public String getActionsParameter(int index) {
        return "mobium.actions." + index;
    }

    /**
     * Counts consecutive configured actions starting at index 1 and stops at the first gap, e.g.
     * with actions 1, 2 and 4 configured it returns 2.
     */
    public int getActionsCount() {
        int i = 0;
        int index = 1;
        while (isValidConfiguredAction(getActionsParameter(index++))) {
            ++i;
        }
        return i;
    }

    public boolean isValidConfiguredAction(String settingName) {
        return getConfiguredAction(settingName) != null;
    }

    public String getActionTitle(String parameterName) {
        return getParameterStr(parameterName + ".actionTitle");
    }

    public boolean isShownOnStartPageAction(String parameterName) {
        return getActionStartTitle(parameterName) != null && isValidConfiguredAction(parameterName);
    }

    public String getActionStartTitle(String parameterName) {
        return getParameterStr(parameterName + ".mainTitle");
    }

    public boolean isShownInMenuPageAction(String parameterName) {
        return getActionMenuTitle(parameterName) != null && isValidConfiguredAction(parameterName);
    }

    public String getActionMenuTitle(String parameterName) {
        return getParameterStr(parameterName + ".menuTitle");
    }

    /**
     * An action counts as configured only when both its type and its data are set; the title may
     * be null.
     */
    public Action getConfiguredAction(String parameterName) {
        String actionType = getParameterStr(parameterName + ".actionType");
        String actionData = getParameterStr(parameterName + ".actionData");
        String actionTitle = getParameterStr(parameterName + ".actionTitle");

        if (actionType == null || actionData == null)
            return null;
        return new Action(actionType, actionData, actionTitle);
    }

    public String getCurrencyPlaceholder()
    {
        return getParameterStr("mobium.currencyPlaceholder");
    }

    /**
     * Puts the formatted amount into the configured placeholder, e.g. "%s руб." gives the
     * formatted amount followed by " руб.".
     */
    public String formatCurrency(int amount)
    {
        return String.format(getCurrencyPlaceholder(), MoneyFormatter.formatRubles(amount));
    }

    public String getSelectedCity()
    {
        return profileStorage.getSelectedCity();
    }

    public void setSelectedCity(String city)
    {
        setCity(city);
    }

    @Override
    public Map<String, String> getDefaultSettingValues() {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("mobium.url", "http://api.example/processor.ashx?shopId=1");
        res.put("mobium.buildId", "YOUR_BUILD_ID");
        res.put("identity.buildId", "YOUR_BUILD_ID");
        res.put("identity.shopId", "1");
        res.put("identity.appId", "0");
        res.put("app.flurryId", "YOUR_FLURRY_ID");
        res.put("app.googleId", "YOUR_GOOGLE_ANALYTICS_ID");

        res.put("app.bugsenseId", "YOUR_BUGSENSE_ID");

        res.put("mobium.delivery.actionTitle", "Доставка");
        res.put("mobium.contacts.actionTitle", "Контакты");
        res.put("mobium.currencyPlaceholder", "%s руб.");

        return res;
    }

    @Override
    public Map<String, String> getIdentityVars() {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("identity.buildId", getParameter("identity.buildId"));
        res.put("identity.shopId", getParameter("identity.shopId"));
        res.put("identity.appId", getParameter("identity.appId"));

        return res;
    }
}
