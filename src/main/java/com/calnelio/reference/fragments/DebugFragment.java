/*
 * Debug screen that builds one text block of the application's version, device and installation
 * ids, identity variables, selected city, GCM registration id and the mobium.url parameter. Its
 * button sends a debug_ping event through the application's executor, then shows a short toast.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.framework.executing.ExecutingAsyncTask;
import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.reference.BasicContentFragment;
import com.calnelio.reference.R;
import com.calnelio.reference.ReferenceApplication;
import com.google.android.gcm.GCMRegistrar;

import java.util.Map;

/**
 * Shows the app's identity values; its button sends one event to the server.
 */
public class DebugFragment extends BasicContentFragment {

    @Override
    protected String getTitle() {
        return "Debug";
    }

    @Override
    public boolean isHasSearch() {
        return false;
    }

    @Override
    protected View getContentView() {
        // Only usable after onCreateView has returned, because getView is null before that.
        return getView().findViewById(R.id.contentView);
    }

    @Override
    protected View getProgressView() {
        return getView().findViewById(R.id.progressView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_debug, container, false);
        ReferenceApplication application = getApplication();
        // Values are read once, when the view is created, and do not refresh while the screen is
        // shown.
        StringBuilder text = new StringBuilder();
        text.append("Version: ").append(application.getApplicationVersionName()).append('\n');
        text.append("Device id: ").append(application.getUniqueDeviceId()).append('\n');
        text.append("Installation id: ").append(application.getInstallationId()).append('\n');
        // Identity variables follow in the map's iteration order, one key: value line each.
        for (Map.Entry<String, String> entry : application.getIdentityVars().entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        text.append("City: ").append(application.getSelectedCity()).append('\n');
        text.append("GCM id: ").append(GCMRegistrar.getRegistrationId(getActivity())).append('\n');
        // The last line has no trailing newline.
        text.append("mobium.url: ").append(application.getParameter("mobium.url"));
        ((TextView) res.findViewById(R.id.contentView)).setText(text);

        res.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event goes out in the task's executeAsync; afterExecute then shows the
                // confirmation toast.
                executeAsync(new ExecutingAsyncTask() {
                    @Override
                    public void executeAsync() throws ExecutingException {
                        getApplication().getExecutor().sendEvent("debug_ping");
                    }

                    @Override
                    public void afterExecute() {
                        Toast.makeText(getActivity(), "Событие отправлено", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return res;
    }
}
