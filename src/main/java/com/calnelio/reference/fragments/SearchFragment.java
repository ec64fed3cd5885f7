/*
 * Runs a product and category search and shows the outcome in a list, switching between hint,
 * empty, error and progress views. A query given through setQuery is applied in onStart, and
 * doSearch() takes the text from the activity's search field; both hand it to the anonymous
 * Searcher. Its performSearch calls the application executor, limited to categoryId when one is
 * set, and onSearchFinished replaces the shared searchResult that the list adapter reads, with
 * categories first and items after. onPause saves the list's scroll position and onStart restores
 * it. Tapping a row logs an event and opens that product or category in MainDashboardActivity.
 */
package com.calnelio.reference.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.shop.data.SearchResult;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.text.RussianPlurals;
import com.calnelio.framework.util.Searcher;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.CatalogAdapter;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;

public class SearchFragment extends BasicContentFragment {
    private TextView searchButton;
    private EditText searchField;
    private View hintView, emptyView, progressView, errorView;
    private ListView searchResultsList;
    /**
     * Starts empty so that the adapter and the hint check in onCreateView work before any search
     * has returned. Only a non-null search result replaces it.
     */
    private SearchResult searchResult = new SearchResult(new ShopItem[0], new ShopCategory[0]);
    /**
     * Of the Searcher hooks below, only performSearch calls the executor, and it touches no views.
     * The other hooks change views only through runOnUiThread.
     */
    private Searcher<SearchResult> itemSearcher = new Searcher<SearchResult>() {
        @Override
        protected void onSearchStart() {
            // Searcher callbacks may come off the main thread, and Android views may only be
            // changed on the UI thread, so every view update is posted there. A fragment that
            // left its activity meanwhile gets no update.
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    hintView.setVisibility(View.GONE);
                    searchResultsList.setVisibility(View.GONE);
                    // Every other state view is hidden, so only the progress view shows while the
                    // query runs.
                    progressView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected void onSearchStop() {
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the progress view is hidden here. Whichever result, empty or error view
                    // onSearchFinished chose stays as it is.
                    progressView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected SearchResult performSearch(final String query) {
            // Stays null when the executor throws ExecutingException, and onSearchFinished treats
            // null as an error.
            SearchResult result = null;
            try {
                // A categoryId set through setCategoryId limits the search to that category.
                // Without one, the search covers everything.
                if (categoryId != null) {
                    result = getApplication().getExecutor().search(
                            query, categoryId
                    );
                } else {
                    result = getApplication().getExecutor().search(
                            query
                    );
                }
            } catch (ExecutingException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onSearchFinished(final SearchResult data, final String query) {
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Null means the executor call failed. The hint view is left as it was, and
                    // the old searchResult is kept in the adapter while the list is hidden.
                    if (data == null) {
                        emptyView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                        searchResultsList.setVisibility(View.GONE);
                    } else {
                        searchResult = data;
                        // Called after the reference is swapped, so that the ListView re-reads
                        // getCount and its rows from the new result.
                        adapter.notifyDataSetInvalidated();
                        hintView.setVisibility(View.GONE);
                        // For example, 0 categories and 0 items shows emptyView, while 2
                        // categories and 0 items shows the list.
                        if (searchResult.getCategories().length + searchResult.getItems().length == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            searchResultsList.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            searchResultsList.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };
    private BaseAdapter adapter;
    private View focusView;
    /**
     * index and top hold the first visible row and its pixel offset, as saved in onPause. An index
     * of -1 means nothing has been saved, so onStart skips the restore.
     */
    private int index = -1, top = 0;
    /**
     * A one-shot query. onStart runs it and then clears it.
     */
    private String query = null;
    private String categoryId = null;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    protected String getTitle() {
        return "Поиск";
    }

    public void doSearch(String query) {
        itemSearcher.doSearch(query);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (index != -1) {
            searchResultsList.setSelectionFromTop(index, top);
        }
        if (query != null) {
            searchField.setText(query);
            doSearch(query);
            // Cleared so that a later onStart, such as on returning from a product, does not run
            // the same search again.
            query = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // getChildAt(0) is the topmost visible row, and its top is negative when it is partly
            // scrolled off. setSelectionFromTop(index, top) later puts it back at that offset. Any
            // throwable is printed, and the earlier saved values remain.
            index = searchResultsList.getFirstVisiblePosition();
            View v = searchResultsList.getChildAt(0);
            // With no rows shown, the offset falls back to 0.
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The keyboard is closed and focus is moved to a placeholder view so the field gives up its
     * focus. The event is logged and the search is then run with the field's current text.
     */
    protected void doSearch() {
        // Hide
        InputMethodManager imm = (InputMethodManager) SearchFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        // Focus
        focusView.requestFocus();
        // Search
        getDashboardActivity().onEvent("perform_search", "query", searchField.getText().toString());
        doSearch(searchField.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_search, container, false);
        setupUI(res);

        // searchButton and searchField are looked up in the activity's layout, not in res, so they
        // exist only if the hosting activity provides them.
        searchButton = (TextView) getActivity().findViewById(R.id.searchButton);
        searchField = (EditText) getActivity().findViewById(R.id.searchField);
        hintView = res.findViewById(R.id.hintText);
        emptyView = res.findViewById(R.id.emptyText);
        errorView = res.findViewById(R.id.errorText);
        progressView = res.findViewById(R.id.progress);
        focusView = res.findViewById(R.id.dumbView);

        searchResultsList = (ListView) res.findViewById(R.id.searchResults);

        // Flattens searchResult into one list: positions 0 to c-1 are categories and positions
        // from c on are items. For example, 2 categories and 3 items give a count of 5; position 1
        // is categories[1], and position 3 is items[3-2], that is items[1].
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return searchResult.getCategories().length + searchResult.getItems().length;
            }

            @Override
            public Object getItem(int i) {
                return i < searchResult.getCategories().length ? searchResult.getCategories()[i] : searchResult.getItems()[i - searchResult.getCategories().length];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types let the ListView recycle views only within one type. Category
                // rows then reuse item_category views and product rows reuse item_product views.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position < searchResult.getCategories().length ? 0 : 1;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // The view passed in for reuse comes from the same view type as this position, so
                // it already has the ids this branch looks up.
                if (getItem(position) instanceof ShopCategory) {
                    if (view == null) {
                        view = View.inflate(SearchFragment.this.getActivity(), R.layout.item_category, null);
                    }
                    ShopCategory shopCategory = (ShopCategory) getItem(position);
                    ((WebImageView) view.findViewById(R.id.image)).setWaitingImage(getResources().getDrawable(R.drawable.clock));
                    ((WebImageView) view.findViewById(R.id.image)).setRoundedUrl(shopCategory.icon.getUrl());
                    ((TextView) view.findViewById(R.id.title)).setText((shopCategory).title);
                    ((TextView) view.findViewById(R.id.itemsCount)).setText("" + shopCategory.getExtraInteger("itemCount", 0));
                    ((TextView) view.findViewById(R.id.itemsCountTitle)).setText(
                            RussianPlurals.formatPluralsTitle(
                                    CatalogAdapter.productPlurals,
                                    shopCategory.getExtraInteger("itemCount", 0)
                            )
                    );
                } else {
                    if (view == null) {
                        view = View.inflate(SearchFragment.this.getActivity(), R.layout.item_product, null);
                    }
                    ShopItem shopItem = ((ShopItem) getItem(position));
                    ((WebImageView) view.findViewById(R.id.icon)).setWaitingImage(getResources().getDrawable(R.drawable.clock));
                    ((TextView) view.findViewById(R.id.title)).setText(shopItem.title);
                    ((TextView) view.findViewById(R.id.cost)).setText(getApplication().formatCurrency(shopItem.cost.getRawCost()));
                    ((TextView) view.findViewById(R.id.vendor)).setText(shopItem.getExtraString("vendor", ""));
                    // A product without an icon URL gets a placeholder image. Category icons
                    // always go through setRoundedUrl.
                    if (shopItem.icon.getUrl() != null) {
                        ((WebImageView) view.findViewById(R.id.icon)).setRoundedUrl(shopItem.icon.getUrl());
                    } else {
                        ((WebImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.web_image_view_nothing);
                    }
                }
                return view;
            }
        };
        searchResultsList.setAdapter(adapter);
        searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition reads from the adapter's getItem, so the row maps back to a
                // ShopCategory or a ShopItem by position.
                Object item = adapterView.getItemAtPosition(i);
                if (item instanceof ShopItem) {
                    getDashboardActivity().onEvent("view_from_search", "product_id", ((ShopItem) item).id);
                    ((MainDashboardActivity) getActivity()).doOpenProduct(((ShopItem) item).id);
                } else if (item instanceof ShopCategory) {
                    getDashboardActivity().onEvent("view_from_search", "category_id", ((ShopCategory) item).id);
                    ((MainDashboardActivity) getActivity()).doOpenCategory(((ShopCategory) item).id);
                }
            }
        });

        // The hint shows only while no results are held. If the view is recreated after a search
        // that found results, those results stay listed and the hint stays hidden.
        if (searchResult.getCategories().length + searchResult.getItems().length == 0) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);

        return res;
    }

    @Override
    public boolean isHasSearch() {
        return true;
    }
}
