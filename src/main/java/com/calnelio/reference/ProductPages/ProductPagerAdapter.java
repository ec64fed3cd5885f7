/*
 * Feeds a ViewPager with a product's pages on an endless loop. The page list built from the has*
 * flags sets the order, update() builds the overview for the current item, and the other pages are
 * created lazily as the pager asks for them. Each pager position is turned into a real index, then
 * a PageType, then a cached view. Because positions n apart reuse one view, a map from view to
 * position decides which pager item owns it now. Call setShopItem and the flag setters, then
 * updateSetPages and update; destroy releases everything.
 */
package com.calnelio.reference.ProductPages;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelio.framework.shop.data.Characteristic;
import com.calnelio.framework.shop.data.CharacteristicsGroup;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Circular pager of a product's pages. Pager position BASE shows page 0, and every position maps
 * to a real page index through getRealPosition. The count stays 0 until update() has an item.
 */
public class ProductPagerAdapter extends PagerAdapter implements PagerDataSetChanged {
    public enum PageType {OVERVIEW, FEATURE, DESCRIPTION, SHOPS, RELATED_ITEMS, OTHER_ITEMS}

    /**
     * ProductFragment adds it to a real page index.
     */
    public static final int BASE = 5000;

    private final Context context;
    private ShopItem shopItem;
    private ChangeCartListener changeCartListener;

    private boolean hasFeaturePage = false;
    private boolean hasDescriptionPage = false;
    private boolean hasRelatedPage = false;
    private boolean hasOtherPage = false;
    /**
     * Page order, rebuilt only by buildPages, so the has* setters change nothing until
     * updateSetPages runs; its size n is the loop's period and is at least 2, since OVERVIEW and
     * SHOPS are always in it.
     */
    private ArrayList<PageType> pages = new ArrayList<PageType>();
    /**
     * False until update() has an item; getCount reports 0 while it is false, so the pager never
     * asks for a view before the overview exists.
     */
    private boolean ready = false;

    /**
     * The product id the pages below were built for.
     */
    private String builtForId;
    /**
     * Lazily built pages, kept while the product id stays the same and released together by
     * dropPages.
     */
    private OverviewFragment overview;
    private AvailabilityPage availabilityPage;
    private RelatedItemsPage relatedItemsPage;
    private OtherItemsPage otherItemsPage;
    private View featureView;
    private View descriptionView;

    /**
     * The pager position each view was last put at. Positions n apart show the same view, so a
     * view is removed only for the position that holds it.
     */
    private final HashMap<View, Integer> positions = new HashMap<View, Integer>();

    public ProductPagerAdapter(Context context) {
        this.context = context;
        // All flags are still false here, so the first list is just OVERVIEW and SHOPS.
        buildPages();
    }

    public void setShopItem(ShopItem shopItem) {
        this.shopItem = shopItem;
    }

    public void setProductId(String productId) {
    }

    public void setHasFeaturePage(boolean hasFeaturePage) {
        this.hasFeaturePage = hasFeaturePage;
    }

    public void setHasDescriptionPage(boolean hasDescriptionPage) {
        this.hasDescriptionPage = hasDescriptionPage;
    }

    public void setHasRelatedPage(boolean hasRelatedPage) {
        this.hasRelatedPage = hasRelatedPage;
    }

    public void setHasOtherPage(boolean hasOtherPage) {
        this.hasOtherPage = hasOtherPage;
    }

    public void setChangeCartListener(ChangeCartListener changeCartListener) {
        this.changeCartListener = changeCartListener;
        // Pages already built get the new listener here; pages built later read it from the field
        // in update and getPageView.
        if (overview != null) {
            overview.setChangeCartListener(changeCartListener);
        }
        if (relatedItemsPage != null) {
            relatedItemsPage.setChangeCartListener(changeCartListener);
        }
        if (otherItemsPage != null) {
            otherItemsPage.setChangeCartListener(changeCartListener);
        }
    }

