/*
 * Launches the app and waits until the first banner has a loaded image. It then prints every text
 * in the window and saves a screenshot.
 */
package com.calnelio.reference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import ru.fenvatra.android.R;

/**
 * The start command (see README): starts the shop server stand-in and the app, waits for the start
 * screen's banners, prints the screen's texts and writes target/start-screen.png.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainDashboardActivity activity = launch();
        // The wait needs the first banner's drawable, not just the container, so the screenshot
        // includes the picture.
        waitFor(() -> {
            ViewGroup banners = (ViewGroup) activity.findViewById(R.id.bannersContainer);
            return banners != null && banners.getChildCount() > 0
                    && ((ImageView) banners.getChildAt(0)).getDrawable() != null;
        });
        View root = activity.getWindow().getDecorView();
        // Texts are printed in the order texts returns them for the whole window.
        for (String text : texts(root)) {
            System.out.println(text);
        }
        screenshot(activity, "start-screen");
        System.out.println("Screenshot: target/start-screen.png");
    }
}
