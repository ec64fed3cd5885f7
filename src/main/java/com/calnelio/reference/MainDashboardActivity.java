/*
 * Runs the app's main screen: one content container whose fragment is swapped by the navigation
 * methods, a left sliding menu, and an optional right menu supplied by the fragment being shown.
 * Menu buttons, the search field, push-notification intents and configured actions all lead into
 * doAction or a doOpen method, which builds a fragment and passes it to navigateTo. navigateTo
 * commits at once while isAvaliable is true; after state has been saved it parks the transaction
 * in pendingTransaction, and onResume commits it. Cart and favourites listeners are added in
 * onResume and removed in onPause, and each change refreshes the counter views.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelio.framework.shop.data.ICartListener;
import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShoppingCart;
import com.calnelio.reference.fragments.CartFragment;
import com.calnelio.reference.fragments.CatalogFragment;
import com.calnelio.reference.fragments.DebugFragment;
import com.calnelio.reference.fragments.FavouritesFragment;
import com.calnelio.reference.fragments.HistoryFragment;
import com.calnelio.reference.fragments.MapFragment;
import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.RegistrationCreditFragment;
import com.calnelio.reference.fragments.ReservationFragment;
import com.calnelio.reference.fragments.SearchFragment;
import com.calnelio.reference.fragments.ShopsFragment;
import com.calnelio.reference.fragments.StartFragment;
import com.calnelio.reference.fragments.SuccessOfferFragment;
import com.calnelio.reference.fragments.ViewOrderFragment;
import com.calnelio.reference.fragments.ViewPhotoFragment;
import com.calnelio.reference.fragments.VirtualCatalogFragment;
import com.calnelio.reference.fragments.WebStaticFragment;
import com.calnelio.reference.model.Cities;
import com.calnelio.reference.model.City;
import com.calnelio.reference.model.CityShops;
import com.calnelio.reference.storage.OrderDescription;
import com.calnelio.reference.view.ViewFactory;
import com.google.android.gcm.GCMRegistrar;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

/**
 * Activity that owns the R.id.content container and the sliding menus; fragments reach it through
 * its public doOpen and doAction methods.
 */
