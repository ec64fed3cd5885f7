/*
 * Acts as the app's Application object. onCreate builds the Configuration, then reads the two
 * statistics ids through getParameter. It adds a Flurry or Google Analytics connection to the
 * shared Statistics only for an id that is non-empty. getParameter fetches the overridable default
 * map once and passes the configuration both the name and that default. getUniqueDeviceId falls
 * back on getInstallationId, which creates and caches an id kept in a file. getParameter
 * dereferences configuration, so parameters can be read only after onCreate has run.
 */
package com.calnelio.framework;

import android.app.Application;
import android.provider.Settings;

import com.calnelio.framework.configuration.Configuration;
import com.calnelio.framework.statistics.FlurryConnection;
import com.calnelio.framework.statistics.GoogleAnalyticsConnection;
import com.calnelio.framework.statistics.Statistics;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Parameters from assets/configuration.ini over the app's defaults, device and installation ids,
 * and the statistics fan-out with Flurry and Google Analytics when their ids are configured.
 */
public class BaseApplication extends Application {
    private static final String INSTALLATION = "INSTALLATION";
    // The id shared by many devices of one buggy Android release.
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private Configuration configuration;
    /**
     * Filled on the first getParameter call from getDefaultSettingValues and reused after that, so
     * the override is consulted only once.
     */
    private Map<String, String> defaultSettingValues;
    /**
     * Created along with the object, so getStatistics never returns null, even before onCreate
     * adds connections.
     */
    private Statistics statistics = new Statistics();
    /**
     * Cached after the first read of the INSTALLATION file and guarded by the synchronized
     * getInstallationId.
     */
    private String installationId;

    @Override
    public void onCreate() {
        super.onCreate();
        configuration = new Configuration(this);

        String flurryId = getParameter("app.flurryId");
        if (flurryId != null && flurryId.length() > 0)
            statistics.addConnection(new FlurryConnection());

        String googleId = getParameter("app.googleId");
        if (googleId != null && googleId.length() > 0) {
            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
            // The tracker is a shared singleton; its session is started with the configured id
            // before it is wrapped and added to statistics.
            tracker.startNewSession(googleId, this);
            statistics.addConnection(new GoogleAnalyticsConnection(tracker));
        }
    }

    /**
     * The configuration file wins, then the default values; null when neither has the name.
     */
    public String getParameter(String name) {
        if (defaultSettingValues == null)
            defaultSettingValues = getDefaultSettingValues();
        // The default for the name, or null when the map lacks it, is handed to the configuration
        // as the fallback value.
        return configuration.getParameter(name, defaultSettingValues.get(name));
    }

    /**
     * Like getParameter, but an empty value means not configured and gives null.
     */
    public String getParameterStr(String name) {
        String value = getParameter(name);
        // Example: a configured empty string gives null here, while getParameter returns the empty
        // string itself.
        return value == null || value.length() == 0 ? null : value;
    }

    /**
     * Returns a fresh empty map; a subclass overrides it to supply defaults, which getParameter
     * reads once.
     */
    public Map<String, String> getDefaultSettingValues() {
        return new HashMap<String, String>();
    }

    public Map<String, String> getIdentityVars() {
        return new HashMap<String, String>();
    }

    public Statistics getStatistics() {
        return statistics;
    }

    /**
     * ANDROID_ID, or the installation id where it is missing or the shared one.
     */
    public String getUniqueDeviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null, empty or shared value does not single out this device, so the per-installation
        // id is returned instead.
        if (id == null || id.length() == 0 || id.equals(SHARED_ANDROID_ID))
            return getInstallationId();
        return id;
    }

    /**
     * A random id made on first use and kept in a file, so it stays the same across launches.
     */
    public synchronized String getInstallationId() {
        if (installationId == null) {
            File file = new File(getFilesDir(), INSTALLATION);
            try {
                // Only the first call on a fresh data directory writes the file; a UUID string is
                // 36 ASCII characters, so the file holds 36 bytes.
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                }
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                // The buffer is sized from file.length() and filled completely, so the id is
                // exactly the stored text, untrimmed.
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                in.close();
                installationId = new String(bytes, "UTF-8");
            } catch (Exception e) {
                // Any I/O failure becomes unchecked, and installationId stays null, so the next
                // call tries again.
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    public String getApplicationVersionName() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A null versionName and a failed lookup both give an empty string, so callers never
            // receive null.
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }
}
