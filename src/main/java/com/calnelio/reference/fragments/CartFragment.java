/*
 * Shows the cart held by the application and lets the user add, decrement or delete items.
 * updateCart rebuilds the whole item list from the cart. It runs on every resume and again after
 * each change a row button makes. The views it touches are found in onCreateView, which must run
 * before onResume calls it. The total decides whether the credit button is visible. An empty cart
 * hides the list container, shows a hint and disables the buy button. Analytics events are sent on
 * start and on each row button press.
 */
package com.calnelio.reference.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;

public class CartFragment extends BasicContentFragment {
    /**
     * Compared with getItemsCost(): a total of 2999 hides the credit button and 3000 shows it.
     */
    private static final int MIN_SUM_OF_CREDIT = 3000;

    private LinearLayout cartItemsLayout;
    private TextView costView;
    private Button buyButton;
    private Button inCreditButton;
    private View hintView;
    private View container;

    public CartFragment() {
    }

    @Override
    public boolean isHasSearch() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Корзина";
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCart();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDashboardActivity().onEvent("view_cart",
                "items_count", "" + getApplication().getCart().getItemsCount(),
                "items_cost", "" + getApplication().getCart().getItemsCost());
    }

    private void updateCart() {
        costView.setText(getApplication().formatCurrency(getApplication().getCart().getItemsCost()));
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if (getApplication().getCart().getItemsCost() < MIN_SUM_OF_CREDIT)
            inCreditButton.setVisibility(View.INVISIBLE);
        else
            inCreditButton.setVisibility(View.VISIBLE);
        final CartItem[] items = getApplication().getCart().getItems();
        // Old rows must be removed first, or each refresh would append a second copy of every row.
        cartItemsLayout.removeAllViews();
        // Each handler reads item.count as it was when this row was built. Every handler ends with
        // updateCart, which rebuilds the rows after the change.
        for (final CartItem item : items) {
            // Each row shows the unit cost and a line total of raw cost times count, e.g. 1500 × 3
            // gives 4500. The row is inflated without a parent and attached at the end of the
            // loop.
            View cartItemView = View.inflate(getActivity(), R.layout.item_cart, null);
            ((WebImageView) cartItemView.findViewById(R.id.image)).setUrl(item.item.icon.getUrl());
            ((TextView) cartItemView.findViewById(R.id.title)).setText(item.item.title);
            ((TextView) cartItemView.findViewById(R.id.itemCount)).setText("x" + item.count);
            ((TextView) cartItemView.findViewById(R.id.cost)).setText(getApplication().formatCurrency(item.item.cost.getRawCost()));
            ((TextView) cartItemView.findViewById(R.id.totalCost)).setText(getApplication().formatCurrency(item.item.cost.getRawCost() * item.count));
            cartItemView.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDashboardActivity().onEvent("view_cart_add", "item_id", item.item.id, "old_count", "" + item.count);
                    getApplication().getCart().addItem(item.item);
                    updateCart();
                }
            });
            cartItemView.findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDashboardActivity().onEvent("view_cart_remove", "item_id", item.item.id, "old_count", "" + item.count);
                    // Removing the last unit needs confirmation, and the -1 is applied only on
                    // "Да". A higher count is decremented at once.
                    if (item.count == 1) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Вы уверены, что хотите удалить товар из корзины?")
                                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        getApplication().getCart().addItem(item.item, -1);
                                        updateCart();
                                    }
                                })
                                .setNegativeButton("Нет", null)
                                .show();
                    } else {
                        getApplication().getCart().addItem(item.item, -1);
                        updateCart();
                    }
                }
            });
            cartItemView.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDashboardActivity().onEvent("view_cart_delete", "item_id", item.item.id, "old_count", "" + item.count);
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Вы уверены, что хотите удалить товар из корзины?")
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passes the negated count captured for this row, e.g. a count
                                    // of 4 passes -4 to clear the whole line.
                                    getApplication().getCart().addItem(item.item, -item.count);
                                    updateCart();
                                }
                            })
                            .setNegativeButton("Нет", null)
                            .show();
                }
            });
            cartItemsLayout.addView(cartItemView);
        }
        // Buying is only possible with at least one item in the cart.
        buyButton.setEnabled(items.length != 0);
        if (items.length == 0) {
            container.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_cart, container, false);
        cartItemsLayout = (LinearLayout) res.findViewById(R.id.cartItems);
        costView = (TextView) res.findViewById(R.id.totalCost);
        buyButton = (Button) res.findViewById(R.id.buyButton);
        // The cast requires the host activity to be a MainDashboardActivity.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainDashboardActivity) getActivity()).doOpenOffer();
            }
        });
        inCreditButton = (Button) res.findViewById(R.id.creditButton);
        // The `this.` is required because the onCreateView parameter named container shadows the
        // field.
        this.container = res.findViewById(R.id.container);
        hintView = res.findViewById(R.id.hintText);
        return res;
    }
}
