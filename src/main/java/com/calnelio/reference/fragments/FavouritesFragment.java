/*
 * Lists the products that profile storage keeps as favourites and opens a product page when one is
 * tapped. onCreateView builds the list with an adapter that reads the favourites field. onResume
 * reloads that field from storage and invalidates the adapter, so the list shows changes made
 * elsewhere whenever the fragment returns. An empty result swaps the list for a hint.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;

public class FavouritesFragment extends BasicContentFragment {
    /**
     * Starts as an empty array, so the adapter reports zero rows until the first onResume.
     */
    private ShopItem[] favourites = new ShopItem[0];
    private ListView productsView;
    private View hintView;
    private BaseAdapter favouritesAdapter;

    public FavouritesFragment() {
    }

    @Override
    protected String getTitle() {
        return "Отложенные товары";
    }

    @Override
    public void onResume() {
        super.onResume();
        favourites = getApplication().getProfileStorage().getFavourites();
        // Called after replacing the array, so the ListView queries the count and rows again
        // instead of showing stale ones.
        favouritesAdapter.notifyDataSetInvalidated();
        if (favourites.length == 0) {
            hintView.setVisibility(View.VISIBLE);
            productsView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.GONE);
            productsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDashboardActivity().onEvent("favourite_view");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_favourites, container, false);
        hintView = res.findViewById(R.id.hintText);
        productsView = (ListView) res.findViewById(R.id.products);
        // Non-selectable header used as top padding of the list
        TextView paddingView = new TextView(getActivity());
        // 4 dp converted to pixels, e.g. a density of 2.0 gives 8 px.
        paddingView.setHeight((int) (4 * getActivity().getResources().getDisplayMetrics().density));
        // Passing false for isSelectable keeps the header from being clicked. The header takes
        // list position 0, so adapter positions are shifted by one.
        productsView.addHeaderView(paddingView, null, false);
        favouritesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return favourites.length;
            }

            @Override
            public ShopItem getItem(int i) {
                return favourites[i];
            }

            @Override
            public long getItemId(int i) {
                // Every row reports id 0, so the click handler relies on position, not id.
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row is reused when the ListView supplies one, and a new row is
                // inflated only when it doesn't.
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.item_product, null);
                }
                ShopItem item = getItem(i);
                ((TextView) view.findViewById(R.id.title)).setText(item.title);
                ((TextView) view.findViewById(R.id.cost)).setText(getApplication().formatCurrency(item.cost.getRawCost()));
                ((TextView) view.findViewById(R.id.vendor)).setText(item.getExtraString("vendor", ""));
                // An item without an icon URL shows the placeholder drawable instead of a loaded
                // rounded image.
                if (item.icon.getUrl() != null) {
                    ((WebImageView) view.findViewById(R.id.icon)).setRoundedUrl(item.icon.getUrl());
                } else {
                    ((WebImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.web_image_view_nothing);
                }
                return view;
            }
        };
        productsView.setAdapter(favouritesAdapter);
        productsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition on the ListView accounts for the header row, so position i
                // maps to the right product without subtracting one.
                getDashboardActivity().onEvent("open_from_favourite", "product_id", ((ShopItem) adapterView.getItemAtPosition(i)).id);
                ((MainDashboardActivity) getActivity()).doOpenProduct(((ShopItem) adapterView.getItemAtPosition(i)).id);
            }
        });
        return res;
    }
}
