/*
 * Builds one request URL per call by adding the method, the params and the client identity as
 * URL-encoded query parameters. It downloads that URL with WebHelper, parses the body and checks
 * for an error object before returning the reply whole. I/O failures become NetworkingException;
 * encoding, parse and server errors become ExecutingException with a text taken from the app's
 * resources. The city key is the only mutable state and is read on every request.
 */
package com.calnelio.framework.shop;

import android.content.Context;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.networking.ApiInterface;
import com.calnelio.framework.networking.NetworkingException;
import com.calnelio.framework.networking.WebHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop server's wire protocol: one GET per call with the method name, the params as JSON and
 * the client's identity in the query; the reply is {"response": ..} or {"error": {"message": ..}}.
 */
public class ShopApiInterface implements ApiInterface {
    private final Context context;
    private final String url;
    private final String deviceId;
    private final String installationId;
    private final String appVersion;
    private final String buildId;
    private final String platform;
    /**
     * volatile so that a key set on one thread is seen by requests built on other threads; null
     * leaves "city" out of the query.
     */
    private volatile String cityKey;

    public ShopApiInterface(Context context, boolean debug, String url, String deviceId, String installationId,
                            String appVersion, String buildId, String platform) {
        this.context = context;
        this.url = url;
        this.deviceId = deviceId;
        this.installationId = installationId;
        this.appVersion = appVersion;
        this.buildId = buildId;
        this.platform = platform;
    }

    public void setCityKey(String cityKey) {
        this.cityKey = cityKey;
    }

    @Override
    public JSONObject DoApiRequest(String method, JSONObject params) throws NetworkingException, ExecutingException {
        StringBuilder sb = new StringBuilder(url);
        // Uses '&' when the base URL already carries a query; for example, a base containing
        // "?v=2" continues with "&method=", and otherwise the first parameter starts with '?'.
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        String[][] values = {
                {"method", method},
                {"params", params.toString()},
                {"deviceId", deviceId},
                {"installationId", installationId},
                {"appVersion", appVersion},
                {"buildId", buildId},
                {"platform", platform},
                {"city", cityKey}
        };
        try {
            for (String[] value : values) {
                // Null values, such as an unset city, are skipped entirely, and the separator only
                // switches to '&' after a parameter has been written.
                if (value[1] == null)
                    continue;
                sb.append(separator).append(value[0]).append('=').append(URLEncoder.encode(value[1], "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run.
            throw new ExecutingException(internalErrorText(context), e);
        }
        String body;
        try {
            body = WebHelper.downloadString(sb.toString());
        } catch (IOException e) {
            throw new NetworkingException(e);
        }
        JSONObject reply;
        try {
            reply = new JSONObject(body);
        } catch (JSONException e) {
            throw new ExecutingException(internalErrorText(context), e);
        }
        // An "error" key takes precedence over any "response". An error that is not an object, or
        // that has no non-null "message", falls back to the internal error text, and the exception
        // carries no cause.
        if (reply.has("error")) {
            JSONObject error = reply.optJSONObject("error");
            String message = error != null && error.has("message") && !error.isNull("message")
                    ? error.optString("message") : internalErrorText(context);
            throw new ExecutingException(message);
        }
        return reply;
    }

    static String internalErrorText(Context context) {
        return getText(context, "error_internal_server_error", "Ошибка сервера");
    }

    static String connectionErrorText(Context context) {
        return getText(context, "error_connection", "Нет соединения с сервером");
    }

    /**
     * The app's string by name; the framework has no R entry for it.
     */
    private static String getText(Context context, String name, String fallback) {
        // getIdentifier looks the string up by name at run time and returns 0 when the app defines
        // none, in which case the built-in fallback text is used.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }
}
