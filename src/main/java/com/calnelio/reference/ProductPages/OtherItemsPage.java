/*
 * Loads and lists other products related to one product, following the same lifecycle as
 * AvailabilityPage. The constructor runs an OtherItemsLoad whose onPreExecute inflates the page
 * and whose background step asks the executor for loadOtherItems(productId). onPostExecute swaps
 * in the array and notifies the adapter. Each row comes from createItemProductProduct: its buy
 * button forwards the item to the optional ChangeCartListener, and tapping the row logs an event
 * and opens that product. onCreateView must follow construction because it reads the inflated
 * view.
 */
package com.calnelio.reference.ProductPages;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.ReferenceApplication;

/**
 * Tab listing other products for one product. Like AvailabilityPage, loading starts in the
 * constructor and the view is inflated in the first onPreExecute.
 */
public class OtherItemsPage {
	/**
	 * A finished task cannot be executed again, so onCreateView replaces it to reload.
	 */
	private OtherItemsLoad otherItemsLoad = new OtherItemsLoad();
	private ShopItem[] otherItems = new ShopItem[0];
	private BaseAdapter otherAdapter;
	private boolean isCreatedView = false;
	
	private MainDashboardActivity context;
	private View view;
	private ListView otherItemsList;
	private ShopItem shopItem;
	/**
	 * May be set or changed at any time, because the buy handler reads it when clicked rather than
	 * when the row is built.
	 */
	private ChangeCartListener changeCartListener;
	private String productId;
	

	/**
	 * execute() runs onPreExecute synchronously, so view exists once the constructor returns. The
	 * context must be a MainDashboardActivity.
	 */
	public OtherItemsPage(ShopItem shopItem, Context context){
		this.shopItem = shopItem;	
		this.context = (MainDashboardActivity)context;
        this.productId = shopItem.id;
        otherItemsLoad.execute();
	}

	public void setChangeCartListener(ChangeCartListener changeCartListener) {
		this.changeCartListener = changeCartListener;
	}

	/**
	 * Builds a new row on every call, showing the title, the cost formatted by the application and
	 * the "vendor" extra, which is empty when absent. The icon shows a clock image while the URL
	 * loads, and a fixed placeholder when the item has no icon URL.
	 */
	private View createItemProductProduct(final ShopItem si){
		 View view = View.inflate(context, R.layout.item_product_product, null);
		 ReferenceApplication application = (ReferenceApplication) context.getApplication();

		 ((TextView)view.findViewById(R.id.title)).setText(si.title);
		 ((TextView)view.findViewById(R.id.cost)).setText(application.formatCurrency(si.cost.getRawCost()));
		 ((TextView)view.findViewById(R.id.vendor)).setText(si.getExtraString("vendor", ""));
		 
		 ((WebImageView)view.findViewById(R.id.icon)).setWaitingImage(context.getResources().getDrawable(R.drawable.clock));
		 if (si.icon.getUrl() != null){
			 ((WebImageView)view.findViewById(R.id.icon)).setRoundedUrl(si.icon.getUrl());
		 } else {
			 ((WebImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.web_image_view_nothing);		 
		 }
		 
		 view.findViewById(R.id.product_tab_content_buy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// With no listener set, the buy click does nothing.
				if (changeCartListener != null){
					changeCartListener.doAddToCart(si);
				}
			}
		});
		 
		 view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// The event is logged before navigation, under the name "view_from_search"
					// with the product id.
					context.onEvent("view_from_search", "product_id", si.id);
					context.doOpenProduct(si.id);
				}
			});
		 
		 return view;
    }
	
	public boolean isCreatedView() {
		return isCreatedView;
	}
	
    /**
     * Requires view from the constructor's load. The adapter is created once, and its getView
     * ignores the recycled view and builds a fresh row each time.
     */
    public View onCreateView(){
    	otherItemsList = (ListView) view.findViewById(R.id.product_other_list);
		if (otherAdapter == null){
			otherAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return otherItems.length;
				}

				@Override
				public Object getItem(int i) {
					return otherItems[i];
				}

				@Override
				public long getItemId(int i) {
					return 0;
				}

				@Override
				public View getView(int i, View view, ViewGroup viewGroup) {
					final ShopItem si = otherItems[i];
					return createItemProductProduct(si);
				}
			};
		}
        otherItemsList.setAdapter(otherAdapter);
        // Reloads only while the list is empty. A FINISHED AsyncTask cannot be re-executed, so a
        // new one is created. A RUNNING one is left to complete. The new task's onPreExecute
        // keeps `view`, whose list holds the adapter.
        if (otherItems.length == 0){
        	if (otherItemsLoad.getStatus().equals(AsyncTask.Status.PENDING)){
        		otherItemsLoad.execute();
	        } else if (otherItemsLoad.getStatus().equals(AsyncTask.Status.FINISHED)){
	        	otherItemsLoad = new OtherItemsLoad();
	        	otherItemsLoad.execute();
	        }
        }
        isCreatedView = true;
        return view;
    }

	/**
	 * The String parameters are unused. The product comes from the outer productId.
	 */
	private class OtherItemsLoad extends AsyncTask<String, Void, ShopItem[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Inflates only on the first run, so reloads keep the same view and the list with its
			// adapter.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.product_other, null);
				view.setTag(ProductPagerAdapter.PageType.OTHER_ITEMS);
			}
			view.findViewById(R.id.other_progress).setVisibility(View.VISIBLE);
			otherItemsList = (ListView) view.findViewById(R.id.product_other_list);
		}

		@Override
		protected ShopItem[] doInBackground(String... strings) {
			try {
				ReferenceApplication application = (ReferenceApplication) context.getApplication();
				return application.getExecutor().loadOtherItems(productId);
			} catch (ExecutingException e) {
				e.printStackTrace();
				return new ShopItem[0];
			}
		}
		
		@Override
		protected void onPostExecute(ShopItem[] shopItems) {
			super.onPostExecute(shopItems);
			// Runs on the UI thread; swaps the array the adapter reads from and tells the list.
			otherItems = shopItems;
			// Null if onCreateView has not run yet. setAdapter will then read otherItems directly.
			if (otherAdapter != null) {
				otherAdapter.notifyDataSetChanged();
			}
			view.findViewById(R.id.other_progress).setVisibility(View.GONE);
		}
	}
}