    /**
     * Builds the overview at once (its listeners need its widgets); the other pages are built
     * when first shown, on the UI thread, because their constructors start loads.
     */
    public void update() {
        if (shopItem == null) {
            ready = false;
            notifyDataSetChanged();
            return;
        }
        // Rebuilds only when there is no overview or the item's id changed; the same id keeps
        // every built page and only calls bindUi again.
        if (overview == null || !shopItem.id.equals(builtForId)) {
            // Dropping first releases the old overview's subscriptions and the cached views of the
            // previous product.
            dropPages();
            overview = new OverviewFragment(shopItem, context);
            overview.setPagerDataSetChanged(this);
            overview.setChangeCartListener(changeCartListener);
            overview.onCreateView();
            builtForId = shopItem.id;
        }
        overview.bindUi();
        ready = true;
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and
        // re-instantiate every shown item.
        notifyDataSetChanged();
    }

    public void updateSetPages() {
        buildPages();
        notifyDataSetChanged();
    }

    /**
     * Unsubscribes the overview from the cart and favourites and drops every page.
     */
    public void destroy() {
        dropPages();
        ready = false;
    }

    private void dropPages() {
        if (overview != null) {
            overview.destroy();
        }
        overview = null;
        availabilityPage = null;
        relatedItemsPage = null;
        otherItemsPage = null;
        featureView = null;
        descriptionView = null;
        builtForId = null;
        // Cleared so the map no longer holds the dropped views and none of them can still count as
        // held by a position.
        positions.clear();
    }

    private void buildPages() {
        pages = new ArrayList<PageType>();
        pages.add(PageType.OVERVIEW);
        if (hasFeaturePage) {
            pages.add(PageType.FEATURE);
        }
        if (hasDescriptionPage) {
            pages.add(PageType.DESCRIPTION);
        }
        // SHOPS always follows the optional feature and description pages.
        pages.add(PageType.SHOPS);
        if (hasRelatedPage) {
            pages.add(PageType.RELATED_ITEMS);
        }
        if (hasOtherPage) {
            pages.add(PageType.OTHER_ITEMS);
        }
    }

    /**
     * An absolute pager position. An absent type gives the overview's.
     */
    public int getPageIndex(PageType type) {
        // With pages OVERVIEW, SHOPS, RELATED_ITEMS, RELATED_ITEMS gives 5002, while FEATURE is
        // absent, so indexOf gives -1 and the result is 5000.
        return BASE + Math.max(0, pages.indexOf(type));
    }

    public int getRealPosition(int position) {
        int n = pages.size();
        // The second modulo keeps positions below BASE in 0..n-1: with n = 3, position 4998 gives
        // -2 % 3 = -2, then (-2 + 3) % 3 = 1.
        return ((position - BASE) % n + n) % n;
    }

    public int getNextPageIndex(int real) {
        // Takes and returns real indexes, not pager positions: with n = 3, real 2 wraps to 0.
        return (real + 1) % pages.size();
    }

    public int getPreviousPageIndex(int real) {
        // Adding n before the modulo keeps real 0 from going negative: with n = 3 it gives 2.
        return (real - 1 + pages.size()) % pages.size();
    }

    public PageType getPageType(int real) {
        int n = pages.size();
        // Normalised the same way as getRealPosition, so a negative or too large index still picks
        // a page.
        return pages.get((real % n + n) % n);
    }

    @Override
    public int getCount() {
        // 10000 positions leave BASE in the middle, so the user can swipe thousands of pages
        // either way before reaching an end.
        return ready ? 2 * BASE : 0;
    }

    /**
     * A page's view at one pager position. The pager lays a view out at the position that holds
     * it, so a view taken by another position no longer counts as this one's.
     */
    private class Item {
        final View view;
        final int position;

        Item(View view, int position) {
            this.view = view;
            this.position = position;
        }

