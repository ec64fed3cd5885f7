/*
 * Builds the related-items page for one product. A background load fetches related categories and
 * items for the product id, and a list shows each category header followed by its first matching
 * item. The constructor starts the first load at once, and that task's onPreExecute runs
 * synchronously inside execute on the calling thread and inflates the page, which is why
 * onCreateView can use view straight away. onCreateView attaches a single reused adapter over
 * relatedItems and reloads when the last result had no categories or no items, and onPostExecute
 * swaps in the new result and refreshes the list. Buy taps go to the ChangeCartListener, all other
 * taps to the dashboard activity.
 */
package com.calnelio.reference.ProductPages;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.shop.data.SearchResult;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.ReferenceApplication;

public class RelatedItemsPage {
    private ShopItem shopItem;
    private MainDashboardActivity context;
    private ListView relatedListView;
    private BaseAdapter relatedAdapter;
    private RelatedItemsLoad relatedItemsLoad = new RelatedItemsLoad();
    /**
     * Starts empty, so the adapter reports zero rows until a load has finished.
     */
    private SearchResult relatedItems = new SearchResult(new ShopItem[0], new ShopCategory[0]);
    private ChangeCartListener changeCartListener;
    private View view;
    private String productId;
    private boolean isCreatedView = false;

    public RelatedItemsPage(ShopItem shopItem, Context context) {
        this.shopItem = shopItem;
        this.context = (MainDashboardActivity) context;
        // The id is copied once and used both for loading and for the logged events.
        this.productId = shopItem.id;
        relatedItemsLoad.execute();
    }

    public View getView() {
        return view;
    }

    public void setChangeCartListener(ChangeCartListener changeCartListener) {
        this.changeCartListener = changeCartListener;
    }

    private View createItemProductCategory(ShopCategory shopCategory) {
        // Header row for a category; the itemCount extra appears in parentheses, so 5 gives "(5)"
        // and a missing extra gives "(0)".
        View cView = View.inflate(context,R.layout.item_product_category,null);
        ((TextView)cView.findViewById(R.id.title)).setText(shopCategory.title);
        ((TextView)cView.findViewById(R.id.itemsCount)).
                setText("(" + shopCategory.getExtraInteger("itemCount", 0) + ")");
        return cView;
    }

    private View createItemProductProduct(final ShopItem si) {
        View view = View.inflate(context, R.layout.item_product_product, null);
        ReferenceApplication application = (ReferenceApplication)context.getApplication();
        ((TextView)view.findViewById(R.id.title)).setText(si.title);
        ((TextView)view.findViewById(R.id.cost)).setText(application.formatCurrency(si.cost.getRawCost()));
        ((TextView)view.findViewById(R.id.vendor)).setText(si.getExtraString("vendor", ""));
        ((WebImageView)view.findViewById(R.id.icon)).
                setWaitingImage(context.getResources().getDrawable(R.drawable.clock));
        // A null icon URL shows a placeholder drawable instead of loading a rounded image.
        if(si.icon.getUrl()!=null){
            ((WebImageView)view.findViewById(R.id.icon)).setRoundedUrl(si.icon.getUrl());
        } else {
            ((WebImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.web_image_view_nothing);
        }

        // Tapping the buy area adds just this item through the ChangeCartListener, if one is set.
        view.findViewById(R.id.product_tab_content_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeCartListener != null) {
                    changeCartListener.doAddToCart(si);
                }
            }
        });

        // Tapping elsewhere on the row logs a view event with the item id, then opens that
        // product.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onEvent("view_from_search", "product_id", si.id);
                context.doOpenProduct(si.id);
            }
        });

        return view;
    }

    public boolean isCreatedView(){
        return isCreatedView;
    }

    public View onCreateView() {
        relatedListView = (ListView) view.findViewById(R.id.product_related_list);
        // The adapter is created once and reused by later calls; it reads relatedItems each time,
        // so it shows a new result after notifyDataSetChanged.
        if (relatedAdapter == null) {
            relatedAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return relatedItems.getCategories().length;
                }

                @Override
                public Object getItem(int i) {
                    return relatedItems.getCategories()[i];
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // Every call builds a fresh row and ignores the recycled view it is given.
                    final ShopCategory sc = relatedItems.getCategories()[i];
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    View cView = createItemProductCategory(sc);
                    cView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Logs the tap, then opens the category scoped to this product's id.
                            context.onEvent("open_virtual_category", "category_id", sc.id,
                                    "product_id", productId);
                            context.doOpenCategory(sc.id, productId);
                        }
                    });
                    ll.addView(cView);
                    // only the first item of the category is shown under its header
                    for (ShopItem si : relatedItems.getItems()) {
                        // Items are matched to the row's category by their categoryId extra.
                        String categoryId = si.getExtraString("categoryId");
                        if (categoryId.equals(sc.id)) {
                            ll.addView(createItemProductProduct(si));
                            break;
                        }
                    }
                    return ll;
                }
            };
        }
        relatedListView.setAdapter(relatedAdapter);

        // An AsyncTask can run only once, so a finished task is replaced by a new instance, while
        // a running one is left to finish. A new task keeps view, whose list holds the adapter.
        if (relatedItems.getCategories().length == 0 || relatedItems.getItems().length == 0) {
            if (relatedItemsLoad.getStatus().equals(AsyncTask.Status.PENDING)) {
                relatedItemsLoad.execute();
            } else if (relatedItemsLoad.getStatus().equals(AsyncTask.Status.FINISHED)){
                relatedItemsLoad = new RelatedItemsLoad();
                relatedItemsLoad.execute();
            }
        }

        isCreatedView = true;

        return view;
    }

    private class RelatedItemsLoad extends AsyncTask<String, Void, SearchResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (view == null) {
                LayoutInflater inflater =
                        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.product_related, null);
                view.setTag(ProductPagerAdapter.PageType.RELATED_ITEMS);
            }
            // The progress indicator is shown at the start of every load, including reloads.
            view.findViewById(R.id.related_progress).setVisibility(View.VISIBLE);
            relatedListView = (ListView) view.findViewById(R.id.product_related_list);
        }

        @Override
        protected SearchResult doInBackground(String... strings) {
            SearchResult result;
            try {
                ReferenceApplication application = (ReferenceApplication)context.getApplication();
                // Runs on a background thread, so the network or executor call does not block the
                // UI.
                result = application.getExecutor().loadRelatedItems(productId);
            } catch (ExecutingException e) {
                e.printStackTrace();
                // On failure the result is empty, so the list shows no rows, and the next
                // onCreateView sees the empty arrays and starts another load.
                result = new SearchResult(new ShopItem[0], new ShopCategory[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            super.onPostExecute(searchResult);

            // Stored on the UI thread, and the list is told.
            relatedItems = searchResult;
            if (relatedAdapter != null) {
                relatedAdapter.notifyDataSetChanged();
            }

            // Hidden after both a successful and a failed load, because the failure path still
            // returns a result.
            view.findViewById(R.id.related_progress).setVisibility(View.GONE);
        }
    }

}
