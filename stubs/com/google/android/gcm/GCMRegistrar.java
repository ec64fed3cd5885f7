// Stand-in for Google's GCM client library (gcm.jar) GCMRegistrar. It plays Google's part too:
// register() makes a registration id, keeps it in SharedPreferences and broadcasts
// com.google.android.c2dm.intent.REGISTRATION to the app's receiver, as the GCM service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Every device here supports GCM.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The kept registration id, or "" before registration.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        // The library instead sends the request to the GCM service and keeps the id only when the
        // answer comes back.
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("registration_id", regId);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