        boolean holdsView() {
            Integer at = positions.get(view);
            return at != null && at == position;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position to real index to type to cached view; if that view is shown at another
        // position, attach takes it away from there.
        View view = getPageView(getPageType(getRealPosition(position)));
        attach(container, view, position);
        return new Item(view, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Item item = (Item) object;
        // Removes the view only if this item still owns it or nobody does; if a newer position
        // took the view, removing it would blank that page.
        if (item.view.getParent() == container && (positions.get(item.view) == null || item.holdsView())) {
            container.removeView(item.view);
            positions.remove(item.view);
        }
    }

    /**
     * Puts the current page back if another position took its view away.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // With n = 2, positions 5000 and 5002 share the overview view; if 5002 was attached last
        // and the user settles on 5000, the view is moved back to 5000.
        if (object != null && (((Item) object).view.getParent() != container || !((Item) object).holdsView())) {
            attach(container, ((Item) object).view, position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The holdsView check keeps one view from matching two live items at once.
        return ((Item) object).view == view && ((Item) object).holdsView();
    }

    /**
     * Pages show new data only when rebuilt, so every change rebuilds them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private void attach(ViewGroup container, View view, int position) {
        // A view can have only one parent and addView throws if it still has one, so it is first
        // detached from wherever it is.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        // The last attach wins: this position becomes the owner that destroyItem and holdsView
        // check.
        positions.put(view, position);
    }

    /**
     * The list pages' onCreateView runs on every call: it re-attaches their list adapters and
     * restarts an empty or failed load.
     */
    private View getPageView(PageType type) {
        switch (type) {
            case FEATURE:
                if (featureView == null) {
                    featureView = createFeatureView();
                }
                return featureView;
            case DESCRIPTION:
                if (descriptionView == null) {
                    descriptionView = createDescriptionView();
                }
                return descriptionView;
            case SHOPS:
                if (availabilityPage == null) {
                    availabilityPage = new AvailabilityPage(shopItem, context);
                }
                return availabilityPage.onCreateView();
            case RELATED_ITEMS:
                if (relatedItemsPage == null) {
                    relatedItemsPage = new RelatedItemsPage(shopItem, context);
                    relatedItemsPage.setChangeCartListener(changeCartListener);
                }
                return relatedItemsPage.onCreateView();
            case OTHER_ITEMS:
                if (otherItemsPage == null) {
                    otherItemsPage = new OtherItemsPage(shopItem, context);
                    otherItemsPage.setChangeCartListener(changeCartListener);
                }
                return otherItemsPage.onCreateView();
            default:
                // This default branch covers OVERVIEW; the overview exists here because getCount
                // stays 0 until update() has built it.
                if (!overview.isCreatedView()) {
                    overview.onCreateView();
                }
                overview.bindUi();
                return overview.getView();
        }
    }

    /**
     * One feature_item row per characteristic, group after group.
     */
    private View createFeatureView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View res = inflater.inflate(R.layout.product_features, null);
        res.setTag(PageType.FEATURE);
        ViewGroup table = (ViewGroup) res.findViewById(R.id.feature_table);
        // Without characteristics the table stays empty rather than failing.
        if (shopItem.characteristics != null) {
            for (CharacteristicsGroup group : shopItem.characteristics) {
                for (Characteristic characteristic : group.getCharacteristics()) {
                    // Inflating against the table with attachToRoot false gives the row the
                    // table's layout params without adding it yet.
                    View row = inflater.inflate(R.layout.feature_item, table, false);
                    ((TextView) row.findViewById(R.id.feature_key)).setText(characteristic.getName());
                    ((TextView) row.findViewById(R.id.feature_value)).setText(characteristic.getValue());
                    table.addView(row);
                }
            }
        }
        return res;
    }

    /**
     * The description extra is HTML.
     */
    private View createDescriptionView() {
        // A missing description extra falls back to the default given below.
        View res = LayoutInflater.from(context).inflate(R.layout.product_description, null);
        res.setTag(PageType.DESCRIPTION);
        ((TextView) res.findViewById(R.id.product_description_text)).setText(
                Html.fromHtml(shopItem.getExtraString("description", "")));
        return res;
    }
}
