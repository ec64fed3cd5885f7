/*
 * Shows a saved order in detail. The caller supplies the OrderDescription through setDescription
 * before the fragment starts, and onCreateView looks up the views. Each onStart fills them from
 * the description: date, total, item count, delivery type and cost, the text fields entered for
 * the order, and one row per ordered item that opens its product when tapped.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.shop.data.CartItem;
import com.calnelio.framework.shop.data.DeliverFormField;
import com.calnelio.framework.text.DurationFormatters;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.storage.OrderDescription;

public class ViewOrderFragment extends BasicContentFragment {

	@Override
	protected String getTitle() {
		// The title includes the order number only once a description has been set.
		return description != null ? "Заказ: " + description.getOrderNumber() : "Заказ";
	}

	private OrderDescription description;

	public OrderDescription getDescription() {
		return description;
	}

	public void setDescription(OrderDescription description) {
		this.description = description;
	}


	@Override
	public boolean isHasSearch() {
		return false;
	}

	private TextView orderDateView;
	private TextView orderTotalView;
	private TextView orderItemsCountView;
	private TextView orderDeliveryTypeView;
	private TextView orderDeliveryCostView;
	private TextView orderDeliveryCostTitleView;
	private LinearLayout orderInfoLayout;
	private LinearLayout orderItemsLayout;

	@Override
	public void onStart() {
		super.onStart();

		// Logs the view event and repopulates every view on each start; description must be set
		// before this runs.
		getDashboardActivity().onEvent("view_history_item");
		// The order time is rendered relative to now, using the "ru" language argument.
		orderDateView.setText(DurationFormatters.formatHumanReadableTimeAgo(description.getOrderTime(), "ru"));
		orderTotalView.setText(getApplication().formatCurrency(description.getDeliveryDescription().getTotalCost()));
		int count = 0;
		// The count is the total number of units, not of lines: items with counts 2 and 3 give 5.
		for (CartItem item: description.getItems()) {
			count += item.count;
		}
		orderItemsCountView.setText("" + count);
		orderDeliveryTypeView.setText(description.getDeliveryDescription().getTitle());
		String deliveryCostString = description.getDeliveryDescription().getDeliveryCostString();
		// A ready-made cost string from the delivery description takes priority; only without one
		// is the numeric delivery cost formatted as currency.
		if (deliveryCostString != null) {
			orderDeliveryCostView.setText(deliveryCostString);
		} else {
			orderDeliveryCostView.setText(getApplication().formatCurrency(description.getDeliveryDescription().getDeliveryCost()));
		}
		// The visibility flag hides the cost together with its title label.
		if (description.getDeliveryDescription().getDeliveryCostVisibility()) {
			orderDeliveryCostView.setVisibility(View.VISIBLE);
			orderDeliveryCostTitleView.setVisibility(View.VISIBLE);
		} else {
			orderDeliveryCostView.setVisibility(View.GONE);
			orderDeliveryCostTitleView.setVisibility(View.GONE);
		}

// view order fields
		orderInfoLayout.removeAllViews();
		// The container is emptied first so repeated starts do not stack duplicate rows. Static
		// fields come before delivery fields, only TEXT fields are shown, and each value is looked
		// up in the order data by the field's id.
		for (int i = 0; i < description.getStaticFields().length; i++) {
			DeliverFormField field = description.getStaticFields()[i];
			if (field.getType() == DeliverFormField.FieldType.TEXT) {
				View view = View.inflate(getActivity(), R.layout.order_field_text_view, null);
				((TextView) view.findViewById(R.id.title)).setText(field.getTitle() + ": ");
				((TextView) view.findViewById(R.id.field)).setText(description.getOrderData().getValue(field.getId()));
				orderInfoLayout.addView(view);
			}
		}
		// Delivery-specific fields are walked by index through the delivery description.
		for (int i = 0; i < description.getDeliveryDescription().getFieldsCount(); i++) {
			DeliverFormField field = description.getDeliveryDescription().getFieldAt(i);
			if (field.getType() == DeliverFormField.FieldType.TEXT) {
				View view = View.inflate(getActivity(), R.layout.order_field_text_view, null);
				((TextView) view.findViewById(R.id.title)).setText(field.getTitle() + ": ");
				((TextView) view.findViewById(R.id.field)).setText(description.getOrderData().getValue(field.getId()));
				orderInfoLayout.addView(view);
			}
		}

		// Emptied for the same reason before one row is added per cart item.
		orderItemsLayout.removeAllViews();

		for (final CartItem cartItem: description.getItems()) {
			View view = View.inflate(getActivity(), R.layout.item_product, null);

			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			((TextView) view.findViewById(R.id.title)).setText(cartItem.item.title);
			// Any count other than 1, zero included, shows as the count times the unit price, for
			// example "3 x " followed by the formatted price; a count of 1 shows just the price.
			if (cartItem.count != 1) {
				((TextView) view.findViewById(R.id.cost)).setText(cartItem.count + " x " + getApplication().formatCurrency(cartItem.item.cost.getRawCost()));
			} else {
				((TextView) view.findViewById(R.id.cost)).setText(getApplication().formatCurrency(cartItem.item.cost.getRawCost()));
			}
			((TextView) view.findViewById(R.id.vendor)).setText(cartItem.item.getExtraString("vendor", ""));
			// Items without an icon URL get the placeholder drawable instead of a rounded web
			// image.
			if (cartItem.item.icon.getUrl() != null) {
				((WebImageView) view.findViewById(R.id.icon)).setRoundedUrl(cartItem.item.icon.getUrl());
			} else {
				((WebImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.web_image_view_nothing);
			}
			// Tapping a row asks the dashboard activity to open that product by its id.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainDashboardActivity) getActivity()).doOpenProduct(cartItem.item.id);
				}
			});
			orderItemsLayout.addView(view);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_view_order, container, false);

		orderDateView = (TextView) res.findViewById(R.id.orderDate);
		orderTotalView = (TextView) res.findViewById(R.id.orderTotal);
		orderItemsCountView = (TextView) res.findViewById(R.id.orderItemsCount);
		orderDeliveryTypeView = (TextView) res.findViewById(R.id.orderDeliveryType);
		orderDeliveryCostView = (TextView) res.findViewById(R.id.orderDeliveryCost);
		orderDeliveryCostTitleView = (TextView) res.findViewById(R.id.orderDeliveryCostTitle);
		orderInfoLayout = (LinearLayout) res.findViewById(R.id.deliveryInfo);
		orderItemsLayout = (LinearLayout) res.findViewById(R.id.orderItems);

		return res;
	}
}
