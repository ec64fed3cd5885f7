/*
 * Builds and fills the overview page for one shop item. onCreateView inflates the layout, finds
 * its views and wires the clicks; bindUi then writes the item's title, image, price, badges, stock
 * text and button labels into them. The constructor registers cart and favourites listeners with
 * the application's shared cart and profile storage, and each change reruns bindButtons and, once
 * the page is attached, asks the pager to refresh; destroy is where both are removed again. Buying
 * and remembering go through the ChangeCartListener, while the credit button and image taps call
 * the dashboard activity directly. bindUi needs onCreateView first, because without a view it only
 * gathers the image URLs.
 */
package com.calnelio.reference.ProductPages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.resources.GraphicsResource;
import com.calnelio.framework.shop.data.ICartListener;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.shop.data.ShoppingCart;
import com.calnelio.reference.IFavouritesListener;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.ReferenceApplication;

public class OverviewFragment {
    private ShopItem shopItem;

    /**
     * The constructor casts the given Context to the dashboard activity, so any other Context
     * fails there with a ClassCastException.
     */
    private MainDashboardActivity context;

    private TextView titleView;
    private TextView subtitleView;

    private TextView commentView;
    private TextView categoryView;
    private TextView warrantyView;
    private WebImageView imageView;
    private TextView artikulView;
    private TextView vendorView;
    private TextView costView;
    private Button buyButtonView;
    private Button inCreditButton;
    private Button favouriteButtonView;
    private View view;

    /**
     * Both listeners are kept in final fields so that destroy can remove the same instances the
     * constructor registered.
     */
    private final ICartListener cartListener;
    private final IFavouritesListener favouritesListener;

    /**
     * Stays null until set; while it is null, cart and favourite changes only relabel the buttons.
     */
    private PagerDataSetChanged pagerDataSetChanged;
    /**
     * Starts empty so that tapping the image or the maximize button does nothing until bindUi has
     * filled in the URLs.
     */
    private String[] imageUrls = new String[0];
    /**
     * Set once by onCreateView and never cleared.
     */
    private boolean isCreatedView = false;

    public OverviewFragment(ShopItem shopItem, Context context) {
        this.shopItem = shopItem;
        this.context = (MainDashboardActivity) context;
        // Both callbacks run updateView, so a change to favourites or to the shared cart relabels
        // this page's buttons while it is registered.
        this.favouritesListener = new IFavouritesListener() {
            @Override
            public void changedFavourites() {
                updateView();
            }
        };
        ((ReferenceApplication)this.context.getApplication()).getProfileStorage().addFavouritesListener(favouritesListener);
        this.cartListener = new ICartListener() {
            @Override
            public void cartChanged() {
                updateView();
            }
        };
        ((ReferenceApplication)this.context.getApplication()).
                getCart().addCartListener(cartListener);
    }

    public void setPagerDataSetChanged(PagerDataSetChanged pagerDataSetChanged) {
        this.pagerDataSetChanged = pagerDataSetChanged;
    }

    private ChangeCartListener changeCartListener;

    public void setChangeCartListener(ChangeCartListener changeCartListener) {
        this.changeCartListener = changeCartListener;
    }


    public View getView() {
        return view;
    }

