/*
 * Shows a set of web images as full-screen pages in a horizontal pager, with a row of dots that
 * marks the current page. onCreateView inflates the layout, keeps the image and dot containers,
 * and builds the dots with page 0 active. onStart fills the image row from imageUrls, and the
 * pager's listener moves the active dot when the page changes. imageUrls must be set through
 * setImageUrls, or restored from the saved bundle in onCreate, before the view is built, because
 * both the dots and the images read its length. A tap on an image or on the frame pops this
 * fragment off the back stack.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnelio.framework.images.ui.WebImageView;
import com.calnelio.framework.ui.PagingHorizontalScrollView;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.R;

public class ViewPhotoFragment extends BasicContentFragment {
    private String[] imageUrls;

    public String[] getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    @Override
    protected String getTitle() {
        return "Просмотр";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads back the array that onSaveInstanceState stored and copies it element by
            // element into a new String[], casting each entry.
            Object[] sa = (Object[]) savedInstanceState.getSerializable("imageUrls");
            imageUrls = new String[sa.length];
            for (int i = 0; i < imageUrls.length; i++) {
                imageUrls[i] = (String) sa[i];
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each image is as wide as the screen in pixels, so one image fills one page; for example,
        // 3 URLs on a 1080-pixel screen make a row 3240 pixels wide.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Clearing the row first means a second onStart rebuilds the images instead of adding
        // another set after the first.
        imagesLayout.removeAllViews();
        for (String imageUrl : imageUrls) {
            WebImageView iv = new WebImageView(getActivity());
            iv.setWaitingImage(getResources().getDrawable(R.drawable.waiting_image));
            iv.setErrorImage(getResources().getDrawable(R.drawable.error_image));
            iv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.FILL_PARENT));
            iv.setUrl(imageUrl);
            // The scroll view takes taps on the images, so they close the viewer themselves.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFrameTap();
                }
            });
            imagesLayout.addView(iv);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A String[] is Serializable, so the whole array is saved under the key that onCreate
        // reads.
        outState.putSerializable("imageUrls", imageUrls);
    }

    /**
     * Popping the back stack removes this viewer and returns to the screen below it.
     */
    private void onFrameTap() {
        getFragmentManager().popBackStack();
    }

    private LinearLayout imagesLayout;
    private LinearLayout bulletLayout;
    /**
     * Starts empty, so the first updateBullets call sees a count mismatch and builds the dots;
     * with zero URLs both lengths are 0 and nothing is drawn.
     */
    private ImageView[] dotsViews = new ImageView[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create views
        View frame = inflater.inflate(R.layout.fragment_view_images, container, false);
        imagesLayout = (LinearLayout) frame.findViewById(R.id.images);
        bulletLayout = (LinearLayout) frame.findViewById(R.id.bulletsContainer);
        // The dots of an earlier view are dropped, so the new container gets its own.
        dotsViews = new ImageView[0];
        updateBullets(0);
        // The pager reports the index of each new page, and the listener passes it on to
        // updateBullets.
        PagingHorizontalScrollView paging = (PagingHorizontalScrollView) frame.findViewById(R.id.paging_horizontal_scroll_view);
        paging.setOnChangedItemListener(new PagingHorizontalScrollView.OnChangedItemListener() {
            @Override
            public void onChangedItem(int newIndex) {
                updateBullets(newIndex);
            }
        });
        // Taps on the frame outside the images also close the viewer.
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFrameTap();
            }
        });
        return frame;
    }

    private void updateBullets(int index) {
        // Dots are rebuilt only when their count differs from the URL count; otherwise only their
        // images are swapped. For example, with 4 URLs a call with index 2 creates 4 dots and
        // makes the third one active, and a later call with index 3 reuses them and makes only the
        // fourth one active.
        if (dotsViews.length != imageUrls.length) {
            bulletLayout.removeAllViews();
            dotsViews = new ImageView[imageUrls.length];
            for (int i = 0; i < imageUrls.length; i++) {
                ImageView dot = new ImageView(getActivity());
                // The padding is 2 density-independent pixels on every side; on a screen with
                // density 2.0 that is 4 pixels.
                int pad = (int) (2 * getResources().getDisplayMetrics().density);
                dot.setPadding(pad, pad, pad, pad);
                if (index == i) {
                    dot.setImageResource(R.drawable.product_photo_indicator_active);
                } else {
                    dot.setImageResource(R.drawable.product_photo_indicator_normal);
                }
                bulletLayout.addView(dot);
                dotsViews[i] = dot;
            }
        } else {
            for (int i = 0; i < imageUrls.length; i++) {
                if (index == i) {
                    dotsViews[i].setImageResource(R.drawable.product_photo_indicator_active);
                } else {
                    dotsViews[i].setImageResource(R.drawable.product_photo_indicator_normal);
                }
            }
        }
    }
}
