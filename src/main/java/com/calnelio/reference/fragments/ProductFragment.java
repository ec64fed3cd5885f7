/*
 * Shows one shop item, looked up by productId. The item is loaded through the
 * BasicLoadableFragment hooks, and bindUi then fills the cost text, credit button, tab strip and a
 * SmartViewPager whose page set depends on the item's data. needLoading tries the application's
 * shop cache first and binds at once on a hit; on a miss, loadInBackground fetches from the server
 * and afterLoaded binds. currentPage holds a real page index and is shared by the tab click
 * listeners, the page change listener, bindUi and onResume, which use it to pick the selected tab
 * and to place the footer. During swipes the footer slides so that it sits over feature and
 * description pages. A favourites listener registered in onCreate and removed in onDestroy keeps
 * the favourite button in step with profile storage.
 */
package com.calnelio.reference.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.shop.data.ShoppingCart;
import com.calnelio.reference.BasicLoadableFragment;
import com.calnelio.reference.IFavouritesListener;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.OverridedScrollView;
import com.calnelio.reference.ProductPages.ChangeCartListener;
import com.calnelio.reference.ProductPages.ProductPagerAdapter;
import com.calnelio.reference.R;
import com.calnelio.reference.SmartViewPager;

public class ProductFragment extends BasicLoadableFragment implements ChangeCartListener {

    /**
     * Set by the constructor, by setProductId or from saved state; it is the key for cache and
     * server lookups and the id sent with analytics events.
     */
    private String productId;

    /**
     * Null until a cache hit or background load. bindUi dereferences it without a check, so bindUi
     * may run only after this is set.
     */
    private ShopItem shopItem;
    private SmartViewPager viewPager;
    private ProductPagerAdapter productPagerAdapter;

    private Button overviewBtn;
    private Button availabilityBtn;
    private Button relatedBtn;
    private Button otherBtn;
    private Button featureBtn;
    private Button descriptionBtn;
    private Button favoriteBtn;
    private Button buyBtn;
    private Button creditBtn;
    private View footer;

    private OverridedScrollView horizontalScroll;
    private TextView costView;
    /**
     * Real page index, starting at 0. It is not written to the saved state, so a recreated
     * fragment starts again on page 0.
     */
    private int currentPage = 0;

