/*
 * Feeds a list with two kinds of rows: all categories first, then all shop items, from two arrays
 * that setData replaces together. A position below the category count maps to a category row (view
 * type 0); the rest map to items, offset by that count (type 1), so recycled views stay matched to
 * their layout. Item rows show a title, formatted cost, vendor, icon and up to four badges whose
 * taps toast the badge text. Category rows show an icon, a title and a product count with a
 * Russian plural word.
 */
package com.calnelio.reference;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.text.RussianPlurals;
import com.calnelio.reference.viewmodel.ListCategoryModel;

public class CatalogAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Empty arrays rather than null, so getCount and getItem work before setData is called.
     */
    private ListCategoryModel[] categories = new ListCategoryModel[0];
    private ShopItem[] items = new ShopItem[0];
    private ReferenceApplication mApplication;

    /**
     * Three Russian word forms for "product". They are passed with the category's item count to
     * RussianPlurals.formatPluralsTitle to pick the matching form.
     */
    public static final String[] productPlurals = new String[]{"товар", "товара", "товаров"};

    public CatalogAdapter(Context context) {
        this.mContext = context;
        // The context must be a MainDashboardActivity whose application is a ReferenceApplication,
        // or construction throws ClassCastException.
        mApplication = (ReferenceApplication) ((MainDashboardActivity) mContext).getApplication();
    }

    public void setData(ListCategoryModel[] categories, ShopItem[] items) {
        this.categories = categories;
        this.items = items;
        // Both arrays are swapped at once, so counts and positions stay consistent; a null array
        // would make getCount throw.
        this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return categories.length + items.length;
    }

    @Override
    public Object getItem(int position) {
        // With 3 categories and 5 items, position 2 gives categories[2], position 3 gives items[0]
        // and position 7 gives items[4].
        return (position < categories.length) ? categories[position] : items[position - categories.length];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, so the list never hands an item row to a category position for
        // recycling, or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position < categories.length) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data row
        View rowView = convertView;
        FragmentActivity activity = (FragmentActivity) mContext;
        // With no activity, a recycled row is returned as it was, without being rebound.
        if (activity == null && rowView != null) return rowView;
        Object viewData = getItem(position);

        if (viewData instanceof ShopItem) {
            // A new row is inflated only when nothing is recycled. A recycled row keeps its old
            // contents, so every field below must be set on each call.
            if (rowView == null) {
                rowView = View.inflate(activity, R.layout.item_product, null);
            }
            final ShopItem shopItem = (ShopItem) viewData;
            ((TextView) rowView.findViewById(R.id.title)).setText(shopItem.title);
            ((TextView) rowView.findViewById(R.id.cost)).setText(mApplication.formatCurrency(shopItem.cost.getRawCost()));
            ((TextView) rowView.findViewById(R.id.vendor)).setText(shopItem.getExtraString("vendor", ""));
            ((WebImageView) rowView.findViewById(R.id.icon)).setWaitingImage(mContext.getResources().getDrawable(R.drawable.clock));
        // Actions
	        if (shopItem.hasExtra("key_action_action")) {
		        // A badge is shown and given a listener only when its extra is present, and hidden
		        // otherwise. The hide branch matters because a recycled row would otherwise keep
		        // the previous item's badge. The tap shows a toast only for non-empty text, so an
		        // empty extra gives a badge that does nothing when tapped.
		        final String actionDescription =shopItem.getExtraString("key_action_action");
		        rowView.findViewById(R.id.actionImageFirst).setVisibility(View.VISIBLE);
		        rowView.findViewById(R.id.actionImageFirst).setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        if (actionDescription!=null && !actionDescription.equals("")) Toast.makeText(mContext, actionDescription, Toast.LENGTH_LONG).show();
			        }
		        });
	        } else {
		        rowView.findViewById(R.id.actionImageFirst).setVisibility(View.GONE);
	        }
	        // Second badge, same show, hide and toast pattern as the first.
	        if (shopItem.hasExtra("key_action_new")) {
		        final String newDescription = shopItem.getExtraString("key_action_new");
		        rowView.findViewById(R.id.actionImageSecond).setVisibility(View.VISIBLE);
		        rowView.findViewById(R.id.actionImageSecond).setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        if (newDescription!=null && !newDescription.equals("")) Toast.makeText(mContext, newDescription, Toast.LENGTH_LONG).show();
			        }
		        });
	        } else {
		        rowView.findViewById(R.id.actionImageSecond).setVisibility(View.GONE);
	        }
	        // Third badge, same pattern.
	        if (shopItem.hasExtra("key_action_gift")) {
		        final String giftDescription = shopItem.getExtraString("key_action_gift");
		        rowView.findViewById(R.id.actionImageThird).setVisibility(View.VISIBLE);
		        rowView.findViewById(R.id.actionImageThird).setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        if (giftDescription!=null && !giftDescription.equals("")) Toast.makeText(mContext, giftDescription, Toast.LENGTH_LONG).show();
			        }
		        });
	        } else {
		        rowView.findViewById(R.id.actionImageThird).setVisibility(View.GONE);
	        }
	        // Fourth badge, same pattern.
	        if (shopItem.hasExtra("key_action_popular")) {
		        final String popularDescription = shopItem.getExtraString("key_action_popular");
		        rowView.findViewById(R.id.actionImageFourth).setVisibility(View.VISIBLE);
		        rowView.findViewById(R.id.actionImageFourth).setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        if (popularDescription!=null && !popularDescription.equals("")) Toast.makeText(mContext, popularDescription, Toast.LENGTH_LONG).show();
			        }
		        });
	        } else {
		        rowView.findViewById(R.id.actionImageFourth).setVisibility(View.GONE);
	        }
	        // With no URL a placeholder image is set instead. Setting the icon on both paths
	        // replaces whatever a recycled row showed.
	        if (shopItem.icon.getUrl()!=null)
                ((WebImageView)rowView.findViewById(R.id.icon)).setRoundedUrl(shopItem.icon.getUrl());
            else
                ((WebImageView)rowView.findViewById(R.id.icon)).setImageResource(R.drawable.web_image_view_nothing);
        } else if (viewData instanceof ListCategoryModel) {
            if (rowView == null) {
                // A category row is inflated only when no view of this type is recycled.
                rowView = View.inflate(activity, R.layout.item_category, null);
            }
            ListCategoryModel category = (ListCategoryModel) viewData;
            ((WebImageView)rowView.findViewById(R.id.image)).setWaitingImage(mContext.getResources().getDrawable(R.drawable.clock));
            ((WebImageView)rowView.findViewById(R.id.image)).setRoundedUrl(category.getIcon().getUrl());
            ((TextView) rowView.findViewById(R.id.title)).setText(category.getTitle());
            ((TextView) rowView.findViewById(R.id.itemsCount)).setText("" + category.getExtraInteger("itemCount", 0));
            ((TextView) rowView.findViewById(R.id.itemsCountTitle)).setText(RussianPlurals.formatPluralsTitle(productPlurals, category.getExtraInteger("itemCount", 0)));
        }
        // A recycled row comes back rebound to this position's data.
        return rowView;
    }
}
