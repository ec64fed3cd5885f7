/*
 * Builds the start screen: a swipeable banner pager with one indicator dot per banner, buttons for
 * the configured start-page actions, and a city picker. Banners come from the executor in
 * loadInBackground and are stored under the key "banners" in a static TimedCache that every
 * instance shares, so a new fragment binds straight from the cache while the entry is still held.
 * Each loading hook ends in bindBanners, which rebuilds the pager pages and then calls
 * updateBannerDots to match the dots to the current page. The selected page index and the banner
 * array survive recreation through the saved-state bundle.
 */
package com.calnelio.reference.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.executing.backoff.BackOffStrategy;
import com.calnelio.framework.executing.backoff.ExponentialBackOff;
import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.persistence.cache.TimedCache;
import com.calnelio.framework.shop.data.Action;
import com.calnelio.framework.shop.data.BannerItem;
import com.calnelio.reference.BasicLoadableFragment;
import com.calnelio.reference.HorizontalPager;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.model.Cities;
import com.calnelio.reference.model.City;

public class StartFragment extends BasicLoadableFragment {

    /**
     * Static, so banners cached by one instance are reused by the next; 600 is the lifetime
     * argument TimedCache receives.
     */
    private static TimedCache<BannerItem[]> bannersCache = new TimedCache<BannerItem[]>(600);
    private BannerItem[] banners;
    /**
     * Index of the pager page last shown, or -1 when no page has been recorded yet, in which case
     * bindBanners leaves the pager on its own current page.
     */
    private int currentBanner = -1;
    /**
     * Dot views matching banners by index; an empty array marks the dots as stale, so
     * updateBannerDots rebuilds them on its next call.
     */
    private ImageView[] dotsViews = new ImageView[0];
    private BackOffStrategy bannersBackOff = new ExponentialBackOff();
    /**
     * Consecutive failed silent loads since the last resume, used as the attempt number for the
     * back-off.
     */
    private int failedLoads = 0;

    @Override
    protected boolean needLoading() {
        // Loading is needed only when the cache has no entry for "banners"; a cached empty array
        // is non-null and so still counts as present.
        return bannersCache.fetchFromCache("banners") == null;
    }

    @Override
    protected boolean isSilentLoading() {
        return true;
    }