public class MainDashboardActivity extends SlideMenuReferenceActivity {
    private TextView screenTitleView;
    private TextView cartCounterView;
    private TextView favouritesCounterView;
    /**
     * Second cart counter in the layout; onCountersChanged writes the same value to it as to
     * cartCounterView.
     */
    private TextView cartCounterView2;
    private TextView historyCounterView;
    /**
     * The listener instances are kept in fields so that onPause removes exactly the objects that
     * onResume registered.
     */
    private ICartListener cartListener;
    private IFavouritesListener favouritesListener;
    /**
     * A transaction built while commits were not allowed; onResume commits it once and then clears
     * it, so only the latest parked navigation survives.
     */
    private FragmentTransaction pendingTransaction = null;
    private EditText searchField;
    private TextView searchButton;
    /**
     * Content frame whose top padding setSearch adjusts to sit below the top panel and, when
     * shown, the search bar.
     */
    private FrameLayout mainFrameLayout;
    /**
     * Intent action that makes onCreate and onNewIntent hand the intent to onActionIntent.
     */
    public static final String ACTION_CUSTOM_ACTION = "com.calnelio.reference.ACTION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The factory is set before super.onCreate and setContentView, so every view inflated
        // through this inflater afterwards passes through ViewFactory.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.setFactory(new ViewFactory());
        super.onCreate(savedInstanceState);
        // Commits are allowed again for a new or recreated instance.
        isAvaliable = true;
        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.activity_main);
        // The primary menu layout sits behind the content and is revealed by sliding the content
        // aside.
        setBehindContentView(R.layout.menu_primary);
        mainFrameLayout = (FrameLayout) findViewById(R.id.main_frame_layout);

        // The offset is 60 dp converted to pixels, the part of the content that stays visible
        // while the menu is open; at density 2.0 that is 120 px.
        getSlidingMenu().setBehindOffset((int) (60 * getResources().getDisplayMetrics().density));
        // On slow phones the behind view does not scroll along, and the shadow and fade are turned
        // off; otherwise the menu scrolls at half the content's speed with a 15 dp shadow.
        if (((ReferenceApplication) getApplication()).getPhonePerformance().isPhoneSlow()) {
            getSlidingMenu().setBehindScrollScale(0);
            getSlidingMenu().setShadowWidth(0);
            getSlidingMenu().setFadeEnabled(false);
        } else {
            getSlidingMenu().setBehindScrollScale(0.5f);
            getSlidingMenu().setShadowWidth((int) (15 * getResources().getDisplayMetrics().density));
            getSlidingMenu().setFadeEnabled(true);
        }
        // With TOUCHMODE_MARGIN the menu can be dragged open only from the screen edge, leaving
        // swipes inside the content to the fragments.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        getSlidingMenu().setBackgroundColor(getResources().getColor(R.color.design_menu_bg));

        // The filter icon exists only on screens that include R.id.catalog_filter, hence the null
        // checks; it shows its pushed state once the menu is fully open and returns to normal when
        // opening starts or the menu closes.
        getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                hideSoftKeyboard();
                if (findViewById(R.id.catalog_filter) != null) {
                    ((ImageView) findViewById(R.id.catalog_filter)).setImageResource(R.drawable.catalog_filter_pushed);
                }
            }
        });
        getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                hideSoftKeyboard();
                if (findViewById(R.id.catalog_filter) != null) {
                    ((ImageView) findViewById(R.id.catalog_filter)).setImageResource(R.drawable.catalog_filter);
                }
            }
        });
        getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                if (findViewById(R.id.catalog_filter) != null) {
                    ((ImageView) findViewById(R.id.catalog_filter)).setImageResource(R.drawable.catalog_filter);
                }
            }
        });

        // The keyboard stays hidden on start even though the layout contains the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        screenTitleView = (TextView) findViewById(R.id.screenTitle);
        historyCounterView = (TextView) findViewById(R.id.historyCounter);
        cartCounterView = (TextView) findViewById(R.id.cartCounter);
        favouritesCounterView = (TextView) findViewById(R.id.favouritesCounter);
        cartCounterView2 = (TextView) findViewById(R.id.cartCounter2);
        searchField = (EditText) findViewById(R.id.searchField);
        // The keyboard's Search or Done key runs the search; other editor actions return false so
        // the field handles them itself.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    doSearch(searchField.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        searchButton = (TextView) findViewById(R.id.searchButton);
        // The search button runs the same search as the keyboard action.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch(searchField.getText().toString());
            }
        });

        findViewById(R.id.menuFavouritesButton);

        // The delivery button gets its configured menu title only when that action is set to
        // appear in the menu; otherwise it is removed from the layout.
        if (application.isShownInMenuPageAction("mobium.delivery")) {
            ((TextView) findViewById(R.id.menuDeliveryButton)).setText(application.getActionMenuTitle("mobium.delivery"));
            findViewById(R.id.menuDeliveryButton);
        } else {
            findViewById(R.id.menuDeliveryButton).setVisibility(View.GONE);
        }

        // Configured actions are indexed from 1, so a count of 3 reads parameters 1, 2 and 3. Old
        // buttons are cleared first so rebuilding never duplicates them, and only actions marked
        // for the menu page get a button.
        int counter = application.getActionsCount();
        LinearLayout actionsLayout = (LinearLayout) findViewById(R.id.actionButtons);
        actionsLayout.removeAllViews();
        for (int i = 0; i < counter; i++) {
            final String actionParameter = application.getActionsParameter(i + 1);
            if (application.isShownInMenuPageAction(actionParameter)) {
                Button menuButton = (Button) View.inflate(this, R.layout.item_menu_button, null);
                // action and actionParameter are final so the click listener can capture them; a
                // click logs the parameter and then dispatches the action.
                final com.calnelio.framework.shop.data.Action action = application.getConfiguredAction(actionParameter);
                menuButton.setText(application.getActionMenuTitle(actionParameter));
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onEvent("action_button", "actions_id", actionParameter);
                        doAction(action);
                    }
                });
                menuButton.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                actionsLayout.addView(menuButton);
            }
        }

        // Check whether we're recreating a previously destroyed instance
        FragmentManager fm = getSupportFragmentManager();
        // On first launch the start screen is added without a back-stack entry. On recreation the
        // fragment manager restores the content fragment itself, but the right menu is a view and
        // must be reinstalled from that fragment.
        if (savedInstanceState == null) {
            // Create the start fragment and add it as our sole content.
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Fragment startFragment = new StartFragment();
            fragmentTransaction.add(R.id.content, startFragment);
            fragmentTransaction.commit();
        } else if (fm.findFragmentById(R.id.content) instanceof BasicContentFragment
                && ((BasicContentFragment) fm.findFragmentById(R.id.content)).hasRightMenu()) {
            // The restored screen's right menu is installed as completeTransaction does.
            getSlidingMenu().setSecondaryMenu(((BasicContentFragment) fm.findFragmentById(R.id.content)).getRightMenu(this));
        }

        // Push registration failures are printed and ignored so the screen still opens. An empty
        // registration id starts registration; an existing id is passed straight to the
        // application.
        try {
            GCMRegistrar.checkDevice(this);
            final String regId = GCMRegistrar.getRegistrationId(this);
            if (regId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } else {
                application.onGcmToken(regId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A launch intent carrying the custom action is handled the same way as one delivered
        // later through onNewIntent.
        if (ACTION_CUSTOM_ACTION.equals(getIntent().getAction())) {
            onActionIntent(getIntent());
        }
    }

    /**
     * The search is scoped to the category of the fragment tagged "catalog" if one is found, or to
     * the root id "0" otherwise.
     */
    private void doSearch(String query) {
        CatalogFragment catalogFragment = (CatalogFragment) (getSupportFragmentManager().findFragmentByTag("catalog"));
        if (catalogFragment == null) {
            doOpenSearch(query, "0");
        } else {
            doOpenSearch(query, catalogFragment.getCategoryId());
        }
    }

    /**
     * Receives intents delivered to this existing instance; only the custom action is acted on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_CUSTOM_ACTION.equals(intent.getAction())) {
            onActionIntent(intent);
        }
    }

    /**
     * Expects a serializable Action in the "action" extra; the task id may be absent and is logged
     * as null. The tap is logged before the action runs.
     */
    private void onActionIntent(Intent intent) {
        final String taskId = intent.getStringExtra("push_task_id");
        com.calnelio.framework.shop.data.Action action = (com.calnelio.framework.shop.data.Action) intent.getSerializableExtra("action");
        onEvent("push_tap", "action_name", action.getActionName(), "action_data", action.getActionData(), "task_id", taskId);
        doAction(action);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAvaliable = true;

        // A fresh listener is registered on each resume and removed in onPause. The immediate
        // onCountersChanged call picks up changes made while paused, and since it refreshes every
        // counter it also covers favourites.
        cartListener = new ICartListener() {
            @Override
            public void cartChanged() {
                onCountersChanged();
            }
        };
        ((ReferenceApplication) getApplication()).getCart().addCartListener(cartListener);
        onCountersChanged();

        favouritesListener = new IFavouritesListener() {
            @Override
            public void changedFavourites() {
                onCountersChanged();
            }
        };
        ((ReferenceApplication) getApplication()).getProfileStorage().addFavouritesListener(favouritesListener);

        // Commits a navigation parked while state was saved; a failing commit is printed rather
        // than crashing, and the field is cleared either way so it is not retried.
        if (pendingTransaction != null) {
            try {
                pendingTransaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            pendingTransaction = null;
        }
    }

    /**
     * True while fragment transactions may be committed; false from onSaveInstanceState until the
     * next onCreate or onResume.
     */
    private boolean isAvaliable = true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A commit after onSaveInstanceState throws IllegalStateException, so navigateTo checks
        // this flag and parks transactions instead.
        isAvaliable = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the listeners added in onResume so the cart and profile storage stop calling into a
     * paused activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((ReferenceApplication) getApplication()).getCart().removeCartListener(cartListener);
        ((ReferenceApplication) getApplication()).getProfileStorage().removeFavouritesListener(favouritesListener);
    }

    /**
     * Sets the header text shown above the content.
     */
    public void updateTitle(String title) {
        screenTitleView.setText(title);
    }

    /**
     * The short overloads default to animated, no tag and adding to the back stack.
     */
    private void navigateTo(Fragment fragment, String tag) {
        navigateTo(fragment, true, tag);
    }

    private void navigateTo(Fragment fragment) {
        navigateTo(fragment, true, null);
    }

    private void navigateTo(Fragment fragment, boolean isAnimated) {
        navigateTo(fragment, isAnimated, null);
    }

    private void navigateTo(Fragment fragment, boolean isAnimated, String tag) {
        navigateTo(fragment, isAnimated, tag, true);
    }

    /**
     * Replaces the content with the fragment and, by default, records a back-stack entry so Back
     * returns to the previous screen. Menu-driven calls pass isAnimated false: the menu starts
     * closing first and the commit runs 200 ms later, rechecking isAvaliable because state may be
     * saved in that gap. Animated calls commit first and then close the menu. When commits are not
     * allowed, the transaction waits in pendingTransaction for onResume.
     */
    private void navigateTo(final Fragment fragment, boolean isAnimated, String tag, boolean isAddToBacStack) {
        FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (isAnimated) {
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        }
        fragmentTransaction.replace(R.id.content, fragment, tag);
        if (isAddToBacStack) {
            // The back-stack entry is unnamed, so popping goes one entry at a time.
            fragmentTransaction.addToBackStack("");
        }
        if (isAvaliable) {
            if (!isAnimated) {
                showContent();
                getSlidingMenu().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // State saved within the delay parks the transaction for onResume too.
                        if (isAvaliable) {
                            completeTransaction(fragment, fragmentTransaction);
                        } else {
                            pendingTransaction = fragmentTransaction;
                        }
                    }
                }, 200);
            } else {
                completeTransaction(fragment, fragmentTransaction);
                showContent();
            }
        } else {
            // State is already saved; the transaction is committed in onResume
            pendingTransaction = fragmentTransaction;
        }
    }

    /**
     * Committing only schedules the fragment change. The right menu is reset to left-only for
     * every new screen; a fragment offering a right menu has it installed but hidden until
     * enableRightMenu is called.
     */
    private void completeTransaction(Fragment fragment, FragmentTransaction fragmentTransaction) {
        fragmentTransaction.commit();
        disableRightMenu();
        if (fragment instanceof BasicContentFragment) {
            if (((BasicContentFragment) fragment).hasRightMenu()) {
                getSlidingMenu().setSecondaryMenu(((BasicContentFragment) fragment).getRightMenu(this));
                getSlidingMenu().getSecondaryMenu().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Menu variant: if the start screen is already showing it only closes the menu, otherwise it
     * navigates without animation through the delayed path.
     */
    public void doOpenHomeMenu(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof StartFragment) {
            showContent();
        } else {
            navigateTo(new StartFragment(), false);
        }
    }

    /**
     * Header variant: navigates animated and tags the start screen "home".
     */
    public void doOpenHome(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof StartFragment) {
            showContent();
        } else {
            navigateTo(new StartFragment(), "home");
        }
    }

    /**
     * Opens a new debug screen even if one is already showing.
     */
    public void doOpenDebug(View sender) {
        navigateTo(new DebugFragment());
    }

    /**
     * Each doOpen pair below follows one pattern: if that screen is already current the menu is
     * simply closed, otherwise the header variant navigates animated and the Menu variant without
     * animation.
     */
    public void doOpenCart(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof CartFragment) {
            showContent();
        } else {
            navigateTo(new CartFragment());
        }
    }

    public void doOpenCartMenu(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof CartFragment) {
            showContent();
        } else {
            navigateTo(new CartFragment(), false);
        }
    }

    public void doOpenHistory(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof HistoryFragment) {
            showContent();
        } else {
            navigateTo(new HistoryFragment());
        }
    }

    public void doOpenHistoryMenu(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof HistoryFragment) {
            showContent();
        } else {
            navigateTo(new HistoryFragment(), false);
        }
    }

    /**
     * Unlike the other openers, nothing happens when the shops screen is already current; the menu
     * is not closed.
     */
    public void doOpenShops(View sender) {
        onEvent("view_shops");
        FragmentManager fm = getSupportFragmentManager();
        if (!(fm.findFragmentById(R.id.content) instanceof ShopsFragment)) {
            navigateTo(new ShopsFragment());
        }
    }

    public void doOpenFavourites(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof FavouritesFragment) {
            showContent();
        } else {
            navigateTo(new FavouritesFragment());
        }
    }

    public void doOpenFavouritesMenu(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof FavouritesFragment) {
            showContent();
        } else {
            navigateTo(new FavouritesFragment(), false);
        }
    }

    /**
     * Finds the selected city by key; if no key equals the selected id, including a null id,
     * defaultCity's phone is used. The call goes through doAction so it is logged and confirmed by
     * a dialog.
     */
    public void doOpenContacts(View sender) {
        onEvent("view_contacts");
        String cityId = application.getSelectedCity();
        City city = Cities.defaultCity;
        for (int i = 0; i < Cities.CITIES.length; ++i) {
            if (Cities.CITIES[i].getKey().equals(cityId)) {
                city = Cities.CITIES[i];
                break;
            }
        }
        doAction(new com.calnelio.framework.shop.data.Action("doCall", city.getPhone()));
    }

    /**
     * Same lookup and dispatch as doOpenContacts, for the menu button.
     */
    public void doOpenContactsMenu(View sender) {
        onEvent("view_contacts");
        String cityId = application.getSelectedCity();
        City city = Cities.defaultCity;
        for (int i = 0; i < Cities.CITIES.length; ++i) {
            if (Cities.CITIES[i].getKey().equals(cityId)) {
                city = Cities.CITIES[i];
                break;
            }
        }
        doAction(new com.calnelio.framework.shop.data.Action("doCall", city.getPhone()));
    }

    /**
     * Does nothing when no delivery action is configured; a missing title is set on the returned
     * action to a fixed default before dispatch.
     */
    public void doOpenDelivery(View sender) {
        onEvent("view_delivery");
        com.calnelio.framework.shop.data.Action action = application.getConfiguredAction("mobium.delivery");
        if (action != null) {
            if (action.getActionTitle() == null) {
                action.setActionTitle("Доставка");
            }
            doAction(action);
        }
    }

    /**
     * Same as doOpenDelivery, for the menu button.
     */
    public void doOpenDeliveryMenu(View sender) {
        onEvent("view_delivery");
        com.calnelio.framework.shop.data.Action action = application.getConfiguredAction("mobium.delivery");
        if (action != null) {
            if (action.getActionTitle() == null) {
                action.setActionTitle("Доставка");
            }
            doAction(action);
        }
    }

    /**
     * Opens an empty search screen, or just closes the menu if a search screen is already current.
     */
    public void doOpenSearch(View sender) {
        onEvent("view_search");
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof SearchFragment) {
            showContent();
        } else {
            navigateTo(new SearchFragment());
        }
    }

    /**
     * A search with a query always creates a new screen, even over an existing search, so the
     * query is applied.
     */
    public void doOpenSearch(String query) {
        onEvent("view_search");
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setQuery(query);
        navigateTo(searchFragment);
    }

    /**
     * Like the single-argument form, with the results limited to the given category id.
     */
    public void doOpenSearch(String query, String category) {
        onEvent("view_search");
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setQuery(query);
        searchFragment.setCategoryId(category);
        navigateTo(searchFragment);
    }

    /**
     * Menu variant of doOpenSearch(View), navigating without animation.
     */
    public void doOpenSearchMenu(View sender) {
        onEvent("view_search");
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof SearchFragment) {
            showContent();
        } else {
            navigateTo(new SearchFragment(), false);
        }
    }

    /**
     * Depth-first walk that stores each category under its id in the application's map; a repeated
     * id overwrites the earlier entry. childs must not be null, so a leaf needs an empty
     * collection.
     */
    public void fillCategories(ShopCategory shopCategory) {
        application.getCategories().put(shopCategory.id, shopCategory);
        for (ShopCategory child : shopCategory.childs) {
            fillCategories(child);
        }
    }

    /**
     * Shows the given image URLs in a photo viewer screen.
     */
    public void doOpenImages(String[] images) {
        ViewPhotoFragment viewPhotoFragment = new ViewPhotoFragment();
        viewPhotoFragment.setImageUrls(images);
        navigateTo(viewPhotoFragment);
    }

    /**
     * The "catalog" tag lets doSearch find this screen and scope searches to its category.
     */
    public void doOpenCategory(String categoryId) {
        CatalogFragment catalogFragment = new CatalogFragment();
        catalogFragment.setCategoryId(categoryId);
        navigateTo(catalogFragment, "catalog");
    }

    /**
     * The virtual catalog carries an item id as well and takes the same "catalog" tag.
     */
    public void doOpenCategory(String categoryId, String itemId) {
        VirtualCatalogFragment catalogFragment = new VirtualCatalogFragment();
        catalogFragment.setCategoryId(categoryId);
        catalogFragment.setItemId(itemId);
        navigateTo(catalogFragment, "catalog");
    }

    /**
     * When a product is already showing, the next one opens without animation but still on the
     * back stack, so Back walks through the previously viewed products; from any other screen it
     * opens animated.
     */
    public void doOpenProduct(String productId) {
        ProductFragment productFragment = new ProductFragment(productId);
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof ProductFragment) {
            navigateTo(productFragment, false, null, true);
        } else {
            navigateTo(productFragment);
        }
    }

    /**
     * Opens the checkout offer screen unless it is already current, in which case the menu is just
     * closed.
     */
    public void doOpenOffer() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof com.calnelio.reference.fragments.OfferFragment) {
            showContent();
        } else {
            Fragment checkoutFragment = new com.calnelio.reference.fragments.OfferFragment();
            navigateTo(checkoutFragment);
        }
    }

    /**
     * Shows the result of a placed order using the server response.
     */
    public void doOpenSuccessOrder(OrderResponse response) {
        SuccessOfferFragment successOfferFragment = new SuccessOfferFragment();
        successOfferFragment.setResponse(response);
        navigateTo(successOfferFragment);
    }

    /**
     * Shows a stored order from the history.
     */
    public void doOpenViewOrder(OrderDescription description) {
        ViewOrderFragment viewOrderFragment = new ViewOrderFragment();
        viewOrderFragment.setDescription(description);
        navigateTo(viewOrderFragment);
    }

    /**
     * Opens the catalog root, id "0", the same root doSearch uses when no catalog screen is found.
     */
    public void doOpenCatalog(View sender) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.content) instanceof CatalogFragment) {
            showContent();
        } else {
            CatalogFragment catalogFragment = new CatalogFragment();

            catalogFragment.setCategoryId("0");
            navigateTo(catalogFragment, "catalog");
        }
    }

    /**
     * Always creates a new root catalog, even if one is current, and navigates without animation.
     */
    public void doOpenCatalogMenu(View sender) {
        CatalogFragment catalogFragment = new CatalogFragment();

        catalogFragment.setCategoryId("0");
        navigateTo(catalogFragment, false, "catalog");
    }

    /**
     * Asks for confirmation first: Yes dials through doCall, No cancels, and the dialog can also
     * be cancelled with Back.
     */
    public void doCallWithDialog(final String phoneNumber) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Позвонить в магазин?")
                .setCancelable(true)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                doCall(phoneNumber);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("Нет",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, for example "tel:123", without
     * placing the call; a device with no dialer only prints the exception.
     */
    public void doCall(String phoneNumber) {
        onEvent("do_call");
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null action is ignored and not logged. The event parameters are alternating key/value
     * pairs; an openCategory action with data "5" and no id or title logs ["action_type",
     * "openCategory", "action_data", "5"]. The action name must be non-null, and any name not
     * matched below falls back to the root catalog.
     */
    public void doAction(com.calnelio.framework.shop.data.Action action) {
        if (action != null) {
            ArrayList<String> params = new ArrayList<String>();
            params.add("action_type");
            params.add(action.getActionName());
            params.add("action_data");
            params.add(action.getActionData());
            if (action.getActionId() != null) {
                params.add("action_id");
                params.add(action.getActionId());
            }
            if (action.getActionTitle() != null) {
                params.add("action_title");
                params.add(action.getActionTitle());
            }
            onEvent("do_action", params.toArray(new String[params.size()]));
            if (action.getActionName().equals("openCategory")) {
                doOpenCategory(action.getActionData());
            } else if (action.getActionName().equals("openProduct")) {
                doOpenProduct(action.getActionData());
            } else if (action.getActionName().equals("openPage")) {
                // openPage loads content by id inside the app, with a fixed default title when the
                // action has none.
                WebStaticFragment infoFragment = new WebStaticFragment();

                if (action.getActionTitle() != null) {
                    infoFragment.setPageTitle(action.getActionTitle());
                } else {
                    infoFragment.setPageTitle("Информация");
                }
                infoFragment.setContentId(action.getActionData());
                navigateTo(infoFragment);
            } else if (action.getActionName().equals("openUrl")) {
                // openUrl shows the URL inside the app rather than in an external browser.
                WebStaticFragment webBrowser = new WebStaticFragment();
                if (action.getActionTitle() != null) {
                    webBrowser.setPageTitle(action.getActionTitle());
                } else {
                    webBrowser.setPageTitle("Информация");
                }
                webBrowser.setUrl(action.getActionData());
                navigateTo(webBrowser);
            } else if (action.getActionName().equals("openUrlExternal")) {
                // openUrlExternal hands the URL to another app; a missing handler or bad URI is
                // only printed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(action.getActionData()));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (action.getActionName().equals("openSearch")) {
                doOpenSearch(action.getActionData());
            } else if (action.getActionName().equals("doCall")) {
                doCallWithDialog(action.getActionData());
            } else if (action.getActionName().equals("openSearch")) {
                doOpenSearch(action.getActionData());
            } else if (action.getActionName().equals("getNewsItem")) {
                // News items use the same web screen as pages but with their own default title.
                WebStaticFragment newsFragment = new WebStaticFragment();
                if (action.getActionTitle() != null) {
                    newsFragment.setPageTitle(action.getActionTitle());
                } else {
                    newsFragment.setPageTitle("Статья");
                }
                newsFragment.setContentId(action.getActionData());
                navigateTo(newsFragment);
            } else {
                doOpenCatalog(null);
            }
        }
    }

    /**
     * Shows the given city's shops on a map.
     */
    public void doOpenMap(View sender, CityShops cityShops) {
        onEvent("open_map");
        MapFragment map = new MapFragment();
        map.setCityShops(cityShops);
        navigateTo(map);
    }

    /**
     * Reservation and order share one fragment type and one logged event; only the mode string
     * passed in tells them apart.
     */
    public void doOpenReservation(String productId, String shopId, String productName, String shopName, int productPrice) {
        onEvent("open_reservation");
        Fragment reservationFragment = new ReservationFragment(productId, shopId, productName, shopName, "reserve", productPrice);
        navigateTo(reservationFragment);
    }

    public void doOpenOrder(String productId, String shopId, String productName, String shopName, int productPrice) {
        onEvent("open_reservation");
        Fragment reservationFragment = new ReservationFragment(productId, shopId, productName, shopName, "order", productPrice);
        navigateTo(reservationFragment);
    }

    /**
     * Starts credit registration with the application's current cart.
     */
    public void doOpenCreditRegistration(View sender) {
        doOpenCreditRegistration(((ReferenceApplication) getApplication()).getCart());
    }

    public void doOpenCreditRegistration(ShoppingCart cart) {
        onEvent("open_credit_registration");
        RegistrationCreditFragment creditRegistration = new RegistrationCreditFragment();
        creditRegistration.setCart(cart);
        navigateTo(creditRegistration);
    }

    /**
     * Actions, services and new items open a catalog by alias without the "catalog" tag, so
     * doSearch does not take its category from them.
     */
    public void doOpenActions(View view) {
        onEvent("open_actions");
        CatalogFragment catalogFragment = new CatalogFragment();
        catalogFragment.setAliasId("actions");
        navigateTo(catalogFragment);
    }

    public void doOpenServices(View view) {
        onEvent("open_services");
        CatalogFragment catalogFragment = new CatalogFragment();
        catalogFragment.setAliasId("services");
        navigateTo(catalogFragment);
    }
    public void doOpenNew(View view) {
        onEvent("open_new");
        CatalogFragment catalogFragment = new CatalogFragment();
        catalogFragment.setAliasId("new");
        navigateTo(catalogFragment);
    }
    /**
     * Opens a fixed URL inside the app through doAction, so it is logged both as open_online and
     * as do_action.
     */
    public void doOpenOnline(View view) {
        onEvent("open_online");
        doAction(new com.calnelio.framework.shop.data.Action("openUrl", "http://shop.example/1/index.html"));
    }

    /**
     * Back is handled in order: close an open menu; let the current fragment consume it; reset the
     * right menu; finish on the start screen; otherwise pop the back stack.
     */
    @Override
    public void onBackPressed() {
        if (getSlidingMenu().isMenuShowing()) {
            showContent();
        } else {
            onEvent("navigate_back");
            // The cast sits inside try because the current fragment may not be a
            // BasicContentFragment; the ClassCastException is printed and Back handling continues.
            try {
                FragmentManager fm = getSupportFragmentManager();
                BasicContentFragment basicContentFragment = (BasicContentFragment) fm.findFragmentById(R.id.content);
                if (basicContentFragment != null) {
                    if (basicContentFragment.onBackPressed()) {
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            disableRightMenu();
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentById(R.id.content) instanceof StartFragment) {
                onPause();
                finish();
            } else {
                // The support FragmentActivity pops the back stack immediately here, so the lookup
                // below sees the fragment that is now on top.
                super.onBackPressed();
                if (getSupportFragmentManager().findFragmentById(R.id.content) instanceof BasicContentFragment) {
                    final BasicContentFragment fragm = (BasicContentFragment) getSupportFragmentManager().findFragmentById(R.id.content);
                    // The right menu and the search bar are restored to match the screen now
                    // shown; a fragment that is not a BasicContentFragment gets no search bar.
                    if (fragm.hasRightMenu()) {
                        getSlidingMenu().setSecondaryMenu(fragm.getRightMenu(this));
                        getSlidingMenu().getContent().setVisibility(View.VISIBLE);
                    }
                    setSearch(fragm.isHasSearch());
                } else {
                    setSearch(false);
                }
            }
        }
    }

    /**
     * Allows both menus and shows the secondary one if a screen has installed it.
     */
    public void enableRightMenu() {
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        if (getSlidingMenu().getSecondaryMenu() != null) {
            getSlidingMenu().getSecondaryMenu().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back to left-only mode; the secondary menu may be null if no screen has installed one.
     */
    public void disableRightMenu() {
        getSlidingMenu().setMode(SlidingMenu.LEFT);
        getSlidingMenu().getMenu().setVisibility(View.VISIBLE);
        if (getSlidingMenu().getSecondaryMenu() != null) {
            getSlidingMenu().getSecondaryMenu().setVisibility(View.GONE);
        }
    }

    /**
     * Opens or closes the left menu.
     */
    public void doToggleMenu(View sender) {
        toggle();
    }

    /**
     * Slides the right menu into view, for screens that have enabled it.
     */
    public void doOpenSecondaryMenu(View sender) {
        getSlidingMenu().showSecondaryMenu();
    }

    /**
     * Reports true to the base activity.
     */
    @Override
    public boolean isFirstActivity() {
        return true;
    }


    /**
     * The counts are turned into strings because setText with an int would look the number up as a
     * string resource id.
     */
    public void onCountersChanged() {
        ReferenceApplication application = (ReferenceApplication) getApplication();
        historyCounterView.setText("" + application.getOrdersHistoryCount());
        favouritesCounterView.setText("" + application.getFavouritesCount());
        cartCounterView.setText("" + application.getCartItemCount());
        cartCounterView2.setText("" + application.getCartItemCount());
    }

    /**
     * Hiding the keyboard needs a window token; when nothing has focus, cartCounterView, which is
     * in the same window, supplies it. Before onCreate has set that field, nothing is done.
     */
    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();

        if (view == null) {
            view = this.cartCounterView;
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The content's top padding equals the top panel's height, plus the search bar's height when
     * search is shown. Before layout, getHeight returns 0, so with search a 98 dp fallback is used
     * (147 px at density 1.5); once laid out, a 120 px panel and an 80 px bar give 200 px.
     */
    protected void setSearch(boolean isHasSearch) {
        View top = findViewById(R.id.top_panel);
        int topHeight = top.getHeight();

        if (isHasSearch) {
            View v = findViewById(R.id.search);
            // Fallback padding while the top panel is not yet laid out
            int searchHeight = (int) (98 * getResources().getDisplayMetrics().density);
            if (topHeight != 0) {
                searchHeight = topHeight + v.getHeight();
            }
            mainFrameLayout.setPadding(mainFrameLayout.getPaddingLeft(), searchHeight, mainFrameLayout.getPaddingRight(), mainFrameLayout.getPaddingBottom());
            findViewById(R.id.search).setVisibility(View.VISIBLE);
        } else {
            mainFrameLayout.setPadding(mainFrameLayout.getPaddingLeft(), topHeight, mainFrameLayout.getPaddingRight(), mainFrameLayout.getPaddingBottom());
            findViewById(R.id.search).setVisibility(View.GONE);
        }
    }


}
