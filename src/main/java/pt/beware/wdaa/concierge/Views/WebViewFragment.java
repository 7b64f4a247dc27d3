/*
 * A Fragment wrapping a WebView created in code with JavaScript and DOM storage turned on; the url
 * travels in the arguments bundle, so it survives the fragment being recreated.
 */
package pt.beware.wdaa.concierge.Views;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows a web page; the links it follows open in the same view. A null url shows a blank page. */
public class WebViewFragment extends Fragment {
    private static final String URL = "url";

    /**
     * Use this rather than the constructor: onCreateView reads getArguments, which is null on a
     * WebViewFragment created without them.
     */
    public static Fragment newInstance(@Nullable String url) {
        Bundle args = new Bundle();
        args.putString(URL, url);
        Fragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes the WebView load clicked links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments().getString(URL);
        if (url != null) webView.loadUrl(url);
        return webView;
    }
}
