/*
 * Shows the confirmation for a placed order. The caller passes the OrderResponse through
 * setResponse, and the response is kept in the saved-state bundle across recreation. The text
 * views are looked up in onCreateView, and onResume fills them and logs the order as successful.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelio.framework.shop.data.OrderResponse;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.R;

public class SuccessOfferFragment extends BasicContentFragment {


	@Override
	protected String getTitle() {
		return "Успешный заказ";
	}

	private OrderResponse response;

	public OrderResponse getResponse() {
		return response;
	}

	public void setResponse(OrderResponse response) {
		this.response = response;
	}

	private TextView successTextView;
	private TextView orderCostTextView;
	private TextView orderNumberTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the saved response only when the bundle has the key; otherwise a response already
		// given through setResponse is kept.
		if (savedInstanceState != null && savedInstanceState.containsKey("response")) {
			response = (OrderResponse) savedInstanceState.getSerializable("response");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("response", response);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without a response the views keep their layout defaults and no event is logged; with
		// one, the event is logged again on every resume.
		if (response != null) {
			successTextView.setText(response.getOrderText());
			orderCostTextView.setText(getApplication().formatCurrency(response.getOrderCost()));
			orderNumberTextView.setText(response.getOrderId());
			getDashboardActivity().onEvent("success_order", "order_id", response.getOrderId());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_success_offer, container, false);

		successTextView = (TextView) res.findViewById(R.id.successText);
		orderCostTextView = (TextView) res.findViewById(R.id.orderCost);
		orderNumberTextView = (TextView) res.findViewById(R.id.orderNumber);

		return res;
	}
}
