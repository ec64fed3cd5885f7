/*
 * Fetches and shows, for one product, which shops stock it and whether each shop offers reserving
 * or ordering it. The constructor starts a ShopsItemsLoad. Its onPreExecute inflates the page on
 * the first run, its doInBackground calls getShopAvailability, and its onPostExecute stores the
 * resulting array and notifies the adapter. onCreateView attaches a single reused adapter whose
 * rows pick their button label and click action from each shop's buttonType. It starts another
 * load only while the array is still empty. The host must call onCreateView after construction,
 * because it reads the view that the first onPreExecute created.
 */
package com.calnelio.reference.ProductPages;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.ReferenceApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-shop availability tab for one product. Loading starts in the constructor, and the page view
 * is inflated in the first onPreExecute rather than in onCreateView.
 */
public class AvailabilityPage {
    /**
     * Replaced by a fresh task in onCreateView once it has finished, since an AsyncTask can run
     * only once.
     */
    private ShopsItemsLoad shopsItemsLoad = new ShopsItemsLoad();
    /**
     * Starts empty so the adapter's getCount is 0 before the first load completes. Replaced as a
     * whole, never mutated.
     */
    private ShopAvailability[] availabilities = new ShopAvailability[0];
	/**
	 * Null until the first onCreateView. onPostExecute checks for that before notifying.
	 */
	private BaseAdapter shopsAvailabilityAdapter;
	private boolean isCreatedView = false;
	
    private MainDashboardActivity context;
	private View view;
	private ListView shopsListView;
	private String productId;
	private ShopItem shopItem;

	/**
	 * AsyncTask.execute runs onPreExecute on the calling thread before it returns, so view is
	 * already inflated when the constructor ends. The context must be a MainDashboardActivity, or
	 * the cast throws ClassCastException.
	 */
	public AvailabilityPage(ShopItem shopItem, Context context){
        this.shopItem = shopItem;
		this.context = (MainDashboardActivity)context;
        this.productId = shopItem.id;
        shopsItemsLoad.execute();
    }
	
	public View getView(){
        return view;
    }

