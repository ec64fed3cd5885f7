package com.calnelio.reference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.util.concurrent.Callable;

import ru.fenvatra.android.R;

/**
 * The start command (see README): starts the shop server stand-in and the app, waits for the start
 * screen's banners, prints the screen's texts and writes target/start-screen.png.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        final MainDashboardActivity activity = launch();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup banners = (ViewGroup) activity.findViewById(R.id.bannersContainer);
                return banners != null && banners.getChildCount() > 0
                        && ((ImageView) banners.getChildAt(0)).getDrawable() != null;
            }
        });
        View root = activity.getWindow().getDecorView();
        for (String text : texts(root)) {
            System.out.println(text);
        }
        screenshot(activity, "start-screen");
        System.out.println("Screenshot: target/start-screen.png");
    }
}
