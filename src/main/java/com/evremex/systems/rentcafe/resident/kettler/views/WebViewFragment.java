package com.evremex.systems.rentcafe.resident.kettler.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.kettler.R;

/**
 * Shows a web page under a title and, once the page has loaded, runs a script on it (e.g. one that
 * clicks the page's button for a form).
 */
public class WebViewFragment extends Fragment {
    private static final String BUNDLE_KEY_URL = "bundle_key_url";
    private static final String BUNDLE_KEY_TITLE = "bundle_key_title";
    private static final String BUNDLE_KEY_USE_PAGE_TITLE = "bundle_key_use_page_title";
    private static final String BUNDLE_KEY_ENABLE_JAVASCRIPT = "bundle_key_enable_javascript";
    private static final String BUNDLE_KEY_SCRIPT = "bundle_key_script";

    /**
     * Set once the script has run, so that pages the script leads to do not run it again.
     */
    private boolean mDidRunScript = false;

    /**
     * @param usePageTitle     show the loaded page's own title instead of the given one
     * @param enableJavaScript let the page (and the script) run JavaScript
     * @param script           JavaScript run once the page has loaded; "" for none
     */
    public static WebViewFragment newInstance(String url, String title, boolean usePageTitle,
                                              boolean enableJavaScript, String script) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_URL, url);
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putBoolean(BUNDLE_KEY_USE_PAGE_TITLE, usePageTitle);
        args.putBoolean(BUNDLE_KEY_ENABLE_JAVASCRIPT, enableJavaScript);
        args.putString(BUNDLE_KEY_SCRIPT, script);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        final Bundle args = getArguments();
        final TextView txtTitle = view.findViewById(R.id.txt_fragment_web_view_title);
        setTitle(txtTitle, args.getString(BUNDLE_KEY_TITLE, ""));

        WebView webView = view.findViewById(R.id.web_fragment_web_view);
        webView.getSettings().setJavaScriptEnabled(args.getBoolean(BUNDLE_KEY_ENABLE_JAVASCRIPT));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (args.getBoolean(BUNDLE_KEY_USE_PAGE_TITLE) && view.getTitle() != null) {
                    setTitle(txtTitle, view.getTitle());
                }
                String script = args.getString(BUNDLE_KEY_SCRIPT, "");
                if (!mDidRunScript && script.length() > 0) {
                    mDidRunScript = true;
                    view.evaluateJavascript(script, null);
                }
            }
        });
        webView.loadUrl(args.getString(BUNDLE_KEY_URL, ""));

        return view;
    }

    private static void setTitle(TextView txtTitle, String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
