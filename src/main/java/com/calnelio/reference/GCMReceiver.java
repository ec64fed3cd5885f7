/*
 * Registers GCMIntentService as the service that receives incoming GCM intents, giving its
 * canonical class name.
 */
package com.calnelio.reference;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }
}