    @Override
    protected void onSilentError(ExecutingException e) {
        // A failed silent load starts another load instead of reporting the error, after the
        // back-off's delay for this failure, while the screen is shown and until the back-off
        // gives up. The next resume loads again with a fresh count.
        long delay = bannersBackOff.getNextAttemptDelay(++failedLoads);
        // failedLoads is pre-incremented, so the first failure asks for the delay of attempt 1,
        // the second for attempt 2, and so on; a negative delay stops retrying.
        if (delay >= 0) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        performLoading();
                    }
                }
            }, delay);
        }
    }

    @Override
    protected void loadInBackground() throws ExecutingException {
        banners = getApplication().getExecutor().loadBanners();

        // Caching right after the fetch lets the next instance within the cache lifetime skip
        // loading and take the doesntNeedLoading path.
        bannersCache.putToCache("banners", banners);
    }


    @Override
    protected void afterLoaded() {
        bindBanners();
    }

    @Override
    protected void doesntNeedLoading() {
        // read data from cache
        banners = bannersCache.fetchFromCache("banners");
        bindBanners();
    }

    @Override
    protected void alreadyLoaded() {
        bindBanners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The array is stored as a Serializable so onCreate can rebuild it after the fragment is
        // recreated; a null array is stored as null and skipped on restore.
        outState.putSerializable("banners", banners);
        outState.putInt("banner_index", currentBanner);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The restored value is read as Object[] and copied element by element into a new
            // BannerItem[] instead of being cast as a whole, so restoring works even when the
            // array comes back with a plain Object component type.
            Object[] cachedBanners = (Object[]) savedInstanceState.get("banners");
            if (cachedBanners != null) {
                banners = new BannerItem[cachedBanners.length];
                for (int i = 0; i < banners.length; i++) {
                    banners[i] = (BannerItem) cachedBanners[i];
                }
            }
            // Restores the page index that bindBanners later passes to the pager.
            currentBanner = savedInstanceState.getInt("banner_index");
        }

        // Starts with no dots so the first updateBannerDots call builds them for this fragment's
        // view.
        dotsViews = new ImageView[0];
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the attempt count so the back-off starts over from its first delay after each
        // resume.
        failedLoads = 0;
        updateCity();
        // Refreshes the dots against the pager's current page; while banners is still null this
        // only clears the dot container.
        updateBannerDots();
    }

    private void bindBanners() {
        // An empty banner list hides the pager and shows the static shop banner in its place.
        if (banners.length == 0) {
            getView().findViewById(R.id.bannersContainer).setVisibility(View.GONE);
            getView().findViewById(R.id.shopBanner).setVisibility(View.VISIBLE);
            return;
        }
        getView().findViewById(R.id.bannersContainer).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.shopBanner).setVisibility(View.GONE);
        final HorizontalPager container = (HorizontalPager) getView().findViewById(R.id.bannersContainer);
        // Pages are removed first so that binding again, for example on alreadyLoaded or after a
        // reload, does not append a second set.
        container.removeAllViews();

    	// Each page is as wide as the display, so on a 1080-pixel-wide screen every banner image
    	// is 1080 pixels wide and fills the pager's height.
    	int width = getResources().getDisplayMetrics().widthPixels;
        for (final BannerItem item: banners) {
            WebImageView imageView = new WebImageView(getActivity());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setUrl(item.getImage().getUrl());
            container.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            // A tap logs the banner's id and its content type and data, then asks the
		            // dashboard activity to run the action built from the banner's content type
		            // and id.
		            getDashboardActivity().onEvent("tap_banner", "banner_id", item.getBannerId(), "banner_content_type", item.getContentType(), "banner_content_data", item.getContentId());
		            ((MainDashboardActivity)getActivity()).doAction(new Action(item.getContentType(), item.getContentId()));
		
	            }
            });
        }

        // Returns the pager to the page saved before recreation or seen last; with -1 the pager
        // keeps its own current page.
        if (currentBanner != -1) {
            container.setCurrentScreen(currentBanner, false);
        }
        container.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitched(int screen) {
                // Recording the page here keeps currentBanner current for onSaveInstanceState and
                // for the next bindBanners.
                currentBanner = screen;
                updateBannerDots();
            }
        });

        updateBannerDots();
    }

    /**
     * Marks the pager's current page with the active drawable and every other dot with the normal
     * one. With no banners the container is emptied, when the dot count differs from the banner
     * count the dots are recreated, and otherwise the existing views are only restyled. Any
     * exception is printed and not rethrown.
     */
    private void updateBannerDots() {
        try {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.bulletsContainer);
            HorizontalPager container = (HorizontalPager) getView().findViewById(R.id.bannersContainer);
            if (banners == null) {
                layout.removeAllViews();
            } else
                if (dotsViews.length != banners.length) {
                layout.removeAllViews();
                dotsViews = new ImageView[banners.length];
                for (int i = 0; i < banners.length; i++) {
                    ImageView view = new ImageView(getActivity());
                    // Padding is 2 density-independent pixels, so a display density of 2.0 gives 4
                    // pixels on every side of each dot.
                    int padding = (int)(2 * getResources().getDisplayMetrics().density);
                    view.setPadding(padding, padding, padding, padding);
                    if (container.getCurrentScreen() == i) {
                        view.setImageResource(R.drawable.item_banner_indicator_active);
                    } else {
                        view.setImageResource(R.drawable.item_banner_indicator_normal);
                    }
                    layout.addView(view);
                    dotsViews[i] = view;
                }
            } else {
                // The count already matches the banners, so each existing dot is only switched
                // between the active and normal drawable.
                for (int i = 0; i < banners.length; i++) {
                    if (container.getCurrentScreen() == i) {
                        dotsViews[i].setImageResource(R.drawable.item_banner_indicator_active);
                    } else {
                        dotsViews[i].setImageResource(R.drawable.item_banner_indicator_normal);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dot views belonged to the destroyed view hierarchy; emptying the array makes
        // updateBannerDots build new ones for the next view.
        dotsViews = new ImageView[0];
    }

    @Override
    protected View getProgressView() {
        return getView().findViewById(R.id.progress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_start, container, false);

        // The contacts and delivery buttons show their configured start-page titles when those
        // actions are enabled for the start page, and are hidden otherwise.
        if (getApplication().isShownOnStartPageAction("mobium.contacts")) {
            ((Button) res.findViewById(R.id.mainContactsButton)).setText(getApplication().getActionStartTitle("mobium.contacts"));
        } else {
            res.findViewById(R.id.mainContactsButton).setVisibility(View.GONE);
        }
        if (getApplication().isShownOnStartPageAction("mobium.delivery")) {
            ((Button) res.findViewById(R.id.mainDeliveryButton)).setText(getApplication().getActionStartTitle("mobium.delivery"));
        } else {
            res.findViewById(R.id.mainDeliveryButton).setVisibility(View.GONE);
        }

        int actionsCount = getApplication().getActionsCount();
        LinearLayout menuButtons = ((LinearLayout) res.findViewById(R.id.actionButtons));
        menuButtons.removeAllViews();
        // Action parameters are looked up with 1-based indices, so with actionsCount 3 the loop
        // asks for parameters 1, 2 and 3 and adds a button only for those enabled on the start
        // page.
        for (int i = 0; i < actionsCount; i++) {
            final String actionParameter = getApplication().getActionsParameter(i + 1);
            if (!getApplication().isShownOnStartPageAction(actionParameter)) continue;
            final Button button = (Button) View.inflate(getActivity(), R.layout.item_start_button, null);
            final Action action = getApplication().getConfiguredAction(actionParameter);
	        button.setText(getApplication().getActionStartTitle(actionParameter));
	        button.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        getDashboardActivity().doAction(action);
		        }
	        });
	        // Each action button is 60 density-independent pixels tall, for example 90 pixels at
	        // density 1.5, and spans the full width.
	        int height = (int) (60 * getResources().getDisplayMetrics().density);
	        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
	        menuButtons.addView(button);
        }

        res.findViewById(R.id.currentCityTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picker entries follow the order of Cities.CITIES, so the tapped index i maps
                // straight back to that city.
                String[] titles = new String[Cities.CITIES.length];
                for (int i = 0; i < titles.length; i++) {
                    titles[i] = Cities.CITIES[i].getTitle();
                }
                new AlertDialog.Builder(getActivity()).setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        // Choosing the city that is already selected does nothing.
                        if (getApplication().getSelectedCity().equals(Cities.CITIES[i].getKey())) {
                            return;
                        }
                        // With an empty cart and no favourites the city changes at once; otherwise
                        // the user must confirm first, because the change clears both.
                        if (getApplication().getCartItemCount() == 0 && getApplication().getFavouritesCount() == 0) {
                            setSelectedCity(i);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            String warningText = "При смене города очистятся корзина и отложенные товары. Продолжить?";
                            // The message names only what is non-empty: both when the cart and
                            // favourites have items, only favourites when the cart is empty, only
                            // the cart when favourites are empty.
                            if (getApplication().getCartItemCount() == 0) {
                                warningText = "При смене города очистятся отложенные товары. Продолжить?";
                            } else if (getApplication().getFavouritesCount() == 0) {
                                warningText = "При смене города очистится корзина. Продолжить?";
                            }
                            builder.setMessage(warningText);
                            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming clears the cart and favourites before saving the
                                    // new city and refreshing its title.
                                    getApplication().getCart().clear();
                                    getApplication().getProfileStorage().clearFavourites();
                                    setSelectedCity(i);
                                }
                            });
                            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    }

                    private void setSelectedCity(int i) {
                        getApplication().setSelectedCity(Cities.CITIES[i].getKey());
                        updateCity();
                    }
                }).show();

            }
        });


        return res;
    }

    private void updateCity() {
        String selectedCity = getApplication().getSelectedCity();
        // Falls back to Cities.defaultCity when the stored key matches no entry, so the title is
        // always set.
        City city = Cities.defaultCity;
        for (int i = 0; i < Cities.CITIES.length; i++) {
            if (Cities.CITIES[i].getKey().equals(selectedCity)) {
                city = Cities.CITIES[i];
                break;
            }
        }
        ((TextView) getView().findViewById(R.id.currentCityTitle)).setText(city.getTitle());
    }





    @Override
    public boolean isHasSearch() {
        return true;
    }
}