	/**
	 * Runs on the background thread from doInBackground. It sends a GetProductInfo custom request
	 * carrying productId and turns each entry of the reply's points array into a ShopAvailability,
	 * in reply order. An empty points array gives an empty result. A missing or mistyped field in
	 * any point raises JSONException, which discards every point parsed so far and becomes an
	 * ExecutingException with the internal-server-error message.
	 */
	private ShopAvailability[] getShopAvailability() throws ExecutingException {
		ArrayList<ShopAvailability> shops = new ArrayList<ShopAvailability>();
		try {
			final JSONObject request = new JSONObject().put("productId", productId);
			ReferenceApplication application = (ReferenceApplication) context.getApplication();
			// The executor's reply holds the payload as a JSON string under "response", so it is
			// parsed a second time to reach "points".
			JSONObject result = new JSONObject(application.getExecutor().customRequest("GetProductInfo", request).getString("response"));
			JSONArray points = result.getJSONArray("points");
			for (int i=0; i < points.length(); i++) {
				JSONObject current = points.getJSONObject(i);
				String id = current.getString("id");
				String title = current.getString("title");
				boolean isAvailable = current.getBoolean("isAvailable");
                String buttonType = current.getString("buttonType");
                shops.add(new ShopAvailability(id, title, isAvailable, buttonType));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ExecutingException(context.getString(R.string.error_internal_server_error), e);
		}
		return shops.toArray(new ShopAvailability[shops.size()]);
	}

	public boolean isCreatedView() {
		return isCreatedView;
	}

    /**
     * Requires view to be non-null, which the constructor's load guarantees. The adapter is built
     * only once, so a later onPostExecute notifies the same adapter that the list holds.
     */
    public View onCreateView(){
        shopsListView = (ListView) view.findViewById(R.id.product_availability_list);
        if (shopsAvailabilityAdapter == null){
            shopsAvailabilityAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return availabilities.length;
                }

                @Override
                public Object getItem(int i) {
                    return availabilities[i];
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // The recycled view argument is ignored, so every call inflates a new row.
                    View rootView = View.inflate(context, R.layout.item_availability, null);
                    final ShopAvailability shop = availabilities[i];
                    ((TextView) rootView.findViewById(R.id.address)).setText(shop.getTitle());

                    if (shop.isAvailable) {
                        ((ImageView) rootView.findViewById(R.id.item_availability_icon)).setImageResource(R.drawable.product_tab_content_availability_true);
                    } else {
                        ((ImageView) rootView.findViewById(R.id.item_availability_icon)).setImageResource(R.drawable.product_tab_content_availability_false);
                    }

                    Button asideButton = (Button) rootView.findViewById(R.id.put_aside_btn);
                    // "reserve" opens a reservation and "order" opens an order. Both pass the
                    // product id, the shop id, the product title, the shop title and the raw cost.
                    // Any other value, such as "none", hides the button but keeps its space,
                    // because INVISIBLE is used rather than GONE.
                    if (shop.getButtonType().equals("reserve")){
                        asideButton.setText("ОТЛОЖИТЬ");
                        asideButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               context.doOpenReservation(shopItem.id, shop.getId(),
                                                                       shopItem.title, shop.getTitle(), shopItem.cost.getRawCost());
                                                           }
                                                       }
                        );
                    } else if (shop.getButtonType().equals("order")) {
                        asideButton.setText("ЗАКАЗАТЬ");
                        asideButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               context.doOpenOrder(shopItem.id, shop.getId(),
                                                                       shopItem.title, shop.getTitle(), shopItem.cost.getRawCost());
                                                           }
                                                       }
                        );
                    }
                    else {
                        asideButton.setVisibility(View.INVISIBLE);
                    }

                    return rootView;
                }
            };
        }
        shopsListView.setAdapter(shopsAvailabilityAdapter);
        // Only an empty list triggers a load. A PENDING task has not run yet. A FINISHED task
        // cannot be executed again, so a new one is created. A RUNNING task is left alone. A new
        // task's onPreExecute keeps the `view` returned here, whose list holds the adapter.
        if (availabilities.length == 0){
            if (shopsItemsLoad.getStatus().equals(AsyncTask.Status.PENDING)){
                shopsItemsLoad.execute();
            } else if (shopsItemsLoad.getStatus().equals(AsyncTask.Status.FINISHED)){
                shopsItemsLoad = new ShopsItemsLoad();
                shopsItemsLoad.execute();
            }
        }
        isCreatedView = true;
        return view;
    }
	/**
	 * The String parameters are never read. The product comes from the outer productId.
	 */
	private class ShopsItemsLoad extends AsyncTask<String, Void, ShopAvailability[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first run inflates. Later runs reuse the same view, so the list and its
			// adapter stay attached and only the progress indicator is shown again.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.product_availability, null);
				view.setTag(ProductPagerAdapter.PageType.SHOPS);
			}
			view.findViewById(R.id.shops_progress).setVisibility(View.VISIBLE);
			shopsListView = (ListView) view.findViewById(R.id.product_availability_list);
		}

		@Override
		protected ShopAvailability[] doInBackground(String... strings) {
			try {
				return getShopAvailability();
			} catch (ExecutingException e) {
				e.printStackTrace();
				return new ShopAvailability[0];
			}
		}

		@Override
		protected void onPostExecute(ShopAvailability[] shopAvailabilities) {
			super.onPostExecute(shopAvailabilities);
			// Runs on the UI thread; replaces the array the adapter reads from and tells the list.
			availabilities = shopAvailabilities;
			// The adapter is still null if onCreateView has not run yet. In that case the later
			// setAdapter reads the new array directly.
			if (shopsAvailabilityAdapter != null) {
				shopsAvailabilityAdapter.notifyDataSetChanged();
			}
			view.findViewById(R.id.shops_progress).setVisibility(View.GONE);
		}
	}
	
	/**
	 * One shop row from the points array. Its constructor is private, so only AvailabilityPage
	 * creates instances. The adapter reads the public isAvailable field directly to choose the
	 * icon.
	 */
	public class ShopAvailability {
		String id;
		String title;
        public boolean isAvailable;
        String buttonType;
		
		private ShopAvailability(String id, String title, boolean isAvailable, String buttonType) {
			this.id = id;
			this.title = title;
			this.isAvailable = isAvailable;
            this.buttonType = buttonType;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		private boolean isAvailable() {
			return isAvailable;
		}

        public String getButtonType() {return buttonType;}
    }
}
