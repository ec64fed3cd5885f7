/*
 * Checks BaseApplication's parameter lookup on an anonymous subclass that supplies its own
 * defaults and is attached to Robolectric's application context. That context lets onCreate read
 * the configuration in the assets.
 */
package com.calnelio.reference;

import com.calnelio.framework.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules of the application base that need Android: its parameters. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void configurationWinsOverDefaultsAndEmptyMeansNotConfigured() {
        BaseApplication app = new BaseApplication() {
            {
                // The instance initializer gives the bare subclass a base context before onCreate
                // runs; without it there is nothing to read configuration from.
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
        // getParameter returns an empty default as it is, while getParameterStr turns it into
        // null; both return null for a key that neither source has.
        assertEquals("", app.getParameter("x.empty"));
        assertNull(app.getParameterStr("x.empty"));
        assertNull(app.getParameter("x.absent"));
        assertNull(app.getParameterStr("x.absent"));
    }
}
