/*
 * Routes link taps inside the sponsors web view. A back link reloads the sponsor list, sponsor ad
 * links are fetched on a background thread and rendered as a small generated page, and any other
 * link opens in an external viewer. It reaches the activity and the web view through the delegate
 * fragment, which must be set before the first tap.
 */
package com.valdabex.NeedleTravel;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ClientMiddleware extends WebViewClient {
    public SponsorsFragment delegate;

    private void loadDetail(final String id) {
        final MainActivity del = delegate.delegate;
        // The network fetch runs off the UI thread. Only the final load is posted back with
        // runOnUiThread, because a WebView must be touched on the UI thread.
        Thread loadThread = new Thread(new Runnable() {
            public void run() {
                NTAPIClient api = new NTAPIClient(del);
                String page = api.GET(id);
                String[] pieces = page == null ? new String[0] : page.split("\n");
                // Guards the indices used below: the fourth line, split on double quotes, must
                // give at least six pieces. For a line like <a href="L" x="T"><img src="I">, piece
                // 1 is L and piece 5 is I.
                if (pieces.length < 4 || pieces[3].split("\"").length < 6) {
                    return;
                }
                // Both values are HTML-encoded before they are spliced into the markup below, so
                // quotes or angle brackets in them cannot break the attributes.
                final String link = TextUtils.htmlEncode(pieces[3].split("\"")[1]);
                final String img = TextUtils.htmlEncode(pieces[3].split("\"")[5]);
                delegate.delegate.runOnUiThread(new Runnable() {
                    public void run() {
                        delegate.web.loadDataWithBaseURL(
                            "http://www.needletravel.com",
                            "<style>img { width: 100%; margin-top: 10px; }a { text-align: center; display: block; float: left; padding: 7px 14px;background: #CCC; color: #000; text-decoration: none; }#site { float: right; }</style><a href=\"SHOW_ALL\" id=\"back\">« Sponsors</a><a href=\"" +
                            link + "\" id=\"site\">View Sponsor Website</a><img src=\""+img+"\">",
                            "text/html",
                            "utf8",
                            "http://www.needletravel.com/404"
                        );
                    }        
                });
            }
        });
        loadThread.start();
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("SHOW_ALL")) {
            delegate.loadHome();
        } else if (url.contains("vendor_ad")) {
            loadDetail(url);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            delegate.delegate.startActivity(i);
        }
        // Returning true for every URL stops the WebView from navigating on its own; the branches
        // above do all the handling.
        return true;
    }
}
