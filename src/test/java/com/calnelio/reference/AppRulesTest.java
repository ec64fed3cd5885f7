package com.calnelio.reference;

import android.app.Application;

import com.calnelio.framework.BaseApplication;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.storage.ProfileStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules of the application base that need Android: parameters and persisted state. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void configurationWinsOverDefaultsAndEmptyMeansNotConfigured() {
        BaseApplication app = new BaseApplication() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public Map<String, String> getDefaultSettingValues() {
                HashMap<String, String> res = new HashMap<String, String>();
                res.put("mobium.url", "http://default.example/");
                res.put("x.default", "d");
                res.put("x.empty", "");
                return res;
            }
        };
        app.onCreate();
        // assets/configuration.ini sets mobium.url.
        assertEquals("http://127.0.0.1:18765/processor.ashx?shopId=1", app.getParameter("mobium.url"));
        assertEquals("d", app.getParameter("x.default"));
        assertEquals("d", app.getParameterStr("x.default"));
        assertEquals("", app.getParameter("x.empty"));
        assertNull(app.getParameterStr("x.empty"));
        assertNull(app.getParameter("x.absent"));
        assertNull(app.getParameterStr("x.absent"));
    }

    @Test
    public void savedProfileIsReadBackByANewInstance() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        context.deleteFile(ProfileStorage.class.getName());
        ProfileStorage empty = new ProfileStorage(context);
        assertNull(empty.getSelectedCity());
        assertEquals(0, empty.getFavourites().length);

        empty.setSelectedCity("vor");
        empty.addFavourite(ShopItem.fromJson(new JSONObject("{\"id\":\"101\",\"title\":\"Холодильник\",\"cost\":32990}")));
        ProfileStorage loaded = new ProfileStorage(context);
        assertEquals("vor", loaded.getSelectedCity());
        assertEquals("Холодильник", loaded.getFavourites()[0].title);
        assertEquals(32990, loaded.getFavourites()[0].cost.getRawCost());
    }
}
