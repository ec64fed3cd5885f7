/*
 * Shows one static page in a WebView, taking its source from fields set before the fragment
 * appears. needLoading is true only when a content id is set, no URL is set and no HTML is cached
 * yet; then loadInBackground asks GetPage for the page and keeps the reply's response string.
 * afterLoaded, alreadyLoaded and doesntNeedLoading all end in bind, which gives the WebView the
 * URL or else the cached HTML. When both are set, the URL wins. Back presses go to the WebView's
 * own history before anything else.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.reference.BasicLoadableFragment;
import com.calnelio.reference.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a static page: either a content id fetched with GetPage (the reply holds the HTML), or a
 * URL loaded as it is.
 */
public class WebStaticFragment extends BasicLoadableFragment {
    private String pageTitle;
    private String contentId;
    private String url;
    /**
     * Caches the GetPage reply, so once it is fetched needLoading stays false and a later bind
     * shows the page again without a new request.
     */
    private String html;
    private WebView webView;

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected String getTitle() {
        return pageTitle != null ? pageTitle : "Информация";
    }

    @Override
    public boolean isHasSearch() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_web_static, container, false);
        // Kept for bind and onBackPressed; it stays null until the view is created, which
        // onBackPressed checks.
        webView = (WebView) res.findViewById(R.id.webView);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        return res;
    }

    @Override
    protected View getContentView() {
        return getView().findViewById(R.id.webView);
    }

    @Override
    protected View getProgressView() {
        return getView().findViewById(R.id.progress);
    }

    @Override
    protected boolean needLoading() {
        // With neither a URL nor a content id set, nothing is fetched and bind leaves the WebView
        // empty.
        return url == null && contentId != null && html == null;
    }

    @Override
    protected void loadInBackground() throws ExecutingException {
        try {
            JSONObject params = new JSONObject();
            params.put("contentId", contentId);
            // A reply without a string under response makes getString throw JSONException, which
            // is rethrown as an ExecutingException with the internal server error text.
            html = getApplication().getExecutor().customRequest("GetPage", params).getString("response");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ExecutingException(getString(R.string.error_internal_server_error), e);
        }
    }

    @Override
    protected void afterLoaded() {
        bind();
    }

    @Override
    protected void alreadyLoaded() {
        bind();
    }

    @Override
    protected void doesntNeedLoading() {
        bind();
    }

    private void bind() {
        if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            // The null base and history URLs show the HTML as given, decoded as UTF-8.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Back first steps back through the pages opened inside the WebView.
     */
    @Override
    public boolean onBackPressed() {
        // Returns false when the page has no history, so the caller goes on with its own back
        // handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
