// Stand-in for gcm.jar's GCMBroadcastReceiver: hands every GCM broadcast to the app's
// GCMBaseIntentService subclass.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // No wake lock is taken here, unlike the library's receiver.
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