    @Override
    protected String getTitle() {
        return "Товар";
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    protected View getContentView() {
        // getView() is null before onCreateView has returned, so the base class must call this
        // only after the view exists.
        return getView().findViewById(R.id.content);
    }

    @Override
    protected View getProgressView() {
        return getView().findViewById(R.id.product_progress);
    }

    @Override
    protected void alreadyLoaded() {
        bindUi();
    }

    @Override
    protected boolean needLoading() {
        // On a cache hit the item is bound at once and false is returned, so no background load
        // runs.
        ShopItem cached = getApplication().getShopCache().fetchItem(productId);
        if (cached != null) {
            this.shopItem = cached;
            bindUi();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void loadInBackground() throws ExecutingException {
        // Only assigns shopItem and touches no views; binding waits for afterLoaded.
        this.shopItem = getApplication().getShopCache().fetchItemFromServer(productId);
    }

    @Override
    protected void afterLoaded() {
        bindUi();
    }

    private void bindUi() {
        // The adapter gets the item and id before update so its pages read current data.
        productPagerAdapter.setShopItem(shopItem);
        productPagerAdapter.setProductId(productId);
        productPagerAdapter.update();
        // Shows the item's raw cost after passing it through the application's currency formatter.
        costView.setText(getApplication().formatCurrency(shopItem.cost.getRawCost()));
        // A missing "inCredit" extra counts as false. INVISIBLE hides the button but keeps its
        // space in the layout.
        if (shopItem.getExtraBoolean("inCredit", false)) {
            creditBtn.setVisibility(View.VISIBLE);
        } else {
            creditBtn.setVisibility(View.INVISIBLE);
        }
        // The page flags must be set before updateSetPages so that the rebuilt page set matches
        // the visible tabs.
        setTabButtonVisibility();

        productPagerAdapter.updateSetPages();
        // currentPage is a real page index, while the pager takes the offset position it was
        // given, so BASE is added back here. For example, currentPage 2 goes to pager item 5002.
        // The listeners below turn pager positions back into real ones through getRealPosition.
        viewPager.setCurrentItem(currentPage + ProductPagerAdapter.BASE);

        // This only ever turns the footer on; when the page needs no footer, its position is left
        // to the swipe logic in onPageScrolled.
        if(shouldShowFooter(currentPage)){
            footer.setVisibility(View.VISIBLE);
        }
        ((MainDashboardActivity) getActivity()).updateTitle(shopItem.title);
        updateFavorite();
    }

    private void setTabButtonVisibility() {
        // The feature tab needs a first characteristics group with at least one entry. For
        // example, an item whose only group is empty gets no feature page.
        if(shopItem.characteristics != null && shopItem.characteristics.length >= 1 && shopItem.characteristics[0].getCharacteristics().length >= 1){
            featureBtn.setVisibility(View.VISIBLE);
            productPagerAdapter.setHasFeaturePage(true);
        } else {
            featureBtn.setVisibility(View.GONE);
            productPagerAdapter.setHasFeaturePage(false);
            // The divider next to a hidden tab is hidden too. No branch ever makes a divider
            // visible again, so a later rebind that adds pages leaves it gone.
            getView().findViewById(R.id.overview_tab_divider).setVisibility(View.GONE);
        }
        // A missing key and an empty string both fall back to the empty default, so both hide the
        // description tab.
        if (shopItem.getExtraString("description", "").equals("")){
            descriptionBtn.setVisibility(View.GONE);
            productPagerAdapter.setHasDescriptionPage(false);
            getView().findViewById(R.id.feature_tab_divider).setVisibility(View.GONE);
        } else {
            descriptionBtn.setVisibility(View.VISIBLE);
            productPagerAdapter.setHasDescriptionPage(true);
        }
        // Boolean.valueOf is true only for "true" in any letter case; a missing key reads as
        // "false" and hides the tab.
        if(Boolean.valueOf(shopItem.getExtraString("hasRelatedItems", "false"))){
            relatedBtn.setVisibility(View.VISIBLE);
            productPagerAdapter.setHasRelatedPage(true);
        } else {
            relatedBtn.setVisibility(View.GONE);
            productPagerAdapter.setHasRelatedPage(false);
            getView().findViewById(R.id.shops_tab_divider).setVisibility(View.GONE);
        }
        if (Boolean.valueOf(shopItem.getExtraString("hasOtherItems", "false"))){
            otherBtn.setVisibility(View.VISIBLE);
            productPagerAdapter.setHasOtherPage(true);
        } else {
            otherBtn.setVisibility(View.GONE);
            productPagerAdapter.setHasOtherPage(false);
            getView().findViewById(R.id.accessories_tab_divider).setVisibility(View.GONE);
        }
    }

    /**
     * With this constructor, productId arrives later through setProductId or from the saved state.
     */
    public ProductFragment() {
        // empty constructor
    }

    /**
     * The argument survives recreation only through onSaveInstanceState, because the platform
     * rebuilds fragments with the empty constructor.
     */
    public ProductFragment(String productId) {
        this.productId = productId;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id and the already loaded item so that needLoading or alreadyLoaded can
        // bind without refetching.
        if (savedInstanceState != null) {
            productId = savedInstanceState.getString("productId");
            shopItem = (ShopItem) savedInstanceState.getSerializable("shopItem");
        }
        // Refreshes the favourite button whenever profile storage reports a favourites change.
        favouritesListener =  new IFavouritesListener() {
            @Override
            public void changedFavourites() {
                updateFavorite();
            }
        };
        getApplication().getProfileStorage().addFavouritesListener(favouritesListener);
        // Created here rather than in onCreateView because onCreateView configures this adapter
        // before attaching it.
        productPagerAdapter = new ProductPagerAdapter(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("productId", productId);
        // Stores the loaded item as a Serializable; it is null if saving happens before any load.
        outState.putSerializable("shopItem", shopItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a view_item analytics event every time the fragment starts, not just on first
        // creation.
        getDashboardActivity().onEvent("view_item", "product_id", productId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View res = inflater.inflate(R.layout.fragment_product, container, false);
        costView = (TextView) res.findViewById(R.id.product_common_cost);
        footer = res.findViewById(R.id.footer);


        creditBtn = (Button) res.findViewById(R.id.product_common_credit_btn);
        favoriteBtn = (Button) res.findViewById(R.id.product_common_favourite_btn);
        buyBtn = (Button) res.findViewById(R.id.product_common_buy_btn);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddToCart();
            }
        });

        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFavourite();
            }
        });
        creditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               doCreditRegistration();
            }
        });

        /* prepare view pager */
        viewPager = (SmartViewPager) res.findViewById(R.id.multiPanel);
        // Registers this fragment as the adapter's ChangeCartListener.
        productPagerAdapter.setChangeCartListener(this);

        horizontalScroll = (OverridedScrollView) res.findViewById(R.id.productButtons);



        /* prepare control buttons */
        // 0 - overview, 1 - features, 2 - description, 3 - availability, 4 - related, 5 - other items

        View.OnClickListener featureListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the pager to the feature page's pager position, then converts that same
                // position with getRealPosition so that currentPage stays a real index.
                changePageOnViewPager(viewPager.getCurrentItem(), ProductPagerAdapter.PageType.FEATURE);
                currentPage = productPagerAdapter.getPageIndex(ProductPagerAdapter.PageType.FEATURE);
                currentPage = productPagerAdapter.getRealPosition(currentPage);
            }
        };

        overviewBtn = (Button) res.findViewById(R.id.productOverviewBtn);
        overviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePageOnViewPager(viewPager.getCurrentItem(), ProductPagerAdapter.PageType.OVERVIEW);
                currentPage = productPagerAdapter.getPageIndex(ProductPagerAdapter.PageType.OVERVIEW);
                currentPage = productPagerAdapter.getRealPosition(currentPage);

            }
        });
        featureBtn = (Button) res.findViewById(R.id.productFeaturesBtn);
        featureBtn.setOnClickListener(featureListener);


        View.OnClickListener descriptionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePageOnViewPager(viewPager.getCurrentItem(), ProductPagerAdapter.PageType.DESCRIPTION);
                currentPage = productPagerAdapter.getPageIndex(ProductPagerAdapter.PageType.DESCRIPTION);
                currentPage = productPagerAdapter.getRealPosition(currentPage);
            }
        };
        descriptionBtn = (Button) res.findViewById(R.id.productDescriptionBtn);
        descriptionBtn.setOnClickListener(descriptionListener);

        // A restored item without a "description" key drops the description page before the
        // adapter is attached. bindUi later checks for an empty value as well.
        if (shopItem != null) {
            if (!shopItem.hasExtra("description")) {
                descriptionBtn.setVisibility(View.GONE);
                productPagerAdapter.setHasDescriptionPage(false);
            }
        }
        View.OnClickListener availabilityListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePageOnViewPager(viewPager.getCurrentItem(), ProductPagerAdapter.PageType.SHOPS);
                currentPage = productPagerAdapter.getPageIndex(ProductPagerAdapter.PageType.SHOPS);
                currentPage = productPagerAdapter.getRealPosition(currentPage);
            }
        };
        availabilityBtn = (Button) res.findViewById(R.id.productAvailabilityBtn);
        availabilityBtn.setOnClickListener(availabilityListener);

        View.OnClickListener relatedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePageOnViewPager(viewPager.getCurrentItem(), ProductPagerAdapter.PageType.RELATED_ITEMS);
                currentPage = productPagerAdapter.getPageIndex(ProductPagerAdapter.PageType.RELATED_ITEMS);
                currentPage = productPagerAdapter.getRealPosition(currentPage);
            }
        };
        relatedBtn = (Button) res.findViewById(R.id.productRelatedItemBtn);
        relatedBtn.setOnClickListener(relatedListener);

        View.OnClickListener otherListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePageOnViewPager(viewPager.getCurrentItem(), ProductPagerAdapter.PageType.OTHER_ITEMS);
                currentPage = productPagerAdapter.getPageIndex(ProductPagerAdapter.PageType.OTHER_ITEMS);
                currentPage = productPagerAdapter.getRealPosition(currentPage);
            }
        };
        otherBtn = (Button) res.findViewById(R.id.productOtherItemBtn);
        otherBtn.setOnClickListener(otherListener);


        // Gives the adapter the restored id and item before setAdapter so that its first pages
        // have data.
        if (savedInstanceState != null) {
            productId = savedInstanceState.getString("productId");
            shopItem = (ShopItem) savedInstanceState.getSerializable("shopItem");
            productPagerAdapter.setProductId(productId);
            productPagerAdapter.setShopItem(shopItem);
        }

        // Set on every creation, including first creation when shopItem is still null.
        productPagerAdapter.setProductId(productId);
        viewPager.setAdapter(productPagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Converted to a real index so it can be compared with currentPage and the
                // adapter's page lookups.
                position = productPagerAdapter.getRealPosition(position);


                // The display size is read once, on the first scroll callback, and cached in
                // displaySize.
                if (displaySize == null) {
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    displaySize = getDisplaySize(display);
                }

                // Kept VISIBLE on every scroll step; the X position alone decides whether the
                // footer is on screen.
                footer.setVisibility(View.VISIBLE);
                // When the reported page equals currentPage, the drag is toward the next page and
                // positionOffsetPixels grows from 0 to the width. For example, with width 1080 and
                // offset 300, a footer entering with the next page sits at 780, while one leaving
                // with the current page sits at -300.
                if (currentPage == position) {
                    Log.d("DISTANCE", "--->> " + String.valueOf(currentPage) + " / " + String.valueOf(position) + " / " + String.valueOf(positionOffset) + " / " + String.valueOf(positionOffsetPixels) + " /// " + String.valueOf(displaySize.x - positionOffsetPixels));
                    if (!shouldShowFooter(currentPage) && shouldShowFooter(productPagerAdapter.getNextPageIndex(currentPage))) {
                        footerSetX(displaySize.x - positionOffsetPixels);
                    } else if (shouldShowFooter(currentPage) && !shouldShowFooter(productPagerAdapter.getNextPageIndex(currentPage))) {
                        footerSetX(-positionOffsetPixels);
                    } else if (shouldShowFooter(currentPage) && shouldShowFooter(productPagerAdapter.getNextPageIndex(currentPage))) {
                        footerSetX(0);
                    } else {
                        footerSetX(displaySize.x);
                    }
                } else if (currentPage > position) {
                    Log.d("DISTANCE", "<<--- " + String.valueOf(currentPage) + " / " + String.valueOf(position) + " / " + String.valueOf(positionOffset) + " / " + String.valueOf(positionOffsetPixels));

                    if (!shouldShowFooter(currentPage) && shouldShowFooter(productPagerAdapter.getPreviousPageIndex(currentPage))) {
                        footerSetX(-positionOffsetPixels);
                    } else if (shouldShowFooter(currentPage) && !shouldShowFooter(productPagerAdapter.getPreviousPageIndex(currentPage))) {
                        footerSetX(displaySize.x - positionOffsetPixels);
                    } else if (shouldShowFooter(currentPage) && shouldShowFooter(productPagerAdapter.getPreviousPageIndex(currentPage))) {
                        footerSetX(0);
                    } else {
                        footerSetX(displaySize.x);
                    }


                } else if (currentPage == 0) {
                    Log.d("DISTANCE", "NEAR BORDER -->> " + String.valueOf(currentPage) + " / " + String.valueOf(position) + " / " + String.valueOf(positionOffset) + " / " + String.valueOf(positionOffsetPixels));

                    if (!shouldShowFooter(currentPage) && shouldShowFooter(productPagerAdapter.getPreviousPageIndex(currentPage))) {
                        footerSetX(-positionOffsetPixels);
                    } else if (shouldShowFooter(currentPage) && !shouldShowFooter(productPagerAdapter.getPreviousPageIndex(currentPage))) {
                        footerSetX(displaySize.x - positionOffsetPixels);
                    } else if (shouldShowFooter(currentPage) && shouldShowFooter(productPagerAdapter.getPreviousPageIndex(currentPage))) {
                        footerSetX(0);
                    }
                } else {
                    Log.d("DISTANCE", "<<-- NEAR BORDER " + String.valueOf(currentPage) + " / " + String.valueOf(position) + " / " + String.valueOf(positionOffset) + " / " + String.valueOf(positionOffsetPixels));

                    if (shouldShowFooter(currentPage) && !shouldShowFooter(productPagerAdapter.getNextPageIndex(currentPage))) {
                        footerSetX(displaySize.x - positionOffsetPixels);
                    } else if (shouldShowFooter(currentPage) && shouldShowFooter(productPagerAdapter.getNextPageIndex(currentPage))) {
                        footerSetX(0);
                    }

                }
            }

            public void onPageSelected(int position) {
                // currentPage changes only on selection, so during a drag it still names the
                // starting page, which the onPageScrolled branches rely on.
                currentPage = productPagerAdapter.getRealPosition(position);
                changeSelectedTab(productPagerAdapter.getPageType(currentPage));
            }

            public void onPageScrollStateChanged(int state) {
            }
        });


        return res;
    }



    /**
     * Takes a real page index; only FEATURE and DESCRIPTION pages return true.
     */
    public boolean shouldShowFooter(int position) {
        boolean res;
        switch (productPagerAdapter.getPageType(position)) {
            case FEATURE:
                res = true;
                break;
            case DESCRIPTION:
                res = true;
                break;
            default:
                res = false;
        }
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the adapter and removes the exact listener instance added in onCreate, so
        // profile storage no longer calls into this fragment.
        if (productPagerAdapter != null) {
            productPagerAdapter.destroy();
        }
        getApplication().getProfileStorage().removeFavouritesListener(favouritesListener);
    }

    @Override
    public boolean isHasSearch() {
        // never add search
        return false;
    }

    private void changePageOnViewPager(int currentPosition, ProductPagerAdapter.PageType pageType) {
        // getPageIndex's result goes straight to setCurrentItem, so it is a pager position; the
        // click handlers convert it to a real index for currentPage.
        int to = productPagerAdapter.getPageIndex(pageType);
        viewPager.setCurrentItem(to);
    }

    @Override
    public void onPause() {
        super.onPause();
        // System.gc() only asks the runtime to collect; it gives no guarantee.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the pages and reselects the tab for currentPage, so a resumed fragment shows
        // the tab that matches the pager.
        if (productPagerAdapter != null) {
            productPagerAdapter.update();
            changeSelectedTab(productPagerAdapter.getPageType(currentPage));
        } else {
            changeSelectedTab(ProductPagerAdapter.PageType.OVERVIEW);
        }

    }

    /**
     * Display.getSize is missing on older platforms, where calling it throws NoSuchMethodError;
     * the fallback reads the older getWidth and getHeight.
     */
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError e) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    public void changeSelectedTab(ProductPagerAdapter.PageType pageType) {
        // tab is the fixed index passed to horizontalScroll. An unhandled page type returns before
        // any scroll and leaves every tab deselected.
        int tab = 0;
        //  Deselect all
        overviewBtn.setSelected(false);
        featureBtn.setSelected(false);
        descriptionBtn.setSelected(false);
        availabilityBtn.setSelected(false);
        relatedBtn.setSelected(false);
        otherBtn.setSelected(false);


        switch (pageType) {
            case OVERVIEW:
                overviewBtn.setSelected(true);
                tab = 0;
                break;
            case SHOPS:
                availabilityBtn.setSelected(true);
                tab = 3;
                break;
            case OTHER_ITEMS:
                otherBtn.setSelected(true);
                tab = 5;
                break;
            case RELATED_ITEMS:
                relatedBtn.setSelected(true);
                tab = 4;
                break;
            case FEATURE:
                featureBtn.setSelected(true);
                tab = 1;
                break;
            case DESCRIPTION:
                descriptionBtn.setSelected(true);
                tab = 2;
                break;
            default:
                return;
        }
        // A width of 0 means the strip has not been laid out yet, for example on a first onResume,
        // so the scroll is handed to scrollToDelay instead.
        if (horizontalScroll.getWidth() == 0) {
            horizontalScroll.scrollToDelay(tab);
        } else {
            horizontalScroll.scrollToTab(tab);
        }

    }



    // BUTTONS

    private void doAddToCart() {
        // Adds this fragment's own item; the public overload also takes whichever item it is
        // given.
        doAddToCart(shopItem);
    }

    @Override
    public void doAddToCart(ShopItem shopItem) {
        // Adds to the application-wide cart, then logs the item's resulting count in that cart.
        getApplication().getCart().addItem(shopItem);
        getDashboardActivity().onEvent("product_add_to_cart", "product_id", shopItem.id, "result_count", "" + getApplication().getCart().getItemCount(shopItem.id));
    }


    public void updateFavorite() {
        // Copies the storage state onto the button's selected flag. It runs from bindUi and from
        // the favourites listener.
        if (getApplication().getProfileStorage().isFavourite(shopItem)) {
            favoriteBtn.setSelected(true);
        } else {
            favoriteBtn.setSelected(false);
        }
    }


    @Override
    public void doFavourite() {
        // Toggles the stored state and logs the matching event. The button is not set here;
        // updateFavorite sets it when it runs.
        if (getApplication().getProfileStorage().isFavourite(shopItem)) {
            getApplication().getProfileStorage().removeFavourite(shopItem);
            getDashboardActivity().onEvent("favourite_remove", "product_id", productId);
        } else {
            getApplication().getProfileStorage().addFavourite(shopItem);
            getDashboardActivity().onEvent("favourite_add", "product_id", productId);
        }
    }

    private void doCreditRegistration() {
        // Credit registration gets a new cart holding only this item, separate from the
        // application's cart.
        ShoppingCart cart = new ShoppingCart();
        cart.addItem(shopItem);
        getDashboardActivity().doOpenCreditRegistration(cart);
    }

    /**
     * Used only by logTime, which writes the message and the current time in milliseconds to the
     * debug log.
     */
    Time time = new Time();
    private void logTime(String msg) {
        time.setToNow();
        Log.d("TIME", msg + " " + time.toMillis(true));
    }

    /** Moves the footer horizontally; before API 11 only toggles its visibility. */
    private void footerSetX(int X) {
        // On older platforms, any non-zero X hides the footer. For example, X 780 during a swipe
        // hides it and X 0 shows it, so a slide becomes an on/off switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            footer.setX(X);
        } else{
            if(X !=0){
                footer.setVisibility(View.GONE);
            } else {
                footer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Filled on the first onPageScrolled call. favouritesListener is kept so that onDestroy can
     * remove the same instance.
     */
    private Point displaySize;
    private  IFavouritesListener favouritesListener;

}