    public void bindUi() {
        String imageUrl = null;
        // The "images" extra is read as a GraphicsResource array; null means the item has no
        // images and leaves both the gallery list and the page image empty.
        GraphicsResource[] productImages = shopItem.<GraphicsResource[]>getExtra("images");
        if (productImages != null) {
            imageUrls = new String[productImages.length];
            for (int i = 0; i < productImages.length; i++) {
                // The gallery gets the "hd" variant of every image, while the page itself shows
                // only the first image's default URL; three images give three HD URLs for the
                // gallery and one picture on the page.
                imageUrls[i] = productImages[i].getUrl("hd");
            }
            imageUrl = productImages[0].getUrl();
        } else {
            imageUrls = new String[0];
        }

        // Without an inflated view, only the gallery URL list is refreshed.
        if (view != null) {
            titleView.setText(shopItem.title);

            imageView.setUrl(imageUrl);
            // This replaces the waiting image that onCreateView set with the clock drawable.
            imageView.setWaitingImage(context.getResources().getDrawable(R.drawable.clock));
            // Each of the four action extras makes its badge image visible, and tapping the badge
            // shows the extra's text as a long toast; null or empty text shows nothing. Badges are
            // only ever made visible here, so an item without the extra keeps the layout's own
            // visibility.
            if( shopItem.hasExtra("key_action_action")) {
                final String actionDescription = shopItem.getExtraString("key_action_action");
                view.findViewById(R.id.product_first_action_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.product_first_action_image).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (actionDescription!=null && !(actionDescription.equals(""))) {
                                    Toast.makeText(context, actionDescription, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );

            }
            if( shopItem.hasExtra("key_action_new")) {
                final String newDescription = shopItem.getExtraString("key_action_new");
                view.findViewById(R.id.product_second_action_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.product_second_action_image).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (newDescription!=null && !(newDescription.equals(""))) {
                                    Toast.makeText(context, newDescription, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );

            }
            if( shopItem.hasExtra("key_action_gift")) {
                final String giftDescription = shopItem.getExtraString("key_action_gift");
                view.findViewById(R.id.product_third_action_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.product_third_action_image).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (giftDescription!=null && !(giftDescription.equals(""))) {
                                    Toast.makeText(context, giftDescription, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );

            }
            if( shopItem.hasExtra("key_action_popular")) {
                final String popularDescription = shopItem.getExtraString("key_action_popular");
                view.findViewById(R.id.product_fourth_action_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.product_fourth_action_image).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (popularDescription!=null && !(popularDescription.equals(""))) {
                                    Toast.makeText(context, popularDescription, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );

            }
            // The article extra is shown after a fixed prefix, and the item id is used when the
            // extra is missing.
            artikulView.setText("арт. " + shopItem.getExtraString("article", shopItem.id));
            vendorView.setText(shopItem.getExtraString("vendor", ""));
            // The raw cost is formatted by the application's currency formatter.
            costView.setText(((ReferenceApplication)context.getApplication()).
                    formatCurrency(shopItem.cost.getRawCost()));

            // The null default lets this check tell a missing extra apart, so the category line is
            // hidden when there is none.
            if (shopItem.getExtraString("category_title", null) != null) {
                categoryView.setVisibility(View.VISIBLE);
                categoryView.setText(shopItem.getExtraString("category_title"));
            } else {
                categoryView.setVisibility(View.GONE);
            }
            // There is no else branch, so without a warranty this view keeps whatever visibility
            // and text it already has.
            if (shopItem.getExtraString("warranty", null) != null) {
                warrantyView.setVisibility(View.VISIBLE);
                warrantyView.setText(shopItem.getExtraString("warranty"));
            }
            if (shopItem.getExtraString("subtitle", null) != null) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(shopItem.getExtraString("subtitle"));
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            // The extra is parsed as an int, defaulting to "0", and non-numeric text throws
            // NumberFormatException. "3" gives the plural shops wording, "1" the singular one, and
            // "0" or a missing extra gives the out-of-stock text.
            int countHavingShops = Integer.valueOf(shopItem.getExtraString("countOfShopsWithAvailableProduct","0"));
            if(countHavingShops > 1) {
                commentView.setText("Этот товар в наличии в "+countHavingShops +" магазинах");
            } else if(countHavingShops == 1) {
                commentView.setText("Этот товар в наличии в "+countHavingShops +" магазине");
            } else {
                commentView.setText("Этого товара нет в наличии");
            }

            bindButtons();

        }
    }

    private void doCreditRegistration() {
        // A fresh cart holding only this item is passed on instead of the application's cart, so
        // the credit registration concerns this one product.
        ShoppingCart cart = new ShoppingCart();
        cart.addItem(shopItem);
        context.doOpenCreditRegistration(cart);
    }

    private void bindButtons() {
        // The count of this item id in the shared cart goes into the label: 0 gives the plain
        // text, 2 appends "(2)".
        int count = ((ReferenceApplication)context.getApplication()).getCart().getItemCount(shopItem.id);
        if (count == 0) {
            buyButtonView.setText("ДОБАВИТЬ В КОРЗИНУ");
        } else {
            buyButtonView.setText("ДОБАВИТЬ В КОРЗИНУ (" + count + ")");
        }

        // The favourite button shows forget or remember depending on the profile storage's current
        // state for this item.
        if (((ReferenceApplication)context.getApplication()).getProfileStorage().isFavourite(shopItem)) {
            favouriteButtonView.setText("ЗАБЫТЬ");
        } else {
            favouriteButtonView.setText("ЗАПОМНИТЬ");
        }
        if(shopItem.getExtraBoolean("inCredit", false)){
            inCreditButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // between items with and without credit.
            inCreditButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateView() {
        bindButtons();

        // The pager is notified only when a callback is set and the page view has a parent; a
        // detached page just gets new button labels.
        if (pagerDataSetChanged != null && view.getParent() != null) {
            pagerDataSetChanged.notifyDataSetChanged();
        }
    }

    private void openImages() {
        // With no image URLs, the tap is ignored.
        if (imageUrls.length != 0) {
            context.doOpenImages(imageUrls);
        }
    }

    public boolean isCreatedView(){
        return isCreatedView;
    }

    public View onCreateView() {
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // It is inflated with no root, so it has no parent until it is added elsewhere; updateView
        // relies on that parent check.
        View res = inflater.inflate(R.layout.product_overview, null);
        // The tag marks this view as the OVERVIEW page type of ProductPagerAdapter.
        res.setTag(ProductPagerAdapter.PageType.OVERVIEW);

        titleView = (TextView)res.findViewById(R.id.overview_title);
        subtitleView = (TextView)res.findViewById(R.id.overview_subtitle);
        categoryView = (TextView)res.findViewById(R.id.overview_category_title);
        warrantyView = (TextView)res.findViewById(R.id.overview_warranty);
        commentView = (TextView)res.findViewById(R.id.overview_comment);
        imageView = (WebImageView)res.findViewById(R.id.image);

        artikulView = (TextView)res.findViewById(R.id.overview_artikul);
        vendorView = (TextView)res.findViewById(R.id.overview_vendor);
        costView = (TextView)res.findViewById(R.id.overview_cost);
        buyButtonView = (Button)res.findViewById(R.id.overview_buy_btn);
        // Buy and favourite taps are only forwarded, and they are ignored when no
        // ChangeCartListener has been set.
        buyButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeCartListener != null) {
                    changeCartListener.doAddToCart(shopItem);
                }
            }
        });
        favouriteButtonView = (Button)res.findViewById(R.id.overview_favourite_btn);
        favouriteButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeCartListener != null) {
                    changeCartListener.doFavourite();
                }
            }
        });
        inCreditButton = (Button)res.findViewById(R.id.overview_credit_btn);
        // The credit tap skips the ChangeCartListener and opens registration with a single-item
        // cart.
        inCreditButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doCreditRegistration();
                    }
                }
        );
        // Both the maximize button and the image itself open the gallery with the HD URLs.
        res.findViewById(R.id.overview_maximize_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImages();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImages();
            }
        });
        imageView.setWaitingImage(this.context.getResources().getDrawable(R.drawable.waiting_image));
        imageView.setErrorImage(this.context.getResources().getDrawable(R.drawable.error_image));

        isCreatedView = true;

        // The view is stored only at the end, so getView returns null and bindUi skips the widgets
        // until this method has run.
        view = res;
        return res;
    }

    /**
     * Unregisters both listeners; until this runs, the shared cart and profile storage hold this
     * page and keep calling updateView.
     */
    public void destroy() {
        ((ReferenceApplication)context.getApplication()).getProfileStorage().removeFavouritesListener(favouritesListener);
        ((ReferenceApplication)context.getApplication()).getCart().removeCartListener(cartListener);
    }
}
