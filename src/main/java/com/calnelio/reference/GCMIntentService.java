/*
 * Handles GCM intents for the project id from ApplicationConstants, only forwarding or logging
 * them. Pushes and new tokens go to ReferenceApplication, which the casts assume is the
 * application class.
 */
package com.calnelio.reference;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM intents from GCMReceiver: pushes go to ReferenceApplication.onPushIntent, a new
 * registration id to ReferenceApplication.onGcmToken.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The project id is passed to the base class as its sender id.
        super(ApplicationConstants.GCM_PROJECT_ID);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        ((ReferenceApplication) getApplication()).onPushIntent(intent);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ((ReferenceApplication) getApplication()).onGcmToken(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Unregistration and errors are only logged; nothing is forwarded to the application.
        Log.i(TAG, "Unregistered: " + registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "Error: " + errorId);
    }
}
