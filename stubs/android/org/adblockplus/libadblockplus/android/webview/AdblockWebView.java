/*
 * Stand-in for the ad-filtering WebView, which the registry does not serve: filtering ads would
 * outgrow its callers, who use it as a plain WebView. A plain WebView that a layout can hold.
 */
package org.adblockplus.libadblockplus.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdblockWebView extends WebView {
    public AdblockWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
