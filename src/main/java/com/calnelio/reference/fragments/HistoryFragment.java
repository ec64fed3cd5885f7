/*
 * Shows past orders newest first and opens an order's details when one is tapped. onCreateView
 * only finds the views and adds a padding header. Each onResume fetches the history, sorts it,
 * toggles the hint and installs a fresh adapter and click listener over the sorted array. Each row
 * shows the order number, a relative time formatted for "ru", the total cost, the delivery title
 * and a strip of item icons built in code.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.text.DurationFormatters;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.storage.OrderDescription;

import java.util.Arrays;
import java.util.Comparator;

public class HistoryFragment extends BasicContentFragment {
    private ListView ordersView;
    private View hintView;

    public HistoryFragment() {
    }

    @Override
    protected String getTitle() {
        return "История заказов";
    }

    @Override
    public void onStart() {
        super.onStart();
        getDashboardActivity().onEvent("view_history");
    }

    @Override
    public void onResume() {
        super.onResume();
        final OrderDescription[] descriptions = getApplication().getOrderHistory();
        Arrays.sort(descriptions, new Comparator<OrderDescription>() {
            @Override
            public int compare(OrderDescription orderDescription, OrderDescription orderDescription2) {
                // Negates the time difference so later orders sort first: with times 100 and 200
                // the result is 100, which places the order at 100 after the one at 200.
                return -(orderDescription.getOrderTime() - orderDescription2.getOrderTime());
            }
        });
        // Only the hint's visibility changes here. The list itself is left visible.
        if (descriptions.length == 0) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
        // A new adapter over this resume's sorted array replaces the previous one, so the list
        // always matches the latest fetch.
        ordersView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return descriptions.length;
            }

            @Override
            public OrderDescription getItem(int i) {
                return descriptions[i];
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null)
                    view = View.inflate(getActivity(), R.layout.item_order, null);
                OrderDescription description = getItem(i);
                ((TextView) view.findViewById(R.id.orderValue)).setText(description.getOrderNumber());
                ((TextView) view.findViewById(R.id.orderTime)).setText(DurationFormatters.formatHumanReadableTimeAgo(description.getOrderTime(), "ru"));
                ((TextView) view.findViewById(R.id.costValue)).setText(getApplication().formatCurrency(description.getDeliveryDescription().getTotalCost()));
                ((TextView) view.findViewById(R.id.deliveryValue)).setText(description.getDeliveryDescription().getTitle());
                LinearLayout imageContainer = ((LinearLayout) view.findViewById(R.id.imagesContainer));
                // Recycled rows still hold icons from the order they showed before, so the strip
                // is cleared before icons are added.
                imageContainer.removeAllViews();
                // Screen density, used to turn the dp sizes below into pixels.
                final float scale = getResources().getDisplayMetrics().density;
                for (int j = 0; j < description.getItems().length; j++) {
                    final WebImageView imageView = new WebImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setRoundedUrl(description.getItems()[j].item.icon.getUrl());
                    // Each icon is a 50 dp square with 4 dp side margins, e.g. at density 2.0 that
                    // is 100×100 px with 8 px on each side.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (50 * scale), (int) (50 * scale));
                    params.setMargins((int) (4 * scale), 0, (int) (4 * scale), 0);
                    imageView.setLayoutParams(params);
                    imageContainer.addView(imageView);
                }
                return view;
            }
        });
        // getItemAtPosition accounts for the header row, so the tapped position maps directly to
        // its OrderDescription.
        ordersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainDashboardActivity) getActivity()).doOpenViewOrder((OrderDescription) adapterView.getItemAtPosition(i));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_history, container, false);
        hintView = res.findViewById(R.id.hintText);
        ordersView = (ListView) res.findViewById(R.id.orders);
        // Non-selectable header used as top padding of the list
        TextView paddingView = new TextView(getActivity());
        paddingView.setHeight((int) (4 * getActivity().getResources().getDisplayMetrics().density));
        // A non-selectable 4 dp header that pads the top of the list and takes position 0.
        ordersView.addHeaderView(paddingView, null, false);
        return res;
    }
}
